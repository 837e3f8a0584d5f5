// Stand-in for the all-in-one terminal's customer display API (outside SDK, not in the repo):
// b() clears, a(text) / b(text) set line 1 / line 2, a(on) switches the backlight.
package com.elotouch.paypoint.register2.cfd;

import android.content.Context;

public class CFD {
    private final String[] lines = {"", ""};
    private boolean backlight;

    public CFD(Context context) {
    }

    public void b() {
        lines[0] = "";
        lines[1] = "";
    }

    public void a(String text) {
        lines[0] = text;
    }

    public void b(String text) {
        lines[1] = text;
    }

    public void a(boolean on) {
        backlight = on;
    }
}
