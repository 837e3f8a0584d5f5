/*
 * One-way cash drawer command: it sends a single zero byte under the CASH_DRAWER API type, asks
 * for no acknowledgement, and ignores both matched and unmatched replies.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;

class CashDrawerCommand extends Command {
    public CashDrawerCommand(Transport serialIo) {
        super(serialIo);
        payload = new byte[1];
        payload[0] = 0;
        packet.setApiType(Packet.ApiTypes.CASH_DRAWER);
        needsAck = false;
    }

    @Override
    public void onReceive(byte[] dataBytes) {
        // No operation
    }

    @Override
    public void onUnhandled(byte[] dataBytes) {
        // No operation
    }
}
