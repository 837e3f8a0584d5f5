package com.belberen.deviceutils.apiadapter;

import android.content.Context;

import com.c.platform.PlatformManager;
import com.c.platform.peripheral.PeripheralInventory;

/**
 * Builds the PlatformAdapter for the platform an inventory found.
 */
public class PlatformAdapterFactory {

	private static PlatformAdapterFactory instance;
	private final Context context;

	private PlatformAdapterFactory(Context context) {
		this.context = context;
	}

	public static PlatformAdapterFactory getInstance(Context context) {
		if (instance == null) {
			instance = new PlatformAdapterFactory(context.getApplicationContext());
		}
		return instance;
	}

	/** Null when the platform has no peripheral support. */
	public PlatformAdapter createAdapter(PeripheralInventory inventory) {
		try {
			PlatformManager manager = PlatformManager.getInstance(inventory.getProductInfo().platform, context);
			return manager == null ? null : new PlatformAdapter(manager);
		} catch (Exception e) {
			return null;
		}
	}
}
