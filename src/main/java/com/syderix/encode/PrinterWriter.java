package com.syderix.encode;

class PrinterWriter extends PrinterBase {
    @Override
    public void writeAlignment(final Printer.CutType feed) {
        CutCommands.appendFeedAndCut(commands, feed);
    }

    @Override
    public void writeBarcodeSize(final Printer.CashDrawerPin pin, final int value) {
        PrinterCommands.writeBarcodeSize(commands, pin, value);
    }

    @Override
    protected void writeRaster(final Bitmap2 bitmap, final int xScale, final boolean disableRamp) {
        PrinterBitmapEncoder.encodeSingleDensity(commands, bitmap, xScale, disableRamp);
    }

    @Override
    public void writeBarcode(final byte[] contents, final Printer.BarcodeType barcodeType, final Printer.BarcodeSize barcodeSize, final int barWidth, final boolean showText) {
        BarcodeWriter.writeNoop(commands, contents, barcodeType, barcodeSize, barWidth, showText);
    }

    @Override
    public void writeCut() {
        CutWriter.appendCut(commands);
    }

    @Override
    public void writeInit() {
        PaddingCommands.appendLeadingNothing(commands);
    }
}
