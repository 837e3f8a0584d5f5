/*
 * Holds start-up and maintenance helpers. initializeStore resets SequenceNumber to "1" and stamps
 * LastMaintenance with today's date. The verify methods delegate to the config loader and
 * StorageCheck.
 */
package com.belberen.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.util.Vector;

public class StoreInitializer {

	public static void touchFile(Context context, String filename, int mode) {
		new Vector<>();
	}

	public static boolean initializeStore(Context context) {
		boolean result = true;
		
		try {
			touchFile(context, "AuthOnly.dat", 7);
			// Both settings are written in this order, and LastMaintenance is what stops
			// Session.runMaintenance from repeating this within the same month.
			Session.setSetting(context, "SequenceNumber", "1");
			Session.setSetting(context, "LastMaintenance", PosUtils.currentDate());
		} catch (Exception ex) {
			// Corruption is rethrown so Session.runMaintenance and verifyDatabase can see it.
			// Other exceptions only turn the result to false.
			if (ex instanceof SQLiteDatabaseCorruptException) {
				throw (SQLiteDatabaseCorruptException) ex;
			}
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	public static boolean verifyStore(Context context) {
		return (AppConfig.getConfigLoader(context).verifyStoredKey(context));
	}

	public static boolean verifyBackup(Context context) {
		return (StorageCheck.isBackupReady(context));
	}
}
