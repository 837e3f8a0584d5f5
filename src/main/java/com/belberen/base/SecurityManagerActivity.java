/*
 * Guides a user through proving identity and then saving a security profile through a remote
 * cash-register web service. The send button starts SendCodeTask. When that succeeds,
 * showSecurityCodeInput reveals the code field and turns the same button into Submit, and
 * ValidateCodeTask checks the entered code. The validation response carries the profile as escaped
 * XML, which handleValidateResponse and parseProfileXml turn into the shared profile field using
 * SecurityProfileHandler. In forgot-password mode the user must answer the two stored questions
 * before the profile form appears; otherwise the form appears at once. saveProfile builds a new
 * SecurityProfile, UpdateProfileTask posts it, and on success finishWithResult returns RESULT_OK,
 * so every task relies on onCreate having set username and appContext.
 */
package com.belberen.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SecurityManagerActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Posts the new profile off the main thread and then chooses a dialog by scanning the raw
	 * response text. Because response starts as "", a request that throws lands in the final
	 * no-response branch instead of failing on contains.
	 */
	private class UpdateProfileTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Keeps its initial empty value when postFormDefaultTimeout throws, which is what routes
		 * onPostExecute to its last else branch.
		 */
		String response = "";
		LoadingDialog progressDialog;
		SecurityProfile profile;
		
		public UpdateProfileTask(SecurityProfile profile) {
			this.profile = profile;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Only the username and the profile XML are url-encoded here; the merchant, terminal
			// and identification values are appended as read from the stored settings.
			String query = "MerchantId=" +
					Session.getSetting(appContext, "MerchantId") +
					"&TerminalId=" +
					Session.getSetting(appContext, "TerminalId") +
					"&Identification=" +
					Session.getSetting(appContext, "Identification") +
					"&Username=" +
					PosUtils.urlEncode(username) +
					"&SecurityProfileXML=" +
					PosUtils.urlEncode(profile.toXml());
			String urlString = "https://" + Session.getHostName(appContext) + "/cashregister" + "/CRWS/CR.asmx" +
				"/" + "UpdateSecurityProfile" + "?" + query;
			try {
				response = PosUtils.postFormDefaultTimeout(appContext, urlString);
				// The return value of parseCrwsResponse is not kept; response has already been
				// assigned, so the raw text is what onPostExecute inspects, and any exception is
				// only logged.
				PosUtils.parseCrwsResponse(response);
			}
			catch (Exception e) {
				Session.logUser(appContext, e.toString());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Created on the UI thread before doInBackground runs, and dismissed first thing in
			// onPostExecute whatever the outcome.
			progressDialog = new LoadingDialog(SecurityManagerActivity.this);
			progressDialog.setMessage(getString(R.string.Processing));
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void v) {
			progressDialog.dismiss();
			// ResponseCode=1 is tested before ResponseCode=0, so a response containing both
			// strings counts as success.
			if (response.contains("ResponseCode=1")) {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setMessage("Security profile updated successfully")
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Clearing the per-user flag to empty means onCreate will show the
							// remind-later button again on a later visit, because it hides that
							// button only when the setting is non-empty.
							Session.setSetting(appContext, getProfilePrefKey(), "");
							finishWithResult();
						}
					})
					.setCancelable(false)
					.show();
			}
			else if (response.contains("ResponseCode=0")) {
				// The message is taken as the text after the last '=' up to the next '&'. For
				// example "ResponseCode=0&ErrorMessage=Bad input&" gives "Bad input&" after the
				// '=', then "Bad input" after the cut, so an '&' is expected after the message.
				int messageIndex = response.lastIndexOf("=");
				String errorMessage = response.substring(messageIndex + 1);
				int messageEnd = errorMessage.indexOf("&");
				errorMessage = errorMessage.substring(0, messageEnd);
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setTitle(R.string.Error)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.OK, null)
					.setCancelable(false)
					.show();
			}
			else {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setMessage(getString(R.string.No_Response) + ". " + getString(R.string.Please_try_again_later))
					.setPositiveButton(R.string.OK, null)
					.setCancelable(false)
					.show();
			}
		}
		
	}
	
	/**
	 * Sends the username and the typed code for validation. A response containing "Password" is
	 * taken to carry the profile XML and goes to handleValidateResponse; securityCode must already
	 * be set by submitSecurityCode.
	 */
	private class ValidateCodeTask extends AsyncTask<Void, Void, Void> {
		
		String response = "";
		LoadingDialog progressDialog;
		
		@Override
		protected Void doInBackground(Void... params) {
			String query = "MerchantId=" +
				Session.getSetting(appContext, "MerchantId") +
				"&TerminalId=" +
				Session.getSetting(appContext, "TerminalId") +
				"&Identification=" +
				Session.getSetting(appContext, "Identification") +
				"&Username=" +
				username +
				"&SecurityCode=" +
				securityCode;
			String urlString = "https://" + Session.getHostName(appContext) + "/cashregister" + "/CRWS/CR.asmx" +
				"/" + "ValidateSecurityCode" + "?" + query;
			try {
				response = PosUtils.postFormDefaultTimeout(appContext, urlString);
				PosUtils.parseCrwsResponse(response);
			}
			catch (Exception e) {
				Session.logUser(appContext, e.toString());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(SecurityManagerActivity.this);
			progressDialog.setMessage(getString(R.string.Processing));
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void v) {
			progressDialog.dismiss();
			// The rejection check comes first, so a ResponseCode=0 reply shows the invalid-code
			// dialog even if the text also contains "Password".
			if (response.contains("ResponseCode=0")) {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setMessage("Invalid Security Code")
					.setPositiveButton(R.string.OK, null)
					.setCancelable(false)
					.show();
			}
			else if (response.contains("Password")){
				handleValidateResponse(response);
			}
			else {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setMessage(getString(R.string.No_Response) + ". " + getString(R.string.Please_try_again_later))
					.setPositiveButton(R.string.OK, null)
					.setCancelable(false)
					.show();
			}
		}
		
	}
	
	/**
	 * Asks the service to email a code to the address on file for username, passing getDebitFlag
	 * as the brand. Only ResponseCode=1 advances the flow; a rejection and a missing response show
	 * the same message.
	 */
	private class SendCodeTask extends AsyncTask<Void, Void, Void> {
		
		String response = "";
		LoadingDialog progressDialog;
		
		@Override
		protected Void doInBackground(Void... params) {
			String query = "MerchantId=" +
					Session.getSetting(appContext, "MerchantId") +
					"&TerminalId=" +
					Session.getSetting(appContext, "TerminalId") +
					"&Identification=" +
					Session.getSetting(appContext, "Identification") +
					"&Username=" +
					username +
					"&Brand=" +
					PosUtils.getDebitFlag(appContext);
			String urlString = "https://" + Session.getHostName(appContext) + "/cashregister" + "/CRWS/CR.asmx" +
				"/" + "SendSecurityCode" + "?" + query;
			try {
				response = PosUtils.postFormDefaultTimeout(appContext, urlString);
				PosUtils.parseCrwsResponse(response);
			}
			catch (Exception e) {
				Session.logUser(appContext, e.toString());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(SecurityManagerActivity.this);
			progressDialog.setMessage(getString(R.string.Sending_Email));
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void v) {
			progressDialog.dismiss();
			if (response.contains("ResponseCode=0")){
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setMessage("Unable to send security code. Please try again later.")
					.setCancelable(false)
					.setPositiveButton(R.string.OK, null)
					.show();
			}
			else if (response.contains("ResponseCode=1")) {
				// Each successful send, including one from the resend button, calls this again and
				// so adds another watcher to the code field.
				showSecurityCodeInput();
			}
			else {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setMessage("Unable to send security code. Please try again later.")
					.setCancelable(false)
					.setPositiveButton(R.string.OK, null)
					.show();
			}
		}
		
	}
	/**
	 * SAX handler that builds a SecurityProfile from the profile XML. startElement raises a flag
	 * for the current element, characters appends text to the matching buffer because a parser may
	 * deliver one text node in several chunks, and endElement clears the flag and copies the
	 * buffer into the profile. The Text, Id and Active buffers are reset at each start tag so
	 * every Question gets its own values; the profile-level buffers are not reset.
	 */
	private class SecurityProfileHandler extends DefaultHandler {
		boolean inFirstName;
		boolean inLastName;
		boolean inEmail;
		boolean inPhone;
		boolean inQuestion1;
		boolean inQuestion2;
		boolean inAnswer1;
		boolean inAnswer2;
		
		boolean inText;
		boolean inId;
		boolean inActive;
		
		String firstNameValue = "";
		String lastNameValue = "";
		String emailValue = "";
		String phoneValue = "";
		String question1Value = "";
		String question2Value = "";
		String answer1Value = "";
		String answer2Value = "";
		
		String textValue = "";
		String idValue = "";
		String activeValue = "";
		
		SecurityProfile parsedProfile;
		SecurityQuestion currentQuestion;
		
		public SecurityProfile getProfile() {
			return parsedProfile;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// If more than one flag were set at once, the chunk would go only to the first match
			// in this chain.
			if(inFirstName) {
				firstNameValue += new String(ch, start, length);
			}
			else if (inLastName) {
				lastNameValue += new String(ch, start, length);
			}
			else if (inPhone) {
				phoneValue += new String(ch, start, length);
			}
			else if (inEmail) {
				emailValue += new String(ch, start, length);
			}
			else if (inQuestion1) {
				question1Value += new String(ch, start, length);
			}
			else if (inAnswer1) {
				answer1Value += new String(ch, start, length);
			}
			else if (inQuestion2) {
				question2Value += new String(ch, start, length);
			}
			else if (inAnswer2) {
				answer2Value += new String(ch, start, length);
			}
			else if (inText) {
				textValue += new String(ch, start, length);
			}
			else if (inId) {
				idValue += new String(ch, start, length);
			}
			else if (inActive) {
				activeValue += new String(ch, start, length);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			// Switching on localName depends on parseProfileXml turning on the namespaces feature,
			// which makes SAX report local names.
			switch (localName) {
			case "FirstName":
				inFirstName = false;
				parsedProfile.firstName = firstNameValue;
				break;
			case "LastName":
				inLastName = false;
				parsedProfile.lastName = lastNameValue;
				break;
			case "PhoneNumber":
				inPhone = false;
				parsedProfile.phone = phoneValue;
				break;
			case "EmailAddress":
				inEmail = false;
				parsedProfile.email = emailValue;
				break;
			case "Question1":
				inQuestion1 = false;
				parsedProfile.question1Id = question1Value;
				break;
			case "Answer1":
				inAnswer1 = false;
				parsedProfile.answer1 = answer1Value;
				break;
			case "Question2":
				inQuestion2 = false;
				parsedProfile.question2Id = question2Value;
				break;
			case "Answer2":
				inAnswer2 = false;
				parsedProfile.answer2 = answer2Value;
				break;
			// The question is stored under its id when Question closes, so its Id child must come
			// before this end tag; a later question with the same id replaces the earlier entry.
			case "Question":
				parsedProfile.questions.put(currentQuestion.id, currentQuestion);
				break;
			case "Text":
				inText = false;
				currentQuestion.text = textValue;
				break;
			case "Id":
				inId = false;
				currentQuestion.id = idValue;
				break;
			case "Active":
				inActive = false;
				// Only the exact text "1" marks a question active; "true" or " 1" both give false.
				currentQuestion.active = activeValue.equals("1");
				break;
				default:
					break;
			}
		}
		
		@Override
		public void startDocument() {
			// Creating the profile here is what lets endElement assign fields; getProfile returns
			// null if no parse has begun.
			parsedProfile = new SecurityProfile();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (localName) {
			case "FirstName":
				inFirstName = true;
				break;
			case "LastName":
				inLastName = true;
				break;
			case "PhoneNumber":
				inPhone = true;
				break;
			case "EmailAddress":
				inEmail = true;
				break;
			case "Question1":
				inQuestion1 = true;
				break;
			case "Answer1":
				inAnswer1 = true;
				break;
			case "Question2":
				inQuestion2 = true;
				break;
			case "Answer2":
				inAnswer2 = true;
				break;
			case "Question":
				// Text, Id and Active write into currentQuestion, so they are expected inside a
				// Question element that has already started.
				currentQuestion = new SecurityQuestion();
				break;
			case "Text":
				inText = true;
				textValue = "";
				break;
			case "Id":
				inId = true;
				idValue = "";
				break;
			case "Active":
				inActive = true;
				activeValue = "";
				break;
				default:
					break;
			}
		}
		
	}
	
	/**
	 * Raw Comparable ordered by the id string, so sorting is lexicographic: id "10" sorts before
	 * "2". equals also compares ids, which is what lets List.indexOf locate a question from the
	 * map.
	 */
	private class SecurityQuestion implements Comparable {
		private String text;
		private String id;
		private boolean active;
		
		public int compareById(SecurityQuestion other) {
			return this.id.compareTo(other.id);
		}
		
		@Override
		public int compareTo(Object another) {
			return compareById((SecurityQuestion)another);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			SecurityQuestion that = (SecurityQuestion) o;
			return this.id.equals(that.id);
			
		}
	}
	
	/**
	 * Holds either the parsed profile or a new one being submitted. questions maps every offered
	 * question by id, and question1Id and question2Id are keys into it. password is set only on
	 * profiles built by saveProfile.
	 */
	private class SecurityProfile {
		private String firstName;
		private String lastName;
		private String email;
		private String phone;
		private String question1Id;
		private String question2Id;
		
		private String answer1;
		private String answer2;
		
		private String password;
		
		private HashMap<String, SecurityQuestion> questions = new HashMap<>();
		
		/**
		 * Writes the scalar fields in a fixed order under the same element names
		 * SecurityProfileHandler reads, plus Password; the questions map is not included.
		 */
		public String toXml() {
			String result = "";
			result += PosUtils.htmlElement("FirstName", firstName);
			result += PosUtils.htmlElement("LastName", lastName);
			result += PosUtils.htmlElement("PhoneNumber", phone);
			result += PosUtils.htmlElement("EmailAddress", email);
			result += PosUtils.htmlElement("Question1", question1Id);
			result += PosUtils.htmlElement("Answer1", answer1);
			result += PosUtils.htmlElement("Question2", question2Id);
			result += PosUtils.htmlElement("Answer2", answer2);
			result += PosUtils.htmlElement("Password", password);
			return result;
		}
	}
	
	/**
	 * Spinner adapter that builds BrandedTextView rows in code rather than from the resource
	 * passed to super. padding is 16dp in pixels, so open drop-down rows get padding/2 (8dp) top
	 * and bottom while the closed spinner gets padding/4 (4dp).
	 */
	private class QuestionAdapter extends ArrayAdapter<SecurityQuestion> {
		
		int padding = PosUtils.dpToPx(appContext, 16.0f);
		
		public QuestionAdapter(Context context, int resource, List<SecurityQuestion> objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			SecurityQuestion item = getItem(position);
			// Only newly created views are styled; a recycled view keeps its styling and only
			// receives new text, and the cast holds because this adapter creates every view.
			if (convertView == null) {
				convertView = new BrandedTextView(appContext);
				((BrandedTextView) convertView).setTextColor(ContextCompat.getColor(appContext, R.color.primary_text_color));
				((BrandedTextView) convertView).setScaledTextSize(appContext, 48);
				convertView.setPadding(padding, padding / 2, padding, padding / 2);
			}
			((BrandedTextView) convertView).setText(item.text);
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SecurityQuestion item = getItem(position);
			if (convertView == null) {
				convertView = new BrandedTextView(appContext);
				((BrandedTextView) convertView).setTextColor(ContextCompat.getColor(appContext, R.color.black));
				((BrandedTextView) convertView).setScaledTextSize(appContext, 48);
				convertView.setPadding(padding, padding / 4, padding, padding / 4);
			}
			((BrandedTextView) convertView).setText(item.text);
			return convertView;
		}
	}
	
	EditText securityCodeInput;
	EditText validationAnswer1Input;
	EditText validationAnswer2Input;
	EditText passwordInput;
	EditText confirmPasswordInput;
	EditText firstNameInput;
	EditText lastNameInput;
	EditText emailInput;
	EditText phoneInput;
	EditText answer1Input;
	EditText answer2Input;
	Spinner question1Spinner;
	Spinner question2Spinner;
	View questionOptionsView;
	
	/**
	 * username comes from the intent extras and feeds the service queries, the preference key and
	 * the on-screen messages; securityCode is filled by submitSecurityCode just before
	 * ValidateCodeTask reads it.
	 */
	String username;
	String securityCode;
	
	View securityCodeLayout;
	BrandedTextView securityCodeMessage;
	BrandedTextView submitButton;
	BrandedTextView sendCodeButton;
	BrandedTextView resendCodeButton;
	BrandedTextView validateAnswersButton;
	BrandedTextView remindLaterButton;
	BrandedTextView validationQuestion1View;
	BrandedTextView validationQuestion2View;
	View passwordPolicyButton;
	View validationQuestionsLayout;
	View passwordLayout;
	View userProfileLayout;
	View logoView;
	
	Context appContext;
	/**
	 * forgotPassword selects the validation-questions path and turns remind-later into an exit;
	 * openingBalance is echoed back in the result by finishWithResult.
	 */
	boolean forgotPassword;
	boolean openingBalance;
	
	SecurityProfile profile;
	
	/**
	 * Track logo taps for the provision-dialog gesture in onClick; lastTapTime marks the first tap
	 * of the current group.
	 */
	long lastTapTime;
	int tapCount;
	
	final String firstNameKey = "FirstName";
	final String lastNameKey = "LastName";
	final String phoneKey = "PhoneNumber";
	final String emailKey = "EmailAddress";
	final String question1Key = "Question1";
	final String question2Key = "Question2";
	final String answer1Key = "Answer1";
	final String answer2Key = "Answer2";
	
	final String questionKey = "Question";
	final String textKey = "Text";
	final String idKey = "Id";
	final String activeKey = "Active";
	final String passwordKey = "Password";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is requested before super.onCreate and setContentView, so the first
		// layout already uses it.
		if (DeviceModel.isPayPointTerminal() && AppConfig.model.toLowerCase().contains("paypoint")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_manager);
		
		// The application context is used for settings, drawables and the views built by
		// QuestionAdapter.
		appContext = getApplicationContext();
		
		// Without extras, username stays null and both flags keep their default false.
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				username = extras.getString("username");
				forgotPassword = extras.getBoolean("forgotPassword", false);
				openingBalance = extras.getBoolean("openingBalance", false);
			}
		}
		
		securityCodeLayout = findViewById(R.id.securityCodeLayout);
		validationQuestionsLayout = findViewById(R.id.validationQuestionsLayout);
		passwordLayout = findViewById(R.id.passwordLayout);
		userProfileLayout = findViewById(R.id.userProfileLayout);
		questionOptionsView = findViewById(R.id.securityQuestionOptions);
		
		logoView = findViewById(R.id.logo);
		logoView.setOnClickListener(this);
		
		sendCodeButton = (BrandedTextView) findViewById(R.id.securitCodeBtn);
		sendCodeButton.setOnClickListener(this);
		securityCodeMessage = (BrandedTextView) findViewById(R.id.securityCodeMessage);
		securityCodeInput = (EditText) findViewById(R.id.securityCode);
		// focusListener is a field initializer, which runs at construction, so it is already set
		// when onCreate attaches it here.
		securityCodeInput.setOnFocusChangeListener(focusListener);
		resendCodeButton = (BrandedTextView) findViewById(R.id.resendSecurityCodeBtn);
		resendCodeButton.setOnClickListener(this);

		validationQuestion1View = (BrandedTextView) findViewById(R.id.validationQuestion1);
		validationQuestion2View = (BrandedTextView) findViewById(R.id.validationQuestion2);
		validationAnswer1Input = (EditText) findViewById(R.id.validationAnswer1);
		validationAnswer1Input.setOnFocusChangeListener(focusListener);
		validationAnswer2Input = (EditText) findViewById(R.id.validationAnswer2);
		validationAnswer2Input.setOnFocusChangeListener(focusListener);
		
		passwordInput = (EditText) findViewById(R.id.password);
		passwordInput.setOnFocusChangeListener(focusListener);
		confirmPasswordInput = (EditText) findViewById(R.id.confirmPassword);
		confirmPasswordInput.setOnFocusChangeListener(focusListener);
		firstNameInput = (EditText) findViewById(R.id.firstName);
		firstNameInput.setOnFocusChangeListener(focusListener);
		lastNameInput = (EditText) findViewById(R.id.lastName);
		lastNameInput.setOnFocusChangeListener(focusListener);
		emailInput = (EditText) findViewById(R.id.email);
		emailInput.setOnFocusChangeListener(focusListener);
		phoneInput = (EditText) findViewById(R.id.phone);
		phoneInput.setOnFocusChangeListener(focusListener);
		// Caps the phone field at 10 characters, matching the ten-digit check done on focus loss
		// and in the submit watcher.
		phoneInput.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(10)
		});
		question1Spinner = (Spinner) findViewById(R.id.spinner1);
		question2Spinner = (Spinner) findViewById(R.id.spinner2);
		answer1Input = (EditText) findViewById(R.id.answer1);
		answer1Input.setOnFocusChangeListener(focusListener);
		answer2Input = (EditText) findViewById(R.id.answer2);
		answer2Input.setOnFocusChangeListener(focusListener);
		
		validateAnswersButton = (BrandedTextView) findViewById(R.id.validateAnswersBtn);
		validateAnswersButton.setOnClickListener(this);
		remindLaterButton = (BrandedTextView) findViewById(R.id.remindMeLaterBtn);
		remindLaterButton.setOnClickListener(this);
		passwordPolicyButton = findViewById(R.id.passwordPolicyBtn);
		passwordPolicyButton.setOnClickListener(this);
		submitButton = (BrandedTextView) findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		
		// Initial text; showSecurityCodeInput replaces it with a resource string once a code has
		// been sent.
		securityCodeMessage.setText("To confirm your identity, a security code will be sent to the email address on file " +
			"for " + username + ".");
		// In forgot-password mode remind-later becomes a way back to login. Otherwise it is hidden
		// when the user has already deferred once, because promptCompleteProfile stores "1" under
		// this key.
		if (forgotPassword) {
			remindLaterButton.setText("Back to login");
		}
		else {
			String profileCompletionSetting = Session.getSetting(appContext, getProfilePrefKey());
			if (!profileCompletionSetting.isEmpty()) {
				remindLaterButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks a field when it loses focus and marks it with an error. The empty check applies to
	 * every field given this listener, including the code and validation answers; the later
	 * branches add per-field rules.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Both values are read up front because the password branch has to compare them.
			String password = passwordInput.getText().toString();
			String confirmPassword = confirmPasswordInput.getText().toString();
			
			if (!hasFocus) {
				if (((EditText)view).getText().length() == 0) {
					((EditText)view).setError(getString(R.string.User_Profile_Required_Fields));
				}
				else if (view.equals(passwordInput)) {
					if (!PosUtils.isStrongPassword(password)) {
						((EditText)view).setError(getString(R.string.Password_Does_Not_Meet_Requirements));
					}
					// Leaving the password field also refreshes the confirm field: a mismatch sets
					// its error, a match clears it, and an empty confirm field is left alone.
					if (
						!confirmPassword.isEmpty() &&
						!confirmPassword.equals(password)
					) {
						confirmPasswordInput.setError(getString(R.string.Passwords_Do_Not_Match));
					}
					else if (
						!confirmPassword.isEmpty() &&
						confirmPassword.equals(password)
					) {
						confirmPasswordInput.setError(null);
					}
				}
				else if (view.equals(confirmPasswordInput)) {
					if (!confirmPassword.equals(password)) {
						confirmPasswordInput.setError(getString(R.string.Passwords_Do_Not_Match));
					}
				}
				else if (view.equals(phoneInput)) {
					if (!PosUtils.isLargeTenDigitNumber(phoneInput.getText().toString())) {
						phoneInput.setError("Phone number must be 10 digits");
					}
				}
				else if (view.equals(emailInput)) {
					if (!PosUtils.isValidEmail(emailInput.getText().toString())) {
						emailInput.setError(getString(R.string.Invalid_Email_Address));
					}
				}
			}
		}
	};
	
	/**
	 * Sets the enabled state and a matching look: enabled buttons use the green keypad drawable at
	 * full opacity, disabled ones a darker green color at 60% alpha.
	 */
	private void setButtonEnabled(View button, boolean isEnabled) {
		button.setEnabled(isEnabled);

		if (isEnabled) {
			button.setBackground(ContextCompat.getDrawable(appContext, R.drawable.keypad_num_bg_green));
			button.setAlpha(1.0f);
		}
		else {
			button.setBackground(ContextCompat.getDrawable(appContext, R.color.md_green_900));
			button.setAlpha(0.6f);
		}
	}
	
	/**
	 * showConfirmation is true only for the resend button, which asks before sending; the first
	 * press of the send button sends right away.
	 */
	private void requestSecurityCode(boolean showConfirmation) {
		if (showConfirmation) {
			new StyledAlertDialog.StyledAlertDialogBuilder(this)
				.setTitle(R.string.Security_Manager)
				.setMessage(R.string.SecurityCodeNotReceivedMessage)
				.setPositiveButton("Get Security Code", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SendCodeTask().execute();
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
		}
		else {
			new SendCodeTask().execute();
		}
	}
	
	/**
	 * Unescapes the tags, cuts out the service's string element, prepends an XML declaration and
	 * parses it. If either marker is missing, profileXml stays "" and parsing fails inside
	 * parseProfileXml, which shows the error and leaves profile as it was, null on a first
	 * attempt.
	 */
	private void handleValidateResponse(String response) {
		String profileXml = "";
		try {
			// The profile XML comes back escaped inside the service's <string> element
			response = response.replaceAll("&lt;", "<");
			response = response.replaceAll("&gt;", ">");

			int profileStartIndex = response.indexOf("<string xmlns=\"http://tempuri.org/\">");
			int profileEndIndex = response.indexOf("</string>");

			if (profileStartIndex > -1 && profileEndIndex > -1) {
				// The end index adds the length of the closing tag, so the slice runs through its
				// final '>'. For example, a start at 40 and "</string>" found at 300 gives
				// substring(40, 309).
				profileXml = response.substring(profileStartIndex, profileEndIndex + "</string>".length());
				profileXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + profileXml;
			}
		}
		catch (Exception e) {
			profileXml = response;
			e.printStackTrace();
		}
		parseProfileXml(profileXml);

		if (profile != null) {
			// Because of the && order, loadValidationQuestions always runs and fills the question
			// views. A failure blocks only the forgot-password path; otherwise the flow goes on to
			// the profile form.
			if (!loadValidationQuestions() && forgotPassword) {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setTitle(R.string.Error)
					.setMessage("A security profile has not been set up for this user. Please contact your " +
						"administrator to reset password.")
					.setCancelable(false)
					.setPositiveButton(R.string.OK, null)
					.show();
			}
			else {
				// The fields and spinners are filled before showProfileForm adds its watchers, so
				// this prefilled text does not trigger the submit check; submit stays disabled
				// until the user edits a field.
				fillProfileFields();
				populateQuestionSpinners();

				securityCodeLayout.setVisibility(View.GONE);
				setButtonEnabled(submitButton, false);
				if (forgotPassword) {
					showValidationQuestions();
				}
				else {
					showProfileForm();
				}
			}
		}
	}
	
	/**
	 * Asks for confirmation only once a code field, the validation questions or the password
	 * layout is on screen; isShown also requires every ancestor to be visible. Otherwise it
	 * cancels at once.
	 */
	private void confirmExit() {
		if (securityCodeInput.isShown() || validationQuestionsLayout.isShown() || passwordLayout.isShown()) {
			new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setTitle("Back to login")
					.setMessage("A security code has already been sent. Are you sure you would like to exit the " +
							"Security Manager?")
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.setNegativeButton(R.string.No, null)
					.show();
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Builds a namespace-aware reader whose entity resolver returns an empty source, so any
	 * referenced external entity resolves to nothing. profile is replaced only after a complete
	 * parse; any exception shows its message and leaves profile unchanged.
	 */
	public void parseProfileXml(String xml) {
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			// External entities are never loaded
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			SecurityProfileHandler handler = new SecurityProfileHandler();

			reader.setContentHandler(handler);
			InputSource inputSource = new InputSource(new StringReader(xml));
			reader.parse(inputSource);

			profile = handler.getProfile();
		}
		catch (Exception e) {
			new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
				.setMessage(e.getMessage())
				.show();
		}
	}
	
	/**
	 * Codes shorter than six characters after trimming are rejected locally, for example " 12345 "
	 * trims to 5 and shows an error; this method sets no upper limit.
	 */
	public void submitSecurityCode() {
		securityCode = securityCodeInput.getText().toString().trim();
		if (securityCode.length() < 6) {
			securityCodeInput.setError("Invalid Security Code");
		}
		else {
			new ValidateCodeTask().execute();
		}
	}
	
	/**
	 * Returns true only when both chosen ids are found in the question map. Unlike
	 * populateQuestionSpinners, it does not check the active flag.
	 */
	public boolean loadValidationQuestions() {
		boolean loadFinished = false;
		SecurityQuestion question1 = profile.questions.get(profile.question1Id);
		SecurityQuestion question2 = profile.questions.get(profile.question2Id);
		if (question1 != null && question2 != null) {
			validationQuestion1View.setText(question1.text);
			validationQuestion2View.setText(question2.text);
			loadFinished = true;
		}

		return loadFinished;
	}
	
	/**
	 * Both fields are checked before returning so both errors can show together. The trimmed input
	 * is compared to the stored answers ignoring case, so "Blue" matches "blue".
	 */
	public void validateAnswers() {
		String enteredAnswer1 = validationAnswer1Input.getText().toString().trim();
		String enteredAnswer2 = validationAnswer2Input.getText().toString().trim();
		boolean isValid = true;
		if (enteredAnswer1.isEmpty()) {
			validationAnswer1Input.setError("You must provide an answer");
			isValid = false;
		}
		if (enteredAnswer2.isEmpty()) {
			validationAnswer2Input.setError("You must provide an answer");
			isValid = false;
		}
		if (isValid) {
			if (!enteredAnswer1.equalsIgnoreCase(profile.answer1) || !enteredAnswer2.equalsIgnoreCase(profile.answer2)) {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setMessage("At least one answer is not correct.")
					.setCancelable(false)
					.setPositiveButton(R.string.OK, null)
					.show();
			}
			else {
				// On a correct pair the validation block is hidden and the editable profile form
				// replaces it.
				PosUtils.hideKeyboard(appContext, (View) validationAnswer1Input);
				validationQuestionsLayout.setVisibility(View.GONE);
				showProfileForm();
			}
		}
	}
	
	/**
	 * Reveals the profile form and attaches one shared watcher to all eight inputs; each call
	 * attaches another copy.
	 */
	public void showProfileForm() {
		remindLaterButton.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.VISIBLE);
		userProfileLayout.setVisibility(View.VISIBLE);
		questionOptionsView.setVisibility(View.VISIBLE);
		submitButton.setVisibility(View.VISIBLE);
		
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// Submit is enabled only while every condition holds at once: a strong password
				// matching its confirmation, non-blank names, a ten-digit phone, a valid email and
				// both answers non-blank.
				if (
					PosUtils.isStrongPassword(passwordInput.getText().toString()) &&
					confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString()) &&
					firstNameInput.getText().toString().trim().length() > 0 &&
					lastNameInput.getText().toString().trim().length() > 0 &&
					PosUtils.isLargeTenDigitNumber(phoneInput.getText().toString()) &&
					PosUtils.isValidEmail(emailInput.getText().toString()) &&
					answer1Input.getText().toString().trim().length() > 0 &&
					answer2Input.getText().toString().trim().length() > 0
				) {
					setButtonEnabled(submitButton, true);
				}
				else {
					setButtonEnabled(submitButton, false);
				}
			}
		};
		
		passwordInput.addTextChangedListener(watcher);
		confirmPasswordInput.addTextChangedListener(watcher);
		firstNameInput.addTextChangedListener(watcher);
		lastNameInput.addTextChangedListener(watcher);
		phoneInput.addTextChangedListener(watcher);
		emailInput.addTextChangedListener(watcher);
		answer1Input.addTextChangedListener(watcher);
		answer2Input.addTextChangedListener(watcher);
	}

	/**
	 * Turns the send button into Submit; onClick then uses securityCodeInput.isShown() to choose
	 * between sending and validating.
	 */
	private void showSecurityCodeInput() {
		securityCodeMessage.setText(String.format(getString(R.string.Security_Code_Message), username));
		findViewById(R.id.securityCodeInputLayout).setVisibility(View.VISIBLE);
		securityCodeInput.requestFocus();
		// Posting to the main handler defers the keyboard to a later main-thread message, after
		// the focus request has been handled.
		AppConfig.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				PosUtils.showKeyboard(appContext, securityCodeInput);
			}
		});
		sendCodeButton.setText(getString(R.string.Submit));
		setButtonEnabled(sendCodeButton, false);
		resendCodeButton.setVisibility(View.VISIBLE);

		securityCodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// A single character is enough to enable Submit; the six-character rule is applied
				// only in submitSecurityCode.
				if (editable.length() >= 1) {
					setButtonEnabled(sendCodeButton, true);
				}
				else {
					setButtonEnabled(sendCodeButton, false);
				}
			}
		});
	}
	
	/**
	 * Checks run in order: password mismatch, then strength, then duplicate questions. Equality
	 * uses the untrimmed text, while strength and the stored values use trimmed text. Only when
	 * all pass does UpdateProfileTask post the new profile.
	 */
	public void saveProfile() {
		if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
			new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
				.setTitle(R.string.Error)
				.setMessage(R.string.Passwords_Do_Not_Match)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						passwordInput.requestFocus();
					}
				})
				.show();
		}
		else if (!PosUtils.isStrongPassword(passwordInput.getText().toString().trim())) {
			new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
				.setTitle(R.string.Error)
				.setMessage(R.string.Password_Does_Not_Meet_Requirements)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						passwordInput.requestFocus();
					}
				})
				.show();
		}
		else {
			SecurityProfile newProfile = new SecurityProfile();
			newProfile.password = passwordInput.getText().toString().trim();
			newProfile.firstName = firstNameInput.getText().toString().trim();
			newProfile.lastName = lastNameInput.getText().toString().trim();
			newProfile.phone = phoneInput.getText().toString().trim();
			newProfile.email = emailInput.getText().toString().trim();
			
			newProfile.answer1 = answer1Input.getText().toString().trim();
			// The question ids come from the spinner selections, which populateQuestionSpinners
			// fills with active questions only.
			newProfile.question1Id = ((SecurityQuestion)question1Spinner.getSelectedItem()).id;
			
			newProfile.answer2 = answer2Input.getText().toString().trim();
			newProfile.question2Id = ((SecurityQuestion)question2Spinner.getSelectedItem()).id;
			
			if (newProfile.question1Id.equals(newProfile.question2Id)) {
				new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
					.setTitle(R.string.Error)
					.setMessage("You cannot use the same security question twice.")
					.setPositiveButton(R.string.OK, null)
					.show();
			}
			else {
				new UpdateProfileTask(newProfile).execute();
			}
		}
	}
	
	/**
	 * One setting per user, for example username "cashier1" gives the key
	 * "SecurityManagercashier1".
	 */
	private String getProfilePrefKey() {
		return "SecurityManager" + username;
	}
	
	/**
	 * A data intent is attached only in the opening-balance case; otherwise RESULT_OK carries null
	 * data.
	 */
	private void finishWithResult() {
		Intent result = null;
		if (openingBalance) {
			result = new Intent();
			result.putExtra("openingBalance", true);
		}
		setResult(RESULT_OK, result);
		finish();
	}
	
	/**
	 * Asks for a numeric code and compares it with PosUtils.generateDateCode. A match finishes
	 * with RESULT_OK without any profile step; a mismatch shows a toast and the dialog closes.
	 */
	private void showProvisionDialog() {
		View dialogView = LayoutInflater.from(appContext).inflate(R.layout.input_dialog_view, null);
		final CurrencyEditText input = (CurrencyEditText)dialogView.findViewById(R.id.editText);
		input.setNumericInput();
		((TextView) dialogView.findViewById(R.id.message)).setText("Enter Provision Code");
		new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
			.setTitle("Provision Device")
			.setView(dialogView)
			.setCancelable(false)
			.setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (input.getText().toString().equals(PosUtils.generateDateCode())) {
						finishWithResult();
					}
					else {
						Toast.makeText(appContext, "Invalid Provision Code", Toast.LENGTH_LONG).show();
					}
				}
			})
			.setNegativeButton(R.string.Cancel, null)
			.show();
	}
	
	/**
	 * "OK" stores "1" under the per-user key, which hides remind-later on the next visit, and then
	 * finishes with RESULT_OK. "Complete Now" has no listener, so it only closes the dialog and
	 * the user stays on this screen.
	 */
	private void promptCompleteProfile() {
		new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
			.setTitle(R.string.Security_Manager)
			.setMessage("You must complete your Security Profile on your next login.")
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Session.setSetting(appContext, getProfilePrefKey(), "1");
					finishWithResult();
				}
			})
			.setNegativeButton("Complete Now", null)
			.setCancelable(false)
			.show();
	}
	
	private void showPasswordPolicy() {
		new StyledAlertDialog.StyledAlertDialogBuilder(SecurityManagerActivity.this)
			.setTitle(R.string.Password_Policy)
			.setMessage(R.string.Password_Policy_Message)
			.show();
	}
	
	/**
	 * Copies the parsed personal fields into the form; the password fields stay empty.
	 */
	private void fillProfileFields() {
		firstNameInput.setText(profile.firstName);
		lastNameInput.setText(profile.lastName);
		emailInput.setText(profile.email);
		phoneInput.setText(profile.phone);
	}
	
	/**
	 * Lists only active questions, sorted by id string, and gives both spinners the same list
	 * through separate adapters. A saved question is preselected, and its answer filled in, only
	 * when it is still active; otherwise the spinner stays on position 0 and the answer stays
	 * empty. indexOf finds the entry through id-based equals.
	 */
	private void populateQuestionSpinners() {
		List<SecurityQuestion> questions = new ArrayList<>();
		for (SecurityQuestion q : profile.questions.values()) {
			if (q.active) {
				questions.add(q);
			}
		}
		Collections.sort(questions);
		QuestionAdapter adapter1 = new QuestionAdapter(appContext, R.layout.spinner_textview, questions);
		question1Spinner.setAdapter(adapter1);
		SecurityQuestion question1 = profile.questions.get(profile.question1Id);
		if (question1 != null && question1.active) {
			question1Spinner.setSelection(questions.indexOf(question1));
			answer1Input.setText(profile.answer1);
		}
		
		QuestionAdapter adapter2 = new QuestionAdapter(appContext, R.layout.spinner_textview, questions);
		question2Spinner.setAdapter(adapter2);
		SecurityQuestion question2 = profile.questions.get(profile.question2Id);
		if (question2 != null && question2.active) {
			question2Spinner.setSelection(questions.indexOf(question2));
			answer2Input.setText(profile.answer2);
		}
	}
	
	/**
	 * Shows the two stored questions and enables the validate button only while both answer fields
	 * have at least one character. Whitespace-only input still enables it, and validateAnswers
	 * then rejects the answer after trimming.
	 */
	private void showValidationQuestions() {
		validationQuestionsLayout.setVisibility(View.VISIBLE);
		setButtonEnabled(validateAnswersButton, false);

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				setButtonEnabled(validateAnswersButton,
						validationAnswer1Input.getText().length() > 0 && validationAnswer2Input.getText().length() > 0);
			}
		};

		validationAnswer1Input.addTextChangedListener(watcher);
		validationAnswer2Input.addTextChangedListener(watcher);

		// Focus and keyboard are posted so they run after the layout change above has been handled
		// on the main thread.
		AppConfig.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				validationAnswer1Input.requestFocus();
				PosUtils.showKeyboard(appContext, validationAnswer1Input);
			}
		});
	}
	
	/**
	 * Back follows the same exit path as the exit button, including the confirmation once a code
	 * has been sent.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}
	
	/**
	 * Dispatches by view identity. sendCodeButton serves two steps, and the visible code field
	 * decides which one runs.
	 */
	@Override
	public void onClick(View view) {
		if (view.equals(submitButton)) {
			saveProfile();
		}
		else if (view.equals(sendCodeButton)) {
			if (securityCodeInput.isShown()) {
				submitSecurityCode();
			}
			else {
				requestSecurityCode(false);
			}
		}
		else if (view.equals(validateAnswersButton)) {
			validateAnswers();
		}
		else if (view.equals(remindLaterButton)) {
			if (forgotPassword) {
				confirmExit();
			}
			else {
				promptCompleteProfile();
			}
		}
		else if (view.equals(passwordPolicyButton)) {
			showPasswordPolicy();
		}
		else if (view.equals(logoView)) {
			// Three taps on the logo within 1.5 seconds open the provision dialog
			if (!forgotPassword) {
				// Taps are timed from the first tap of a group. Taps at 0, 0.5 and 1.2 seconds
				// reach a count of three and open the dialog, while a third tap at 1.6 seconds is
				// past 1500 ms, so it resets the count and starts a new group at one. The gesture
				// is ignored in forgot-password mode.
				if (System.currentTimeMillis() - lastTapTime > 1500) {
					tapCount = 0;
				}
				if (tapCount == 0) {
					lastTapTime = System.currentTimeMillis();
				}
				tapCount++;
				if (tapCount == 3){
					tapCount = 0;
					showProvisionDialog();
				}
			}
		}
		else if (view.equals(resendCodeButton)) {
			// Resending asks for confirmation first, unlike the initial send.
			requestSecurityCode(true);
		}
	}
}
