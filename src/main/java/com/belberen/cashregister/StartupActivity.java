/*
 * Runs the app's startup gate. One second after creation a device security check runs, and a
 * compromised device gets an alert that cannot be cancelled and whose OK closes the screen.
 * Otherwise the display metrics are saved to AppConfig and the database is verified; if that
 * fails, an error dialog appears whose OK verifies again and then moves on. Moving on needs
 * write-storage permission on API 23 and up, requested through onRequestPermissionsResult when
 * missing. It then clears the current user, opens registration or login depending on whether
 * Session reports the app configured, and finishes this screen.
 */
package com.belberen.cashregister;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.belberen.cashregister.StyledAlertDialog.StyledAlertDialogBuilder;
import com.belberen.utils.AppConfig;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.PermissionUtils;
import com.belberen.utils.SecurityChecker;
import com.belberen.utils.Session;

public class StartupActivity extends AppCompatActivity {
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the storage permission
	 * request.
	 */
	private static final int REQ_PERMISSION_EXTERNAL_STORAGE = 1002;
	/**
	 * Application context, set in onCreate, used for every Session and AppConfig call made from
	 * the delayed task and dialog callbacks.
	 */
	private Context appContext;
	/**
	 * Kept so a later database failure can dismiss an earlier error dialog before showing a new
	 * one.
	 */
	private Dialog errorDialog;

	private void initializeAndCheckDatabase() {
		// runOnUiThread runs this at once when already on the UI thread and otherwise queues it,
		// so the metrics may be saved before or after the database check below.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// store the display density and size in the AppConfig class
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					// Density is saved only when above 1, so at a density of 1 or less AppConfig
					// keeps whatever value it already had.
					if (dm.density > 1)
						AppConfig.setScreenDensity(appContext, dm.density);

					AppConfig.setScreenWidth(appContext, dm.widthPixels);
					AppConfig.setScreenHeight(appContext, dm.heightPixels);
				} catch (Exception e) {
					// A failure here is only logged, and startup continues to the database check.
					e.printStackTrace();
					Session.logUser(appContext, "Error initializing Bluetooth Receiver");
					Session.logUser(appContext, e.getMessage());
				}
			}
		});

		if (!Session.verifyDatabase(appContext)) {
			dismissErrorDialog();

			errorDialog = new StyledAlertDialogBuilder(this)
					.setTitle(R.string.Error)
					.setMessage(R.string.DBCorruptionMessage)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The result of this second check is ignored, and startup
									// moves on whatever it returns.
									Session.verifyDatabase(appContext);
									proceedToNextScreen();									
								}
							}).show();
			
		} else {
			proceedToNextScreen();
		}
	}

	private Runnable securityCheckTask = new Runnable() {
		@Override
		public void run() {
			if (!SecurityChecker.isDeviceCompromised()) {
				initializeAndCheckDatabase();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new StyledAlertDialogBuilder(StartupActivity.this)
								.setTitle(getString(R.string.Security_Alert))
								.setCancelable(false)
								.setMessage(getString(R.string.Security_Alert_message))
								.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				});
			}
		}
	};

    /**
     * Does nothing when no error dialog exists or it is already closed.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
        	errorDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The window background is set again on every configuration change.
		this.getWindow().setBackgroundDrawableResource(R.drawable.background_sig_cap);
    }

	@Override
	public void onCreate(Bundle icicle) {
    	// PayPoint devices are locked to reverse landscape
    	if(DeviceModel.isSpecialDevice() && AppConfig.deviceName.toLowerCase().contains("paypoint")) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	}

		super.onCreate(icicle);
		setContentView(R.layout.startup_activity);
		
		// Must be set before the delayed task runs, since that task reads it.
		appContext = getApplicationContext();

		// Run the security check after a short delay
		AppConfig.handler.postDelayed(securityCheckTask, 1000);
	}

	private void proceedToNextScreen() {
		// Below API 23 no runtime request is made. After a request, startup continues in
		// onRequestPermissionsResult, whose final branch matches the else branch here.
		if (Build.VERSION.SDK_INT >= 23 && !PermissionUtils.hasStoragePermission(StartupActivity.this)) {
			// Request EXTERNAL WRITE permission
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_EXTERNAL_STORAGE);
		} else {
			// CurrentUser is reset to an empty string before either next screen opens.
			Session.setSetting(appContext, "CurrentUser", "");

			if (!Session.isConfigured(appContext)) {
		    	Intent i = new Intent(this, RegistrationActivity.class);
		        startActivity(i);
			} else {
		    	Intent i = new Intent(this, UserLoginActivity.class);
		        startActivity(i);
			}

	        // Finishing removes this screen, so going back from registration or login does not
	        // return to it.
	        finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// While permission is still missing, it is asked for again unless further requests were
		// turned off, which closes the screen. Any other request code, or a grant, moves on to
		// registration or login.
		if (requestCode == REQ_PERMISSION_EXTERNAL_STORAGE && !PermissionUtils.hasStoragePermission(StartupActivity.this)) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed
				new StyledAlertDialogBuilder(StartupActivity.this)
						.setTitle(getString(R.string.Security_Alert))
						.setCancelable(false)
						.setMessage("To ensure proper security protocols, this application requires access to files on your device.")
						.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_EXTERNAL_STORAGE);
							}
						}).show();
			} else if (grantResults.length > 0) {
				// Further requests are turned off, so explain and close
				new StyledAlertDialogBuilder(StartupActivity.this)
						.setTitle(getString(R.string.Security_Alert))
						.setCancelable(false)
						.setMessage("This application requires access to files on your device. Please allow it in the system settings.")
						.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			} else {
				// Request EXTERNAL WRITE permission
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_EXTERNAL_STORAGE);
			}
		} else {
			// Same path as the else branch of proceedToNextScreen, reached after a grant or for
			// any other request code.
			Session.setSetting(appContext, "CurrentUser", "");

			if (!Session.isConfigured(appContext)) {
				Intent i = new Intent(this, RegistrationActivity.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this, UserLoginActivity.class);
				startActivity(i);
			}

			finish();
		}
	}

    @Override
    protected void onDestroy() {
        // Drops the security check if it is still pending, so it cannot run and show dialogs after
        // the screen is destroyed within its first second.
        AppConfig.handler.removeCallbacks(securityCheckTask);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
    	super.onStop();

        // Session's store is flushed on every stop, including the stop that follows finish when
        // moving to the next screen.
        Session.flushStore(appContext);
    }
}
