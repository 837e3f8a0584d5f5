/*
 * Static helpers that turn raw printer reply bytes into values: they check a response frame, cut
 * out the bytes between two markers, split model and firmware text, extend a timeout, and decode
 * status bytes into the fields of a PrinterStatus. The status decoders and applyErrorState read
 * the rawStatus array of the PrinterStatus passed in and write its flags in place, so the caller
 * must fill rawStatus first. decodeStatusBits, applyErrorState and decodeBasicStatus first set
 * every flag to false and then turn on only those whose bits are present, while
 * decodeDetailedStatus assigns each flag directly.
 */
package com.f.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
class StatusParser {
    private static final byte[] statusCommand = {0x1B, 0x42, 0x1B, 0x2A, 0x72, 0x42, 0x00};

    /**
     * Maps odd codes 15 and 33 to 47 onto indexes 7 to 15: 15 gives 7, 33 gives 8, and each
     * further step of 2 in the code adds 1, so 47 gives 15. Any other code, including even values
     * and negative bytes, falls through the switch and returns 0.
     */
    static int codeToIndex(byte code) {
        int index = 0;
        switch (code) {
            case 15:
                index = 7;
                break;
            case 33:
                index = 8;
                break;
            case 35:
                index = 9;
                break;
            case 37:
                index = 10;
                break;
            case 39:
                index = 11;
                break;
            case 41:
                index = 12;
                break;
            case 43:
                index = 13;
                break;
            case 45:
                index = 14;
                break;
            case 47:
                index = 15;
                break;
        }
        return index;
    }

    /**
     * Returns 1 as soon as the sequence 1B 1D 03 xx 00 00 01 is found, where xx is 00 or 01, and 0
     * otherwise. For example {0x02, 0x1B, 0x1D, 0x03, 0x01, 0x00, 0x00, 0x01} returns 1, because
     * 0x02 is skipped, but {0x05, ...} returns 0 at once. An empty array returns 0.
     */
    static int checkResponseFrame(byte[] rawBuffer) {
        int status = 0;
        int buffStat = 0;

        for (int i = 0; i < rawBuffer.length; i++) {
            // Outside a partial match, bytes with the low bit clear are skipped. Inside a match,
            // every byte is tested, because buffStat is non-zero.
            if ((0 != buffStat) || (0 != (rawBuffer[i] & 1))) {
                if (((rawBuffer[i] == 0x1b))
                        && (buffStat == 0)) {
                    // 1B
                    buffStat = 1;  // 1B
                } else if ((rawBuffer[i] == 0x1d)
                        && (1 == buffStat)) {
                    // 1B 1D
                    buffStat = 2;
                } else if ((rawBuffer[i] == 0x03)
                        && (2 == buffStat)) {
                    // 1B 1D 03
                    buffStat = 3;
                } else if (((rawBuffer[i] == 0x00)
                        || (rawBuffer[i] == 0x01))
                        && (3 == buffStat)) {
                    // 1B 1D 03 xx
                    buffStat = 4;
                } else if ((rawBuffer[i] == 0x00)
                        && (4 == buffStat)) {
                    // 1B 1D 03 xx 00
                    buffStat = 5;
                } else if ((rawBuffer[i] == 0x00)
                        && (5 == buffStat)) {
                    // 1B 1D 03 xx 00 00
                    buffStat = 6;
                } else if ((rawBuffer[i] == 0x01)
                        && (6 == buffStat)) {
                    // 1B 1D 03 xx 00 00 01
                    buffStat = 0;
                    status = 1;  //Status OK!!
                    break;
                } else {
                    // A byte with the low bit set that does not start a frame ends the scan with
                    // status 0.
                    if (0 == buffStat) {
                        status = 0;
                        break;
                    }
                    // A mismatch partway through drops the partial match, and the byte that broke
                    // it is not tried again as a new 0x1B start.
                    buffStat = 0;
                }
            }
        }
        return status;
    }

