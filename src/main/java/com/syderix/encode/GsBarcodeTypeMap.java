package com.syderix.encode;

import java.util.HashMap;

class GsBarcodeTypeMap extends HashMap<Printer.BarcodeType, Byte> {
    GsBarcodeTypeMap() {
        put(Printer.BarcodeType.UPCE, (byte) 66);
        put(Printer.BarcodeType.UPCA, (byte) 65);
        put(Printer.BarcodeType.JAN8, (byte) 68);
        put(Printer.BarcodeType.JAN13, (byte) 67);
        put(Printer.BarcodeType.Code39, (byte) 69);
        put(Printer.BarcodeType.ITF, (byte) 70);
        put(Printer.BarcodeType.Code128, (byte) 73);
        put(Printer.BarcodeType.Code93, (byte) 72);
        put(Printer.BarcodeType.NW7, (byte) 71);
    }
}
