package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belberen.base.SignatureCaptureActivity;
import com.belberen.stub.server.StandInServer;
import com.belberen.utils.SignatureUtils;
import com.belberen.utils.SignatureView;
import com.belberen.utils.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signature capture for an approved card payment (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentSignatureTest {

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void strokesAreSavedAndUploadedForThePayment() throws Exception {
		LoginTestSupport.resetSingletons();
		StandInServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// The approved payment that CRActivity.addPayment hands over before it starts the capture.
		Transaction payment = new Transaction(context);
		payment.parseResponse(context, "<AC>000</AC><AD>APPROVED</AD><A>T9001</A><AK>R9001</AK>");
		CRActivity.pendingSignatureOrder = payment;

		SignatureCaptureActivity capture = Robolectric.buildActivity(SignatureCaptureActivity.class).setup().get();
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
		assertEquals("10,10,40,30!40,30,80,20", SignatureUtils.readSignatureFile("R9001"));
		assertEquals("10,10,40,30!40,30,80,20", StandInServer.signature("T9001"));
	}
}
