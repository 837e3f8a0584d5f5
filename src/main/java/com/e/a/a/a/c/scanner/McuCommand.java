/*
 * Base for MCU queries: the payload is a single message-id byte sent with an MCU header, and the
 * name later keys the reply into PrinterInfo.
 */
package com.e.a.a.a.c.scanner;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.McuCommandBase;
import com.e.a.a.a.a.message.Packet;

abstract class McuCommand extends McuCommandBase {
    protected String name;
    protected String defaultValue;

    /**
     * defaultValue is kept for subclasses; IntegerMcuCommand always passes an empty one.
     */
    public McuCommand(Transport transport, Listener listener, String name, byte messageId, String defaultValue) {
        super(transport, listener);
        this.name = name;
        this.defaultValue = defaultValue;
        this.data = new byte[1];
        this.data[0] = messageId;

        this.header.setDevice(Packet.Device.SCANNER_MCU);
    }

    public String getName() {
        return name;
    }
}
