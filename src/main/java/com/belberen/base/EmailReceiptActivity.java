/*
 * Collects a sender and recipient address and emails a receipt through the host's email script.
 * The body comes from intent extras, or is built here when CRActivity holds a pending order or a
 * single pending receipt; the gateway references of the payments are gathered at the same time. An
 * order with two or more valid payments adds one address row per payment and a checkbox that
 * switches between one shared address and per-payment addresses. validateAndSend checks the
 * addresses, sendEmail posts in the background, and then each gateway reference is linked to its
 * address, or a failed request is queued for retry through Session.
 */
package com.belberen.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.CRActivity;
import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog;
import com.belberen.utils.AppConfig;
import com.belberen.utils.Base64;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.EmailRequest;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.SignatureActivity;
import com.belberen.utils.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmailReceiptActivity extends SignatureActivity implements OnCheckedChangeListener {
	private EditText sendFromField, sendToField;
	private String receiptData, subject;
	private Context context;
	private Resources resources; 
	/**
	 * html and base64 each add a flag to the query; isReprint is passed to the receipt builders.
	 */
	private boolean html, base64, isReprint;
	/**
	 * The last request built by sendEmail, kept so a failed send can be handed to
	 * Session.saveAndStartRetry; in split mode it is replaced for each address.
	 */
	private EmailRequest emailRequest;
	/**
	 * Bank info of the payments covered by a shared-address send; after a successful send each
	 * non-empty entry is linked to that address.
	 */
	private ArrayList<String> gatewayReferences = new ArrayList<String>();
	private LinearLayout splitLayout;
	private CheckBox sendAllCheckBox;
	/**
	 * Each payment's address field in a split order; HashMap order is unspecified, so rows are
	 * checked and sent in no fixed order.
	 */
	private HashMap<Transaction, EditText> paymentEmailFields = new HashMap<Transaction, EditText>(); 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if(DeviceModel.isPayPointTerminal() && AppConfig.model.toLowerCase().contains("paypoint"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_receipt_activity);

		context = getApplicationContext();
		resources = getResources();

		splitLayout = this.findViewById(R.id.emailLayout);
		
		sendFromField = (EditText) findViewById(R.id.sendFrom);
		sendFromField.setText(Session.getSetting(context, "EmailFromDefault"));

		// A default sender that passes PosUtils.isValidEmail is locked; otherwise the user must
		// type one.
		if (PosUtils.isValidEmail(sendFromField.getText().toString())) {
			sendFromField.setEnabled(false);
		}

		sendToField = (EditText) findViewById(R.id.sendTo);
		sendToField.requestFocus();
		
		sendAllCheckBox = findViewById(R.id.sendAllCheckBox);
		sendAllCheckBox.setOnCheckedChangeListener(this);
		
		String emailTo = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			receiptData = extras.getString("receiptData");
			subject = extras.getString("subject");
			// Without a subject extra the configured receipt subject is used.
			if (subject == null) {
				subject = Session.getSetting(context, "EmailReceiptSubject");
			}
			emailTo = extras.getString("emailTo");
			html = extras.getBoolean("html");
			base64 = extras.getBoolean("base64");
			isReprint = extras.getBoolean("isReprint");
		}

		// A pending order replaces the subject, recipient and body from extras; the recipient is
		// prefilled only when the customer allows email.
		if (CRActivity.pendingEmailOrder != null) {
			subject = Session.getSetting(context, "EmailReceiptSubject");
			emailTo = CRActivity.pendingEmailOrder.getCustomer().isOkToEmail() ? CRActivity.pendingEmailOrder.getCustomer().getEmail() : "";
			sendToField.setText(emailTo);
			
			ArrayList<Transaction> transactions = CRActivity.pendingEmailOrder.getValidTransactions();
			// With fewer than two payments there is no checkbox, but their references are still
			// collected for linking.
			if (transactions.size() < 2) {
				sendAllCheckBox.setVisibility(View.GONE);
				for (Transaction transaction : transactions) {
					gatewayReferences.add(transaction.getBankInfo());
				}
			} else {
				for (Transaction transaction : transactions) {
					gatewayReferences.add(transaction.getBankInfo());
					// Each row starts with whatever address the shared field holds at this point.
					addSplitPaymentRow(transaction);
				}
				sendAllCheckBox.setChecked(true);
			}
			
			// The cast keeps only the low eight bits of each char, e.g. 'A' (0x41) becomes byte
			// 0x41. The bytes are Base64 encoded and then URL encoded because the body goes into
			// the query string as is; html and base64 are forced on to match.
			char[] chars = PosUtils.encodeXmlEntities(CRActivity.pendingEmailOrder.buildFullReceipt(isReprint)).toCharArray();
			byte[] arr = new byte[chars.length]; 
			for (int j = 0; j < arr.length; j++) {
				arr[j] = (byte) chars[j];
			}
			receiptData = java.net.URLEncoder.encode(String.valueOf(Base64.encodeBytes(arr, chars.length)));
			html = true;
			base64 = true;
		}

		// A single pending receipt is handled the same way; if an order was also pending, this
		// body replaces it and its reference is added to the list.
		if (CRActivity.pendingEmailReceipt != null) {
			subject = Session.getSetting(context, "EmailReceiptSubject");
			sendAllCheckBox.setVisibility(View.GONE);
			gatewayReferences.add(CRActivity.pendingEmailReceipt.getBankInfo());

			char[] chars = PosUtils.encodeXmlEntities(CRActivity.pendingEmailReceipt.buildReceiptText(isReprint)).toCharArray();
			byte[] arr = new byte[chars.length]; 
			for (int j = 0; j < arr.length; j++) {
				arr[j] = (byte) chars[j];
			}
			receiptData = java.net.URLEncoder.encode(String.valueOf(Base64.encodeBytes(arr, chars.length)));
			html = true;
			base64 = true;
		}

		// Shows the extras' recipient, or repeats the order's recipient, or leaves the field
		// empty.
		sendToField.setText(emailTo);
		
		((TextView) findViewById(R.id.submit)).setOnClickListener(submitListener);
		((TextView) findViewById(R.id.cancel)).setOnClickListener(cancelListener);
	}
	
	/**
	 * Builds one payment row: a card shows its type name and masked number, a check shows the
	 * check label and transaction date, cash shows the cash label, and any other kind leaves the
	 * label empty.
	 */
	private void addSplitPaymentRow(Transaction paymentTransaction) {
		View splitRow = LayoutInflater.from(context).inflate(R.layout.split_payment_email, splitLayout, false);
		TextView paymentMethodText = (TextView) splitRow.findViewById(R.id.paymentMethodText);
		TextView paymentAmountText = (TextView) splitRow.findViewById(R.id.paymentAmountText);
		EditText sendTo = (EditText) splitRow.findViewById(R.id.sendTo); 
		
		String accountNumber = "";
		
		sendTo.setText(sendToField.getText().toString());
		
		if (paymentTransaction.isCardPayment())
			accountNumber = PosUtils.getCardTypeName(context, paymentTransaction.getCustomerCode(), paymentTransaction.getTenderType()) + " " + paymentTransaction.getMaskedAccountNumber();
		else if (paymentTransaction.isCheck())
			accountNumber = getString(R.string.Check_Number_Colon) + paymentTransaction.getTransactionDate();
		else if (paymentTransaction.isCash())
			accountNumber = getString(R.string.Cash);
		
		paymentMethodText.setText(accountNumber);
		paymentAmountText.setText(AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(paymentTransaction.getAmount()));
		// The mapped field is the row's address box; onCheckedChanged shows or hides its parent.
		paymentEmailFields.put(paymentTransaction, (EditText) splitRow.findViewById(R.id.sendTo));
		
		splitLayout.addView(splitRow);
	}

	private OnClickListener submitListener = new OnClickListener() {
		public void onClick(View v) {
			PosUtils.hideKeyboard(context, v);
			
			validateAndSend();
		}
	};
	
	/**
	 * The sender must pass isValidEmail; per-payment addresses apply only when an order is pending
	 * and the checkbox is visible and unchecked, otherwise the shared address is checked.
	 */
	private void validateAndSend() {
		if (!isValidEmail(sendFromField.getText().toString().trim())) {
			Toast.makeText(this, resources.getString(R.string.Invalid_From_Email), Toast.LENGTH_SHORT).show();
		}
		else if (CRActivity.pendingEmailOrder != null) {
			if (sendAllCheckBox.getVisibility() != View.GONE && !sendAllCheckBox.isChecked()) {
				int emailAddressCount = 0;

				for (Map.Entry<Transaction, EditText> entry : paymentEmailFields.entrySet()) {
					String emailAddress = entry.getValue().getText().toString().trim();

					// Empty row addresses are skipped, but the first non-empty invalid one stops
					// the send and takes focus.
					if (!emailAddress.isEmpty() && !isValidEmail(emailAddress)) {
						Toast.makeText(this, resources.getString(R.string.Invalid_To_Email), Toast.LENGTH_SHORT).show();
						entry.getValue().requestFocus();
						return;
					}
					
					// Counts non-empty addresses; rows "", "a@b" and "c@d" give 2.
					emailAddressCount = emailAddress.isEmpty() ? emailAddressCount : ++emailAddressCount;
				}
				
				// At least one payment must have an address.
				if (emailAddressCount == 0) {
					Toast.makeText(this, resources.getString(R.string.Invalid_To_Email), Toast.LENGTH_SHORT).show();
					return;
				}

				sendEmail();
			}
			else if (!isValidEmail(sendToField.getText().toString())){
				Toast.makeText(this, resources.getString(R.string.Invalid_To_Email), Toast.LENGTH_SHORT).show();
			}
			else {
				sendEmail();
			}
		}
		else if (!isValidEmail(sendToField.getText().toString())) {
			Toast.makeText(this, resources.getString(R.string.Invalid_To_Email), Toast.LENGTH_SHORT).show();
		} else {
			sendEmail();
		}
	}
	
	private void sendEmail() {
		final String from = sendFromField.getText().toString().trim();
		// Same test as validateAndSend: shared-address mode unless a visible checkbox is unchecked
		// on a pending order.
		if (CRActivity.pendingEmailOrder == null || sendAllCheckBox.getVisibility() == View.GONE || sendAllCheckBox.isChecked()) {
			final String to = sendToField.getText().toString();
			// Dialog 0 is the loading dialog from onCreateDialog; handleSendResult dismisses it.
			showDialog(0);

			new Thread() {
				public void run() {
					String response = "";
					try {
						// receiptData is already URL encoded, so only the other values are encoded
						// here.
						String tempUrl = "from=" + urlEncode(from) + "&to=" + urlEncode(to) + "&subject=" + urlEncode(subject) + "&body=" + receiptData;
						if (html) {
							tempUrl += "&html=TRUE";
						}
						if (base64) {
							tempUrl += "&base64=TRUE";
						}
						String queryString = tempUrl;
						queryString = "https://" + Session.getHostName(context) + "/scripts/email.aspx?" + queryString;
						emailRequest = new EmailRequest(queryString);
						System.err.println(queryString);
						response = PosUtils.postFormDefaultTimeout(context, queryString);
					} catch (Exception e) {
						// A failed request is reported as an empty response
					} finally {
						final String finalResponse = response;
						// handleSendResult touches views and dialogs, so it runs on the UI thread;
						// the finally block makes sure a result is reported either way.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleSendResult(finalResponse);
							}
						});
					}
				}
			}.start();
		} else {
			// Handle Split Payments
			new Thread() {
				public void run() {
					final ArrayList<String> offlineRefs = new ArrayList<String>();
					
					// One request per non-empty address, each body holding only that payment's
					// receipt from buildTransactionReceipt.
					for (Map.Entry<Transaction, EditText> entry : paymentEmailFields.entrySet()) {
						Transaction transaction = entry.getKey();
						String emailAddress = entry.getValue().getText().toString().trim();
						String response = "";
						
						if (emailAddress.isEmpty())
							continue;
						
						char[] chars = PosUtils.encodeXmlEntities(CRActivity.pendingEmailOrder.buildTransactionReceipt(transaction, isReprint)).toCharArray();
						byte[] arr = new byte[chars.length]; 
						for (int i = 0; i < arr.length; i++) {
							arr[i] = (byte) chars[i];
						}
						final String emailBody = java.net.URLEncoder.encode(String.valueOf(Base64.encodeBytes(arr, chars.length)));
						
						// Dialog calls are posted to the main handler because this loop runs on a
						// worker thread.
						AppConfig.mainHandler.post(new Runnable() {
							public void run() {
								showDialog(0);
							}
						});
						
						try {
							String tempUrl = "from=" + urlEncode(from) + "&to=" + urlEncode(emailAddress) + "&subject=" + urlEncode(subject) + "&body=" + emailBody;
							if (html) {
								tempUrl += "&html=TRUE";
							}
							if (base64) {
								tempUrl += "&base64=TRUE";
							}
							String queryString = tempUrl;
							queryString = "https://" + Session.getHostName(context) + "/scripts/email.aspx?" + queryString;
							emailRequest = new EmailRequest(queryString);
							System.err.println(queryString);

							response = PosUtils.postFormDefaultTimeout(context, queryString);
						} catch (Exception e) {
							// A failed request is handled as an empty response below
						} finally {
							String transactionGatewayRef = transaction.getBankInfo();
							// Any response containing "1" counts as success, e.g. "1" or "10"; an
							// empty response fails.
							if (response.contains("1")) {
								// Link the gateway reference to the email address
								if (transactionGatewayRef != null && !transactionGatewayRef.equals("")) {
									String hostUrl = Session.getHostName(context);
									
									String parameters = "GatewayReferenceNumber=" + urlEncode(transactionGatewayRef) + "&EmailAddress=" + urlEncode(emailAddress);
									String queryString = "https://" + hostUrl + "/apis/TransactionsEmails.aspx?" + parameters;
									System.err.println(queryString);
									
									PosUtils.postFormDefaultTimeout(context, queryString);
								}
							} else {
								// A failed address is queued for retry and its reference recorded
								// so the summary can mark that payment.
								Session.saveAndStartRetry(context, emailRequest);
								offlineRefs.add(transactionGatewayRef);
							}
						}
					}

					// One dismissal after all addresses are processed.
					AppConfig.mainHandler.post(new Runnable() {
						public void run() {
							dismissDialog(0);

							// A summary is shown only when at least one send failed; it lists each
							// addressed payment as sent or saved offline, matched by bank info.
							if (!offlineRefs.isEmpty()) {
								String emailSentSummary = "";
								
								for (Map.Entry<Transaction, EditText> entry : paymentEmailFields.entrySet()) {
									if (entry.getValue().getText().toString().trim().isEmpty())
										continue;
									
									Transaction transaction = entry.getKey();
									if (transaction.isCardPayment())
										emailSentSummary = emailSentSummary + PosUtils.getCardTypeName(context, transaction.getCustomerCode(), transaction.getTenderType()) + " " + transaction.getMaskedAccountNumber();
									else if (transaction.isCheck())
										emailSentSummary = emailSentSummary + getString(R.string.Check_Number_Colon) + transaction.getTransactionDate();
									else if (transaction.isCash())
										emailSentSummary = emailSentSummary + getString(R.string.Cash);

									if (offlineRefs.contains(transaction.getBankInfo())) {
										emailSentSummary = emailSentSummary + " - " + resources.getString(R.string.Email_saved_offline) + "\n";
									} else {
										emailSentSummary = emailSentSummary + " - " + resources.getString(R.string.sent).toUpperCase() + "\n";
									}
								}
								
								new StyledAlertDialog.Builder(EmailReceiptActivity.this)
										.setTitle(resources.getString(R.string.Email_Receipt))
										.setMessage(emailSentSummary)
										.setCancelable(false)
										.setPositiveButton(R.string.OK,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														setResult(RESULT_OK);
														finish();
													}
												}).create().show();
							} else {
								Toast.makeText(getApplicationContext(), subject + " " + getString(R.string.sent), Toast.LENGTH_LONG).show();
								// When every send succeeded, a toast is shown and the activity
								// finishes 800 ms later with RESULT_OK.
								AppConfig.mainHandler.postDelayed(new Runnable() {
									public void run() {
										setResult(RESULT_OK);
										finish();
									}
								}, 800);
							}
						}
					});
				}
			}.start();
		}
	}

    private boolean isValidEmail(String email)
    {
        boolean ret = false;
      
        if (email.length()<3) return ret;

        // Valid when the address contains exactly one '@'
        if (email.indexOf("@")!=-1) 
            if (email.indexOf("@",email.indexOf("@")+1)==-1) 
                ret = true;

        return ret;
    }

    /**
     * String.valueOf turns null into "null" before encoding, so a null value does not throw here.
     */
    private static String urlEncode(String value)
    {
        return java.net.URLEncoder.encode(String.valueOf(value));
    }
    
    /**
     * Called on the UI thread with the raw response of a shared-address send.
     */
    public void handleSendResult(String response) {
		dismissDialog(0);
		
		if (response.contains("1")) {
			// Link each gateway reference to the email address
			if (gatewayReferences != null && !gatewayReferences.isEmpty()) {
				new Thread() {
					public void run() {
						Context context = EmailReceiptActivity.this;
						String emailAddress = sendToField.getText().toString().trim();
						String hostUrl = Session.getHostName(context);
						
						for (String reference : gatewayReferences) {
							if (reference == null || reference.isEmpty())
								continue; 
							
							String parameters = "GatewayReferenceNumber=" + urlEncode(reference) + "&EmailAddress=" + urlEncode(emailAddress);
							String queryString = "https://" + hostUrl + "/apis/TransactionsEmails.aspx?" + parameters;
							System.err.println(queryString);
							
							PosUtils.postFormDefaultTimeout(context, queryString);
						}
					}
				}.start();
			}
			
			// The toast and delayed finish happen without waiting for the linking posts.
			Toast.makeText(getApplicationContext(), subject + " " + getString(R.string.sent), Toast.LENGTH_LONG).show();
			AppConfig.mainHandler.postDelayed(new Runnable() {
				public void run() {
					setResult(RESULT_OK);
					finish();
				}
			}, 800); 
			
		} else {
        	// On failure the request is queued for retry, and the activity still finishes with
        	// RESULT_OK once the user confirms.
        	Session.saveAndStartRetry(context, emailRequest);
        	
			new StyledAlertDialog.Builder(EmailReceiptActivity.this)
				  .setTitle(null)
				  .setMessage(resources.getString(R.string.Email_saved_offline))
				  .setCancelable(false)
				  .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   setResult(RESULT_OK);
			        	   finish();
			           }
			       }).create().show();
		}
   }

    private OnClickListener cancelListener = new OnClickListener() {
		public void onClick(View v) {
			PosUtils.hideKeyboard(context, v);
			// Cancel returns RESULT_CANCELED without sending anything.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Only id 0 is known; any other id gives null.
	 */
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch(dialogId) {
		case 0:
			dialog = new LoadingDialog(this);
			((LoadingDialog)dialog).setMessage(getString(R.string.Sending_Email));
			break;
		default:
			dialog = null;	
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static pending order and receipt keeps a later launch from reusing them.
		CRActivity.pendingEmailOrder = null;
		CRActivity.pendingEmailReceipt = null;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Unchecked shows the per-payment rows and hides the shared field; checked does the
		// reverse, hiding the view that holds each row's address box.
		if (!isChecked) {
			sendToField.setVisibility(View.GONE);
			for (Map.Entry<Transaction, EditText> entry : paymentEmailFields.entrySet()) {
				View parentView = (View) entry.getValue().getParent();
				parentView.setVisibility(View.VISIBLE);
			}
		}
		else {
			sendToField.setVisibility(View.VISIBLE);
			for (Map.Entry<Transaction, EditText> entry : paymentEmailFields.entrySet()) {
				View parentView = (View) entry.getValue().getParent();
				parentView.setVisibility(View.GONE);
			}
		}
	}
}
