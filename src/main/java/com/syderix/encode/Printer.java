/*
 * Declares the encode package's printer operations, which cover reset, bitmap and barcode
 * printing, cutting, drawer pulses, reading bytes and finishing. It also declares the enums that
 * choose their options.
 */
package com.syderix.encode;

import android.graphics.Bitmap;

public interface Printer {
    enum CashDrawerPin
    {
        No1,
        No2
    }

    enum Orientation
    {
        Normal,
        Right90,
        Left90,
        Rotate180
    }

    enum CutType
    {
        FullCut,
        PartialCut,
        FullCutWithFeed,
        PartialCutWithFeed
    }

    enum BarcodeType
    {
        UPCE,
        UPCA,
        JAN8,
        JAN13,
        Code39,
        ITF,
        Code128,
        Code93,
        NW7
    }

    /**
     * Every constant is a key in ModuleWidthMap, WideBarMap and NarrowBarMap; a new constant needs
     * entries there, or get() returns null for it.
     */
    enum BarcodeSize
    {
        Mode1,
        Mode2,
        Mode3,
        Mode4,
        Mode5,
        Mode6,
        Mode7,
        Mode8,
        Mode9
    }

    void reset();

    void printBitmap(Bitmap bitmap, boolean feedEnable,
                     int threshold, boolean dithered);

    void printBarcode(byte[] data, BarcodeType barcodeType,
                      BarcodeSize size, int height, boolean printTextEnabled);

    void cut(CutType cutType);

    void pulseDrawer(CashDrawerPin pin);

    byte[] readBytes();

    void finish();
}
