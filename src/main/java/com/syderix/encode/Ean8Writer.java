/*
 * Paints an eight-digit barcode. The first seven content bytes are kept and an eighth is computed
 * by CheckDigitCalculator. The left four bytes are looked up in LeftDigitTable and the right four
 * in RightDigitTable, and the results are framed by fixed 101 and 01010 separators. appendPattern
 * draws that bit string at a width chosen by size mode, and fillRowBits receives the eight bytes
 * as ints.
 */
package com.syderix.encode;

import android.util.SparseArray;

import java.util.Map;

class Ean8Writer extends LinearBarcode {
    Ean8Writer(int rowWidth) {
        super(rowWidth);
    }

    @Override
    public void paint(final byte[] contents, final Printer.BarcodeSize size) {
        // Seven or eight bytes are accepted, but an eighth byte is always replaced by the computed
        // check digit.
        if (contents == null || (contents.length != 7 && contents.length != 8)) {
            return;
        }
        byte[] fullContents = new byte[8];
        System.arraycopy(contents, 0, fullContents, 0, 7);
        fullContents[7] = CheckDigitCalculator.computeCheckDigit(contents, 7);
        String code = encodeBits(fullContents);
        if (code != null) {
            Map<Printer.BarcodeSize, Integer> barWidthMap = new Ean8WidthMap(this);
            appendPattern(code, barWidthMap.get(size));
            int[] row = new int[fullContents.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = (int) fullContents[i];
            }
            fillRowBits(row);
        }
    }

    /**
     * Builds 101, four left-table strings, 01010, four right-table strings, 101. Returns null if
     * any byte is not a key of its table.
     */
    private static String encodeBits(final byte[] barcode) {
        SparseArray<String> left = new LeftDigitTable();
        SparseArray<String> right = new RightDigitTable();
        StringBuilder sb = new StringBuilder();
        sb.append("101");
        int i;
        for (i = 0; i < 4; i++) {
            String s = left.get(barcode[i]);
            if (s == null) {
                return null;
            }
            sb.append(s);
        }
        sb.append("01010");
        for (i = 4; i < 8; i++) {
            String s = right.get(barcode[i]);
            if (s == null) {
                return null;
            }
            sb.append(s);
        }
        sb.append("101");
        return sb.toString();
    }
}
