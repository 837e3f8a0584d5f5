/*
 * Appends commands that pulse a cash-drawer pin. Each method scales the caller's value, clamps it
 * to fit one byte and writes it twice next to a pin byte taken from its map.
 */
package com.syderix.encode;

import java.util.List;
import java.util.Map;

class PrinterCommands {

    static void writeBarcodeSize(List<byte[]> commands, final Printer.CashDrawerPin pin, int value) {
        Map<Printer.CashDrawerPin, Byte> pulseOptionMap = new PulseOptionMap();
        // Divides by 10 before clamping to 1..127: 250 gives 25, 5 gives 0 and then 1, and 2000
        // gives 127.
        value /= 10;
        if (value < 1) {
            value = 1;
        }
        if (value > 127) {
            value = 127;
        }
        commands.add(new byte[]{ 27, 7, (byte) value, (byte) value, pulseOptionMap.get(pin) });
    }

    static void writePulse(List<byte[]> paramBytes, final Printer.CashDrawerPin pin, int value) {
        Map<Printer.CashDrawerPin, Byte> pulseOptionMap = new PulseOptionAltMap();
        // Divides by 2 before clamping to 1..255: 100 gives 50 and 600 gives 255.
        value /= 2;
        if (value < 1) {
            value = 1;
        }
        if (value > 255) {
            value = 255;
        }
        paramBytes.add(new byte[]{ 27, 112, pulseOptionMap.get(pin), (byte) value, (byte) value });
    }

    static void writeNoop(List<byte[]> paramBytes, final Printer.CashDrawerPin pin, int value) {
    }
}
