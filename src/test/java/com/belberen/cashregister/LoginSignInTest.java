package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.LoginTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belberen.base.SecurityManagerActivity;
import com.belberen.cashregister.peripheral.RegisterDatabase;
import com.belberen.cashregister.peripheral.RegisterSettings;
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginSignInTest {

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
		// The terminal as a registration leaves it.
		Session.setSetting(context, "MerchantId", "5001");
		Session.setSetting(context, "TerminalId", "7001");
		Session.setSetting(context, "Identification", "STANDIN-TERMINAL-1");
	}

	private UserLoginActivity signIn(String user, String password) {
		UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.user_login_name)).setText(user);
		((EditText) activity.findViewById(R.id.user_login_password)).setText(password);
		activity.findViewById(R.id.userlogin_submit).performClick();
		return activity;
	}

	private Intent waitForStart(Activity activity) throws InterruptedException {
		final ShadowActivity shadow = shadowOf(activity);
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	@Test
	public void signInSyncsTheRegisterAndOpensTheRegisterScreen() throws Exception {
		UserLoginActivity activity = signIn("clerk", "Clerk2024");

		Intent next = waitForStart(activity);
		assertEquals(CRActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, AppConfig.getDataStore(context).getCategories().size());
		assertEquals(3, AppConfig.getDataStore(context).getProducts().size());
		assertEquals("STAND-IN STORE", Session.getSetting(context, "HeaderLine1"));
		assertEquals("1", Session.getSetting(context, "CreditCard"));
		assertEquals("1", RegisterSettings.getSetting(context, "RegisterAllowCash"));
		assertEquals("clerk", Session.getSetting(context, "CurrentUser"));
	}

	@Test
	public void signInStoresThePasswordSaltedSoTheSamePasswordDiffers() throws Exception {
		waitForStart(signIn("clerk", "Clerk2024"));
		RegisterDatabase.getInstance(context).saveUserProfile("manager", "Clerk2024", "<User/>");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("registerItems.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor rows = db.rawQuery("select _userpassword from userprofiles order by _username", null);
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		String clerk = rows.getString(0);
		rows.moveToNext();
		assertNotEquals(clerk, rows.getString(0));
		rows.close();
		db.close();
	}

	@Test
	public void wrongPasswordShowsTheServerMessageAndStays() throws Exception {
		UserLoginActivity activity = signIn("manager", "Wrong2024");

		waitForDialog("Invalid username or password");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", Session.getSetting(context, "CurrentUser"));
	}

	@Test
	public void firstSignInGoesThroughTheSecurityManagerAndBack() throws Exception {
		UserLoginActivity login = signIn("manager", "Manager2024");
		Intent toManager = waitForStart(login);
		assertEquals(SecurityManagerActivity.class.getName(), toManager.getComponent().getClassName());

		final SecurityManagerActivity manager = Robolectric.buildActivity(SecurityManagerActivity.class, toManager).setup().get();
		manager.findViewById(R.id.securitCodeBtn).performClick();
		waitFor(() -> manager.findViewById(R.id.securityCodeInputLayout).getVisibility() == View.VISIBLE);
		((EditText) manager.findViewById(R.id.securityCode)).setText(StandInServer.securityCode("manager"));
		manager.findViewById(R.id.securitCodeBtn).performClick();
		waitFor(() -> manager.findViewById(R.id.passwordLayout).getVisibility() == View.VISIBLE);

		((EditText) manager.findViewById(R.id.password)).setText("Secure2024");
		((EditText) manager.findViewById(R.id.confirmPassword)).setText("Secure2024");
		((EditText) manager.findViewById(R.id.firstName)).setText("Morgan");
		((EditText) manager.findViewById(R.id.lastName)).setText("Manager");
		((EditText) manager.findViewById(R.id.email)).setText("manager@shop.example");
		((EditText) manager.findViewById(R.id.phone)).setText("5550100002");
		((Spinner) manager.findViewById(R.id.spinner2)).setSelection(1);
		((EditText) manager.findViewById(R.id.answer1)).setText("GREEN");
		((EditText) manager.findViewById(R.id.answer2)).setText("HILLTOP");
		manager.findViewById(R.id.submit).performClick();
		waitForDialog("Security profile updated successfully").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
		shadowOf(login).receiveResult(toManager, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		assertEquals(CRActivity.class.getName(), waitForStart(login).getComponent().getClassName());
	}
}
