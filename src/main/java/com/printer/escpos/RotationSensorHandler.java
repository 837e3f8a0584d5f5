package com.printer.escpos;

import com.printer.sdk.core.lib.io.device.HidDevice;
import com.printer.sdk.core.lib.io.message.MessageHandler;
import com.printer.sdk.core.lib.io.message.Packet;

class RotationSensorHandler extends MessageHandler {
	public RotationSensorHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[0];
		McuRawHandler.register(Packet.Source.ROTATION_SENSOR);
	}

	@Override
	public void onReceive(byte[] data) {
	}
}
