/*
 * Adds nothing of its own; all behaviour and the constructor come from UsbBarcodeReaderImpl.
 */
package com.c.a.device;

import android.content.Context;

import com.c.a.barcode.UsbBarcodeReaderImpl;

public class UsbBarcodeReader extends UsbBarcodeReaderImpl {
    public UsbBarcodeReader(Context context) {
        super(context);
    }
}
