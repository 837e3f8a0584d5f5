package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belberen.utils.AppConfig;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * Logs and order details with a completed refund, then the product report, from the register screen's buttons
 * (area "reports"; the X report and close shift are in PaymentLogsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsLogsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static void click(CRActivity register, int id) {
		register.findViewById(id).performClick();
		idle();
	}

	private static void clickInLeftPane(CRActivity register, int id) {
		fragmentIn(register, R.id.leftFragmentHolder).getView().findViewById(id).performClick();
		idle();
	}

	/**
	 * Signs in, sells a coffee (2.50) and a croissant (1.75) for cash, then a croissant (1.75) on a keyed credit card,
	 * each time waiting for the new empty order.
	 */
	private static CRActivity registerAfterCashAndCardSales() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		PaymentTestSupport.addProduct(register, "Coffee");
		PaymentTestSupport.addProduct(register, "Croissant");
		click(register, R.id.tender);
		click(register, R.id.cash);
		clickInLeftPane(register, R.id.keypad_tender);
		waitFor(() -> register.getCurrentOrder().hasNoItems());

		PaymentTestSupport.addProduct(register, "Croissant");
		click(register, R.id.tender);
		click(register, R.id.credit);
		View card = fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) card.findViewById(R.id.cardNumberLineItem)).getField().setText("4111111111111111");
		((KeypadLineItem) card.findViewById(R.id.expDateLineItem)).getField().setText("1239");
		card.findViewById(R.id.keypad_positive).performClick();
		waitFor(() -> register.getCurrentOrder().hasNoItems());
		return register;
	}

	private static String rowsText(ArrayList<String[]> rows) {
		StringBuilder text = new StringBuilder();
		for (String[] row : rows) {
			text.append(String.join("|", row)).append('\n');
		}
		return text.toString();
	}

	/** The rows the reports screen lists. */
	private static String shownReport(View reports) {
		ListView list = (ListView) reports.findViewById(R.id.listView);
		ArrayList<String[]> shown = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			shown.add((String[]) list.getItemAtPosition(i));
		}
		return rowsText(shown);
	}

	@Test
	public void theSalesAreLoggedPaidAndAnItemRefundedFromTheDetailsIsInTheProductReport() throws Exception {
		CRActivity register = registerAfterCashAndCardSales();

		click(register, R.id.button_logs);
		ListView logs = (ListView) fragmentIn(register, R.id.leftFragmentHolder).getView().findViewById(R.id.listView);
		waitFor(() -> logs.getCount() == 2);
		// Each payment is stored with its order, so the logged orders read back paid, at their sales' totals
		// (newest first).
		Order cardSale = (Order) logs.getItemAtPosition(0);
		assertTrue(cardSale.isSettled());
		assertEquals(175, cardSale.getTotal());
		assertEquals(4, cardSale.getValidTransactions().get(0).getTenderType());
		Order sale = (Order) logs.getItemAtPosition(1);
		assertTrue(sale.isSettled());
		assertEquals(425, sale.getTotal());

		logs.performItemClick(null, 1, 1);
		idle();
		clickInLeftPane(register, R.id.button_options);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Refund Some", options.getListView().getItemAtPosition(1));
		shadowOf(options).clickOnItem(1);
		idle();
		// The refund dialog lists both items checked; the coffee is left out.
		AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) items.findViewById(R.id.checkBox)).setChecked(false);
		items.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(register.getCurrentOrder().isRefund());
		assertEquals(175, register.getCurrentOrder().getTotal());

		// Refund in cash: the clerk may not return cash, so a manager approves with the override code.
		click(register, R.id.refund);
		click(register, R.id.cash);
		clickInLeftPane(register, R.id.keypad_tender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((CurrencyEditText) code.findViewById(R.id.editText)).setText("4321");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> register.getCurrentOrder().hasNoItems());

		ArrayList<Order> orders = AppConfig.getDataStore(context).getOrdersByClerkAndType("clerk", -1);
		assertEquals(3, orders.size());
		Order refund = orders.get(0);
		assertTrue(refund.isRefund() && refund.isSettled());
		assertEquals(175, refund.getTotal());
		assertEquals(sale.getInvoiceNumber(), refund.getOriginalInvoiceNumber());

		// The product report of the shift counts both croissants sold and the one returned.
		click(register, R.id.button_reports);
		waitFor(() -> {
			Fragment reports = register.getSupportFragmentManager().findFragmentByTag("reports");
			return reports != null && ((ListView) reports.getView().findViewById(R.id.listView)).getAdapter() != null;
		});
		View reports = register.getSupportFragmentManager().findFragmentByTag("reports").getView();
		reports.findViewById(R.id.productReportButton).performClick();
		waitFor(() -> shownReport(reports).contains("Product Breakdown"));
		assertTrue(shownReport(reports), shownReport(reports).contains("Croissant|b\nQty Sold:|2|Sold Amount:|$3.50|\n"
				+ "Qty Returned:|1|Returned Amount:|$1.75|r\n"));
	}
}
