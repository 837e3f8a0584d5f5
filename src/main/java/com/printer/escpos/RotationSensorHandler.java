/*
 * Addresses the rotation sensor with a zero-length command. onReceive ignores all incoming data,
 * so replies cause no frame, send or event.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.HidDevice;
import com.e.a.a.a.a.message.McuCommandBase.MessageHandler;
import com.e.a.a.a.a.message.Packet;

class RotationSensorHandler extends MessageHandler {
	public RotationSensorHandler(HidDevice hidDevice, MessageHandler.EventListener internalEvents) {
		super(hidDevice, internalEvents);
		command = new byte[0];
		header.setDevice(Packet.Device.ROTATION_SENSOR);
	}

	@Override
	public void onReceive(byte[] data) {
	}
}
