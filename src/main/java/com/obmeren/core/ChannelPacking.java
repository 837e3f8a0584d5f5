/*
 * Builds int constants that hold an index 0..6 in the low bits and a second value, 0 or 3, shifted
 * to bit 16 and up.
 */
package com.obmeren.core;

public class ChannelPacking {
    public static final int flagsA = lowBits(0) | toHighBits(0);
    public static final int flagsB = lowBits(1) | toHighBits(3);
    public static final int flagsC = lowBits(2) | toHighBits(3);
    public static final int flagsD = lowBits(3) | toHighBits(3);
    public static final int flagsE = lowBits(4) | toHighBits(3);
    public static final int flagsF = lowBits(5) | toHighBits(0);
    public static final int flagsG = lowBits(6) | toHighBits(3);


    public static final int lowBits(int flags) {
        return flags;
    }

    public static final int toHighBits(int i) {
        return i << 16;
    }

    public static final int fromHighBits(int val) {
        // Reads back the high part: fromHighBits(flagsB) is 3 and fromHighBits(flagsF) is 0.
        return 255 & val >> 16;
    }
}
