/*
 * Widens a byte to the range 0 to 255; for example (byte)0xF0, which is -16, becomes 240.
 */
package com.syderix.encode;

class ByteUtils {

    static int toUnsigned(byte value)
    {
        return value & 0xff;
    }


}
