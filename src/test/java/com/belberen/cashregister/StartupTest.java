package com.belberen.cashregister;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belberen.utils.AppConfig;
import com.belberen.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start job: StartupActivity -> security check -> database check -> storage permission ->
 * registration (terminal not registered) or login (registered).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// AppConfig keeps its stores in a static instance; each test starts from a fresh install.
		Field instance = AppConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// No network: the audit-log upload that key creation starts stays on the device.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private String startApp() {
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void freshInstallOpensRegistration() {
		assertEquals("com.belberen.cashregister.RegistrationActivity", startApp());
	}

	@Test
	public void registeredTerminalOpensLoginWithNobodySignedIn() {
		Session.setSetting(app, "MerchantId", "1001");
		Session.setSetting(app, "TerminalId", "2002");
		Session.setSetting(app, "Identification", "3003");
		Session.setSetting(app, "CurrentUser", "clerk1");

		assertEquals("com.belberen.cashregister.UserLoginActivity", startApp());
		assertEquals("", Session.getSetting(app, "CurrentUser"));
	}

	@Test
	public void compromisedDeviceStopsAtSecurityAlert() {
		ShadowBuild.setTags("release-keys,test-keys");
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.Security_Alert_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
