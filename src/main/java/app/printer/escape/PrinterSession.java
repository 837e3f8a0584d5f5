/*
 * Builds command frames for a numbered printer and exchanges them over a PrinterTransport. open
 * picks a command byte from the printer number, stores that number as mode and marks the session
 * open; read, write, disconnect and setBarcodeParams refuse with -3 or false until then. Outgoing
 * frames begin with the mode byte, and read, write and setBarcodeParams follow it with a
 * big-endian length. A successful disconnect or a failed open resets the session.
 */
package app.printer.escape;

import app.printer.escape.io.PrinterTransport;

public class PrinterSession {
    /**
     * 1 after a successful open, 0 otherwise.
     */
    private int opened;
    private PrinterTransport transport;
    
    /**
     * The printer number from open, 1 to 6, sent as the first byte of each frame; 0 when closed.
     */
    private int mode;

    public PrinterSession() {
        this.resetState();
    }

    private int resetState() {
        this.opened = 0;
        this.mode = 0;
        return 0;
    }

    /**
     * Puts a 16-bit size, big-endian, in buf[1..2] and repeats it in buf[3..4]: mode 1 gives
     * 0x500, so 5 and 0; any other mode keeps 0x100, giving 1 and 0.
     */
    private boolean writeLengthHeader(byte[] buf) {
        int val = 0x100;
        switch (this.mode) {
            case 0x00:
                val = 0x100;
                break;
            case 0x01:
                val = 0x500;
        }
        buf[1] = (byte)(val / 256);
        buf[2] = (byte)(val % 256);

        buf[3] = buf[1];
        buf[4] = buf[2];
        return true;
    }

    /**
     * Example: mode 2 with len 300 gives the bytes 2, 1, 44.
     */
    private boolean writeCommandHeader(byte[] buf, int len) {
        buf[0] = (byte)this.mode;
        buf[1] = (byte)(len / 256);
        buf[2] = (byte)(len % 256);
        return true;
    }

    /**
     * Reads the first two bytes as an unsigned big-endian length; masking with 0xff keeps bytes
     * above 127 from going negative, so 0x01 0x04 gives 260.
     */
    private int readLength(byte[] res) {
        int len = 256 * (res[0] & 0xff);
        return len + (res[1] & 0xff);
    }
    
    public int disconnect() {
        if (this.opened == 0) {
            return -3;
        }
        
        int res = this.transport.sendCommand(0x56);
        if (res == 0) {
            this.resetState();
        }
        
        return res;
    }

    /**
     * Printer numbers 1 to 6 map to commands 0x50 to 0x55; any other number returns -1 before a
     * transport is created. mode is set before the open attempt and cleared again if it fails.
     */
    public int open(int prntNo,int baudRate, String cncPara) {
        int cmd = 0x50;
        switch (prntNo) {
            case 1:
                cmd = 0x50;
                break;
            case 2:
                cmd = 0x51;
                break;
            case 3:
                cmd = 0x52;
                break;
            case 4:
                cmd = 0x53;
                break;
            case 5:
                cmd = 0x54;
                break;
            case 6:
                cmd = 0x55;
                break;
            default:
                return -1;
        }
        
        this.transport = new PrinterTransport();

        this.mode = prntNo;
        int res = this.transport.open(cmd, baudRate, cncPara);
        if (res != 0) {
            this.resetState();
        } else {
            this.opened = 1;
        }
        return res;
    }

    public int read(byte[] dataBuf) {
        if (this.opened == 0) {
            return -3;
        }

        int res;
        byte[] buf = new byte[64];
        byte[] recv = new byte[1300];
        
        buf[0] = (byte)this.mode;
        // On success the reply holds a two-byte length and then the data from offset 2; the copy
        // is capped at dataBuf's length and that count is returned. A nonzero exchange result is
        // returned as is.
        res = this.transport.exchange(0x5A, 0, buf, 1, recv);
        if (res == 0) {
            res = readLength(recv);
            res = (res > dataBuf.length) ? dataBuf.length : res;
            for (int i = 0; i < res; i++) {
                dataBuf[i] = recv[i + 2];
            }
        }

        return res;
    }

    public int write(byte[] data, int len) {
        if (this.opened == 0) {
            return -3;
        }

        // 1280 is the largest payload accepted; the frame adds three header bytes.
        if (len > data.length || len > 1280) {
            return -1;
        }

        int res;
        byte[] buf = new byte[len + 3];
        byte[] recv = new byte[64];

        writeCommandHeader(buf, len);
        for (int i = 0; i < len; i++) {
            buf[i + 3] = data[i];
        }
        res = this.transport.exchange(0x59, 0, buf, len + 3, recv);

        return res;
    }
    
    /**
     * Each value must be in its allowed set (width 1 to 5, height 7 or 8, left 0 to 2, text 0 or
     * 1, code 0), or false is returned before anything is sent; the result is true only when the
     * exchange returns 0.
     */
    public boolean setBarcodeParams(int width, int height, int left, int text, int code) {
        if (this.opened == 0) {
            return false;
        }

        boolean res = false;
        byte[] buf = new byte[64];
        byte[] recv = new byte[64];

        buf[0] = (byte)this.mode;
        writeLengthHeader(buf);
        switch (width) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                buf[5] = (byte)width;
                break;
            default:
                return res;
        }
        switch (height) {
            case 7:
            case 8:
                buf[6] = (byte)height;
                break;
            default:
                return res;
        }
        switch (left) {
            case 0:
            case 1:
            case 2:
                buf[7] = (byte)left;
                break;
            default:
                return res;
        }
        switch (text) {
            case 0:
            case 1:
                buf[8] = (byte)text;
                break;
            default:
                return res;
        }
        switch (code) {
            case 0:
                buf[9] = (byte)code;
                break;
            default:
                return res;
        }

        res = (this.transport.exchange(0x57, 0, buf, 9, recv) == 0);
        return res;    
    }
    
}