    static int calcTimeout(byte[] shifted, int timeout) {
        // Uses the top two bits of shifted[0], masked to 0 to 255 first so that the sign of the
        // byte cannot change the shift. Values 0, 1 and 2 add 20000, 10000 and 5000; value 3 adds
        // nothing. For example 0x80 gives 2, so 5000 is added.
        switch ((shifted[0] & 0xff) >> 6) {
            case 0:
                timeout += 20000;
                break;
            case 1:
                timeout += 10000;
                break;
            case 2:
                timeout += 5000;
                break;
            default:
                timeout += 0;
                break;
        }
        return timeout;
    }

    /**
     * Splits at the first "Ver". "ABCVer1.0" gives ModelName "ABC" and FirmwareVersion "1.0"; text
     * with no "Ver" becomes the whole ModelName with an empty FirmwareVersion.
     */
    static Map<String, String> parseModelVersion(String buff) {
        Map<String, String> results = new HashMap<>();

        if (-1 != buff.indexOf("Ver")) {
            int index = buff.indexOf("Ver");
            results.put("ModelName", buff.substring(0, index));
            results.put("FirmwareVersion", buff.substring(index + "Ver".length()));
        } else {
            results.put("ModelName", buff);
            results.put("FirmwareVersion", "");
        }

        return results;
    }

    static void decodeStatusBits(PrinterStatus status) {
        status.byte4Bit3 = false;
        status.cashDrawer = false;
        status.coverOpen = false;
        status.byte3Bit3 = false;
        status.byte3Bit3 = false;
        status.statusVersionAtLeast9 = false;
        status.byte7Value = 0;
        status.byte3Bit2Second = false;
        status.byte4Bit1 = false;
        status.byte3Bit2 = false;
        status.offline = false;
        status.byte3Bit6 = false;
        status.byte4Bit5 = false;
        status.byte6Bit1Second = false;
        status.byte4Bit2 = false;
        status.byte6Bit1 = false;
        status.byte8Value = 0;
        status.byte5Bit5 = false;
        status.paperEmpty = false;
        status.byte5Bit2 = false;
        status.byte5Bit1 = false;
        status.byte4Bit6 = false;
        status.byte6Bit3Clear = false;
        status.byte6Bit2Clear = false;
        status.byte6Bit1Clear = false;
        status.byte6Bit6Clear = false;
        status.byte6Bit1Third = false;
        status.byte3Bit5 = false;
        status.byte6Bit6Only = false;
        status.byte4Bit1Second = false;

        // Reads rawStatus[0] and rawStatus[2], so rawStatus must hold at least three bytes.
        // statusVersion is not changed here.
        if ((status.rawStatus[0] & 0x08) == 0x08) {
            status.offline = true;
        }
        if ((status.rawStatus[0] & 0x04) == 0x04) {
            status.cashDrawer = true;
        }
        if ((status.rawStatus[0] & 0x20) == 0x20) {
            status.coverOpen = true;
        }
        // paperEmpty needs both bits of 0x0C set; a single bit leaves it false.
        if ((status.rawStatus[2] & 0x0C) == 0x0C) {
            status.paperEmpty = true;
        }
    }

    /**
     * Sets statusVersion to 1, clears every flag, then sets flags from rawStatus[0] according to
     * the error name. Any other name leaves every flag false, and a null name throws on equals.
     */
    static void applyErrorState(PrinterStatus status, String error) {
        status.statusVersion = 1;
        status.byte4Bit3 = false;
        status.cashDrawer = false;
        status.coverOpen = false;
        status.byte3Bit3 = false;
        status.byte3Bit3 = false;
        status.statusVersionAtLeast9 = false;
        status.byte7Value = 0;
        status.byte3Bit2Second = false;
        status.byte4Bit1 = false;
        status.byte3Bit2 = false;
        status.offline = false;
        status.byte3Bit6 = false;
        status.byte4Bit5 = false;
        status.byte6Bit1Second = false;
        status.byte4Bit2 = false;
        status.byte6Bit1 = false;
        status.byte8Value = 0;
        status.byte5Bit5 = false;
        status.paperEmpty = false;
        status.byte5Bit2 = false;
        status.byte5Bit1 = false;
        status.byte4Bit6 = false;
        status.byte6Bit3Clear = false;
        status.byte6Bit2Clear = false;
        status.byte6Bit1Clear = false;
        status.byte6Bit6Clear = false;
        status.byte6Bit1Third = false;
        status.byte3Bit5 = false;
        status.byte6Bit6Only = false;
        status.byte4Bit1Second = false;

        if (true == error.equals("PaperEmpty")) {
            // Both bits of 0x60 must be set before offline and paperEmpty are set.
            if ((status.rawStatus[0] & 0x60) == 0x60) {
                status.offline = true;
                status.paperEmpty = true;
            }
        } else if (true == error.equals("CoverOpen")) {
            if ((status.rawStatus[0] & 0x04) == 0x04) {
                status.offline = true;
                status.coverOpen = true;
            }
        } else if (true == error.equals("Online/CashDrawer")) {
            if ((status.rawStatus[0] & 0x08) == 0x08) {
                status.offline = true;
            }
            if ((status.rawStatus[0] & 0x04) == 0x04) {
                status.cashDrawer = true;
            }
        }
    }

