package com.printer.escpos;

import com.printer.sdk.core.lib.io.device.HidDevice;
import com.printer.sdk.core.lib.io.message.MessageHandler;
import com.printer.sdk.core.lib.io.message.Packet;

class McuPlainHandler extends MessageHandler {
	public McuPlainHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[1];
		command[0] = 0x01;
		McuRawHandler.register(Packet.Source.MCU);
	}

	@Override
	public void onReceive(byte[] data) {
		try {
			byte[] frame = frame(data);
			send(frame, (Object) label(frame, "."));
		} catch (Exception e) {}
	}
}
