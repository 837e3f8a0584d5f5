package com.syderix.encode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The graphic-mode builder the app asks for (TextBitmapPrinter's type) draws barcodes as one
 * raster row ('b' n 0 + dots), one module per dot at Mode6.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkBarcodeEncodeTest {

    private static byte[] printedRow(String data, Printer.BarcodeType type) {
        Printer printer = c_2.a(c_2.a_2.StarGraphic);
        printer.reset();
        printer.printBarcode(data.getBytes(StandardCharsets.US_ASCII), type, Printer.BarcodeSize.Mode6, 1, false);
        printer.finish();
        return printer.readBytes();
    }

    /** 'b' row header followed by the modules packed eight to a byte, first module in the top bit. */
    private static byte[] row(String modules) {
        int bytes = (modules.length() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(98);
        out.write(bytes % 256);
        out.write(bytes / 256);
        byte[] bits = new byte[bytes];
        for (int i = 0; i < modules.length(); i++) {
            if (modules.charAt(i) == '1') {
                bits[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        out.write(bits, 0, bits.length);
        return out.toByteArray();
    }

    @Test
    public void ean13IsDrawnWithParityFromTheFirstDigitAndComputedCheckDigit() {
        // 4 selects L G L L G G for 9 0 1 2 3 4; the right half uses R codes; 4 is the check digit.
        String modules = "101"
                + "0001011" + "0100111" + "0011001" + "0010011" + "0100001" + "0011101"
                + "01010"
                + "1001110" + "1010000" + "1000100" + "1001000" + "1110100" + "1011100"
                + "101";
        assertEquals(95, modules.length());
        // The given 13th digit is replaced by the computed one, so a wrong one prints the same.
        assertArrayEquals(row(modules), printedRow("4901234567894", Printer.BarcodeType.JAN13));
        assertArrayEquals(row(modules), printedRow("4901234567890", Printer.BarcodeType.JAN13));
    }

    @Test
    public void code128SetBIsDrawnWithStartChecksumAndStop() {
        // Start B (104), 'A' (33), 'B' (34), checksum (104 + 33 + 2 * 34) % 103 = 102, stop.
        String modules = "11010010000" + "10100011000" + "10001011000" + "11110101110" + "1100011101011";
        assertArrayEquals(row(modules), printedRow("{BAB", Printer.BarcodeType.Code128));
    }

    @Test
    public void invalidBarcodeDataPrintsNothing() {
        // Code 128 data must start with a set selector; EAN-13 needs 12 or 13 digits.
        assertEquals(0, printedRow("AB", Printer.BarcodeType.Code128).length);
        assertEquals(0, printedRow("490123", Printer.BarcodeType.JAN13).length);
    }
}
