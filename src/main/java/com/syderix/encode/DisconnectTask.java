/*
 * Background thread that tears down a printer connection. It stops the owner's worker threads,
 * releases the port, then publishes state changes and a final disconnect notice through the
 * owner's handler. With force set, the retry thread is also stopped and the impossible-state and
 * accessory events are left out. Every printer and reader state ends as Invalid either way.
 */
package com.syderix.encode;

import com.f.bluetooth.PrinterException;
import com.f.bluetooth.PrinterBase;

class DisconnectTask extends Thread {

	final PrinterConnection owner;
	final boolean force;
	final PrinterCallback listener;

	DisconnectTask(final PrinterConnection owner,
				   final boolean force,
				   final PrinterCallback listener) {
		super();
		this.owner = owner;
		this.force = force;
		this.listener = listener;
	}

	@Override
	public void run() {
		boolean retry = false;
		boolean barcode = false;
		boolean status = false;

		// The retry thread is stopped only on a forced disconnect, so an unforced one leaves it
		// running.
		if (force && owner.retryThread != null) {
			retry = true;
		}

		if (owner.barcodeThread != null ) {
			barcode = true;
		}

		if (owner.statusThread != null ) {
			status = true;
		}

		// Every worker is signalled before any is joined, so they wind down together rather than
		// each waiting behind the previous join.
		if (retry) {
			owner.retryThread.setRunning(false);
		}

		if (barcode) {
			owner.barcodeThread.setRunning(false);
		}

		if (status) {
			owner.statusThread.setRunning(false);
		}

		if (retry) {
			try {
				owner.retryThread.join();
			}
			catch (final InterruptedException e) {
				// Nothing
			}

			// The field is cleared even when the join was interrupted.
			owner.retryThread = null;
		}

		if (barcode) {
			try {
				owner.barcodeThread.join();
			}
			catch (final InterruptedException e) {
				// Nothing
			}

			owner.barcodeThread = null;
		}

		if (status) {
			owner.statusThread.setRunning(false);

			try {
				owner.statusThread.join();
			}
			catch (final InterruptedException e) {
				// Nothing
			}

			owner.statusThread = null;
		}

		// Holding the owner's lock keeps the port release and the null assignment together for any
		// code that also synchronizes on the owner.
		synchronized (owner) {
			if (owner.connection != null) {
				try {
					PrinterBase.releasePort(owner.connection);
				}
				catch (final PrinterException e) {
					// nothing
				}

				owner.connection = null;
			}
		}

		// Impossible events are posted only when not forced and when the state is not already
		// Impossible, so repeated disconnects do not repeat them. The reader check below follows
		// the same rule for its two modes.
		if (((owner.mode == PrinterConnection.ConnectionMode.Standard) ||
				(owner.mode == PrinterConnection.ConnectionMode.WithBarcodeReader)) &&
				!force && (owner.printerState != PrinterConnection.PrinterState.Impossible)) {
			final PrinterConnection.EventTask task;

			owner.printerState = PrinterConnection.PrinterState.Impossible;
			owner.paperState = PrinterConnection.PaperState.Impossible;
			owner.coverState = PrinterConnection.CoverState.Impossible;
			owner.cashDrawerState = PrinterConnection.CashDrawerState.Impossible;

			task = owner.new EventTask(PrinterConnection.EventType.PrinterImpossible);
			owner.handler.post(task);

			owner.postStatusUpdate();
		}

		if (((owner.mode == PrinterConnection.ConnectionMode.WithBarcodeReader) ||
				(owner.mode == PrinterConnection.ConnectionMode.OnlyBarcodeReader)) &&
				!force && (owner.barcodeReaderState != PrinterConnection.BarcodeReaderState.Impossible)) {
			final PrinterConnection.EventTask task;

			owner.barcodeReaderState = PrinterConnection.BarcodeReaderState.Impossible;

			task = owner.new EventTask(PrinterConnection.EventType.BarcodeReaderImpossible);
			owner.handler.post(task);
		}

		// States end as Invalid whichever branch ran, so the Impossible values set above last only
		// until this point.
		owner.printerState = PrinterConnection.PrinterState.Invalid;
		owner.paperState = PrinterConnection.PaperState.Invalid;
		owner.coverState = PrinterConnection.CoverState.Invalid;
		owner.cashDrawerState = PrinterConnection.CashDrawerState.Invalid;
		owner.barcodeReaderState = PrinterConnection.BarcodeReaderState.Invalid;

		// An accessory disconnect is reported only for Bluetooth and USB addresses, and only when
		// the teardown is not forced.
		if ((owner.address.toLowerCase(java.util.Locale.ENGLISH).startsWith("bt:") ||
				owner.address.toLowerCase(java.util.Locale.ENGLISH).startsWith("usb:")) &&
				!force) {
			final PrinterConnection.EventTask task;

			task = owner.new EventTask(PrinterConnection.EventType.AccessoryDisconnect);
			owner.handler.post(task);
		}

		owner.protocol = null;

		final PrinterConnection.ConnectNotifier notifier;

		// The listener hears of the disconnect after every earlier task, because all of them were
		// posted to the same handler.
		notifier = new PrinterConnection.ConnectNotifier(PrinterConnection.ConnectNotifier.ConnectEvent.Disconnect, listener);
		owner.handler.post(notifier);
	}
}
