/*
 * Each operation hands the inherited commands buffer to a static helper that appends that
 * operation's bytes. feedPending is passed along when images are encoded and is reset to false in
 * finish().
 */
package com.syderix.encode;

class PrinterImpl extends PrinterBase {
    private boolean feedPending = false;
	
	@Override
    public void cut(CutType cutType)
    {
        CutCommands.appendCutWithPadding(commands, cutType);
    }

    @Override
    public void pulseDrawer(CashDrawerPin pin, int interval)
    {
        PrinterCommands.writeNoop(commands, pin, interval);
    }

    @Override
    protected void printImage(Bitmap2 bitmap, int threshold, boolean dithered)
    {
        PrinterBitmapEncoder.encodeRasterBands(commands, bitmap, threshold, dithered, feedPending);
    }

	@Override
    public void printBarcode(byte[] data, BarcodeType barcodeType,
    		BarcodeSize size, int height, boolean printTextEnabled) {
        BarcodeWriter.writeGsBarcodeChecked(commands, data, barcodeType, size, height, printTextEnabled);
    }
	
	@Override
	public void finish()
    {
        CutWriter.flush(commands);
        feedPending = false;
    }

	@Override
    public void reset()
    {
        PaddingCommands.appendTrailingNothing(commands);
    }
}
