package com.e.a.a.a.c.scanner;

import com.retail.peripheral.sdk.android.core.base.Transport;
import com.retail.peripheral.sdk.android.core.comm.Command;
import com.retail.peripheral.sdk.android.core.comm.Packet;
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
        this.data[0] = (byte)this.data.length;
        int checksum = ByteUtils.twosComplementChecksum(this.data);

        this.data = ByteArrays.concat(this.data, new byte[][]{});

        this.packet.setType(Packet.Type.SCANNER_SSI);
    }

    @Override
    public void onResponse(byte[] data) {
    }
}
