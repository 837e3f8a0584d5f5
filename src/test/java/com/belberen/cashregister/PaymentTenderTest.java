package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.LoginTestSupport.waitForDialog;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static com.belberen.cashregister.PaymentTestSupport.addProduct;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.utils.AppConfig;
import com.belberen.utils.Order;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** Tenders from the register screen's payment buttons, against the server stand-in (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentTenderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The orders saved in the database. */
	private ArrayList<Order> saved() {
		return AppConfig.getDataStore(context).getOrdersByClerkAndType("clerk", -1);
	}

	/** Adds croissants (1.75 each, untaxed), taps Tender and then the payment button. */
	private CRActivity startSale(int paymentButton, String quantity) throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		((EditText) register.findViewById(R.id.lookup_textQty)).setText(quantity);
		addProduct(register, "Croissant");
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(paymentButton).performClick();
		idle();
		return register;
	}

	private String changeDue(CRActivity register) {
		return ((TextView) register.findViewById(R.id.ChangeDue)).getText().toString();
	}

	@Test
	public void cashSaleShowsTheChangeDueAndIsSaved() throws Exception {
		CRActivity register = startSale(R.id.cash, "1");
		View cash = fragmentIn(register, R.id.leftFragmentHolder).getView();
		cash.findViewById(R.id.tab_bills).performClick();
		cash.findViewById(R.id.bills_5).performClick(); // covers the amount due, so it is tendered at once

		waitFor(() -> changeDue(register).contains("3.25"));
		assertEquals(0, register.getCurrentOrder().getItemCount());
		Order sale = saved().get(0);
		assertEquals(175, sale.getTotal());
		assertEquals("Croissant", sale.getItems().get(0).getTitle());
	}

	@Test
	public void cashSaleCarriesTheGpsPosition() throws Exception {
		Session.deviceInfo = null;
		CRActivity register = startSale(R.id.cash, "1");
		Session.setSetting(context, "Gps", "1"); // the stand-in's device settings have it off
		getInstrumentation().callActivityOnPause(register);
		getInstrumentation().callActivityOnResume(register); // the register screen starts the locator
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.05);
		here.setLongitude(-118.25);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		View cash = fragmentIn(register, R.id.leftFragmentHolder).getView();
		cash.findViewById(R.id.tab_bills).performClick();
		cash.findViewById(R.id.bills_5).performClick();

		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		Transaction payment = saved().get(0).getValidTransactions().get(0);
		// the order details' map reads these two
		assertEquals("34.05", payment.getOrderNumber());
		assertEquals("-118.25", payment.getCvvResponse());
	}

	private void keyCard(CRActivity register, String number) {
		CardPaymentFragment card = fragmentIn(register, R.id.leftFragmentHolder);
		View view = card.getView();
		((KeypadLineItem) view.findViewById(R.id.cardNumberLineItem)).getField().setText(number);
		((KeypadLineItem) view.findViewById(R.id.expDateLineItem)).getField().setText("1239");
		view.findViewById(R.id.keypad_positive).performClick();
	}

	@Test
	public void keyedCardSaleIsApprovedByTheServer() throws Exception {
		CRActivity register = startSale(R.id.credit, "1");
		keyCard(register, "4111111111111111");

		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		Order sale = saved().get(0);
		assertEquals(175, sale.getTotal());
		assertEquals("Croissant", sale.getItems().get(0).getTitle());
	}

	@Test
	public void keyedMastercardIsRecognised() throws Exception {
		CRActivity register = startSale(R.id.credit, "1");
		keyCard(register, "5500000000000004");

		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		Transaction payment = saved().get(0).getValidTransactions().get(0);
		// the card type the report and the e-mail receipt name the card by
		assertEquals("MASTERCARD", PosUtils.getCardTypeName(context, payment.getCustomerCode(), payment.getTenderType()));
	}

	@Test
	public void cardSaleOverTheServerLimitIsDeclinedAndTheOrderStaysOpen() throws Exception {
		CRActivity register = startSale(R.id.credit, "600"); // 1050.00, over the stand-in's card limit
		keyCard(register, "4111111111111111");

		waitForDialog("DECLINED OVER LIMIT");
		assertEquals(105000, register.getCurrentOrder().getAmountDue());
		assertTrue(register.getCurrentOrder().getValidTransactions().isEmpty());
	}

	@Test
	public void keyedCardFailingItsCheckDigitIsDeclined() throws Exception {
		CRActivity register = startSale(R.id.credit, "1");
		keyCard(register, "5555555555554445");

		waitForDialog("DECLINED INVALID CARD");
		assertEquals(175, register.getCurrentOrder().getAmountDue());
	}

	@Test
	public void checkSaleIsTenderedWithItsNumber() throws Exception {
		CRActivity register = startSale(R.id.check, "1");
		View check = fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) check.findViewById(R.id.checkNumberLineItem)).getField().setText("1042");
		check.findViewById(R.id.keypad_positive).performClick();

		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		assertEquals(175, saved().get(0).getTotal());
	}

	@Test
	public void checkForPartOfTheOrderShowsWhatRemains() throws Exception {
		CRActivity register = startSale(R.id.check, "2"); // 3.50 due
		View check = fragmentIn(register, R.id.leftFragmentHolder).getView();
		KeypadLineItem remaining = check.findViewById(R.id.remainingAmountLineItem);
		((KeypadLineItem) check.findViewById(R.id.payAmountLineItem)).getField().setValue(100);

		assertEquals(View.VISIBLE, remaining.getVisibility());
		assertEquals(250, remaining.getField().getRawValue());
	}

	@Test
	public void partialCashIsCountedAndTheRemainingBalanceShown() throws Exception {
		CRActivity register = startSale(R.id.cash, "2"); // 3.50 due
		View cash = fragmentIn(register, R.id.leftFragmentHolder).getView();
		cash.findViewById(R.id.tab_bills).performClick();
		cash.findViewById(R.id.bills_1).performClick();
		cash.findViewById(R.id.bills_tender).performClick();

		waitForDialog("2.50");
		assertEquals(250, register.getCurrentOrder().getAmountDue());
		assertEquals(2, register.getCurrentOrder().getItemCount());
	}

	@Test
	public void quickCashPaysTheWholeOrderInCash() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		addProduct(register, "Croissant");
		long drawer = AppConfig.getDataStore(context).getCashTotal();
		register.findViewById(R.id.quickCash).performClick();

		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		Order sale = saved().get(0);
		assertEquals(175, sale.getTotal());
		assertEquals(2, sale.getValidTransactions().get(0).getTenderType());
		assertEquals(175, sale.getValidTransactions().get(0).getTotalAmount());
		assertEquals(drawer + 175, AppConfig.getDataStore(context).getCashTotal()); // the payment's cash amount is in the drawer total
		// the order details' "Date Time" row shows when the payment was sent
		String sent = sale.getValidTransactions().get(0).getDisplayRows().get(2)[1];
		assertTrue(sent, Math.abs(new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(sent).getTime() - System.currentTimeMillis()) < 600000);
	}
}
