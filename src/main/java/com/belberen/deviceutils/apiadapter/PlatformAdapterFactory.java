package com.belberen.deviceutils.apiadapter;

import android.content.Context;

import com.c.platform.PlatformManager;
import com.c.platform.peripheral.PeripheralInventory;
import com.c.platform.peripheral.PrinterMaker;
import com.syderix.encode.PrinterConnection;

/**
 * Builds the PlatformAdapter for the platform an inventory found.
 */
public class PlatformAdapterFactory {

	private static PlatformAdapterFactory instance;
	private final Context context;

	private PlatformAdapterFactory(Context context) {
		this.context = context;
	}

	public static PlatformAdapterFactory getInstance(Context context) {
		if (instance == null) {
			instance = new PlatformAdapterFactory(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Null when the platform has no peripheral support. Where the platform has no printer API but
	 * the inventory found a Star printer on USB, the adapter prints to it through its connection
	 * (made here, on the main thread, whose handler gets the connection's events).
	 */
	public PlatformAdapter createAdapter(PeripheralInventory inventory) {
		try {
			PlatformManager manager = PlatformManager.getInstance(inventory.getProductInfo().platform, context);
			if (manager == null) {
				return null;
			}
			PrinterConnection starPrinter = null;
			if (manager.getChannel() == null && inventory.getPrinterMaker() == PrinterMaker.STAR) {
				starPrinter = new PrinterConnection(PrinterConnection.ConnectionMode.Standard, "USB:", "", 10000, context);
				starPrinter.connect(null);
			}
			return new PlatformAdapter(manager, starPrinter);
		} catch (Exception e) {
			return null;
		}
	}
}
