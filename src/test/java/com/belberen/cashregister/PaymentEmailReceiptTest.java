package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.PaymentTestSupport.addProduct;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.belberen.base.EmailReceiptActivity;
import com.belberen.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The e-mail receipt offered after a sale (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentEmailReceiptTest {

	@Test
	public void receiptOfACashSaleIsMailedToTheTypedAddress() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		addProduct(register, "Croissant");
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(R.id.cash).performClick();
		idle();
		View cash = fragmentIn(register, R.id.leftFragmentHolder).getView();
		cash.findViewById(R.id.tab_bills).performClick();
		cash.findViewById(R.id.bills_5).performClick();
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

		Intent offer = shadowOf(register).getNextStartedActivity();
		assertEquals(EmailReceiptActivity.class.getName(), offer.getComponent().getClassName());
		EmailReceiptActivity email = Robolectric.buildActivity(EmailReceiptActivity.class, offer).setup().get();
		((EditText) email.findViewById(R.id.sendTo)).setText("ann@mail.example");
		email.findViewById(R.id.submit).performClick();

		waitFor(email::isFinishing);
		String mail = StandInServer.sentMail().get(StandInServer.sentMail().size() - 1);
		assertTrue(mail, mail.startsWith("ann@mail.example|Your receipt|"));
	}
}