    /**
     * Builds a new array on each call, so a caller may change the result without affecting later
     * calls.
     */
    static byte[] getEscGsPrefix() {
        return new byte[]{0x1B, 0x1D};
    }

    // Returns the bytes between the first start marker and the following end marker, or null.
    static byte[] extractBetween(byte[] source, byte[] start, byte[] end) {
        // For source {1,2,9,9,3,4}, start {1,2} and end {3,4}, pos_beg is 0 and pos_end is 4, so
        // the result has length 4 - 0 - 2 = 2, that is {9,9}. When the markers are next to each
        // other, the result is an empty array, not null.
        int pos_beg = -1;
        int pos_end = -1;
        byte[] cmpbuf = new byte[start.length];
        byte[] cmpbuf2 = new byte[end.length];
        byte[] tmpbuf = null;
        for (int i = 0; i < (source.length - start.length + 1); i++) {
            System.arraycopy(source, i, cmpbuf, 0, start.length);
            if (Arrays.equals(cmpbuf, start)) {
                pos_beg = i;
                break;
            }
            pos_beg = -1;
        }
        // The search for end begins just past the start marker, so the two markers cannot overlap.
        // If start was not found, this loop still runs, but null is returned.
        for (int j = pos_beg + start.length; j < (source.length - end.length + 1); j++) {
            System.arraycopy(source, j, cmpbuf2, 0, end.length);
            if (Arrays.equals(cmpbuf2, end)) {
                pos_end = j;
                break;
            }
            pos_end = -1;
        }
        if ((pos_beg >= 0) && (pos_end >= 0)) {
            tmpbuf = new byte[pos_end - pos_beg - start.length];
            System.arraycopy(source, pos_beg + start.length, tmpbuf, 0, pos_end - pos_beg - start.length);
        }
        return tmpbuf;
    }

    static String getModelPrefix() {
        return "SM-";
    }

    /**
     * parseModelInfo uses the names of these constants, "MODEL_NAME" and "FW_VERSION", as its map
     * keys.
     */
    enum InfoKey {
        MODEL_NAME,
        FW_VERSION
    }

