/*
 * Decides whether a generic channel exists and its pulse count. It uses the platform first, then
 * the printer's port count, and ignores USB attach events.
 */
package com.c.platform.peripheral;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.c.a.status.Platform;

class GenericChannelDetector {
  private Context context;
  private GenericChannel channel;
  private int pulseCount;
  private boolean usesGpio;
  private boolean fallback;

  GenericChannelDetector(Context context) {
    this.context = context;
  }

  /**
   * usesGpio and fallback are not cleared here. Each branch of configureForPlatform sets them
   * again.
   */
  void reset() {
    this.channel = null;
    this.pulseCount = 0;
  }

  /**
   * Called after the scan with a positive port count. GPIO platforms keep one pulse and others
   * take the count, for example 2 for STAR or EPSON.
   */
  void configurePrinter(int portCount) {
    this.channel = GenericChannel.GENERIC_VIA_PRINTER;

    if (usesGpio) {
      this.pulseCount = 1;
    } else {
      this.pulseCount = portCount;
    }
  }

  void onDeviceAttached(UsbDevice device) {

  }

  void configureForPlatform(Platform platform) {
    switch (platform) {
      case PAYPOINT_1:
      case PAYPOINT_REFRESH:
        this.channel = GenericChannel.GENERIC_VIA_GPIO;
        this.pulseCount = 1;
        this.usesGpio = true;
        this.fallback = false;
        break;

      // PAYPOINT_2 leaves the channel unset, so only a later configurePrinter gives it one.
      case PAYPOINT_2:
        this.pulseCount = 1;
        this.usesGpio = true;
        this.fallback = false;
        break;

      default:
        this.usesGpio = false;
        this.fallback = true;
        break;
    }
  }

  boolean hasChannel() {
    return this.channel != null;
  }
}
