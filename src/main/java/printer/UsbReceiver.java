package printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Opens the printer again when a USB device is attached.
 */
class UsbReceiver extends BroadcastReceiver {
    private final PrinterDriver driver;

    UsbReceiver(PrinterDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            driver.openUsbDevice();
        }
    }
}