    /**
     * Decodes the bytes as UTF-8 and fills both keys, falling back to empty strings. A "Ver" split
     * works as in parseModelVersion.
     */
    static Map<String, String> parseModelInfo(byte[] buff) {
        String defalutBuffString = "";
        Map<String, String> results = new HashMap<>();

        results.put(InfoKey.MODEL_NAME.toString(), "");
        results.put(InfoKey.FW_VERSION.toString(), "");

        String buffStr;
        try {
            buffStr = new String(buff, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            buffStr = defalutBuffString;
            results.put(InfoKey.MODEL_NAME.toString(), "");
            results.put(InfoKey.FW_VERSION.toString(), "");
        }

        if (-1 != buffStr.indexOf("Ver")) {
            int index = buffStr.indexOf("Ver");
            results.put(InfoKey.MODEL_NAME.toString(), buffStr.substring(0, index));
            results.put(InfoKey.FW_VERSION.toString(), buffStr.substring(index + "Ver".length()));
        } else {
            // Text starting with "S7" gets a fixed model name. The firmware is the text after
            // "S7", except that when the third character is J, T or K the two characters after
            // "S7" are dropped; for example "S7T1xyz" gives firmware "xyz". Text that is just "S7"
            // gives empty firmware.
            if ((buffStr.length() >= 2) && //Get SP700 Model type
                    (buffStr.startsWith("S7"))) {
                results.put(InfoKey.MODEL_NAME.toString(), "SP700");
                if (buffStr.startsWith("J", "S7".length()) ||
                        buffStr.startsWith("T", "S7".length()) ||
                        buffStr.startsWith("K", "S7".length())) {
                    results.put(InfoKey.FW_VERSION.toString(), buffStr.substring("S7".length() + 2));
                } else {
                    results.put(InfoKey.FW_VERSION.toString(), buffStr.substring("S7".length()));
                }
            } else {
                results.put(InfoKey.MODEL_NAME.toString(), buffStr);
                results.put(InfoKey.FW_VERSION.toString(), defalutBuffString);
            }
        }

        return results;
    }

    /**
     * Reads only rawStatus[0]. After setting statusVersion to 1 and clearing every flag, each set
     * bit turns on offline together with one more flag.
     */
    static void decodeBasicStatus(PrinterStatus status) {
        status.statusVersion = 1;
        status.byte4Bit3 = false;
        status.cashDrawer = false;
        status.coverOpen = false;
        status.byte3Bit3 = false;
        status.byte3Bit3 = false;
        status.statusVersionAtLeast9 = false;
        status.byte7Value = 0;
        status.byte3Bit2Second = false;
        status.byte4Bit1 = false;
        status.byte3Bit2 = false;
        status.offline = false;
        status.byte3Bit6 = false;
        status.byte4Bit5 = false;
        status.byte6Bit1Second = false;
        status.byte4Bit2 = false;
        status.byte6Bit1 = false;
        status.byte8Value = 0;
        status.byte5Bit5 = false;
        status.paperEmpty = false;
        status.byte5Bit2 = false;
        status.byte5Bit1 = false;
        status.byte4Bit6 = false;
        status.byte6Bit3Clear = false;
        status.byte6Bit2Clear = false;
        status.byte6Bit1Clear = false;
        status.byte6Bit6Clear = false;
        status.byte6Bit1Third = false;
        status.byte3Bit5 = false;
        status.byte6Bit6Only = false;
        status.byte4Bit1Second = false;

        if ((status.rawStatus[0] & 0x01) == 0x01) {
            status.offline = true;
            status.paperEmpty = true;
        }
        if ((status.rawStatus[0] & 0x04) == 0x04) {
            status.offline = true;
            status.byte5Bit5 = true;
        }
        if ((status.rawStatus[0] & 0x02) == 0x02) {
            status.offline = true;
            status.coverOpen = true;
        }
    }

    /**
     * Reads rawStatus[1] through rawStatus[8], so rawStatus needs at least nine bytes.
     * statusVersion is taken from the second header byte. Every flag is assigned directly, so no
     * reset is needed.
     */
    static void decodeDetailedStatus(PrinterStatus status) {
        // Bit 0x20 moved right by 2 gives 8, and bits 0x0E moved right by 1 give 0 to 7, so
        // statusVersion ranges from 0 to 15. For example 0x23 gives 8 + 1 = 9, which makes
        // statusVersionAtLeast9 true.
        status.statusVersion = ((status.rawStatus[1] & 0x20) >> 2) + ((status.rawStatus[1] & 0x0E) >> 1);
        status.coverOpen = (status.rawStatus[2] & 0x20) != 0x0;
        status.offline = (status.rawStatus[2] & 0x08) != 0x0;
        status.cashDrawer = (status.rawStatus[2] & 0x04) != 0x0;
        status.byte3Bit6 = (status.rawStatus[3] & 0x40) != 0x0;
        status.byte3Bit5 = (status.rawStatus[3] & 0x20) != 0x0;
        status.byte3Bit3 = (status.rawStatus[3] & 0x08) != 0x0;
        status.byte3Bit2 = (status.rawStatus[3] & 0x04) != 0x0;
        status.byte3Bit2Second = (status.rawStatus[3] & 0x04) != 0x0;
        status.byte4Bit6 = (status.rawStatus[4] & 0x40) != 0x0;
        status.byte4Bit5 = (status.rawStatus[4] & 0x20) != 0x0;
        status.byte4Bit3 = (status.rawStatus[4] & 0x08) != 0x0;
        status.byte4Bit2 = (status.rawStatus[4] & 0x04) != 0x0;
        status.byte4Bit1 = (status.rawStatus[4] & 0x02) != 0x0;
        status.byte4Bit1Second = (status.rawStatus[4] & 0x02) != 0x0;
        status.byte5Bit5 = (status.rawStatus[5] & 0x20) != 0x0;
        status.paperEmpty = (status.rawStatus[5] & 0x08) != 0x0;
        status.byte5Bit2 = (status.rawStatus[5] & 0x04) != 0x0;
        status.byte5Bit1 = (status.rawStatus[5] & 0x02) != 0x0;
        status.byte6Bit1 = (status.rawStatus[6] & 0x02) != 0x0;
        status.byte6Bit1Second = (status.rawStatus[6] & 0x02) != 0x0;
        status.byte6Bit1Third = (status.rawStatus[6] & 0x02) != 0x0;
        status.byte6Bit1Clear = (status.rawStatus[6] & 0x02) == 0x0;
        status.byte6Bit2Clear = (status.rawStatus[6] & 0x04) == 0x0;
        status.byte6Bit3Clear = (status.rawStatus[6] & 0x08) == 0x0;

        // Covers all four mixes of bits 0x40 and 0x20. byte6Bit6Clear is true whenever 0x40 is
        // clear, whatever 0x20 is, and byte6Bit6Only is true only when 0x40 is set and 0x20 is
        // clear.
        if (((status.rawStatus[6] & 0x40) == 0x0) &&
                ((status.rawStatus[6] & 0x20) == 0x0)) {
            status.byte6Bit6Clear = true;
            status.byte6Bit6Only = false;
        } else if (((status.rawStatus[6] & 0x40) == 0x0) &&
                ((status.rawStatus[6] & 0x20) != 0x0)) {
            status.byte6Bit6Clear = true;
            status.byte6Bit6Only = false;
        } else if (((status.rawStatus[6] & 0x40) != 0x0) &&
                ((status.rawStatus[6] & 0x20) == 0x0)) {
            status.byte6Bit6Clear = false;
            status.byte6Bit6Only = true;
        } else if (((status.rawStatus[6] & 0x40) != 0x0) &&
                ((status.rawStatus[6] & 0x20) != 0x0)) {
            status.byte6Bit6Clear = false;
            status.byte6Bit6Only = false;
        }

        status.statusVersionAtLeast9 = (status.statusVersion >= 0x09);
        // Packs five bits into a value from 0 to 31: 0x40 and 0x20 become 0x10 and 0x08, and 0x08,
        // 0x04 and 0x02 become 0x04, 0x02 and 0x01. Bit 0x10 is dropped. For example 0x7E gives
        // 31.
        status.byte7Value = ((status.rawStatus[7] & 0x40) >> 2) | ((status.rawStatus[7] & 0x20) >> 2) | ((status.rawStatus[7] & 0x08) >> 1) | ((status.rawStatus[7] & 0x04) >> 1) | ((status.rawStatus[7] & 0x02) >> 1);
        // Packs bits 0x08, 0x04 and 0x02 into a value from 0 to 7; for example 0x0A gives 0x04 |
        // 0x01 = 5.
        status.byte8Value = ((status.rawStatus[8] & 0x08) >> 1) | ((status.rawStatus[8] & 0x04) >> 1) | ((status.rawStatus[8] & 0x02) >> 1);
    }

    /**
     * Returns a new three-byte array on each call.
     */
    static byte[] getStatusCommand() {
        return new byte[]{0x10, 0x04, 0x04};
    }
}
