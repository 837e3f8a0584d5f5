package com.belberen.base;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class ApiTypes {

	public static final class Styleables {
		public static final int[] BrandedTextView = R.styleable.BrandedTextView;
		public static final int[] CurrencyEditText = R.styleable.CurrencyEditText;
	}
}
