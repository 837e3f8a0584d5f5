/*
 * Implements CashDrawerApi by building a CashDrawer from the context at construction and
 * forwarding openDrawer to one call on it.
 */
package com.c.a.hardware;

import android.content.Context;

import com.c.a.api.CashDrawerApi;
import com.elotouch.paypoint.register2.cd.CashDrawer;

public class CashDrawerAdapter implements CashDrawerApi {
    private CashDrawer drawer;

    public CashDrawerAdapter(Context context) {
        drawer = new CashDrawer(context);
    }

    @Override
    public void openDrawer() {
        drawer.b();
    }
}
