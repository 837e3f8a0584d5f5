/*
 * Maps each size mode to the width argument CodabarWriter.paint passes to appendWidePattern, in
 * three rising groups: Mode1 to Mode3 give 6, 9, 12, Mode4 to Mode6 give 5, 8, 10, and Mode7 to
 * Mode9 give 4, 6, 8.
 */
package com.syderix.encode;

import java.util.HashMap;

class CodabarWidthMap extends HashMap<Printer.BarcodeSize, Integer> {
    final CodabarWriter writer;

    CodabarWidthMap(CodabarWriter writer) {
        super();
        this.writer = writer;
        put(Printer.BarcodeSize.Mode1, 6);
        put(Printer.BarcodeSize.Mode2, 9);
        put(Printer.BarcodeSize.Mode3, 12);
        put(Printer.BarcodeSize.Mode4, 5);
        put(Printer.BarcodeSize.Mode5, 8);
        put(Printer.BarcodeSize.Mode6, 10);
        put(Printer.BarcodeSize.Mode7, 4);
        put(Printer.BarcodeSize.Mode8, 6);
        put(Printer.BarcodeSize.Mode9, 8);
    }
}
