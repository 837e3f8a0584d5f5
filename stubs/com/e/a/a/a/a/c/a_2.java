// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// A connection listed by the manager.
package com.e.a.a.a.a.c;

public class a_2 {
}
