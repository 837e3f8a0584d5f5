/*
 * Vendors that a CardReaderModel can be tied to.
 */
package com.c.platform.peripheral;

public enum CardReaderVendor {
  MAGTEK;
}
