/*
 * Draws an Interleaved 2 of 5 barcode from ASCII digit bytes. paint() prepends '0' to data of odd
 * length, and buildPattern() turns the digits into a string of wide and narrow elements.
 * appendWidePattern() draws that string with the wide and narrow widths for the chosen size, and
 * fillRowBits() then receives the digits.
 */
package com.syderix.encode;

import android.util.SparseArray;

import java.util.Map;

class Interleaved2of5Encoder extends LinearBarcode {

    Interleaved2of5Encoder(int barWidth) {
        super(barWidth);
    }

    private static String buildPattern(byte[] data) {
        SparseArray<String> upper = new UpperPatternTable();
        SparseArray<String> lower = new LowerPatternTable();
        StringBuilder sb = new StringBuilder();
        sb.append("NnNn");
        // data must have even length, which paint() ensures. Each pair interleaves the first
        // digit's UpperPatternTable entry with the second digit's LowerPatternTable entry,
        // character by character, so '1','2' give WnNwNnNnWw.
        for (int i = 0; i < data.length; i += 2)
        {
            String s0 = upper.get(data[i]);
            String s1 = lower.get(data[(i + 1)]);
            if ((s0 == null) || (s1 == null)) {
                return null;
            }
            sb.append(s0.substring(0, 1)).append(s1.substring(0, 1));
            sb.append(s0.substring(1, 2)).append(s1.substring(1, 2));
            sb.append(s0.substring(2, 3)).append(s1.substring(2, 3));
            sb.append(s0.substring(3, 4)).append(s1.substring(3, 4));
            sb.append(s0.substring(4, 5)).append(s1.substring(4, 5));
        }
        sb.append("WnN");
        return sb.toString();
    }

    @Override
    public void paint(byte[] data, Printer.BarcodeSize barcodeSize) {
        if (data == null) {
            return;
        }
        byte[] odddata;
        if (data.length % 2 != 0) {
            odddata = new byte[data.length + 1];
            // 48 is ASCII '0', so "123" becomes "0123".
            odddata[0] = 48;
            System.arraycopy(data, 0, odddata, 1, data.length);
        } else{
        	odddata = data;
        }
        String pattern = buildPattern(odddata);
        if (pattern == null) {
            return;
        }
        Map<Printer.BarcodeSize, Integer> wide = new WideBarMap(this);
        Map<Printer.BarcodeSize, Integer> narrow = new NarrowBarMap(this);

        appendWidePattern(pattern, wide.get(barcodeSize), narrow.get(barcodeSize));
        int[] hri = new int[odddata.length];
        for (int i = 0; i < hri.length; i++) {
            hri[i] = odddata[i];
        }
        fillRowBits(hri);
    }
}
