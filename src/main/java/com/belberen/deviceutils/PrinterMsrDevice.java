/*
 * Drives a printer with a card reader over the inherited streams, using frames that begin with
 * 0xC0 and end with 0xC1. Each outgoing command is built by FrameCodec.decryptTrack and sent in
 * one fixed sequence. First readFrame drops any pending frame. Then closeInputStream sends
 * ENQ_FRAME until a reply carries 6 in byte 1, and sendAndAwaitAck writes the command until a
 * reply carries 4. Last, closeOutputStream sends EOT_FRAME and waits for a 3. canListen turns card
 * frames into CardDataParser results for the listener. onStreamsReady can drop a reader whose
 * serial number is not configured.
 */
package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.HexDump;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

public class PrinterMsrDevice extends PeripheralDevice {
    public PrinterMsrDevice(Context context, String macAddress, PeripheralListener listener, boolean encrypted, int bufferSize) {
        this.address = macAddress;
        this.encrypted = encrypted;
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected synchronized boolean resumeListening() {
        if (!connected)
            return false;

        // An unconfigured session only performs the ENQ handshake and returns its result; no
        // command is sent.
        if (!Session.isConfigured(context))
            return closeInputStream();

        try {
            byte[] cmd = FrameCodec.decryptTrack(null, "", 2, "  ", -1);
            if (writeBytes(cmd))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            Session.logUser(context, "Enable MSR Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Get device information.
     */
    @Override
    public String getDeviceInfo() {
        return "0";
    }

    @Override
    public String getDeviceId() {
        return "0";
    }

    @Override
    public synchronized void printLine(String data) {
        if (!connected)
            return;

        try {
            byte[] cmd = FrameCodec.decryptTrack(null, "", data.length(), data, -1);
            // The frame is hex-dumped to standard output before sending.
            System.out.println(HexDump.dump("text print", cmd));
            // Reads and discards any frame already waiting, so the handshake below sees only fresh
            // replies.
            readFrame(200);
            // The final EOT exchange only runs when both the ENQ handshake and the acknowledge
            // succeed.
            if (closeInputStream() && sendAndAwaitAck(cmd))
                closeOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            Session.logUser(context, e.getMessage());
        }
    }

    @Override
    protected void resetState() {
    }

    @Override
    public int getBufferSize() {
        return 24;
    }

    @Override
    public int getDeviceType() {
        return 4;
    }

    @Override
    public int getModelCode() {
        return 3;
    }

    @Override
    public boolean supportsLog() {
        return true;
    }

    @Override
    public boolean supportsReconnect() {
        return true;
    }

    /**
     * Checks the reader's serial number against the configured list and
     * disconnects when it is not among them.
     */
    @Override
    public synchronized void onStreamsReady() {
        if (!connected)
            return;

        String serialNumbers = Session.getSetting(null, "SerialNumbers");
        // With no serial numbers configured, every reader is accepted without a query.
        if (serialNumbers.equals(""))
            return;

        try {
            String request = new String(new byte[] {});
            byte[] cmd = FrameCodec.decryptTrack(null, "", request.length(), request, -1);
            System.out.println(HexDump.dump("getting serial#", cmd));
            readFrame(200);
            if (closeInputStream() && sendAndAwaitAck(cmd)) {
                byte[] reply = readFrame(200);
                // The serial number is read only from a reply whose byte 7 is 95. It is the 18
                // bytes from index 8, so a 26-byte reply (8 + 18) is just long enough.
                if (reply != null && reply.length >= 26 && reply[7] == 95) {
                    byte[] serial = new byte[18];
                    System.arraycopy(reply, 8, serial, 0, 18);
                    serialNumber = new String(serial);
                }
                // A reader whose serial number is missing or not in the configured list is
                // disconnected; otherwise the exchange is closed with EOT.
                if (!serialNumbers.equals("") && (serialNumber == "" || !serialNumbers.contains(serialNumber)))
                    disconnect();
                else
                    closeOutputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Session.logUser(context, e.getMessage());
        }
    }

    /**
     * Sends the image in blocks of at most 1800 bytes.
     */
    @Override
    public void printImage(byte[] bitmapBytes, int sectionSize, int segments) {
        if(!isConnected())
            return;
        // Number of sectionSize-byte rows per block; sectionSize must not be zero. For sectionSize
        // 48, blockSize is 37 and each block holds 1776 bytes.
        int blockSize = 1800 / sectionSize;

        byte[] imgBytes = new byte[blockSize * sectionSize];

        byte[] esc = new byte[5];
        esc[0] = 0x1b;
        esc[1] = 'X';
        esc[2] = '1';
        // The row size and row count are sent as single bytes, so values above 255 wrap.
        esc[3] = (byte) sectionSize;
        esc[4] = (byte) blockSize;

        byte[] cmd;
        String s;
        int i;
        // The strict < always leaves the last block, full or partial, for the code below. For 4000
        // bytes in 1776-byte blocks, two blocks go out here and 448 bytes remain. For exactly 3552
        // bytes, one block goes here and the other goes below.
        for (i = 0; (i + 1) * blockSize * sectionSize < bitmapBytes.length; i++) {
            System.arraycopy(bitmapBytes, i * blockSize * sectionSize, imgBytes, 0, blockSize * sectionSize);
            try {
                // ISO-8859-1 maps each byte to one char, so the string length equals the byte
                // count.
                s = new String(imgBytes, 0, imgBytes.length, "ISO-8859-1");
                cmd = FrameCodec.decryptTrack(esc, "", imgBytes.length, s, 2);
                readFrame(200);
                // A failed handshake abandons the rest of the image. An exception is only logged,
                // and the loop moves on to the next block.
                if (!closeInputStream() || !sendAndAwaitAck(cmd))
                    return;
                if (!closeOutputStream())
                    return;
            } catch (Exception e) {
                Session.logUser(context, "Print issue");
            }
        }

        int lastSlice = bitmapBytes.length - i * blockSize * sectionSize;
        System.arraycopy(bitmapBytes, i * blockSize * sectionSize, imgBytes, 0, lastSlice);
        // The header's row count is recomputed for the tail. With 448 bytes of 48-byte rows, it
        // becomes 9.
        esc[4] = (byte) (lastSlice / sectionSize);
        try {
            s = new String(imgBytes, 0, lastSlice, "ISO-8859-1");
            cmd = FrameCodec.decryptTrack(esc, "", lastSlice, s, 2);
            readFrame(200);
            if (closeInputStream() && sendAndAwaitAck(cmd))
                closeOutputStream();
        } catch (Exception e) {
            Session.logUser(context, "Print issue");
        }
    }

    /**
     * Adds a new barcode to the output receipt.
     */
    @Override
    public void printBarcode(String barcodeIdData) {
        // Formatted even when not connected, but only sent when connected.
        String checkDigit = DeviceManager.formatBluetoothAddress(barcodeIdData);

        if (connected) {
            try {
                byte [] p = new byte[]{};
                byte[] cmd = FrameCodec.decryptTrack(p, "", checkDigit.length(), checkDigit, -1);
                System.out.println(HexDump.dump("barcode print", cmd));
                readFrame(200);
                if (closeInputStream() && sendAndAwaitAck(cmd))
                    closeOutputStream();
            } catch (Exception e) {
                e.printStackTrace();
                Session.logUser(context, e.getMessage());
            }
        }
    }

    /**
     * Writes the data and waits for an acknowledge frame, resending on NAK.
     */
    private boolean sendAndAwaitAck(byte[] data) {
        // The command must be at least 9 bytes, since byte 8 is read below.
        writeData(data, 0, data.length);
        byte[] f = readFrame(200);
        if (f == null)
            return false;
        if (data[8] == 'D') {
            if (f[1] == 'M') {
            }
        }
        // A reply with 4 in byte 1 succeeds and a reply with 21 triggers a resend; any other frame
        // is skipped. The loop ends with false as soon as a read times out.
        do {
            if (f[1] == 4)
                return true;
            if (f[1] == 21)
                writeData(data, 0, data.length);
            f = readFrame(200);
        } while (f != null);

        return false;
    }

    @Override
    protected boolean canListen() {
        try {
            // Stale bytes are drained first so old data is not taken as a new swipe.
            while (inputStream.available() > 0)
                inputStream.read();

            byte[] frame;
            while (true) {
                if (listenPaused)
                    return true;
                // The short wait lets listenPaused be checked about every half second.
                frame = readFrame(50);
                if (frame == null)
                    continue;

                // Byte 1 of 'H' or 0x90 marks card data. Any frame other than these or 21 is
                // ignored and the loop keeps waiting.
                if ((frame[1] == 'H') || (frame[1] == (byte) 0x90)) {
                    String trackData = FrameCodec.parseTrackData(frame);
                    if (trackData != null && trackData.trim().length() != 0) {
                        CardDataParser parser = new CardDataParser();
                        CardDataParser.PaymentCardData payCard
                            = parser.parseTrackFields(trackData, Session.getSetting(context, "E2EMode").equals("1"));
                        // Contactless data is handed to the listener, but the method still returns
                        // false.
                        if ( (payCard != null) && payCard.isContactless()) {
                            if (listener != null)
                                listener.onDeviceSelected(payCard, this);
                            break;
                        }
                        else {
                            if (payCard == null) {
                                payCard = parser.parseRawTrack(trackData);
                            }
                            // A swipe is accepted when it has an expiry date and either a card
                            // number or last four digits.
                            if (!((payCard.cardNumber.equals("") && payCard.last4.equals("")) || payCard.expirationDate.equals(""))) {
                                if (listener != null)
                                    return listener.onDeviceSelected(payCard, this);
                                break;
                            } else {
                                Session.logUser(context, "Bad Track Data");
                                if (listener != null)
                                    listener.onDisconnected();
                                break;
                            }
                        }
                    }
                    // Empty track data also ends listening with false.
                    break;
                } else if (frame[1] == 21) {
                    Session.logUser(context, "NACK - Bad Swipe");
                    if (listener != null)
                        listener.onDisconnected();
                    break;
                }
            }
            return false;
        } catch (Exception e) {
            // Read errors are reported to the listener as a disconnect.
            if (listener != null)
                listener.onDisconnected();
            return false;
        }
    }

    private boolean closeInputStream() {
        writeBytes(SerialFrame.ENQ_FRAME);
        byte[] f = readFrame(200);
        if (f == null)
            return false;

        // Every reply without 6 in byte 1 causes another ENQ_FRAME; a read timeout ends with
        // false.
        do {
            if (f[1] == 6)
                return true;

            writeBytes(SerialFrame.ENQ_FRAME);
            f = readFrame(200);
        } while (f != null);

        return false;
    }

    private boolean closeOutputStream() {
        writeBytes(SerialFrame.EOT_FRAME);
        // Waits up to 2000 polls of 10 ms per frame, much longer than the other exchanges, and
        // never resends.
        byte[] f = readFrame(2000);
        if (f == null)
            return false;

        do {
            if (f[1] == 3)
                return true;

            f = readFrame(2000);
        } while (f != null);

        return false;
    }

    /**
     * Reads one frame delimited by 0xC0 and 0xC1, skipping bytes before the
     * start marker.
     *
     * @param timeoutMs number of 10 ms waits allowed
     * @return the frame including both markers, or null on timeout or error
     */
    private byte[] readFrame(int timeoutMs) {
        // Two separate budgets apply: one while waiting for the start byte and one while waiting
        // inside a frame. readFrame(200) can therefore wait about 2 s for each.
        int frameWaits = 0;
        try {
            // A frame longer than 256 bytes overruns this buffer; the exception is caught and null
            // is returned.
            byte[] f = new byte[256];
            int count = 0;
            while (true) {
                if (inputStream.available() > 0) {
                    // Bytes before the 0xC0 start marker (-64 as a signed byte) are consumed and
                    // thrown away.
                    if ((byte) inputStream.read() == -64) {
                        f[0] = -64;
                        int i = 1;
                        while (true) {
                            if (inputStream.available() > 0) {
                                byte b = f[i] = (byte) inputStream.read();
                                i++;
                                if (b == -63) {
                                    if (i > 0) {
                                        byte[] frame = new byte[i];
                                        System.arraycopy(f, 0, frame, 0, i);
                                        return frame;
                                    }
                                    return null;
                                }
                            } else {
                                if (++frameWaits > timeoutMs)
                                    return null;
                                PosUtils.sleepMillis(10);
                            }
                        }
                    }
                } else {
                    if (++count > timeoutMs)
                        return null;
                    PosUtils.sleepMillis(10);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

}
