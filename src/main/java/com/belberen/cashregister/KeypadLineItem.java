/*
 * A horizontal keypad row: an inflated layout supplies a pointer, a label and a holder, and one
 * input widget is added to the holder according to a field-type attribute. The constructors that
 * receive attributes call initViews first, so the label and holder exist before applyAttributes
 * fills them from the styleable. setActive shows the pointer and bolds the label for the current
 * row, and for text rows it also enables focus and the soft keyboard. styleField and setLocked
 * swap the field background and the label colour between normal and disabled looks.
 */
package com.belberen.cashregister;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.belberen.utils.BrandedTextView;
import com.belberen.utils.PosUtils;
import com.belberen.utils.CurrencyEditText;

public class KeypadLineItem extends LinearLayout {

	private View pointerView;
	private CheckBox checkBox;
	private BrandedTextView label;
	private BrandedTextView mainButton;
	private LinearLayout fieldHolder;
	private CurrencyEditText field;
	/**
	 * Stays -1 until a caller assigns a position with setPosition; this class only stores it.
	 */
	private int position = -1;
	/**
	 * Stays 0 unless applyAttributes reads index 5, and setActive uses it to tell text rows apart.
	 */
	private int fieldType = 0;

	public KeypadLineItem(Context context) {
		super(context);
		// Without attributes applyAttributes is skipped, so fieldType stays 0 and no input widget
		// is added to the holder.
		initViews();
	}
	
