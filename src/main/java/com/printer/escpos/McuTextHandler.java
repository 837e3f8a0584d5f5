/*
 * Handles MCU messages with command byte 0x02. A Packet is built from the data before framing, so
 * an exception from that constructor skips the send. There is no length check.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.HidDevice;
import com.e.a.a.a.a.message.McuCommandBase.MessageHandler;
import com.e.a.a.a.a.message.Packet;

class McuTextHandler extends MessageHandler {
	public McuTextHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[1];
		command[0] = 0x02;
		header.setDevice(Packet.Device.MCU);
	}

	@Override
	public void onReceive(byte[] data) {
		try {
			new Packet(data);
			byte[] frame = frame(data);
			send(frame, (Object) label(frame, ""));
		} catch (Exception e) {}
	}
}
