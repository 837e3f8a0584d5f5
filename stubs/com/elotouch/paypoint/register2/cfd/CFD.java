// Stand-in for the all-in-one terminal's customer display API (outside SDK, not in the repo):
// b() clears, a(text) / b(text) set line 1 / line 2, a(on) switches the backlight; shown(n) is
// what line n shows (the terminal has one display).
package com.elotouch.paypoint.register2.cfd;

import android.content.Context;

public class CFD {
    private static final String[] lines = {"", ""};
    private boolean backlight;

    public CFD(Context context) {
    }

    public void b() {
        show(1, "");
        show(2, "");
    }

    public void a(String text) {
        show(1, text);
    }

    public void b(String text) {
        show(2, text);
    }

    private static synchronized void show(int line, String text) {
        lines[line - 1] = text;
    }

    public static synchronized String shown(int line) {
        return lines[line - 1];
    }

    public void a(boolean on) {
        backlight = on;
    }
}
