/*
 * Gives the narrow element width for each BarcodeSize. paint() passes it to appendWidePattern()
 * together with WideBarMap's wide width for the same size, for example 2 against 5 for Mode1.
 */
package com.syderix.encode;

import java.util.HashMap;

class NarrowBarMap extends HashMap<Printer.BarcodeSize, Integer> {
    final Interleaved2of5Encoder encoder;
    {
        put(Printer.BarcodeSize.Mode1, 2);
        put(Printer.BarcodeSize.Mode2, 4);
        put(Printer.BarcodeSize.Mode3, 6);
        put(Printer.BarcodeSize.Mode4, 2);
        put(Printer.BarcodeSize.Mode5, 4);
        put(Printer.BarcodeSize.Mode6, 6);
        put(Printer.BarcodeSize.Mode7, 2);
        put(Printer.BarcodeSize.Mode8, 3);
        put(Printer.BarcodeSize.Mode9, 4);
    }

    NarrowBarMap(Interleaved2of5Encoder encoder) {
        super();
        this.encoder = encoder;
    }
}
