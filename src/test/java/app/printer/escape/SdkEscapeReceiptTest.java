package app.printer.escape;

import app.printer.escape.io.PrinterTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * A receipt printed as the terminal printer does it (CasioVr100Device.printLine): the parser on
 * the transport, text lines ended by "\n", escape sequences for the printer commands.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkEscapeReceiptTest {

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    @Test
    public void receiptLinesAndFeedReachTheTransport() {
        PrinterTransport transport = new PrinterTransport();
        EscapeCommandParser parser = new EscapeCommandParser();
        assertEquals(0, parser.start(transport));
        assertEquals(0, parser.processData("COFFEE   2.50\nTOTAL    2.50\n\u001b|2lF"));
        assertEquals(0, parser.finish());

        assertArrayEquals(bytes(new byte[]{0x1B, 0x40},
                "COFFEE   2.50", new byte[]{0x0D, 0x0A},
                "TOTAL    2.50", new byte[]{0x0D, 0x0A},
                new byte[]{0x1B, 0x64, 2}), transport.getWritten());
    }

    @Test
    public void textWithoutLineEndIsPrintedByFinish() {
        PrinterTransport transport = new PrinterTransport();
        EscapeCommandParser parser = new EscapeCommandParser();
        parser.start(transport);
        parser.processData("THANK YOU");
        assertArrayEquals(new byte[]{0x1B, 0x40}, transport.getWritten());
        parser.finish();
        assertArrayEquals(bytes(new byte[]{0x1B, 0x40}, "THANK YOU", new byte[]{0x0D, 0x0A}), transport.getWritten());
    }

    @Test
    public void dataWithoutSessionIsRefused() {
        EscapeCommandParser parser = new EscapeCommandParser();
        assertEquals(2, parser.processData("X\n"));
        assertEquals(2, parser.finish());
    }

    @Test
    public void barcodeEscapeWithoutItsLengthReportsAnError() {
        PrinterTransport transport = new PrinterTransport();
        EscapeCommandParser parser = new EscapeCommandParser();
        parser.start(transport);
        assertEquals(1, parser.processData("\u001b|B"));
        assertEquals(0, parser.finish());
    }
}
