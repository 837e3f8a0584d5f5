/*
 * Drives a USB-attached printer through Android's UsbManager: it picks a device with vendor id
 * 1305 by port name, gets the user's permission, claims interface 0 and moves bytes over that
 * interface's bulk IN and OUT endpoints. The constructor connects at once, and write, read and
 * getStatus each call connect again, so after close the next I/O call reopens the device. Port
 * names are USB:, USBVEN: or USBPRN: followed by a 1-based index, a serial or a bus-device id, and
 * listDevices builds names of that form. From API 24 serials come from UsbDevice; below that they
 * are read from sysfs files under /sys/bus/usb/devices. Status checks and the print and idle waits
 * use one of two command sets, chosen from the model name, and poll replies against millisecond
 * deadlines.
 */
package com.f.bluetooth;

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
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Each instance holds one open device connection. appContext, searchContext and specialModel are
 * static, so all instances share them, and the last constructor or listDevices call sets them.
 */
class UsbPrinter extends PrinterBase {
    /**
     * Selects which product id list connect searches. PRINTER uses printerProductIds, VENDOR uses
     * vendorProductIds, and EITHER tries the printer list first and then the vendor list. The list
     * that matched sets vendorMode.
     */
    private enum DeviceFilter { PRINTER, VENDOR, EITHER }

    /**
     * Holds either StarLine or ESCPOS. connect sets it from the model name, and getStatus,
     * waitForPrint and waitForIdle branch on it by string comparison.
     */
    private String      protocol = "StarLine";
    private String      portName;
    private String      modelName;
    /**
     * connect sets this from the port name prefix. A name with none of the three prefixes keeps
     * the previous value, which is null on the first connect, and then neither product list is
     * searched.
     */
    private DeviceFilter deviceFilter;

    /**
     * Given in milliseconds. It serves as the bulk and control transfer timeout and as the limit
     * for each permission wait stage, and waitForPrint uses it when it is larger than 10000.
     */
    private int      timeout;
    /**
     * Starts equal to timeout. Only waitForIdle reads it, and it uses the larger of this value and
     * 10000 ms.
     */
    private int      readTimeout;
    /**
     * A non-null value means connected: connect returns at once while it is set. close and the
     * failures from the permission step on clear it, so the next call searches again.
     */
    private UsbDevice     usbDevice;
    private UsbInterface  usbInterface;
    /**
     * connect takes these from interface 0. If the interface lists several endpoints in one
     * direction, the last one listed is kept.
     */
    private UsbEndpoint   inEndpoint;
    private UsbEndpoint   outEndpoint;
    /**
     * True when the device matched vendorProductIds. It makes connect claim the interface without
     * force, and it makes read issue a control transfer before each bulk read.
     */
    private boolean vendorMode;
    private UsbManager    usbManager;
    private UsbDeviceConnection connection;

    private String lastSerial = "";
    private String lastPort = "";

    /**
     * Each constructor overwrites this static with its context. ensurePermission and connect use
     * it to get the USB service and to register the receiver.
     */
    static Context appContext;
    /**
     * Only listDevices sets this, and it reads the value back at once.
     */
    private static Context searchContext;

    /**
     * Product ids accepted for vendor id 1305 devices. A device in vendorProductIds connects in
     * vendor mode, and one in printerProductIds connects in printer mode.
     */
    private static final int[] vendorProductIds = { 0x0002, 0x0004, 0x0006, 0x000a, 0x000c, 0x000e };
    private static final int[] printerProductIds = { 0x0001, 0x0003, 0x0005, 0x0009, 0x000b, 0x000f, 0x0011, 0x0015, 0x0017, 0x0043 };
    /**
     * connect sets specialModel when the chosen device has one of these ids. Both ids also appear
     * in printerProductIds, so such a device is still found through the printer list.
     */
    private static final int[] specialProductIds = { 0x0003, 0x0005 };

    /**
     * ensurePermission only resets these fields to false. Its loops wait for them to become true,
     * which has to happen outside that method, and permissionReceiver is built with this instance.
     */
    boolean permissionGranted;
    /**
     * Being volatile, a write to this field from another thread is seen by the polling loops in
     * ensurePermission.
     */
    volatile boolean permissionResponded;

