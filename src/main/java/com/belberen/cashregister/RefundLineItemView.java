/*
 * A refund row for one cart item: a checkbox decides whether the item is refunded, and a quantity
 * field with plus and minus buttons sets how many. A text watcher keeps the quantity at most the
 * item's original quantity and enables the buttons to match. The checkbox listener enables or
 * disables the field and both buttons. Callers read the row's state through isChecked, getProduct
 * and getQty.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belberen.utils.CartItem;
import com.belberen.utils.PosUtils;

public class RefundLineItemView extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private CheckBox checkBox;
	private ImageView plusButton;
	private ImageView minusButton;
	private EditText qtyInput;
	private CartItem product;

	public RefundLineItemView(Context context, CartItem product) {
		super(context);
		this.product = product;
		initViews();
	}

	/**
	 * The watcher is attached before the first setText, so the starting quantity is clamped and
	 * sets minus; plus is then forced off and turns back on only after the next text change or
	 * checkbox toggle.
	 */
	private void initViews() {
		inflate(getContext(), R.layout.refund_some_line_item, this);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		// Checked before the listener is attached, so building the row neither calls
		// onCheckedChanged nor toggles the keyboard.
		checkBox.setChecked(true);
		checkBox.setOnCheckedChangeListener(this);
		plusButton = (ImageView) findViewById(R.id.plus);
		minusButton = (ImageView) findViewById(R.id.minus);
		plusButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		qtyInput = (EditText) findViewById(R.id.editText);
		qtyInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or non-numeric text counts as 0, which disables minus.
				int qty = PosUtils.parseIntOrZero(qtyInput.getText().toString());
				plusButton.setEnabled(qty < product.getOriginalQuantity());
				minusButton.setEnabled(qty > 0);
				
				// Example: original quantity 3 and typed 5 sets "3", which runs this watcher again
				// with 3 and disables plus.
				if (qty > product.getOriginalQuantity()) {
					qtyInput.setText(Integer.toString(product.getOriginalQuantity()));
				}
			}
		});
		
		qtyInput.setText(Integer.toString(product.getQuantity()));
		
		checkBox.setText(product.getDisplayName());
		plusButton.setEnabled(false);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
	}
	
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public CartItem getProduct() {
		return product;
	}

	/**
	 * Empty or non-numeric text gives 0, and the value is returned whether or not the box is
	 * checked.
	 */
	public int getQty() {
		return PosUtils.parseIntOrZero(qtyInput.getText().toString());
	}

	/**
	 * Recomputes the button states from the current text on re-check, because they were forced off
	 * when the box was unchecked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		qtyInput.setEnabled(isChecked);
		if (isChecked) {
			int qty = PosUtils.parseIntOrZero(qtyInput.getText().toString());
			plusButton.setEnabled(qty < product.getOriginalQuantity());
			minusButton.setEnabled(qty > 0);
			qtyInput.requestFocus();
			PosUtils.toggleKeyboard(getContext(), qtyInput);
		}
		else {
			plusButton.setEnabled(false);
			minusButton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Any view other than plusButton counts as minus; the setText runs the watcher, which
		// clamps the value and updates both buttons.
		int currentQty = PosUtils.parseIntOrZero(qtyInput.getText().toString());
		if (v.equals(plusButton)) qtyInput.setText(Integer.toString(++currentQty));
		else qtyInput.setText(Integer.toString(--currentQty));
	}
}
