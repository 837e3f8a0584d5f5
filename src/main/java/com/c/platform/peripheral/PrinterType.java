/*
 * Printer types a PrinterModel reports. PlatformManager uses them to choose the printer field's
 * implementation.
 */
package com.c.platform.peripheral;

public enum PrinterType {
  NUMA,
  HONEYWELL_N3680;
}
