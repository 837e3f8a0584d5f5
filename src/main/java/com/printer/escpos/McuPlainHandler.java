/*
 * Handles MCU messages with command byte 0x01. It frames any received data, whatever its length,
 * and sends it with a "." label. Exceptions are swallowed, so a failure sends nothing.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.HidDevice;
import com.e.a.a.a.a.message.McuCommandBase.MessageHandler;
import com.e.a.a.a.a.message.Packet;

class McuPlainHandler extends MessageHandler {
	public McuPlainHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[1];
		command[0] = 0x01;
		header.setDevice(Packet.Device.MCU);
	}

	@Override
	public void onReceive(byte[] data) {
		try {
			byte[] frame = frame(data);
			send(frame, (Object) label(frame, "."));
		} catch (Exception e) {}
	}
}
