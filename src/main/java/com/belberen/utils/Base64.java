/*
 * Converts between bytes and Base64 text using the A–Z, a–z, 0–9, '+', '/' alphabet with '='
 * padding. Both tables are built once in the static block. Encoding looks up base64Chars by 6-bit
 * value, and decoding looks up base64Values by character, where -1 marks a character outside the
 * alphabet.
 */
package com.belberen.utils;

public class Base64
{

    public Base64()
    {
    }

    // one byte more than len * 3 / 4, unless that is a multiple of 16 (from 16 up)
    private static int decodedLength(int block)
    {
        int len = (block * 3) / 4;
        if(len < 16 || len % 16 != 0)
            len++;
        return len;
    }

    public static byte[] decodeString(String s)
    {
        return decode(s.toCharArray());
    }

    public static char[] encode(byte data[])
    {
        return encodeBytes(data, data.length);
    }

    /**
     * Only the first len bytes are encoded. Each 3-byte group becomes 4 characters, and a short
     * last group is filled with zero bits.
     */
    public static char[] encodeBytes(byte bytes[], int len)
    {
        // Number of output characters that carry data; later positions in the last group become
        // '='. For len = 4, oDataLen is 6 and out has 8 slots, so the second group ends in "==".
        int oDataLen = (len * 4 + 2) / 3;
        char out[] = new char[((len + 2) / 3) * 4];
        int oi = 0;
        int ii = 0;
        while(ii < len)
        {
            int b0 = bytes[ii++] & 0xff;
            int b1 = ii < len ? bytes[ii++] & 0xff : 0;
            int b2 = ii < len ? bytes[ii++] & 0xff : 0;
            int n0 = b0 >>> 2;
            int n1 = (b0 & 3) << 4 | b1 >>> 4;
            int n2 = (b1 & 0xf) << 2 | b2 >>> 6;
            int n3 = b2 & 0x3f;
            out[oi++] = base64Chars[n0];
            out[oi++] = base64Chars[n1];
            out[oi] = oi < oDataLen ? base64Chars[n2] : '=';
            oi++;
            out[oi] = oi < oDataLen ? base64Chars[n3] : '=';
            oi++;
        }

        return out;
    }

    public static byte[] decode(char data[])
    {
        int len = data.length;
        // Input whose length is not divisible by 4, such as unpadded text, is rejected before any
        // work is done.
        if(len % 4 != 0)
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        // Trailing '=' characters are stripped so that len counts only data characters.
        for(; len > 0 && data[len - 1] == '='; len--);
        int target = decodedLength(len);
        byte out[] = new byte[target];
        int oi = 0;
        int ii = 0;
        while(ii < len)
        {
            char c0 = data[ii++];
            char c1 = data[ii++];
            // Missing characters in the last group read as 'A', whose value is 0, so they add no
            // bits.
            char c2 = ii < len ? data[ii++] : 'A';
            char c3 = ii < len ? data[ii++] : 'A';
            // This check runs before indexing because base64Values has only 128 entries, and a
            // larger char would fall outside the array.
            if(c0 > '\177' || c1 > '\177' || c2 > '\177' || c3 > '\177')
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            int b0 = base64Values[c0];
            int b1 = base64Values[c1];
            int b2 = base64Values[c2];
            int b3 = base64Values[c3];
            if(b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            int o0 = b0 << 2 | b1 >>> 4;
            int o1 = (b1 & 0xf) << 4 | b2 >>> 2;
            int o2 = (b2 & 3) << 6 | b3;
            out[oi++] = (byte)o0;
            // The first byte of each group is always written. The second and third are written
            // only while out still has room, which is how a short last group is trimmed.
            if(oi < target)
                out[oi++] = (byte)o1;
            if(oi < target)
                out[oi++] = (byte)o2;
        }

        return out;
    }

    private static char base64Chars[];
    private static byte base64Values[];

    static 
    {
        base64Chars = new char[64];
        char c = '\0';
        for(char i = 'A'; i <= 'Z'; i++)
            base64Chars[c++] = i;

        for(char i = 'a'; i <= 'z'; i++)
            base64Chars[c++] = i;

        for(char i = '0'; i <= '9'; i++)
            base64Chars[c++] = i;

        base64Chars[c++] = '+';
        base64Chars[c++] = '/';
        // Every ASCII code starts at -1, then the 64 alphabet characters get their index, for
        // example 'A' gets 0 and '/' gets 63.
        base64Values = new byte[128];
        for(int i = 0; i < base64Values.length; i++)
            base64Values[i] = -1;

        for(int i = 0; i < 64; i++)
            base64Values[base64Chars[i]] = (byte)i;

    }
}
