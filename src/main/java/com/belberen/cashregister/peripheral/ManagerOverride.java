/*
 * Runs the manager override flow for a transaction. The user picks a cached manager name from a
 * list, enters a masked numeric code, and a background HTTPS request asks the server to validate
 * that code for a permission code derived from the transaction. Dialogs are shown on the main
 * thread through AppConfig.mainHandler, while the network call runs on its own thread and posts
 * its outcome back. The flow ends through OverrideCallback: true when the response contains
 * ResponseCode=1, and false on cancel or a permission refusal. Other failures return to the code
 * prompt.
 */
package com.belberen.cashregister.peripheral;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog.StyledAlertDialogBuilder;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.Transaction;

public class ManagerOverride {

	/**
	 * Receives the permission code the request was made for and whether it was approved. Every
	 * call comes from a dialog listener or from a runnable posted to AppConfig.mainHandler.
	 */
	public interface OverrideCallback {
		void onOverrideResult(String cardTypeCode, boolean result);
	}
	
	public ManagerOverride() {
	        
	}
	
	// Maps the transaction kind and tender type to the permission code checked by the server.
	private static String cardTypeCode(Transaction tr) {
		// Checks run in order: cash advance, then balance inquiry, then sale, then return. A sale
		// with tender type 4 yields "9". Any unlisted kind or tender, including tender 3 on a
		// return, yields the empty string, which is still sent as Permission.
		String userCardType = "";
		if (tr.isCashAdvance()) {
			userCardType = "4";
		} else if (tr.isBalanceInquiry()) {
			userCardType = "5";
		} else if (tr.isSale()){
			switch (tr.getTenderType()) {
			case 2:
				userCardType = "6";
				break;
			case 3:
				userCardType = "8";
				break;
			case 4:
				userCardType = "9";
				break;
			case 5:
				userCardType = "13";
				break;
			case 6:
				userCardType = "17";
				break;
			case 7:
				userCardType = "19";
				break;
			case 8:
				userCardType = "21";
				break;
			default:
				userCardType = "";
				break;			
			}
		} else if (tr.isReturn()){
			switch (tr.getTenderType()) {
			case 2:
				userCardType = "7";
				break;
			case 4:
				userCardType = "11";
				break;
			case 5:
				userCardType = "15";
				break;
			case 6:
				userCardType = "18";
				break;
			case 7:
				userCardType = "20";
				break;
			case 8:
				userCardType = "22";
				break;
			default:
				userCardType = "";
				break;			
			}				
		}
		return userCardType;
	}
		
	public static void promptManagerOverride(Activity activity, Transaction transaction, OverrideCallback callback) {
		// The permission code is derived once and passed through every later step, so the callback
		// reports the same value that was sent.
		String cardType = cardTypeCode( transaction);
		showManagerList(activity, cardType, callback);
	}
	
