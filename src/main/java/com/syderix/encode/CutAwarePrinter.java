/*
 * Printer variant that turns each operation into byte arrays appended to the inherited commands
 * list, handing cuts, drawer pulses, images and barcodes to the shared encoder helpers. The
 * cutPending flag picks the image encoding, and finish clears it after appending the reset bytes.
 */
package com.syderix.encode;

class CutAwarePrinter extends PrinterBase {
    private boolean cutPending = false;

    @Override
    public void cut(Printer.CutType cutType) {
        CutCommands.appendGsCut(commands, cutType);
    }

    @Override
    public void pulseDrawer(Printer.CashDrawerPin drawerPin, int pulse) {
        PrinterCommands.writePulse(commands, drawerPin, pulse);
    }

    @Override
    protected void printImage(Bitmap2 bits, int columns, boolean words) {
        // While no cut is pending, images use the raster encoder; otherwise they use the
        // double-density one, with the same columns and words arguments.
        if (!cutPending) {
            PrinterBitmapEncoder.encodeRasterV0(commands, bits, columns, words);
        } else {
            PrinterBitmapEncoder.encodeDoubleDensity(commands, bits, columns, words);
        }
    }

    @Override
    public void printBarcode(byte[] data, Printer.BarcodeType barcodeType, Printer.BarcodeSize barcodeSize, int height, boolean showText) {
        BarcodeWriter.writeGsBarcode(commands, data, barcodeType, barcodeSize, height, showText);
    }

    @Override
    public void finish() {
        CutWriter.appendReset(commands);
        cutPending = false;
    }

    @Override
    public void reset() {
        // Appends nothing, so reset leaves the command list as it was.
        PaddingCommands.appendTrailingNothing(commands);
    }
}
