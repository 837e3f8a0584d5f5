// Stand-in for the terminal's local printer / serial-port service (outside host): it keeps the
// bytes written to it instead of printing them, and answers every request as done.
package app.printer.escape.io;

import app.printer.escape.engine.EscapeTokenizer;
import app.printer.escape.engine.PrintDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class PrinterTransport implements PrintDevice {
    private static final int SUCCESS = 100;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int open() {
        return SUCCESS;
    }

    @Override
    public int close() {
        return SUCCESS;
    }

    @Override
    public int getLastError() {
        return SUCCESS;
    }

    @Override
    public EscapeTokenizer getTokenizer() {
        return new EscapeTokenizer(Charset.forName("Shift_JIS"));
    }

    @Override
    public void initialize() throws IOException {
        write(new byte[]{0x1B, 0x40});
    }

    @Override
    public int getLineLength() {
        return 3;
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        written.write(data);
    }

    public void reset() {
    }

    public void flush() throws IOException {
    }

    /** Serial port of the terminal: open command, baud rate, service host. 0 = opened. */
    public int open(int command, int baudRate, String host) {
        return 0;
    }

    public int sendCommand(int command) {
        return 0;
    }

    /** Sends a request and fills the reply; 0 = done. Nothing is attached, so replies are empty. */
    public int exchange(int command, int option, byte[] request, int length, byte[] reply) {
        return 0;
    }

    /** What was written so far. */
    public synchronized byte[] getWritten() {
        return written.toByteArray();
    }
}
