/*
 * Sets a two-line mode on the three PayPoint platforms and ignores USB devices. reset clears the
 * mode.
 */
package com.c.platform.peripheral;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.c.a.status.Platform;

class LineModeDetector {
  private Context context;
  private LineMode mode;

  LineModeDetector(Context context) {
    this.context = context;
  }

  void reset() {
    this.mode = null;
  }

  void onDeviceAttached(UsbDevice device) {

  }

  /**
   * Other platforms fall through the switch, so the mode stays null after reset.
   */
  void configureForPlatform(Platform platform) {
    switch (platform) {
      case PAYPOINT_1:
      case PAYPOINT_REFRESH:
      case PAYPOINT_2:
        this.mode = LineMode.TWO_LINE;
        break;
    }
  }
}
