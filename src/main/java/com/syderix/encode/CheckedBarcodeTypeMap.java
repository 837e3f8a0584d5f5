package com.syderix.encode;

/** The checked barcode commands use the same table as the GS ones. */
final class CheckedBarcodeTypeMap extends GsBarcodeTypeMap {
}
