/*
 * Collects a license key and phone number, checks their format, and then either registers the
 * terminal with the licensing host or, when started for unregistration, closes the cash-drawer
 * shift before unregistering. The submit listener is the entry point. Registration runs
 * sendRegistrationRequest on a background thread, and it feeds handleResponse. Unregistration goes
 * prepareShiftClose, then the closing-balance dialog, an optional manager override, closeShift and
 * finally registerLicense. Blocking network calls run on plain threads, and the UI work that
 * follows them is posted to AppConfig.mainHandler. The callbacks share the fields isRegistration,
 * licenseKey/phoneNumber, statusMessage, alertDialog and progressDialog; dismissDialogs closes the
 * last two.
 */
package com.belberen.cashregister;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.cashregister.StyledAlertDialog.StyledAlertDialogBuilder;
import com.belberen.cashregister.peripheral.ManagerOverride;
import com.belberen.cashregister.peripheral.RegisterSettings;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CashDrawerDialog;
import com.belberen.utils.Constants;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.Calendar;
import java.util.Date;

/**
 * Launched from an Intent whose extras choose registration or unregistration; it finishes with
 * RESULT_OK after a successful unregistration and RESULT_CANCELED on cancel.
 */
public class RegistrationActivity extends AppCompatActivity {

	private EditText licenseKeyInput;
	private EditText phoneInput;
	private final String tag = "RegistrationActvity";
	/**
	 * Response code string that handleResponse and registerLicense treat as success; it must match
	 * exactly because the parsed ResponseCode is not trimmed.
	 */
	private final String zeroCode = "0";
	private Context context;
	/**
	 * Set by prepareShiftClose so that closeShift's success dialog can pass them to
	 * registerLicense once the shift-close callbacks have run; both are empty before that.
	 */
	private String licenseKey = "";
	private String phoneNumber = "";
	/**
	 * Message shown by showErrorMessage; each error path sets it before calling that method, and
	 * it stays null until the first assignment.
	 */
	private String statusMessage;
	private LoadingDialog progressDialog;
	/**
	 * Defaults to true and is replaced by the "isRegistration" extra in onCreate; it picks
	 * Action=1 or Action=0, the branch of handleResponse, the result text and where the activity
	 * goes afterwards.
	 */
	private boolean isRegistration = true;
	/**
	 * The only alert dialog that dismissDialogs and onDestroy close; the network-settings, balance
	 * and shift-result dialogs are not stored here.
	 */
	private Dialog alertDialog;
	
	/**
	 * The checks run in order: the special network-settings key, then the key format, then the
	 * phone length, then registration or unregistration. Each check returns early, so later steps
	 * only see well-formed input.
	 */
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String licenseKey = licenseKeyInput.getText().toString();
			final String phone = phoneInput.getText().toString();
			// This literal key opens host selection instead of registering; the phone number is
			// neither checked nor used on this path.
			if (licenseKey.equals("M2001M")) {
				// open network settings dialog
				View view = LayoutInflater.from(context).inflate(R.layout.network_settings_dialog, null);
				Resources r = getResources();
				
				// Setup dropdown options
				final Spinner spinner = (Spinner) view.findViewById(R.id.choices);
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.spinner_textview);
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(spinnerAdapter);
				// Adapter positions follow the order of Constants.environmentLabels, so the saved
				// HostNameIndex is a position in that array.
				for (int i = 0; i < Constants.environmentLabels.length; i++) {
					spinnerAdapter.add(r.getString(Constants.environmentLabels[i]));
				}
				spinner.setSelection(Session.getIntSetting(context, "HostNameIndex"));
				spinner.setEnabled(true);

				// Setup controls
				TextView save = (TextView) view.findViewById(R.id.save);
				TextView cancel = (TextView) view.findViewById(R.id.cancel);

				final AlertDialog alertDialog = new StyledAlertDialogBuilder(RegistrationActivity.this)
						.setTitle(R.string.Network_Settings)
						.setIcon(0)
						.setView(view)
						.create();

				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Save selection from list
						Session.setSetting(context, "HostNameIndex", "" + spinner.getSelectedItemPosition());
						alertDialog.dismiss();
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

