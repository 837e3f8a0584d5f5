package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.LoginTestSupport.waitForDialog;
import static com.belberen.cashregister.PaymentTestSupport.addProduct;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The X report and close shift (area "pay"; the logs and a partial refund: ReportsLogsTest). */
@RunWith(RobolectricTestRunner.class)
public class PaymentLogsTest {

	private static void tender(CRActivity register, int paymentButton, String... products) {
		for (String product : products) {
			addProduct(register, product);
		}
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(paymentButton).performClick();
		idle();
	}

	private static void cashSale(CRActivity register, String... products) throws Exception {
		tender(register, R.id.cash, products);
		View cash = fragmentIn(register, R.id.leftFragmentHolder).getView();
		cash.findViewById(R.id.tab_bills).performClick();
		cash.findViewById(R.id.bills_20).performClick();
		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
	}

	private static void cardSale(CRActivity register, String product) throws Exception {
		tender(register, R.id.credit, product);
		View card = fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) card.findViewById(R.id.cardNumberLineItem)).getField().setText("4111111111111111");
		((KeypadLineItem) card.findViewById(R.id.expDateLineItem)).getField().setText("1239");
		card.findViewById(R.id.keypad_positive).performClick();
		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
	}

	@Test
	public void xReportTotalsMatchTheSales() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		cashSale(register, "Croissant");
		cardSale(register, "Coffee");
		tender(register, R.id.check, "Croissant", "Croissant");
		View check = fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) check.findViewById(R.id.checkNumberLineItem)).getField().setText("2217");
		check.findViewById(R.id.keypad_positive).performClick();
		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);

		register.findViewById(R.id.button_reports).performClick();
		idle();
		ReportsFragment reports = (ReportsFragment) register.getSupportFragmentManager().findFragmentByTag("reports");
		ListView rows = (ListView) reports.getView().findViewById(R.id.listView);
		waitFor(() -> rows.getAdapter() != null && rows.getCount() > 0);
		ArrayList<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			shown.add(String.join("|", (String[]) rows.getItemAtPosition(i)));
		}
		assertTrue(shown.toString(), shown.contains("X Report|b"));
		// Order summary: three sales, 1.75 + 2.50 + 3.50; the check has its own block.
		String sales = register.getString(R.string.Number_Of_Sales_Colon) + "|%d|" + register.getString(R.string.Sales_Total_Colon) + "|$%s|";
		assertTrue(shown.toString(), shown.contains(String.format(sales, 3, "7.75")));
		int checkBlock = shown.indexOf(register.getString(R.string.Check) + "|b");
		assertTrue(shown.toString(), checkBlock > 0 && shown.get(checkBlock + 1).equals(String.format(sales, 1, "3.50")));
		int allTenders = shown.indexOf(register.getString(R.string.AllTenderTypes) + "|b");
		assertEquals(String.format(sales, 3, "7.75"), shown.get(allTenders + 1));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void closeShiftProducesTheZReportAndReturnsToLogin() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		cashSale(register, "Croissant");

		register.findViewById(R.id.button_exit).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Close Shift
		AlertDialog closed = waitForDialog("Shift Closed Successfully");

		Field lines = CRActivity.class.getDeclaredField("zReportLines");
		lines.setAccessible(true);
		ArrayList<String> zReport = new ArrayList<String>();
		for (String[] row : (ArrayList<String[]>) lines.get(register)) {
			zReport.add(String.join("|", row));
		}
		assertTrue(zReport.toString(), zReport.contains("Z Report|b"));
		assertTrue(zReport.toString(), zReport.contains("Number of Sales:|1|"));
		assertTrue(zReport.toString(), zReport.contains("Sales Total:|$1.75|"));

		closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
	}
}
