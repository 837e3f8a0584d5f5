/*
 * Maps each ASCII digit to a seven-module odd-parity left code, used where the parity bit is 0 and
 * for every digit whose parity entry is 0.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class LeftOddCodeTable extends SparseArray<String> {
    LeftOddCodeTable() {
        append(48, "0001101");
        append(49, "0011001");
        append(50, "0010011");
        append(51, "0111101");
        append(52, "0100011");
        append(53, "0110001");
        append(54, "0101111");
        append(55, "0111011");
        append(56, "0110111");
        append(57, "0001011");
    }
}
