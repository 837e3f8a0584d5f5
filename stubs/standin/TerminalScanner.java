// Stand-in for the terminal's Bluetooth scanner unit (a paired "AcmeTerminal" device that the base manager's
// com.e.a.a.a.c.scanner.BluetoothScanner drives over the serial port profile). It reads the host's frames
// (two-byte length, low byte first, device, type, sequence, payload): its MCU (device 0x30) answers each
// information request with the value it holds under the request's message id; scan() sends a decoded barcode
// (device 0x32).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TerminalScanner {
    private final DataInputStream fromHost;
    private final OutputStream toHost;
    private volatile boolean closed;
    private int sequence;

    /** fromHost: what the host writes to its socket; toHost: what the host reads from it. */
    public TerminalScanner(InputStream fromHost, OutputStream toHost) {
        this.fromHost = new DataInputStream(fromHost);
        this.toHost = toHost;
        Thread reader = new Thread("TerminalScanner") {
            public void run() {
                while (!closed) {
                    try {
                        byte[] header = new byte[5];
                        TerminalScanner.this.fromHost.readFully(header);
                        int length = (header[0] & 0xff) | ((header[1] & 0xff) << 8);
                        byte[] payload = new byte[Math.max(0, length - 5)];
                        TerminalScanner.this.fromHost.readFully(payload);
                        answer(header[2], payload);
                    } catch (IOException e) {
                        // the host's writing thread ended (pipe) or the link is down: wait for more
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** The values the unit's MCU holds, by message id. */
    private static byte[] mcuValue(int id) {
        switch (id) {
            case 0x00: return "123".getBytes(StandardCharsets.US_ASCII);          // firmware 1.2.3
            case 0x01: return "21".getBytes(StandardCharsets.US_ASCII);           // hardware 2.1
            case 0x14: return "AcmeTerminal S10".getBytes(StandardCharsets.US_ASCII);
            case 0x11: return "S10-000042".getBytes(StandardCharsets.US_ASCII);
            case 0x12: return "S10".getBytes(StandardCharsets.US_ASCII);
            case 0x13: return "2024-03".getBytes(StandardCharsets.US_ASCII);
            case 0x15: return new byte[]{(byte) 0x68, 0x10};                     // 4200 mV, low byte first
            case 0x16: return new byte[]{(byte) 0x84, 0x0d};                     // 3460 mV
            case 0x17: return new byte[]{(byte) 0x48, 0x0d};                     // 3400 mV
            case 0x18: return new byte[]{60, 0};                                 // auto sleep after 60 s
            case 0x19: return "00:11:22:33:44:55".getBytes(StandardCharsets.US_ASCII);
            default: return new byte[0];
        }
    }

    private void answer(byte device, byte[] payload) throws IOException {
        if (device == 0x30 && payload.length > 0) {
            send(0x30, 0x01, mcuValue(payload[0] & 0xff));
        }
        // SSI messages (device 0x31: wake-up, beep, auto sleep) drive the scan engine and get no MCU reply.
    }

    private synchronized void send(int device, int type, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int length = payload.length + 5;
        frame.write(length & 0xff);
        frame.write(length >> 8);
        frame.write(device);
        frame.write(type);
        frame.write(sequence++ & 0xff);
        frame.write(payload, 0, payload.length);
        toHost.write(frame.toByteArray());
        toHost.flush();
    }

    /** A barcode read by the unit: its decoded text goes to the host. */
    public void scan(String code) throws IOException {
        send(0x32, 0x00, code.getBytes(StandardCharsets.US_ASCII));
    }

    public void close() {
        closed = true;
    }
}
