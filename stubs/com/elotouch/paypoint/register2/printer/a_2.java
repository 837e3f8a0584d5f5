// Stand-in for the all-in-one terminal's printer status helper (outside SDK, not in the repo):
// a(out, in) asks the printer whether it is ready; the stand-in printer always is.
package com.elotouch.paypoint.register2.printer;

import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {
    public a_2(SerialPort port) {
    }

    public boolean a(OutputStream out, InputStream in) {
        return true;
    }
}
