/*
 * Maps size modes to the width argument Ean8Writer.paint passes to appendPattern: Mode1 to Mode5
 * give 2 through 6, and Mode6 to Mode9 all give 1.
 */
package com.syderix.encode;

import java.util.HashMap;

class Ean8WidthMap extends HashMap<Printer.BarcodeSize, Integer> {
    final Ean8Writer writer;

    Ean8WidthMap(Ean8Writer writer) {
        super();
        this.writer = writer;
        put(Printer.BarcodeSize.Mode1, 2);
        put(Printer.BarcodeSize.Mode2, 3);
        put(Printer.BarcodeSize.Mode3, 4);
        put(Printer.BarcodeSize.Mode4, 5);
        put(Printer.BarcodeSize.Mode5, 6);
        put(Printer.BarcodeSize.Mode6, 1);
        put(Printer.BarcodeSize.Mode7, 1);
        put(Printer.BarcodeSize.Mode8, 1);
        put(Printer.BarcodeSize.Mode9, 1);
    }
}
