package com.belberen.deviceutils;

import com.belberen.utils.HexDump;

import java.util.Arrays;

public class FrameCodec
{
    private static byte[] buffer = new byte[1024];
    private static int bufferLength = 0;
    private static int totalBytes = 0;

    public static boolean appendTrackChunk(byte[] data)
    {
        int start = 0;
        int end = 0;
        boolean isEnd = false;
        end = data.length - 1;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == (byte) 0xc0)
            {
                start = i;
            }
            if (data[i] == (byte) 0xc1)
            {
                end = i;
                isEnd = true;
                break;
            }
        }
        int count = end - start + 1;
        if (count > buffer.length - bufferLength)
        {
            buffer = Arrays.copyOf(buffer, bufferLength + count);
        }
        System.arraycopy(data, start, buffer, bufferLength, count);
        bufferLength = count;
        totalBytes += bufferLength;
        return isEnd;
    }

    public static byte[] getBlankFrame(int keyIndex)
    {
        return null;
    }

    private static boolean hasBytes(byte[] data, int offset, int count)
    {
        return offset >= 0 && count >= 0 && offset <= data.length && count <= data.length - offset;
    }

    public static byte[] decryptTrack(byte[] payload, String serialNumber, int keyIndex, String serverSerialNumber, int deviceType)
    {

        SerialFrame frameManager;
        if (payload == null)
        {
            payload = getBlankFrame(deviceType);
        }
        frameManager = SerialFrame.createFrame(payload, serialNumber, keyIndex, serverSerialNumber);
        return frameManager == null ? null : SerialFrame.escape(frameManager.getFrame(), 0, frameManager.getFrame().length);
    }

    public static String parseTrackData(byte[] trackData)
    {

        String value = null;
        if (appendTrackChunk(trackData))
        {
            byte[] data = decodeFrame(trackData);
            if (data != null && trackData.length > 1)
            {
                if (trackData[1] == (byte) 0x48)
                {
                    int length = data.length;
                    StringBuffer parseString = new StringBuffer();
                    int i = 0;
                    byte[] payload;
                    parseString.append("0");
                    parseString.append(String.format("", 2));
                    parseString.append(String.format("", 2));
                    boolean complete = true;
                    // entries: a tag byte, a 4-digit decimal length, then the value
                    while (i < length)
                    {
                        byte tag = data[i++];
                        int tagLength = 0;
                        if (!hasBytes(data, i, 4))
                        {
                            complete = false;
                            break;
                        }
                        payload = new byte[4];
                        System.arraycopy(data, i, payload, 0, 4);
                        String temp = new String(payload);
                        try
                        {
                            tagLength = Integer.parseInt(temp);
                        }
                        catch (NumberFormatException e)
                        {
                            complete = false;
                            break;
                        }
                        i += 4;
                        if (!hasBytes(data, i, tagLength))
                        {
                            complete = false;
                            break;
                        }
                        payload = new byte[tagLength];
                        System.arraycopy(data, i, payload, 0, tagLength);
                        i += tagLength;
                        parseString.append(new String(payload));
                        parseString.append(String.format("", 2));
                    }
                    parseString.append(String.format("", 2));
                    parseString.append(String.format("", 2));
                    if (complete)
                    {
                        value = parseString.toString();
                    }
                }
                else if (trackData[1] == (byte) 0x90)
                {
                    int length = data.length;
                    StringBuffer parseString = new StringBuffer();
                    int i = 0;
                    byte[] payload;
                    parseString.append("1");
                    parseString.append(String.format("", 2));
                    boolean complete = hasBytes(data, 0, 13);
                    if (complete)
                    {
                        payload = new byte[10];
                        System.arraycopy(data, 3, payload, 0, 10);
                        String temp = HexDump.bytesToHex(payload.length, payload);
                        parseString.append(temp);
                        parseString.append(String.format("", 2));

                        i += 13;
                        int stringLen = 0;
                        // three length-prefixed fields, each appended as hex
                        for (int j = 1; j <= 3; j++)
                        {
                            if (!hasBytes(data, i, 1))
                            {
                                complete = false;
                                break;
                            }
                            stringLen = data[i];
                            if (!hasBytes(data, i + 1, stringLen))
                            {
                                complete = false;
                                break;
                            }
                            payload = new byte[stringLen];
                            i++;
                            System.arraycopy(data, i, payload, 0, stringLen);
                            i += stringLen;
                            temp = HexDump.bytesToHex(payload.length, payload);
                            parseString.append(temp);
                            parseString.append(String.format("", 2));
                        }

                        if (complete && hasBytes(data, i, 4 + 26 + 4))
                        {
                            payload = new byte[4];
                            System.arraycopy(data, i, payload, 0, 4);
                            i += 4;
                            parseString.append(new String(payload));
                            parseString.append(String.format("", 2));

                            payload = new byte[26];
                            System.arraycopy(data, i, payload, 0, 26);
                            i += 26;
                            temp = new String(payload).replace("\u005e", "");
                            parseString.append(temp);
                            parseString.append(String.format("", 2));

                            // the two 2-byte halves are swapped
                            byte[] statusBuffer = new byte[4];
                            System.arraycopy(data, i + 2, statusBuffer, 0, 2);
                            System.arraycopy(data, i, statusBuffer, 2, 2);
                            temp = new String(statusBuffer);
                            parseString.append(temp);

                            value = parseString.toString();
                        }
                    }
                }
            }
            buffer = new byte[1024];
            bufferLength = 0;
            totalBytes = 0;
        }
        return value;
    }

    static public byte[] decodeFrame(byte[] payload)
    {
        SerialFrame frame = new SerialFrame();
        byte[] escapedPayload = SerialFrame.unescape(payload, 0, payload.length);
        byte escapedBuffer[] = escapedPayload;
        if (escapedBuffer.length == 0)
        {
            return null;
        }
        int offset = 0;
        int length = escapedBuffer.length;
        if (escapedBuffer[0] == (byte) 0xc0)
        {
            offset = 1;
            length--;
        }
        if (escapedPayload[escapedPayload.length - 1] == (byte) 0xc1)
        {
            length--;
        }
        byte[] data = new byte[length];
        System.arraycopy(escapedBuffer, offset, data, 0, data.length);
        return frame.parse(data, 0, data.length) ? frame.getData() : null;
    }
}
