/*
 * Pairs a scan's barcode result with its ScanDevice.
 */
package com.obmeren.core;

public interface ScanSession {
    public BarcodeResult getResult();

    public ScanDevice getDevice();
}
