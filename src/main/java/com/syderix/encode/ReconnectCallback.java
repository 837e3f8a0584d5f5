/*
 * Ignores connect results. On onConnected it starts a fresh retry thread on the owner, unless one
 * already exists and still reports itself running.
 */
package com.syderix.encode;

class ReconnectCallback implements PrinterCallback {

	final PrinterConnection owner;

	ReconnectCallback(final PrinterConnection owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onConnectResult(final ConnectResult result) {
		// Nothing
	}

	@Override
	public void onConnected() {
		if (owner.retryThread == null || !owner.retryThread.getRunning()) {
			owner.retryThread = owner.new ConnectRetryThread();
			owner.retryThread.start();
		}
	}
}
