// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// A settings value passed to a callback.
package com.e.a.a.a.b.c;

public class c_2 {
}
