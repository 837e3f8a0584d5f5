package com.syderix.encode;

import java.util.HashMap;

final class BarcodeTypeByteMap extends HashMap<Printer.BarcodeType, Byte> {
    BarcodeTypeByteMap() {
        put(Printer.BarcodeType.UPCE, (byte) 48);
        put(Printer.BarcodeType.UPCA, (byte) 49);
        put(Printer.BarcodeType.JAN8, (byte) 50);
        put(Printer.BarcodeType.JAN13, (byte) 51);
        put(Printer.BarcodeType.Code39, (byte) 52);
        put(Printer.BarcodeType.ITF, (byte) 53);
        put(Printer.BarcodeType.Code128, (byte) 54);
        put(Printer.BarcodeType.Code93, (byte) 55);
        put(Printer.BarcodeType.NW7, (byte) 56);
    }
}