    /**
     * ensurePermission registers this for the permission intent action and unregisters it before
     * it returns normally or throws on interrupt.
     */
    final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);

    /**
     * Reset and recomputed on every connect that reaches the device search. It is static, so one
     * connect changes the value every instance sees.
     */
    private static boolean specialModel = false;

    /**
     * Stores the settings and connects at once. A missing device, denied permission or unclaimable
     * interface therefore throws PrinterException from the constructor. readTimeout starts equal
     * to timeout.
     */
    UsbPrinter(String portName, String modelName, int timeout, Context context) throws PrinterException {
        this.portName = portName;
        this.modelName = modelName;
        this.timeout = timeout;
        this.readTimeout = timeout;
        appContext = context;
        this.usbDevice = null;

        this.connect();
    }

    /**
     * Finds the first header 0x1b 0x1d 0x03 and returns the byte six places after the header's
     * start, sign-extended to int. With no header it returns -1, and a byte of 0xFF in that place
     * also gives -1. The loop stops at length minus 6 so pos + 6 stays in bounds. For
     * {1b,1d,03,x,x,x,05} it returns 5, and a buffer shorter than 7 bytes returns -1.
     */
    private int parseStatusByte(byte[] buff) {
        int ret = -1;
        int pos;
        for (pos = 0; pos < buff.length - 6; pos++) {
            if (0x1b == buff[pos] && 0x1d == buff[pos + 1] && 3 == buff[pos + 2]) {
                ret = buff[pos + 6];
                break;
            }
        }
        return ret;
    }

    /**
     * Works on a copy so the caller's buffer keeps its 8-byte replies. It zeroes each 8-byte block
     * that starts with 0x1b 0x1d 0x03, then scans from the end for the last byte where (b & 0x93)
     * == 0x12, returning that byte or 0. For {0x12, an 8-byte block, 0x16} the block is blanked
     * and 0x16 is returned, since 0x16 & 0x93 is 0x12.
     */
    private byte lastStatusByte(byte[] buff) {
        byte flg = 0;
        int i, k;
        byte[] copyBuff;
        copyBuff = buff.clone();
        // blank out the 8-byte real-time status replies
        for (i = 0; i < copyBuff.length; i++) {
            if (0x1b == copyBuff[i] && 0x1d == copyBuff[i + 1] && 3 == copyBuff[i + 2]) {
                for (k = i; k < i + 8; k++) {
                    copyBuff[k] = 0;
                }
                // After blanking, i jumps by 8 and the loop adds 1 more. The byte right after a
                // block is therefore never tested as a header start, but it still takes part in
                // the backward scan.
                i = i + 8;
            }
        }
        for (i = copyBuff.length - 1; i >= 0; i--) {
            if (0x12 == (copyBuff[i] & 0x93)) {
                flg = copyBuff[i];
                break;
            }
        }
        return flg;
    }

    /**
     * Counts, in deviceList order, each vendor 1305 device whose product id is in an allowed list,
     * and returns the one whose 1-based count equals index. vendorProductIds matches set
     * vendorMode true and printerProductIds matches set it false. With index 2 and two matching
     * printers, the first raises the count to 1 and the second to 2 and is returned. Fewer matches
     * give null. deviceList follows HashMap key order, which is not sorted.
     */
    private UsbDevice findDeviceByIndex(int index, String[] deviceList, HashMap<String, UsbDevice> deviceMapData) {
        UsbDevice usbDeviceData = null;
        int usbIndex = 0;
        for (int i = 0; i < deviceList.length; i++) {
            UsbDevice device = deviceMapData.get(deviceList[i]);
            if (device.getVendorId() == 1305) {
                if (deviceFilter == DeviceFilter.EITHER || deviceFilter == DeviceFilter.PRINTER) {
                    for (int j = 0; j < printerProductIds.length; j++) {
                        if (printerProductIds[j] == device.getProductId()) {
                            usbIndex++;
                        }
                        // The count is checked right after each product id test, so the device
                        // whose id brings the count to index is the one returned.
                        if (usbIndex == index) {
                            this.vendorMode = false;
                            return device;
                        }
                    }
                }
                if (deviceFilter == DeviceFilter.EITHER || deviceFilter == DeviceFilter.VENDOR) {
                    for (int j = 0; j < vendorProductIds.length; j++) {
                        if (vendorProductIds[j] == device.getProductId()) {
                            usbIndex++;
                        }
                        if (usbIndex == index) {
                            this.vendorMode = true;
                            return device;
                        }
                    }
                }
            }
        }
        return usbDeviceData;
    }

    /**
     * Returns the first allowed device whose identity matches serialData, setting vendorMode from
     * the list that matched, or null. Every candidate must first pass ensurePermission, so a
     * search by serial can raise a permission request for each device it checks. From API 24 it
     * compares UsbDevice serials and bus-device ids; on older APIs it uses a control-transfer
     * reply and sysfs data instead.
     */
    private UsbDevice findDeviceBySerial(String serialData,  String[] deviceList, HashMap<String, UsbDevice> deviceMapData) throws PrinterException {
        UsbDevice usbDeviceData = null;
        for (int i = 0; i < deviceList.length; i++) {
            UsbDevice device = deviceMapData.get(deviceList[i]);
            if (device.getVendorId() == 1305) {
                if (deviceFilter == DeviceFilter.EITHER || deviceFilter == DeviceFilter.PRINTER) {
                    for (int j = 0; j < printerProductIds.length; j++) {
                        if (printerProductIds[j] == device.getProductId() && ensurePermission(device) && device.getInterfaceCount() > 0) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                String targetSerial = device.getSerialNumber();
                                String port = usbPathToId(device.getDeviceName());
                                // Three matches are tried in order. First, the text after the
                                // first three characters: the port name USB:SN:ABC gives
                                // serialData SN:ABC, so ABC is compared. Then the whole text is
                                // compared, and last the bus-device id from usbPathToId, such as
                                // 1-5.
                                if (serialData.length() >= "SN:".length() && serialData.substring("SN:".length()).equals(targetSerial)) {
                                    this.vendorMode = false;
                                    return device;
                                } else if (serialData.equals(targetSerial)) {
                                    this.vendorMode = false;
                                    return device;
                                } else if (serialData.equals(port)) {
                                    this.vendorMode = false;
                                    return device;
                                }
                            } else {
                                // Below API 24 the device is opened briefly to read up to 257
                                // bytes through an IN control transfer with request type 161. It
                                // is then released and closed before any comparison.
                                UsbInterface usbInterfaceData = device.getInterface(0);
                                UsbDeviceConnection connectionData = usbManager.openDevice(device);
                                connectionData.claimInterface(usbInterfaceData, true);
                                byte[] rawbuff = new byte[257];
                                int readLen = connectionData.controlTransfer(161, 0, 0, 0, rawbuff, 257, 200);
                                connectionData.releaseInterface(usbInterfaceData);
                                connectionData.close();
                                String replyDataRaw = "";
                                // The first two reply bytes are skipped and each later byte
                                // becomes one char. A failed transfer gives a negative readLen,
                                // which leaves the string empty.
                                for (int m = 2; m < readLen; m++) {
                                    replyDataRaw = replyDataRaw + (char)rawbuff[m];
                                }

                                HashMap<String, HashMap<String, String>> usbDevices;
                                int devNum;

                                usbDevices = scanSysUsbDevices();
                                devNum = getDeviceNumber(device);
                                // A sysfs entry with the same device number and a non-empty serial
                                // matches when serialData contains that serial, so SN:ABC matches
                                // the serial ABC.
                                for(String key:usbDevices.keySet())
                                {
                                    HashMap<String, String> deviceData = usbDevices.get(key);
                                    if (devNum == Integer.parseInt(deviceData.get("devnum"))) {
                                        String deviceSerial =deviceData.get("serial");
                                        if(deviceSerial.length()!=0){
                                            if (serialData.contains(deviceSerial)){
                                                this.vendorMode = false;
                                                return device;
                                            }
                                        }
                                    }
                                }

                                // Text that starts with SN: is never matched against the raw
                                // reply; any other text matches if the reply contains it.
                                if (!serialData.startsWith("SN:") && (replyDataRaw.contains(serialData))) {
                                    this.vendorMode = false;
                                    return device;
                                }
                                // Last, serialData is used as a sysfs directory name such as 1-1
                                // and the device numbers are compared. A missing key or an
                                // unparsable number throws, and the catch moves on to the next
                                // product id.
                                try {
                                    devNum = getDeviceNumber(device);
                                    usbDevices = scanSysUsbDevices();
                                    HashMap<String, String> value = usbDevices.get(serialData);
                                    String portNum = value.get("devnum");
                                    int port = Integer.parseInt(portNum);
                                    if(devNum == port){
                                        this.vendorMode = false;
                                        return device;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                    }

                }
                if (deviceFilter == DeviceFilter.EITHER || deviceFilter == DeviceFilter.VENDOR) {
                    for (int j = 0; j < vendorProductIds.length; j++) {
                        if (vendorProductIds[j] == device.getProductId() && ensurePermission(device) && device.getInterfaceCount() > 0) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                String targetSerial = device.getSerialNumber();
                                String port = usbPathToId(device.getDeviceName());
                                if (serialData.length() >= "SN:".length() && serialData.substring("SN:".length()).equals(targetSerial)) {
                                    this.vendorMode = true;
                                    return device;
                                } else if (serialData.equals(targetSerial)) {
                                    this.vendorMode = true;
                                    return device;
                                } else if (serialData.equals(port)) {
                                    this.vendorMode = true;
                                    return device;
                                }
                            } else {
                                // Takes the same steps as the printer-list branch, but the control
                                // transfer uses request type 0xC0, and any match sets vendorMode
                                // true.
                                UsbInterface usbInterfaceData = device.getInterface(0);
                                UsbDeviceConnection connectionData = usbManager.openDevice(device);
                                connectionData.claimInterface(usbInterfaceData, true);
                                byte[] rawbuff = new byte[257];
                                int readLen = connectionData.controlTransfer(0xC0, 0, 0, 0, rawbuff, 257, 200);
                                connectionData.releaseInterface(usbInterfaceData);
                                connectionData.close();
                                String replyDataRaw = "";
                                for (int m = 2; m < readLen; m++) {
                                    replyDataRaw = replyDataRaw + (char)rawbuff[m];
                                }

                                HashMap<String, HashMap<String, String>> usbDevices;
                                int devNum;

                                usbDevices = scanSysUsbDevices();
                                devNum = getDeviceNumber(device);
                                for(String key:usbDevices.keySet())
                                {
                                    HashMap<String, String> deviceData = usbDevices.get(key);
                                    if (devNum == Integer.parseInt(deviceData.get("devnum"))) {
                                        String deviceSerial =deviceData.get("serial");
                                        if(deviceSerial.length()!=0){
                                            if (serialData.contains(deviceSerial)){
                                                this.vendorMode = true;
                                                return device;
                                            }
                                        }
                                    }
                                }

                                if (!serialData.startsWith("SN:") && (replyDataRaw.contains(serialData))) {
                                    this.vendorMode = true;
                                    return device;
                                }
                                try {
                                    devNum = getDeviceNumber(device);
                                    usbDevices = scanSysUsbDevices();
                                    HashMap<String, String> value = usbDevices.get(serialData);
                                    String portNum = value.get("devnum");
                                    int port = Integer.parseInt(portNum);
                                    if(devNum == port){
                                        this.vendorMode = true;
                                        return device;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
        }

        return  usbDeviceData;
    }

    /**
     * Builds the port names a caller can pass back to the constructor: USB:SN:<serial> when a
     * serial is known, otherwise USB:<id>. It throws when two vendor 1305 devices share a serial
     * or when no USB device is attached at all. Attached devices that don't match give an empty
     * list.
     */
    public static ArrayList<PrinterDevice> listDevices(Context context) throws PrinterException {
        if (hasDuplicateSerial(context)) {
            throw new PrinterException("USB serial number is duplicated.");
        }

        ArrayList<PrinterDevice> deviceList = new ArrayList<PrinterDevice>();
        searchContext = context;

        // This local shadows the static field, so listDevices leaves the instance context alone.
        Context appContext = UsbPrinter.searchContext;
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();

        if (deviceMap.isEmpty()) {
            throw new PrinterException("Cannot find printer");
        }

        Iterator<UsbDevice> iterator = deviceMap.values().iterator();
        // From API 24, a device without a serial gets a bus-device id from usbPathToId:
        // /dev/bus/usb/001/005 gives USB:1-5. connect later matches that id in findDeviceBySerial.
        if (Build.VERSION.SDK_INT >= 24) {
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                if (device.getInterfaceCount() != 0 && device.getVendorId() == 1305) {
                    if (device.getSerialNumber() != null) {
                        deviceList.add(new PrinterDevice(
                                "USB:SN:" + device.getSerialNumber(),
                                "",
                                device.getProductName(),
                                " SN:" + device.getSerialNumber()
                        ));
                    } else {
                        String usbPort = usbPathToId(device.getDeviceName());
                        if (usbPort != null) {
                            deviceList.add(new PrinterDevice(
                                    "USB:" + usbPort,
                                    "",
                                    device.getProductName(),
                                    " SN:" + device.getSerialNumber()
                            ));
                        }
                    }
                }
            }
        } else {
            // Below API 24, each vendor 1305 device is paired with sysfs entries by device number.
            // When the sysfs serial file is empty, the sysfs directory name, such as 1-1, becomes
            // the port id.
            HashMap<String, HashMap<String, String>> usbDevicesList = scanSysUsbDevices();
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                if (device.getInterfaceCount() == 0 || device.getVendorId() != 1305) {
                    continue;
                }
                int devNum = getDeviceNumber(device);
                for (String key : usbDevicesList.keySet()) {
                    HashMap<String, String> deviceData = usbDevicesList.get(key);
                    if (devNum == Integer.parseInt(deviceData.get("devnum"))) {
                        if (!deviceData.get("serial").isEmpty()) {
                            deviceList.add(new PrinterDevice(
                                    "USB:SN:" + deviceData.get("serial"),
                                    "",
                                    deviceData.get("product"),
                                    " SN:" + deviceData.get("serial")
                            ));
                        } else {
                            deviceList.add(new PrinterDevice(
                                    "USB:" + deviceData.get("USBPort"),
                                    "",
                                    deviceData.get("product"),
                                    " SN:" + deviceData.get("serial")
                            ));
                        }
                    }
                }
            }
        }

        return deviceList;
    }

    /**
     * Returns true at once if permission is already held. Otherwise it registers
     * permissionReceiver, asks UsbManager for permission, and waits in three stages. First comes a
     * busy poll of hasPermission for up to timeout ms. Next a 100 ms poll ends on
     * permissionGranted, on permission, or after another timeout ms. Last, if permissionResponded
     * is set, it waits with no limit until hasPermission is true. On a normal return it
     * unregisters the receiver and reports hasPermission at that moment.
     */
    private boolean ensurePermission(final UsbDevice device) throws PrinterException {
        if (usbManager.hasPermission(device)) {
            return true;
        }
        Calendar limitTime;
        long nowTime;
        this.permissionGranted = false;
        this.permissionResponded = false;
        // The broadcast is limited to this app's package. From API 31 a PendingIntent must declare
        // its mutability, and FLAG_MUTABLE lets the system add the result extras.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent("com.StarMicronics.StarIO.USB_PERMISSION").setPackage(appContext.getPackageName()), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter("com.StarMicronics.StarIO.USB_PERMISSION");
        appContext.registerReceiver(permissionReceiver, filter);

        usbManager.requestPermission(device, permissionIntent);

        boolean permission = usbManager.hasPermission(device);
        long startTime = System.currentTimeMillis();
        // This loop does not sleep, so it keeps the calling thread busy for up to timeout ms while
        // the user decides.
        while (!permission) {
            permission = usbManager.hasPermission(device);

            nowTime = System.currentTimeMillis();
            if (nowTime - startTime > this.timeout) {
                break;
            }

            if (permission) {
                break;
            }
        }

        // A second deadline starts here, so the total wait can reach about twice timeout.
        limitTime = Calendar.getInstance();
        limitTime.add(Calendar.MILLISECOND, this.timeout);

        while (!this.permissionGranted) {
            if (usbManager.hasPermission(device)) {
                break; // Permission already granted
            }

            // An interrupt unregisters the receiver before throwing, so the registration does not
            // outlive the call.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                unregisterPermissionReceiver();
                throw new PrinterException("Firmware check firmware");
            }
            if (limitTime.before(Calendar.getInstance())) {
                break;
            }
        }

        // Once a response has been seen, the code waits for hasPermission itself, with no
        // deadline.
        if (this.permissionResponded) {
            while (!usbManager.hasPermission(device)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    unregisterPermissionReceiver();
                    PrinterException ex = new PrinterException("Firmware check firmware");

                    throw ex;
                }
            }
        }

        unregisterPermissionReceiver();
        return  usbManager.hasPermission(device);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Ignoring it
     * lets this method run on any path, whether or not registration happened.
     */
    private void unregisterPermissionReceiver() {
        try {
            appContext.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * Case-insensitive check for the three prefixes connect understands, so a name like usbprn:1
     * counts.
     */
    static boolean isUsbPort(final String sPortName) {
        return (sPortName.toUpperCase().startsWith("USB:")
                || sPortName.toUpperCase().startsWith("USBVEN:")
                || sPortName.toUpperCase().startsWith("USBPRN:"));
    }

    /**
     * Parses the three characters after the last slash of the device path, so /dev/bus/usb/001/005
     * gives 5. This number is compared with the devnum values from sysfs.
     */
    private static int getDeviceNumber(UsbDevice usbDevice) {
        int workIdx = usbDevice.getDeviceName().lastIndexOf("/") + 1;
        return Integer.parseInt(usbDevice.getDeviceName().substring(workIdx, workIdx + 3));
    }

    /**
     * Returns true when two non-empty serials are equal, so for serials A, B, A the pair at
     * positions 0 and 2 gives true. From API 24 it collects only vendor 1305 devices that have a
     * serial. Below that, the sysfs scan already keeps only vendor 0519 entries. Empty serials
     * never count as a duplicate.
     */
    private static boolean hasDuplicateSerial(Context context) {
        boolean duplicate = false;
        ArrayList<String> serialList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 24) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice device : deviceList.values()) {
                String serial = device.getSerialNumber();
                if (serial != null && device.getVendorId() == 1305) {
                    serialList.add(serial);
                }
            }
        } else {
            HashMap<String, HashMap<String, String>> usbDevicesList = scanSysUsbDevices();
            for (HashMap<String, String> deviceData : usbDevicesList.values()) {
                serialList.add(deviceData.get("serial"));
            }
        }

        for (int i = 0; i < serialList.size(); i++) {
            if (!serialList.get(i).isEmpty()) {
                for (int j = i + 1; j < serialList.size(); j++) {
                    if (serialList.get(i).equals(serialList.get(j))) {
                        duplicate = true;
                    }
                }
            }
        }

        return duplicate;
    }

    /**
     * Digits-only test used by connect. An empty string counts as numeric, but connect calls this
     * only on non-empty text.
     */
    private boolean isNumeric(final String portName) {
        for (int i = 0; i < portName.length(); i++) {
            if (Character.isDigit(portName.charAt(i))) {
                continue;
            }
            return false;
        }
        return true;
    }

    // Reads and drops the 4-byte automatic status blocks from the reply.
    private int readFiltered(byte[] outBuf, int offset, int size) throws PrinterException {
        // Keeps each byte unless it starts a 4-byte run whose first byte masked with 0x93 is 0x10
        // and whose next three bytes have bits 0x90 clear; such runs are skipped whole. For the
        // reply 10 00 00 00 12 the first four bytes are dropped, only 12 is stored, and 1 is
        // returned. Fewer than 4 remaining bytes are always copied.
        int captured = 0;
        int parsed = 0;
        int stored = 0;
        byte[] inputBuf = new byte[size];
        // In vendor mode read can return 0 without touching the endpoint, and then nothing is
        // stored.
        captured = read(inputBuf, offset, size);
        while (parsed < captured) {
            if ((captured - parsed >= 4) &&
                    ((0x93 & inputBuf[parsed]) == 0x10) &&
                    ((0x90 & inputBuf[parsed + 1]) == 0x00) &&
                    ((0x90 & inputBuf[parsed + 2]) == 0x00) &&
                    ((0x90 & inputBuf[parsed + 3]) == 0x00)) {
                parsed = parsed + 4;
            } else {
                outBuf[offset + stored] = inputBuf[parsed];
                parsed++;
                stored++;
            }
        }
        return stored;
    }

    /**
     * Turns /dev/bus/usb/001/005 into 1-5 by removing the prefix, splitting on / and stripping
     * leading zeros from the bus and device numbers. Any other path gives null.
     */
    private static String usbPathToId(String path) {

        String portId = null;
        if(path.startsWith("/dev/bus/usb/")) {
            String busString = path.substring("/dev/bus/usb/".length());
            String[]busParts = busString.split("/");

            String busNumRaw, devNumRaw;
            busNumRaw = busParts[0];
            devNumRaw = busParts[1];
            busNumRaw = busNumRaw.replaceFirst("^0+", ""); // lstrip zeroes
            devNumRaw = devNumRaw.replaceFirst("^0+", "");

            if(busNumRaw != null && devNumRaw != null) {
                portId = busNumRaw + "-" + devNumRaw;
            }
        }
        return portId;
    }

    /**
     * Returns the file's text with surrounding whitespace trimmed. A missing path, a directory or
     * a read error gives an empty string, so sysfs lookups see empty strings for absent
     * attributes.
     */
    private static String readFileTrimmed(String file)
    {
        File target = new File(file);
        if(!target.exists() || target.isDirectory()) {
            return "";
        }

        StringBuffer sb = new StringBuffer(1000);

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                sb.append(readData);
                buf = new char[1024];
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeError) {
                }
            }
            return "";
        }
        String content = sb.toString();
        if(content == null) {
            content = "";
        }
        return content.trim();
    }

    /**
     * Does nothing while usbDevice is set. Otherwise it parses portName, rejects duplicated
     * serials, finds the device by index or by serial, records its endpoints, secures permission,
     * opens the device and claims interface 0. Failures from the permission step on clear
     * usbDevice, so a later call starts over.
     */
    private void connect() throws PrinterException {
        if (this.usbDevice != null) {
            return;
        }
        HashMap<String, UsbDevice> deviceMap;
        Set<String> deviceKeySet;
        String[] deviceList;
        int searchIndex;
        int endpointCount;

        /* Check PortName */
        String searchSerial;

        if (portName.toUpperCase().startsWith("USB:")) {
            this.deviceFilter = DeviceFilter.EITHER;
        } else if (portName.toUpperCase().startsWith("USBVEN:")) {
            this.deviceFilter = DeviceFilter.VENDOR;
        } else if (portName.toUpperCase().startsWith("USBPRN:")) {
            deviceFilter = DeviceFilter.PRINTER;
        }

        // Duplicate serials make connect fail before any device is opened, whatever form the port
        // name has.
        if(hasDuplicateSerial(appContext)) {
            throw new PrinterException("USB serial number is duplicated.");
        }

        searchSerial = "";
        // The text after the first colon selects the device. USB:2 means the second matching
        // device. USB:SN:ABC and USB:1-5 are not all digits, so they go to the serial search. USB:
        // with nothing after it means the first device. A digit string too large for int keeps
        // index 1.
        if(portName.indexOf(":") + 1 < portName.length()) {
            String searchData = portName.substring(portName.indexOf(":") + 1);
            searchIndex = 1;
            try {
                if (isNumeric(searchData)) {
                    searchIndex = Integer.parseInt(searchData);
                } else {
                    searchIndex = 0;
                }
                if (searchIndex == 0) {
                    searchSerial = searchData;
                }
            } catch (NumberFormatException e) {
                // an unparsable number keeps the first device
            }
        } else {
            searchIndex = 1;
        }

        //set protocol by modelName
        if (this.modelName.toUpperCase(Locale.US).contains("ESCPOS")) {
            this.protocol = "ESCPOS";
        } else {
            this.protocol = "StarLine";
        }

        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        deviceMap = usbManager.getDeviceList();

        if (deviceMap.isEmpty()) {
            throw new PrinterException("Cannot find printer");
        }

        deviceKeySet = deviceMap.keySet();
        deviceList = new String[deviceKeySet.size()];
        deviceKeySet.toArray(deviceList);

        //try to find Device
        if (searchIndex > 0) {
            usbDevice = findDeviceByIndex(searchIndex, deviceList, deviceMap);
        } else {
            usbDevice = findDeviceBySerial(searchSerial, deviceList, deviceMap);
        }

        if (usbDevice == null) {
            throw new PrinterException("Cannot find star micronics printer");
        }

        if (usbDevice.getInterfaceCount() == 0) {
            throw new PrinterException("Cannot find printer");
        }

        // Reset first, so a device outside specialProductIds clears a value left by an earlier
        // connect.
        UsbPrinter.specialModel = false;
        for (int specialProductIdsIndex = 0; specialProductIdsIndex < UsbPrinter.specialProductIds.length; specialProductIdsIndex++) {
            if (UsbPrinter.specialProductIds[specialProductIdsIndex] == usbDevice.getProductId()) {
                UsbPrinter.specialModel = true;
            }
        }

        this.usbInterface = usbDevice.getInterface(0);
        endpointCount = usbInterface.getEndpointCount();
        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
            }
        }

        if (inEndpoint == null || outEndpoint == null) {
            throw new PrinterException("Missing usb endpiont");
        }

        ensurePermission(usbDevice); // if ensurePermission() is not called and lack permission, throw exception "Permission denied" at first time.
        if (!usbManager.hasPermission(usbDevice)) {
            usbDevice = null;
            throw new PrinterException("Permission denied");
        }

        connection = usbManager.openDevice(usbDevice);

        if (connection == null) {
            usbDevice = null;
            throw new PrinterException("unable to connect to printer");
        }
        // Printer-mode devices are claimed with force true, which lets Android detach a kernel
        // driver holding the interface; vendor-mode devices are claimed without it. On a failed
        // claim the connection is closed and cleared, so close will not release an interface that
        // was never claimed.
        if (vendorMode) {
            if (connection.claimInterface(usbInterface, false) == false) {
                connection.close();
                connection = null;
                usbDevice = null;
                throw new PrinterException("unable to claim interface");
            }
        } else {
            if (connection.claimInterface(usbInterface, true) == false) {
                connection.close();
                connection = null;
                usbDevice = null;
                throw new PrinterException("unable to claim interface");
            }
        }
    }

    /**
     * Reads busnum, devnum, idProduct, product, serial and idVendor from each entry under
     * /sys/bus/usb/devices. It keeps entries whose idVendor text contains 0519, the hex form of
     * 1305, keyed by the entry's directory name, which is also stored as USBPort. Missing
     * attribute files give empty strings. The older-API paths in listDevices, hasDuplicateSerial
     * and findDeviceBySerial compare against these devnum and serial values.
     */
    private static HashMap<String, HashMap<String, String>> scanSysUsbDevices()
    {
        HashMap<String, HashMap<String, String>> usbDevicesMap = new HashMap<>();

        File fileKeys;
        HashMap<String, String> usbDevice;

        usbDevicesMap.clear();
        fileKeys = new File(("/sys/bus/usb/devices/"));
        File[] fileKeyList = fileKeys.listFiles();
        for(File file: fileKeyList)
        {
            usbDevice = new HashMap<>();

            if (".".equals(file.getName()) || "..".equals(file.getName())) {
                continue;
            }
            String filePath = file.getAbsolutePath() + File.separator;
            String busNum = readFileTrimmed(filePath + "busnum");
            String devNum = readFileTrimmed(filePath + "devnum");
            String idProduct = readFileTrimmed(filePath + "idProduct");
            String product = readFileTrimmed(filePath + "product");
            String serial = readFileTrimmed(filePath + "serial");
            String idVendor = readFileTrimmed(filePath + "idVendor");

            if(idVendor.contains("0519")) {
                String usbPort = file.getName();
                usbDevice.put("busnum", busNum);
                usbDevice.put("devnum", devNum);
                usbDevice.put("serial", serial);
                usbDevice.put("idProduct", idProduct);
                usbDevice.put("idVendor", idVendor);
                usbDevice.put("product", product);
                usbDevice.put("parentPath", filePath);
                usbDevice.put("USBPort", usbPort);
                usbDevicesMap.put(usbPort, usbDevice);
            }
        }
        return usbDevicesMap;
    }

    /**
     * Changes only the limit used by waitForIdle; transfers and the other waits keep using
     * timeout.
     */
    @Override
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Sends data[start .. start+length) in as many bulk transfers as the endpoint accepts. After
     * each transfer the unsent tail is copied to a new buffer: for 100 bytes with 64 sent first,
     * the next transfer gets the 36 bytes from data[start + 64]. A transfer returning 0 ends the
     * loop and leaves the rest unsent, and a negative result throws.
     */
    @Override
    public void write(byte[] data, int start, int length) throws PrinterException {
        byte[] buff;
        int written;

        // Reopens the device if close was called after the last connect.
        this.connect();

        buff = new byte[length];
        for (int i = 0; i < length; i++) {
            buff[i] = data[i + start];
        }

        int total = buff.length;
        written = 0;
        while (written < total) {
            int sent = connection.bulkTransfer(outEndpoint, buff, buff.length, this.timeout);

            if (0 == sent) {
                break;
            } else if (0 > sent) {
                throw new PrinterException("unable to claim write");
            }

            written += sent;
            buff = new byte[total - written];
            for (int i = 0; i < buff.length; i++) {
                buff[i] = data[i + start + written];
            }
        }
    }

    /**
     * In vendor mode it first makes a control transfer with request type 0xC0, request 3 and value
     * length that returns two bytes; when both are zero it returns 0 without touching the bulk
     * endpoint. The bulk read always asks for the room left in inBuff from offset, not for length.
     * With offset 0 a negative transfer result becomes 0. With a larger offset the bytes go
     * through a temporary buffer and the transfer count is returned as it is.
     */
    @Override
    public int read(byte[] inBuff, int offset, int length) throws PrinterException {
        int dataLen = 0;
        byte[] readBuff;

        this.connect();

        byte[] paperSensorBuff = new byte[2];

        if (this.vendorMode) {
            connection.controlTransfer(0xC0, 3, (int) length, 0, paperSensorBuff, paperSensorBuff.length, this.timeout);

            if (paperSensorBuff[0] == 0 && paperSensorBuff[1] == 0) {
                return dataLen;
            }
        }

        if(offset == 0) {
            int captured = connection.bulkTransfer(inEndpoint, inBuff, inBuff.length, this.timeout);
            if (0 <= captured) {
                dataLen = captured;
            }
        } else {
            readBuff = new byte[inBuff.length - offset];
            int captured = connection.bulkTransfer(inEndpoint, readBuff, readBuff.length, this.timeout);

            for (int i = 0; i < captured; i++) {
                inBuff[offset + i] = readBuff[i];
            }

            dataLen = captured;
        }

        return dataLen;
    }

    /**
     * Releases and closes the connection if one is open and clears the device, so the next write,
     * read or getStatus runs a full connect again. The endpoint fields are not cleared.
     */
    @Override
    protected void close() {
        if (this.connection != null) {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
        }
        this.usbDevice = null;
        this.usbInterface = null;
        this.connection = null;
    }

    /**
     * Fills a new PrinterStatus. For StarLine it reads the status the printer sends on its own,
     * asking for it only when the first read is too short. For ESCPOS it sends three queries in
     * turn and merges the answers. Each waiting path gives up after 3000 ms without a usable
     * reply.
     */
    @Override
    public PrinterStatus getStatus() throws PrinterException {
        PrinterStatus result = null;
        byte[] buff;
        byte[] readBuff;

        this.connect();

        result = new PrinterStatus();
        if ("StarLine".equals(this.protocol)) {
            boolean reConnect;

            reConnect = true;
            buff = new byte[100];
            // This first read discards up to 100 bytes already queued, so rawStatus is filled from
            // the read after it.
            this.read(buff, 0, buff.length);
            result.rawLength = this.read(result.rawStatus, 0, result.rawStatus.length);

            // A reply shorter than 7 bytes counts as no status. A 4-byte request is then sent and
            // the loop waits for two replies of 7 or more bytes, keeping the second, because
            // reConnect drops the first. Only short reads count toward the 3000 ms limit, and the
            // loop polls without sleeping.
            if (result.rawLength < 7) {
                readBuff = new byte[]{0x1b, 0x1e, 0x61, 0x02};
                this.write(readBuff, 0, readBuff.length);

                long startTime = System.currentTimeMillis();

                while (true) {
                    result.rawLength = this.read(result.rawStatus, 0, result.rawStatus.length);

                    if (7 <= result.rawLength) {
                        if (reConnect) {
                            reConnect = false;
                        } else {
                            break;
                        }
                    } else {
                        if (3000 < System.currentTimeMillis() - startTime) {
                            throw new PrinterException("unable to read status");
                        }
                    }
                }
                StatusParser.decodeDetailedStatus(result);
            } else {
                StatusParser.decodeDetailedStatus(result);
            }
        } else if ("ESCPOS".equals(this.protocol)) {
            // startTick is shared by all three steps, so all three replies must arrive within 3000
            // ms in total.
            long startTick = System.currentTimeMillis();
            byte[] bufferOnline = {0x1b, 0x1d, 0x03, 0x04, 0, 0};
            // The 6-byte command is written before the queries. Each query 10 04 n is accepted
            // once readFiltered leaves a first byte where (b & 0x93) == 0x12, and until then the
            // code retries every 10 ms.
            write(bufferOnline, 0, bufferOnline.length);
            byte[] bufferCashDrawer = {0x10, 0x04, 0x01};
            write(bufferCashDrawer, 0, bufferCashDrawer.length);
            while (true) {
                result.rawLength = readFiltered(result.rawStatus, 0, result.rawStatus.length);
                // Fields are saved after each step and written back at the end, so the result
                // takes cashDrawer from the first reply and coverOpen from the second, whatever
                // the later applyErrorState calls left.
                if (result.rawLength >= 1 && (result.rawStatus[0] & 0x93) == 0x12) {
                    StatusParser.applyErrorState(result, "Online/CashDrawer");
                    boolean sts1 = result.cashDrawer;
                    boolean sts2 = result.offline;
                    byte[] bufferCoverOpen = {0x10, 0x04, 0x02};
                    write(bufferCoverOpen, 0, bufferCoverOpen.length);
                    while (true) {
                        result.rawLength = readFiltered(result.rawStatus, 0, result.rawStatus.length);
                        if (result.rawLength >= 1 && (result.rawStatus[0] & 0x93) == 0x12) {
                            StatusParser.applyErrorState(result, "CoverOpen");
                            boolean sts3 = result.coverOpen;
                            boolean sts4 = result.offline;
                            byte[] bufferPaperEmpty = {0x10, 0x04, 0x04};
                            write(bufferPaperEmpty, 0, bufferPaperEmpty.length);
                            while (true) {
                                result.rawLength = readFiltered(result.rawStatus, 0, result.rawStatus.length);
                                if (result.rawLength >= 1 && (result.rawStatus[0] & 0x93) == 0x12) {
                                    StatusParser.applyErrorState(result, "PaperEmpty");
                                    boolean sts5 = result.offline;
                                    result.cashDrawer = sts1;
                                    result.coverOpen = sts3;
                                    // Offline if any of the three replies said so: false, true,
                                    // false gives true.
                                    result.offline = sts2 || sts4 || sts5;
                                    return result;
                                }
                                if (3000 < System.currentTimeMillis() - startTick) {
                                    throw new PrinterException("There was no response of the printer within the timeout period.");
                                }
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                        if (3000 < System.currentTimeMillis() - startTick) {
                            throw new PrinterException("There was no response of the printer within the timeout period.");
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                if (3000 < System.currentTimeMillis() - startTick) {
                    throw new PrinterException("There was no response of the printer within the timeout period.");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
        }
        return result;
    }

    /**
     * Waits until the printer reports that the job printed, within the larger of 10000 ms and
     * timeout. It throws if the printer is offline at the start or during the wait, and a timeout
     * surfaces as PrinterException with the timeout message. StarLine needs statusVersionAtLeast9
     * and polls getStatus every 500 ms until byte7Value is 1. ESCPOS sends status queries about
     * every 200 ms and reads the 8-byte replies.
     */
    @Override
    public PrinterStatus waitForPrint() throws PrinterException {
        PrinterStatus result = null;

        try {
            result = getStatus();

            if (result.offline) {
                throw new PrinterException("Printer is offline");
            }
            // The StarLine setup sends ten bytes and ESCPOS sends six; both end with the same 1b
            // 1d 03 04 00 00 sequence that waitForIdle also sends.
            if ("StarLine".equals(this.protocol)) {
                if (!result.statusVersionAtLeast9) {
                    throw new PrinterException("Checked block is not available for this printer");
                }
                byte[] buffer = {0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0, 0};
                write(buffer, 0, buffer.length);
            } else {
                byte[] buffer = {0x1b, 0x1d, 0x03, 0x04, 0, 0};
                write(buffer, 0, buffer.length);
            }

            if ("StarLine".equals(this.protocol)) {
                byte[] buffer = {0x1b, 0x1e, 0x45, 0x00};
                write(buffer, 0, buffer.length);
            } else if ("ESCPOS".equals(this.protocol)) {
                byte[] buffer = {0x1b, 0x1d, 0x03, 0x02, 0, 0};
                write(buffer, 0, buffer.length);
            }


            // The deadline never drops below 10000 ms: timeout 3000 gives 10000, and timeout 15000
            // gives 15000.
            long TIMEOUT = 10000;
            if (this.timeout > TIMEOUT) {
                TIMEOUT = this.timeout;
            }

            long tick = System.currentTimeMillis();
            if ("StarLine".equals(this.protocol)) {
                byte[] buffer = {0x17};
                write(buffer, 0, buffer.length);

                while (true) {
                    result = getStatus();

                    if (result.offline) {
                        throw new PrinterException("Printer is offline");
                    }
                    // byte7Value 1 ends the wait, and the 6-byte command ending in 03 00 00 is
                    // sent before leaving.
                    if (result.byte7Value == 1) {
                        byte[] rtStatus = {0x1b, 0x1d, 0x03, 0x03, 0, 0};
                        write(rtStatus, 0, rtStatus.length);
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (System.currentTimeMillis() - tick > TIMEOUT) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }

            } else {
                byte[] buffer = {0x1b, 0x1d, 0x03, 0x00, 0, 0};
                write(buffer, 0, buffer.length);
                boolean getPrint = false;
                // Each round sends the 10 04 01 query and then waits, retrying every 10 ms, for a
                // non-empty filtered reply.
                while (true) {
                    byte[] readData = new byte[64];
                    byte[] buffer2 = {0x10, 0x04, 0x01};
                    write(buffer2, 0, buffer2.length);
                    int length = 0;
                    while (length == 0) {
                        length = readFiltered(readData, 0, readData.length);
                        if (System.currentTimeMillis() - tick > TIMEOUT) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {

                        }
                    }
                    // A reply of 8 or more bytes whose 1b 1d 03 block has 0 at its seventh byte
                    // marks the print step. With 9 or more bytes and a non-zero status byte after
                    // the block, the wait ends at once. With exactly 8 bytes it reads again to get
                    // the status byte. getPrint is then set, so a later short reply ends the loop.
                    if (length >= 8 && (parseStatusByte(readData) == 0)) {
                        if (length >= 9) {
                            if (lastStatusByte(readData) != 0) {
                                break;
                            }
                        } else {
                            length = 0;
                            while (length == 0) {
                                readData = new byte[64];
                                length = readFiltered(readData, 0, readData.length);
                                if (System.currentTimeMillis() - tick > TIMEOUT) {
                                    throw new TimeoutException("There was no response of the printer within the timeout period.");
                                }

                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {

                                }
                            }
                        }
                        getPrint = true;
                    }
                    // Short replies carry only the status byte. A non-zero byte with bit 0x08 set
                    // throws offline; otherwise the loop ends once getPrint is set.
                    if (length >= 1 && (length < 8)) {
                        byte sts = lastStatusByte(readData);
                        if (sts != 0 && ((sts & 0x08) == 0x08)) {
                            throw new PrinterException("Printer is offline");
                        }
                        if (getPrint) {
                            break;
                        }
                    }
                    if (System.currentTimeMillis() - tick > TIMEOUT) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }
                }
                // A fresh status is returned, and the command ending in 03 00 00 is sent after
                // reading it, as in the StarLine path.
                result = getStatus();
                byte[] buffer3 = {0x1b, 0x1d, 0x03, 0x03, 0, 0};
                write(buffer3, 0, buffer3.length);
            }
        } catch (TimeoutException ex) {
            // TimeoutException serves inside this method as a jump to here, and it is rethrown as
            // PrinterException with the same message.
            throw new PrinterException(ex.getMessage());
        }
        return result;
    }

    /**
     * Waits until the printer reports idle, within the larger of 10000 ms and readTimeout. Unlike
     * waitForPrint, an offline printer ends the wait instead of throwing. Any PrinterException
     * raised inside, from writes, reads or getStatus, is replaced by one saying it can not write,
     * while timeouts keep their own message.
     */
    @Override
    public PrinterStatus waitForIdle() throws PrinterException {
        PrinterStatus result;

        try {
            if ("StarLine".equals(this.protocol)) {
                byte[] buffer = {0x17};
                write(buffer, 0, buffer.length);
            } else if ("ESCPOS".equals(this.protocol)) {
                byte[] buffer = {0x1b, 0x1d, 0x03, 0x01, 0, 0};
                write(buffer, 0, buffer.length);
            }

            // Both protocols then send the same 6-byte command ending in 04 00 00 that
            // waitForPrint also sends first.
            byte[] buffer2 = {0x1b, 0x1d, 0x03, 0x04, 0, 0};
            write(buffer2, 0, buffer2.length);


            long TIMEOUT = 10000;
            if (this.readTimeout > TIMEOUT) {
                TIMEOUT = this.readTimeout;
            }

            long tick = System.currentTimeMillis();
            if ("StarLine".equals(this.protocol)) {
                // This first status is discarded. The loop then reads again every 500 ms and stops
                // on offline or byte7Value 2.
                result = getStatus();

                while (true) {
                    result = getStatus();
                    if (result.offline || result.byte7Value == 2) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (System.currentTimeMillis() - tick > TIMEOUT) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }

            } else {
                boolean getIdle = false;
                while (true) {
                    byte[] readData = new byte[64];
                    byte[] buffer3 = {0x10, 0x04, 0x01};
                    write(buffer3, 0, buffer3.length);
                    int length = 0;
                    while (length == 0) {
                        length = readFiltered(readData, 0, readData.length);
                        if (System.currentTimeMillis() - tick > TIMEOUT) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Mirrors waitForPrint, but here a block byte greater than 0 marks the idle
                    // step. parseStatusByte returns -1 when no block is found, so that case does
                    // not count.
                    if (length >= 8 && parseStatusByte(readData) > 0) {

                        if (length >= 9) {
                            if (lastStatusByte(readData) != 0) {
                                break;
                            }

                        } else {
                            length = 0;
                            while (length == 0) {
                                readData = new byte[64];
                                length = readFiltered(readData, 0, readData.length);
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                }
                                if (System.currentTimeMillis() - tick > TIMEOUT) {
                                    throw new TimeoutException("There was no response of the printer within the timeout period.");
                                }
                            }
                        }
                        getIdle = true;
                    }
                    // Here a status byte with bit 0x08 set ends the wait, just as getIdle does,
                    // instead of throwing.
                    if (length >= 1 && (length < 8)) {
                        byte sts = lastStatusByte(readData);
                        if ((sts != 0 && ((sts & 0x08) == 0x08))
                                || getIdle) {
                            break;
                        }
                    }
                    if (System.currentTimeMillis() - tick > TIMEOUT) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }
                }
                // The status returned is read after the wait ends.
                result = getStatus();
            }
        } catch (TimeoutException ex) {
            throw new PrinterException(ex.getMessage());
        } catch (PrinterException ex) {
            throw new PrinterException("can not write to printer");
        }
        return result;
    }
}
