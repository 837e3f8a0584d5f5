/*
 * Printer contract for text lines, sized barcodes with an optional caption, and a readiness check.
 */
package com.c.a.api;

public interface PrinterApi {
    public void printText(String text);
    public void printBarcode(String value, boolean isHumanReadableCodeDisplayed, int width, int height);

    public boolean isReady();
}
