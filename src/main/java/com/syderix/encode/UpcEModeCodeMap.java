/*
 * Same size-to-code table as the UPC-A map: Mode1 to Mode5 give 2 to 6, and Mode6 to Mode9 give 1.
 * A size absent from the map looks up null.
 */
package com.syderix.encode;

import java.util.HashMap;

class UpcEModeCodeMap extends HashMap<Printer.BarcodeSize, Integer> {

	final UpcEBarcodeParser owner;

	UpcEModeCodeMap(final UpcEBarcodeParser owner) {
		super();
		this.owner = owner;

		put(Printer.BarcodeSize.Mode1, 2);
		put(Printer.BarcodeSize.Mode2, 3);
		put(Printer.BarcodeSize.Mode3, 4);
		put(Printer.BarcodeSize.Mode4, 5);
		put(Printer.BarcodeSize.Mode5, 6);
		put(Printer.BarcodeSize.Mode6, 1);
		put(Printer.BarcodeSize.Mode7, 1);
		put(Printer.BarcodeSize.Mode8, 1);
		put(Printer.BarcodeSize.Mode9, 1);
	}
}
