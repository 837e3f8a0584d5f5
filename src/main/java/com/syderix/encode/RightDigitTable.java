/*
 * Lookup for the last four bytes in Ean8Writer.encodeBits; keys run 48 to 57, and any other byte
 * yields null.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class RightDigitTable extends SparseArray<String> {
    RightDigitTable() {
        append(48, "");
        append(49, "");
        append(50, "");
        append(51, "");
        append(52, "");
        append(53, "");
        append(54, "");
        append(55, "");
        append(56, "");
        append(57, "");
    }
}
