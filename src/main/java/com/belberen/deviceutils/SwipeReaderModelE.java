/*
 * Uses ScannerDevice's behaviour unchanged, passing every constructor argument through, and only
 * reports device type 19.
 */
package com.belberen.deviceutils;

import android.content.Context;

public class SwipeReaderModelE extends ScannerDevice {
    public SwipeReaderModelE(Context context, String macAddress, PeripheralListener listener, boolean unusedTMP, int unused) {
        super(context, macAddress, listener, unusedTMP, unused);
    }

    @Override
    public int getDeviceType() {
        return 19;
    }
}
