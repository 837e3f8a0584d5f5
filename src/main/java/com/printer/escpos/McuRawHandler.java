package com.printer.escpos;

import com.printer.sdk.core.lib.io.message.MessageHandler;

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
