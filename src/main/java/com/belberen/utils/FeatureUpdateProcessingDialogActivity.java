/*
 * Shows a loading dialog and sends a feature update request with the stored license key, phone
 * number and device id on a background thread, then reads tags from the reply. On success it
 * stores the returned E2E mode and serial numbers in session settings; otherwise it keeps the
 * host's error text. A handler then swaps the loading dialog for a result dialog whose OK button
 * finishes with RESULT_OK. The message field carries that text across recreation through the saved
 * instance state.
 */
package com.belberen.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog.StyledAlertDialogBuilder;

/**
 * Requests a feature update from the license registration host, stores the returned settings
 * and shows the result in a dialog.
 */
public class FeatureUpdateProcessingDialogActivity extends android.support.v7.app.AppCompatActivity {
	private String message;
	
	/**
	 * The instance created most recently, so a result from the worker thread reaches the activity
	 * that replaced the one which started the request.
	 */
	private static FeatureUpdateProcessingDialogActivity current;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set before the request starts, so the handler can reach whichever instance is
		// showing when the reply arrives.
		current = this;
		
		setContentView(R.layout.custom_dialog_activity);
		
		// Only a fresh start sends the request; a recreated activity restores the message instead
		// of sending it again.
		if (savedInstanceState == null) {
			// Dialog 1 is the loading dialog; it is dismissed when dialog 0 shows the result.
			showDialog(1);
			
			String licenseKey = Session.getSetting(this, "LicenseKey");
			String phoneNumber = Session.getSetting(this, "PhoneNumber");
			
			String getData = "LicenseKey=" + licenseKey;
			getData += "&Version=" + "1.4";
			getData += "&WorkstationId=" + AppConfig.getDeviceId(this.getApplicationContext()); // workStationId
			getData += "&PhoneNumber=" + phoneNumber;
			getData += "&AppVersion=" + "1.5.0.27";
			getData += "&AppType=" + "4"; // appType
			getData += "&Action=" + "2";
			
			final String url = "https://" + Session.getHostName(this) + "/LicenseRegistration/Default.aspx?" + getData;
			
			Thread thread = new Thread() {
				public void run() {
					String hostResponse = PosUtils.postFormDefaultTimeout(FeatureUpdateProcessingDialogActivity.this, url);
					
					handleHostResponse(hostResponse);
				}
			};
			
			thread.start();
		} else {
			message = savedInstanceState.getString("message");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("message", message);
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		StyledAlertDialogBuilder builder = null;
		
		switch (id) {
		// Succeeded
		case 0:
			builder = new StyledAlertDialogBuilder(this);
			dialog = builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setResult(RESULT_OK);
							finish();
						}
					})
					.create();
			break;
		
		// Processing
		case 1:
			LoadingDialog loadingDialog = new LoadingDialog(this);
			dialog = loadingDialog;
			loadingDialog.setMessage(getString(R.string.Updating));
			break;
		default:
			break;
		}
		
		return dialog;
	}
	
	public void handleHostResponse(String hostResponse) {
		String responseCode = "", responseText = "", e2eMode = "", serialNumbers = "";
		
		// This runs on the worker thread; an empty response is treated as an HTTP failure and
		// shows the error string.
		if (!hostResponse.equals("")) {
			// Gets the result code of this update
			responseCode = PosUtils.substringBetween(hostResponse, "<ResponseCode>", "</ResponseCode>");
			
			// Gets an error message (if applicable)
			responseText = PosUtils.substringBetween(hostResponse, "<ResponseText>", "</ResponseText>");
			
			System.out.println("HOSTRESPONSE: " + hostResponse);
			
			// 0=Success
			if (responseCode.equals("0")) {
				// Gets the new E2E Mode
				e2eMode = PosUtils.substringBetween(hostResponse, "<E2EMode>", "</E2EMode>").trim();
				
				// Gets the new Serial Numbers
				serialNumbers = PosUtils.substringBetween(hostResponse, "<SerialNumbers>", "</SerialNumbers>").trim();
				
				Session.setSetting(this, "E2EMode", e2eMode);
				Session.setSetting(this, "SerialNumbers", serialNumbers);
				message = getString(R.string.Update_Successful);
			} else {
				// With a failing code and no response text, the generic no-response string is
				// shown.
				message = responseText.equals("") ? getString(R.string.No_Response) : responseText;
			}
		} else {
			message = getString(R.string.HTTP_Error);
		}
		// Logos are downloaded whatever the update result, whenever a channel company id is
		// stored.
		String channelCompanyId = Session.getSetting(this, "ChannelCompanyId");
		
		if (!channelCompanyId.equals("") && PosUtils.downloadLogos(this, channelCompanyId)) {
			Session.setSetting(this, "PrivateLabeling", "0");
		}
		
		// Sends message 0 to the handler, so the dialog changes run on the thread that created the
		// handler and not on the worker.
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The result text is copied to the current instance before dialog 0 is shown,
				// since onCreateDialog builds that dialog from the instance's own message field.
				current.message = message;
				current.dismissDialog(1);
				current.showDialog(0);
				break;
			case 1:
				showDialog(1);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
