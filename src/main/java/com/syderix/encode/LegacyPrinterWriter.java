/*
 * Builds printer commands into the list inherited from PrinterBase. Cuts use a partial cut, images
 * go through the text-raster encoder, barcodes are drawn as bitmaps, and finish appends a
 * cut-and-reset sequence. rasterPending is set when an image is encoded and cleared by finish.
 */
package com.syderix.encode;

class LegacyPrinterWriter extends PrinterBase {
    private boolean rasterPending = false;

    @Override
    public void cut(final Printer.CutType feed) {
        CutCommands.appendPartialCut(commands, feed);
    }

    @Override
    public void pulseDrawer(final Printer.CashDrawerPin pin, final int value) {
        PrinterCommands.writeBarcodeSize(commands, pin, value);
    }

    @Override
    protected void printImage(final Bitmap2 bitmap, final int xScale, final boolean disableRamp) {
        PrinterBitmapEncoder.encodeTextRaster(commands, bitmap, xScale, disableRamp);
        rasterPending = true;
    }

    @Override
    public void printBarcode(final byte[] contents, final Printer.BarcodeType barcodeType, final Printer.BarcodeSize barcodeSize, final int barWidth, final boolean showText) {
        // barWidth is passed in writeEncodedBarcode's height position, and the row width is 0.
        BarcodeWriter.writeEncodedBarcode(commands, contents, barcodeType, barcodeSize, barWidth, showText, 0);
    }

    @Override
    public void finish() {
        CutWriter.appendCutReset(commands);
        rasterPending = false;
    }

    @Override
    public void reset() {
        PaddingCommands.appendEmpty(commands);
    }
}
