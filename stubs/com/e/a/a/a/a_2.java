// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// The manager: keeps what was printed in "printed" and the drawer-open count; a test answers the
// init/scan callbacks through "listener".
package com.e.a.a.a;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    public static a_2 last;
    public final com.e.a.a.a.b.b.a_2 listener;
    public final StringBuilder printed = new StringBuilder();
    public int drawerOpens = 0;
    public int bitmaps = 0;
    public final List<com.e.a.a.a.a.c.a_2> connections = new ArrayList<com.e.a.a.a.a.c.a_2>();

    public a_2(Context context, com.e.a.a.a.b.b.a_2 listener) {
        this.listener = listener;
        last = this;
    }

    public void a(com.e.a.a.a.c.b.a_2 printer) {
    }

    public void a(com.e.a.a.a.c.a.a_2 scanner) {
    }

    public List<com.e.a.a.a.a.c.a_2> f() {
        return connections;
    }

    public void a(com.e.a.a.a.a.c.a_2 connection) {
    }

    public void a(String text) {
        printed.append(text);
    }

    public void c() {
    }

    public void a() {
    }

    public Printer b() {
        return new Printer();
    }

    public Drawer d() {
        return new Drawer();
    }

    public Beeper e() {
        return new Beeper();
    }

    public class Printer {
        public void a(com.e.a.a.a.b.c.a_2 settings) {
        }

        public void a(Bitmap bitmap) {
            bitmaps++;
        }

        public void a(com.e.a.a.a.b.a_2.h type, String code) {
            printed.append("[barcode ").append(code).append("]");
        }
    }

    public class Drawer {
        public void c() {
            drawerOpens++;
        }
    }

    public class Beeper {
        public void a(com.e.a.a.a.b.a_2.j tone) {
        }
    }
}
