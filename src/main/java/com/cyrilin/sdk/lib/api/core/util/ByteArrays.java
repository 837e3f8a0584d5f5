package com.cyrilin.sdk.lib.api.core.util;

import java.util.Arrays;

/**
 * Utility functions for working with byte arrays.
 */
public final class ByteArrays {

    /**
     * Concatenate arrays of bytes together into a new array.
     *
     * @param array1 first (and possibly only) array to merge
     * @param moreArrays other arrays to merge together
     * @return merged array of bytes
     */
    public static byte[] concat(byte[] array1, byte[]... moreArrays) {
        int totalLength = array1.length;
        for (byte[] array2 : moreArrays) {
            totalLength += array2.length;
        }
        byte[] result = Arrays.copyOf(array1, totalLength);
        int offset = array1.length;
        for (byte[] array2 : moreArrays) {
            System.arraycopy(array2, 0, result, offset, array2.length);
            offset += array2.length;
        }
        return result;
    }

}
