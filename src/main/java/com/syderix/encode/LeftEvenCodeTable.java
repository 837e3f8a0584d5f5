/*
 * Maps each ASCII digit to a seven-module even-parity left code, used where the parity bit is 1.
 * Each code is the RightCodeTable code reversed.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class LeftEvenCodeTable extends SparseArray<String> {
    LeftEvenCodeTable() {
        append(48, "0100111");
        append(49, "0110011");
        append(50, "0011011");
        append(51, "0100001");
        append(52, "0011101");
        append(53, "0111001");
        append(54, "0000101");
        append(55, "0010001");
        append(56, "0001001");
        append(57, "0010111");
    }
}
