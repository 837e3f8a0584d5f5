/*
 * Printer makers that PrinterBrand maps vendor IDs to.
 */
package com.c.platform.peripheral;

public enum PrinterMaker {
  RONGTA,
  STAR,
  EPSON;
}
