package com.printer.escpos;

import com.printer.sdk.core.lib.io.device.HidDevice;
import com.printer.sdk.core.lib.io.message.MessageHandler;
import com.printer.sdk.core.lib.io.message.Packet;

class McuTextHandler extends MessageHandler {
	public McuTextHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[1];
		command[0] = 0x02;
		McuRawHandler.register(Packet.Source.MCU);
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
