/*
 * BarcodeReaderAdapter variant whose status is always UNKNOWN and whose setEnabled does nothing.
 * It still builds the inherited reader and inherits setListener and isAvailable.
 */
package com.c.a.device;

import android.content.Context;

import com.c.a.hardware.BarcodeReaderAdapter;
import com.c.a.status.FeatureState;

public class StubBarcodeReader extends BarcodeReaderAdapter {
    public StubBarcodeReader(Context context) {
        super(context);
    }

    @Override
    public FeatureState getStatus() {
        return FeatureState.UNKNOWN;
    }

    @Override
    public void setEnabled(boolean b) {}
}
