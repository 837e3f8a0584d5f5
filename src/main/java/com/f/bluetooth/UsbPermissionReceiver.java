/*
 * Records on its UsbPrinter the answer to a USB permission request. For the permission action, a
 * grant with a device sets permissionResponded to true, a denial sets it to false, and then the
 * receiver stored on the printer is unregistered through UsbPrinter.appContext.
 */
package com.f.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

class UsbPermissionReceiver extends BroadcastReceiver {

    final UsbPrinter manager;

    UsbPermissionReceiver(UsbPrinter manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.StarMicronics.StarIO.USB_PERMISSION".equals(intent.getAction())) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (usbDevice != null) {
                    // A grant with no device leaves permissionResponded unchanged.
                    manager.permissionResponded = true;
                }
            } else {
                // permission denied
                manager.permissionResponded = false;
            }
            UsbPrinter.appContext.unregisterReceiver(manager.permissionReceiver);
        }

        // Runs for every intent received, whatever its action and whether it was granted or
        // denied.
        manager.permissionGranted=true;
    }
}
