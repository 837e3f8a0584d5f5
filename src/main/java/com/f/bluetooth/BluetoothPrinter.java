/*
 * Drives a paired Bluetooth printer over an RFCOMM socket. The constructor stores the target,
 * option string and timeout and connects at once. write, read and the status queries each call
 * connect first, so a socket cleared by close or by a failed attempt is reopened on the next call.
 * read never blocks, so every reply is gathered by polling loops with short sleeps and a deadline
 * of at least ten seconds. Status handling branches on the protocol field, and readStatusReply
 * fills the static cachedResponse, which the wait loops consume and then clear.
 */
package com.f.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Keeps at most one open socket per instance in the socket field, with that socket's streams
 * cached beside it.
 */
class BluetoothPrinter extends PrinterBase {

    private static Vector<BluetoothSocket> sockets = new Vector<>();
    /**
     * Port name. The characters from index 3 onward are matched against a bonded device's name and
     * then against its address. A value of exactly three characters makes connect call
     * findFirstPrinter, which overwrites this field.
     */
    private String target;

    /**
     * Option string, parsed on each connect. A string containing PORTABLE is split on semicolons
     * and its single-character items set flags. Any other string has only the text after its first
     * semicolon scanned for flag and channel markers.
     */
    private String options;
    /**
     * Null means not connected. connect returns at once while this is set, and close or a failed
     * connect resets it so the next call reconnects.
     */
    private BluetoothSocket socket = null;
    /**
     * Streams of the current socket, fetched again after every successful connect and used by
     * write, read and readDipSwitch.
     */
    private OutputStream outputStream;
    private InputStream inputStream;

    private final String prefix = "";
    /**
     * Timeout in milliseconds from the constructor. The wait loops use it only when it exceeds
     * their ten-second floor: for example, 15000 gives 15 s, but 3000 still gives 10 s.
     */
    private int timeout;
    /**
     * When true, write flushes the output stream after each call.
     */
    private boolean autoFlush;
    /**
     * Chooses between the secure RFCOMM socket factory and the insecure one, which is looked up by
     * reflection. It is set from the options on each connect.
     */
    private boolean secure = false;
    /**
     * Selects the StarLine or ESCPOS branch in queryStatus, waitForPrint and waitForIdle. It
     * starts as StarLine, and this class never reassigns it.
     */
    private String protocol = "StarLine";
    /**
     * Filled by readModelAndVersion from the parsed reply. initialize checks the model name to
     * decide whether to read the DIP switch.
     */
    private String modelName = "";
    private String firmwareVersion = "";
    /**
     * When true, connect retries every 500 ms until the adapter is ready and the socket opens,
     * instead of failing on the first attempt.
     */
    private boolean waitForAdapter = false;
    /**
     * Channel parsed from the options, from 0 to 255, or -1 when absent or invalid. When set,
     * waitForPrint prepends an extra block, and waitForIdle stretches its wait to (channel + 3)
     * seconds if that is longer.
     */
    private int channel = -1;
    /**
     * Timeout used only by waitForIdle. It starts equal to timeout and is replaced by
     * setReadTimeout or by a nonzero value derived from the DIP switch.
     */
    private int readTimeout;
    /**
     * Static, so shared by every instance. readStatusReply stores a whole reply buffer here when
     * that buffer contains byte 27. The ESCPOS loops in waitForPrint and waitForIdle use it in
     * place of a fresh read, then set it back to null.
     */
    private static byte[] cachedResponse = null;

    BluetoothPrinter(String target, String options, int timeout) {
        this.target = target;
        this.options = options;
        this.timeout = timeout;
        this.readTimeout = timeout;
        connect();
    }

    /**
     * Returns false for targets shorter than three characters without calling substring. Otherwise
     * the result is a case-insensitive comparison of the first three characters.
     */
    static boolean hasPrefix(String target) {
        return target.length() >= 3 && target.substring(0, 3).equalsIgnoreCase("");
    }

    /**
     * Sizes the output in a first pass and copies each array in list order in a second: for
     * example, {1, 2} and {3} give {1, 2, 3}. An empty list gives an empty array, and a null
     * element throws NullPointerException.
     */
    private static byte[] concatenate(List<byte[]> args) {
        int totalLength = 0;
        for (int n = 0; n < args.size(); n++) {
            totalLength += args.get(n).length;
        }
        byte[] out = new byte[totalLength];
        int out_idx = 0;
        for (int n = 0; n < args.size(); n++) {
            System.arraycopy(args.get(n), 0, out, out_idx, args.get(n).length);
            out_idx += args.get(n).length;
        }
        return out;
    }

