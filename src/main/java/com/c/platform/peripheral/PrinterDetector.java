/*
 * Records the printer model found among USB devices and the platform set before the scan. It
 * answers type, full-control and control-mode queries from them, giving false or null while no
 * model matches.
 */
package com.c.platform.peripheral;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.c.a.status.ControlMode;
import com.c.a.status.Platform;

class PrinterDetector {
  private Context context;
  private Platform platform;
  private PrinterModel model;

  PrinterDetector(Context context) {
    this.context = context;
  }

  void reset() {
    this.model = null;
  }

  void onDeviceAttached(UsbDevice device) {
    PrinterModel detected = this.model;
    detected = PrinterModel.fromVendorId(device.getVendorId());

    if (detected != null) {
      this.model = detected;
    }
  }

  void setPlatform(Platform platform) {
    this.platform = platform;
  }

  boolean isDetected() {
    return this.model != null;
  }

  PrinterType getPrinterType() {
    return this.model != null ? this.model.getPrinterType() : null;
  }

  boolean hasFullControl() {
    return this.isDetected() && this.model.hasFullControl();
  }

  /**
   * Needs both the model and the platform; for example, HONEYWELL gives FULL on any platform.
   */
  ControlMode getControlMode() {
    return this.isDetected() ? this.model.controlModeFor(this.platform) : null;
  }
}
