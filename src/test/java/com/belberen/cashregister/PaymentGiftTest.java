package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.LoginTestSupport.waitForDialog;
import static com.belberen.cashregister.PaymentTestSupport.addProduct;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.belberen.stub.server.StandInServer;
import com.belberen.utils.AppConfig;
import com.belberen.utils.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A gift (house) card charge from the register screen, against the server stand-in (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentGiftTest {

	@Test
	public void giftChargeOverItsBalanceIsPartlyApprovedAndTheRestPaidInCash() throws Exception {
		StandInServer.reset(); // the card's opening balance of 25.00
		CRActivity register = PaymentTestSupport.openRegister();
		((EditText) register.findViewById(R.id.lookup_textQty)).setText("20");
		addProduct(register, "Croissant"); // 35.00
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(R.id.gift).performClick();
		View card = fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) card.findViewById(R.id.cardNumberLineItem)).getField().setText("7001000000000000019");
		card.findViewById(R.id.keypad_positive).performClick();

		waitForDialog("PARTIAL APPROVAL for $25.00").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("The remaining balance is $10.00").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		register.findViewById(R.id.cash).performClick();
		View cash = fragmentIn(register, R.id.leftFragmentHolder).getView();
		cash.findViewById(R.id.tab_bills).performClick();
		cash.findViewById(R.id.bills_10).performClick(); // the 10.00 left after the gift card's 25.00 pays the order

		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
		Order saved = AppConfig.getDataStore(register).getOrdersByClerkAndType("clerk", -1).get(0);
		assertEquals(2500, saved.getValidTransactions().get(0).getTotalAmount()); // the gift card booked at what it was charged
	}
}
