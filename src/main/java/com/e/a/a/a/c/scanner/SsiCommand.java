/*
 * Builds an SSI-framed beep request carrying the pattern's code; any reply to it is ignored.
 */
package com.e.a.a.a.c.scanner;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;
import com.cyrilin.sdk.lib.api.core.util.ByteArrays;
import com.cyrilin.sdk.lib.api.core.util.ByteUtils;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;

class SsiCommand extends Command {

    public SsiCommand(Transport transport, PrinterConstants.BeepPattern pattern) {
        super(transport);
        this.data = new byte[5];
        this.data[1] = -26; // 0xE6
        this.data[2] = 0x04;
        this.data[3] = 0x00;
        this.data[4] = pattern.getCode();
        // The length byte, 5, is set before the checksum so the checksum covers it, matching
        // AutoSleepCommand's layout with a shorter body.
        this.data[0] = (byte)this.data.length;
        int checksum = ByteUtils.twosComplementChecksum(this.data);

        // Appends the checksum high byte and then the low byte, giving a 7-byte message.
        this.data = ByteArrays.concat(this.data, new byte[]{(byte) (checksum >> 8), (byte) checksum});

        this.header.setDevice(Packet.Device.SCANNER_SSI);
    }

    @Override
    public void onReceive(byte[] data) {
    }
}
