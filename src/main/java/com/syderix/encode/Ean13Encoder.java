/*
 * Draws an EAN-13 barcode from ASCII digit bytes. paint() keeps the first 12 digits and computes
 * the 13th with CheckDigitCalculator. buildPattern() turns the 13 digits into 95 modules, guards
 * included, with '1' for a bar and '0' for a space. appendPattern() draws that string with the
 * module width that ModuleWidthMap gives for the size, and fillRowBits() then receives the digits.
 */
package com.syderix.encode;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Map;

class Ean13Encoder extends LinearBarcode {

    Ean13Encoder(int barWidth) {
        super(barWidth);
    }

    /**
     * The first digit is never drawn. Its FirstDigitParityTable entry, read from bit 5 down, picks
     * the odd or even table for each of digits 2 to 7. A digit absent from a table yields null.
     */
    private static String buildPattern(byte[] data) {
        SparseIntArray firstParity = new FirstDigitParityTable();
        SparseArray<String> leftOdd = new LeftOddCodeTable();
        SparseArray<String> leftEven = new LeftEvenCodeTable();
        SparseArray<String> right = new RightCodeTable();
        StringBuilder sb = new StringBuilder();
        sb.append("101");
        int parityofNum = firstParity.get(data[0]);
        for (int c = 1; c < 7; c++) {
            String s;
            if ((parityofNum & 0x20) == 0) {
                s = leftOdd.get(data[c]);
            } else {
                s = leftEven.get(data[c]);
            }
            if (s == null) {
                return null;
            }
            sb.append(s);

            parityofNum <<= 1;
        }
        sb.append("01010");
        for (int c = 7; c < 13; c++) {
            String s = right.get(data[c]);
            if (s == null) {
                return null;
            }
            sb.append(s);
        }
        sb.append("101");
        return sb.toString();
    }

    @Override
    public void paint(byte[] data, Printer.BarcodeSize barcodeSize) {
        if ((data == null) || ((data.length != 12) && (data.length != 13))) {
            return;
        }
        byte[] odddata = new byte[13];
        System.arraycopy(data, 0, odddata, 0, 12);
        // A 13th digit passed in is replaced by the computed one.
        odddata[12] = CheckDigitCalculator.computeCheckDigit(data, 12);
        String pattern = buildPattern(odddata);
        if (pattern == null) {
            return;
        }
        Map<Printer.BarcodeSize, Integer> map = new ModuleWidthMap(this);

        appendPattern(pattern, map.get(barcodeSize));
        int[] hri = new int[odddata.length];
        for (int i = 0; i < hri.length; i++) {
            hri[i] = odddata[i];
        }
        fillRowBits(hri);
    }
}
