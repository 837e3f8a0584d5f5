package com.printer.escpos;

import com.printer.sdk.protocol.core.base.transport.Transport;
import com.printer.sdk.protocol.core.base.command.Command;
import com.printer.sdk.protocol.core.base.command.Packet;

class McuSimpleCommand extends Command {

	public McuSimpleCommand(Transport tr) {
		super(tr);
		commandCode = new byte[1];
		commandCode[0] = 0x04;
		packet.setTarget(Packet.Target.MCU);
		// Neither an ack nor a response is expected, so both receive hooks below ignore any
		// incoming data.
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
