/*
 * Gives each Printer.BarcodeType a case number indexed by its ordinal(): UPCA is 1, JAN8 is 2, and
 * so on up to NW7 at 8, while UPCE has no entry and reads 0. The array is sized from
 * values().length when the class loads. Each store sits in its own try, so a constant missing at
 * run time (NoSuchFieldError) leaves its slot at 0 without stopping the rest.
 */
package com.syderix.encode;

class BarcodeTypeSwitchMap {
    static final int[] $SwitchMap$com$barcode$encode$Printer$BarcodeType = new int[Printer.BarcodeType.values().length];

    static
    {
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.UPCA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.JAN8.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.JAN13.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.Code39.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.ITF.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.Code128.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.Code93.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$barcode$encode$Printer$BarcodeType[Printer.BarcodeType.NW7.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}
