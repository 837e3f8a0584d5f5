package com.belberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with the attribute-reading step that BrandedTextView extends.
 */
public class BaseTextView extends TextView {

	public BaseTextView(Context context) {
		super(context);
	}

	public BaseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Reads the view's own XML attributes; TextView has read its standard ones already. */
	protected void readAttributes(Context context, AttributeSet attrs) {
	}
}
