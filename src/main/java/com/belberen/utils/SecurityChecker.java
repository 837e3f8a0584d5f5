package com.belberen.utils;

import android.os.Build;

import java.io.File;

/**
 * Device integrity check made at start-up (StartupActivity): a rooted device is refused.
 */
public class SecurityChecker {
	private static final String[] suPaths = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
			"/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

	/**
	 * True when the system is signed with test keys or an su binary is present.
	 */
	public static boolean isDeviceCompromised() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		for (String path : suPaths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
