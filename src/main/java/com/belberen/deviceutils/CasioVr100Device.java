/*
 * Drives a peripheral reached at localhost through the app.printer.escape library. Text, barcodes
 * and the retry sequence each build a throwaway PrinterTransport and EscapeCommandParser under one
 * shared ReentrantLock. The cash drawer and raw packets use their own one-shot sessions. Card
 * input arrives on the inherited inputStream: canListen buffers bytes until a 0x02…0x03 block
 * appears, parses it with CardDataParser and passes the result to the listener. Raw bytes go out
 * through writeData on the inherited outputStream. connect opens nothing; it only sets the
 * connected flag and notifies the listener.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.util.Log;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.CharBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CasioVr100Device extends PeripheralDevice {
    private Socket socket;
    /**
     * Serializes printLine, printBarcode and waitBetweenRetries so only one print session runs at
     * a time. Because it is reentrant, printBarcode can call printLine while already holding it.
     */
    private Lock lock = new ReentrantLock();
    private app.printer.escape.PrinterSession session = null;
    /**
     * Only reported through getBufferSize; this class never sizes its own reads or writes with it.
     */
    private final int bufferSize = 46;
    private final String prefix = "";
    private int timeoutMs = 150;

    private static final char[] escapePrefixChars = {0x1B, '|'};
    private static final char[] newlineChars = {'\n'};
    /**
     * ESC followed by '|' as a String, built once from the char array.
     */
    private static final String escapePrefix = CharBuffer.wrap(escapePrefixChars).toString();
    /**
     * printLine appends this so every printed string ends its line.
     */
    private static final String newline = CharBuffer.wrap(newlineChars).toString();

    public CasioVr100Device(Context context, String macAddress, PeripheralListener listener,
            boolean unusedTMP, int unused) {
        super();
        this.context = context;
        this.listener = listener;
        this.address = macAddress;
        // The boolean is stored as the inherited encrypted flag; the int argument is not used.
        this.encrypted = unusedTMP;
    }

    @Override
    protected boolean resumeListening() {
        return true;
    }

    /**
     * Get device information.
     */
    @Override
    public String getDeviceInfo() {
        return null;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    protected synchronized boolean writeBytes(byte[] data) {
        // Sends the whole array through writeData, so it shares that method's null-stream check
        // and locking.
        return writeData(data, 0, data.length);
    }

    @Override
    public void printLine(String data) {
        // Each call opens a fresh transport and parser and tears them down again. The order is:
        // mode 1, open, start the parser on the transport, reset and flush, process the text,
        // close the transport, then finish the parser.
        try {
            lock.lock();
    
            app.printer.escape.io.PrinterTransport transport = new app.printer.escape.io.PrinterTransport();
            app.printer.escape.EscapeCommandParser parser = new app.printer.escape.EscapeCommandParser();
            transport.setMode(1);
            transport.open();
            parser.start(transport);
            transport.reset();
            try {
                // A failed flush is only printed; printing still goes ahead.
                transport.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            data += newline;
            parser.processData(data);
            transport.close();
            parser.finish();
        } catch (Exception e) {
            // Any failure in the session is logged under this tag and swallowed, so callers get no
            // error signal.
            Log.e("CasioVR100Manager", "print Exception " + (e == null ? "" : e.getMessage()));
        } finally {
            // If lock() itself failed, unlock throws; that exception is caught and written to the
            // user log instead of escaping.
            try {
                lock.unlock();
            } catch (Exception e) {
                Session.logUser(context, e.getMessage());
            }
        }
    }

    @Override
    protected void resetState() {
        try {
            // The single byte is written on its own thread so the caller does not wait on the
            // stream. Errors starting the thread are ignored, and writeData reports its own
            // failures.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    writeBytes(new byte[] {4});
                }
            }).start();
        } catch (Exception e) {

        }
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    protected synchronized boolean writeData(byte[] data, int offset, int length) {
        if (outputStream == null)
            return false;
    
        // Locking the stream as well as the instance stops writes from other code sharing this
        // stream from interleaving. The flush pushes each chunk out at once.
        synchronized(outputStream) {
            try {
                outputStream.write(data, offset, length);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                // Socket errors skip the stack trace, but every IOException is still logged and
                // makes the method return false.
                if (!(e instanceof SocketException))
                    e.printStackTrace();
                Session.logUser(context, "writeData Exception(" + e.toString() + "): " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    public int getDeviceType() {
        return 22;
    }

    @Override
    public int getModelCode() {
        return 1;
    }

    @Override
    public boolean supportsLog() {
        return false;
    }

    @Override
    public boolean supportsReconnect() {
        return true;
    }

    @Override
    public void printImage(byte[] image, int width, int height) {
    }

    /**
     * Adds a new barcode to the output receipt, followed by a text line
     * with the formatted value.
     */
    @Override
    public void printBarcode(String pBarcode) {
        String tmpBarcode = pBarcode;
        // Per the debug log, the helper's result is the value with its check digit; it is what
        // gets encoded and printed under the barcode.
        pBarcode = DeviceManager.formatBluetoothAddress(pBarcode);
        PosUtils.logDebug(this, "pBarcode = " + tmpBarcode + " chk digit = " + pBarcode);

        String data = escapePrefix + "" + tmpBarcode + "";

        try {
            lock.lock();

            app.printer.escape.io.PrinterTransport transport = new app.printer.escape.io.PrinterTransport();
            app.printer.escape.EscapeCommandParser parser = new app.printer.escape.EscapeCommandParser();
            transport.setMode(1);
            transport.open();
            parser.start(transport);
            transport.reset();
            try {
                transport.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            char[] barcodeStart = {};
            PosUtils.logDebug(this, "" + PosUtils.bytesToHex(CharBuffer.wrap(barcodeStart).toString().getBytes()));
            writeChunk(transport, CharBuffer.wrap(barcodeStart).toString().getBytes());
            data = CharBuffer.wrap(new char[] {}).toString() + pBarcode + "0";
            PosUtils.logDebug(this, "barcode = " + data);
            PosUtils.logDebug(this, "barcode.bytes() = " + data.getBytes());
            PosUtils.logDebug(this, "barcode = " + PosUtils.bytesToHex(data.getBytes()));
            // The barcode reaches the transport as three writeChunk calls, so one failed chunk
            // does not stop the others.
            writeChunk(transport, data.getBytes());
            writeChunk(transport, CharBuffer.wrap(new char[] {}).toString().getBytes());
            transport.close();
            parser.finish();
            // This runs while the lock is still held, and ReentrantLock lets printLine take it
            // again. The value is printed indented by eight spaces.
            printLine("        " + pBarcode);
        } catch (Exception e) {
            Log.e("CasioVR100Manager", "printNormal e " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Collects input until a block between 0x02 and 0x03 is found and hands
     * the parsed card data to the listener.
     */
    @Override
    protected boolean canListen() {
        try {
            // Without an assigned socket, nothing is read and false is returned.
            if (socket == null)
                return false;
            final int startId = 2;
            final int endId = 3;
            byte[] data = null;
            while (true) {
                int nRead = inputStream.available();
                // When nothing is pending, waits 10 ms. Once listening is paused it returns true
                // so the caller can resume later.
                if (nRead == 0) {
                    PosUtils.sleepMillis(10);
                    if (listenPaused)
                        return true;
                    continue;
                }
                byte[] tmpData = new byte[nRead];
                nRead = inputStream.read(tmpData, 0, tmpData.length);
                if (nRead > 0) {
                    // Every read is appended to data by copying into a larger array, so a block
                    // split across reads is still found.
                    if (data == null) {
                        data = new byte[nRead];
                        System.arraycopy(tmpData, 0, data, 0, nRead);
                    } else {
                        byte[] tmpAryData = new byte[data.length + nRead];
                        System.arraycopy(data, 0, tmpAryData, 0, data.length);
                        System.arraycopy(tmpData, 0, tmpAryData, data.length, nRead);
                        data = tmpAryData;
                    }
                }

                if (data != null) {
                    int startIndex = -1, stopIndex = -1;
                    myloop:
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] == startId) {
                            startIndex = i;
                        } else if (startIndex != -1) {
                            if (data[i] == endId) {
                                stopIndex = i;
                                break myloop;
                            }
                        }
                    }

                    if (startIndex != -1 && stopIndex != -1) {
                        // Copies from the start index plus the prefix length up to, but not
                        // including, the end byte.
                        byte[] trackBytes = new byte[stopIndex - (startIndex + prefix.length())];
                        System.arraycopy(data, startIndex + prefix.length(), trackBytes, 0, trackBytes.length);

                        String result = new String(trackBytes);
                        String filteredResult = "";
                        // Zero chars are dropped before parsing.
                        for (int i = 0, sz = result.length(); i < sz; i++) {
                            if (result.charAt(i) != 0)
                                filteredResult += result.charAt(i);
                        }

                        CardDataParser parser = new CardDataParser();
                        CardDataParser.PaymentCardData payCard = parser.parseCardData(context, filteredResult);

                        // A block without a card number or expiry date ends listening with false,
                        // and the listener is not called.
                        if (payCard.cardNumber.equals("") || payCard.expirationDate.equals("")) {
                            Session.logUser(context, "Bad Track Data");
                            return false;
                        }

                        if (listener != null)
                            return listener.onDeviceSelected(payCard, this);
                        else
                            return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse error ends the loop with false.
            return false;
        }
    }

    @Override
    public boolean connect() {
        // A blank address falls back to localhost. The flag is set and the listener is told at
        // once, so this always returns true.
        if (address == null || address.trim().length() < 1)
            address = "localhost";

        connected = true;
        listener.onConnectionChanged(this, true);
        return connected;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public void onStreamsReady() {

    }

    @Override
    public void waitBetweenRetries() {
        // Uses the same lock and the same transport setup and teardown as printLine, but writes
        // two raw chunks instead of parsed text.
        try {
            lock.lock();

            app.printer.escape.io.PrinterTransport transport = new app.printer.escape.io.PrinterTransport();
            app.printer.escape.EscapeCommandParser parser = new app.printer.escape.EscapeCommandParser();
            transport.setMode(1);
            transport.open();
            parser.start(transport);
            transport.reset();
            try {
                transport.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String data = "";
            writeChunk(transport, data.getBytes());
            data = "";
            writeChunk(transport, data.getBytes());
            transport.close();
            parser.finish();
        } catch (Exception e) {
            Log.e("CasioVR100Manager", "printNormal e " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onClose() {
        // One-shot sender: init, send one packet, then set command 0 before closing. sendPacket
        // sets its command before sending instead.
        app.printer.escape.PacketSender sender = new app.printer.escape.PacketSender();
        sender.init(1, null);
        String data = "";
        sender.send(data.getBytes(), data.getBytes(), 0);
        sender.setCommand(0);
        sender.close();
    }

    private void writeChunk(app.printer.escape.io.PrinterTransport transport, byte[] data) {
        try {
            // IOExceptions are printed and swallowed, so a multi-chunk write carries on with the
            // next chunk.
            transport.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAddress() {
        // Always localhost, whatever address connect stored.
        return "localhost";
    }

    @Override
    public String getDeviceName() {
        return "Casio V-R100";
    }

    @Override
    public void openCashDrawer() {
        app.printer.escape.CashDrawerSession cashdrawer = new app.printer.escape.CashDrawerSession();

        // Connect, configure and pulse run in that order whatever each returns, and the drawer
        // session is closed afterwards.
        int ret = cashdrawer.connect(1, "localhost");
        if (ret != 0) {

        }
        ret = cashdrawer.configure(1);
        if (ret != 0) {

        }
        if (cashdrawer.sendPulse(1)) {

        }
        cashdrawer.close();
    }

    @Override
    public void sendPacket(byte[] cmd, byte[] data) {
        app.printer.escape.PacketSender sender = new app.printer.escape.PacketSender();
        sender.init(1, null);
        sender.setCommand(2);
        sender.send(cmd, data, 0);
        sender.close();
    }

}
