// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// Print settings.
package com.e.a.a.a.b.c;

public class a_2 {
    public void a(int value) {
    }

    public void a(com.e.a.a.a.b.a_2.i mode) {
    }

    public void g(int value) {
    }
}
