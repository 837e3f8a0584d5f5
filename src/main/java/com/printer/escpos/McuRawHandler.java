/*
 * Frames each received message and sends it with a label. Its constructor passes null for both
 * device and listener.
 */
package com.printer.escpos;

import com.e.a.a.a.a.message.McuCommandBase.MessageHandler;

class McuRawHandler extends MessageHandler {
	@Override
	public void onReceive(byte[] data) {
		try {
			byte[] frame = frame(data);
			send(frame, (Object) label(frame, ""));
		} catch (Exception e) {}
	}

	protected McuRawHandler() {
		super(null, null);
	}
}