				// Not cancelable, so only Save or Cancel can close it.
				alertDialog.setCancelable(false);
				alertDialog.show();
				return;
			}

			// Requires exactly 14 characters with hyphens at indexes 4 and 9, e.g.
			// "ABCD-EFGH-IJKL". The other characters are not checked. The length test comes first,
			// so charAt(9) cannot run past the end.
			if (licenseKey.length() != 14 || (licenseKey.charAt(4) != '-' || licenseKey.charAt(9) != '-')) {
				dismissDialogs();
				alertDialog = new StyledAlertDialogBuilder(RegistrationActivity.this)
						.setMessage(getString(R.string.Invalid_License_Number) + "\n" + getString(R.string.License_Format))
						.setPositiveButton(R.string.OK, null)
						.show();
				return;
			}
			// Only the length is checked: exactly 10 characters, with no digit check.
			if (phone.length() != 10) {
				dismissDialogs();
				alertDialog = new StyledAlertDialogBuilder(RegistrationActivity.this)
						.setMessage(R.string.Invalid_Phone_Number)
						.setPositiveButton(R.string.OK, null)
						.show();
				return;
			}
			
			
			// Unregistration closes the cash-drawer shift first; its own loading dialogs replace
			// the progress dialog below.
			if(!isRegistration) {
				prepareShiftClose(licenseKey, phone);
				return;
			}
			PosUtils.hideKeyboard(context, licenseKeyInput);
			progressDialog = new LoadingDialog(RegistrationActivity.this);
			progressDialog.setMessage(getString(R.string.Processing));
			progressDialog.show();
			// The request blocks on the network, so it runs off the main thread. handleResponse
			// then runs on this same thread and reaches the UI only through posted runnables. If
			// an exception occurs, the dialogs are just dismissed and the error is logged; no
			// message is shown.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sendRegistrationRequest(licenseKey, phone);
					} catch (Exception e) {
						AppConfig.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								dismissDialogs();
							}
						});
						Session.logUser(context, e.toString());
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	};
	
	/**
	 * difference is the expected cash total minus the counted amount, both in cents. For example,
	 * a total of 10000 and a count of 10500 give -500, which reads "over by" followed by the
	 * amount formatted from 500. A positive difference reads "short by".
	 */
	private void showOutOfBalanceDialog(final long difference, final long counted) {
		String message = "";
		if (difference < 0) {
			message += getString(R.string.You_are_over_by) + " " + AppConfig.getCurrencySymbol(context);
		} else {
			message += getString(R.string.You_are_short_by) + " " + AppConfig.getCurrencySymbol(context);
		}
		message += PosUtils.formatAmount(Math.abs(difference));
		new StyledAlertDialogBuilder(RegistrationActivity.this)
			.setTitle(R.string.Cash_Drawer_Out_of_Balance)
			.setMessage(message)
			.setIcon(R.drawable.icon_alert_off)
			.setCancelable(false)
			.setPositiveButton(R.string.CloseWithDifference, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Approval is needed only for default-access users when either approval
					// setting is on, using override type "2". If approval is refused, nothing
					// happens and the shift stays open.
					if (RegisterSettings.isAccessLevelDefault(context) &&
							(Session.isSettingOne(context, "CloseShiftsManagerApproval") ||
							Session.isSettingOne(context, "CashDrawerBalanceManagerApproval"))) {
						requestApproval("2", new ManagerOverride.OverrideCallback() {
							@Override
							public void onOverrideResult(String merchantUserId, boolean approved) {
								if (approved) {
									// Posting makes closeShift, which creates dialogs, run on the
									// main thread whatever thread delivers the override result.
									AppConfig.mainHandler.post(new Runnable() {
										@Override
										public void run() {
											closeShift(counted);
										}
									});
								}
							}
							
						});
					} else {
						closeShift(counted);
					}
				}
			})
			.setNegativeButton(R.string.Back, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Back reopens the closing-balance prompt so the amount can be entered again.
					showClosingBalanceDialog();
				}
			})
			.show();
	}
	
	private void requestApproval(String overrideType, ManagerOverride.OverrideCallback overrideCallback) {
		ManagerOverride.showManagerList(RegistrationActivity.this,	overrideType, overrideCallback);
	}

	/**
	 * Blocks on the network, so callers must be on a background thread; closeShift calls it from
	 * its worker. The parameter values are concatenated without URL encoding. It returns true only
	 * when the unwrapped response contains "ResponseCode=0".
	 */
	private boolean sendDrawerAmount(String username, String amount, String drawerFlag, String timestamp) {
		String queryString = 
				"MerchantId=" + Session.getSetting(context, "MerchantId") +
				"&TerminalId=" + Session.getSetting(context, "TerminalId") +
				"&Identification=" + Session.getSetting(context, "Identification") +
				"&Username=" + username +
				"&Amount=" + amount +
				"&CRTimestamp=" + timestamp +
				"&Flag=" + drawerFlag;
		String url = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/DrawerAmount2?" + queryString;
		String hostResponse = PosUtils.postFormDefaultTimeout(context, url);
		try {
			// The host returns the inner payload HTML-escaped, so the escapes are reversed and
			// line breaks removed before the wrapper tags are searched.
			hostResponse = hostResponse.replaceAll("&lt;", "<");
			hostResponse = hostResponse.replaceAll("&gt;", ">");
			hostResponse = hostResponse.replaceAll("\r\n", "");
			// 14 is the length of "<CRWSResponse>", so pos1 points just past the opening tag. If
			// the tag is missing, pos1 becomes 13 and pos2 becomes -1, substring throws, and the
			// catch returns false.
			final int pos1 = hostResponse.indexOf("<CRWSResponse>")+14;
			final int pos2 = hostResponse.indexOf("</CRWSResponse>");
			hostResponse = hostResponse.substring(pos1,pos2);
			PosUtils.logDebug(this, "hostResponse=" + hostResponse);
			return hostResponse.contains("ResponseCode=0");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Keeps the key and phone for registerLicense. An opening balance above -1 means one was
	 * recorded, so a closing count is requested; otherwise the shift is closed with -1 as the
	 * amount.
	 */
	private void prepareShiftClose(String licenseKey, String phoneNumber) {
		this.licenseKey = licenseKey;
		this.phoneNumber = phoneNumber;
		// close shift
		if (AppConfig.getDataStore(context).getOpeningBalance() > -1) {
			showClosingBalanceDialog();
		} else {
			closeShift(-1);
		}
	}

	/**
	 * Null-safe and only dismisses dialogs that are showing, so it can be called before any dialog
	 * exists or twice in a row.
	 */
	private void dismissDialogs() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	  
	private void showClosingBalanceDialog() {
		final View view = LayoutInflater.from(context).inflate(R.layout.input_dialog_view, null);
		final CurrencyEditText amountInput = (CurrencyEditText) view.findViewById(R.id.editText);
		// Caps the typed amount at 13 characters.
		amountInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });
		final TextView message = (TextView) view.findViewById(R.id.message);
		message.setText(R.string.Enter_Closing_Balance);

		new StyledAlertDialogBuilder(RegistrationActivity.this)
			.setTitle(R.string.Enter_Closing_Balance)
			.setView(view)
			.setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PosUtils.hideKeyboard(context, amountInput);

					final long rawValue = amountInput.getRawValue();
					// A zero difference means the count matches the cash total; any other value
					// goes to the out-of-balance dialog, which has its own approval rule.
					final long difference = AppConfig.getDataStore(context).getCashTotal() - rawValue;
					if (difference != 0) {
						showOutOfBalanceDialog(difference, rawValue);
					} else {
						// For a balanced drawer, only CashDrawerBalanceManagerApproval matters,
						// using override type "1".
						if (RegisterSettings.isAccessLevelDefault(context) &&
								Session.isSettingOne(context, "CashDrawerBalanceManagerApproval")) {
							ManagerOverride.showManagerList(RegistrationActivity.this, "1", new ManagerOverride.OverrideCallback() {
								@Override
								public void onOverrideResult(String merchantUserId,	boolean approved) {
									if (approved) {
										AppConfig.mainHandler.post(new Runnable() {
											@Override
											public void run() {
												closeShift(rawValue);
											}
										});
									}
								}
								
							});
						} else {
							closeShift(rawValue);
						}
					}
				}
			})
			.setNeutralButton(R.string.Use_Counter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CashDrawerDialog cashDrawerDialog = new CashDrawerDialog();
					final AlertDialog counterDialog = cashDrawerDialog.createDialog(RegistrationActivity.this, new CashDrawerDialog.CashDrawListener() {
						@Override
						public void onAmountConfirmed(String value) {
							// The counter reports a formatted amount string, which is converted to
							// cents so it can be compared with getCashTotal like the typed value
							// above.
							final long rawValue = PosUtils.parseAmountToCents(value);
							final long difference = AppConfig.getDataStore(context).getCashTotal() - rawValue;
							if (difference != 0) {
								showOutOfBalanceDialog(difference, rawValue);
							} else {
								closeShift(rawValue);
							}
						}
					});
					counterDialog.show();
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				// Cancelling only hides the keyboard; the shift stays open and the user returns to
				// the form.
				public void onClick(DialogInterface dialog, int which) {
					PosUtils.hideKeyboard(context, amountInput);
				}
			})
			.setCancelable(false)
			.show();
	}
	
	/**
	 * Shows a loading dialog and sends the closing amount on a worker thread with flag "0". On
	 * success, the confirmation's OK unregisters using the stored licenseKey and phoneNumber. On
	 * failure, only an error is shown and the license is left registered.
	 */
	public void closeShift(final long closingAmount) {
		final LoadingDialog dialog = new LoadingDialog(RegistrationActivity.this);
		dialog.setMessage(getString(R.string.Closing));
		dialog.show();

		Thread closeShiftThread = new Thread() {
			@Override
			public void run() {
	    		Date date = Calendar.getInstance().getTime();
	    		// The host timestamp is taken from formatDateTime of the current time.
	    		String crTimestamp = PosUtils.formatDateTime(Calendar.getInstance().getTime());
	    		PosUtils.formatTimestamp(date);
	    		String amount = PosUtils.formatAmount(closingAmount);
				if (sendDrawerAmount(AppConfig.getCurrentUser(context), amount, "0", crTimestamp)) {
					// Both outcomes dismiss the loading dialog on the main thread before showing
					// their result.
					AppConfig.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							new StyledAlertDialogBuilder(RegistrationActivity.this).setMessage(R.string.Shift_Closed_Successfully)
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									registerLicense(licenseKey, phoneNumber);
								}
							}).setCancelable(false).show();
						}
					});
				} else {
					AppConfig.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							new StyledAlertDialogBuilder(RegistrationActivity.this)
								.setTitle(R.string.Error).setMessage(R.string.Close_Shift_Error)
								.setPositiveButton(R.string.OK, null)
								.setCancelable(false).show();
						}
					});
				}
			}
		};
		closeShiftThread.start();
	}
	
	/**
	 * Handles the license registration response. On success the returned
	 * merchant settings are persisted (registration) or all settings are
	 * cleared (unregistration).
	 */
	public void handleResponse(String response) {
		// When called from sendRegistrationRequest, this runs on the background thread, so its UI
		// goes through showResultDialog and showErrorMessage, which post to the main handler. An
		// empty response is reported as No_Response.
		if (!response.equals("")) {
			final String ResponseCode = PosUtils.substringBetween(response, "<ResponseCode>", "</ResponseCode>");
			final String responseText = PosUtils.substringBetween(response, "<ResponseText>", "</ResponseText>");
			if (ResponseCode.equals(zeroCode)) {
				if (isRegistration) {
					final String merchantId = PosUtils.substringBetween(response, "<MerchantId>", "</MerchantId>").trim();
					final String terminalId = PosUtils.substringBetween(response, "<TerminalId>", "</TerminalId>").trim();
					final String companyId = PosUtils.substringBetween(response, "<CompanyId>", "</CompanyId>").trim();
					final String identification = PosUtils.substringBetween(response, "<Identification>", "</Identification>").trim();
					// The stored key and phone come from the input fields, not from the values
					// that were sent.
					final String licenseKey = licenseKeyInput.getText().toString();
					final String phone = phoneInput.getText().toString();
					String e2eMode = PosUtils.substringBetween(response, "<E2EMode>", "</E2EMode>").trim();
					final String serialNumbers = PosUtils.substringBetween(response, "<SerialNumbers>", "</SerialNumbers>").trim();
					final String merchantProcessorInfo = PosUtils.substringBetween(response, "<MerchantProcessorInfo>", "</MerchantProcessorInfo>").trim();
					final String deviceProcessorInfo = PosUtils.substringBetween(response, "<DeviceProcessorInfo>", "</DeviceProcessorInfo>").trim();
					final String countryCode = PosUtils.substringBetween(response, "<CountryCode>", "</CountryCode>").trim();
					final String currencyCode = PosUtils.substringBetween(response, "<CurrencyCode>", "</CurrencyCode>").trim();
					final String channelCompanyId = PosUtils.substringBetween(response, "<ChannelCompanyId>", "</ChannelCompanyId>").trim();
					String privateLabeling = PosUtils.substringBetween(response, "<PrivateLabeling>", "</PrivateLabeling>").trim();
					// The host value is inverted when stored: "1" is saved as "0", an empty value
					// as "1", and any other value is kept unchanged.
					if (privateLabeling.equals("1")) {
						privateLabeling = "0";
					} else if (privateLabeling.equals("")) {
						// set default value
						privateLabeling = "1";
					}
					String printReceiptLogoFlag = PosUtils.substringBetween(response, "<PrintReceiptLogoFlag>", "</PrintReceiptLogoFlag>").trim();
					// A host value of "1" is saved as "0"; every other value, including empty, is
					// kept.
					if (printReceiptLogoFlag.equals("1")) {
						printReceiptLogoFlag = "0";
					}

					Session.setSetting(context, "MerchantId", merchantId);
					Session.setSetting(context, "TerminalId", terminalId);
					Session.setSetting(context, "CompanyId", companyId);
					Session.setSetting(context, "Identification", identification);
					Session.setSetting(context, "LicenseKey", licenseKey);
					Session.setSetting(context, "PhoneNumber", phone);
					Session.setSetting(context, "E2EMode", e2eMode);
					Session.setSetting(context, "SerialNumbers", serialNumbers);
					Session.setSetting(context, "MerchantProcessorInfo", merchantProcessorInfo);
					Session.setSetting(context, "DeviceProcessorInfo", deviceProcessorInfo);
					Session.setSetting(context, "ChannelCompanyId", channelCompanyId);
					Session.setSetting(context, "PrivateLabeling", privateLabeling);
					Session.setSetting(context, "PrintReceiptLogoFlag", printReceiptLogoFlag);
					// Country and currency are only overwritten when the host sends a non-empty
					// value, so existing settings survive an omitted tag.
					if (countryCode.length() > 0) {
						AppConfig.setCountryCode(context, countryCode);
					}
					if (currencyCode.length() > 0) {
						AppConfig.setCurrencyCode(context, currencyCode);
					}

					// Logos are downloaded when the stored flag parses to 0 and a channel company
					// is given. For example, the host sends PrivateLabeling "1", it is stored as
					// "0", and the download runs.
					if (PosUtils.parseIntOrZero(privateLabeling) == 0 && !channelCompanyId.equals("")) {
						PosUtils.downloadLogos(context, channelCompanyId);
					}
					
					String processor = PosUtils.substringBetween(response, "<Processor>", "</Processor>").trim();
					String industryType = PosUtils.substringBetween(response, "<IndustryType>", "</IndustryType>").trim();
					String pinKeyInjectionEnabled = PosUtils.substringBetween(response, "<PINKeyInjectionEnabled>", "</PINKeyInjectionEnabled>").trim();
					String sredKeyInjectionEnabled = PosUtils.substringBetween(response, "<SREDKeyInjectionEnabled>", "</SREDKeyInjectionEnabled>").trim();
					
					System.out.println("got processor: " + processor);
					System.out.println("got industry: " + industryType);
					System.out.println("got pinKeyInjectionEnabled: " + pinKeyInjectionEnabled);
					System.out.println("got sredKeyInjectionEnabled: " + sredKeyInjectionEnabled);
					
					AppConfig.setProcessor(context, PosUtils.parseIntOrZero(processor));
					Session.setSetting(context, "IndustryType", industryType);
					// Host "1" is stored as "0", which makes Session.testMode true; any other
					// value is stored as "1" and makes it false. The sred flag below maps to
					// Session.forceOffline the same way.
					Session.setSetting(context, "pinKeyInjectionEnabled", pinKeyInjectionEnabled.equals("1") ? "0" : "1"); 
					Session.testMode = Session.getIntSetting(context, "pinKeyInjectionEnabled") == 0;
					Session.setSetting(context, "sredKeyInjectionEnabled", sredKeyInjectionEnabled.equals("1") ? "0" : "1"); 
					Session.forceOffline = Session.getIntSetting(context, "sredKeyInjectionEnabled") == 0;
					
					Session.logUser(context, "Registered");
					Session.logUser(context, String.format("Creating File: %s", "belberen.db"));
					Session.logUser(context, String.format("Creating File: %s", "registerItems.db"));
				} else {
					// unregistration successful
					DeviceManager.disconnectAll();
					Session.clearAll(context); // clear settings
					Session.resetStore(context);
				}
				// showResultDialog only posts its work, so statusMessage is updated here before
				// the dialog appears; the result dialog does not show it.
				showResultDialog();
				statusMessage += "\n" + responseText;
			} else {
				// On failure, the host's ResponseText is shown when present, and the generic
				// No_Response otherwise.
				if (responseText.equals("")) {
					statusMessage = getString(R.string.No_Response);
				} else {
					statusMessage = responseText;
				}
				showErrorMessage();
			}
		} else {
			statusMessage = getString(R.string.No_Response);
			showErrorMessage();
		}
	}

	/**
	 * Synchronous: it must be called off the main thread. The Action parameter follows
	 * isRegistration, and the raw response is passed straight to handleResponse.
	 */
	public void sendRegistrationRequest(String licenseKey, String phoneNumber) {
		String queryString  = "LicenseKey=" + licenseKey +
				"&Version=1.5"+
				"&WorkstationId="+AppConfig.getDeviceId(context)+
				"&PhoneNumber="+phoneNumber+
				"&AppVersion="+"1.5.0.27"+
				"&AppType=4";
		if (isRegistration) {
			queryString += "&Action=1";
		} else {
			queryString += "&Action=0";
		}
		String url = "https://"+Session.getHostName(context)+"/LicenseRegistration/Default.aspx?"+queryString;
		handleResponse(PosUtils.postFormDefaultTimeout(context, url));
	}

	/**
	 * Used after a shift is closed. It runs the same license request on a worker thread and
	 * handles the result on the main thread. On ResponseCode 0 it disconnects devices, clears all
	 * settings and resets the store, like the unregistration branch of handleResponse.
	 */
	public void registerLicense(final String licenseKey, final String phone) { 
		final LoadingDialog loginDialog = new LoadingDialog(RegistrationActivity.this);
		loginDialog.setMessage(getString(R.string.Please_Wait));
		loginDialog.show(); 
		Thread thread = new Thread() {
			@Override
			public void run() {
				String queryString = "LicenseKey="+licenseKey+
						"&Version=1.4"+
						"&WorkstationId="+AppConfig.getDeviceId(context)+
						"&PhoneNumber="+phone+
						"&AppVersion=1.5.0.27"+
						"&AppType=4";
				if (isRegistration) {
					queryString += "&Action=1";	
				} else {
					queryString += "&Action=0";
				}
				String url = "https://"+Session.getHostName(context)+"/LicenseRegistration/Default.aspx?"+queryString;
				System.err.println(url);
				final String response = PosUtils.postFormDefaultTimeout(context, url);
				AppConfig.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loginDialog.dismiss();
						if (!response.equals("")) {
							final String ResponseCode = PosUtils.substringBetween(response, "<ResponseCode>", "</ResponseCode>");
							final String responseText = PosUtils.substringBetween(response, "<ResponseText>", "</ResponseText>");
							System.out.println("HOSTRESPONSE: " + response);
							if (ResponseCode.equals(zeroCode)) {
								DeviceManager.disconnectAll();
								Session.clearAll(context);
								Session.resetStore(context);
								showResultDialog();
								statusMessage += "\n" + responseText;
							} else {
								statusMessage = responseText.equals("") ? getString(R.string.No_Response) : responseText;
								showErrorMessage();
							}
						} else {
							statusMessage = getString(R.string.HTTP_Error);
							showErrorMessage();
						}
					}
				});
			}
		};
		thread.start();
	}
	
	public void showResultDialog() {
		// Posted so that it can be called from background threads such as the one in
		// handleResponse.
		AppConfig.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String message;
				if (isRegistration) {
					message = getString(R.string.Registration_Complete);
				} else {
					message = getString(R.string.Unregistration_Complete);
				}
				// Closes the progress dialog from the registration submit before the result
				// replaces alertDialog.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				alertDialog = new StyledAlertDialogBuilder(RegistrationActivity.this).setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// registration continues to the login screen,
						// unregistration returns to the caller
						if (isRegistration) { // registered
							dismissDialogs();
							Intent returnIntent = new Intent(RegistrationActivity.this, UserLoginActivity.class);
							startActivity(returnIntent);
							RegistrationActivity.this.finish();
						} else { // unregistered
							setResult(RESULT_OK);
							RegistrationActivity.this.finish();
						}
					}
				}).setCancelable(false).show();
			}
		});		
	}
	
	public void showErrorMessage() {
		// Nothing is shown when statusMessage is null or empty. The posted runnable reads
		// statusMessage when it runs, not when it was posted.
		if(statusMessage!=null && !statusMessage.isEmpty()) {
			AppConfig.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Closes any earlier alert and the progress dialog, so that only one message
					// dialog is tracked in alertDialog.
					dismissDialogs();
					alertDialog = new StyledAlertDialogBuilder(RegistrationActivity.this).setMessage(statusMessage)
							.setPositiveButton(R.string.OK, null).setCancelable(false).show();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set screen orientation for paypoint terminals, so displays are in landscape
		if (DeviceModel.isPayPointTerminal() && AppConfig.model.toLowerCase().contains("paypoint")) {
			// The orientation is requested before super.onCreate, so the first layout is already
			// landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.registration_layout);
		// The application context is used for settings, inflation and the keyboard; dialogs are
		// built with the activity instead.
		context = getApplicationContext();
		licenseKeyInput = (EditText) findViewById(R.id.licenseKey);
		phoneInput = (EditText) findViewById(R.id.phone);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// A missing extra keeps registration mode; the license and phone extras only prefill
			// the fields.
			isRegistration = extras.getBoolean("isRegistration", true);
			final String license = extras.getString("license");
			if(license != null) {
				licenseKeyInput.setText(license);
			}
			final String phone = extras.getString("phone");
			if(phone != null) {
				phoneInput.setText(phone);
			}
		}
		// In unregistration mode the fields are locked, because the stored values are submitted as
		// they are.
		if (!isRegistration) {
			((TextView) findViewById(R.id.title)).setText(R.string.Unregister_License);
			licenseKeyInput.setEnabled(false);
			phoneInput.setEnabled(false);
		}
		((TextView) findViewById(R.id.submit)).setOnClickListener(submitListener);
		TextView cancel = (TextView) findViewById(R.id.cancel);
		if (!isRegistration) {
			cancel.setText(R.string.Cancel);
		}  
		

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PosUtils.hideKeyboard(context, licenseKeyInput);
				setResult(RESULT_CANCELED);
				RegistrationActivity.this.finish();
			}
		});
		
		// For unregistration, the stored LicenseKey and PhoneNumber overwrite any prefill from the
		// extras. For registration, the keyboard is opened after 500 ms, once the layout exists,
		// and failures there are ignored.
		if (!isRegistration) {
			licenseKeyInput.setText(Session.getSetting(context, "LicenseKey"));
			phoneInput.setText(Session.getSetting(context, "PhoneNumber"));
		} else {
			AppConfig.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						PosUtils.toggleKeyboard(context, licenseKeyInput);
						licenseKeyInput.requestFocus();
					} catch(Exception e) {}
				}
			}, 500);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the tracked alert so its window does not stay attached to a destroyed
		// activity.
		if(alertDialog!=null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		super.onDestroy();
	}
}
