/*
 * Adapts BarcodeReader to BarcodeReaderApi. Status maps a boolean from the reader onto ENABLED or
 * DISABLED. Listeners are not kept, and the reader is always reported as available.
 */
package com.c.a.hardware;

import android.content.Context;

import com.c.a.api.BarcodeReaderApi;
import com.c.a.status.FeatureState;
import com.elotouch.paypoint.register2.barcodereader.BarcodeReader;

public class BarcodeReaderAdapter implements BarcodeReaderApi {
    BarcodeReader reader;

    public BarcodeReaderAdapter(Context context) {
        reader = new BarcodeReader(context);
    }

    @Override
    public FeatureState getStatus() {
        return reader.c() ? FeatureState.ENABLED : FeatureState.DISABLED;
    }

    @Override
    public void setListener(BarcodeListener listener) {
        // Only the USB scanner will need BarCodeListeners
    }

    @Override
    public void setEnabled(boolean ignored) {
        // The argument has no effect: true and false both make the same single call on reader.
        reader.b();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
