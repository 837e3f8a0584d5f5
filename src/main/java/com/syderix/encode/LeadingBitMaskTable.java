/*
 * Maps n from 1 to 15 to an int with only its top n bits set; for example 3 gives 0xe0000000. Any
 * other key gets SparseIntArray's default of 0. The instance initializer fills the table before
 * the constructor stores barcode.
 */
package com.syderix.encode;

import android.util.SparseIntArray;

class LeadingBitMaskTable extends SparseIntArray {
    final LinearBarcode barcode;
    {
        put(1, 0x80000000);
        put(2, 0xc0000000);
        put(3, 0xe0000000);
        put(4, 0xf0000000);
        put(5, 0xf8000000);
        put(6, 0xfc000000);
        put(7, 0xfe000000);
        put(8, 0xff000000);
        put(9, 0xff800000);
        put(10, 0xffc00000);
        put(11, 0xffe00000);
        put(12, 0xfff00000);
        put(13, 0xfff80000);
        put(14, 0xfffc0000);
        put(15, 0xfffe0000);
    }

    LeadingBitMaskTable(LinearBarcode barcode) {
        super();
        this.barcode = barcode;
    }
}
