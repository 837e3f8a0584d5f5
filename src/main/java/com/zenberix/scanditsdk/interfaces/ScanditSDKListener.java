package com.zenberix.scanditsdk.interfaces;

/**
 * Receives what the scan screen's overlay reports. The overlay calls these by name through
 * reflection, so they must stay public.
 */
public interface ScanditSDKListener {
    void didScanBarcode(String barcode, String symbology);

    void didCancel();

    void didManualSearch(String text);
}
