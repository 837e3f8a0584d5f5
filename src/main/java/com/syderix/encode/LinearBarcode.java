package com.syderix.encode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * One-dimensional barcode drawn as a row of dots. paint() appends the symbol's modules, left to
 * right; getBits() gives the row packed eight dots a byte, the first dot in the top bit, and
 * getRowBits() the 24-dot-high text line under the bars, in the same row width.
 */
abstract class LinearBarcode {
    /** Text rows under the bars. */
    static final int TEXT_ROWS = 24;

    /** Row width in dots; 0 makes the row as wide as the symbol. */
    private final int rowWidth;
    private final StringBuilder dots = new StringBuilder();
    private byte[] rowBits;

    LinearBarcode(int rowWidth) {
        this.rowWidth = rowWidth;
    }

    public abstract void paint(byte[] data, Printer.BarcodeSize barcodeSize);

    /** '1' is a bar module, '0' a space, each moduleWidth dots wide. */
    void appendPattern(String pattern, int moduleWidth) {
        for (int i = 0; i < pattern.length(); i++) {
            char dot = pattern.charAt(i) == '1' ? '1' : '0';
            for (int w = 0; w < moduleWidth; w++) {
                dots.append(dot);
            }
        }
    }

    /** Upper case is a bar, lower case a space; W/w is wide dots wide, N/n narrow dots wide. */
    void appendWidePattern(String pattern, int wide, int narrow) {
        for (int i = 0; i < pattern.length(); i++) {
            char element = pattern.charAt(i);
            char dot = Character.isUpperCase(element) ? '1' : '0';
            int width = Character.toLowerCase(element) == 'w' ? wide : narrow;
            for (int w = 0; w < width; w++) {
                dots.append(dot);
            }
        }
    }

    /** Draws the characters (Code 128 markers 129 to 132 left out) centred under the bars. */
    void fillRowBits(int[] chars) {
        int width = getWidth();
        if (chars == null || width == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int c : chars) {
            if (c < 129 || c > 132) {
                text.append((char) (c & 0xff));
            }
        }
        Bitmap image = Bitmap.createBitmap(width, TEXT_ROWS, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_ROWS - 4);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text.toString(), width / 2f, TEXT_ROWS - 4, paint);
        int bytesPerRow = (width + 7) / 8;
        rowBits = new byte[bytesPerRow * TEXT_ROWS];
        for (int y = 0; y < TEXT_ROWS; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.red(image.getPixel(x, y)) < 128) {
                    rowBits[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
    }

    /** The bar row, null when paint() drew nothing. */
    byte[] getBits() {
        if (dots.length() == 0) {
            return null;
        }
        int width = getWidth();
        byte[] bits = new byte[(width + 7) / 8];
        for (int x = 0; x < width && x < dots.length(); x++) {
            if (dots.charAt(x) == '1') {
                bits[x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return bits;
    }

    int getWidth() {
        return rowWidth > 0 ? rowWidth : dots.length();
    }

    byte[] getRowBits() {
        return rowBits;
    }

    static class BarcodeFactory {
        static LinearBarcode create(Printer.BarcodeType barcodeType, int rowWidth) {
            switch (BarcodeTypeSwitchMap.$SwitchMap$com$barcode$encode$Printer$BarcodeType[barcodeType.ordinal()]) {
                case 1:
                    return new UpcABarcodeParser(rowWidth);
                case 2:
                    return new Ean8Writer(rowWidth);
                case 3:
                    return new Ean13Encoder(rowWidth);
                case 4:
                    return new Code39Writer(rowWidth);
                case 5:
                    return new Interleaved2of5Encoder(rowWidth);
                case 6:
                    return new Code128Writer(rowWidth);
                case 7:
                    return new Code93Writer(rowWidth);
                case 8:
                    return new CodabarWriter(rowWidth);
                default:
                    return new UpcEBarcodeParser(rowWidth);
            }
        }
    }
}
