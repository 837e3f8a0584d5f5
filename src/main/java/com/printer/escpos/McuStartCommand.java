/*
 * Sends the one-byte command 0x15 to the MCU and expects a response, but allows zero retries and
 * ignores the response.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;

class McuStartCommand extends Command {

	public McuStartCommand(Transport tr) {
		super(tr);
		commandCode = new byte[1];
		commandCode[0] = 0x15;	 
		packet.setTarget(Packet.Target.MCU);
		this.expectsResponse = true;
		this.setRetryCount(0);
	}

	@Override
	public void onResponse(byte[] data) {
		
	}
}
