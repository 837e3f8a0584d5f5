package com.e.a.a.a.a.core;

import android.content.Context;

/**
 * Subclasses report open, data, error and close events through the listener given here.
 */
public abstract class Transport {

	public static enum ErrorCode {
		CONNECTION_FAILED, USB_SENDING_FAILED, USB_READING_FAILED
	};
	
	/**
	 * Connection calls these from its background thread, not the caller's.
	 */
	public interface Listener {
		public void onOpened();

		public void onError(ErrorCode code);

		public void onData(byte[] buffer);

		public void onClosed();
	}

	protected Listener listener = null;
	protected Context context = null;
	public Transport(Context context, Listener listener) {
		this.listener = listener;
		this.context = context;
	}

	public abstract boolean isConnected();

	public abstract void send(byte[] data);

	public abstract void open();

	public abstract void close();

}
