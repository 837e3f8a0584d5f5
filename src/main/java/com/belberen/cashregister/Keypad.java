/*
 * Amount keypad that types into a list of KeypadLineItem entries. setPaymentLines installs the
 * items, numbers their positions and activates the first, and each key press is routed into
 * activeTextView. Two modes exist: indexed mode, where selectedIndex points into lineItems and
 * Next and Back move between them, and inter line item mode, entered through setActiveLineItem
 * with an item whose position is -1, during which navigation is blocked. setActionButtons
 * configures the optional positive and negative buttons.
 */
package com.belberen.cashregister;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberen.utils.AppConfig;
import com.belberen.utils.CurrencyEditText;

/*
 * Implements the keypad used for entering payment transaction amounts.
 */

public class Keypad extends LinearLayout implements View.OnClickListener {

	private Resources resources;

	private View actionButtons;
	private TextView positiveButton;
	private TextView negativeButton;
	private View directionButtons;

	private CurrencyEditText activeTextView;
	/**
	 * Non-null only in inter line item mode, where it makes the Next and Back keys do nothing.
	 */
	KeypadLineItem activeLineItem;

	/**
	 * Index into lineItems, or -1 while in inter line item mode.
	 */
	private int selectedIndex;

	private KeypadLineItem[] lineItems;

	public Keypad(Context context) {
		super(context);
		initViews();
	}

	public Keypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public Keypad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	@TargetApi(21)
	public Keypad(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initViews();
	}
	
	public void initViews() {

		resources = getResources();
		setOrientation(LinearLayout.HORIZONTAL);
		inflate(getContext(), R.layout.keypad, this);
		
		if (AppConfig.isEvertec(getContext())) {
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
		}
		
		findViewById(R.id.keypad_0).setOnClickListener(this);
		findViewById(R.id.keypad_1).setOnClickListener(this);
		findViewById(R.id.keypad_2).setOnClickListener(this);
		findViewById(R.id.keypad_3).setOnClickListener(this);
		findViewById(R.id.keypad_4).setOnClickListener(this);
		findViewById(R.id.keypad_5).setOnClickListener(this);
		findViewById(R.id.keypad_6).setOnClickListener(this);
		findViewById(R.id.keypad_7).setOnClickListener(this);
		findViewById(R.id.keypad_8).setOnClickListener(this);
		findViewById(R.id.keypad_9).setOnClickListener(this);
		findViewById(R.id.keypad_00).setOnClickListener(this);
		findViewById(R.id.keypad_clear).setOnClickListener(this);
		findViewById(R.id.keypad_del).setOnClickListener(this);
		findViewById(R.id.keypad_Next).setOnClickListener(this);
		findViewById(R.id.keypad_Previous).setOnClickListener(this);

		actionButtons = findViewById(R.id.keypad_action_buttons);
		directionButtons = findViewById(R.id.directionButtons);
		positiveButton = (TextView) findViewById(R.id.keypad_positive);
		negativeButton = (TextView) findViewById(R.id.keypad_negative);
	}

	/**
	 * Does nothing before setPaymentLines. It deactivates the current entry first, then activates
	 * the new one: a position of 0 or more selects that index, while a negative position enters
	 * inter line item mode. Passing null only deactivates and keeps selectedIndex.
	 */
	public void setActiveLineItem(KeypadLineItem lineItem) {

		if (lineItems == null) {
			return;
		}
		
		if (selectedIndex == -1) {
			// Exit any inter line item mode
			if (activeLineItem != null) {
				activeLineItem.setActive(false);
				activeLineItem = null;
			}
		} else if (lineItems.length > 0) {
			lineItems[selectedIndex].setActive(false);
		}
		
		if (lineItem != null) {
			selectedIndex = lineItem.getPosition();
			if (selectedIndex > -1) {
				// Set active line item and position
				setActiveTextView(lineItems[selectedIndex].setActive(true));
			} else {
				// Set inter line item mode
				activeTextView = lineItem.setActive(true);
				activeLineItem = lineItem;
				updateClearKey();
			}
		}

	}

