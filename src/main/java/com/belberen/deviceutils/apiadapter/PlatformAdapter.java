package com.belberen.deviceutils.apiadapter;

import com.c.a.api.BarcodeReaderApi;
import com.c.a.api.CashDrawerApi;
import com.c.a.api.CustomerDisplayApi;
import com.c.a.api.PrinterApi;
import com.c.platform.PlatformManager;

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
	private final Session session = new Session();
	private boolean active = false;

	PlatformAdapter(PlatformManager manager) {
		this.manager = manager;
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

	public boolean isReady() throws IOException {
		return printer().isReady();
	}

	public void print(String text) throws IOException {
		printer().printText(text);
	}

	/** Prints text as a barcode with its digits below it. */
	public void writeText(String text) throws IOException {
		printer().printBarcode(text, true, 3, 50);
	}

	public void reconnect() throws IOException {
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
