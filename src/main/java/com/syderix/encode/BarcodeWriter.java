/*
 * Turns barcode contents into printer command byte arrays and appends them to a list the caller
 * owns. There are three output forms: a six-byte header followed by data; settings and type
 * commands each led by byte 29, followed by data; or a bitmap painted by a LinearBarcode and sent
 * as raster rows. Code128 input uses a brace-escaped language that encodeCode128 and
 * encodeCode128Alt walk with a CodeSet state machine, while encodeCode93 only escapes bytes. A
 * null from an encoder means rejected input, and the data and its type header are then left out.
 * Null contents add nothing, and the class keeps no state between calls.
 */
package com.syderix.encode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class BarcodeWriter {
    BarcodeWriter() {
    }

    /**
     * Appends the six-byte header (two fixed bytes, then the type, text-flag and size bytes from
     * the three maps, then the width), the data, and an empty array. Code128 and Code93 contents
     * are re-encoded first. If encodeCode128 returns null, the header and data are skipped but the
     * empty array is still added.
     */
    static void writeBarcode(List<byte[]> commands, final byte[] contents, final Printer.BarcodeType barcodeType, final Printer.BarcodeSize barcodeSize, int barWidth, final boolean showText) {
        if (contents == null) {
            return;
        }
        Map<Printer.BarcodeType, Byte> barcodeTypes = new BarcodeTypeByteMap();
        Map<Printer.BarcodeSize, Byte> barcodeSizes = new BarcodeSizeByteMap();
        Map<Boolean, Byte> showTexts = new ShowTextByteMap();
        // Width must fit one unsigned byte, so it is clamped to 1..255: 0 becomes 1, 400 becomes
        // 255, and (byte) 255 goes out as 0xFF.
        if (barWidth < 1) {
            barWidth = 1;
        }
        if (barWidth > 255) {
            barWidth = 255;
        }
        byte typeByte = barcodeTypes.get(barcodeType);
        byte showTextByte = showTexts.get(showText);
        byte sizeByte = barcodeSizes.get(barcodeSize);
        // Types other than Code128 and Code93 take the else branch and send contents exactly as
        // given.
        if (barcodeType == Printer.BarcodeType.Code128) {
            byte[] data = encodeCode128(contents);
            if (data != null) {
                commands.add(new byte[]{27, 98, typeByte, showTextByte, sizeByte, (byte) barWidth});
                commands.add(data);
            }
        } else if (barcodeType == Printer.BarcodeType.Code93) {
            byte[] data = encodeCode93(contents);
            if (data != null) {
                commands.add(new byte[]{27, 98, typeByte, showTextByte, sizeByte, (byte) barWidth});
                commands.add(data);
            }
        } else {
            commands.add(new byte[]{27, 98, typeByte, showTextByte, sizeByte, (byte) barWidth});
            commands.add(contents);
        }
        // Added after every barcode, including one whose encoding was rejected.
        commands.add(new byte[0]);
    }

    /**
     * Paints the barcode with the LinearBarcode the factory returns for this type and row width,
     * then sends the painted bits as raster rows. Each row is a three-byte header holding the row
     * length in bytes, low byte first, followed by that row. When getBits returns null after
     * paint, nothing at all is added.
     */
    static void writeEncodedBarcode(List<byte[]> commands, final byte[] contents, final Printer.BarcodeType barcodeType, final Printer.BarcodeSize barcodeSize, final int height, final boolean showText, int rowWidth) {
        if (contents == null) {
            return;
        }
        LinearBarcode barcode = LinearBarcode.BarcodeFactory.create(barcodeType, rowWidth);
        barcode.paint(contents, barcodeSize);
        byte[] bits = barcode.getBits();
        if (bits == null) {
            return;
        }
        // Rounds dots up to whole bytes: a 100-dot barcode needs (100 + 7) / 8 = 13 bytes per row.
        int bytesPerRow = (barcode.getWidth() + 7) / 8;
        // the same bar row is repeated once per dot line of height
        for (int row = 0; row < height; row++) {
            // The length is split into low byte then high byte: 13 gives 98, 13, 0 and 300 gives
            // 98, 44, 1.
            commands.add(new byte[]{98, (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256)});
            // The same bits array object is added on every pass, so all bar row entries share one
            // array.
            commands.add(bits);
        }
        // Text rows are sent only when showText is set and the barcode has row bits; an empty
        // array goes before and after them.
        if (showText) {
            byte[] textBits = barcode.getRowBits();
            if (textBits != null) {
                commands.add(new byte[0]);
                // the text image is 24 dot lines high
                for (int row = 0; row < 24; row++) {
                    commands.add(new byte[]{98, (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256)});
                    // Row r takes bytes r * bytesPerRow up to but not including (r + 1) *
                    // bytesPerRow, so with 13 bytes per row, row 2 is bytes 26 to 38.
                    // Arrays.copyOfRange zero-pads past the end of textBits and throws if a row
                    // starts beyond it.
                    commands.add(Arrays.copyOfRange(textBits, row * bytesPerRow, (row + 1) * bytesPerRow));
                }
                commands.add(new byte[0]);
            }
        }
    }

    // Parses "{A", "{B" or "{C" followed by data with "{" control sequences; FNC1-4 become "%1".."%4".
    private static byte[] encodeCode128(final byte[] src) {
        // Input needs at least the two prefix bytes and must start with 123; otherwise null is
        // returned and the caller sends no barcode data.
        if (src.length <= 1) {
            return null;
        }
        if (src[0] != 123) {
            return null;
        }
        CodeSet codeSet = CodeSet.SetB;
        // i is the read position in src. It starts after the prefix and moves in step with i2,
        // advancing by two bytes for each control pair.
        int i = 2;
        // A second byte outside 65 to 67 names no starting set and rejects the input.
        switch (src[1]) {
            case 65:
                codeSet = CodeSet.SetA;
                break;
            case 66:
                break;
            case 67:
                codeSet = CodeSet.SetC;
                break;
            default:
                return null;
        }
        List<Byte> arrList = new ArrayList<>();
        // Each pass reads one data byte or one 123-led control pair and appends its encoding;
        // break handled skips the set A handling that follows. Example in set B: 123, 66, 65, 123,
        // 49, 66 yields 65, 37, 49, 66.
        for (int i2 = 2; i2 < src.length; i2++) {
            handled:
            {
                // i2 advances with i so the pair counts as two loop bytes; a 123 as the last byte
                // has no control byte after it, so the bound check rejects the whole input.
                if (src[i] == 123) {
                    i++;
                    i2++;
                    if (src.length <= i2) {
                        return null;
                    }
                    byte code = src[i];
                    switch (codeSet) {
                        // A shift to set A (entered from B) covers this one control: the set
                        // reverts to B and the control is read through the set A table below. A
                        // second shift (83) straight after is rejected.
                        case ShiftA:
                            codeSet = CodeSet.SetB;
                            if (code == 83) {
                                return null;
                            }
                            break;
                        // A shift to set B (entered from A) reverts to A after this control; a
                        // shift straight after a shift is again rejected.
                        case ShiftB:
                            codeSet = CodeSet.SetA;
                            if (code == 83) {
                                return null;
                            }
                            // the shifted character is read as code set B
                        case SetB:
                            // Set B controls: 65 and 67 switch to set A or C, 83 shifts the next
                            // item to set A, and 123 emits one literal 123. Any control byte not
                            // listed rejects the input.
                            switch (code) {
                                case 49:
                                    arrList.add((byte) 37);
                                    arrList.add((byte) 49);
                                    break;
                                case 50:
                                    arrList.add((byte) 37);
                                    arrList.add((byte) 50);
                                    break;
                                case 51:
                                    arrList.add((byte) 37);
                                    arrList.add((byte) 51);
                                    break;
                                case 52:
                                    arrList.add((byte) 37);
                                    arrList.add((byte) 52);
                                    break;
                                case 65:
                                    codeSet = CodeSet.SetA;
                                    break;
                                case 67:
                                    codeSet = CodeSet.SetC;
                                    break;
                                case 83:
                                    codeSet = CodeSet.ShiftA;
                                    break;
                                case 123:
                                    arrList.add((byte) 123);
                                    break;
                                default:
                                    return null;
                            }
                            break handled;
                        case SetC:
                            // Set C accepts only 49 (FNC1) and switches to A (65) or B (66); every
                            // other control byte, 123 included, rejects the input.
                            switch (code) {
                                case 49:
                                    arrList.add((byte) 37);
                                    arrList.add((byte) 49);
                                    break;
                                case 65:
                                    codeSet = CodeSet.SetA;
                                    break;
                                case 66:
                                    codeSet = CodeSet.SetB;
                                    break;
                                default:
                                    return null;
                            }
                            break handled;
                        // SetA, and ShiftA after reverting, drop through to the set A table below.
                        default:
                            break;
                    }
                    // code set A
                    switch (code) {
                        case 49:
                            arrList.add((byte) 37);
                            arrList.add((byte) 49);
                            break;
                        case 50:
                            arrList.add((byte) 37);
                            arrList.add((byte) 50);
                            break;
                        case 51:
                            arrList.add((byte) 37);
                            arrList.add((byte) 51);
                            break;
                        case 52:
                            arrList.add((byte) 37);
                            arrList.add((byte) 52);
                            break;
                        // In set A, 66 or 67 switches sets, and 83 shifts the next item to set B.
                        case 66:
                            codeSet = CodeSet.SetB;
                            break;
                        case 67:
                            codeSet = CodeSet.SetC;
                            break;
                        case 83:
                            codeSet = CodeSet.ShiftB;
                            break;
                        default:
                            return null;
                    }
                } else {
                    // value is the sign-extended byte, so bytes 128 to 255 arrive negative and
                    // fail every range test below.
                    int value = src[i];
                    switch (codeSet) {
                        // After a one-item shift to A, the set reverts to B and this byte takes
                        // the set A checks below.
                        case ShiftA:
                            codeSet = CodeSet.SetB;
                            break;
                        case ShiftB:
                            codeSet = CodeSet.SetA;
                            // the shifted character is read as code set B
                        case SetB:
                            // FNC codes are written as 37 plus a digit, so a literal 37 is escaped
                            // as 37, 48 to stay distinct, and 127 becomes 37, 53. Printable bytes
                            // 32 to 126 pass unchanged.
                            if (value == 37) {
                                arrList.add((byte) 37);
                                arrList.add((byte) 48);
                                break handled;
                            }
                            if (value == 127) {
                                arrList.add((byte) 37);
                                arrList.add((byte) 53);
                                break handled;
                            }
                            if (value >= 32 && value <= 126) {
                                arrList.add(src[i]);
                                break handled;
                            }
                            return null;
                        case SetC:
                            // Set C turns each raw byte 0 to 99 into its two decimal digit
                            // characters: 7 gives 48, 55 and 42 gives 52, 50.
                            if (value >= 0 && value <= 99) {
                                arrList.add((byte) (value / 10 + 48));
                                arrList.add((byte) (value % 10 + 48));
                                break handled;
                            }
                            return null;
                        default:
                            break;
                    }
                    // code set A
                    if (value == 37) {
                        arrList.add((byte) 37);
                        arrList.add((byte) 48);
                    } else if (value >= 0 && value <= 31) {
                        arrList.add((byte) 37);
                        arrList.add((byte) (value + 64));
                    } else {
                        if (value < 32 || value > 95) {
                            return null;
                        }
                        arrList.add(src[i]);
                    }
                }
            }
            // Steps past the byte just handled; the loop header keeps i2 level with i.
            i++;
        }
        byte[] res = new byte[arrList.size()];
        for (int j = 0; j < arrList.size(); j++) {
            res[j] = arrList.get(j);
        }
        return res;
    }

    /**
     * Sends everything as one 13-byte command followed by contents as given. The command holds the
     * text flag, width and size settings, each led by 29, then 29, 107, the type byte and a
     * one-byte length. Nothing is re-encoded and no empty array follows.
     */
    static void writeGsBarcode(List<byte[]> commands, final byte[] contents, final Printer.BarcodeType barcodeType, final Printer.BarcodeSize barcodeSize, int barWidth, final boolean showText) {
        if (contents == null) {
            return;
        }
        Map<Printer.BarcodeType, Byte> barcodeTypes = new GsBarcodeTypeMap();
        Map<Printer.BarcodeSize, Byte> barcodeSizes = new GsBarcodeSizeMap();
        Map<Boolean, Byte> showTexts = new GsShowTextMap();
        if (barWidth < 1) {
            barWidth = 1;
        }
        int width = barWidth > 255 ? 255 : barWidth;
        // (byte) contents.length keeps only the low eight bits, so 300 bytes of data announce a
        // length of 44.
        commands.add(new byte[]{29, 72, showTexts.get(showText), 29, 104, (byte) width, 29, 119,
                barcodeSizes.get(barcodeSize), 29, 107, barcodeTypes.get(barcodeType), (byte) contents.length});
        commands.add(contents);
    }

    /**
     * Escapes each byte and never returns null. 37 becomes 37, 48 and 127 becomes 37, 53, so every
     * 37 in the output starts a two-byte escape. Bytes 0 to 31 become 37 plus value + 64 (9 gives
     * 37, 73), and all other bytes, negative ones included, pass unchanged.
     */
    private static byte[] encodeCode93(final byte[] src) {
        List<Byte> barcode = new ArrayList<>();
        for (byte data : src) {
            if (data == 37) {
                barcode.add((byte) 37);
                barcode.add((byte) 48);
            } else if (data == Byte.MAX_VALUE) {
                barcode.add((byte) 37);
                barcode.add((byte) 53);
            } else if (data < 0 || data > 31) {
                barcode.add(data);
            } else {
                barcode.add((byte) 37);
                barcode.add((byte) (data + 64));
            }
        }
        byte[] res = new byte[barcode.size()];
        for (int i = 0; i < barcode.size(); i++) {
            res[i] = (byte) ((Byte) barcode.get(i));
        }
        return res;
    }

    /**
     * Splits the output into separate entries: the nine-byte settings command; then, if encoding
     * succeeds, 29, 107, the type byte and a length byte followed by the data; and finally an
     * empty array. Only Code128 is re-encoded, through encodeCode128Alt; when it returns null, the
     * settings and the empty array are still sent.
     */
    static void writeGsBarcodeChecked(List<byte[]> commands, final byte[] contents, final Printer.BarcodeType barcodeType, final Printer.BarcodeSize barcodeSize, int barWidth, final boolean showText) {
        if (contents == null) {
            return;
        }
        Map<Printer.BarcodeType, Byte> barcodeTypes = new CheckedBarcodeTypeMap();
        Map<Printer.BarcodeSize, Byte> barcodeSizes = new CheckedBarcodeSizeMap();
        Map<Boolean, Byte> showTexts = new CheckedShowTextMap();
        if (barWidth < 1) {
            barWidth = 1;
        }
        if (barWidth > 255) {
            barWidth = 255;
        }
        // barWidth is already within 1..255 here, so % 256 leaves it unchanged.
        commands.add(new byte[]{29, 72, showTexts.get(showText), 29, 104, (byte) (barWidth % 256), 29, 119, barcodeSizes.get(barcodeSize)});
        byte[] data = contents;
        if (barcodeType == Printer.BarcodeType.Code128) {
            data = encodeCode128Alt(contents);
        }
        if (data != null) {
            // The length byte wraps past 255: 260 bytes of data give 4.
            commands.add(new byte[]{29, 107, barcodeTypes.get(barcodeType), (byte) (data.length % 256)});
            commands.add(data);
        }
        commands.add(new byte[0]);
    }

    // Same input format as encodeCode128, but FNC1-4 become the single bytes 0xC1..0xC4.
    private static byte[] encodeCode128Alt(final byte[] src) {
        // Runs the same code set state machine as encodeCode128, with the same prefix checks and
        // control rejections; only the emitted bytes differ.
        if (src.length <= 1) {
            return null;
        }
        if (src[0] != 123) {
            return null;
        }
        CodeSet codeSet = CodeSet.SetB;
        int i = 2;
        switch (src[1]) {
            case 65:
                codeSet = CodeSet.SetA;
                break;
            case 66:
                break;
            case 67:
                codeSet = CodeSet.SetC;
                break;
            default:
                return null;
        }
        List<Byte> arrList = new ArrayList<>();
        for (int i2 = 2; i2 < src.length; i2++) {
            handled:
            {
                if (src[i] == 123) {
                    i++;
                    i2++;
                    if (src.length <= i2) {
                        return null;
                    }
                    byte code = src[i];
                    switch (codeSet) {
                        case ShiftA:
                            codeSet = CodeSet.SetB;
                            if (code == 83) {
                                return null;
                            }
                            break;
                        case ShiftB:
                            codeSet = CodeSet.SetA;
                            if (code == 83) {
                                return null;
                            }
                            // the shifted character is read as code set B
                        case SetB:
                            switch (code) {
                                case 49:
                                    // -63 to -60 are 0xC1 to 0xC4 written as signed Java bytes.
                                    arrList.add((byte) -63);
                                    break;
                                case 50:
                                    arrList.add((byte) -62);
                                    break;
                                case 51:
                                    arrList.add((byte) -61);
                                    break;
                                case 52:
                                    arrList.add((byte) -60);
                                    break;
                                case 65:
                                    codeSet = CodeSet.SetA;
                                    break;
                                case 67:
                                    codeSet = CodeSet.SetC;
                                    break;
                                case 83:
                                    codeSet = CodeSet.ShiftA;
                                    break;
                                case 123:
                                    arrList.add((byte) 123);
                                    break;
                                default:
                                    return null;
                            }
                            break handled;
                        case SetC:
                            switch (code) {
                                case 49:
                                    arrList.add((byte) -63);
                                    break;
                                case 65:
                                    codeSet = CodeSet.SetA;
                                    break;
                                case 66:
                                    codeSet = CodeSet.SetB;
                                    break;
                                default:
                                    return null;
                            }
                            break handled;
                        default:
                            break;
                    }
                    // code set A
                    switch (code) {
                        case 49:
                            arrList.add((byte) -63);
                            break;
                        case 50:
                            arrList.add((byte) -62);
                            break;
                        case 51:
                            arrList.add((byte) -61);
                            break;
                        case 52:
                            arrList.add((byte) -60);
                            break;
                        case 66:
                            codeSet = CodeSet.SetB;
                            break;
                        case 67:
                            codeSet = CodeSet.SetC;
                            break;
                        case 83:
                            codeSet = CodeSet.ShiftB;
                            break;
                        default:
                            return null;
                    }
                } else {
                    // value stays a byte here, so bytes 128 to 255 are negative and fail the range
                    // checks.
                    byte value = src[i];
                    switch (codeSet) {
                        case ShiftA:
                            codeSet = CodeSet.SetB;
                            break;
                        case ShiftB:
                            codeSet = CodeSet.SetA;
                            // the shifted character is read as code set B
                        case SetB:
                            // 37 needs no escape in this variant because FNC codes are single high
                            // bytes. 127 and anything outside 32 to 126 are rejected.
                            if (value >= 32 && value <= 126) {
                                arrList.add(src[i]);
                                break handled;
                            }
                            return null;
                        case SetC:
                            if (value >= 0 && value <= 99) {
                                arrList.add((byte) (value / 10 + 48));
                                arrList.add((byte) (value % 10 + 48));
                                break handled;
                            }
                            return null;
                        default:
                            break;
                    }
                    // code set A
                    if (value < 0 || value > 95) {
                        return null;
                    }
                    arrList.add(src[i]);
                }
            }
            i++;
        }
        byte[] res = new byte[arrList.size()];
        for (int j = 0; j < arrList.size(); j++) {
            res[j] = arrList.get(j);
        }
        return res;
    }

    /**
     * Adds nothing, so a printBarcode that delegates here, as PrinterWriter's does, produces no
     * barcode output.
     */
    static void writeNoop(List<byte[]> unused, final byte[] unused2, final Printer.BarcodeType unused3, final Printer.BarcodeSize unused4, final int unused5, final boolean unused6) {
    }

    /**
     * The Code128 set in force while parsing. ShiftA and ShiftB last for exactly one following
     * item; then ShiftA reverts to SetB and ShiftB to SetA.
     */
    enum CodeSet {
        SetA,
        SetB,
        SetC,
        ShiftA,
        ShiftB
    }
}
