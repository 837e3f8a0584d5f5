/*
 * Sends the one-byte command 0xf4 to the MCU and waits up to 60000 for a reply, whose payload is
 * formatted with "" and delivered to the callback.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.McuCommandBase;
import com.e.a.a.a.a.message.Packet;

class McuCommandSender extends McuCommandBase {
	
	public McuCommandSender(Transport tr, Callback callback) {
		super(tr, callback);
		commandCode = new byte[1];
		commandCode[0] = (byte)0xf4;
		packet.setTarget(Packet.Target.MCU);
		this.expectsResponse = true;
		this.timeoutMs = 60000;
	}

	@Override
	public void onResponse(byte[] xdata) {
		try {
			new Packet(xdata);
			byte[] buf = extractPayload(xdata);
			deliverResult(buf, (Object)formatPayload(buf, ""));
		} catch (Exception ex) {}
	}

}
