// Stand-in for the all-in-one terminal's built-in barcode reader API (outside SDK, not in the
// repo): b() toggles the reader on or off, c() tells whether it is on.
package com.elotouch.paypoint.register2.barcodereader;

import android.content.Context;

public class BarcodeReader {
    private boolean on;

    public BarcodeReader(Context context) {
    }

    public void b() {
        on = !on;
    }

    public boolean c() {
        return on;
    }
}
