/*
 * Maps each ASCII digit to a seven-module right-half code. Each code is the bitwise complement of
 * LeftOddCodeTable's code, so '0' gives 1110010 against 0001101.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class RightCodeTable extends SparseArray<String> {
    RightCodeTable() {
        append(48, "1110010");
        append(49, "1100110");
        append(50, "1101100");
        append(51, "1000010");
        append(52, "1011100");
        append(53, "1001110");
        append(54, "1010000");
        append(55, "1000100");
        append(56, "1001000");
        append(57, "1110100");
    }
}
