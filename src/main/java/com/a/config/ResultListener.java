package com.a.config;

/**
 * Receives each barcode the scan screen reads: its text and symbology code.
 */
public interface ResultListener {
    void onResult(String barcode, byte symbology);
}
