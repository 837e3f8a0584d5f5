/*
 * Tracks whether a card reader is attached by matching each scanned USB device's vendor ID against
 * CardReaderModel. reset clears the match, and configureForPlatform changes nothing.
 */
package com.c.platform.peripheral;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.c.a.status.Platform;

class CardReaderDetector {
  private Context context;
  private CardReaderModel model;

  CardReaderDetector(Context context) {
    this.context = context;
  }

  void reset() {
    this.model = null;
  }

  void onDeviceAttached(UsbDevice device) {
    CardReaderModel detected = null;
    detected = CardReaderModel.fromVendorId(device.getVendorId());

    // A device that doesn't match leaves an earlier match in place, so the last matching device in
    // a scan wins.
    if (detected != null) {
      this.model = detected;
    }
  }

  void configureForPlatform(Platform platform) {

  }

  boolean isDetected() {
    return this.model != null;
  }

}
