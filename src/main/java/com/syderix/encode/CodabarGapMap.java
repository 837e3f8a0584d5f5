/*
 * Maps each of the nine size modes to the third argument CodabarWriter.paint passes to
 * appendWidePattern. The values cycle 2, 3, 4 from Mode1 to Mode9, so Mode1, Mode4 and Mode7 share
 * 2.
 */
package com.syderix.encode;

import java.util.HashMap;

class CodabarGapMap extends HashMap<Printer.BarcodeSize, Integer> {
    final CodabarWriter writer;

    CodabarGapMap(CodabarWriter writer) {
        super();
        this.writer = writer;
        put(Printer.BarcodeSize.Mode1, 2);
        put(Printer.BarcodeSize.Mode2, 3);
        put(Printer.BarcodeSize.Mode3, 4);
        put(Printer.BarcodeSize.Mode4, 2);
        put(Printer.BarcodeSize.Mode5, 3);
        put(Printer.BarcodeSize.Mode6, 4);
        put(Printer.BarcodeSize.Mode7, 2);
        put(Printer.BarcodeSize.Mode8, 3);
        put(Printer.BarcodeSize.Mode9, 4);
    }
}
