/*
 * Builds printer commands into PrinterBase's list. Cuts feed before cutting, images use
 * single-density encoding, finish appends a cut, and reset appends leading padding. Barcodes
 * produce nothing because printBarcode goes to writeNoop, and drawer pulses use writeBarcodeSize.
 */
package com.syderix.encode;

class PrinterWriter extends PrinterBase {
    @Override
    public void cut(final Printer.CutType feed) {
        CutCommands.appendFeedAndCut(commands, feed);
    }

    @Override
    public void pulseDrawer(final Printer.CashDrawerPin pin, final int value) {
        PrinterCommands.writeBarcodeSize(commands, pin, value);
    }

    @Override
    protected void printImage(final Bitmap2 bitmap, final int xScale, final boolean disableRamp) {
        PrinterBitmapEncoder.encodeSingleDensity(commands, bitmap, xScale, disableRamp);
    }

    @Override
    public void printBarcode(final byte[] contents, final Printer.BarcodeType barcodeType, final Printer.BarcodeSize barcodeSize, final int barWidth, final boolean showText) {
        BarcodeWriter.writeNoop(commands, contents, barcodeType, barcodeSize, barWidth, showText);
    }

    @Override
    public void finish() {
        CutWriter.appendCut(commands);
    }

    @Override
    public void reset() {
        PaddingCommands.appendLeadingNothing(commands);
    }
}
