package com.printer.escpos;

import com.printer.sdk.protocol.core.base.transport.Transport;
import com.printer.sdk.protocol.core.base.command.Command;
import com.printer.sdk.protocol.core.base.command.Packet;

class McuStartCommand extends Command {

	public McuStartCommand(Transport tr) {
		super(tr);
		commandCode = new byte[1];
		commandCode[0] = 0x15;	 
		packet.setTarget(Packet.Target.MCU);
		this.expectsResponse = true;
		// A response is awaited, but with zero retries the command is sent only once. The response
		// contents are ignored.
		this.setRetryCount(0);
	}

	@Override
	public void onResponse(byte[] data) {
		
	}
}
