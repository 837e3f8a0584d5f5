/*
 * Paints a barcode into the bitmap held by LinearBarcode. Each content byte is looked up in
 * CodabarCharTable, and the joined strings are drawn by appendWidePattern with a width and gap
 * chosen by size mode. fillRowBits then receives the content bytes as ints.
 */
package com.syderix.encode;

import android.util.SparseArray;

import java.util.Map;

class CodabarWriter extends LinearBarcode {
    CodabarWriter(int rowWidth) {
        super(rowWidth);
    }

    @Override
    public void paint(final byte[] contents, final Printer.BarcodeSize size) {
        if (contents == null) {
            return;
        }
        String code = encodeChars(contents);
        if (code != null) {
            Map<Printer.BarcodeSize, Integer> bitWidthMap = new CodabarWidthMap(this);
            Map<Printer.BarcodeSize, Integer> bitGapMap = new CodabarGapMap(this);
            appendWidePattern(code, bitWidthMap.get(size), bitGapMap.get(size));
            // Bytes are widened to int with their sign kept.
            int[] row = new int[contents.length];
            for (int i = 0; i < contents.length; i++) {
                row[i] = (int) contents[i];
            }
            fillRowBits(row);
        }
    }

    /**
     * Returns null at the first byte absent from the table, so one bad byte leaves the barcode
     * unpainted.
     */
    private static String encodeChars(final byte[] contents) {
        SparseArray<String> table = new CodabarCharTable();
        StringBuilder sb = new StringBuilder();
        for (byte b : contents) {
            String s = table.get(b);
            if (s == null) {
                return null;
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