	/**
	 * A non-null positive label shows the button even when it is empty, but the negative button
	 * needs a non-empty label. A null listener hides the whole action bar whatever the labels are.
	 */
	public void setActionButtons(String positive, String negative, OnClickListener buttonListener) {

		if (positive != null) {
			positiveButton.setText(positive);
			positiveButton.setOnClickListener(buttonListener);
			positiveButton.setVisibility(View.VISIBLE);
		} else {
			positiveButton.setVisibility(View.GONE);
		}
		
		if (negative != null && !negative.isEmpty()) {
			negativeButton.setText(negative);
			negativeButton.setOnClickListener(buttonListener);
			negativeButton.setVisibility(View.VISIBLE);
		} else {
			negativeButton.setVisibility(View.GONE);
		}
		
		if (buttonListener == null) {
			actionButtons.setVisibility(View.GONE);
		} else {
			actionButtons.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Numeric input fields get the Clear key; other fields get the 00 key instead.
	 */
	public void updateClearKey() {
		
		if (activeTextView != null) {
			if (activeTextView.isNumericInput()) {
				findViewById(R.id.keypad_00).setVisibility(View.GONE);
				findViewById(R.id.keypad_clear).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.keypad_clear).setVisibility(View.GONE);
				findViewById(R.id.keypad_00).setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * Returns null when there is no valid index, for example -1 in inter line item mode or before
	 * any lines are set.
	 */
	public KeypadLineItem getActiveLineItem() {
		try {
			return lineItems[selectedIndex];
		} catch (Exception e) {
			return null;
		}
	}

	public KeypadLineItem[] getLineItems() {
		return lineItems;
	}

	public TextView getNegativeButton() {
		return negativeButton;
	}

	public TextView getPositiveButton() {
		return positiveButton;
	}

	@Override
	public void onClick(View v) {
		if (activeTextView == null) {
			return;
		}

		// Keys are told apart by their label text. Labels shorter than three characters are the
		// digits and 00 and are appended; Del is matched against the string resource, while Next,
		// Back and Clear are matched as literal text.
		String input = ((TextView) v).getText().toString();

		if (input.length() < 3) {
			// This is a numeric key input
			activeTextView.append(input);
		} else if (input.equals(resources.getString(R.string.Del))) {

			// Delete key
			if (activeTextView instanceof CurrencyEditText && 
					((CurrencyEditText) activeTextView).isNumericInput()) {
				CurrencyEditText currencyField = (CurrencyEditText) activeTextView;

				if (currencyField.getText().length() > 0) {
					currencyField.setText(
							currencyField.getText().subSequence(
									0, currencyField.getText().length() - 1));
				}
			} else {
				// Dividing the raw value by 10 removes the last entered digit, for example 1234
				// becomes 123.
				CurrencyEditText currencyField = (CurrencyEditText) activeTextView;
				currencyField.setValue(currencyField.getRawValue() / 10);
			}
		} else if (input.equals("Next")) {

			// Prevent change to next line item in mid line item entry
			if (activeLineItem != null) {
				return;
			}

			// Move to next line item
			if (selectedIndex > -1 && selectedIndex != lineItems.length - 1) {
				lineItems[selectedIndex].setActive(false);
				setActiveTextView(lineItems[++selectedIndex].setActive(true));
			}
		} else if (input.equals("Back")) {

			// Prevent change to previous line item mid amount entry
			if (activeLineItem != null) {
				return;
			}

			// Move to previous line item
			if (selectedIndex > 0) {
				lineItems[selectedIndex].setActive(false);
				activeTextView = lineItems[--selectedIndex].setActive(true);
				setActiveTextView(activeTextView);
			}
		} else if (input.equals("Clear")) {
			activeTextView.setText("");
		}
	}

	public void setActiveTextView(CurrencyEditText activeTextView) {
		this.activeTextView = activeTextView;
		updateClearKey();
	}

	/**
	 * Positions 0 to n-1 are written into the items here, and setActiveLineItem reads them back
	 * through getPosition. An empty array activates nothing and leaves the previous activeTextView
	 * in place, and the direction buttons appear only with two or more items.
	 */
	public void setPaymentLines(KeypadLineItem[] lineItems) {

		if (this.lineItems != null) {
			for (KeypadLineItem item : this.lineItems) {
				item.setActive(false);
			}
		}

		for (int i = 0; i < lineItems.length; i++) {
			lineItems[i].setPosition(i);
		}

		this.lineItems = lineItems;
		this.selectedIndex = 0;

		if (lineItems.length > 0) {
			setActiveTextView(lineItems[selectedIndex].setActive(true));
		}
		if (lineItems.length > 1) {
			directionButtons.setVisibility(View.VISIBLE);
		} else {
			directionButtons.setVisibility(View.GONE);
		}
	}

}
