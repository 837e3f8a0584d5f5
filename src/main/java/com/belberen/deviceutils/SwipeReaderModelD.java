/*
 * Uses ScannerDevice's behaviour unchanged, passing every constructor argument through, and only
 * reports device type 20.
 */
package com.belberen.deviceutils;

import android.content.Context;

public class SwipeReaderModelD extends ScannerDevice {
    public SwipeReaderModelD(Context context, String macAddress, PeripheralListener listener, boolean unusedTMP, int unused) {
        super(context, macAddress, listener, unusedTMP, unused);
    }

    @Override
    public int getDeviceType() {
        return 20;
    }
}
