package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.PaymentTestSupport.addProduct;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.bbpos.convert.a_2;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.stub.server.StandInServer;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Order;
import com.belberen.utils.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** PIN on the card reader (the audio-jack EMV reader stand-in): debit and EBT, against the server stand-in (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentEmvTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		DeviceManager.disconnectAll();
	}

	/** The register screen of the given brand with the card reader configured and connected. */
	private CRActivity openRegisterWithReader(String brand) throws Exception {
		LoginTestSupport.resetSingletons();
		Session.setSetting(context, "brand", brand);
		Session.setSetting(context, "SwiperAddress", "BBPos Audio Jack Reader");
		Session.setSetting(context, "SwiperConnectionType", "2");
		CRActivity register = PaymentTestSupport.openRegister();
		waitFor(() -> DeviceManager.isSwiperReady());
		// The sign-in synced the device settings, among them the (PIN) processor; the app reads its settings anew
		// when it starts again, which this stands for.
		LoginTestSupport.resetSingletons();
		return register;
	}

	/** Waits for the reader to ask for the PIN, and types it. */
	private static void typePin(String pin) throws InterruptedException {
		waitFor(() -> a_2.last.calls.stream().anyMatch(c -> c.startsWith("h ")));
		a_2.last.typePin(pin);
	}

	@Test
	public void debitSaleWithPinIsApproved() throws Exception {
		CRActivity register = openRegisterWithReader("");
		addProduct(register, "Croissant");
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(R.id.debit).performClick();
		idle();

		a_2.last.swipeCard("4761739001010010", "3012", "DOE/JOHN");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // no cash back
		idle();
		typePin("1234");

		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		Order saved = AppConfig.getDataStore(context).getOrdersByClerkAndType("clerk", -1).get(0);
		assertEquals(175, saved.getTotal());
		assertEquals(1, saved.getValidTransactions().size()); // the PIN-verified debit counts as paid, not voided
	}

	@Test
	public void chipCreditSaleIsApprovedByTheCard() throws Exception {
		CRActivity register = openRegisterWithReader("");
		addProduct(register, "Croissant");
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(R.id.credit).performClick();
		idle();

		a_2.last.insert("4761739001010010", "3012", "DOE/JOHN", "A0000000031010");

		// The sale completes only on the card's approval, which it gives on the server's EMV response (8A "00").
		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		assertTrue(a_2.last.calls.stream().anyMatch(c -> c.startsWith("m ") && c.endsWith("8A023030")));
		assertNull(Session.loadPendingTransaction(context)); // nothing left for the next sale to reverse
		assertTrue(AppConfig.getDataStore(context).getOrdersByClerkAndType("clerk", -1).get(0).getValidTransactions().get(0)
				.getDisplayRows().stream().anyMatch(row -> row[0].equals("Card Type:") && row[1].equals("VISA")));
	}

	@Test
	public void ebtBalanceInquiryIsAnswered() throws Exception {
		StandInServer.reset(); // the EBT card's balance as server-data.xml gives it
		CRActivity register = openRegisterWithReader("Evertec"); // the brand whose card tables know EBT cards
		register.findViewById(R.id.optionsButton).performClick();
		idle();
		PaymentTestSupport.chooseOption(register, "EBT Transactions");
		PaymentTestSupport.chooseOption(register, "Balance Inquiry");

		a_2.last.swipeCard("5077120000000000016", "3012", "DOE/JANE");
		typePin("4321");

		LoginTestSupport.waitForDialog("Balance: 80.00");
	}

	@Test
	public void ebtCashAdvanceShowsTheAmountAdvancedAsDueToTheCustomer() throws Exception {
		StandInServer.reset();
		CRActivity register = openRegisterWithReader("Evertec");
		register.findViewById(R.id.optionsButton).performClick();
		idle();
		PaymentTestSupport.chooseOption(register, "EBT Transactions");
		PaymentTestSupport.chooseOption(register, "Cash Advance");
		View advance = PaymentTestSupport.fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) advance.findViewById(R.id.payAmountLineItem)).getField().setValue(2000);

		a_2.last.swipeCard("5077120000000000016", "3012", "DOE/JANE");
		typePin("4321");
		// The clerk may not give cash advances: the manager approves it with the override code.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((CurrencyEditText) code.findViewById(R.id.editText)).setText("4321");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		LoginTestSupport.waitForDialog("Amount due to customer: $20.00");
	}
}
