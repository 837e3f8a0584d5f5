/*
 * Maps each ASCII digit to six parity bits read from bit 5 down, where 1 selects the even table;
 * for example '1' maps to 11, which is binary 001011.
 */
package com.syderix.encode;

import android.util.SparseIntArray;

final class FirstDigitParityTable extends SparseIntArray {
    FirstDigitParityTable() {
        append(48, 0);
        append(49, 11);
        append(50, 13);
        append(51, 14);
        append(52, 19);
        append(53, 25);
        append(54, 28);
        append(55, 21);
        append(56, 22);
        append(57, 26);
    }
}
