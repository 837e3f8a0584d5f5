package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bluetooth EMV PIN pad (model codes 17, 18, 25, 28). Written from its callers only: it connects
 * over the base class's serial socket and reads the bundled CA configuration reports; the pad's
 * own command protocol is not in this code, so it cannot drive a real pad (no update is ever
 * reported as needed and the RKI profile is empty).
 */
public class MiuraDevice extends PeripheralDevice {

	public MiuraDevice(Context context, String address, PeripheralListener listener, boolean autoListen, int unused) {
		this.context = context;
		this.address = address;
		this.listener = listener;
		setAutoListen(autoListen);
	}

	/** Bytes of a bundled configuration file: miura/caconf/ for the production host, miura/caconf-dev/ otherwise; empty when missing. */
	public byte[] readCaConfigAsset(Context context, String fileName) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String folder = Session.getIntSetting(context, "HostNameIndex") == 0 ? "miura/caconf/" : "miura/caconf-dev/";
		try {
			InputStream in = context.getAssets().open(folder + fileName);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
		} catch (Exception e) {
			Session.logUser(context, "readCaConfigAsset: " + e.getMessage());
		}
		return out.toByteArray();
	}

	public String getRkiProfile() {
		return "";
	}

	@Override
	protected boolean canListen() {
		return true;
	}

	@Override
	public int getModelCode() {
		return 3;
	}

	@Override
	public int getDeviceType() {
		return 17;
	}
}
