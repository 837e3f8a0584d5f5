package com.e.a.a.a.a.message;

import com.e.a.a.a.a.core.HidDevice;
import com.e.a.a.a.a.core.Transport;

/**
 * Strips the header from the final reply and passes it on as text to listener4.
 */
public abstract class McuCommandBase extends Command {

	private static String tag2 = "AcmeReqMsg";
	protected Listener listener4;
	public McuCommandBase(Transport connection, Listener listener) {
		super(connection);
		keepAlive = true;
		listener4 = listener;
	}

	public interface Listener {
		public void onResponse(McuCommandBase cmd, byte[] data, Object result4);
	}

	/** For the HID handlers, which are given their transport as a HidDevice. */
	public McuCommandBase(HidDevice device, Listener listener) {
		this((Transport) device, listener);
	}

	/** Listener under the printer module's names; ResponseCallback is all of them. */
	public interface Callback extends Listener {
	}

	public interface Handler extends Listener {
	}

	public interface ResponseCallback extends Callback, Handler, MessageHandler.EventListener {
	}

	/** The printer module's base for commands that it reads MCU replies with. */
	public abstract static class MessageHandler extends McuCommandBase {
		public interface EventListener extends Listener {
		}

		public MessageHandler(HidDevice device, Listener listener) {
			super(device, listener);
		}
	}
	
	protected String bytesToString(byte[] bytes, String separator) {
		String result = "";
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes one char by a direct cast.
			result += Character.toString((char) (bytes[i] & 0xFF));
			// The separator goes between chars, never after the last.
			if (i < bytes.length - 1) {
				result += separator;
			}
		}
		return result;
	}

	protected void notifyListener(byte[] data, Object result4) {
		if (listener4 != null) {
			listener4.onResponse(this, data, result4);
		}
	}

	@Override
	public void onResponse(byte[] data) {
	    // Any exception, including one thrown by the listener, is swallowed here.
	    try {
			new Packet(data);
			data = stripHeader(data);
	        String value = bytesToString(data, "");
			notifyListener(data, value);
		} catch (Exception e) {
		}
	}

	@Override
	public void onAck(byte[] data) {
		super.onAck(data);
	}

	/** Same as notifyListener. */
	protected void deliver(byte[] data, Object result) {
		notifyListener(data, result);
	}

	/** Same as bytesToString. */
	protected String parseValue(byte[] bytes, String separator) {
		return bytesToString(bytes, separator);
	}

	/** Same as notifyListener. */
	protected void deliverResult(byte[] data, Object result) {
		notifyListener(data, result);
	}

	/** Same as notifyListener. */
	protected void complete(byte[] data, Object result) {
		notifyListener(data, result);
	}

	/** Same as notifyListener. */
	protected void send(byte[] data, Object result) {
		notifyListener(data, result);
	}

	/** Same as bytesToString. */
	protected String formatPayload(byte[] bytes, String separator) {
		return bytesToString(bytes, separator);
	}

	/** Same as bytesToString. */
	protected String label(byte[] bytes, String separator) {
		return bytesToString(bytes, separator);
	}

	/** Same as bytesToString. */
	protected String readString(byte[] bytes, String separator) {
		return bytesToString(bytes, separator);
	}
}
