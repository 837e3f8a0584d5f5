// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// The SDK's constant enums, with only the constants PowaPosPrinter names.
package com.e.a.a.a.b;

public class a_2 {
    public enum a_3 {}
    public enum b_2 {}
    public enum c_2 { SUCCESSFUL }
    public enum h { JAN_EAN_13 }
    public enum i { AUTOMATIC }
    public enum j { SHORT_2_BEEP_HIGH }
    public enum k {}
    public enum l {}
    public enum m {}
}
