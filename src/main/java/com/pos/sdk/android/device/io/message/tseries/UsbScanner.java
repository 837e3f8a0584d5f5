/*
 * Looks for supported USB hardware and reports the outcome through ScanListener.onScanResult using
 * integer states. State -1 means no UsbManager is available, 6 carries a bundle of vid, pid,
 * class, subclass and protocol for a matching device, 7 carries manufacturer and model for a
 * matching accessory, and 8 means nothing matched. start checks attached devices first and
 * accessories second. Only when both fail does it register a broadcast receiver for attach events,
 * which reruns the matching scan. stop unregisters that receiver and runs before each found
 * result.
 */
package com.pos.sdk.android.device.io.message.tseries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.e.a.a.a.a.core.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class UsbScanner {
    private static final String TAG = UsbScanner.class.getSimpleName();


    private Context context;
    private UsbManager usbManager;
    private boolean registered;
    private ScanListener listener;
    UsbEventReceiver receiver;

    public UsbScanner( Context context, ScanListener listener) {

        this.context = context;
        this.listener = listener;
    }

    private boolean scanDevices() {
        // The map is keyed by device name; only its values are examined.
        HashMap<String, UsbDevice> usbDevices= usbManager.getDeviceList();

        if (!usbDevices.isEmpty()) {
            Bundle deviceInfo;
            Iterator<UsbDevice> deviceIt= usbDevices.values() .iterator();
            UsbDevice device;

            // find a device in the descriptor table
            while (deviceIt.hasNext()) {
                device = deviceIt.next();
                Iterator<DeviceTable.DeviceDescriptor> descIt= DeviceTable.devices.iterator();
                while (descIt.hasNext()) {
                    DeviceTable.DeviceDescriptor desc= descIt.next();
                    // A device matches when its vendor id, the entry's first product id, class,
                    // subclass and protocol all equal a table entry.
                    if ((device.getVendorId() == desc.vendorId) && (device.getProductId() == desc.productIds[0])
                            && (device.getDeviceClass() == desc.deviceClass) && (device.getDeviceSubclass() == desc.deviceSubclass)
                            && (device.getDeviceProtocol() == desc.deviceProtocol)) {

                        // we just found one, but first make sure its first interface
                        // is vendor-specific (class, subclass and protocol 255)
                        try {

                            // Only interface 0 is checked. Any exception while reading it is
                            // logged, and the loop moves on to the next descriptor.
                            UsbInterface intf = device.getInterface(0);
                            if ( (intf.getInterfaceClass() == 255) && (intf.getInterfaceSubclass() == 255)
                                    && (intf.getInterfaceProtocol() == 255) ) {

                                // create the bundle
                                deviceInfo= new Bundle();
                                deviceInfo.putInt("Vid", device.getVendorId());
                                deviceInfo.putInt("Pid", device.getProductId());
                                deviceInfo.putInt("Class", device.getDeviceClass());
                                deviceInfo.putInt("Subclass", device.getDeviceSubclass());
                                deviceInfo.putInt("Protocol", device.getDeviceProtocol());
                                // stop runs before the callback, so the receiver is already gone
                                // when the listener reacts, and the listener may drop or replace
                                // this scanner inside onScanResult.
                                stop();
                                listener.onScanResult(6, deviceInfo); // device found
                                // The first match wins; later devices are not examined.
                                return true;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Logger.getInstance().error(TAG, "Error when parsing coming Android device descriptor. This error is related to some hardware problem in T25. Make sure the power supply on T25 can supply 3.75A and 24V DC. Also make sure the cable you are using is the right for your tablet. Now power off the T25 POS and power it on back, it should work properly, if you see this error message too often then contact acme support team.");
                        }
                    }
                }
            }
        }
        return false;
    }


    private boolean scanAccessories() {
        // getAccessoryList can return null when no accessory is attached, hence the null check
        // below.
        UsbAccessory[] usbAccessories= usbManager.getAccessoryList();
        Bundle accessoryInfo;

        if (usbAccessories != null) {
            Iterator<DeviceTable.AccessoryInfo> it= DeviceTable.accessories.iterator();
            DeviceTable.AccessoryInfo accessory;

            for (int i= 0; i < usbAccessories.length; i++) {
                if (usbAccessories[i] != null) {

                    // find an accessory in the accessory table
                    while (it.hasNext()) {
                        accessory= it.next();


                        // Matching uses the manufacturer string only, and the bundle carries the
                        // table's values rather than the accessory's.
                        if (usbAccessories[i].getManufacturer().equals(accessory.manufacturer)) {
                            // create a bundle
                            accessoryInfo= new Bundle();
                            accessoryInfo.putString("Manufacturer", accessory.manufacturer);
                            accessoryInfo.putString("Model", accessory.model);
                            stop();
                            listener.onScanResult(7, accessoryInfo); // accessory found
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void start() {

        // usbManager is fetched here and both scan methods need it, so start must run before any
        // scan or receiver callback.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            listener.onScanResult(-1, null); // error

        } else if (!scanDevices() && !scanAccessories()) {
            // we didn't find anything so we need to watch for USB events
            registerReceiver();
            listener.onScanResult(8, null); // nothing found
        }
    }

    void registerReceiver() {
        // we didn't find anything so we need to watch for USB events
        IntentFilter intFil = new IntentFilter();
        // These action strings equal the UsbManager constants that onReceive compares against.
        intFil.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        intFil.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        receiver= new UsbEventReceiver();
        // Registered on the context so that system attach broadcasts are delivered.
        context.registerReceiver(receiver, intFil);
        // registered lets stop be called repeatedly, or before any registration, without
        // unregistering twice.
        registered= true;
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered= false;
        }
    }

    public interface ScanListener {
        /**
         * deviceInfo is null for states -1 and 8.
         */
        void onScanResult(int scan_state, Bundle deviceInfo);
    }

    public class UsbEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ACTION= intent.getAction();

            // if one of our devices or accessories gets plugged in, scan for it again
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(ACTION) ) {
                // The boolean result is ignored here. A match reports through the listener and
                // unregisters this receiver via stop.
                scanDevices();

            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(ACTION)) {
                scanAccessories();
            }
        }
    }

}
