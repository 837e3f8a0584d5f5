package com.zenberix.scanditsdk;

import android.content.Context;

/**
 * The portrait picker. It needs a camera that delivers portrait preview frames, which this SDK
 * version has no device list for, so canRunPortraitPicker says no and callers use
 * LegacyPortraitScanditSDKBarcodePicker; when made, it scans as the legacy picker does.
 */
public class ScanditSDKBarcodePicker extends LegacyPortraitScanditSDKBarcodePicker {

    public ScanditSDKBarcodePicker(Context context, String appKey, int cameraFacing) {
        super(context, appKey);
    }

    public static boolean canRunPortraitPicker() {
        return false;
    }
}
