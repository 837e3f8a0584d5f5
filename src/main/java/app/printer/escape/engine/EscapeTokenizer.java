package app.printer.escape.engine;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits print data into text, line ends and escape sequences, and turns them into ESC/POS bytes.
 *
 * An escape sequence is ESC '|', an optional '!', an optional number and a code:
 * P (cut, number = percent), fP (feed and cut), sP (feed, cut and stamp), B (print stored
 * bitmap number), tL / bL / sL (top logo, bottom logo, stamp), lF / uF / rF (feed lines, feed
 * dots, reverse feed lines), fT (font number), bB (shading, '!' turns it off),
 * R{type,width,height,align,text,data} (barcode) and dL{x1,y1,x2,y2,thickness,pattern} (line).
 */
public class EscapeTokenizer {

    public enum EscapeCode {
        ESC_P, ESC_FP, ESC_SP, ESC_B, ESC_TL, ESC_BL, ESC_SL, ESC_LF, ESC_UF, ESC_RF, ESC_R, ESC_DL,
        ESC_FT, ESC_BB, ESC_CRLF, ESC_ERROR, TEXT
    }

    public enum BarcodeType {
        BAR_UPCA(65), BAR_UPCE(66), BAR_JAN8(68), BAR_JAN13(67), BAR_ITF(70), BAR_CODABER(71),
        BAR_CODE39(69), BAR_CODE93(72), BAR_CODE128(73);

        final int code;

        BarcodeType(int code) {
            this.code = code;
        }
    }

    public enum BarcodeAlign {
        BAR_LEFT, BAR_CENTER, BAR_RIGHT
    }

    public enum BarcodeText {
        BAR_NONE, BAR_ABOVE, BAR_BELOW
    }

    private static final String ESC = "\u001b|";
    private static final Pattern SEQUENCE = Pattern.compile(
            "^\u001b\\|(!?)(-?\\d*)(fP|sP|tL|bL|sL|lF|uF|rF|dL|fT|bB|P|B|R)(?:\\{([^}]*)\\})?");
    private static final String[] CODE_NAMES = {"P", "fP", "sP", "B", "tL", "bL", "sL", "lF", "uF", "rF", "R", "dL", "fT", "bB"};

    private final Charset charset;

    public EscapeTokenizer(Charset charset) {
        this.charset = charset;
    }

