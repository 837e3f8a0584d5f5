/*
 * Holds the printer brand for the current refresh. PAYPOINT_1 and PAYPOINT_REFRESH get a RONGTA
 * preset, which any USB device whose vendor ID matches a brand replaces.
 */
package com.c.platform.peripheral;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.c.a.status.Platform;

class PrinterBrandDetector {
  private Context context;
  private PrinterBrand brand;
  private int portCount;

  PrinterBrandDetector(Context context) {
    this.context = context;
  }

  void reset() {
    this.brand = null;
    this.portCount = 0;
  }

  void onDeviceAttached(UsbDevice device) {
    PrinterBrand detected = this.brand;
    detected = PrinterBrand.fromVendorId(device.getVendorId());

    // An unmatched device keeps the earlier brand, preset included.
    if (detected != null) {
      this.brand = detected;
    }
  }

  void configureForPlatform(Platform platform) {
    switch (platform) {
      case PAYPOINT_REFRESH:
      case PAYPOINT_1:
        this.brand = PrinterBrand.RONGTA;
    }
  }

  boolean isDetected() {
    return this.brand != null;
  }

  PrinterMaker getMaker() {
    return this.brand != null ? this.brand.getMaker() : null;
  }

  /**
   * Needs a detected brand; refresh checks isDetected before calling this.
   */
  int getPortCount() {
    return this.brand.getPortCount();
  }
}
