package com.belberen.deviceutils.apiadapter.c;

public class PrinterCommands {
    private static String[] nibbleBits = new String[]{"0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111"};
    public static final byte[] alignLeft = new byte[]{(byte)27, (byte)97, (byte)0 };
    public static final byte[] alignRight = new byte[]{(byte)27, (byte)97, (byte)2 };
    public static final byte[] alignCenter = new byte[]{(byte)27, (byte)97, (byte)1 };
    public static final byte[] boldOff = new byte[]{(byte)27, (byte)69, (byte)0 };

    public PrinterCommands() {
    }

    public static String buildBarcodeCommand(String barcodeData, boolean showHri, int width, int height) {
        StringBuilder sb = new StringBuilder();
        int[] setupCommands = new int[]{29, 119, width, 29, 104, height, 29, 72, showHri?50:48, 29, 107, 4};

        int dataBytes;
        for(dataBytes = 0; dataBytes < setupCommands.length; ++dataBytes) {
            sb.append((char)setupCommands[dataBytes]);
        }

        byte[] barcodeBytes = barcodeData.getBytes();

        for(dataBytes = 0; dataBytes < barcodeBytes.length; ++dataBytes) {
            sb.append((char)barcodeBytes[dataBytes]);
        }

        sb.append('\u0000');
        return sb.toString();
    }
}
