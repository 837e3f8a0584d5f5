/*
 * Captures a signature on a SignatureView, saves it locally under the order's reference number
 * and, when the network is up, uploads it on a background thread before finishing. onCreate sets
 * up a full-screen window, wires the submit, clear and cancel buttons, and reads the reference
 * number and payment id from CRActivity.pendingSignatureOrder, falling back to the reference kept
 * in the saved state. The submit listener validates, saves and uploads, stores the upload result
 * in savedFileName and posts finishIfSaved to the main handler, which decides how the screen
 * closes. Of the peripheral callbacks, only onPinCompleted does anything.
 */
package com.belberen.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belberen.cashregister.CRActivity;
import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog.StyledAlertDialogBuilder;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralListener;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CardDataParser;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.PosUtils;
import com.belberen.utils.SignatureActivity;
import com.belberen.utils.SignatureUtils;
import com.belberen.utils.SignatureView;
import com.belberen.utils.Session;
import com.belberen.utils.StringPair;

/*
 * Top level activity for capturing of Signatures
 *
 */

public class SignatureCaptureActivity extends SignatureActivity implements PeripheralListener {

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog, so they must stay distinct.
	 */
	private static final int LOADING_DIALOG_SIGNING = 1;
	private static final int ALERT_DIALOG_NO_REFERENCE_NUMBER = 2;

	private SignatureView signatureView;
	private Dialog signPromptDialog;
	private Resources resources;
	/**
	 * Comes only from the pending order, so after a restore from saved state it is null while
	 * referenceNumber may still be set.
	 */
	private String paymentId;
	private String referenceNumber;
	private Context appContext;

	/**
	 * Written by the upload thread and read on the main thread in finishIfSaved; if the upload
	 * throws, it keeps its earlier value, which is null on a fresh activity.
	 */
	private String savedFileName;

