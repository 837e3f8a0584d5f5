/*
 * Drives a printer through PrinterDriver. Header and footer text go out on a background task,
 * while images, barcodes and lines are written to the driver directly on the calling thread. The
 * constructor and onClose each call sendPacket with a short status text. sendPacket stores header
 * and footer in shared fields that printTask reads later, when it runs. connect opens nothing: it
 * only sets the connected flag and tells the listener.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belberen.utils.PosUtils;

import java.io.UnsupportedEncodingException;

import printer.PrinterDriver;

public class AztPrinter extends PeripheralDevice {

	/**
	 * Created once in the constructor and shared by every print call and by printTask.
	 */
	private PrinterDriver driver = null;

	public AztPrinter(Context ctxt, String address, PeripheralListener l,
			boolean encrypt, int version) {
		context = ctxt;
		listener = l;
		this.address = address;
		encrypted = encrypt;
		bluetoothName = "AZT Printer";
		driver = new PrinterDriver(context);

		this.sendPacket("Lane Open".getBytes(), "".getBytes());
	}

	@Override
	public void openCashDrawer() {
		driver.kickDrawer();
	}

	@Override
	public int getPrinterStatus(int imageNetWidth) {
		int printOffSet = 0;

		// Centers an image narrower than 576 and rounds the offset down to a multiple of 8. For
		// example, width 500 gives (576 - 500) / 2 = 38, which steps back to 32. Any width of 576
		// or more gives 0.
		if (imageNetWidth >= 576)
			printOffSet = 0;
		else {
			printOffSet = (576 - imageNetWidth) / 2;

			// step back to a multiple of 8
			while (printOffSet % 8 != 0)
				--printOffSet;
		}

		return printOffSet;
	}

	public String padRight(String s, int n) {
		// Builds a format such as "%1$-20s", which left-justifies s and pads it with spaces to at
		// least n characters; a longer string is kept whole, not cut.
		return String.format("%1$-" + n + "s", s);
	}

	@Override
	public void printImage(byte[] image, int w, int h) {
		if (image != null) {
			try {
				// decodeByteArray returns null for data it cannot decode, so such data prints
				// nothing. Any exception from decoding or printing is dropped, and w and h play no
				// part.
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0,
						image.length);
				if (bitmap != null) {
					this.driver.printBitmap(bitmap, 4, 1);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Written by sendPacket and read by printTask on another thread. A second sendPacket made
	 * before an earlier task runs replaces the values that task will read.
	 */
	public byte[] headerBytes = null;

	public byte[] footerBytes = null;

	@Override
	public void sendPacket(byte[] prefix, byte[] suffix) {
		headerBytes = prefix;
		footerBytes = suffix;

		// AsyncTask.execute queues the Runnable on the shared AsyncTask thread pool, so this
		// returns before anything is printed.
		AsyncTask.execute(printTask);
	}

	public Runnable printTask = new Runnable() {
		@Override
		public void run() {
			try {
				// The driver is opened for each run and closed only after an open that succeeded;
				// a negative result skips the whole packet.
				if (driver.open("", 9600, 1) >= 0) {
					driver.formFeed();

					// The header is padded with spaces to at least 20 characters; the footer is
					// printed as it is.
					if (headerBytes != null && headerBytes.length > 0)
						driver.printText(padRight(new String(headerBytes,
								"UTF-8"), 20));

					if (footerBytes != null && footerBytes.length > 0)
						driver.printText(new String(footerBytes, "UTF-8"));

					driver.close();
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
	};

	@Override
	public void printLine(String text) {

		// Strips every leading and trailing CR and LF, so the only spacing after the line comes
		// from feedLines(2).
		while (text.endsWith("\n") || text.endsWith("\r"))
			text = text.substring(0, text.length() - 1);
		while (text.startsWith("\n") || text.startsWith("\r"))
			text = text.substring(1);

		byte[] prefix = {};
		driver.writeBytes(prefix, prefix.length);

		byte[] data = null;

		try {
			data = text.getBytes("");
			driver.writeBytes(data, data.length);
			driver.feedLines(2);
		} catch (UnsupportedEncodingException e) {
			// do nothing
		}
	}

	@Override
	public void printBarcode(String text) {
		byte[] textBytes = text.getBytes();
		int codetype = 103;
		driver.printBarcode(textBytes, textBytes.length, codetype,
				85, 4, 1, 1);
		// After the barcode, the same text is printed as a readable line centered to getBufferSize
		// (47 columns), followed by two further blank lines.
		printLine(PosUtils.centerText(text, getBufferSize()));
		driver.feedLines(2);
	}

	@Override
	protected boolean canListen() {
		return false;
	}

	@Override
	public int getBufferSize() {
		return 47;
	}

	@Override
	public int getDeviceType() {
		return 32;
	}

	@Override
	public int getModelCode() {
		// no address or localhost reports model 1, any other address model 4
		if (address == null || address.trim().length() < 1
				|| address.equals("localhost"))
			return 1;
		else
			return 4;
	}

	@Override
	public boolean supportsReconnect() {
		return true;
	}

	@Override
	public void onClose() {
		sendPacket("Lane Closed".getBytes(), "".getBytes());
	}

	@Override
	public boolean connect() {
		connected = true;
		// The listener is used without a null check here, so this device must be built with a
		// listener before connect is called.
		listener.onConnectionChanged(this, true);
		return true;
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	@Override
	public void waitBetweenRetries() {
		// An empty printLine still feeds two lines, which moves the paper on before the cut.
		this.printLine("");
		
		driver.cutPaper();
	}

}
