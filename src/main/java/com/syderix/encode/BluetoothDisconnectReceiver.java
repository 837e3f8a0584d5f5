/*
 * Listens for Bluetooth disconnect broadcasts and stops the owner's connection when the dropped
 * device is the one named by its "bt:" address. The stop call passes the owner's reconnect
 * listener.
 */
package com.syderix.encode;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothDisconnectReceiver extends BroadcastReceiver {

	final PrinterConnection owner;

	BluetoothDisconnectReceiver(final PrinterConnection owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onReceive(final Context context,
						  final Intent intent) {
		// Broadcasts are ignored unless the owner uses a Bluetooth address. The part after "bt:"
		// keeps its case, so a device name must match exactly, while a hardware address matches in
		// any case.
		if (owner.address.toLowerCase().startsWith("bt:")) {
			final String action = intent.getAction();
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final String address = owner.address.substring("bt:".length());

			if ((address.equals(device.getName()) || address.equalsIgnoreCase(device.getAddress())) &&
					BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// Only a live connection is stopped, and it is never forced.
				if (owner.connected) {
					owner.stopConnection(false, owner.reconnectListener);
				}
			}
		}
	}
}
