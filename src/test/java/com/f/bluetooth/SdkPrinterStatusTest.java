package com.f.bluetooth;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TerminalUsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status word the ports read: its version (second header byte) decides whether the printer
 * has the checked block that "print and wait until done" needs.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPrinterStatusTest {

    private static PrinterStatus decode(int header2, int byte2) {
        PrinterStatus status = new PrinterStatus();
        status.rawStatus[0] = 0x2F;
        status.rawStatus[1] = (byte) header2;
        status.rawStatus[2] = (byte) byte2;
        status.rawLength = 9;
        StatusParser.decodeDetailedStatus(status);
        return status;
    }

    @Test
    public void versionNineHeaderHasTheCheckedBlock() {
        PrinterStatus status = decode(0x22, 0x00);
        assertEquals(9, status.statusVersion);
        assertTrue(status.statusVersionAtLeast9);
        assertFalse(status.offline);
    }

    @Test
    public void olderVersionHasNoCheckedBlockAndFlagsAreRead() {
        PrinterStatus status = decode(0x0E, 0x28);
        assertEquals(7, status.statusVersion);
        assertFalse(status.statusVersionAtLeast9);
        assertTrue(status.offline);
        assertTrue(status.coverOpen);
    }

    @Test
    public void usbPortZeroSearchesBySerialAndReportsNoPrinter() {
        Context context = RuntimeEnvironment.getApplication();
        TerminalUsb usb = new TerminalUsb(context);
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.USB_SERVICE, usb);
        usb.plug(1305, 0x0001); // a Star printer whose serial is not "0"
        PrinterException e = assertThrows(PrinterException.class, () -> new UsbPrinter("USB:0", "", 1000, context));
        assertEquals("Cannot find star micronics printer", e.getMessage());
    }
}