    /**
     * Returns the bonded devices whose address passes isPrinterAddress, or an empty list when
     * there is no adapter or it is disabled. A non-empty query narrows the result and must then be
     * at least three characters long, or substring throws.
     */
    public static ArrayList<PrinterDevice> findPrinters(String query) {
        ArrayList<PrinterDevice> list = new ArrayList<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (isPrinterAddress(device.getAddress())) {
                        // String concatenation turns a null device name into the text null rather
                        // than passing null on.
                        list.add(new PrinterDevice("" + device.getName(), device.getAddress(), "", ""));
                    }
                }
            }
        }

        if (!query.equals("")) {
            ArrayList<PrinterDevice> filterList = new ArrayList<>();
            // Drops the first three characters of the query and of each port name, then compares
            // the rest as a prefix, ignoring case. For example, query abc00:1 keeps the entries
            // whose port name, after its first three characters, starts with 00:1.
            String hint = query.substring(3).toUpperCase();
            for (PrinterDevice info : list) {
                if (info.getPortName().substring(3).toUpperCase().startsWith(hint)) {
                    filterList.add(info);
                }
            }
            return filterList;
        } else {
            return list;
        }
    }

    /**
     * Uppercases the address first, so the prefix tests against the fixed address list ignore
     * case. A true result marks a bonded device that this class treats as a printer.
     */
    private static boolean isPrinterAddress(String mac) {
        mac = mac.toUpperCase();
        return mac.startsWith("")
                || mac.startsWith("")
                || mac.startsWith("")
                || mac.startsWith("")
                || mac.startsWith("");
    }

    /**
     * Parses in two stages: the first regular expression finds a channel token, then the first run
     * of digits inside it is parsed. No token, no digits or a value above 255 gives -1; for
     * example, digits 12 give 12 and 300 gives -1. A digit run too long for an int makes parseInt
     * throw NumberFormatException.
     */
    private static int parseChannel(String str) {
        String chRegStr = "";
        Pattern ptnReg = Pattern.compile(chRegStr);
        Matcher matchReg = ptnReg.matcher(str);
        if (matchReg.find()) {
            String chStr = matchReg.group();
            String digitRegStr = "[0-9]+";
            ptnReg = Pattern.compile(digitRegStr);
            matchReg = ptnReg.matcher(chStr);
            if (matchReg.find()) {
                int ch = Integer.parseInt(matchReg.group());
                if (255 >= ch) {
                    return ch;
                }
            }
        }

        return -1;
    }

    /**
     * Refreshes modelName and firmwareVersion. When the model name matches the tested value, it
     * reads the DIP switch only if the first three characters of the firmware version parse to at
     * least 2.0: 3.1.0 gives 3.1 and triggers the read, while 1.9.2 gives 1.9 and does not. A
     * failure surfaces as PrinterException with the original message.
     */
    private void initialize() throws PrinterException {
        try {
            readModelAndVersion();
            if (this.modelName.equals("")) {
                try {
                    // Get Dip Switch Information for calcTimeout
                    String nowVersionString = this.firmwareVersion.substring(0, 3);
                    float nowVersion = Float.parseFloat(nowVersionString);
                    if (nowVersion >= 2.0f) {
                        this.readDipSwitch();
                    }
                } catch (NumberFormatException exNum) {
                    throw new PrinterException(exNum.getMessage());
                }
            }
        } catch (PrinterException ex) {
            throw new PrinterException(ex.getMessage());
        }
    }

    /**
     * Sends a request, then polls the non-blocking read every 50 ms into a 128-byte buffer. It
     * stops once the bytes between header and the tail {10, 0} can be extracted, the buffer fills,
     * or the wait runs out.
     */
    private void readModelAndVersion() throws PrinterException // if error occur, throw
                                                                 // PrinterException
    {
        // Waits at least ten seconds, or longer when timeout is larger: for example, 20000 gives
        // 20 s.
        int waitMilli = 10000;
        byte[] data = {};
        try {
            write(data, 0, data.length);
        } catch (PrinterException ex) {
            throw new PrinterException(ex.getMessage());
        }
        if (timeout > waitMilli) {
            waitMilli = timeout;
        }
        int length = 0;
        long start = System.currentTimeMillis();
        data = new byte[128];
        byte[] header = {};
        byte[] tail = {10, 0};
        byte[] modelData = null;
        try {
            int result = 0;
            do {
                // stop reading once the buffer is full
                if (length >= data.length) {
                    break;
                }
                result = read(data, length, data.length - length);
                length += result;
                // Tries extraction only once the buffer could hold both markers. It works on an
                // exact-length copy so the unread zero bytes at the end of data are not scanned.
                if (header.length + tail.length <= length) {
                    byte[] target = new byte[length];
                    System.arraycopy(data, 0, target, 0, length);
                    modelData = StatusParser.extractBetween(target, header, tail);
                }
                if (modelData != null) {
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                    }
                }
                // The deadline is checked after each sleep, so the total wait can exceed waitMilli
                // by up to one poll interval plus the read time.
                if ((System.currentTimeMillis() - start) > waitMilli) {
                    throw new TimeoutException(
                            "There was no response of the device within the timeout period.");
                }
            } while (true);
        } catch (TimeoutException exTimeout) {
            throw new PrinterException(exTimeout.getMessage());
        } catch (PrinterException ex) {
            throw new PrinterException(ex.getMessage());
        }

        // Reached after a match or a full buffer. Only a match arrives here with data; a full
        // buffer without one throws the parse failure.
        if (modelData != null) {
            Map<String, String> modelInfo = StatusParser.parseModelInfo(modelData);

            this.modelName = modelInfo.get(StatusParser.InfoKey.MODEL_NAME
                    .toString());
            this.firmwareVersion = modelInfo
                    .get(StatusParser.InfoKey.FW_VERSION.toString());
        } else {
            throw new PrinterException("Failed to parse model and version");
        }
    }

    /**
     * Sends a request and polls the input stream directly every 100 ms into a 100-byte buffer
     * until at least seven bytes have arrived. It then looks for the seven-byte frame 27, 35, 44,
     * 49, x, 10, 0 and passes byte x to calcTimeout.
     */
    private void readDipSwitch() throws PrinterException {
        int waitMilli = 10000;
        byte[] data;
        data = new byte[] {};
        try {
            write(data, 0, data.length);
        } catch (PrinterException ex) {
            throw new PrinterException(ex.getMessage());
        }
        if (timeout > waitMilli) {
            waitMilli = timeout;
        }
        long start = System.currentTimeMillis();
        data = new byte[100];
        boolean isReadSyb = false;
        int index = 0;
        int index_temp = 0;
        try {
            do {
                // Reads only when bytes are available, so the loop never blocks and the deadline
                // check below always runs.
                if (this.inputStream.available() > 0) {
                    // Appends after the bytes already held, so index is the running total: 4 bytes
                    // followed by 5 more give 9.
                    index = index_temp + this.inputStream.read(data, index_temp, data.length - index_temp);
                    if (index >= 7) {
                        break;
                    }
                    index_temp = index;
                }

                if ((System.currentTimeMillis() - start) > waitMilli) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (true);
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage());
        } catch (TimeoutException exTimeout) {
            throw new PrinterException(exTimeout.getMessage());
        }
        // index counts down as i counts up, so the scan stops when fewer than seven bytes remain
        // from i and data[i + 6] stays inside what was read. With 9 bytes, i tries 0, 1 and 2.
        for (int i = 0; index >= 7; i++, index--) {
            if (27 == data[i] && 35 == data[i + 1] && 44 == data[i + 2]
                    && 49 == data[i + 3] && 10 == data[i + 5] &&
                    0 == data[i + 6]) {
                isReadSyb = true;
                // Reuses index_temp to hold the frame start, so data[index_temp + 4] is the
                // frame's fifth byte.
                index_temp = i;
                break;
            }
        }

        if (isReadSyb) {
            // Timeout setting from dip switch 1
            int newTimeout = StatusParser.calcTimeout(
                    new byte[] { data[index_temp + 4] }, timeout);
            // A result of 0 leaves readTimeout unchanged.
            if (0 != newTimeout) {
                this.readTimeout = newTimeout;
            }
        } else {
            throw new PrinterException("Failed to parse dip-switch1 condition.");
        }
    }

    /**
     * Takes the first bonded device, in the set's iteration order, whose address passes
     * isPrinterAddress, and rewrites target from that address. If none passes, it throws, which
     * stops connect.
     */
    private void findFirstPrinter() throws PrinterException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        BluetoothDevice[] pairedDevicesInfo = pairedDevices.toArray(
                new BluetoothDevice[pairedDevices.toArray().length]);
        for (int i = 0; i < pairedDevicesInfo.length; i++) {
            String mac_add = pairedDevicesInfo[i].getAddress();
            if (isPrinterAddress(mac_add)) {
                target = "" + mac_add;
                return;
            }
        }

        throw new PrinterException("Cannot find bluetooth printer");

    }

    /**
     * Does nothing while a socket exists. Otherwise it parses the options, requires a default
     * adapter, finds the bonded device, opens an RFCOMM socket and caches its streams. Without
     * waitForAdapter it makes one attempt and needs the adapter on; with it, it retries until a
     * deadline. PrinterException passes through unchanged, while I/O, reflection and security
     * errors clear socket and are rewrapped.
     */
    @SneakyThrows
    private void connect() {
        if (socket != null) {
            return;
        } else {
            try {
                // Locale.US keeps the uppercase conversion independent of the device language, so
                // the PORTABLE match behaves the same on every locale.
                if (this.options.toUpperCase(Locale.US).contains("PORTABLE")) {
                    // PORTABLE strings start secure, and only a matching single-character item
                    // switches that off again.
                    secure = true;

                    /* PortableSettings */

                    String configs[] = this.options.split(";");
                    for (int i = 0; i < configs.length; i++) {
                        String keyword = configs[i];
                        // Only items exactly one character long are examined; longer items are
                        // ignored.
                        if (keyword.length() == 1) {
                            if (keyword.equals("")) {
                                this.autoFlush = true;
                            } else if (keyword.equals("")) {
                                secure = false;
                            } else if (keyword.equals("")) {
                                this.waitForAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a semicolon, no flags are read, so the flag fields keep their
                    // current values.
                    if (this.options.contains(";")) {
                        int start = this.options.indexOf(';') + 1;
                        String target = this.options.substring(start);

                        if (target.contains("")) {
                            this.autoFlush = true;
                        }
                        if (target.contains("")) {
                            secure = true;
                        }
                        if (target.contains("")) {
                            this.waitForAdapter = true;
                        }

                        // channel is parsed only when its marker appears after the first
                        // semicolon; otherwise it keeps its current value, which is -1 by default.
                        if (target.contains("")) {
                            this.channel = parseChannel(target);
                        }
                    }
                }

                BluetoothAdapter adapter = BluetoothAdapter
                        .getDefaultAdapter();
                // A missing adapter fails at once even with waitForAdapter set, because this check
                // comes before the retry loop.
                if (adapter == null) {
                    throw new PrinterException("No bluetooth adapter found");
                }

                if (!this.waitForAdapter) {
                    if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                        // Find device from bluetooth adapter
                        if (this.target.length() == 3) {
                            this.findFirstPrinter();
                        }
                        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                        BluetoothDevice[] pairedDevicesInfo = pairedDevices.toArray(
                                new BluetoothDevice[pairedDevices.toArray().length]);

                        BluetoothDevice device = null;
                        // Looks up by name first. The name must equal the text after the first
                        // three characters of target, and the address must pass isPrinterAddress.
                        for (int i = 0; i < pairedDevicesInfo.length; i++) {
                            if (pairedDevicesInfo[i].getName().equals(this.target.substring(3))) {
                                if (isPrinterAddress(pairedDevicesInfo[i].getAddress())) {
                                    device = pairedDevicesInfo[i];
                                    break;
                                }
                            }
                        }
                        if (device == null) {
                            // Falls back to an exact address match, tried only when that text is a
                            // valid Bluetooth address. Android accepts only the uppercase
                            // XX:XX:XX:XX:XX:XX form, so a lowercase address skips this fallback.
                            if (BluetoothAdapter.checkBluetoothAddress(this.target.substring(3))) {
                                for (int i = 0; i < pairedDevicesInfo.length; i++) {
                                    if (pairedDevicesInfo[i].getAddress().equals(this.target.substring(3))) {
                                        if (isPrinterAddress(pairedDevicesInfo[i].getAddress())) {
                                            device = pairedDevicesInfo[i];
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (device == null) {
                            throw new PrinterException("Cannot find printer");
                        }
                        if (secure) {
                            this.socket = device
                                    .createRfcommSocketToServiceRecord(UUID
                                            .fromString(""));
                        } else {
                            // The insecure factory is called by reflection. If the method is
                            // absent, the NoSuchMethodException handler below supplies the error
                            // message.
                            Method m = null;
                            m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
                            this.socket = (BluetoothSocket) m.invoke(device, new Object[] { UUID.fromString("") });
                        }
                        // A running discovery scan slows or disrupts RFCOMM connects, so it is
                        // cancelled first.
                        if (adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                        }
                        // Blocks until connected or throws IOException. The outer handler clears
                        // socket and maps that IOException to PrinterException.
                        this.socket.connect();
                        // An interrupt during this pause is caught at the end of connect, which
                        // then returns without fetching the streams.
                        Thread.sleep(100);

                        this.outputStream = this.socket.getOutputStream();
                        this.inputStream = this.socket.getInputStream();
                    } else {
                        throw new PrinterException("bluetooth adapter is off");
                    }
                } else {
                    // Retry deadline: 10000 ms, unless timeout exceeds 1000, in which case timeout
                    // itself. For example, 5000 gives 5 s and 800 gives 10 s.
                    int waitMilli = 10000;
                    if (timeout > 1000) {
                        waitMilli = timeout;
                    }
                    long start = System.currentTimeMillis();

                    do {
                        String errorClass;
                        String errorMessage;
                        try {
                            // Adapter problems throw AdapterException, which the catch below turns
                            // into another attempt instead of a failure.
                            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                                throw new AdapterException("Adapter failed: code 001");
                            }

                            if (!adapter.isEnabled()) {
                                throw new AdapterException("Adapter failed: code 002");
                            }
                            // Find device from bluetooth adapter
                            if (this.target.length() == 3) {
                                this.findFirstPrinter();
                            }
                            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                            BluetoothDevice[] pairedDevicesInfo = pairedDevices.toArray(
                                    new BluetoothDevice[pairedDevices.toArray().length]);

                            BluetoothDevice device = null;

                            // Find by printer name
                            for (int i = 0; i < pairedDevicesInfo.length; i++) {
                                if (pairedDevicesInfo[i].getName()
                                        .equals(this.target.substring(3))) {
                                    if (isPrinterAddress(pairedDevicesInfo[i].getAddress())) {
                                        device = pairedDevicesInfo[i];
                                        break;
                                    }
                                }
                            }

                            // Find by Bluetooth mac address
                            if (device == null) {
                                if (BluetoothAdapter.checkBluetoothAddress(this.target.substring(3))) {
                                    for (int i = 0; i < pairedDevicesInfo.length; i++) {
                                        if (pairedDevicesInfo[i].getAddress()
                                                .equals(this.target.substring(3))) {
                                            if (isPrinterAddress(pairedDevicesInfo[i].getAddress())) {
                                                device = pairedDevicesInfo[i];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Unlike adapter and I/O errors, a printer that cannot be found is not
                            // retried: this PrinterException leaves the loop at once.
                            if (device == null) {
                                throw new PrinterException("Cannot find printer");
                            }
                            if (secure) {
                                this.socket = device
                                        .createRfcommSocketToServiceRecord(UUID.fromString(""));
                            } else {
                                Method m = null;
                                m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
                                this.socket = (BluetoothSocket) m.invoke(device, new Object[] { UUID.fromString("") });
                            }

                            if (adapter.isDiscovering()) {
                                adapter.cancelDiscovery();
                            }

                            this.socket.connect();
                            Thread.sleep(100);
                            this.outputStream = this.socket.getOutputStream();
                            this.inputStream = this.socket.getInputStream();
                            // Leaves the retry loop only after both streams are set.
                            break;
                        } catch (AdapterException ex) {
                            errorClass = ex.getClass().toString();
                            errorMessage = ex.getMessage();
                        } catch (IOException ex) {
                            // Closes the failed socket and clears all three connection fields, so
                            // the next attempt creates a fresh socket.
                            errorClass = ex.getClass().toString();
                            errorMessage = ex.getMessage();
                            this.socket.close();
                            this.socket = null;
                            this.outputStream = null;
                            this.inputStream = null;
                        }
                        // Checked only after a failed attempt, so the last error class and message
                        // are carried into the timeout exception.
                        if ((System.currentTimeMillis() - start) > waitMilli) {
                            throw new PrinterException("Failed to connect port within the timeout period."
                                    + errorClass + " : " + errorMessage);
                        }
                        // Half-second pause between attempts.
                        Thread.sleep(500);
                    } while (true);

                }
            } catch (PrinterException ex) {
                // Already carries a specific message, so it is rethrown unwrapped.
                throw ex;
            } catch (IOException ex) {
                this.socket = null;
                ex.printStackTrace();
                throw new PrinterException(ex.getMessage());
            } catch (SecurityException ex) {
                this.socket = null;
                throw new PrinterException(ex.getMessage());
            } catch (NoSuchMethodException ex) {
                this.socket = null;
                // Raised when the reflective lookup of the insecure factory fails.
                throw new PrinterException("Need android version 3.1 to use unsecure method");
            } catch (IllegalArgumentException ex) {
                this.socket = null;
                throw new PrinterException(ex.getMessage());
            } catch (IllegalAccessException ex) {
                this.socket = null;
                throw new PrinterException(ex.getMessage());
            } catch (InvocationTargetException ex) {
                this.socket = null;
                throw new PrinterException(ex.getMessage());
            } catch (InterruptedException ex) {

            }
        }
    }

    /**
     * StarLine sends a status request, then reassembles one status frame whose first byte gives
     * its length through codeToIndex. It polls every 100 ms until the frame is complete or the
     * wait ends, and decodes a frame of seven or more bytes. ESCPOS runs three request-and-reply
     * rounds and merges their flags. Every failure, including an interrupt, becomes
     * PrinterException unable to read status, which drops the original message.
     */
    private PrinterStatus queryStatus() throws PrinterException {
        PrinterStatus status = null;

        try {
            // Reconnects if close or an earlier error cleared the socket.
            connect(); // connect channel

            if ("StarLine".equals(this.protocol)) {
                byte[] data = {};
                write(data, 0, data.length);
                long waitMilli = 10000;
                if (timeout > waitMilli) {
                    waitMilli = timeout;
                }
                long start = System.currentTimeMillis();

                status = new PrinterStatus();
                // Sized to rawStatus, so a complete frame always fits when it is copied over.
                byte[] tempbuffer = new byte[status.rawStatus.length];

                int index_temp = 0;
                int dataLength = 0;
                boolean preFB = false; // Previous status FB
                int preSbIndex = 0; // Previous status FB index
                do {
                    Thread.sleep(100);
                    // Appends new bytes after those held from earlier rounds; read returns 0 when
                    // nothing has arrived.
                    int index = read(tempbuffer, index_temp, tempbuffer.length - index_temp);

                    index += index_temp;
                    boolean currFB = false;
                    // currFB records whether this round brought new bytes. Together with preFB, it
                    // detects the first quiet round after data stops arriving.
                    if (index_temp != index) {
                        currFB = true;
                    }

                    // The first byte's code gives the expected frame length, or 0 when it is not a
                    // valid first byte. An empty buffer keeps the previous value.
                    if (0 != index) {
                        preSbIndex = StatusParser.codeToIndex(tempbuffer[0]);
                    }

                    // When the buffer starts with no valid first byte and holds more than 15
                    // bytes, only the last 15 are kept and moved to the front; for example, 20
                    // bytes keep bytes 5 to 19.
                    if ((0 == preSbIndex) && (15 < index)) // find first byte
                    {
                        System.arraycopy(tempbuffer, index - 15, tempbuffer, 0, 15);
                        index = 15;
                    }

                    // Once data stops arriving, searches backwards for a byte that decodes to
                    // exactly the number of bytes left to the end, meaning a complete frame ends
                    // the buffer. That frame is moved to the front: with 15 bytes, if the byte at
                    // position 6 decodes to 9, bytes 6 to 14 become the frame.
                    if ((0 == preSbIndex) && !currFB && preFB) // find first byte
                    {
                        for (int i = 15; i > 0; i--) {
                            if ((index - i) >= 0) {
                                int idx = StatusParser.codeToIndex(tempbuffer[index - i]);
                                if (i == idx) {
                                    System.arraycopy(tempbuffer, index - i, tempbuffer, 0, i);
                                    preSbIndex = idx;
                                    index = i;
                                    break;
                                }
                            }
                        }
                    }

                    preFB = currFB;

                    // The frame is complete once at least the expected length is held. Only that
                    // many bytes are copied, so any extra bytes are dropped.
                    if ((0 != preSbIndex) && (preSbIndex <= index)) {
                        System.arraycopy(tempbuffer, 0, status.rawStatus, 0, preSbIndex);
                        status.rawLength = preSbIndex;
                        break;
                    }
                    index_temp = index;

                    // Running out of time is not an error here: the loop just ends. If no frame
                    // was found, rawLength stays as PrinterStatus created it and the status is not
                    // decoded.
                    if ((System.currentTimeMillis() - start) > waitMilli) {
                        break;
                    }

                } while (true);

                if (status.rawLength >= 7) {
                    StatusParser.decodeDetailedStatus(status);
                }
            } else if ("ESCPOS".equals(this.protocol)) {
                byte[] data = {};
                write(data, 0, data.length); // CoverOpen
                status = this.readStatusReply();
                boolean coverOpen = false;
                boolean paperEmpty = false;
                // A round with no reply bytes leaves its flag false.
                if (status.rawLength >= 1) {
                    StatusParser.applyErrorState(status, "CoverOpen");
                    coverOpen = status.coverOpen;
                }

                // 100 ms pause between rounds, on top of the 100 ms inside readStatusReply.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {

                }

                data = new byte[] {};
                write(data, 0, data.length); // PaperEmpty
                status = this.readStatusReply();
                if (status.rawLength >= 1) {
                    StatusParser.applyErrorState(status, "PaperEmpty");
                    paperEmpty = status.paperEmpty;
                    if (coverOpen) {
                        status.coverOpen = true;
                    }

                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {

                }

                data = new byte[] {};
                write(data, 0, data.length); // Online/CashDrawer
                status = this.readStatusReply();
                if (status.rawLength >= 1) {
                    StatusParser.applyErrorState(status, "Online/CashDrawer");
                    // The four branches set both flags to the values remembered from the first two
                    // rounds. If this last round has no bytes, the returned status carries neither
                    // flag.
                    if (coverOpen && paperEmpty) {
                        status.coverOpen = true;
                        status.paperEmpty = true;
                    } else if (!coverOpen && paperEmpty) {
                        status.coverOpen = false;
                        status.paperEmpty = true;
                    } else if (coverOpen && !paperEmpty) {
                        status.coverOpen = true;
                        status.paperEmpty = false;
                    } else {
                        status.coverOpen = false;
                        status.paperEmpty = false;
                    }
                }
            }
            return status;
        } catch (InterruptedException e) {
            throw new PrinterException("unable to read status");
        } catch (PrinterException e) {
            throw new PrinterException("unable to read status");
        }
    }

    /**
     * Sleeps 100 ms, then makes one non-blocking read into rawStatus, so an empty reply gives
     * rawLength 0. A reply of at least eight bytes that contains byte 27 is stored in the static
     * cachedResponse for the wait loops. A longer reply is then reduced to a single status byte if
     * one is found.
     */
    private PrinterStatus readStatusReply() throws PrinterException {
        PrinterStatus status = new PrinterStatus();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {

        }
        status.rawLength = read(status.rawStatus, 0, status.rawStatus.length);
        if (status.rawLength >= 8) {
            for (int i = 0; i < status.rawLength; i++) {
                if (27 == status.rawStatus[i]) {
                    // Stores the array itself, whose full capacity rather than rawLength is what
                    // the wait loops treat as the reply length. Replacing rawStatus below with a
                    // new array leaves the cached bytes unchanged.
                    cachedResponse = status.rawStatus;
                    break;
                }
            }
            // With more than eight bytes, each byte 27 and the seven bytes after it are skipped.
            // If no status byte is found, the reply is returned as read.
            if (status.rawLength > 8) {
                for (int i = 0; i < status.rawLength; i++) {
                    if (27 == status.rawStatus[i]) {
                        // skip the rest of the escape reply
                        i += 7;
                    } else if (18 == (status.rawStatus[i] & 0x12)) {
                        // A byte with both bits 0x10 and 0x02 set, that is (b & 0x12) == 18,
                        // becomes the whole status. For example, with byte 27, seven more bytes,
                        // then 0x16: index 8 is reached, 0x16 & 0x12 is 0x12, and the result is
                        // rawStatus {0x16} with rawLength 1.
                        status.rawStatus = new byte[] { (status.rawStatus[i]) };
                        status.rawLength = status.rawStatus.length;
                        break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Affects only the wait computed in waitForIdle, and a later readDipSwitch can overwrite it.
     */
    @Override
    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    /**
     * Connects first, then sends data from index for length bytes. More than 1024 bytes go out in
     * chunks of at most 1024; for example, 2500 bytes go as 1024, 1024 and 452. It flushes only
     * when autoFlush is set, and any IOException becomes PrinterException failed to write, without
     * the cause.
     */
    @Override
    public void write(byte[] data, int index, int length) // if error occur,
    // throw
    // PrinterException
    throws PrinterException {
        try {
            connect(); // connect bluetooth port

            if (1024 < length) {
                int startIdx = 0;
                int writeLength = 1024;
                do {
                    this.outputStream.write(data, index + startIdx, writeLength);
                    startIdx += writeLength;
                    writeLength = (length - startIdx) < 1024 ? length - startIdx
                            : 1024;
                    try {
                        // A zero-length sleep between chunks adds no delay.
                        Thread.sleep(0);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } while (length > startIdx);
            } else {
                this.outputStream.write(data, index, length);
            }

            if (this.autoFlush) {
                this.outputStream.flush();
            }
        } catch (IOException ex) {
            throw new PrinterException("failed to write");
        }
    }

    /**
     * Never blocks. It reads only when available() reports bytes and otherwise returns 0; end of
     * stream also gives 0, so callers must poll with their own sleep and deadline. It may return
     * fewer bytes than length.
     */
    @Override
    public int read(byte[] data, int index, int length) throws PrinterException {
        try {
            int result = 0;
            connect();
            if (this.inputStream.available() != 0) // can read data now?
            {
                result = this.inputStream.read(data, index, length);
                if (result == -1) {
                    result = 0;
                }
            } 
            return result;
        } catch (IOException ex) {
            throw new PrinterException("Failed to read");
        }
    }

    /**
     * On Android 4.4 only, reaches the socket's file descriptor by reflection and closes it before
     * the socket. On success, or if closing the descriptor throws IOException, the normal path
     * that also closes both streams is skipped. Reflection failures fall back to that path. After
     * a 500 ms pause, socket is cleared so the next call reconnects.
     */
    @Override
    protected void close() throws PrinterException {
        boolean isCloseSocket = true;
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) // 4.4.x
            {
                try {
                    Field field = BluetoothSocket.class.getDeclaredField("");
                    field.setAccessible(true);
                    ParcelFileDescriptor pfd = (ParcelFileDescriptor) field.get(this.socket);
                    // A null descriptor keeps isCloseSocket true, so the streams and socket are
                    // closed the usual way.
                    if (null != pfd) { // valid
                        isCloseSocket = false;
                        pfd.close();
                        this.socket.close();
                    }
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                } catch (IOException e) {
                }
            }

            if (isCloseSocket) {
                this.outputStream.close();
                this.inputStream.close();
                this.socket.close();
            }
        } catch (IOException e) {
            // A failed close still clears socket, so the next call reconnects.
            this.socket = null;
            throw new PrinterException(e.getMessage());
        }
        try {
            // socket is cleared only if this pause completes without an interrupt.
            Thread.sleep(500);

            this.socket = null;
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Runs a full status exchange through queryStatus on every call, reconnecting first when
     * needed.
     */
    @Override
    public PrinterStatus getStatus() throws PrinterException {
        PrinterStatus status = queryStatus();
        return status;
    }

    /**
     * Checks that the printer is online and, for StarLine, that its status version supports the
     * check. It re-reads the model, version and DIP switch through initialize, then sends the
     * request and polls until the printer confirms or the wait ends. Timeouts become
     * PrinterException, and the outer do-while runs only once because its body ends in break.
     */
    @Override
    public PrinterStatus waitForPrint() throws PrinterException {
        PrinterStatus status = null;
        try {
            status = this.getStatus();
            if (status.offline) {
                throw new PrinterException("Printer is offline");
            }
            if ("StarLine".equals(this.protocol)) {
                if (!status.statusVersionAtLeast9) {
                    throw new PrinterException("Checked block is not available for this printer");
                }
            }

            try {
                this.initialize();
            } catch (PrinterException ex) {
                throw new PrinterException(ex.getMessage());
            }

            List<byte[]> dataBuffer;
            dataBuffer = new ArrayList<>();
            // An extra leading block is sent only when a channel was parsed from the options.
            if (this.channel != -1) {
                dataBuffer.add(new byte[] {});
            }
            byte[] buffer = "StarLine".equals(this.protocol) ? new byte[] {}
                    : new byte[] {};
            dataBuffer.add(buffer);
            byte[] anchor = null;
            if ("StarLine".equals(this.protocol)) {
                anchor = new byte[] {};
            } else if ("ESCPOS".equals(this.protocol)) {
                anchor = new byte[] {};
            }

            dataBuffer.add(anchor);
            // The wait is the larger of ten seconds and timeout, counted from here across every
            // poll.
            int waitMilli = 10000;
            if (timeout > waitMilli) {
                waitMilli = timeout;
            }
            long start = System.currentTimeMillis();
            do {
                if ("StarLine".equals(this.protocol)) {
                    byte[] cmd = new byte[] {};
                    dataBuffer.add(cmd);
                    byte[] data = concatenate(dataBuffer);
                    write(data, 0, data.length);
                    while (true) {
                        status = this.getStatus();
                        if (status.offline) {
                            throw new PrinterException("Printer is offline");
                        }
                        // A byte7Value of 1 ends the loop after one more write; any other value
                        // polls again after 200 ms.
                        if (1 == status.byte7Value) {
                            byte[] finalByte = new byte[] {};
                            write(finalByte, 0, finalByte.length);
                            break;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if ((System.currentTimeMillis() - start) > waitMilli) {
                            throw new TimeoutException(
                                    "There was no response of the printer within the timeout period.");
                        }
                    }
                } else {
                    byte[] cmd = new byte[] {};
                    dataBuffer.add(cmd);
                    byte[] reply = new byte[10];
                    byte[] data = concatenate(dataBuffer);

                    write(data, 0, data.length);
                    while (true) {
                        // getStatus runs readStatusReply, which may fill cachedResponse. The reply
                        // checked below is that cached buffer if present, or else a direct read
                        // into the 10-byte array.
                        status = this.getStatus();

                        if (status.offline) {
                            throw new PrinterException("Printer is offline");
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        int length = 0;
                        if (null != cachedResponse) {
                            // Points reply at the cached array, so later direct reads go into that
                            // array instead of the original 10-byte one.
                            reply = cachedResponse;
                            length = reply.length;
                        } else {
                            length = read(reply, 0, reply.length);
                        }
                        // Only replies of eight or more bytes are checked, and the cache is
                        // cleared after each check so the same frame is not checked twice.
                        if (length >= 8) {
                            int response = StatusParser.checkResponseFrame(reply);
                            cachedResponse = null;
                            // A checkResponseFrame result of 0 finishes with one more write; any
                            // other result sends validData and keeps polling.
                            if (0 == response) {
                                byte[] endData = {};
                                write(endData, 0, endData.length);
                                break;
                            }
                            byte[] validData = {};
                            write(validData, 0, validData.length);
                        }
                        if ((System.currentTimeMillis() - start) > waitMilli) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }
                    }
                }
                break;
            } while ((System.currentTimeMillis() - start) <= waitMilli);
        } catch (TimeoutException ex) {
            throw new PrinterException(ex.getMessage());
        }

        return status;
    }

    /**
     * Sends a protocol-specific request and end data, then polls until the printer reports the
     * awaited state. StarLine waits for byte7Value 2 or an offline status; ESCPOS waits for
     * checkResponseFrame result 1. Any PrinterException, including Printer is offline, is rethrown
     * as can not write to printer.
     */
    @Override
    public PrinterStatus waitForIdle() throws PrinterException {
        byte[] data;
        try {
            if ("StarLine".equals(this.protocol)) {
                data = new byte[] { 23 };
            } else if ("ESCPOS".equals(this.protocol)) {
                data = new byte[] {};
            } else {
                data = null;
            }

            byte[] dummyData = data;

            write(dummyData, 0, dummyData.length);
            byte[] endData = {};
            write(endData, 0, endData.length);

            long waitMilli = 10000;

            // The wait is the largest of ten seconds, readTimeout and (channel + 3) seconds. For
            // example, channel 20 gives 23000 ms, while channel -1 gives 2000 ms and has no
            // effect.
            if (this.readTimeout > waitMilli) {
                waitMilli = this.readTimeout;
            }
            if (((this.channel + 3) * 1000) > waitMilli) {
                waitMilli = (this.channel + 3) * 1000;
            }

            long start = System.currentTimeMillis();
            // Also reconnects if needed; the loop replaces this result.
            PrinterStatus status = this.getStatus();
            do {
                if ("StarLine".equals(this.protocol)) {
                    while (true) {
                        status = this.getStatus();
                        // An offline status ends the StarLine wait normally and is returned,
                        // whereas the ESCPOS branch throws.
                        if (status.offline) {
                            break;
                        }
                        if (2 == status.byte7Value) {
                            break;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if ((System.currentTimeMillis() - start) > waitMilli) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }
                    }
                } else {
                    // The request is resent after every checked frame whose result is not 1.
                    dummyData = new byte[] {};
                    data = new byte[10];
                    write(dummyData, 0, dummyData.length);
                    while (true) {
                        status = this.getStatus();

                        if (status.offline) {
                            throw new PrinterException("Printer is offline");
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        int length = 0;
                        // Handles the cache as in waitForPrint: the cached buffer replaces data
                        // and is cleared once checked.
                        if (null != cachedResponse) {
                            data = cachedResponse;
                            length = data.length;
                        } else {
                            length = read(data, 0, data.length);
                        }
                        if (length >= 8) {
                            int response = StatusParser.checkResponseFrame(data);
                            cachedResponse = null;
                            if (1 == response) {
                                break;
                            } else {
                                write(dummyData, 0, dummyData.length);
                            }
                        }
                        if ((System.currentTimeMillis() - start) > waitMilli) {
                            throw new TimeoutException(
                                    "There was no response of the printer within the timeout period.");
                        }
                    }
                }
                break;
            } while ((System.currentTimeMillis() - start) <= waitMilli);

            return status;
        } catch (TimeoutException ex) {
            throw new PrinterException(ex.getMessage());
        } catch (PrinterException ex) {
            throw new PrinterException("can not write to printer");
        }
    }

    /**
     * Thrown only inside connect's retry loop when the adapter is off or disabled, which leads to
     * another attempt until the deadline.
     */
    class AdapterException extends Exception {
        AdapterException(String message) {
            super(message);
        }
    }
}
