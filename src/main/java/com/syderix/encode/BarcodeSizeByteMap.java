package com.syderix.encode;

import java.util.HashMap;

final class BarcodeSizeByteMap extends HashMap<Printer.BarcodeSize, Byte> {
    BarcodeSizeByteMap() {
        put(Printer.BarcodeSize.Mode1, (byte) 49);
        put(Printer.BarcodeSize.Mode2, (byte) 50);
        put(Printer.BarcodeSize.Mode3, (byte) 51);
        put(Printer.BarcodeSize.Mode4, (byte) 52);
        put(Printer.BarcodeSize.Mode5, (byte) 53);
        put(Printer.BarcodeSize.Mode6, (byte) 54);
        put(Printer.BarcodeSize.Mode7, (byte) 55);
        put(Printer.BarcodeSize.Mode8, (byte) 56);
        put(Printer.BarcodeSize.Mode9, (byte) 57);
    }
}
