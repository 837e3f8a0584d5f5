/*
 * Has no transport or callback; it builds a Packet from the reply first, so a reply that makes
 * that constructor throw delivers nothing.
 */
package com.printer.escpos;

import com.e.a.a.a.a.message.McuCommandBase;
import com.e.a.a.a.a.message.Packet;

class ValidatedSender extends McuCommandBase {
	protected ValidatedSender() {
		super(null, null);
	}
	@Override
	public void onResponse(byte[] xdata) {
		try {
			new Packet(xdata);
			byte[] buf = extractPayload(xdata);
			deliverResult(buf, (Object)formatPayload(buf, "."));
		} catch (Exception ex) {}
	}
}
