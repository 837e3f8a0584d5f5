package com.belberen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.belberen.base.ApiTypes.Styleables;

/**
 * Conditionally sets a custom typeface based on typeface style that was already set;
 * auto-scales text size based on vertical screen size and a size divisor XML attribute.
 */
public class BrandedTextView extends BaseTextView {
	
	/**
	 * readAttributes is not called here, so the size divisor, asset font and padding step are all
	 * skipped for views built this way.
	 */
	public BrandedTextView(Context context) {
		super(context);
	}
	
	public BrandedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	public BrandedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}
	
	/**
	 * Sets the scaled text size based on the screen height and the size factor. The lower the dimensionDivisor
	 * passed, the larger the text size. If dimensionDivisor is zero, no changes to the text size are made.
	 */
	public void setScaledTextSize(Context context, int dimensionDivisor) {
		// The quotient uses integer division before the cast: a 1280 px screen with divisor 30
		// gives 42, not 42.67. Negative divisors are ignored, the same as zero.
		int screenHeight;
		
		if (dimensionDivisor > 0) {
			screenHeight = AppConfig.getScreenHeight(context);
			setTextSize(TypedValue.COMPLEX_UNIT_SP,PosUtils.pixelsToDp(context, 
					(float) (screenHeight / dimensionDivisor))
			);
		}
	}
	
	/**
	 * Base attributes are read first, so the style check below sees whatever typeface they and the
	 * XML left in place.
	 */
	@Override
	protected void readAttributes(Context context, AttributeSet attrs) {
		super.readAttributes(context, attrs);
		int screenHeight;
		Typeface typeface = null;
		
		// Skipped in the layout editor preview, where only the base attributes apply.
		if (!isInEditMode()) {
			
			TypedArray a = context.obtainStyledAttributes(attrs, Styleables.BrandedTextView);
			
			// Retrieve divisor to determine text size from 0th argument
			int sizeFactor = a.getInteger(0, 0);
			if (sizeFactor > 0) {
				screenHeight = AppConfig.getScreenHeight(context);
				setTextSize(TypedValue.COMPLEX_UNIT_SP,
						PosUtils.pixelsToDp(context, (float) (screenHeight / sizeFactor))
				);
			}
			
			// Conditionally get typeface based on styles already set through XML or elsewhere
			if (getTypeface() != null && 
				   (getTypeface().getStyle() == Typeface.BOLD || getTypeface().getStyle() == Typeface.BOLD_ITALIC)) {
				// A missing or unreadable font asset is ignored and the current typeface stays in
				// place.
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), AppConfig.getBoldFontName(context));
				} catch (Exception ex) {}
			} else {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), AppConfig.getPrimaryFontName(context));
				} catch (Exception ex) {}
			}
			
			// Set custom typeface conditioned on whether text already has a set typeface style
			if (typeface != null) {
				setTypeface(typeface);
			}
			
			// This will add the padding set in AppConfig, unless the scaled size above already added it
			if (sizeFactor <= 0) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
			}
			
			a.recycle();
		}
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		// Every call adds the display padding in the caller's unit. readAttributes re-applies
		// getTextSize() in pixels only when no scaled size has already received it.
		super.setTextSize(unit, size + AppConfig.getDisplayPadding(getContext()));
	}
	
	/**
	 * tf is ignored and the font always comes from assets. The bold font is used only when style
	 * is exactly BOLD or BOLD_ITALIC. If the asset fails to load, nothing changes, not even to tf.
	 */
	@Override
	public void setTypeface(Typeface tf, int style) {			
		Typeface typeface = null;
		
		// Conditionally get typeface based on whether the style argument contains the BOLD style flag
		if (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC) {
			try {
				typeface = Typeface.createFromAsset(getContext().getAssets(), AppConfig.getBoldFontName(getContext()));
			} catch (Exception ex) {}
		} else {
			try {
				typeface = Typeface.createFromAsset(getContext().getAssets(), AppConfig.getPrimaryFontName(getContext()));
			} catch (Exception ex) {}
		}
		
		// Set custom typeface conditioned on whether text already has a set typeface style
		if (typeface != null) {
			super.setTypeface(typeface);	
		}
	}
}
