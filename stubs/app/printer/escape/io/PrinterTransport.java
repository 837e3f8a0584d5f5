// Stand-in for the terminal's local printer / serial-port service (outside host): it keeps the
// bytes written to it instead of printing them, and answers every printer request as done. Its
// serial port has a card reader attached (the serial swiper): the reader acknowledges each command
// whose check byte is right (NAK otherwise), and swipe() plays a card on it as a reader sends it.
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

    /** The serial port opened last (the swiper's), while it is open. */
    private static PrinterTransport serialPort;
    /** What the attached reader has sent and the host has not read yet. */
    private final ByteArrayOutputStream fromReader = new ByteArrayOutputStream();
    private static int swipes;

    /** Serial port of the terminal: open command (0x50-0x55 = ports 1-6), baud rate, service host. 0 = opened. */
    public int open(int command, int baudRate, String host) {
        if (command < 0x50 || command > 0x55) {
            return -1;
        }
        serialPort = this;
        return 0;
    }

    /** 0x56 closes the serial port. */
    public int sendCommand(int command) {
        if (command == 0x56 && serialPort == this) {
            serialPort = null;
        }
        return 0;
    }

    /**
     * Sends a request and fills the reply; 0 = done. 0x59 writes request[3..] (length in request[1..2]) to the reader,
     * 0x5A reads what the reader sent (reply: two-byte length, then the bytes; it waits up to 100 ms for some).
     */
    public int exchange(int command, int option, byte[] request, int length, byte[] reply) {
        if (command == 0x59) {
            int count = ((request[1] & 0xff) << 8) | (request[2] & 0xff);
            byte check = 0;
            for (int i = 3; i < 3 + count && i < length; i++) {
                check ^= request[i];
            }
            send(new byte[]{check == 0 ? (byte) 0x06 : (byte) 0x15});
        } else if (command == 0x5A) {
            byte[] data;
            synchronized (fromReader) {
                if (fromReader.size() == 0) {
                    try {
                        fromReader.wait(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                data = fromReader.toByteArray();
                int count = Math.min(data.length, reply.length - 2);
                fromReader.reset();
                fromReader.write(data, count, data.length - count);
                reply[0] = (byte) (count >> 8);
                reply[1] = (byte) count;
                System.arraycopy(data, 0, reply, 2, count);
            }
        }
        return 0;
    }

    private void send(byte[] data) {
        synchronized (fromReader) {
            fromReader.write(data, 0, data.length);
            fromReader.notifyAll();
        }
    }

    /**
     * A card swiped on the reader at the open serial port: it sends the tracks (with sentinels) in its enhanced
     * format: STX, length (little-endian), format 0x80, status, track lengths, presence masks, the clear tracks each
     * followed by its check byte, the two track blocks padded to 8 bytes (the stand-in holds no key, so they carry
     * the tracks), the key serial number counting up per swipe, then check byte, sum and ETX.
     */
    public static void swipe(String track1, String track2) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x80);
        body.write(0);
        body.write(track1.length());
        body.write(track2.length());
        body.write(0);
        body.write(0x03);          // tracks 1 and 2 sent
        body.write(0x83);          // their blocks and the key serial number sent
        for (String track : new String[]{track1, track2}) {
            byte[] bytes = track.getBytes(Charset.forName("US-ASCII"));
            body.write(bytes, 0, bytes.length);
            body.write(lrc(bytes, bytes.length));
        }
        for (String track : new String[]{track1, track2}) {
            byte[] block = new byte[(track.length() + 7) / 8 * 8];
            byte[] bytes = track.getBytes(Charset.forName("US-ASCII"));
            System.arraycopy(bytes, 0, block, 0, bytes.length);
            body.write(block, 0, block.length);
        }
        String ksn = String.format("FFFF9876543210E%05X", ++swipes);
        for (int i = 0; i < 20; i += 2) {
            body.write(Integer.parseInt(ksn.substring(i, i + 2), 16));
        }
        byte[] data = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(data.length & 0xff);
        frame.write(data.length >> 8);
        frame.write(data, 0, data.length);
        frame.write(lrc(data, data.length));
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        frame.write(sum & 0xff);
        frame.write(0x03);
        serialPort.send(frame.toByteArray());
    }

    private static int lrc(byte[] data, int length) {
        byte check = 0;
        for (int i = 0; i < length; i++) {
            check ^= data[i];
        }
        return check & 0xff;
    }

    /** What was written so far. */
    public synchronized byte[] getWritten() {
        return written.toByteArray();
    }
}
