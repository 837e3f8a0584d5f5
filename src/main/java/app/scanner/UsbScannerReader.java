/*
 * Drives a USB barcode scanner over bulk endpoints. It finds a device by vendor and product ID and
 * asks for permission; once the permission broadcast grants it, it opens the device, claims a
 * class-10 interface, marks itself Connected and starts a ReadLoop thread. ReadLoop keeps draining
 * the IN endpoint, sending short reads to the barcode listener and large reads, after header
 * parsing, to the data listener. transfer sends framed commands on the same endpoints and pauses
 * ReadLoop through the commandInProgress and readInProgress flags. Callers construct the object,
 * call register, and get results from commands only after Connected is reported.
 */
package app.scanner;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class UsbScannerReader {
    /**
     * Called from setStatus, which runs inside the broadcast receiver, so it fires on Connected
     * after a granted permission and on Disconnected after a matching detach.
     */
    public interface StatusListener {
        void onStatusChanged(ConnectionState state);
    }

    /**
     * Called on the ReadLoop thread with the shared barcodeBuffer; only the first length bytes are
     * valid, and the array is overwritten on the next short read, so listeners must copy what they
     * keep.
     */
    public interface BarcodeListener {
        void onBarcode(byte[] barcode, int length);
    }

    /**
     * Called on the ReadLoop thread with the shared payloadBuffer, which already has the header
     * and 0x1D separator stripped; like the barcode buffer, it is reused on every dispatch.
     */
    public interface DataListener {
        void onPayload(byte[] buffer, int bytesWritten);
    }

    public enum ConnectionState {Connected, Disconnected}

    /**
     * Status codes returned by sendCommand and transfer; the shown code returns only 0, 2, 10, 12
     * and 14, each auto-unboxed into the short return type.
     */
    static final Short resultOk = 0;
    static final Short resultCodeOne = 1;
    static final Short resultBufferTooSmall = 2;
    static final Short resultCodeThree = 3;
    static final Short resultCodeSeven = 7;
    static final Short resultCodeEight = 8;
    static final Short resultCodeNine = 9;
    static final Short resultNotConnected = 10;
    static final Short resultCodeEleven = 11;
    static final Short resultTransferError = 12;
    static final Short resultCodeThirteen = 13;
    static final Short resultInvalidArgument = 14;
    static final Short resultCodeFifteen = 15;
    static final Short resultCodeSixteen = 16;

    UsbEndpoint inEndpoint;
    UsbEndpoint outEndpoint;
    UsbDeviceConnection usbConnection;
    String logTag = "HEDCUsbCom";

    byte[] versionBytes = new byte[]{0x48, 0x45, 0x44, 0x43, 0x55, 0x73, 0x62, 0x43, 0x6F, 0x6D, 0x20, 0x28, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x31, 0x2e, 0x30, 0x2e, 0x30, 0x2e, 0x31, 0x29};

    private byte[] tinyBuffer = new byte[64];
    private byte[] commandResponse = new byte[512];
    /**
     * Holds one bulk read, so a single command reply or read chunk is capped at 57600 bytes.
     */
    private byte[] readBuffer = new byte[57600];
    private byte[] barcodeBuffer = new byte[57600];
    /**
     * ReadLoop gathers every chunk of one read pass here; copies stop one byte short of its size,
     * so bytesAccumulated never reaches the array length.
     */
    private byte[] accumulateBuffer = new byte[2700800];
    private byte[] payloadBuffer = new byte[2700800];
    /**
     * Out-parameter cell that sendCommand hands to transfer; it receives the reply length, which
     * sendCommand does not return.
     */
    private int[] lengthOut = new int[1];

    private StatusListener statusListener = null;
    private BarcodeListener barcodeListener = null;
    private DataListener dataListener = null;
    private ConnectionState connectionState = null;

    UsbManager usbManager = null;
    UsbInterface usbInterface = null;
    UsbDevice usbDevice = null;
    Context context = null;

    /**
     * Set by transfer while it owns the endpoints; ReadLoop checks it before each drain pass and
     * backs off while it is true.
     */
    volatile boolean commandInProgress = false;

    /**
     * With vendorId, these four values are the only IDs describeDevices accepts as the scanner.
     */
    int productIdOne = 0x96A;   // 2410
    int productIdTwo = 0xED4;   // 3796
    int productIdThree = 0xE4A; // 3658
    int productIdFour = 0x90A;  // 2314
    int vendorId = 0xC2E;       // 3118
    protected AlertDialog.Builder alertBuilder = null;

    /**
     * Written by ReadLoop and read only there; trailerLength is never assigned in the code shown,
     * so it stays 0 and subtracts nothing.
     */
    int payloadLength = 0;
    int trailerLength = 0;
    int lastReadLength = 0;

    /**
     * Stays true while ReadLoop drains and handles a pass, and is cleared only when ReadLoop sees
     * a pending command, which is what releases transfer's wait loop.
     */
    volatile boolean readInProgress = false;

    PendingIntent permissionIntent;
    IntentFilter intentFilter;


    public UsbScannerReader(Context context, StatusListener statusListener, BarcodeListener barcodeListener, DataListener dataListener) {
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setPositiveButton("OK", null);

        this.statusListener = statusListener;
        this.barcodeListener = barcodeListener;
        this.dataListener = dataListener;

        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The grant result comes back as a broadcast of this action to this package; on API 31 and
        // later it must be mutable so the system can add the device and permission-granted extras.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("honeywell.usbcomtest").setPackage(context.getPackageName()), android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);

        // One filter covers the permission reply and attach/detach events, so usbReceiver tells
        // them apart by action.
        intentFilter = new IntentFilter("honeywell.usbcomtest");
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

    }

    /**
     * Scans all attached devices and stores the last one matching vendorId and one of the four
     * product IDs in usbDevice, building a text report as it goes. With descriptive false, only
     * matching devices are described; with true, every device is. If nothing matches, usbDevice
     * keeps its previous value. register and the receiver ignore the returned text and call this
     * only to set usbDevice.
     */
    private String describeDevices(boolean descriptive) {
        String deviceLog = "";
        UsbDevice device;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // An empty device list returns just this message and leaves usbDevice unchanged.
        if (deviceList.size() == 0) {
            deviceLog += "no usb devices found";
        } else {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();

                if (device.getVendorId() == vendorId && (device.getProductId() == productIdOne || device.getProductId() == productIdTwo || device.getProductId() == productIdThree || device.getProductId() == productIdFour)) {
                    usbDevice = device;

                    if (descriptive == false) {
                        deviceLog += "Model: " + device.getDeviceName() + "\r\n";
                        deviceLog += "ID: " + device.getDeviceId() + "\r\n";
                        deviceLog += "Class: " + device.getDeviceClass() + "\r\n";
                        deviceLog += "Protocol: " + device.getDeviceProtocol() + "\r\n";
                        deviceLog += "Vendor ID " + device.getVendorId() + "\r\n";
                        deviceLog += "Product ID: " + device.getProductId() + "\r\n";
                        deviceLog += "Interface count: " + device.getInterfaceCount() + "\r\n";
                        deviceLog += "---------------------------------------\r\n";

                        for (int interfaceIterator = 0; interfaceIterator < device.getInterfaceCount(); interfaceIterator++) {
                            UsbInterface iface = device.getInterface(interfaceIterator);
                            deviceLog += "  *****     *****\r\n";
                            deviceLog += "  Interface index: " + interfaceIterator + "\r\n";
                            deviceLog += "  Interface ID: " + iface.getId() + "\r\n";
                            deviceLog += "  Inteface class: " + iface.getInterfaceClass() + "\r\n";
                            deviceLog += "  Interface protocol: " + iface.getInterfaceProtocol() + "\r\n";
                            deviceLog += "  Endpoint count: " + iface.getEndpointCount() + "\r\n";
                            for (int endpointIterator = 0; endpointIterator < iface.getEndpointCount(); endpointIterator++) {
                                UsbEndpoint ep = iface.getEndpoint(endpointIterator);
                                deviceLog += "    ++++   ++++   ++++\r\n";
                                deviceLog += "    Endpoint index: " + endpointIterator + "\r\n";
                                deviceLog += "    Attributes: " + ep.getAttributes() + "\r\n";
                                deviceLog += "    Direction: " + ep.getDirection() + "\r\n";
                                deviceLog += "    Number: " + ep.getEndpointNumber() + "\r\n";
                                deviceLog += "    Interval: " + ep.getInterval() + "\r\n";
                                deviceLog += "    Packet size: " + ep.getMaxPacketSize() + "\r\n";
                                deviceLog += "    Type: " + ep.getType() + "\r\n";
                            }
                        }
                        deviceLog += "\n";
                        deviceLog += "\n";
                    }

                } else if (device.getVendorId() != 3118) {
                }

                // in descriptive mode every attached device is listed
                if (descriptive == true) {
                    deviceLog += "Model: " + device.getDeviceName() + "\r\n";
                    deviceLog += "ID: " + device.getDeviceId() + "\r\n";
                    deviceLog += "Class: " + device.getDeviceClass() + "\r\n";
                    deviceLog += "Protocol: " + device.getDeviceProtocol() + "\r\n";
                    deviceLog += "Vendor ID " + device.getVendorId() + "\r\n";
                    deviceLog += "Product ID: " + device.getProductId() + "\r\n";
                    deviceLog += "Interface count: " + device.getInterfaceCount() + "\r\n";
                    deviceLog += "---------------------------------------\r\n";

                    for (int interfaceIterator = 0; interfaceIterator < device.getInterfaceCount(); interfaceIterator++) {
                        UsbInterface iface = device.getInterface(interfaceIterator);
                        deviceLog += "  *****     *****\r\n";
                        deviceLog += "  Interface index: " + interfaceIterator + "\r\n";
                        deviceLog += "  Interface ID: " + iface.getId() + "\r\n";
                        deviceLog += "  Inteface class: " + iface.getInterfaceClass() + "\r\n";
                        deviceLog += "  Interface protocol: " + iface.getInterfaceProtocol() + "\r\n";
                        deviceLog += "  Endpoint count: " + iface.getEndpointCount() + "\r\n";
                        for (int endpointIterator = 0; endpointIterator < iface.getEndpointCount(); endpointIterator++) {
                            UsbEndpoint ep = iface.getEndpoint(endpointIterator);
                            deviceLog += "    ++++   ++++   ++++\r\n";
                            deviceLog += "    Endpoint index: " + endpointIterator + "\r\n";
                            deviceLog += "    Attributes: " + ep.getAttributes() + "\r\n";
                            deviceLog += "    Direction: " + ep.getDirection() + "\r\n";
                            deviceLog += "    Number: " + ep.getEndpointNumber() + "\r\n";
                            deviceLog += "    Interval: " + ep.getInterval() + "\r\n";
                            deviceLog += "    Packet size: " + ep.getMaxPacketSize() + "\r\n";
                            deviceLog += "    Type: " + ep.getType() + "\r\n";
                        }
                    }
                }
            }
        }
        return deviceLog;
    }

    /**
     * Requires usbDevice to be non-null. It picks the last interface of class 10 and, within each
     * such interface, the last bulk OUT (direction 0) and bulk IN (direction 128,
     * UsbConstants.USB_DIR_IN) endpoints. Endpoints are cleared first, so a device without them
     * leaves both null.
     */
    private void selectInterface() {

        inEndpoint = null;
        usbInterface = null;
        outEndpoint = null;

        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == 10) {

                usbInterface = usbDevice.getInterface(i);

                for (int x = 0; x < usbInterface.getEndpointCount(); x++) {
                    if (usbInterface.getEndpoint(x).getDirection() == 0 && usbInterface.getEndpoint(x).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        outEndpoint = usbInterface.getEndpoint(x);
                    }

                    if (usbInterface.getEndpoint(x).getDirection() == 128 && usbInterface.getEndpoint(x).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        inEndpoint = usbInterface.getEndpoint(x);
                    }
                }
            }
        }
        if (inEndpoint != null && outEndpoint != null) {

        } else if (usbInterface == null) {

        }
    }

    /**
     * Records the state before notifying, so a listener that calls sendCommand from the callback
     * already sees Connected.
     */
    private void setStatus(ConnectionState connState) {

        this.connectionState = connState;
        if (statusListener != null) {
            statusListener.onStatusChanged(connState);
        }
    }

    private void dispatchBarcode(byte[] payload, int payloadLength) {
        if (barcodeListener != null) {
            barcodeListener.onBarcode(payload, payloadLength);
        }
    }

    private void dispatchPayload(byte[] payload, int payloadLength) {
        if (dataListener != null) {
            dataListener.onPayload(payload, payloadLength);
        }
    }

    /**
     * Only 0x00 and 0x03 are accepted; each becomes a seven-byte command whose last byte is the
     * ASCII digit of the argument, e.g. 0x03 gives 0x33. The command goes through transfer with a
     * one-second timeout. The reply lands in commandResponse and lengthOut, and only the status
     * code is returned.
     */
    public short sendCommand(byte commandByte) {
        short result;
        byte[] disableCommand = new byte[]{0x54, 0x52, 0x47, 0x4D, 0x4F, 0x44, 0x30};

        // Checked here as well as in transfer, so an unknown command byte on a disconnected reader
        // reports 10 rather than 14.
        if (connectionState != ConnectionState.Connected) {
            return resultNotConnected;
        }

        switch (commandByte) {
            case 0x03: {
                disableCommand[6] = 0x33;
                result = this.transfer(disableCommand, disableCommand.length, commandResponse, commandResponse.length, lengthOut, 1000);
                break;
            }
            case 0x00: {
                disableCommand[6] = 0x30;
                result = this.transfer(disableCommand, disableCommand.length, commandResponse, commandResponse.length, lengthOut, 1000);
                break;
            }

            // Any other command byte returns 14 without touching the device.
            default: {
                result = resultInvalidArgument;
            }
        }

        return result;
    }


    /**
     * Frames outData as the three-byte prefix, the data, then 0x2E, so a 7-byte command becomes an
     * 11-byte packet. It writes the packet with one bulk OUT transfer and, unless the command is
     * flagged as imaging, reads one bulk IN reply into inData. The return value is a status code,
     * and inDataLength[0] holds the reply size, which is 0 on every non-OK path.
     */
    public short transfer(byte[] outData, int outDataLength, byte[] inData, int inDataCapacity, int[] inDataLength, int timeoutInMilliseconds) {

        inDataLength[0] = 0;
        boolean imaging = false;
        byte[] packetWrapper = {0x16, 0x4D, 0x0D};

        if (connectionState != ConnectionState.Connected) {
            inDataLength[0] = 0;
            return resultNotConnected;
        }

        // Commands longer than five bytes that start with this three-byte marker are treated as
        // imaging; their reply is not read here and is left for ReadLoop once commandInProgress is
        // cleared.
        if (outDataLength > 5 && outData[0] == 0x69 && outData[1] == 0x6D && outData[2] == 0x67) {
            imaging = true;
        }

        // The flag must be raised before the wait: ReadLoop clears readInProgress only after
        // seeing commandInProgress, so this loop spins until ReadLoop reaches its next iteration.
        commandInProgress = true;
        while (readInProgress) {
            SystemClock.sleep(1);
        }

        int bytesRead, bytesScanned;
        byte[] packet = new byte[packetWrapper.length + outDataLength + 1];

        Log.d("Contoso", packet.toString());


        System.arraycopy(packetWrapper, 0, packet, 0, packetWrapper.length);
        System.arraycopy(outData, 0, packet, packetWrapper.length, outDataLength);
        packet[packetWrapper.length + outDataLength] = 0x2E;

        // This variable holds the bytes written; a negative result is a failed write and clears
        // the flag before returning.
        bytesRead = usbConnection.bulkTransfer(outEndpoint, packet, packet.length, timeoutInMilliseconds);

        if (bytesRead < 0) {
            commandInProgress = false;
            return resultTransferError;
        }

        if (imaging == true) {
            inDataLength[0] = 0;
            commandInProgress = false;
            return resultOk;
        }

        // One read of up to 57600 bytes, with the same timeout as the write; a longer reply
        // arrives in pieces and only the first is returned.
        bytesScanned = usbConnection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, timeoutInMilliseconds);

        if (bytesScanned < 0) {
            inDataLength[0] = 0;
            commandInProgress = false;
            return resultTransferError;
        }

        // Oversized replies are dropped instead of truncated, e.g. a 600-byte reply into the
        // 512-byte commandResponse returns 2 with length 0.
        if (bytesScanned > inDataCapacity) {
            inDataLength[0] = 0;
            commandInProgress = false;
            return resultBufferTooSmall;
        }

        inDataLength[0] = bytesScanned;
        System.arraycopy(readBuffer, 0, inData, 0, bytesScanned);
        commandInProgress = false;
        return resultOk;
    }

    /**
     * Registers the receiver first so the permission reply is not missed, then locates the scanner
     * and asks for permission; the connection itself is opened only in usbReceiver when the grant
     * arrives.
     */
    public void register(Context context) {

        context.registerReceiver(usbReceiver, intentFilter);

        describeDevices(true);

        if (usbDevice != null) {
            Log.d(logTag, "requesting usb device permission for BCR");
            usbManager.requestPermission(usbDevice, permissionIntent);
        } else {
            Log.d(logTag, "barcode reader not found");
        }
    }

    /**
     * Handles three actions in sequence: a permission reply opens and starts the connection, an
     * attach rescans and asks again, and a detach of a device with the scanner's vendor ID marks
     * the reader Disconnected, which makes ReadLoop stop after its current pass.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "USB broadcast received for BCR");
            UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();


            if ("honeywell.usbcomtest".equals(action)) {
                // this is the anonymous receiver, so this lock only serializes setup among its own
                // broadcasts.
                synchronized (this) {

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true) {
                        // Opens usbDevice as last found by describeDevices, not the device carried
                        // in the intent.
                        selectInterface();

                        usbConnection = usbManager.openDevice(usbDevice);

                        if (usbConnection == null) {
                            Log.d(logTag, "unable to open usb device");
                        } else {

                            // Passing true forces the claim even if a kernel driver holds the
                            // interface.
                            usbConnection.claimInterface(usbInterface, true);

                            // These four zero-length control requests run after the claim and
                            // before Connected is set, so the device is configured before transfer
                            // or ReadLoop can use it.
                            usbConnection.controlTransfer(0x40, 0, 0x00, 0, null, 0, 0);
                            usbConnection.controlTransfer(0x40, 0, 0x01, 0, null, 0, 0);
                            usbConnection.controlTransfer(0x40, 0, 0x02, 0, null, 0, 0);
                            usbConnection.controlTransfer(0x40, 0x03, 0x4138, 0, null, 0, 0);
                            // Connected must be set before the thread starts, because ReadLoop
                            // exits as soon as the state is anything else.
                            setStatus(ConnectionState.Connected);


                            new Thread(new ReadLoop()).start();

                        }
                    } else {
                        Log.d(logTag, "Permission not granted");
                    }
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                describeDevices(true);
                if (usbDevice != null) {
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only the vendor ID is compared, so detaching any device from that vendor marks
                // the reader Disconnected.
                if (device.getVendorId() == vendorId) {
                    setStatus(ConnectionState.Disconnected);
                }
            }
        }
    };

    /**
     * Runs on its own thread for as long as the state is Connected. Each pass reads with 100 ms
     * timeouts until a read returns -1, so a pass ends once the device goes quiet or a read fails.
     * The collected bytes are then sorted by size into payload and barcode dispatches.
     */
    class ReadLoop implements Runnable {

        @Override
        public void run() {
            long packetLength = 0L;
            int bytesRead = 0, bytesScanned, bytesAccumulated;
            while (connectionState == ConnectionState.Connected) {
                readInProgress = true;
                // While a command is pending, the else branch clears readInProgress and idles,
                // handing the endpoints to transfer.
                if (commandInProgress == false) {
                    bytesScanned = 0;
                    bytesAccumulated = 0;
                    do {
                        readInProgress = true;
                        bytesRead = usbConnection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, 100);

                        if (bytesRead > 0) {
                            // Capped so the copy never overruns accumulateBuffer, while
                            // bytesScanned still counts every byte read.
                            int copyLength = Math.min(bytesRead, accumulateBuffer.length - 1 - bytesAccumulated);
                            if (copyLength > 0) {
                                System.arraycopy(readBuffer, 0, accumulateBuffer, bytesAccumulated, copyLength);
                                bytesAccumulated += copyLength;
                            }
                            bytesScanned += bytesRead;
                        }

                    } while (bytesRead != -1);

                    // large reads are image payloads: little-endian length at bytes 2..5, data after the 0x1D separator
                    if (bytesAccumulated > 10000) {
                        // The length header is parsed only when byte 6 is 0x0d; otherwise
                        // packetLength keeps its value from an earlier pass. Example: bytes 2..5
                        // of 0x10 0x27 0x00 0x00 give 0x2710, which is 10000.
                        if (accumulateBuffer[6] == 0x0d) {
                            packetLength = ((0x00ff & (int) accumulateBuffer[2])) +
                                    ((0x00ff & (int) (accumulateBuffer[3])) << 8) +
                                    ((0x00ff & (int) (accumulateBuffer[4])) << 16) +
                                    ((0x00ff & (int) (accumulateBuffer[5])) << 24);
                        }

                        if (bytesAccumulated < packetLength) {
                            Log.d("Contoso", "Error!!!!");
                        }

                        // The search for the 0x1D separator starts at index 8, after the header;
                        // the payload begins just after it.
                        int i = 8;

                        while ((byte) 0x1D != accumulateBuffer[i]) {
                            if (i < bytesAccumulated) {
                                i += 1;
                            } else {
                                break;
                            }
                        }


                        // Example: 20000 accumulated bytes with the separator at index 12 give
                        // 20000 - 0 - 12 - 1 = 19987 payload bytes, copied from index 13.
                        payloadLength = bytesAccumulated - trailerLength - i - 1;

                        // Dispatched only when at least the announced length arrived and the
                        // separator left a non-negative size.
                        if (bytesAccumulated >= packetLength && payloadLength >= 0) {
                            System.arraycopy(accumulateBuffer, i + 1, payloadBuffer, 0, payloadLength);
                            dispatchPayload(payloadBuffer, payloadLength);
                        }


                    }
                    // Passes of 1 to 1999 bytes are treated as barcodes; below 2000 the accumulate
                    // cap never applies, so accumulateBuffer holds all bytesScanned bytes.
                    if (bytesScanned > 0 && bytesScanned < 2000) {

                        System.arraycopy(accumulateBuffer, 0, barcodeBuffer, 0, bytesScanned);
                        lastReadLength = bytesScanned;
                        dispatchBarcode(barcodeBuffer, lastReadLength);


                    } else {
                        SystemClock.sleep(1);
                        // Empty and large passes both land here, so packetLength is reset before
                        // the next pass and is never carried past one.
                        packetLength = 0L;
                    }
                } else {
                    readInProgress = false;
                    SystemClock.sleep(1);
                }

            }
        }
    }
}
