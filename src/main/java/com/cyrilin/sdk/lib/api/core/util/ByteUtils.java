/*
 * Byte-array helpers: a negated unsigned sum used as a checksum, and a spaced hex dump.
 */
package com.cyrilin.sdk.lib.api.core.util;

/**
 * Utility methods.
 */
public final class ByteUtils {

    public static int twosComplementChecksum(byte[] array) {
        int sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum = sum + (array[i] & 0xFF);
        }
        // Negating makes the low byte of (sum + checksum) zero; bytes {0x01, 0x02} sum to 3 and
        // give -3, whose low byte is 0xFD.
        sum = ~sum + 0x01;
        return sum;
    }

    public static String toHexString(byte[] array) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            final int x = (array[i] & 0xFF);
            // Pads each byte to two lowercase digits, so {0x0A, 0xFF} gives "0a ff " with a
            // trailing space.
            if (x < 0x10) {
                message.append("0");
            }
            message.append(Integer.toHexString(x));
            message.append(" ");
        }
        return message.toString();
    }

}
