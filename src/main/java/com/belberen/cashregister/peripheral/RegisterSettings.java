/*
 * Reads and writes string settings in the app-private RegisterSettingsPreferences
 * SharedPreferences file, falling back to a fixed default per setting name when nothing is stored.
 * getSetting saves its context in the static appContext before asking for the default. The
 * CurrentReleaseVersion default reads the package version through that context, so it relies on
 * getSetting having run at least once.
 */
package com.belberen.cashregister.peripheral;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RegisterSettings
{
	private static Context appContext;

    public static String getSetting(Context context, String settingName)
    {
        String ret="";
        SharedPreferences sharedPrefs;
        String defaultSetting = "";

        appContext = context;

        sharedPrefs = context.getSharedPreferences("RegisterSettingsPreferences", Context.MODE_PRIVATE);
        
        // The default is computed even when a stored value exists, so every read of
        // CurrentReleaseVersion queries PackageManager.
        defaultSetting = getDefaultSetting(settingName);
        ret = sharedPrefs.getString(settingName, defaultSetting);
        
        return ret;
    }

    public static String getDefaultSetting(String settingName)
    {
    	String defaultSetting = "";
    	
        // Only three names have defaults; every other name falls back to an empty string.
        if (settingName.equals("RegisterAccessLevel"))
        {
        	defaultSetting = "4";

        }
        else if (settingName.equals("RegisterAllowOfflineMode"))
        {
        	defaultSetting = "0";
        }
        else if (settingName.equals("CurrentReleaseVersion"))
        {
        	
            PackageManager pm = appContext.getPackageManager();
            PackageInfo pi;

            // Version name
            try
            {
            	pi = pm.getPackageInfo(appContext.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
            	e.printStackTrace();
            	pi = null;
            }
            
            if (pi == null)
            	defaultSetting = "";
            else
            	defaultSetting = pi.versionName;
        }
        
        return defaultSetting;
    }

	
	public static void putSetting(Context context, String settingName, String value)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences("RegisterSettingsPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(settingName, value);
        
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getSetting already sees the new value.
        editor.apply();
	}
	
	public static boolean isAccessLevelDefault(Context context)
	{
		// Also true when the level was never set, since its default is "4".
		return isSettingEqual(context, "RegisterAccessLevel", "4");
	}
	
	public static boolean isSettingEnabled(Context context, String settingName)
	{
		String setting = RegisterSettings.getSetting(context, settingName);
		
		// Only an exact "1" counts as enabled.
		return setting.equals("1");
	}
	
	public static boolean isSettingEqual(Context context, String settingName, String value)
	{
		String setting = RegisterSettings.getSetting(context, settingName);
		
		return setting.equalsIgnoreCase(value);
	}
}
