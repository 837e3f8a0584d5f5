package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.PaymentTestSupport.addProduct;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belberen.base.SignatureCaptureActivity;
import com.belberen.stub.server.StandInServer;
import com.belberen.utils.Session;
import com.belberen.utils.SignatureUtils;
import com.belberen.utils.SignatureView;
import com.belberen.utils.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signature capture after an approved card sale, against the server stand-in (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentSignatureTest {

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void approvedKeyedSaleOpensTheSignatureScreenAndUploadsIt() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		Context context = RuntimeEnvironment.getApplication();
		Session.setSetting(context, "SignatureCapture", "1");
		addProduct(register, "Croissant");
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(R.id.credit).performClick();
		View card = fragmentIn(register, R.id.leftFragmentHolder).getView();
		((KeypadLineItem) card.findViewById(R.id.cardNumberLineItem)).getField().setText("4111111111111111");
		((KeypadLineItem) card.findViewById(R.id.expDateLineItem)).getField().setText("1239");
		card.findViewById(R.id.keypad_positive).performClick();

		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		Intent started = shadowOf(register).getNextStartedActivity();
		assertEquals(SignatureCaptureActivity.class.getName(), started.getComponent().getClassName());
		Transaction payment = CRActivity.pendingSignatureOrder;
		SignatureCaptureActivity capture = Robolectric.buildActivity(SignatureCaptureActivity.class, started).setup().get();
		SignatureView box = (SignatureView) capture.findViewById(R.id.signature_box);
		// Cleared strokes leave nothing to send: Submit asks for a signature instead.
		touch(box, MotionEvent.ACTION_DOWN, 5, 5);
		touch(box, MotionEvent.ACTION_MOVE, 50, 5);
		capture.findViewById(R.id.clear).performClick();
		capture.findViewById(R.id.submit).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.Please_Sign_Or_Press_Cancel), shadowOf(ask).getMessage().toString());
		ask.dismiss();

		touch(box, MotionEvent.ACTION_DOWN, 10, 10);
		touch(box, MotionEvent.ACTION_MOVE, 40, 30);
		touch(box, MotionEvent.ACTION_UP, 80, 20);
		capture.findViewById(R.id.submit).performClick();

		waitFor(capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The file is kept under the gateway's reference, and the image uploaded for the payment's transaction id.
		assertEquals("10,10,40,30!40,30,80,20", SignatureUtils.readSignatureFile(payment.getReferenceNumber()));
		assertEquals("10,10,40,30!40,30,80,20", StandInServer.signature(payment.getTransactionId()));
		// Back on the register screen the signed payment completes the sale.
		shadowOf(register).receiveResult(started, Activity.RESULT_OK, null);
		waitFor(() -> register.getCurrentOrder().getItemCount() == 0);
	}

	@Test
	public void signatureScreenBackAfterTheAppWasClosedKeepsItsReference() {
		// The app was closed while the screen was up: the pending payment is gone, the screen's saved state is not.
		CRActivity.pendingSignatureOrder = null;
		Bundle saved = new Bundle();
		saved.putString("transactionHash", "REF-1");
		ActivityController<SignatureCaptureActivity> capture = Robolectric.buildActivity(SignatureCaptureActivity.class).create(saved);
		Bundle again = new Bundle();
		capture.saveInstanceState(again);
		assertEquals("REF-1", again.getString("transactionHash"));
	}
}
