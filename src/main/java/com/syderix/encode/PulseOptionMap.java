/*
 * Pin byte for PrinterCommands.writeBarcodeSize: No1 maps to 7, No2 to 26.
 */
package com.syderix.encode;

import java.util.HashMap;

final class PulseOptionMap extends HashMap<Printer.CashDrawerPin, Byte> {
    PulseOptionMap() {
        put(Printer.CashDrawerPin.No1, (byte) 7);
        put(Printer.CashDrawerPin.No2, (byte) 26);
    }
}
