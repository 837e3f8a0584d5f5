/*
 * A form for creating a customer. The fields are read and validated in order, and the first
 * failure is written to the error text. A valid entry becomes a Customer handed to
 * AddCustomerTask, which shows a loading dialog from the host callbacks and sends the customer
 * through RegisterUtils.processCustomer in the background. It then parses the key/value response:
 * on success it stores the record through Session and passes the customer to listener.setCustomer;
 * otherwise it shows an error dialog built by the host.
 */
package com.belberen.cashregister;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belberen.cashregister.peripheral.RegisterUtils;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.Customer;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

public class NewCustomerFragment extends BaseFragment {
	
	private EditText firstNameField, lastNameField, phoneField, emailField;
	private View addButton;
	private BrandedTextView errorText;
	
    public static NewCustomerFragment newInstance() {
        NewCustomerFragment fragment = new NewCustomerFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View rootView = inflater.inflate(R.layout.fragment_new_customer, container, false);
        
        firstNameField = (EditText) rootView.findViewById(R.id.customerFirstName);
        lastNameField = (EditText) rootView.findViewById(R.id.customerLastName);
        phoneField = (EditText) rootView.findViewById(R.id.customerPhone);
        emailField = (EditText) rootView.findViewById(R.id.customerEmail);
        addButton = rootView.findViewById(R.id.addCustomer);
        errorText = (BrandedTextView) rootView.findViewById(R.id.customer_errorMessage);
        addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				submitForm();

			}
		});
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// Posted to the main handler so that focus and the keyboard are requested after
    	// onViewCreated returns, once the view is in place.
    	AppConfig.mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				firstNameField.requestFocus();
				PosUtils.showKeyboard(context, firstNameField);
				
			}
		});
    }
    
    /**
     * Validation stops at the first failure, so only one message shows at a time; errorText is
     * never cleared here, so an earlier message stays until another failure replaces it.
     */
    public void submitForm() {
    	Customer customer;
    	
    	String firstName = firstNameField.getText().toString().trim();    	
    	if (firstName.isEmpty()){
    		errorText.setText(getString(R.string.First_Name_Required));
    		return ;    		
    	}
    	
    	String lastName = lastNameField.getText().toString().trim();
    	if (lastName.isEmpty()){
    		errorText.setText(getString(R.string.Last_Name_Required));
    		return ;    		
    	}
    	
    	String phone = phoneField.getText().toString().trim();
    	// Only the length is checked: after trimming, the phone must be exactly 10 characters, so
    	// "555 123 4567" (12 characters) is rejected.
    	if (phone.length() != 10){
    		errorText.setText(getString(R.string.Invalid_Phone_Number));
    		return ;    		
    	}
    	
    	String email = emailField.getText().toString().trim();
    	// Email is optional: an empty value passes, and only a non-empty one goes through
    	// PosUtils.isValidEmail.
    	if (!(email.isEmpty()) && !(PosUtils.isValidEmail(email))){
    		errorText.setText(getString(R.string.Invalid_Email_Address));
    		return ;
    	}
    	
    	PosUtils.hideKeyboard(context, emailField);
    	
    	customer = new Customer(context);
    	customer.setFirstName(firstName);
    	customer.setLastName(lastName);
    	customer.setEmail(email);
    	customer.setPhone(phone);
    	
    	new AddCustomerTask(customer).execute();
    	
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	
    	super.onCreate(savedInstanceState);
    	
    }
    
    private class AddCustomerTask extends AsyncTask<java.lang.Void, java.lang.Void, java.lang.Void> {
		
		private LoadingDialog progressDialog;
		private Customer customer;
		/**
		 * This is the message for the error dialog; it is filled only on the failure paths.
		 */
		String result = "";
		
		private AddCustomerTask(Customer customer) {
			
			this.customer = customer;
			// listener is set in BaseFragment and cleared in onDetach(), so the task must be built while
			// it is set.
			this.progressDialog = listener.createLoadingDialog();
			progressDialog.setMessage("Adding Customer");
						
		}

		@Override
		protected java.lang.Void doInBackground(Void... params) {
			
			String response = RegisterUtils.processCustomer(context, "0", customer);
			
			// For a response such as ResponseCode=1&Id=42&CustomerNumber=1007&XML=..., the id is
			// the text after "&Id=" (4 characters) up to "&CustomerNumber=", here "42". The
			// customer number runs from the end of that key up to "&XML=", here "1007".
			if (response.contains("ResponseCode=1")) {
				
				int startId = response.indexOf("&Id=");
				int startCustomerNumber = response.indexOf("&CustomerNumber=");
				int startXml = response.indexOf("&XML=");
				String customerId = response.substring(startId + 4, startCustomerNumber);
				String customerNumber = response.substring(startCustomerNumber + "&CustomerNumber=".length(), startXml);
				
				customer.setCustomerId(customerId);
				customer.setCustomerNumber(customerNumber);
				// The value returned by storeRecord is cast to int to become the customer's record
				// id.
				customer.setRecordId((int) Session.storeRecord(context, customer));
				
			} else if (response.contains("ResponseCode=0")) {

				// On a ResponseCode=0 reply, the server's text after "&XML=" (5 characters)
				// becomes the message shown to the user.
				result = response.substring(response.indexOf("&XML=") + 5);
				customer = null;
				
			} else {
				
				// Nulling customer is how onPostExecute tells failure from success.
				customer = null;
				
				if (response.trim().length() > 0) {
					result = getString(R.string.Invalid_Response)+": "+response;
				} else {
					result = getString(R.string.No_Response);
				}
				
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the listener check, so it closes even when the
			// fragment detached while the task ran.
			progressDialog.dismiss();
			if (listener == null) {
				return;
			}
			if (customer != null) {
				listener.setCustomer(this.customer);
			} else {
				// this.result is the task's message field; the Void parameter named result is
				// always null.
				try {
					listener.createDialogBuilder().setTitle(R.string.Error).setMessage(this.result)
						.setCancelable(false)
						.setPositiveButton(R.string.OK, null)
						.show();
				} catch (Exception ignored) {}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
	}
}
