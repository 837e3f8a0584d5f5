/*
 * Abstract base for a byte link that opens, sends and closes, and reports opened, data, errors and
 * closed to the one listener given at construction. Subclasses supply the four abstract methods,
 * and Connection is the Bluetooth socket version.
 */
package com.e.a.a.a.a.core;

import android.content.Context;

public abstract class Transport implements HidDevice {

	public static enum ErrorCode {
		CONNECTION_FAILED, USB_SENDING_FAILED, USB_READING_FAILED
	};
	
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


	/** ErrorCode under the printer module's name; same constants. */
	public static enum TransportError {
		CONNECTION_FAILED, USB_SENDING_FAILED, USB_READING_FAILED
	}

	/** Listener under the printer module's names: onOpen, onError(TransportError), onClose. */
	public interface TransportListener extends Listener {
		void onOpen();

		void onError(TransportError error);

		void onClose();

		default void onOpened() {
			onOpen();
		}

		/**
		 * Maps by constant name, so each ErrorCode needs a TransportError of the same name or
		 * valueOf throws.
		 */
		default void onError(ErrorCode code) {
			onError(TransportError.valueOf(code.name()));
		}

		default void onClosed() {
			onClose();
		}
	}
}
