package com.belberen.cashregister;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belberen.utils.Order;

public class KeypadFragment extends BaseFragment
		implements View.OnClickListener, Order.OrderListener {
	/**
	 * Argument key read in onCreate(); a missing key leaves refund false.
	 */
	protected static String REFUND_ARG = "isRefund";

	/**
	 * Set when there is no listener or the listener has no order.
	 */
	protected boolean dataUnavailable; // set when no order is available
	protected long lastAmount;
	protected long orderId;
	protected KeypadLineItem selectedLineItem;
	protected Order order;
	protected Keypad keypad;
	protected boolean inputLocked = false;
	protected boolean refund;
	protected boolean pending;

	protected TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Only afterTextChanged is forwarded, so subclasses get one onInputChanged call per
			// edit.
			onInputChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// do nothing
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void onInputChanged() {
		// Does nothing here; subclasses may override
	}

	@Override
	public void onOrderChanged(Order order, boolean isOrderClosed) {
		this.order = order;
	}

	@Override
	public void onClosed() {
		// Does nothing here; subclasses may override
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (listener != null) {
			order = listener.getCurrentOrder();
	
			if (order == null)
				dataUnavailable = true;
			else {
				// Registered here and removed in onDetach(), so the fragment stops receiving order
				// updates once torn down.
				order.addListener(this);
				orderId = order.getAmountDue();
			}
		}
		else {
			dataUnavailable = true;
		}

		if (getArguments() != null)
			refund = getArguments().getBoolean(REFUND_ARG);
	}

	@Override
	public void onClick(View view) {
		// Only line item views change the active line, and only once a keypad is attached.
		if ((view instanceof KeypadLineItem) && (this.keypad != null)) {
			keypad.setActiveLineItem((KeypadLineItem)view);
		}
	}

	@Override
	public void onDetach() {
		if (order != null)
			order.removeListener(this);
		super.onDetach();
	}

	protected void resetInputLock() {
		inputLocked = false;
	}

	protected void cancelPayment() {
	}
	
	@Override
	public void refreshLabels() {
		// Does nothing here; subclasses may override
	}
}
