package com.e.a.a.a.a.core;

/**
 * What the printer module's HID and MCU handlers call the Transport they are given.
 */
public interface HidDevice {
}
