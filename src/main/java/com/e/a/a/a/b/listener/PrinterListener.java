/*
 * Printing contract for bitmaps, barcodes and text, plus settings and flush. applySettings and
 * reset are defaults that forward to setSettings and flush, so an implementer needs only the five
 * abstract methods.
 */
package com.e.a.a.a.b.listener;

import android.graphics.Bitmap;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.b.model.PrinterSettings;

public interface PrinterListener extends Message2 {

    void printBitmap(Bitmap bitmap);

    void printBarcode(PrinterConstants.BarcodeType type, String content);

    void setSettings(PrinterSettings settings);

    void printText(String text);

    void flush();

    /** Same as setSettings. */
    default void applySettings(PrinterSettings settings) {
        setSettings(settings);
    }

    /** Same as flush. */
    default void reset() {
        flush();
    }
}
