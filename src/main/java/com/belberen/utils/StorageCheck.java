package com.belberen.utils;

import android.content.Context;

/**
 * Key rotation step of maintenance (StoreInitializer.verifyBackup): a new data key is made and
 * stored, as CryptoStore.initKey does on first use, and the store reloads it.
 */
public class StorageCheck {
	public static boolean isBackupReady(Context context) {
		CryptoStore store = AppConfig.getConfigLoader(context);
		byte[] dataKey = store.computeKey(context);
		if (dataKey == null) {
			return false;
		}
		CryptoStore.saveDataKey(context, new String(Base64.encode(dataKey)));
		store.loadKey(context);
		return true;
	}
}
