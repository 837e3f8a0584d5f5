package com.printer.escpos;

import com.printer.sdk.core.lib.io.device.HidDevice;
import com.printer.sdk.core.lib.io.message.MessageHandler;
import com.printer.sdk.core.lib.io.message.Packet;

class McuDotHandler extends MessageHandler {
	public McuDotHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[1];
		command[0] = 0x00;
		McuRawHandler.register(Packet.Source.MCU);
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
