package com.belberen.utils;

public class HexDump
{

    public HexDump()
    {
    }

    /**
     * Writes two uppercase hex digits per byte, with no separator, for the first length bytes. The
     * mask after the shift keeps a negative byte's high digit in 0-15. If length runs past data,
     * each failing byte is printed and skipped.
     */
    public static String bytesToHex(int length, byte data[])
    {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < length; i++)
            try
            {
                char first = "0123456789ABCDEF".charAt(data[i] >> 4 & 0xf);
                char second = "0123456789ABCDEF".charAt(data[i] & 0xf);
                buf.append(String.format("%c%c", new Object[] {
                    Character.valueOf(first), Character.valueOf(second)
                }));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        return new String(buf);
    }

    public static String dump(String header, byte bytes[])
    {
        return dumpRange(header, bytes, 0, bytes.length, true);
    }

    public static String dumpRange(String header, byte bytes[], int start, int end, boolean includeBreaks)
    {
        StringBuffer msg = new StringBuffer();
        msg.append(header);
        // The loop runs from start to end + start, so end acts as a count. Breaks depend on the
        // absolute index, not the offset from start.
        for(int i = start + 0; i < end + start; i++)
        {
            if(i % 16 == 0)
            {
                if(includeBreaks)
                    msg.append("\n");
            } else
            if(i % 8 == 0 && includeBreaks)
                msg.append("   ");
            // Maps a signed byte to 0-255 to index hexStrings. For example, -1 becomes 255, which
            // gives "ff ".
            int value = bytes[i] >= 0 ? bytes[i] : bytes[i] + 256;
            msg.append(hexStrings[value]);
        }

        return msg.toString();
    }

    private static String hexStrings[];

    static 
    {
        hexStrings = new String[256];
        int i = 0;
        do
        {
            if(i >= 16)
                break;
            hexStrings[i] = "0" + Integer.toHexString(i) + " ";
            i++;
        } while(true);
        while(i < 256) 
        {
            hexStrings[i] = Integer.toHexString(i) + " ";
            i++;
        }
    }
}
