// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// The printer unit handed to the manager.
package com.e.a.a.a.c.b;

import android.content.Context;

public class a_2 {
    public a_2(Context context) {
    }
}
