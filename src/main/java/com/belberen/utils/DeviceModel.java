/*
 * Classifies the running device by matching Build.MANUFACTURER and Build.MODEL, or the model
 * string in AppConfig.model, against fixed names. isSpecialDevice combines four of these checks
 * with OR.
 */
package com.belberen.utils;

import android.os.Build;

public class DeviceModel {
	public static boolean isSpecialDevice()
	{
		// isMagnusTerminal is not part of this OR, so a Magnus terminal counts as special only if
		// another check also matches.
		return isCasioV100() 	||
				isRk3288Device() ||
				isPayPointTerminal() ||
				isT1Mini();
	}

	public static boolean isCasioV100()
	{
		return ("Casio".equalsIgnoreCase(Build.MANUFACTURER) && ("V-R100".equalsIgnoreCase(Build.MODEL)));
	}

	public static boolean isRk3288Device() {
		return ("rk3288".equalsIgnoreCase(Build.MODEL) || "rk30sdk".equalsIgnoreCase(Build.MODEL) || "x3288".equalsIgnoreCase(Build.MODEL) || "k710".equalsIgnoreCase(Build.MODEL));
	}

	public static boolean isPayPointTerminal() {
		// The model is lower-cased before matching, so "Elo-PP" matches. The T1mini check below
		// does no lower-casing, so its case must match exactly.
		return AppConfig.model.toLowerCase().contains( "paypoint" )
				|| AppConfig.model.toLowerCase().contains( "elo-pp" );
	}

	public static boolean isMagnusTerminal() {
		return AppConfig.model.toLowerCase().contains( "magnus" );
	}

	public static boolean isT1Mini() {
		return AppConfig.model.contains("T1mini");
	}

	public static boolean isNotCasio()
    {
        return !isCasioV100();
    }
}
