// Stand-in for the outside camera barcode SDK's scan activity base (not in the repo). It finds no
// barcodes, so a(Map) is never called; the torch is reported absent.
package com.ebay.redlasersdk;

import android.app.Activity;

import java.util.Map;

public abstract class b_2 extends Activity {
    /** The SDK's licence / orientation string of the subclass. */
    public abstract String a();

    /** Called with the scan results under "FoundBarcodes". */
    protected abstract void a(Map<String, Object> results);

    /** Stops the scan session. */
    protected void c() {
    }

    /** Whether the torch is on. */
    protected boolean d() {
        return false;
    }

    /** Switches the torch. */
    protected void a(boolean on) {
    }

    /** Whether the device has a torch. */
    protected boolean e() {
        return false;
    }
}
