package com.syderix.encode;

import java.util.HashMap;

class GsBarcodeSizeMap extends HashMap<Printer.BarcodeSize, Byte> {
    GsBarcodeSizeMap() {
        put(Printer.BarcodeSize.Mode1, (byte) 2);
        put(Printer.BarcodeSize.Mode2, (byte) 3);
        put(Printer.BarcodeSize.Mode3, (byte) 4);
        put(Printer.BarcodeSize.Mode4, (byte) 5);
        put(Printer.BarcodeSize.Mode5, (byte) 6);
        put(Printer.BarcodeSize.Mode6, (byte) 1);
        put(Printer.BarcodeSize.Mode7, (byte) 1);
        put(Printer.BarcodeSize.Mode8, (byte) 1);
        put(Printer.BarcodeSize.Mode9, (byte) 1);
    }
}
