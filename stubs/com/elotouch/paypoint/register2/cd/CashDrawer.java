// Stand-in for the all-in-one terminal's cash drawer API (outside SDK, not in the repo): b()
// opens the drawer; it counts the openings.
package com.elotouch.paypoint.register2.cd;

import android.content.Context;

public class CashDrawer {
    public static int openings;

    public CashDrawer(Context context) {
    }

    public void b() {
        openings++;
    }
}
