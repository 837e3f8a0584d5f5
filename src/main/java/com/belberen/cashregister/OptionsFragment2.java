/*
 * Builds the register's options menu and runs whatever action a row selects, including a cash drop
 * or cash buy posted to the server. onCreateView fills the list from fixed labels plus the gift
 * and EBT rows that RegisterPermissions allows, and keeps them in options so onItemClick can map a
 * tapped position back to its label. Cash actions go through showCashDialog, which checks the
 * entered amount, then submitDrawerAmount, which posts on a background thread, records a
 * successful change in the data store and reports the result on the main handler. Most other rows
 * hand off to the activity through listener.
 */
package com.belberen.cashregister;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.ManagerOverride;
import com.belberen.cashregister.peripheral.RegisterPermissions;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CashDrawerDialog;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.IconItem;
import com.belberen.utils.IconListAdapter;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.ArrayList;
import java.util.Calendar;

public class OptionsFragment2 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Holds the rows in list order. onItemClick reads a label by position, so this must be the
	 * same array the adapter was given.
	 */
	IconItem[] options;
	private ListView listView;
	private View backButton;

	public static OptionsFragment2 newInstance() {
		OptionsFragment2 fragment = new OptionsFragment2();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_options, container,
				false);

		BrandedTextView titleTV = (BrandedTextView) view.findViewById(R.id.title);
		titleTV.setText(getString(R.string.Options));
		listView = (ListView) view.findViewById(R.id.listView);

		// Gift and EBT rows are added only when permitted, so row positions differ between
		// registers. That is why onItemClick matches on label text, not on index.
		ArrayList<String> optionsList = new ArrayList<String>();
		optionsList.add(getString(R.string.Peripheral_Devices));
		optionsList.add(getString(R.string.Sync));
		optionsList.add(getString(R.string.Cash_Drop));
		optionsList.add(getString(R.string.Cash_Buy));
		optionsList.add(getString(R.string.Media_Counter));

		if (RegisterPermissions.isGiftEnabled(context))
			optionsList.add(getString(R.string.Gift_Loyalty));

		if (RegisterPermissions.isEbtCashEnabled(context) || RegisterPermissions.isEbtFoodStampEnabled(context))
			optionsList.add(getString(R.string.EBT_Transactions));

		optionsList.add(getString(R.string.User_Preferences));

		optionsList.add(getString(R.string.Show_All_Settings));
		optionsList.add(getString(R.string.Maintenance));

		int len = optionsList.size();
		options = new IconItem[len];
		for (int i = 0; i < len; i++) {
			options[i] = new IconItem(optionsList.get(i), null);
		}

		IconListAdapter adapter = new IconListAdapter(context, options);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		backButton = view.findViewById(R.id.button_back);
		backButton.setOnClickListener(this);

		return view;
	}

	private void showCashDialog(final boolean isDeposit) {
		View childView = LayoutInflater.from(context).inflate(R.layout.input_dialog_view, null);
		final CurrencyEditText editText = (CurrencyEditText) childView.findViewById(R.id.editText);
		// Caps the typed text at 13 characters.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(13)});
		TextView message = (TextView) childView.findViewById(R.id.message);
		message.setText(isDeposit ? R.string.Enter_Cash_Buy_Amount : R.string.Enter_Cash_Drop_Amount);
		// The dialog is built not cancelable, so it closes only through its two buttons.
		listener.createDialogBuilder().setTitle(isDeposit ? R.string.Cash_Buy : R.string.Cash_Drop).setView(childView).setCancelable(false)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Zero, or a raw value above Integer.MAX_VALUE, is rejected: the dialog opens
					// again in the same mode and a toast follows. A valid amount goes out
					// formatted, with flag 3 for a cash buy and 2 for a cash drop.
					if (editText.getRawValue() == 0
							|| editText.getRawValue() > Integer.MAX_VALUE) {
						showCashDialog(isDeposit);
						Toast.makeText(context, getString(R.string.Invalid_Amount), Toast.LENGTH_LONG)
								.show();
					}
					else {
						PosUtils.hideKeyboard(context, editText);
						submitDrawerAmount(
								PosUtils.formatAmount(editText.getRawValue()),
								isDeposit ? 3 : 2);
					}
				}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					PosUtils.hideKeyboard(context, editText);
				} 
			}).show();
	}

	/**
	 * Shows a loading dialog, then posts the amount on a background thread. For titles, flag 2 is
	 * treated as a cash drop and any other value as a cash buy, while the stored sign is positive
	 * only for flag 3. Every outcome dismisses the loading dialog on the main handler.
	 */
	public void submitDrawerAmount(final String amount, final int flag) {
		final LoadingDialog dialog = listener.createLoadingDialog();
		dialog.setMessage(getString(R.string.Processing));
		dialog.show();
		final String title = flag == 2 ? getString(R.string.Cash_Drop) : getString(R.string.Cash_Buy);
		
		new Thread() {
			// Taken once, when the thread object is built, so the server request and the local
			// record carry the same timestamp.
			String timestamp = PosUtils.formatDateTime(Calendar.getInstance().getTime());
			
			@Override
			public void run() {
				String x_Args= "MerchantId=" + Session.getSetting(context, "MerchantId");
				x_Args+="&TerminalId=" + Session.getSetting(context, "TerminalId");
				x_Args+="&Identification=" + Session.getSetting(context, "Identification");
				x_Args+="&Username=" + PosUtils.urlEncode(AppConfig.getCurrentUser(context));
				x_Args+="&Amount=" + amount;
				x_Args+="&CRTimestamp=" + PosUtils.urlEncode(timestamp);
				x_Args+="&Flag=" + flag;
				// Every value rides in the query string of the form post; only the user name and
				// the timestamp are URL-encoded here.
				String url = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/DrawerAmount2?";
				url += x_Args;
				final String response = PosUtils.postFormDefaultTimeout(context, url);    
				try {
					// The reply arrives with escaped angle brackets, so these are unescaped and
					// CRLFs dropped before the CRWSResponse body is cut out. If the closing tag is
					// absent, indexOf gives -1, substring throws, and the catch shows the failure
					// dialog.
					String cleanedData = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("\r\n", "");

					final String result;
					int startIndex = cleanedData.indexOf("<CRWSResponse>") + "<CRWSResponse>".length();
					int endIndex = cleanedData.indexOf("</CRWSResponse>");
					final String resultStr = cleanedData.substring(startIndex, endIndex);
					// ResponseCode=0 counts as success. The change is stored for the current user
					// and shift, with the parsed amount kept positive for flag 3 and negated
					// otherwise, so a parsed 1250 on a drop is stored as -1250.
					if (resultStr.contains("ResponseCode=0")) {
						AppConfig.getDataStore(context).addCashManipulation(
							AppConfig.getCurrentUser(context),
							Session.getSetting(context, "ShiftId"),
							timestamp,
							PosUtils.parseAmountToCents(amount) * (flag == 3 ? 1 : -1)
						);
						result = (flag == 2 ? getString(R.string.Cash_Drop) : getString(R.string.Cash_Buy))
								+ " " + getString(R.string.successful);
					}
					else if (resultStr.contains("ResponseCode=99")) {
						AppConfig.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								listener.showSessionExpired();
							}
						});
						return;
					}
					else {
						// Any other code shows the message extracted from the response body.
						result = PosUtils.extractResponseXml(resultStr);
					}
					AppConfig.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							listener.createDialogBuilder().setTitle(title).setMessage(result)
								.setCancelable(false)
								.setPositiveButton(R.string.OK, null).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception raised while parsing or storing ends here, with a failure
					// message chosen by the same flag == 2 test.
					final String errorMessage = flag == 2 ? getString(R.string.Cash_Drop_Failed) : getString(R.string.Cash_Buy_Failed);
					AppConfig.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							listener.createDialogBuilder().setTitle(R.string.Error)
								.setMessage(errorMessage)
								.setCancelable(false)
								.setPositiveButton(R.string.OK, null).show();
						}
					});

				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view given this listener, so any click returns to the
		// register.
		if (listener != null)
			listener.showCashRegister();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final String option = options[position].getText();
		if (option.equals(getString(R.string.Peripheral_Devices))) {
			listener.showPeripheralDevices();
		}
		else if (option.equals(getString(R.string.Sync))) {
			listener.sync();
		}
		else if (option.equals(getString(R.string.Cash_Buy))) {
			showCashDialog(true);
		}
		else if (option.equals(getString(R.string.Cash_Drop))) {
			showCashDialog(false);
		}
		else if (option.equals(getString(R.string.Media_Counter))) {
			new CashDrawerDialog().createDialog((Activity) this.context).show();
		}
		else if (option.equals(getString(R.string.Gift_Loyalty))) {
			listener.openGiftLoyalty();
		}
		else if (option.equals(getString(R.string.EBT_Transactions))) {
			listener.openEbt();
		}
		else if (option.equals(getString(R.string.Maintenance))) {
			// Users without maintenance permission get a manager list instead. Maintenance opens
			// only if the override reports success; a failed override does nothing.
			if (RegisterPermissions.isMaintenanceAllowed(context)) {
				listener.showMaintenance();
			} else {
				ManagerOverride.showManagerList(getActivity(), "3", new ManagerOverride.OverrideCallback() {
					@Override
					public void onOverrideResult(String mgrId, boolean success) {
						if (success)
							listener.showMaintenance();
					}
				});
			}
		}
		else if (option.equals(getString(R.string.User_Preferences))) {
			// The preferences dialog has a single item, so any selection opens the product layout
			// chooser.
			listener.createDialogBuilder().setTitle(R.string.User_Preferences).setItems(new String[] {getString(R.string.Product_Layout)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.chooseProductLayout();
				}
			})
			.show();
		}
		else if (option.equals(getString(R.string.Show_All_Settings))) {
			listener.showSettings();
		}
	}
}
