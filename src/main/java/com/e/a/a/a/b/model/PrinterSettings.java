/*
 * Mutable bundle of print and barcode settings with range-checked fluent setters. Each setter
 * throws ScannerException for an out-of-range value and leaves the field as it was; otherwise it
 * returns this for chaining. The constructor sets every default through those setters, so the
 * defaults obey the same ranges.
 */
package com.e.a.a.a.b.model;

import com.e.a.a.a.a.core.ScannerException;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;

public class PrinterSettings {

    protected int leftMargin;
    protected PrinterConstants.BeepSpeed alignment;
    protected int printingArea;
    protected int printQuality;
    protected int narrowWidth;
    protected int wideWidth;
    protected int barCodeHeight;
    protected int widthMagnification;

    /**
     * Defaults: margin 0, quality 0, printing area 576, barcode narrow width 2, wide width 6,
     * height 60, magnification 1, alignment AUTOMATIC.
     */
    public PrinterSettings() {
        setLeftMargin(0);
        setPrintQuality(0);
        setPrintingArea(576);
        setNarrowWidth(2);
        setWideWidth(6);
        setBarCodeHeight(60);
        setWidthMagnification(1);
        setAlignment(PrinterConstants.BeepSpeed.AUTOMATIC);
    }

    public int getPrintingArea() {
        return printingArea;
    }

    public PrinterSettings setLeftMargin(int leftMargin) {
        // Accepts 0 to 576 inclusive, checked against fixed bounds only and not against the
        // current printing area.
        if (leftMargin < 0 || leftMargin > 576)
            throw new ScannerException("AcmePrinterSettingsInfo", "Left Margin must be between 0 and 576.");
        this.leftMargin = leftMargin;
        return this;
    }

    public PrinterSettings setAlignment(PrinterConstants.BeepSpeed alignment) {
        // No check is made here, so null is stored as given.
        this.alignment = alignment;
        return this;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public PrinterSettings setPrintingArea(int printingArea) {
        // Has only a lower bound: 0 and any positive value pass.
        if (printingArea < 0)
            throw new ScannerException("AcmePrinterSettingsInfo", "Printing Area cannot be less than 0.");
        this.printingArea = printingArea;
        return this;
    }

    public int getPrintQuality() {
        return printQuality;
    }

    public PrinterSettings setPrintQuality(int printQuality) {
        // Accepts 0 to 11 inclusive, so 12 throws.
        if (printQuality < 0 || printQuality > 11)
            throw new ScannerException("AcmePrinterSettingsInfo", "Print Quality must be between 0 and 11.");
        this.printQuality = printQuality;
        return this;
    }

    public int getNarrowWidth() {
        return narrowWidth;
    }

    public PrinterSettings setNarrowWidth(int narrowWidth) {
        // Narrow and wide widths share the range 1 to 255 and are checked independently of each
        // other.
        if (narrowWidth < 1 || narrowWidth > 255)
            throw new ScannerException("AcmePrinterSettingsInfo", "Bar Code Narrow Width must be between 1 and 255.");
        this.narrowWidth = narrowWidth;
        return this;
    }

    public int getWideWidth() {
        return wideWidth;
    }

    public PrinterSettings setWideWidth(int wideWidth) {
        if (wideWidth < 1 || wideWidth > 255)
            throw new ScannerException("AcmePrinterSettingsInfo", "Bar Code Wide Width must be between 1 and 255.");
        this.wideWidth = wideWidth;
        return this;
    }

    public int getBarCodeHeight() {
        return barCodeHeight;
    }

    public PrinterSettings setBarCodeHeight(int barCodeHeight) {
        // Accepts 1 to 255; 0 throws, so a barcode always has some height.
        if (barCodeHeight < 1 || barCodeHeight > 255)
            throw new ScannerException("AcmePrinterSettingsInfo", "Bar Code Height must be between 1 and 255.");
        this.barCodeHeight = barCodeHeight;
        return this;
    }

    public int getWidthMagnification() {
        return widthMagnification;
    }

    public PrinterSettings setWidthMagnification(int widthMagnification) {
        // Uses the same 1 to 255 range as the other barcode values, and the error message names it
        // as a barcode setting.
        if (widthMagnification < 1 || widthMagnification > 255)
            throw new ScannerException("AcmePrinterSettingsInfo", "Bar Code Width Magnification must be between 1 and 255.");
        this.widthMagnification = widthMagnification;
        return this;
    }

    public PrinterConstants.BeepSpeed getAlignment() {
        return alignment;
    }

}