	public KeypadLineItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		applyAttributes(context, attrs);
	}
	
	public KeypadLineItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
		applyAttributes(context, attrs);
	}
	
	@TargetApi(21)
	public KeypadLineItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
		applyAttributes(context, attrs);
	}
	
	private void applyAttributes(Context context, AttributeSet attrs) {
		// Indices 0 to 5 are read by position in this styleable: text, hint, disabled flag,
		// maximum length, equal weights and field type, as each value's use below shows.
		TypedArray attributes = context.obtainStyledAttributes(attrs, com.belberen.base.R.styleable.KeypadLineItem);
		String text = attributes.getString(0);
		if (text != null)
			label.setText(text);
		boolean equalWeights = attributes.getBoolean(4, false);
		fieldType = attributes.getInteger(5, 0);
		switch(fieldType) {
		case 1: //Numeric
			field = new CurrencyEditText(new ContextThemeWrapper(getContext(), R.style.Keypad_Field_Style), null, 0);
			// Width 0 with a weight lets the weight size the field inside the holder, taking 1
			// share when equalWeights is set and 1.5 shares otherwise.
			fieldHolder.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, equalWeights? 1 : 1.5f));
			resetField();
			break;
		case 2: // Card
			field = new CurrencyEditText(new ContextThemeWrapper(getContext(), R.style.Keypad_Field_Style), null, 0);
			field.setCardNumberInput();
			fieldHolder.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, equalWeights? 1 : 1.5f));
			resetField();
			break;
		case 3: //Text
			field = new CurrencyEditText(new ContextThemeWrapper(getContext(), R.style.Keypad_Field_Style), null, 0);
			fieldHolder.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, equalWeights? 1 : 1.5f));
			field.setTextInput();
			// Text rows skip resetField, so the widget keeps the text input mode set on the line
			// before.
			setDuplicateParentStateEnabled(false);
			break;
		case 4: // Checkbox
			// A checkbox row leaves field null, so the hint, the length filter and styleField all
			// skip it, and the row itself is made unclickable so taps go to the checkbox.
			checkBox = new CheckBox(new ContextThemeWrapper(context, R.style.CheckBoxStyle), null, 0);
			checkBox.setClickable(true);
			LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fieldHolder.addView(checkBox, layoutparams);
			setClickable(false);
			setLongClickable(false);
			break;
		case 6:
			field = new CurrencyEditText(new ContextThemeWrapper(getContext(), R.style.Keypad_Field_Style), null, 0);
			// The field and the button each take weight 1, splitting the holder evenly; mainButton
			// stays null for every other field type.
			fieldHolder.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			mainButton = new BrandedTextView(getContext());
			mainButton.setScaledTextSize(getContext(), 40);
			mainButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.transparent_clickable_bg));
			mainButton.setTextColor(ContextCompat.getColor(getContext(), R.color.md_green_700));
			mainButton.setText("Split Pay");
			mainButton.setTypeface(null, Typeface.BOLD);
			mainButton.setGravity(Gravity.CENTER);
			fieldHolder.addView(mainButton, params);
			break;
		default:
			// The default case adds a plain field without calling resetField.
			field = new CurrencyEditText(new ContextThemeWrapper(getContext(), R.style.Keypad_Field_Style), null, 0);
			fieldHolder.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, equalWeights? 1 : 1.5f));
		}
		boolean isDisabled = attributes.getBoolean(2, false);
		styleField(isDisabled);
		String hint = attributes.getString(1);
		if (hint != null && field != null)
			field.setHint(hint);
		int maxLength = attributes.getInt(3, 0);
		if (maxLength > 0 && field != null) {
			// setFilters replaces the whole filter array, so afterwards this length filter is the
			// only one; with maxLength 4, a fifth character is rejected.
			field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}
		// Recycled only after every index has been read, since the TypedArray cannot be used
		// afterwards.
		attributes.recycle();
	}
	
	/**
	 * Returns the field so the caller can send keypad input to the active row. Text rows become
	 * focusable and open the soft keyboard only while active; other types hide the keyboard
	 * instead.
	 */
	public CurrencyEditText setActive(boolean active) {
		field.setActivated(active);
		if (active) {
			pointerView.setVisibility(View.VISIBLE);
			label.setTypeface(null, Typeface.BOLD);
			if (fieldType == 3) { //Text field. Only activate on demand.
				field.setEnabled(true);
				field.setFocusableInTouchMode(true);
				field.setFocusable(true);
				field.requestFocus();
				PosUtils.showKeyboard(getContext(), field);
			} else {
				PosUtils.hideKeyboard(getContext(), field);
			}
		} else {
			pointerView.setVisibility(View.INVISIBLE);
			label.setTypeface(null, Typeface.NORMAL);
			if (fieldType == 3) { //Text field. Only activate on demand.
				field.setEnabled(false);
				field.setFocusableInTouchMode(false);
				field.setFocusable(false);
				field.clearFocus();
			}
		}
		return field;
	}

	/**
	 * Must run before applyAttributes, which writes to the label and the holder that are looked up
	 * here.
	 */
	public void initViews()
	{
		setOrientation(LinearLayout.HORIZONTAL);
		inflate(getContext(), R.layout.keypad_line_item, this);
		pointerView = findViewById(R.id.pointer);
		label = (BrandedTextView) findViewById(R.id.label);
		fieldHolder = (LinearLayout) findViewById(R.id.fieldHolder);
	}
	
	/**
	 * Needs a non-null field, so applyAttributes calls it only after creating one.
	 */
	public void resetField() {
		field.setNumericInput();
	}
	
	/**
	 * Does nothing when there is no field, as in checkbox rows, so the label colour then stays as
	 * the layout set it.
	 */
	public void styleField(boolean disabled) {
		if (field != null) {
			if (disabled) {
				field.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.textfield_disabled));
				label.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
			} else {
				field.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.keypad_field_bg));
				label.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
			}
		}
	}
	
	/**
	 * A locked row keeps its value but takes no typing and shows the disabled style.
	 */
	public void setLocked(boolean locked) {
		// Only touch focus is turned off, so the field still holds its value and can still be
		// changed from code.
		if (field != null) {
			field.setFocusableInTouchMode(!locked);
		}
		styleField(locked);
	}
	
	public CheckBox getCheckBox() {
		return checkBox;
	}
	
	public CurrencyEditText getField() {
		return field;
	}
	
	public BrandedTextView getLabel() {
		return label;
	}
	
	public BrandedTextView getMainButton() {
		return mainButton;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setLabel(String label) {
		this.label.setText(label);
	}
	
	public void setPosition(int pos) {
		position = pos;
	}
}
