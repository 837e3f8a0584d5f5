package com.printer.escpos;

import android.content.Context;

import java.nio.charset.Charset;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants;

/**
 * Character encoding and code page selector.
 */
class CharacterEncoder {
    private CodePageTable codePages;
    private Context context;

    public CharacterEncoder(Context context) {
        this.context = context;
        codePages = new CodePageTable(context);
    }

    public class EncodedChar {
        public byte[] bytes = new byte[2];
        public PrinterConstants.CodePage codePage = null;
    }

    /**
     * Encodes a character as two bytes together with the code page to select for it.
     * Falls back to the USA code page with the raw character value.
     */
    public EncodedChar encode(char in) {
        EncodedChar output = new EncodedChar();
        // Characters up to 0x7F skip every lookup and go out on the USA page, with the high byte
        // zero.
        if (in > 0x7F) {
            // Characters in this range are tried as kanji first
            if (in >= 0x3000 && in <= 0xFFEF) {
                try {
                    if (!Charset.forName("euc-jp").newEncoder().canEncode(in)) {
                        throw new java.io.UnsupportedEncodingException("euc-jp");
                    }
                    byte[] bs = (new String(new char[] { in })).getBytes("euc-jp");
                    // A one-byte result is given a zero high byte. For example, EUC-JP bytes 0xB0
                    // 0xA1 give 0xB0A1, and subtracting 0x8080 leaves 0x3021.
                    int l = (bs.length > 1) ? (((int)bs[0] & 0xFF) << 8) | ((int)bs[1] & 0xFF) : (((int)0x0 & 0xFF) << 8) | ((int)bs[0] & 0xFF);
                    // Strip the EUC-JP high bits
                    l -= 0x8080;
                    output.codePage = PrinterConstants.CodePage.CP_KANJI;
                    output.bytes[0] = (byte) ((l & 0xFF00) >> 8);
                    output.bytes[1] = (byte) ((l & 0xFF));
                    return output;
                } catch (Exception e) { }
            }
            // Test character with all known code pages. Return first matched code page.
            for (PrinterConstants.CodePage codePage : codePages.getCodePages().keySet()) {
                char[][] charTable = (char[][]) codePages.getCodePages().get(codePage);
                for (int i = 0; i < charTable.length; i++) {
                    if (Character.compare(charTable[i][0], in) == 0) {
                        output.bytes[0] = (byte) ((charTable[i][1] & 0xFF00) >> 8);
                        output.bytes[1] = (byte) (charTable[i][1] & 0xFF);
                        output.codePage = codePage;
                        return output;
                    }
                }
            }
        }
        // Fallback: the raw UTF-16 value is split into two bytes. For example, 0x0041 becomes 0x00
        // 0x41.
        output.codePage = PrinterConstants.CodePage.CP_USA;
        output.bytes[0] = (byte) ((in & 0xFF00) >> 8);
        output.bytes[1] = (byte) (in & 0xFF);
        return output;
    }

}
