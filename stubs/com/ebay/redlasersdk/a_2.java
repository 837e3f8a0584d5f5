// Stand-in for the outside camera barcode SDK's found-barcode record (not in the repo): a is the
// symbology bit, b the text.
package com.ebay.redlasersdk;

public class a_2 {
    public int a;
    public String b;
}