	/**
	 * Called before showing a new empty-signature prompt so repeated submits don't stack dialogs.
	 */
	private void dismissSignPrompt() {

		if( signPromptDialog != null && signPromptDialog.isShowing() ) {
			signPromptDialog.dismiss();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	
		appContext = getApplicationContext();

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		// Android only accepts requestWindowFeature before setContentView, so this call must stay
		// above the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		resources = this.getResources();
		
		this.getWindow().setBackgroundDrawableResource(R.drawable.background_sig_cap);

		setContentView(R.layout.signature_activity);
		signatureView = (SignatureView) findViewById(R.id.signature_box);
	
		((TextView)findViewById(R.id.sign_message)).setText(resources.getString(R.string.Please_Sign_Here));

		TextView txtSubmit = (TextView)findViewById(R.id.submit);
		txtSubmit.setOnClickListener(submitListener);

		TextView txtClear = (TextView)findViewById(R.id.clear);
		txtClear.setOnClickListener(clearListener);
		
		TextView txtCancel = (TextView)findViewById(R.id.cancel);
		txtCancel.setOnClickListener(cancelListener);
		
		// Both values come from the static pending order. After the app was closed in between, only
		// the reference saved with the screen is left.
		if (CRActivity.pendingSignatureOrder != null) {
			referenceNumber = CRActivity.pendingSignatureOrder.getReferenceNumber();
			paymentId = CRActivity.pendingSignatureOrder.getTransactionId();
		} else if (savedInstanceState != null) {
			referenceNumber = savedInstanceState.getString("transactionHash");
		}
				
		// Shows a prompt on the card reader only when the reader reports ready.
		if( DeviceManager.isSwiperReady() ){
			DeviceManager.getSwiperPeripheral().setAddress("Please sign");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {

		case LOADING_DIALOG_SIGNING:

			dialog = new LoadingDialog(this);
			((LoadingDialog)dialog).setMessage(getString(R.string.Please_Wait));
			break;

		case ALERT_DIALOG_NO_REFERENCE_NUMBER:

			dialog = new StyledAlertDialogBuilder(this).setMessage(
					resources.getString(R.string.No_Reference_Number_Supplied))
					.setCancelable(false)
					.setPositiveButton(resources.getString(R.string.OK),
							new DialogInterface.OnClickListener() {
						// Without a reference number the signature cannot be stored, so the screen
						// ends as canceled and hands back its own intent.
						public void onClick(final DialogInterface dialog, final int id) {
							setResult(RESULT_CANCELED, getIntent());
							finish();
						}
					}
							).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		System.gc();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("SigCapActivity", "Low memory");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if( referenceNumber != null ){
			outState.putString("transactionHash", referenceNumber);
		}
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * Called on the main thread once the signature upload has returned.
	 */
	public void finishIfSaved() {
		
		// The upload counts as saved only when its result is "OK" in any letter case; null or any
		// other text shows the alert, and both paths finish with RESULT_OK.
		boolean goodFile = false;

		if(savedFileName != null) {
			goodFile = savedFileName.toUpperCase().equals("OK");
		}
		
		if(goodFile) {
			setResult(RESULT_OK);
			finish();
		} else {

			new StyledAlertDialogBuilder(this)
			.setMessage(resources.getString(R.string.Signature_Was_Not_Saved_Successfully))
			.setCancelable(false)
			.setPositiveButton(resources.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					setResult(RESULT_OK);
					finish();
				}
			})
			.show();
			
		}
		
	}
	
	@Override
	public void onStateChanged(PeripheralDevice.ReadyState state) { }
	
	@Override
	public void onConnectionChanged(PeripheralDevice device, boolean connected) { }

	@Override
	public void onTransactionResult(PaymentResult paymentResult) { }

	@Override
	public void onCardResult(StringPair cardUUID, PeripheralDevice.SwipeResult result) { }

	@Override
	public void onCardData(String amount) { }
	
	@Override
	public boolean onDeviceSelected(CardDataParser.PaymentCardData cardData, PeripheralDevice device) { return false; }

	@Override
	public boolean onAddressSelected(String address, PeripheralDevice device) { return false; }

	@Override
	public void onStatusChanged(int status) { }

	@Override
	public void onPinRequested() { }

	@Override
	public void onErrorCode(int code) { }

	@Override
	public void onPinCompleted() {
		// Detaches the swiper once PIN entry completes.
		DeviceManager.getSwiperPeripheral().onDetach();
	}

	@Override
	public void onPaperOut() { }

	@Override
	public void onConnectFailed() { }

	@Override
	public void onDisconnected() { }
	
	// Listeners for button clicks
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Checks run in order: empty drawing, missing reference number, then the local save,
			// which comes before the network check so a file is written even offline.
			String signatureImage = signatureView.getImageString();

			if( signatureImage.equals("") ) {
				dismissSignPrompt();

				signPromptDialog = 
						new StyledAlertDialogBuilder(SignatureCaptureActivity.this)
				.setMessage(R.string.Please_Sign_Or_Press_Cancel)
				.setPositiveButton(R.string.OK, null)
				.show();
				return;
			}

			if( referenceNumber == null ) {
				showDialog(ALERT_DIALOG_NO_REFERENCE_NUMBER);
				return;
			}

			SignatureUtils.saveSignatureFile(referenceNumber, signatureImage);

			// With no network the locally saved file is all there is, and the screen still
			// finishes as successful.
			if(!PosUtils.isNetworkConnected(SignatureCaptureActivity.this)) {
				setResult(RESULT_OK);
				finish();
				return;
			}			

			// Upload the signature
			Session.logUser(
					appContext, 
					String.format("Creating File: %s.dat", referenceNumber));
			
			showDialog(LOADING_DIALOG_SIGNING);
			// The upload runs off the main thread; success and failure both post finishIfSaved to
			// the main handler so the result dialog and finish happen on the main thread.
			new Thread() {
				public void run() {
					try {
						savedFileName = 
								SignatureUtils.postSignatureImage(
										appContext, 
										paymentId, 
										signatureView.getImageString());
						
						AppConfig.mainHandler.post(
							new Runnable() {
								public void run() {
									finishIfSaved();	
								}
							}
						);
						
					} catch (Exception e) {
						e.printStackTrace();
						AppConfig.mainHandler.post(
							new Runnable() {
								public void run() {
									finishIfSaved();	
								}
							}
						);
					} finally {
						// Runs whether or not the upload threw, and any exception from dismissing
						// the loading dialog is dropped.
						try{dismissDialog(LOADING_DIALOG_SIGNING);} catch(Exception de){}
					}

				}
			}.start();
		}
	};

	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			signatureView.clear();
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ends without saving or uploading anything.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
}
