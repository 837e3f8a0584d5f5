package com.belberen.cashregister;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belberen.stub.server.StandInServer;
import com.belberen.utils.CartItem;
import com.belberen.utils.IconItem;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the payment, logs and options tests (area "pay"): a signed-in register screen. */
final class PaymentTestSupport {

	private PaymentTestSupport() {
	}

	/** Registers the terminal, signs the clerk in through the login screen and opens the register screen it starts. */
	static CRActivity openRegister() throws Exception {
		LoginTestSupport.resetSingletons();
		StandInServer.start();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Session.setSetting(context, "MerchantId", "5001");
		Session.setSetting(context, "TerminalId", "7001");
		Session.setSetting(context, "Identification", "STANDIN-TERMINAL-1");
		// A shift left open by an earlier sign-in in this JVM is closed first.
		PosUtils.postFormDefaultTimeout(context, "https://" + Session.getHostName(context)
				+ "/cashregister/CRWS/CR.asmx/DrawerAmount2?MerchantId=5001&TerminalId=7001&Identification=STANDIN-TERMINAL-1"
				+ "&Username=clerk&Amount=0&CRTimestamp=0&Flag=0");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_login_name)).setText("clerk");
		((EditText) login.findViewById(R.id.user_login_password)).setText("Clerk2024");
		login.findViewById(R.id.userlogin_submit).performClick();
		LoginTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		CRActivity register = Robolectric.buildActivity(CRActivity.class, next).setup().get();
		idle();
		return register;
	}

	/** Taps the product with this title in the register screen's product grid. */
	static void addProduct(CRActivity register, String title) {
		GridView grid = (GridView) register.findViewById(R.id.items_grid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 800, 1200);
		for (int i = 0; i < grid.getCount(); i++) {
			if (((CartItem) grid.getItemAtPosition(i)).getTitle().equals(title)) {
				grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	/** Taps the row with this label in the menu shown in the middle pane. */
	static void chooseOption(CRActivity register, String label) {
		ListView list = (ListView) fragmentIn(register, R.id.middleFragmentHolder).getView().findViewById(R.id.listView);
		for (int i = 0; i < list.getCount(); i++) {
			if (((IconItem) list.getItemAtPosition(i)).getText().equals(label)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fragment shown in the given pane of the register screen. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T fragmentIn(CRActivity register, int holderId) {
		idle();
		return (T) register.getSupportFragmentManager().findFragmentById(holderId);
	}
}
