/*
 * Pin byte for PrinterCommands.writePulse: No1 maps to 48, No2 to 49.
 */
package com.syderix.encode;

import java.util.HashMap;

final class PulseOptionAltMap extends HashMap<Printer.CashDrawerPin, Byte> {
    PulseOptionAltMap() {
        put(Printer.CashDrawerPin.No1, (byte) 48);
        put(Printer.CashDrawerPin.No2, (byte) 49);
    }
}
