/*
 * Sends the one-byte command 0x04 to the MCU as fire-and-forget: no ack or response is expected,
 * and both receive handlers ignore anything that arrives.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;

class McuSimpleCommand extends Command {

	public McuSimpleCommand(Transport tr) {
		super(tr);
		commandCode = new byte[1];
		commandCode[0] = 0x04;
		packet.setTarget(Packet.Target.MCU);
		this.requiresAck = false;
		this.expectsResponse = false;
	}

	@Override
	public void onResponse(byte[] data) {
		
	}

	@Override
	public void onDataReceived(byte[] data) {
	}

}
