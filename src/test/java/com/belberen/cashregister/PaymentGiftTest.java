package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitForDialog;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;

import android.view.View;
import android.widget.ListView;

import com.belberen.utils.IconItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Gift-card balance inquiry from the options menu, against the server stand-in (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentGiftTest {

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

	@Test
	public void keyedGiftCardBalanceInquiryShowsTheServersBalance() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		register.findViewById(R.id.optionsButton).performClick();
		idle();
		chooseOption(register, "Gift Loyalty");
		chooseOption(register, "Balance Inquiry");
		View card = fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) card.findViewById(R.id.cardNumberLineItem)).getField().setText("7001000000000000019");
		card.findViewById(R.id.keypad_positive).performClick();

		waitForDialog("Balance: 25.00"); // the card's opening balance in server-data.xml
	}
}
