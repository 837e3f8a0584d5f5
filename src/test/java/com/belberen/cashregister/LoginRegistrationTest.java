package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.belberen.stub.server.StandInServer;
import com.belberen.utils.AppConfig;
import com.belberen.utils.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginRegistrationTest {

	private Context context;

	@After
	public void tearDown() throws Exception {
		LoginTestSupport.resetSingletons();
	}

	@Before
	public void setUp() throws Exception {
		LoginTestSupport.resetSingletons();
		StandInServer.reset();
		context = RuntimeEnvironment.getApplication();
	}

	private RegistrationActivity submit(Intent intent, String key, String phone) {
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		if (key != null) {
			((EditText) activity.findViewById(R.id.licenseKey)).setText(key);
			((EditText) activity.findViewById(R.id.phone)).setText(phone);
		}
		activity.findViewById(R.id.submit).performClick();
		return activity;
	}

	@Test
	public void registrationSentToTheLicenceServerIsRefusedAndNothingStored() throws Exception {
		RegistrationActivity activity = submit(new Intent(), "ABCD-1234-EFGH", "5550100123");

		waitForDialog("License key ABCD-1234-EFGH is not valid");
		assertEquals("", Session.getSetting(context, "MerchantId"));
		assertEquals("", Session.getSetting(context, "LicenseKey"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void malformedKeyIsRefusedOnTheScreen() throws Exception {
		RegistrationActivity activity = submit(new Intent(), "ABCD-1234", "5550100123");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith(context.getString(R.string.Invalid_License_Number)));
		assertEquals("", Session.getSetting(context, "MerchantId"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void environmentDialogStoresTheChosenHost() throws Exception {
		submit(new Intent(), "M2001M", "");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.choices)).setSelection(1);
		dialog.findViewById(R.id.save).performClick();

		assertEquals("1", Session.getSetting(context, "HostNameIndex"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unregisterClosesTheShiftAndKeepsTheRegistrationWhenTheLicenceServerRefuses() throws Exception {
		Session.setSetting(context, "MerchantId", "5001");
		Session.setSetting(context, "TerminalId", "7001");
		Session.setSetting(context, "Identification", "STANDIN-TERMINAL-1");
		Session.setSetting(context, "LicenseKey", "ABCD-1234-EFGH");
		Session.setSetting(context, "PhoneNumber", "5550100123");
		Session.setSetting(context, "CurrentUser", "clerk");
		AppConfig.getDataStore(context).openShift("clerk", "1001", "0", 500);
		RegistrationActivity activity = submit(new Intent().putExtra("isRegistration", false), null, null);

		// Closing balance counted with the cash counter: three $1 bills against $5.00 expected.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog counter = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) counter.findViewById(R.id.cashDraw_ones)).setText("3");
		counter.findViewById(R.id.positiveButton).performClick();
		waitForDialog(context.getString(R.string.You_are_short_by) + " $2.00").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		waitForDialog(context.getString(R.string.Shift_Closed_Successfully)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForDialog("License key ABCD-1234-EFGH is not valid");

		assertEquals("5001", Session.getSetting(context, "MerchantId"));
		assertFalse(activity.isFinishing());
	}
}
