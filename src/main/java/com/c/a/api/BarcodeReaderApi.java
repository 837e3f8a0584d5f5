/*
 * Barcode reader contract: status, an enable switch, an availability check, and a nested listener
 * that receives the raw scanned bytes.
 */
package com.c.a.api;

import com.c.a.status.FeatureState;

public interface BarcodeReaderApi {
    public FeatureState getStatus();
    public void setListener(BarcodeListener listener);
    public void setEnabled(boolean b);
    public boolean isAvailable();

    public interface BarcodeListener {
        public void onBarcodeRead(byte[] data);
    }
}
