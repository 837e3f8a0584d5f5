package com.belberen.deviceutils.apiadapter;

import com.belberen.deviceutils.apiadapter.d.TextBitmapPrinter;
import com.c.a.api.BarcodeReaderApi;
import com.c.a.api.CashDrawerApi;
import com.c.a.api.CustomerDisplayApi;
import com.c.a.api.PrinterApi;
import com.c.platform.PlatformManager;
import com.f.bluetooth.PrinterBase;
import com.f.bluetooth.PrinterException;
import com.syderix.encode.Printer;
import com.syderix.encode.PrinterConnection;
import com.syderix.encode.c_2;

import java.io.IOException;

/**
 * One all-in-one terminal's built-in printer, cash drawer, customer display and barcode reader,
 * as PayPointPrinter uses them, over the platform's peripheral APIs.
 */
public class PlatformAdapter {

	/** Messages to the platform's own register service; this platform has none, so they are dropped. */
	public static class Session {
		public void send(String message) {
		}
	}

	private final PlatformManager manager;
	/** The Star printer on USB where the platform has no printer API (PAYPOINT_2), else null. */
	private final PrinterConnection starPrinter;
	private final Session session = new Session();
	private boolean active = false;

	PlatformAdapter(PlatformManager manager, PrinterConnection starPrinter) {
		this.manager = manager;
		this.starPrinter = starPrinter;
	}

	public Session getSession() {
		return session;
	}

	/** True when the platform has no barcode API: its reader types into the focused field. */
	public boolean hasNativeBarcode() {
		return manager.getPrinter() == null;
	}

	private PrinterApi printer() throws IOException {
		PrinterApi printer = manager.getChannel();
		if (printer == null) {
			throw new IOException("No printer on this platform");
		}
		return printer;
	}

	/** The Star printer's open port; an IOException until its connection is made. */
	private PrinterBase starPort() throws IOException {
		PrinterBase port = starPrinter.getConnection();
		if (port == null) {
			throw new IOException("Printer not connected");
		}
		return port;
	}

	public boolean isReady() throws IOException {
		if (starPrinter != null) {
			PrinterConnection.PaperState paper = starPrinter.getPaperState();
			return starPrinter.getConnection() != null && (paper == PrinterConnection.PaperState.Ready || paper == PrinterConnection.PaperState.NearEmpty);
		}
		return printer().isReady();
	}

	/** The Star printer gets the text drawn as a raster, so text in any script prints. */
	public void print(String text) throws IOException {
		if (starPrinter != null) {
			writeStar(TextBitmapPrinter.textToRaster(text));
			return;
		}
		printer().printText(text);
	}

	private void writeStar(byte[] raster) throws IOException {
		// The connection's status thread holds this monitor for each exchange with the port.
		synchronized (starPrinter) {
			try {
				starPort().writePort(raster, 0, raster.length);
			} catch (PrinterException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	/** Prints text as a barcode with its digits below it; the Star printer gets it as a raster. */
	public void writeText(String text) throws IOException {
		if (starPrinter != null) {
			Printer star = c_2.a(TextBitmapPrinter.printerType);
			star.reset();
			star.printBarcode(text.getBytes(), Printer.BarcodeType.Code39, Printer.BarcodeSize.Mode1, 50, true);
			star.finish();
			writeStar(star.readBytes());
			return;
		}
		printer().printBarcode(text, true, 3, 50);
	}

	public void reconnect() throws IOException {
		if (starPrinter != null) {
			starPort();
			return;
		}
		printer();
	}

	/** Opens the cash drawer. */
	public void close() {
		manager.getDisplay().openDrawer();
	}

	public void setEnabled(boolean enabled) {
		manager.getReader().setBacklight(enabled);
	}

	public void refresh() {
		manager.getReader().clearDisplay();
	}

	public void setText(int line, String text) {
		manager.getReader().writeLine(line, text);
	}

	public void setDataListener(BarcodeReaderApi.BarcodeListener listener) {
		manager.getPrinter().setListener(listener);
	}

	public void setActive(boolean active) {
		manager.getPrinter().setEnabled(active);
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}
}
