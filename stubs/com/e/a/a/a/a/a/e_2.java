// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// Connection state holder; a_2 is the state.
package com.e.a.a.a.a.a;

public class e_2 {
    public enum a_2 { CONNECTED }
}