	public static void showManagerList(final Activity activity, final String cardType, final OverrideCallback callback) {
		  // Posting lets callers start the flow from any thread, since Android dialogs must be
		  // built on the UI thread.
		  AppConfig.mainHandler.post(new Runnable() {  

			@Override
			public void run() {
				final String[] items = ManagerOverrideCache.getUserNames(activity);
				createAlertBuilder(activity)
				.setTitle(R.string.Manager_List)
				.setItems(items,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped index selects the name from the same array that fed the list.
						showCodeInput(activity, items[which], cardType, callback);
					} 
				})
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {	
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the list without choosing a manager counts as a refusal.
						callback.onOverrideResult(cardType, false);
					}
				})
				.show();		
			}		  
        });
	}
	
	private static StyledAlertDialogBuilder createAlertBuilder(Activity activity) {
		return new StyledAlertDialogBuilder(activity);
	}
	
	private static String getResourceString(Activity activity, int id) {
		return activity.getString(id);
	}
	
	private static void showCodeInput(final Activity activity, final String username, final String cardType, final OverrideCallback callback) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.input_dialog_view, null);
		final CurrencyEditText editBox = (CurrencyEditText)view.findViewById(R.id.editText);
		editBox.setNumericInput(); 
		// The number-password type masks the digits while keeping a numeric keyboard.
		editBox.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		((TextView)view.findViewById(R.id.message)).setText(R.string.Please_Enter_Manager_Override_Code);
		String title = getResourceString(activity, R.string.Manager_Override) + " - " + username;
		// The dialog is not cancelable, so it closes through Submit or Cancel, and each of these
		// either reports a result or continues the flow.
		createAlertBuilder(activity)
		.setTitle(title)
		.setView(view)
		.setCancelable(false)
		.setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        // Blank or whitespace-only input shows a toast and reopens the prompt without
		        // contacting the server.
		        if (editBox.getText().toString().trim().isEmpty()){
		        	Toast.makeText(activity, R.string.Invalid_Manager_Override_Code, Toast.LENGTH_LONG).show();
		    			
					showCodeInput(activity, username, cardType, callback);
		        } else {
		        	PosUtils.hideKeyboard(activity, editBox);
		        	validateOverrideCode(activity, username, editBox.getText().toString().trim(), cardType, callback);
		        }
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				PosUtils.hideKeyboard(activity, editBox);
				callback.onOverrideResult(cardType, false);
			}
		})
		.show();
	}
		
	private static void validateOverrideCode(final Activity activity
			,final String username, String overrideCode, final String cardType, final OverrideCallback callback) {
		
		// The loading dialog's show and, later, its dismiss are both posted to the main queue, so
		// show runs before dismiss even though the worker thread posts the dismiss.
		final LoadingDialog loadingDialog = createProgressDialog(activity);
		AppConfig.mainHandler.post(new Runnable() { 

			@Override
			public void run() {
				loadingDialog.setMessage(getResourceString(activity, R.string.Processing));
				loadingDialog.show();				
			}
			
        });
		String strURL = "";
		
		
		String pt1 ="MerchantId=" + Session.getSetting(activity, "MerchantId");
		String pt2 ="&TerminalId=" + Session.getSetting(activity, "TerminalId");
		String pt3 ="&Identification=" + Session.getSetting(activity, "Identification");
		String pt4 ="&Username="+ Uri.encode(username);
		String pt5 ="&Code="+ overrideCode;
		String pt6 ="&Permission="+ cardType; 
		
		// For username "A B", code 1234 and permission 9, the query ends with
		// &Username=A%20B&Code=1234&Permission=9.
		strURL = pt1 + pt2 + pt3 + pt4 + pt5 + pt6;
		
		final String url = "https://" + Session.getHostName(activity) + "/cashregister/CRWS/CR.asmx/ValidateOverrideCode3?" + strURL;

		Thread official_thread = new Thread() {
			@Override
			public void run() {		
				String lastResponse = "";
		        try {
		        	lastResponse = PosUtils.postFormDefaultTimeout(activity, url);

		        	// Unescapes &lt; and &gt; so the CRWSResponse tags can be found as literal
		        	// text, and strips CRLF pairs.
		        	lastResponse = lastResponse.replaceAll("&lt;", "<");
		        	lastResponse = lastResponse.replaceAll("&gt;", ">");
		        	lastResponse = lastResponse.replaceAll( "\r\n", "");
					
					// 14 is the length of "<CRWSResponse>", so start points just past the opening
					// tag and substring keeps only the inner text.
					int start = lastResponse.indexOf( "<CRWSResponse>" ) + 14;
					int end = lastResponse.indexOf( "</CRWSResponse>" );
					
					lastResponse = lastResponse.substring( start, end);		        	

		        } catch ( Exception e) {
		        	// Any exception, such as substring throwing when the closing tag is absent,
		        	// leaves an empty response that the finally block treats as invalid.
		        	lastResponse = "";
		        	Session.logUser(activity, e.toString());
		        	e.printStackTrace();
		        } finally {

					// The finally block runs on the worker thread, so each UI step is posted to
					// the main handler.
					AppConfig.mainHandler.post(new Runnable() {

						@Override
						public void run() {
							loadingDialog.dismiss();	 
						}

					});

		        	// A null response, the literal text "null" and an empty string all lead to the
		        	// Invalid_Response branch.
		        	if ( lastResponse != null && !lastResponse.equalsIgnoreCase("null") && !lastResponse.equalsIgnoreCase(""))
					{
						if (lastResponse.contains("ResponseCode=1"))
						{
							AppConfig.mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									callback.onOverrideResult(cardType, true);	
								}
								
							});
						} else {
							// A response that mentions "permission" ends the flow with false after
							// OK. Any other rejection reopens the code prompt for the same
							// manager, and the OK handler picks between these by re-checking the
							// message text.
							final String message = lastResponse.contains("permission") ? (username + " does not have permission.") : getResourceString(activity, R.string.Invalid_Manager_Override_Code);
							AppConfig.mainHandler.post(new Runnable() { 
								
								@Override
								public void run() {								
									createAlertBuilder(activity)
									.setTitle(R.string.Manager_Override)
									.setMessage(message)
									.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											if (message.contains("permission"))
												callback.onOverrideResult(cardType, false);
											else 
												showCodeInput(activity, username, cardType, callback);
										}
									})
									.setCancelable(false)
									.show();
								}
								
							});
						}
					} else {
						AppConfig.mainHandler.post(new Runnable() {  

							@Override
							public void run() {
								createAlertBuilder(activity)
								.setTitle(R.string.Manager_Override)
								.setMessage(R.string.Invalid_Response)
								.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int which) {
										// After an unreadable or empty response, the manager can
										// re-enter the code.
										showCodeInput(activity, username, cardType, callback);
									} 
								})
								.setCancelable(false)
								.show();
							}
							
				        });
					}
		        }
			}
		};	
		
		// The method returns as soon as the thread starts, and the result arrives only through the
		// callback.
		official_thread.start();
	}
	
    private static LoadingDialog createProgressDialog(Activity activity) {
    	return new LoadingDialog(activity);
    }
}
