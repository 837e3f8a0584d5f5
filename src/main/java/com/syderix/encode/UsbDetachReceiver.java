/*
 * Watches USB detach broadcasts and stops the owner's connection when the detached device is the
 * one named by its "usb:" address. Only vendor id 1305 counts. Depending on address form and
 * Android version, the match uses the serial number, a normalized device name, or bus and device
 * numbers from the open protocol. The stop call passes the owner's reconnect listener.
 */
package com.syderix.encode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

class UsbDetachReceiver extends BroadcastReceiver {

	final PrinterConnection owner;

	UsbDetachReceiver(final PrinterConnection owner) {
		super();
		this.owner = owner;
	}

	private void disconnectMatchingDevice() {
		if (owner.connected) {
			owner.stopConnection(false, owner.reconnectListener);
		}
	}

	@Override
	public void onReceive(final Context context,
						  final Intent intent) {
		if (!owner.address.toLowerCase().startsWith("usb:")) {
			return;
		}

		final String action;

		action = intent.getAction();

		if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			return;
		}

		final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

		if (device.getVendorId() != 1305) {
			return;
		}

		// On Lollipop and later, a "usb:sn:" address matches by serial number, which UsbDevice
		// exposes from that level onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				owner.address.toLowerCase().startsWith("usb:sn:")) {
			final String serialNumber = owner.address.substring("usb:sn:".length());

			if (serialNumber.equals(device.getSerialNumber())) {
				disconnectMatchingDevice();
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
				owner.address.toLowerCase().matches("^usb:.+\\-.+")) {
			// On Nougat and later, addresses shaped usb:X-Y match the normalized device name.
			final String deviceName = owner.address.substring("usb:".length());

			if (deviceName.equals(DeviceNameNormalizer.normalize(device.getDeviceName()))) {
				disconnectMatchingDevice();
			}
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
				(owner.address.toLowerCase().startsWith("usb:sn:") ||
						owner.address.toLowerCase().matches("^usb:.+\\-.+"))) {
			// Below Nougat, the name is rebuilt from the protocol's bus and device numbers with
			// leading zeros dropped, so 001 and 005 give 1-5. With no open protocol, nothing is
			// stopped.
			if (owner.protocol != null) {
				final String busstr = owner.protocol.getValue("busnum");
				final String devstr = owner.protocol.getValue("devnum");
				final String busnum = busstr.replaceFirst("^0+", "");
				final String devnum = devstr.replaceFirst("^0+", "");
				final String deviceName;

				if (busnum != null && devnum != null) {
					deviceName = busnum + "-" + devnum;
				}
				else {
					deviceName = "";
				}

				if (deviceName.equals(DeviceNameNormalizer.normalize(device.getDeviceName()))) {
					disconnectMatchingDevice();
				}
			}
		}
		else {
			// Any other usb: address, such as one with neither form, stops the connection on any
			// detach from this vendor.
			disconnectMatchingDevice();
		}
	}
}
