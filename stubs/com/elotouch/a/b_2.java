// Stand-in for the all-in-one terminal's external device service (outside SDK, not in the repo).
package com.elotouch.a;

import android.content.Context;

public class b_2 {
    public b_2(Context context, Object listener) {
    }
}
