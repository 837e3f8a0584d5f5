/*
 * Single helper that tests whether a long is zero or positive.
 */
package com.obmeren.core;

public class LongChecks {
    public static final boolean isNonNegative(long val) {
        return val >= 0;
    }
}
