// Stand-in for the all-in-one terminal vendor's barcode reader switch (not in the repo): a() toggles
// the built-in reader's laser; scanned codes arrive as keystrokes, so nothing else is here.
package com.elotouch.paypoint.register.barcodereader;

public class BarcodeReader {
    public static int toggles = 0;

    public void a() {
        toggles++;
    }
}
