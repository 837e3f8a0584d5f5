/*
 * Worker thread that opens the owner's connection away from the caller's thread. It reports
 * success or failure to the listener by posting to the owner's handler, so the callback runs on
 * the handler's thread.
 */
package com.syderix.encode;

class ConnectTask extends Thread {

	final PrinterConnection owner;
	final PrinterCallback listener;

	ConnectTask(final PrinterConnection owner,
				final PrinterCallback listener) {
		super();
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		boolean result;

		// A true result counts as success; any other result is reported as a failure.
		result = owner.openConnection(false);

		if (result) {
			final PrinterConnection.ConnectNotifier notifier;

			notifier = new PrinterConnection.ConnectNotifier(PrinterConnection.ConnectNotifier.ConnectEvent.ConnectSuccess, listener);
			owner.handler.post(notifier);
		}
		else {
			final PrinterConnection.ConnectNotifier notifier;

			notifier = new PrinterConnection.ConnectNotifier(PrinterConnection.ConnectNotifier.ConnectEvent.ConnectFailure, listener);
			owner.handler.post(notifier);
		}
	}
}
