/*
 * Gives the wide element width for each BarcodeSize. Wide to narrow is 2.5 for Mode1 to Mode3, 2
 * for Mode4 to Mode6, and 3 for Mode7 to Mode9.
 */
package com.syderix.encode;

import java.util.HashMap;

class WideBarMap extends HashMap<Printer.BarcodeSize, Integer> {
    final Interleaved2of5Encoder encoder;
    {
        put(Printer.BarcodeSize.Mode1, 5);
        put(Printer.BarcodeSize.Mode2, 10);
        put(Printer.BarcodeSize.Mode3, 15);
        put(Printer.BarcodeSize.Mode4, 4);
        put(Printer.BarcodeSize.Mode5, 8);
        put(Printer.BarcodeSize.Mode6, 12);
        put(Printer.BarcodeSize.Mode7, 6);
        put(Printer.BarcodeSize.Mode8, 9);
        put(Printer.BarcodeSize.Mode9, 12);
    }

    WideBarMap(Interleaved2of5Encoder encoder) {
        super();
        this.encoder = encoder;
    }
}
