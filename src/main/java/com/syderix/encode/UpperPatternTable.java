/*
 * Maps each ASCII digit to five upper-case N and W elements, two of them wide, for the first digit
 * of each pair. The entries match LowerPatternTable apart from case.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class UpperPatternTable extends SparseArray<String> {
    UpperPatternTable() {
        append(48, "NNWWN");
        append(49, "WNNNW");
        append(50, "NWNNW");
        append(51, "WWNNN");
        append(52, "NNWNW");
        append(53, "WNWNN");
        append(54, "NWWNN");
        append(55, "NNNWW");
        append(56, "WNNWN");
        append(57, "NWNWN");
    }
}
