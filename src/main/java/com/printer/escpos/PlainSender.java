/*
 * Has no transport or callback; onResponse formats the extracted payload with "" and delivers it.
 */
package com.printer.escpos;

import com.e.a.a.a.a.message.McuCommandBase;

class PlainSender extends McuCommandBase {
	protected PlainSender() {
		super(null, null);
	}
	
	@Override
	public void onResponse(byte[] xdata) {
		try {
			byte[] buf = extractPayload(xdata);
			deliverResult(buf, (Object)formatPayload(buf, ""));
		} catch (Exception ex) {}
	}
}
