/*
 * Implements CustomerDisplayApi over a CFD built from the context, forwarding each call to a
 * single CFD method.
 */
package com.c.a.hardware;

import android.content.Context;

import com.c.a.api.CustomerDisplayApi;
import com.elotouch.paypoint.register2.cfd.CFD;

public class CustomerDisplayAdapter implements CustomerDisplayApi {
    private CFD display;

    public CustomerDisplayAdapter(Context context) {
        this.display = new CFD(context);
    }

    @Override
    public void clearDisplay() {
        display.b();
    }

    @Override
    public void writeLine(int line, String text) {
        // Lines are numbered from 1, and only 1 and 2 reach the display, so writeLine(0, "x") or
        // writeLine(3, "x") is silently dropped.
        if (line == 1) {
            display.a(text);
        }
        else if (line == 2) {
            display.b(text);
        }

        // Do nothing if other line is written
    }

    @Override
    public void setBacklight(boolean isEnabled) {
        display.a(isEnabled);
    }
}
