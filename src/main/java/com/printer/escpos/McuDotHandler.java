/*
 * Handles MCU messages with command byte 0x00. Only data longer than five bytes is used: a Packet
 * is built from it first, then the data is framed and sent with a "." label. Any exception stops
 * the send and is swallowed.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.HidDevice;
import com.e.a.a.a.a.message.McuCommandBase.MessageHandler;
import com.e.a.a.a.a.message.Packet;

class McuDotHandler extends MessageHandler {
	public McuDotHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[1];
		command[0] = 0x00;
		header.setDevice(Packet.Device.MCU);
	}

	@Override
	public void onReceive(byte[] data) {
		try {
			if (data.length > 5) {
				new Packet(data);
				byte[] frame = frame(data);
				send(frame, (Object) label(frame, "."));
			}
		} catch (Exception e) {}
	}
}
