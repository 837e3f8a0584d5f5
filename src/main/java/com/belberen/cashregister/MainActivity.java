/*
 * Launcher activity that stores the brand name in AppConfig before StartupActivity's onCreate
 * runs.
 */
package com.belberen.cashregister;

import android.os.Bundle;

import com.belberen.utils.AppConfig;

public class MainActivity extends StartupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.setBrand(getApplicationContext(), "CHARGE Anywhere");
		super.onCreate(savedInstanceState);
	}
}
