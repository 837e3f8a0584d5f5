/*
 * Converts a monochrome bitmap into printer command bytes and appends each command to the caller's
 * list as its own array, in print order. Seven static encoders share one pattern: they clamp width
 * and offset, read pixels through Bitmap2.isSet, and pack them into bytes with the leftmost or
 * topmost pixel in the most significant bit. Six of the seven count rows or bands that hold no ink
 * instead of sending them, and turn that count into paper-feed commands just before the next inked
 * block and at the end; the 24-row band encoder sends every band. The class has no fields, so
 * calls share no state.
 */
package com.syderix.encode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static encoders; the empty constructor is its sole instance member.
 */
class PrinterBitmapEncoder {

    PrinterBitmapEncoder() {
    }

    // ESC GS S raster blocks of up to 8 rows; blank rows are collected and sent as ESC I feeds.
    static void encodeRasterStrips(List<byte[]> list, Bitmap2 bitmap, int offset, boolean trim) {
        // Width is clamped to 1024 dots, so a row packs into at most 128 bytes. Offset is clamped
        // to 0..1024 and goes out as a separate command before each block.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 1024) {
            width = 1024;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset > 1024) {
            offset = 1024;
        }
        // Consecutive empty rows are only counted here, so a run of them merges into a few feed
        // commands.
        int blankLines = 0;
        for (int y = 0; y < height; y++) {
            // A fresh buffer per block holds the 9-byte header plus up to 8 full rows; with width
            // 100 each row is 13 bytes and the array is 113 bytes.
            byte[] buffer = new byte[(((width + 7) / 8) * 8) + 9];
            buffer[0] = 27;
            buffer[1] = 29;
            buffer[2] = 83;
            buffer[3] = 1;
            // Bytes 4-5 carry the bytes per row, low byte first, and bytes 6-7 the row count,
            // patched after scanning.
            buffer[4] = (byte) (((width + 7) / 8) % 256);
            buffer[5] = (byte) (((width + 7) / 8) / 256);
            buffer[6] = 8;
            buffer[7] = 0;
            buffer[8] = 0;
            int pos = 9;
            // lastColumn is the rightmost inked byte column over the whole block and drives
            // trimming; rowLastColumn only tells whether the row just scanned had ink.
            int lastColumn = -1;
            int rowLastColumn = -1;
            int maxRows = 8;
            if (height - y < 8) {
                maxRows = height - y;
            }
            int rows = 0;
            while (true) {
                if (rows >= maxRows) {
                    rows = maxRows;
                    break;
                }
                int x = 0;
                rowLastColumn = -1;
                while (x < width) {
                    byte value = 0;
                    // Eight pixels go into each byte, leftmost in the top bit; when width is not a
                    // multiple of 8 the last byte reads up to 7 positions past it.
                    for (int bit = 0; bit < 8; bit++) {
                        value <<= 1;
                        if (bitmap.isSet(x + bit, y + rows)) {
                            value |= 1;
                        }
                    }
                    if (value != 0) {
                        lastColumn = lastColumn < x / 8 ? x / 8 : lastColumn;
                        rowLastColumn = x / 8;
                    }
                    buffer[pos] = value;
                    x += 8;
                    pos++;
                }
                // an empty row ends the block
                if (rowLastColumn == -1) {
                    // Rewinding pos drops the empty row's bytes, so the buffer holds exactly the
                    // rows counted in rows.
                    pos -= (width + 7) / 8;
                    break;
                }
                rows++;
            }
            // lastColumn stays -1 only when the block's first row was empty, because a later empty
            // row can only end a block that already has ink.
            if (lastColumn != -1) {
                if (trim) {
                    // Example: width 100 (13 bytes per row) with ink ending in byte 4 gives
                    // trimmedBytes 5; row 2 moves from index 22 to 14, row 3 from 35 to 19, and
                    // pos becomes 5 × rows + 9.
                    int trimmedBytes = lastColumn + 1;
                    if (trimmedBytes < (width + 7) / 8) {
                        buffer[4] = (byte) (trimmedBytes % 256);
                        buffer[5] = (byte) (trimmedBytes / 256);
                        int dst = trimmedBytes + 9;
                        int src = ((width + 7) / 8) + 9;
                        for (int row = 1; row < rows; row++) {
                            // The destination never passes the source, so rows not yet moved are
                            // never overwritten, and System.arraycopy handles the overlap as if
                            // through a temporary copy.
                            System.arraycopy(buffer, src, buffer, dst, trimmedBytes);
                            dst += trimmedBytes;
                            src += (width + 7) / 8;
                        }
                        pos = (trimmedBytes * rows) + 9;
                    }
                }
                buffer[6] = (byte) (rows % 256);
                buffer[7] = (byte) (rows / 256);
                // Pending blank rows are fed before this block; a full chunk keeps the initial
                // byte 0xFF for 255 rows, so 300 blank rows become feeds of 255 and 45.
                while (blankLines != 0) {
                    byte[] feed = {27, 73, -1};
                    if (255 < blankLines) {
                        blankLines -= 255;
                    } else {
                        feed[2] = (byte) blankLines;
                        blankLines = 0;
                    }
                    list.add(feed);
                }
                if (offset != 0) {
                    list.add(new byte[]{27, 29, 65, (byte) (offset % 256), (byte) (offset / 256)});
                }
                // Only the first pos bytes are sent, dropping the buffer's unused tail after a
                // short or trimmed block.
                list.add(Arrays.copyOfRange(buffer, 0, pos));
                // With the loop's own increment, y moves past the rows just sent: a 3-row block at
                // y 10 sets y to 12 and the next pass starts at 13.
                y = rows - 1 + y;
                // A block that stopped at an empty row also counts that row as blank and steps
                // over it, so it is not scanned again.
                if (rowLastColumn == -1) {
                    blankLines++;
                    y++;
                }
            } else {
                blankLines++;
            }
        }
        // Blank rows after the last inked block are still fed, so the paper advances over the full
        // bitmap height.
        while (blankLines != 0) {
            byte[] feed = {27, 73, -1};
            if (255 < blankLines) {
                blankLines -= 255;
            } else {
                feed[2] = (byte) blankLines;
                blankLines = 0;
            }
            list.add(feed);
        }
    }

    // ESC X bands of 24 rows, run-length compressed when that is shorter; optionally wrapped in page mode.
    static void encodeRasterBands(List<byte[]> list, Bitmap2 bitmap, int offset, boolean trim, boolean skipPageSetup) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 1024) {
            width = 1024;
        }
        // Adding 7 and truncating to a multiple of 8 rounds the line up to whole bytes: width 100
        // gives lineWidth 104, which is 13 bytes per row.
        width += 7;
        int lineWidth = (width / 8) * 8;
        if (offset < 0) {
            offset = 0;
        }
        if (offset > 1024) {
            offset = 1024;
        }
        // Unless the caller has already set up the page, the wrapper opens with the offset, a zero
        // pair, lineWidth and height, each sent low byte first; the single byte 12 after the last
        // band closes it.
        if (!skipPageSetup) {
            list.add(new byte[]{27, 76, 27, 87, (byte) (offset % 256), (byte) (offset / 256), 0, 0, (byte) (lineWidth % 256),
                    (byte) (lineWidth / 256), (byte) (height % 256), (byte) (height / 256)});
        }
        // The last band covers only the rows left: height 50 gives bands of 24, 24 and 2 rows.
        for (int y = 0; y < height; y += 24) {
            byte[] band = new byte[(lineWidth / 8) * 24];
            int rows;
            if (height - y < 24) {
                rows = height - y;
            } else {
                rows = 24;
            }
            // length ends as rows × lineWidth / 8, the number of band bytes actually filled.
            int length = 0;
            for (int row = 0; row < rows; row++) {
                if (y + row < height) {
                    int x = 0;
                    while (x < lineWidth) {
                        byte value = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            value <<= 1;
                            if (bitmap.isSet(x + bit, y + row)) {
                                value |= 1;
                            }
                        }
                        band[length] = value;
                        x += 8;
                        length++;
                    }
                }
            }
            List compressed = new ArrayList();
            int remaining = length;
            int index = 0;
            while (remaining != 0) {
                // A lone final byte goes out as a one-byte literal; -127 is 0x81, that is 0x80 |
                // 1.
                if (remaining < 2) {
                    byte value = band[index];
                    compressed.add(Byte.valueOf((byte) (-127)));
                    compressed.add(Byte.valueOf(value));
                    remaining--;
                    index++;
                    continue;
                }
                if (band[index] == band[index + 1]) {
                    // repeated byte: 0xC0 | count, value
                    int count = 2;
                    byte value = band[index];
                    index += 2;
                    remaining -= 2;
                    while (remaining > 0 && count < 58 && value == band[index]) {
                        count++;
                        count = (byte) count;
                        index++;
                        remaining--;
                    }
                    compressed.add(Byte.valueOf((byte) (count | 0xc0)));
                    compressed.add(Byte.valueOf(value));
                    continue;
                }
                // literal bytes: 0x80 | count, bytes
                int count = 1;
                int next = index + 1;
                remaining--;
                while (remaining > 0 && count < 58 && (remaining <= 1 || band[next] != band[next])) {
                    count++;
                    count = (byte) count;
                    next++;
                    remaining--;
                }
                compressed.add(Byte.valueOf((byte) (count | 0x80)));
                byte[] literal = Arrays.copyOfRange(band, index, count + index);
                for (byte value : literal) {
                    compressed.add(Byte.valueOf(value));
                }
                index = next;
            }
            // When encoding made the band larger, the raw bytes are sent instead; equal sizes keep
            // the compressed form.
            if (compressed.size() > length) {
                compressed = null;
            }
            // The offset is repeated before every band as a four-byte command with the dot offset
            // low byte first.
            if (offset != 0) {
                list.add(new byte[]{27, 36, (byte) (offset % 256), (byte) (offset / 256)});
            }
            // Sub-command 51 carries compressed data and 52 raw data, both with bytes per row and
            // the band's row count; sub-command 50 with the row count follows either one.
            if (compressed != null) {
                list.add(new byte[]{27, 88, 51, (byte) (lineWidth / 8), (byte) rows});
                byte[] packed = new byte[compressed.size()];
                for (int k = 0; k < compressed.size(); k++) {
                    packed[k] = (Byte) compressed.get(k);
                }
                list.add(packed);
            } else {
                list.add(new byte[]{27, 88, 52, (byte) (lineWidth / 8), (byte) rows});
                list.add(Arrays.copyOfRange(band, 0, length));
            }
            list.add(new byte[]{27, 88, 50, (byte) rows});
        }
        if (!skipPageSetup) {
            list.add(new byte[]{12});
        }
    }

    // ESC k blocks of 24 rows; a block whose first row is empty becomes a one-line ESC I feed.
    static void encodeRowBands(List<byte[]> list, Bitmap2 bitmap, int offset, boolean trim) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 1024) {
            width = 1024;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset > 1024) {
            offset = 1024;
        }
        long blankLines = 0L;
        for (int y = 0; y < height; y++) {
            // The buffer has a 4-byte header and room for 24 full rows, so a short final block can
            // go out as 24 rows whose extra bytes are still zero from allocation.
            byte[] buffer = new byte[(((width + 7) / 8) * 24) + 4];
            buffer[0] = 27;
            buffer[1] = 107;
            buffer[2] = (byte) (((width + 7) / 8) % 256);
            buffer[3] = (byte) (((width + 7) / 8) / 256);
            int pos = 4;
            int lastColumn = -1;
            int rows = 24;
            if (height - y < 24) {
                rows = height - y;
            }
            for (int row = 0; row < rows; row++) {
                int x = 0;
                while (x < width) {
                    byte value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        value <<= 1;
                        if (bitmap.isSet(x + bit, y + row)) {
                            value |= 1;
                        }
                    }
                    // lastColumn covers every row scanned in the block, not just the current one.
                    lastColumn = value != 0 && lastColumn < x / 8 ? x / 8 : lastColumn;
                    buffer[pos] = value;
                    x += 8;
                    pos++;
                }
                // Only the first row decides: if it is empty the block is dropped and that one row
                // counts as blank, while empty rows further down stay inside an inked block.
                if (row == 0 && lastColumn == -1) {
                    break;
                }
            }
            if (lastColumn != -1) {
                // the block is always sent as a full 24 rows
                for (long padRow = rows; padRow < 24L; padRow = 1L + padRow) {
                    // Each missing row adds a row's worth of zero bytes: width 100 with 6 real
                    // rows adds 18 × 13 = 234 bytes.
                    pos += (width + 7) / 8;
                }
                if (trim) {
                    // Compaction works as in the 8-row encoder but runs over all 24 rows, padding
                    // included, so pos becomes trimmedBytes × 24 + 4.
                    int trimmedBytes = lastColumn + 1;
                    if (trimmedBytes < (width + 7) / 8) {
                        buffer[2] = (byte) (trimmedBytes % 256);
                        buffer[3] = (byte) (trimmedBytes / 256);
                        int dst = trimmedBytes + 4;
                        int src = ((width + 7) / 8) + 4;
                        for (long row = 1L; row < 24L; row += 1L) {
                            System.arraycopy(buffer, src, buffer, dst, trimmedBytes);
                            dst += trimmedBytes;
                            src += (width + 7) / 8;
                        }
                        pos = (trimmedBytes * 24) + 4;
                    }
                }
                while (blankLines != 0L) {
                    byte[] feed = {27, 73, -1};
                    if (blankLines > 255L) {
                        blankLines -= 255L;
                    } else {
                        feed[2] = (byte) (int) blankLines;
                        blankLines = 0L;
                    }
                    list.add(feed);
                }
                if (offset != 0) {
                    list.add(new byte[]{27, 29, 65, (byte) (offset % 256), (byte) (offset / 256)});
                }
                list.add(Arrays.copyOfRange(buffer, 0, pos));
                // The feed after the block moves the paper by the real row count, not by the 24
                // rows sent.
                list.add(new byte[]{27, 73, (byte) rows});
                // Together with the loop increment, y moves on by rows: a full block at y 0 leaves
                // the next pass at y 24.
                rows--;
                y = rows + y;
            } else {
                blankLines = 1L + blankLines;
            }
        }
        while (blankLines != 0L) {
            byte[] feed = {27, 73, -1};
            if (blankLines > 255L) {
                blankLines -= 255L;
            } else {
                feed[2] = (byte) (int) blankLines;
                blankLines = 0L;
            }
            list.add(feed);
        }
    }

    // One 'b' row per line; blank lines are skipped with ESC * r Y nnn.
    static void encodeTextRaster(List<byte[]> list, Bitmap2 bitmap, int offset, boolean trim) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 1024) {
            width = 1024;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset > 1024) {
            offset = 1024;
        }
        // The offset is drawn as leading zero bits inside each row, so width shrinks to keep
        // offset + width within 1024: offset 100 with width 1000 leaves 924.
        if (offset + width > 1024) {
            width = 1024 - offset;
        }
        int blankLines = 0;
        for (int y = 0; y < height; y++) {
            // Each row is 'b', a byte count sent low byte first, then (offset + width + 7) / 8
            // data bytes.
            byte[] buffer = new byte[((offset + width + 7) / 8) + 3];
            buffer[0] = 98;
            buffer[1] = (byte) (((offset + width + 7) / 8) % 256);
            buffer[2] = (byte) (((offset + width + 7) / 8) / 256);
            int pos = 3;
            // lastByte is the buffer index of the rightmost nonzero byte, or -1 while there is
            // none.
            int lastByte = -1;
            int x = 0;
            // Writes one zero byte per started group of 8 offset dots, so offset 10 writes two.
            while (x < offset) {
                buffer[pos] = 0;
                x += 8;
                pos++;
            }
            int column;
            if (offset % 8 != 0) {
                // the first pixels share the last offset byte
                column = 8 - (offset % 8);
                pos--;
                byte value = 0;
                for (int bit = 0; bit < column; bit++) {
                    value <<= 1;
                    if (bitmap.isSet(bit, y)) {
                        value |= 1;
                    }
                }
                lastByte = value != 0 ? pos : -1;
                buffer[pos] = value;
                pos++;
            } else {
                column = 0;
            }
            while (column < width) {
                byte value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    value <<= 1;
                    if (bitmap.isSet(column + bit, y)) {
                        value |= 1;
                    }
                }
                lastByte = value != 0 ? pos : lastByte;
                buffer[pos] = value;
                column += 8;
                pos++;
            }
            if (lastByte != -1) {
                // Trimming ends the row at its last inked byte and rewrites the count, so a row
                // inked only in its first 3 data bytes is sent with count 3.
                if (trim) {
                    pos = lastByte + 1;
                    buffer[1] = (byte) ((pos - 3) % 256);
                    buffer[2] = (byte) ((pos - 3) / 256);
                }
                // The three ASCII digits start as "100"; 137 blank lines become a skip of "100"
                // and then one of "037".
                while (blankLines != 0) {
                    byte[] skip = {27, 42, 114, 89, 49, 48, 48, 0};
                    if (blankLines >= 100) {
                        blankLines -= 100;
                    } else {
                        skip[4] = (byte) ((blankLines / 100) + 48);
                        int rest = blankLines % 100;
                        skip[5] = (byte) ((rest / 10) + 48);
                        skip[6] = (byte) ((rest % 10) + 48);
                        blankLines = 0;
                    }
                    list.add(skip);
                }
                list.add(Arrays.copyOfRange(buffer, 0, pos));
            } else {
                // A row without ink emits nothing; it is only counted until ink follows or the
                // image ends.
                blankLines++;
            }
        }
        // Trailing blank lines are skipped too, in the same chunks of at most 100.
        while (blankLines != 0) {
            byte[] skip = {27, 42, 114, 89, 49, 48, 48, 0};
            if (blankLines >= 100) {
                blankLines -= 100;
            } else {
                skip[4] = (byte) ((blankLines / 100) + 48);
                int rest = blankLines % 100;
                skip[5] = (byte) ((rest / 10) + 48);
                skip[6] = (byte) ((rest % 10) + 48);
                blankLines = 0;
            }
            list.add(skip);
        }
    }

    // GS v 0 raster blocks of up to 8 rows; blank rows are fed with ESC J, two units per row.
    static void encodeRasterV0(List<byte[]> list, Bitmap2 bitmap, int offset, boolean trim) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 1024) {
            width = 1024;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset > 1024) {
            offset = 1024;
        }
        // blankUnits counts feed units, two per blank row, so 200 blank rows become ESC J feeds of
        // 255 and 145.
        int blankUnits = 0;
        for (int y = 0; y < height; y++) {
            // The 8-byte header precedes up to 8 rows of (width + 7) / 8 bytes each.
            byte[] buffer = new byte[(((width + 7) / 8) * 8) + 8];
            buffer[0] = 29;
            buffer[1] = 118;
            buffer[2] = 48;
            buffer[3] = 0;
            // Bytes 4-5 hold the bytes per row and bytes 6-7 the row count, patched after
            // scanning.
            buffer[4] = (byte) (((width + 7) / 8) % 256);
            buffer[5] = (byte) (((width + 7) / 8) / 256);
            buffer[6] = 8;
            buffer[7] = 0;
            int pos = 8;
            int lastColumn = -1;
            int rowLastColumn = -1;
            int maxRows = 8;
            if (height - y < 8) {
                maxRows = height - y;
            }
            int rows = 0;
            while (true) {
                if (rows >= maxRows) {
                    rows = maxRows;
                    break;
                }
                int x = 0;
                rowLastColumn = -1;
                while (x < width) {
                    byte value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        value <<= 1;
                        if (bitmap.isSet(x + bit, y + rows)) {
                            value |= 1;
                        }
                    }
                    if (value != 0) {
                        lastColumn = lastColumn < x / 8 ? x / 8 : lastColumn;
                        rowLastColumn = x / 8;
                    }
                    buffer[pos] = value;
                    x += 8;
                    pos++;
                }
                // an empty row ends the block
                if (rowLastColumn == -1) {
                    // Rewinding pos drops the empty row, so the rows count and the buffer length
                    // agree.
                    pos -= (width + 7) / 8;
                    break;
                }
                rows++;
            }
            // lastColumn stays -1 only when the first row of the block was empty.
            if (lastColumn != -1) {
                if (trim) {
                    // Example: 13 bytes per row with ink ending in byte 4 sends 5 bytes per row,
                    // and pos becomes 5 × rows + 8.
                    int trimmedBytes = lastColumn + 1;
                    if (trimmedBytes < (width + 7) / 8) {
                        buffer[4] = (byte) (trimmedBytes % 256);
                        buffer[5] = (byte) (trimmedBytes / 256);
                        int dst = trimmedBytes + 8;
                        int src = ((width + 7) / 8) + 8;
                        for (int row = 1; row < rows; row++) {
                            System.arraycopy(buffer, src, buffer, dst, trimmedBytes);
                            dst += trimmedBytes;
                            src += (width + 7) / 8;
                        }
                        pos = (trimmedBytes * rows) + 8;
                    }
                }
                buffer[6] = (byte) (rows % 256);
                buffer[7] = (byte) (rows / 256);
                while (blankUnits != 0) {
                    byte[] feed = {27, 74, -1};
                    if (blankUnits > 255) {
                        blankUnits -= 255;
                    } else {
                        feed[2] = (byte) blankUnits;
                        blankUnits = 0;
                    }
                    list.add(feed);
                }
                if (offset != 0) {
                    // The offset goes out as a four-byte command, low byte first, before each
                    // block.
                    list.add(new byte[]{27, 36, (byte) (offset % 256), (byte) (offset / 256)});
                }
                list.add(Arrays.copyOfRange(buffer, 0, pos));
                // Together with the loop increment, y moves past the rows just sent.
                y = rows - 1 + y;
                // The empty row that ended the block is counted as 2 feed units and skipped.
                if (rowLastColumn == -1) {
                    blankUnits += 2;
                    y++;
                }
            } else {
                blankUnits += 2;
            }
        }
        while (blankUnits != 0) {
            byte[] feed = {27, 74, -1};
            if (blankUnits > 255) {
                blankUnits -= 255;
            } else {
                feed[2] = (byte) blankUnits;
                blankUnits = 0;
            }
            list.add(feed);
        }
    }

    // ESC * 33: 24-dot columns, three bytes per column.
    static void encodeDoubleDensity(List<byte[]> list, Bitmap2 bitmap, int offset, boolean trim) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 1024) {
            width = 1024;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset > 1024) {
            offset = 1024;
        }
        int blankDots = 0;
        for (int y = 0; y < height; y += 24) {
            // Each column takes 3 bytes after a 5-byte header that carries the column count low
            // byte first.
            byte[] buffer = new byte[(width * 3) + 5];
            buffer[0] = 27;
            buffer[1] = 42;
            buffer[2] = 33;
            buffer[3] = (byte) (width % 256);
            buffer[4] = (byte) (width / 256);
            int pos = 5;
            int lastColumn = -1;
            // rows is at most 24, so it fits in a byte and can be sent directly in the feed after
            // the band.
            byte rows = 24;
            if (height - y < 24) {
                rows = (byte) (height - y);
            }
            for (int x = 0; x < width; x++) {
                long column = 0L;
                // Rows are read bottom-up with a right shift each time, so row r lands in bit 23 -
                // r; in a 10-row band row 9 ends in bit 14 and bits 13..0 stay clear.
                int row = rows;
                // the top row ends up in bit 23
                while (row > 0) {
                    row--;
                    column >>= 1;
                    if (bitmap.isSet(x, y + row)) {
                        column |= 0x800000L;
                    }
                }
                if (column != 0L) {
                    lastColumn = x;
                }
                // Bits 23..16 go first, so the first byte of a column holds the top 8 rows.
                buffer[pos] = (byte) (int) (column >> 16);
                pos++;
                buffer[pos] = (byte) (int) (column >> 8);
                pos++;
                buffer[pos] = (byte) (int) column;
                pos++;
            }
            if (lastColumn != -1) {
                // The pre-increment turns lastColumn into a column count: ink up to column 199 of
                // 300 sends 200 columns, 605 bytes with the header.
                if (trim && ++lastColumn < width) {
                    buffer[3] = (byte) (lastColumn % 256);
                    buffer[4] = (byte) (lastColumn / 256);
                    pos = (lastColumn * 3) + 5;
                }
                while (blankDots != 0) {
                    // Blank bands add 24 dots each, sent through ESC J in chunks of at most 255.
                    byte[] feed = {27, 74, -1};
                    if (blankDots > 255) {
                        blankDots -= 255;
                    } else {
                        feed[2] = (byte) blankDots;
                        blankDots = 0;
                    }
                    list.add(feed);
                }
                if (offset != 0) {
                    list.add(new byte[]{27, 36, (byte) (offset % 256), (byte) (offset / 256)});
                }
                list.add(Arrays.copyOfRange(buffer, 0, pos));
                // After each band the paper is fed by its row count.
                list.add(new byte[]{27, 74, rows});
            } else {
                blankDots += 24;
            }
        }
        while (blankDots != 0) {
            byte[] feed = {27, 74, -1};
            if (blankDots > 255) {
                blankDots -= 255;
            } else {
                feed[2] = (byte) blankDots;
                blankDots = 0;
            }
            list.add(feed);
        }
    }

    // ESC K: 8-dot columns, one byte per column, at most 255 columns.
    static void encodeSingleDensity(List<byte[]> list, Bitmap2 bitmap, int offset, boolean trim) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Width and offset cap at 255 because the column count is a single header byte, with byte
        // 3 fixed at 0.
        if (width > 255) {
            width = 255;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset > 255) {
            offset = 255;
        }
        int blankDots = 0;
        for (int y = 0; y < height; y += 8) {
            byte[] buffer = new byte[width + 4];
            buffer[0] = 27;
            buffer[1] = 75;
            buffer[2] = (byte) width;
            buffer[3] = 0;
            int pos = 4;
            int lastColumn = -1;
            int rows = 8;
            if (height - y < 8) {
                rows = height - y;
            }
            int x = 0;
            while (x < width) {
                byte value = 0;
                // Rows go in top to bottom, so the top row ends up in the highest bit used.
                for (int row = 0; row < rows; row++) {
                    value <<= 1;
                    if (bitmap.isSet(x, y + row)) {
                        value |= 1;
                    }
                }
                // A short final band is shifted up so its top row still sits in bit 7: with 5
                // rows, row 0 ends in bit 7 and row 4 in bit 3.
                if (rows < 8) {
                    value <<= 8 - rows;
                }
                lastColumn = value != 0 ? x : lastColumn;
                buffer[pos] = value;
                x++;
                pos++;
            }
            if (lastColumn != -1) {
                int length;
                // length becomes the trimmed column count plus the 4 header bytes, or the full pos
                // when no trimming applies.
                if (trim && (length = lastColumn + 1) < width) {
                    buffer[2] = (byte) length;
                    length += 4;
                } else {
                    length = pos;
                }
                while (blankDots != 0) {
                    byte[] feed = {27, 74, -1};
                    if (blankDots > 255) {
                        blankDots -= 255;
                    } else {
                        feed[2] = (byte) blankDots;
                        blankDots = 0;
                    }
                    list.add(feed);
                }
                if (offset != 0) {
                    // The offset is at most 255 here, so its high byte is always 0.
                    list.add(new byte[]{27, 29, 65, (byte) (offset % 256), (byte) (offset / 256)});
                }
                list.add(Arrays.copyOfRange(buffer, 0, length));
                // Each inked band is followed by a feed of its own row count.
                list.add(new byte[]{27, 74, (byte) rows});
            } else {
                // A band without ink adds 8 dots to the pending feed.
                blankDots += 8;
            }
        }
        while (blankDots != 0) {
            byte[] feed = {27, 74, -1};
            if (blankDots > 255) {
                blankDots -= 255;
            } else {
                feed[2] = (byte) blankDots;
                blankDots = 0;
            }
            list.add(feed);
        }
    }
}
