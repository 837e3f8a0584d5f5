/*
 * Builds printer commands by appending each operation's bytes to the inherited command buffer
 * through encoder helpers. Unlike BufferedPrinterEventHandler, it always encodes images as row
 * bands. finish appends the closing cut commands and clears a private flag.
 */
package com.syderix.encode;

class PrinterEventHandler extends PrinterBase {

	private boolean enabled = false;

	@Override
	public void cut(final Printer.CutType type) {
		CutCommands.appendFeedAndCut(commands, type);
	}

	@Override
	public void pulseDrawer(final Printer.CashDrawerPin pin,
						  final int size) {
		PrinterCommands.writeBarcodeSize(commands, pin, size);
	}

	@Override
	protected void printImage(final Bitmap2 source,
							 final int alignment,
							 final boolean compress) {
		PrinterBitmapEncoder.encodeRowBands(commands, source, alignment, compress);
	}

	@Override
	public void printBarcode(final byte[] data,
						 final Printer.BarcodeType type,
						 final Printer.BarcodeSize size,
						 final int barHeight,
						 final boolean hri) {
		BarcodeWriter.writeBarcode(commands, data, type, size, barHeight, hri);
	}

	@Override
	public void finish() {
		CutWriter.write(commands);

		this.enabled = false;
	}

	@Override
	public void reset() {
		// Appends the helper's leading bytes to the shared buffer.
		PaddingCommands.appendLeadingNothing(commands);
	}
}
