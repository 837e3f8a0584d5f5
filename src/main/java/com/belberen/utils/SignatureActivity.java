/*
 * Activity that sets its window background to the background_sig_cap drawable again each time a
 * configuration change is delivered to it.
 */
package com.belberen.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Window;

import com.belberen.cashregister.R;

public class SignatureActivity extends Activity
{
	@Override
	public void onConfigurationChanged(Configuration config)
	{
        super.onConfigurationChanged(config);
        
        Window win = getWindow();
        win.setBackgroundDrawableResource(R.drawable.background_sig_cap);
	}
}
