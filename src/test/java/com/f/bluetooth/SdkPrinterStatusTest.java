package com.f.bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
