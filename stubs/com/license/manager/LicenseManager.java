package com.license.manager;

/**
 * Stand-in for the outside licence SDK's LicenseManager (com.license.manager). It only keeps the
 * values it is given; it checks nothing and grants nothing.
 */
public class LicenseManager {
	private static String licenseKey;
	private static String userName;

	public static void setLicenseKey(String key) {
		licenseKey = key;
	}

	public static void setUserName(String name) {
		userName = name;
	}
}
