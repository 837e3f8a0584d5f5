/*
 * Builds a SparseArray with one string for each int key from 0x00 through 0x2F, 48 entries in all,
 * filled in the constructor so every instance starts complete.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class EmptyStringMap extends SparseArray<String> {
    EmptyStringMap() {
        // Keys go in ascending order because SparseArray.append takes its fast path only when the
        // key is larger than every key already present; out of order it falls back to a sorted
        // insert, which is still correct but slower.
        append(0x00, "");
        append(0x01, "");
        append(0x02, "");
        append(0x03, "");
        append(0x04, "");
        append(0x05, "");
        append(0x06, "");
        append(0x07, "");
        append(0x08, "");
        append(0x09, "");
        append(0x0A, "");
        append(0x0B, "");
        append(0x0C, "");
        append(0x0D, "");
        append(0x0E, "");
        append(0x0F, "");
        append(0x10, "");
        append(0x11, "");
        append(0x12, "");
        append(0x13, "");
        append(0x14, "");
        append(0x15, "");
        append(0x16, "");
        append(0x17, "");
        append(0x18, "");
        append(0x19, "");
        append(0x1A, "");
        append(0x1B, "");
        append(0x1C, "");
        append(0x1D, "");
        append(0x1E, "");
        append(0x1F, "");
        append(0x20, "");
        append(0x21, "");
        append(0x22, "");
        append(0x23, "");
        append(0x24, "");
        append(0x25, "");
        append(0x26, "");
        append(0x27, "");
        append(0x28, "");
        append(0x29, "");
        append(0x2A, "");
        append(0x2B, "");
        append(0x2C, "");
        append(0x2D, "");
        append(0x2E, "");
        append(0x2F, "");
    }
}
