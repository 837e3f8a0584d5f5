package com.belberen.utils;

import android.app.Activity;

/**
 * Permission checks as the start screen (StartupActivity) calls them; the checks are PosUtils'.
 */
public class PermissionUtils {
	public static boolean hasStoragePermission(Activity activity) {
		return PosUtils.hasStoragePermission(activity);
	}
}
