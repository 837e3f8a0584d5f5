/*
 * Maps each ASCII digit to five lower-case n and w elements, two of them wide. These are used for
 * the second digit of each pair.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class LowerPatternTable extends SparseArray<String> {
    LowerPatternTable() {
        append(48, "nnwwn");
        append(49, "wnnnw");
        append(50, "nwnnw");
        append(51, "wwnnn");
        append(52, "nnwnw");
        append(53, "wnwnn");
        append(54, "nwwnn");
        append(55, "nnnww");
        append(56, "wnnwn");
        append(57, "nwnwn");
    }
}
