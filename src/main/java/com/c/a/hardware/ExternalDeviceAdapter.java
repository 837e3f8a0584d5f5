/*
 * Builds a b_2 from the context with a null second argument at construction and holds it; the
 * marker interface asks for no methods.
 */
package com.c.a.hardware;

import android.content.Context;

import com.c.a.api.DeviceMarkerApi;
import com.elotouch.a.b_2;

public class ExternalDeviceAdapter implements DeviceMarkerApi {
    private Context context;
    private String tag = ExternalDeviceAdapter.class.getSimpleName();
    private b_2 device = null;

    public ExternalDeviceAdapter(Context context) {
        this.context = context;
        device = new b_2(context, null);
    }
}
