/*
 * Builds a fixed SSI-framed message that sets the scanner's auto-sleep flag on or off; replies to
 * it are ignored.
 */
package com.e.a.a.a.c.scanner;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;
import com.cyrilin.sdk.lib.api.core.util.ByteArrays;
import com.cyrilin.sdk.lib.api.core.util.ByteUtils;

class AutoSleepCommand extends Command {

    public AutoSleepCommand(Transport transport, boolean on) {
        super(transport);
        this.data = new byte[7];
        this.data[1] = -58; // 0xC6 -58
        this.data[2] = 0x04;
        this.data[3] = 0x00;
        this.data[4] = -1; // 0xFF -1
        this.data[5] = -118; // 0x8a -118
        this.data[6] = (byte) (on ? 0x07 : 0x00);
        // The length byte is the unchecksummed body size, 7, and it is written before the checksum
        // is computed so the checksum covers it.
        this.data[0] = (byte)this.data.length;
        int checksum = ByteUtils.twosComplementChecksum(this.data);

        // Appends the checksum high byte and then the low byte, giving a 9-byte message.
        this.data = ByteArrays.concat(this.data, new byte[]{(byte) (checksum >> 8), (byte) checksum});

        this.header.setDevice(Packet.Device.SCANNER_SSI);
    }

    @Override
    public void onReceive(byte[] data) {
    }
}
