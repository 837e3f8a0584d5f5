package com.e.a.a.a.c.scanner;

import com.retail.peripheral.sdk.android.core.base.Transport;
import com.retail.peripheral.sdk.android.core.comm.McuCommandBase;
import com.retail.peripheral.sdk.android.core.comm.Packet;

abstract class McuCommand extends McuCommandBase {
    protected String name;
    protected String defaultValue;

    public McuCommand(Transport transport, Listener listener, String name, byte messageId, String defaultValue) {
        super(transport, listener);
        this.name = name;
        this.defaultValue = defaultValue;
        this.data = new byte[1];
        this.data[0] = messageId;

        this.packet.setType(Packet.Type.SCANNER_MCU);
    }

    public String getName() {
        return name;
    }
}