    /**
     * [code, body, rest]: the first piece of data, what it holds and the data after it. A line
     * end gives ESC_CRLF, text up to the next line end or escape gives TEXT, an escape sequence
     * its code (ESC_ERROR when it is not one of the codes above).
     */
    public List<String> split(String data) {
        if (data.startsWith("\r\n")) {
            return Arrays.asList(EscapeCode.ESC_CRLF.toString(), "\r\n", data.substring(2));
        }
        if (data.startsWith("\n")) {
            return Arrays.asList(EscapeCode.ESC_CRLF.toString(), "\n", data.substring(1));
        }
        if (data.startsWith(ESC)) {
            Matcher m = SEQUENCE.matcher(data);
            if (!m.find()) {
                return Arrays.asList(EscapeCode.ESC_ERROR.toString(), ESC, data.substring(ESC.length()));
            }
            return Arrays.asList(codeOf(m.group(3)).toString(), m.group(), data.substring(m.end()));
        }
        int end = data.length();
        for (String stop : new String[]{"\r\n", "\n", ESC}) {
            int at = data.indexOf(stop);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return Arrays.asList(EscapeCode.TEXT.toString(), data.substring(0, end), data.substring(end));
    }

    /**
     * [0] code, [1] the sequence, [2] "|" or "|!", [3] the number ("" if none), [4]..[9] the
     * arguments in braces ("" where missing). An unknown sequence gives ESC_ERROR and blanks.
     */
    public List<String> parseParams(String body) {
        List<String> params = new ArrayList<>(Arrays.asList(EscapeCode.ESC_ERROR.toString(), body, "", "", "", "", "", "", "", ""));
        Matcher m = SEQUENCE.matcher(body);
        if (m.find()) {
            params.set(0, codeOf(m.group(3)).toString());
            params.set(2, "|" + m.group(1));
            params.set(3, m.group(2));
            if (m.group(4) != null) {
                String[] args = m.group(4).split(",", 6);
                for (int i = 0; i < args.length; i++) {
                    params.set(4 + i, args[i].trim());
                }
            }
        }
        return params;
    }

    private static EscapeCode codeOf(String name) {
        for (int i = 0; i < CODE_NAMES.length; i++) {
            if (CODE_NAMES[i].equals(name)) {
                return EscapeCode.values()[i];
            }
        }
        return EscapeCode.ESC_ERROR;
    }

    public List<byte[]> appendText(List<byte[]> list, String text) {
        if (text.length() > 0) {
            list.add(text.getBytes(charset));
        }
        return list;
    }

    public List<byte[]> appendCrLf(List<byte[]> list) {
        list.add(new byte[]{0x0D, 0x0A});
        return list;
    }

    /** Ends the text line before a command that works at the start of a line. */
    public List<byte[]> appendEscape(List<byte[]> list, String code) {
        if (!code.equals(EscapeCode.ESC_FT.toString()) && !code.equals(EscapeCode.ESC_BB.toString())) {
            list.add(new byte[]{0x0A});
        }
        return list;
    }

    /** Cut: full at 100 percent, partial below (GS V with feed). */
    public List<byte[]> appendFeed(List<byte[]> list, int percent) {
        list.add(new byte[]{0x1D, 0x56, (byte) (percent >= 100 ? 65 : 66), 0});
        return list;
    }

    public List<byte[]> appendLf(List<byte[]> list, int lines) {
        list.add(new byte[]{0x1B, 0x64, (byte) clamp(lines)});
        return list;
    }

    public List<byte[]> appendUf(List<byte[]> list, int dots) {
        list.add(new byte[]{0x1B, 0x4A, (byte) clamp(dots)});
        return list;
    }

    public List<byte[]> appendRf(List<byte[]> list, int lines) {
        list.add(new byte[]{0x1B, 0x65, (byte) clamp(lines)});
        return list;
    }

    /** Prints stored bitmap number n (FS p n 0). */
    public List<byte[]> appendB(List<byte[]> list, int number) {
        list.add(new byte[]{0x1C, 0x70, (byte) clamp(number), 0});
        return list;
    }

    public List<byte[]> appendTl(List<byte[]> list) {
        return appendB(list, 1);
    }

    public List<byte[]> appendBl(List<byte[]> list) {
        return appendB(list, 2);
    }

    public List<byte[]> appendSl(List<byte[]> list) {
        return appendB(list, 3);
    }

    /** ESC a align, GS H text position, GS h height, GS w module width, GS k type length data. */
    public List<byte[]> appendBarcode(List<byte[]> list, BarcodeType type, int height, int width,
                                      BarcodeAlign align, BarcodeText text, String data) {
        byte[] bytes = data.getBytes(charset);
        list.add(new byte[]{0x1B, 0x61, (byte) align.ordinal(),
                0x1D, 0x48, (byte) (text == BarcodeText.BAR_NONE ? 0 : text == BarcodeText.BAR_ABOVE ? 1 : 2),
                0x1D, 0x68, (byte) clamp(height),
                0x1D, 0x77, (byte) Math.max(2, Math.min(6, width)),
                0x1D, 0x6B, (byte) type.code, (byte) bytes.length});
        list.add(bytes);
        list.add(new byte[]{0x0A, 0x1B, 0x61, 0});
        return list;
    }

    /**
     * A line from x1 to x2, thickness dots high, as a raster image (GS v 0); y1, y2 and the
     * pattern do not apply on a receipt, which prints the line where it is.
     */
    public List<byte[]> appendLine(List<byte[]> list, int x1, int y1, int x2, int y2, int thickness, int pattern) {
        int left = Math.max(0, Math.min(x1, x2));
        int right = Math.max(x1, x2);
        int rows = Math.max(1, thickness);
        int bytesPerRow = (right + 8) / 8;
        byte[] image = new byte[8 + bytesPerRow * rows];
        image[0] = 0x1D;
        image[1] = 0x76;
        image[2] = 0x30;
        image[3] = 0;
        image[4] = (byte) (bytesPerRow % 256);
        image[5] = (byte) (bytesPerRow / 256);
        image[6] = (byte) (rows % 256);
        image[7] = (byte) (rows / 256);
        for (int y = 0; y < rows; y++) {
            for (int x = left; x <= right; x++) {
                image[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        list.add(image);
        return list;
    }

    public List<byte[]> appendFont(List<byte[]> list, int font) {
        list.add(new byte[]{0x1B, 0x4D, (byte) clamp(font)});
        return list;
    }

    /** Reverse (white on black) print on or off (GS B n). */
    public List<byte[]> appendShading(List<byte[]> list, boolean reverse, int width) {
        list.add(new byte[]{0x1D, 0x42, (byte) (reverse ? 1 : 0)});
        return list;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
