/*
 * Lookup of the 24 byte values that CodabarWriter.encodeChars accepts, each mapped to the string
 * appended for it. For any byte not listed, get returns null and the whole contents are rejected.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class CodabarCharTable extends SparseArray<String> {
    CodabarCharTable() {
        append(36, "");
        append(43, "");
        append(45, "");
        append(46, "");
        append(47, "");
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
        append(58, "");
        append(65, "");
        append(66, "");
        append(67, "");
        append(68, "");
        append(97, "");
        append(98, "");
        append(99, "");
        append(100, "");
    }
}
