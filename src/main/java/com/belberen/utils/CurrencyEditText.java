package com.belberen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

import com.belberen.base.ApiTypes.Styleables;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * This component is meant to be used in place of {@link EditText} fields that are set up for currency entry.
 * 
 * Currency entry here means stripping out non-numerical characters, formatting the value according to a
 * {@link Locale} and {@link Currency} object and letting {@link DecimalFormat} produce the displayed text.
 * The field can alternatively be switched to plain numeric, text or masked card number input.
 */
public class CurrencyEditText extends EditText {
		
	private Locale defaultLocale = Locale.US;
    private Locale locale;
    /**
     * Unmasked card number, saved by maskCardNumber or setFullCardNumber.
     */
    private String cardNumber = "";
    /**
     * Entered digits without separators: "$12.34" stores 1234, and "$1,200" with no decimals
     * stores 1200.
     */
    private long rawValue = 0L;
    private CurrencyTextWatcher textWatcher;
	private boolean allowNegativeValues = false;
	private String hintString = null;
	private int decimalDigits = 0;
	private boolean numericInputOnly = false;
	private boolean cardNumberMasked = false;
	private boolean decimalsDisabled = false;
	private boolean textInputOnly = false;
	
    /**
     * initLocale runs before readAttributes so that the watcher already exists and can be detached
     * again when the XML picks text, numeric or card mode.
     */
    public CurrencyEditText(Context context, AttributeSet set) {
        super(context, set);
        
        if (!isInEditMode()) {
        	
        	// Set the locale up on this custom view object so we can parse "formatted" currency text when its' time to do work.
            initLocale();
            readAttributes(context, set);
            
            // If not explicitly set above, default inputType to signed decimal numbers
            if (!textInputOnly && !numericInputOnly && !decimalsDisabled && !cardNumberMasked) {
            	// A text mode set by XML keeps the XML inputType; only currency mode gets this
            	// default.
            	setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
    }
    
    public CurrencyEditText(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        
        if (!isInEditMode()) {
            initLocale();
            readAttributes(context, set);
            
            // If not explicitly set above, default inputType to signed decimal numbers
            if (!textInputOnly && !numericInputOnly && !decimalsDisabled && !cardNumberMasked) {
            	setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
    }
    
    /**
     * Convenience method to format the rawValue according to a {@link Locale}
     * @param rawValue The currency text attempting to be formatted
     * @return The formatted rawValue according to the currently set {@link Locale}, otherwise the defaultLocale's currency format
     */
    private String formatValue(long rawValue) {
		// A negative rawValue becomes "-500", which the formatter shows as a negative amount.
		return CurrencyFormatter.format(getContext(), 
									    String.valueOf(rawValue),
									    this.locale,
									    defaultLocale,
									    this.decimalDigits
		);
    }
    
    /**
     * Subclass to create our own "on-text-changed" listener
     * 
     */
    public class CurrencyTextWatcher implements TextWatcher {
        /**
         * Last successfully formatted text, restored when the formatter rejects the input.
         */
        private String lastText;
        private CurrencyEditText editText;
        private boolean selfChanging;
        
        CurrencyTextWatcher(CurrencyEditText editText) {
            this.editText = editText;
            this.lastText = "";
            this.selfChanging = false;
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do here. Not our concern.
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do here. Not our concern.
        }
        
        
        /**
         * Returns 0 when no digit is present, which places the cursor at 1. For "$1,234.56" it
         * returns 8, so the cursor lands at 9.
         */
        private int findLastDigitIndex(String string) {
        	int indexRes = 0;
        	
        	for(int i = 0; i < string.length(); i++) {
        	    if( Character.isDigit(string.charAt(i)) ) {
        	        indexRes = i;
        	    }
        	}
        	
        	return indexRes;
        }
        
        /**
         * Formats the text after every change.
         * 
         * The "selfChanging" bit: setting the formatted text triggers this same method again. To prevent an endless
         * oscillation between the two, this bit makes the nested call only reset the flag instead of performing the actions below.
         * 
         * @param editable The changed text of the observed field.
         */
        @Override
        public void afterTextChanged(Editable editable) {
        	
        	String text;
        	String clean;
        	String formattedText;

        	// Every branch below calls setText exactly once. The nested callback it triggers is
        	// the only place that clears selfChanging, so a branch without setText would leave the
        	// next user edit unformatted.
        	if (!selfChanging) {
	        	selfChanging = true;
	        	
	            text = editable.toString();
	
	            // Clearing the field also resets rawValue to 0.
	            if (text.length() < 1) {
	            	this.lastText = "";
	            	this.editText.setRawValue(0L);
	                this.editText.setText("");
	            }
            
	            else {
		            // Strip out currency related characters from the string value, making it ready to go into the formatter
		            if (editText.isAllowNegativeValues()) {
		            	clean = text.replaceAll("[^0-9/-]", "");
		            }
		            else {
		            	clean = text.replaceAll("[^0-9]", "");
		            }
		            
	            	// If the cleaned text holds no digits, leave the raw value unchanged
	            	if (!clean.equals("") && !clean.equals("-")) {
	            		// With decimals, rawValue is in minor units. A text holding only "-" keeps
	            		// the previous value.
	            		try {
	            			this.editText.setRawValue(Long.valueOf(clean));
	            		} catch (NumberFormatException e) {
	            			// Digits beyond the range of a long keep and show the previous value.
	            			clean = String.valueOf(this.editText.getRawValue());
	            		}
	            	}
		            
		            // The formatter throws IllegalArgumentException when no digits remain, such as
		            // when only the currency symbol is left.
		            try {
	            		formattedText = CurrencyFormatter.format(this.editText.getContext(),
	            											     clean,
	            											     this.editText.getLocale(),
	            											     this.editText.getDefaultLocale(),
	            											     this.editText.getDecimalDigits());
	            		
	                } catch (IllegalArgumentException e) {
	                	
	                	// With decimals disabled, fall back to a formatted zero value.
	                	if (decimalsDisabled) {
	                		this.lastText = "";
			            	this.editText.setRawValue(0L);
		                    this.editText.setText(CurrencyFormatter.format(this.editText.getContext(),
							       			   					   "0",
							       			   					   this.editText.getLocale(),
							       			   					   this.editText.getDefaultLocale(),
							       			   					   this.editText.getDecimalDigits()));
							this.editText.setSelection(this.editText.getText().length());
		                    return;
	                	}
	                	
	                	// Retain the last known formatted text
	                    formattedText = this.lastText;
	                }
	            
	            	// Replace the string, and make sure we update the proper stateful vars
	            	this.editText.setText(formattedText);
	            	this.lastText = formattedText;
	
	            	// Set the cursor position to *just* after the last-most digit
	            	formattedText = this.editText.getText().toString(); // EditText interpolates currency symbols, account for that
	            	int selection = findLastDigitIndex(formattedText) + 1;
	            	// Keeps the cursor from being placed past the end of the displayed text.
	            	if (formattedText.length() >= selection) {
	        			this.editText.setSelection(selection);
	        		}
		        }
	        } else {
	        	selfChanging = false;
	        }
        }
    }

    
    /**
     * Currency.getInstance throws for a locale without a supported country, such as a
     * language-only locale. The fallback chain ends at Locale.US.
     */
    private Currency getCurrency(Locale locale) {
    	Currency currentCurrency = null;
    	
    	// Device locale could be anything, and so could the default fallback
    	try {
    		currentCurrency = Currency.getInstance(locale);
        } catch (Exception firstE) {
        	
        	// Attempt to use defaultLocale instead, falling back to USD if that fails as well.
            try {
            	Log.w("CurrencyEditText", String.format("Error occurred while retrieving currency information for locale '%s'. Trying default locale '%s'...", this.locale, defaultLocale));
            	currentCurrency = Currency.getInstance(defaultLocale);
            } catch (Exception e2) {
                Log.e("CurrencyEditText", "Both device and configured default locales failed to report currentCurrency data. Defaulting to USD.");
                currentCurrency = Currency.getInstance(Locale.US);
            }
        }
    	
    	return currentCurrency;
    }
    
    /**
     * Read in the attributes from our custom attribute set in XML and store them up in our view object.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
    	// Attribute indices are 0 allow negatives, 1 decimal digits, 2 numeric only, 3 card
    	// number, 4 text only and 5 size divisor. Text only wins over numeric, numeric over card,
    	// and card over currency mode. Each branch recycles the array once, after its last read.
    	TypedArray a = context.obtainStyledAttributes(attrs, Styleables.CurrencyEditText);
    	int screenHeight;
    	
    	// Custom text size processing to normalize text sizes across varying screen resolutions
    	int sizeFactor = a.getInteger(5, 0);
    	if (sizeFactor > 0) {
    		screenHeight = AppConfig.getScreenHeight(context);
    		// Integer division: 1280 / 30 gives 42 before PosUtils.pixelsToDp is applied.
    		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, PosUtils.pixelsToDp(context, (float) (screenHeight / sizeFactor)));
    	}
    	
    	if (a.getBoolean(4, false)) {
    		textInputOnly = true;
    		
    		// Needed to not break funcitonality of removeTextChangedListener if it is called without the corresponding addTextChangedListener
    		if(textWatcher != null) {
    			removeTextChangedListener(textWatcher);
    		}
    		a.recycle();
        }
    	
    	else if (!numericInputOnly && !a.getBoolean(2, false)) {
    		
    		// The card attribute only switches to plain numeric mode. Masking still needs
    		// setCardNumberInput, which is what sets cardNumberMasked.
    		if (cardNumberMasked || a.getBoolean(3, false)) {
        		
        		// Needed to not break functionality of removeTextChangedListener if it is called without the corresponding addTextChangedListener
        		if(textWatcher != null) {
        			removeTextChangedListener(textWatcher);
        		}
        		
        		numericInputOnly = true;
        		a.recycle();
        		
        	} else {
        		
        		// This stores the hint before we change the view into a "CurrencyEditText" for later...
                this.hintString = getHintString();
                
	    		// Process Attributes
                this.setAllowNegativeValues(a.getBoolean(0, false));
	        	// Defaults to the currency's digits taken in initLocale. An XML value outside
	        	// 0..340 throws from here.
	        	setDecimalDigits(a.getInteger(1, this.decimalDigits));
	        	
	        	a.recycle();
        	}
        } else {
        	// Needed to not break funcitonality of removeTextChangedListener if it is called without the corresponding addTextChangedListener
        	if(textWatcher != null) {
    			removeTextChangedListener(textWatcher);
    		}
        	
        	numericInputOnly = true;
    		a.recycle();
        }
    }
    
    /**
     * Refresh the view with the rawValue that exists in this object.
     */
    private void refreshText() {
    
    	// Only refresh if the incoming rawValue is populated OR if the hint text
    	// does not exist, because if the hint is visible we will refresh that in the same call below and
    	// make no changes here.
        if (this.hintString == null || this.hintString.isEmpty() || this.getRawValue() != 0L) {
            this.setText(this.formatValue(this.getRawValue()));
        }
    }
    
    /**
     * Custom defaults to set up new view objects with upon inflation.
     */
    private void initLocale() {
    	// The bold asset font is applied in every mode; a missing asset keeps the default
    	// typeface.
    	Typeface typeface = null;
    	
    	try {
			typeface = Typeface.createFromAsset(getContext().getAssets(), AppConfig.getBoldFontName(getContext()));
		} catch (Exception ex) {}
		
		if (typeface != null) {
			this.setTypeface(typeface);
		}
    	
    	// Set up locale, decimal digits and the currency watcher
        if (!numericInputOnly || !cardNumberMasked) {
	    	// initLocale runs only from the constructors, where both flags are still false, so
	    	// this block always runs.
	    	this.locale = resolveLocale();
	    	// For example, USD gives 2 and JPY gives 0.
	    	this.decimalDigits = getCurrency(this.locale).getDefaultFractionDigits();
	    	attachTextWatcher();
        }
        
    }
    
    /**
     * Sets up our custom CurrencyTextWatcher
     */
    private void attachTextWatcher() {
        // Detaching the old watcher first keeps a single formatter attached.
        if(this.textWatcher != null) {
			removeTextChangedListener(this.textWatcher);
		}
        
        this.textWatcher = (new CurrencyTextWatcher(this));
        addTextChangedListener(this.textWatcher);
    }
    
    private Locale resolveLocale() {
    	Locale locale;
    	
    	try {
            locale = this.getResources().getConfiguration().locale;
        } catch (Exception e) {
            Log.w("CurrencyEditText", String.format("An error occurred while retrieving users device locale, using fallback locale '%s'", defaultLocale), e);
            locale = defaultLocale;
        }
    	
    	return locale;
    }
    
    /**
     * Sets the input type to numericInputOnly and stops currency formatting.
     */
	public void setNumericInput() {
		// The watcher is removed before clearing, so the empty text is not formatted and rawValue
		// keeps its old value. Nothing in this class attaches the watcher again, so currency
		// formatting stays off for this view afterwards.
		this.numericInputOnly = true;
		
		// Needed to not break funcitonality of removeTextChangedListener if it is called without the corresponding addTextChangedListener
		if(this.textWatcher != null) {
			removeTextChangedListener(this.textWatcher);
		}
		
		setText("");
		setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * Sets the input type to text only. Masking and numeric formatting will not be performed. 
	 */
	public void setTextInput() {
		// As with numeric mode, the watcher is detached for good and rawValue is left unchanged.
		this.textInputOnly = true;
		
		// Needed to not break funcitonality of removeTextChangedListener if it is called without the corresponding addTextChangedListener
		if(this.textWatcher != null) {
			removeTextChangedListener(this.textWatcher);
		}
		
		setText("");
		setInputType(InputType.TYPE_CLASS_TEXT);
	}
	
	/**
	 * Sets the input type to cardNumber.
	 */
	public void setCardNumberInput() {
		// maskCardNumber and the mask on deactivation work only once this flag is set.
		this.cardNumberMasked = true;
		
		// Needed to not break funcitonality of removeTextChangedListener if it is called without the corresponding addTextChangedListener
		if (this.textWatcher != null) {
			removeTextChangedListener(this.textWatcher);
		}
		
		setText("");
		setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// sets up the onfocuschangedlistener
		setOnFocusChangeListener(getOnFocusChangeListener());
	}
	
	/**
	 * Sets decimals to be disabled, so that only whole currency values will be allowed
	 */
	public void disableDecimals() {
	    // No refresh happens here, so the shown text keeps its old decimals until the next edit.
	    // This also bypasses the range check in setDecimalDigits.
	    this.decimalsDisabled = true;
	    this.decimalDigits = 0;
	}
	
	/**
	 * @return if numericInputOnly is set to true
	 */
	public boolean isNumericInput() {
		return numericInputOnly;
	}
	
	/**
	 * Masks the card number, keeping only the first and last four digits visible, and saves the
	 * full card number in memory. It is recommended to call this method each time
	 * the CurrencyEditText loses focus.
	 */
	public void maskCardNumber() {
		// Text that already contains '*' is left alone, so the saved number is not replaced by
		// masked text. Numbers shorter than 9 characters stay unmasked.
		if (cardNumberMasked) {
			String num = getText().toString();
			
			if (!num.contains("*")) {
				
				cardNumber = num;
				
				int length = cardNumber.length();
				
				if (length >= 9) {
					
					String leftSide = cardNumber.substring(0, 4);
					String rightSide = PosUtils.leftPad(length - 4, '*', cardNumber.substring(length - 4));
					
					setText(leftSide + rightSide);
				}
			}
		}
	}
	
	/**
     * If allowNegativeValues is true, then the negative currency values will sign will be left in the string.
	 * @return the allowNegativeValues
     */
    public boolean isAllowNegativeValues() {
        return allowNegativeValues;
    }
    
    /**
     * If cardNumberMasked was set the the real full card number will be returned in the string.
     */
    public String getCardNumber() {
    	String num = getText().toString();
    	
    	// The saved number is returned only while the field shows a masked value; otherwise the
    	// visible text is returned.
    	if (num.contains("*") && !cardNumber.equals("") ) {
    		return cardNumber;
    	} else {
    		return num;
    	}
    }
	
	/**
	 * @return the decimalDigits
	 */
	public int getDecimalDigits() {
		return decimalDigits;
	}
	
    /**
	 * @return the defaultLocale
	 */
	public Locale getDefaultLocale() {
		return defaultLocale;
	}
	
	public String getHintString() {
        return (super.getHint() == null ? null : super.getHint().toString());
    }

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}
	
	
	/**
	 * @return the rawValue
	 */
	public long getRawValue() {
		return rawValue;
	}
	
	@Override
	public void setActivated(boolean activated) {
	    super.setActivated(activated);
	    // If number is formatted as cardNumber then mask it when deactivated
	    if (cardNumberMasked && !activated) {
	    	maskCardNumber();
	    }
	}
	
	/**
	 * @param allowNegativeValues the allowNegativeValues to set
	 */
	public void setAllowNegativeValues(boolean allowNegativeValues) {
	    this.allowNegativeValues = allowNegativeValues;
    }
	
	
	/**
	 * @param decimalDigits the decimalDigits to set
	 */
	public void setDecimalDigits(int decimalDigits) {
		// Accepts 0 to 340 inclusive and throws before any state changes.
		if (decimalDigits < 0 || decimalDigits > 340) {
			throw new IllegalArgumentException("Decimal Digit value must be between 0 and 340");
		}

		this.decimalDigits = decimalDigits;
		this.refreshText();
	}
	
	/**
	 * @param defaultLocale the defaultLocale to set
	 */
	public void setDefaultLocale(Locale defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	
	/**
	 * Updates only the stored value; the displayed text is not touched.
	 */
	protected void setRawValue(long rawValue) {
		this.rawValue = rawValue;
	}
	
	public void setFullCardNumber(String fullCardNumber) {
	    this.cardNumber = fullCardNumber;
	}

    public void setLocale(Locale locale) {
		// The locale only reaches the formatter's currency lookup when decimalDigits is null,
		// which this class never passes. The symbol always comes from AppConfig.
		this.locale = locale;
		refreshText();
	}
    
    /**
     * Public Method to set the text for the view from a raw value.
     */
    public void setValue(long rawValue) {
		// rawValue is not set directly. The attached watcher derives it from the new text, so in
		// numeric, text or card mode it stays unchanged.
		this.setText(this.formatValue(rawValue));
	}
	
	/**
	 * Simple Helper class that abstracts away all of the currency formatting, factoring in locale and any other associated currency information
	 */
	public final static class CurrencyFormatter {
		
		/**
		 * Currency format string value. It isn't NECESSARY to pass in decimalDigits;
		 * if none are passed, the locale's currency default fraction digits are used.
		 * 
		 * @param val The currency text attempting to be formatted
		 * @param locale The locale to apply to format the text in val
		 * @param defaultLocale A default locale to fall back to if the given locale's currency fails to report fraction digits
		 * @param decimalDigits Define a number of decimal places to reference (rather than the known currency's default fraction digits)
		 * @return The formatted currency string.
		 */
		public static String format(Context context, String val, Locale locale, Locale defaultLocale, Integer decimalDigits) {
			
			// term is used to indicate negative currency value in text
			boolean negative = val.contains("-") ? true : false;
			
			// A lone minus sign is returned unchanged
            if (!val.equals("-")) {
                
				// Get Currency so we can get the known number of decimals in a given locale or decimalDigits can be passed in
                int decimals;
                // Callers in this class always pass a value, so the currency lookup below runs
                // only for callers passing null.
                if (decimalDigits != null) {
                    
                    decimals = ((Integer)decimalDigits).intValue();
                    
                } else {
                	Currency currentCurrency = Currency.getInstance(locale);

                	try {
                		decimals = currentCurrency.getDefaultFractionDigits();
                	} catch (Exception e) {
              			// Fall back to the default locale's currency
            			Log.e("CurrencyTextFormatter", "Illegal argument detected for currency: " + currentCurrency + ", using currency from defaultLocale: " + defaultLocale);
            			decimals = Currency.getInstance(defaultLocale).getDefaultFractionDigits();
                	}
                }
                
                // Format with a US pattern; the leading "$" is replaced by the configured currency symbol below.
            	DecimalFormat numFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.US);
            	// Grouping is always ',' and the decimal point always '.', whatever the locale.
            	// The pattern's '$' is a literal prefix, and the symbol swap below depends on it.
            	numFormat.applyPattern("$#,##0.00;-$#,##0.00");
            	
                // Prune all but the numbers
                val = val.replaceAll("[^\\d]", "");
                
                // If the string length is zero, something is broken
                if (val.equals("")) {
                	
                	// Usually throwing exceptions from helpers isn't good, but this saves us from having to do a bunch of logic out in CurrencyTextWatcher.afterTextChanged.
            		throw new IllegalArgumentException("Invalid amount of digits found (either zero or too many) in argument val");
            	}
                
                // Left pad the string with the zero, for double parsing below.
                if (val.length() <= decimals) {
                	// Pads to the fraction width so the point can be inserted: "5" with 2 decimals
                	// becomes "05", then ".05", which parses as 0.05.
                	val = String.format("%" + decimals + "s", val).replace(' ', '0');
                }
                
                // Finally, convert the number to a double and use the format to apply the correct decimal point location.
            	double v = Double.valueOf(new StringBuilder(val).insert(val.length() - decimals, '.').toString());
            	// Any '-' in the input makes the value negative. For example, "-1234" with 2
            	// decimals gives -12.34, which formats as "-$12.34".
            	v *= negative ? -1 : 1;
            	
            	// Force the numFormat minumumFractionDigit's to be the number of decimals for the currency we're working with
            	numFormat.setMinimumFractionDigits(decimals);
            	// With 0 decimals, "1234" becomes "1234." and formats as "$1,234", because only
            	// the minimum fraction digits are lowered.
            	val = numFormat.format(v);
            	
            	// Swap the "$" (and leading "-") for the configured currency symbol
            	if (negative) {
                	// substring(2) drops the leading "-$"; substring(1) below drops the "$".
                	val =  "-" + AppConfig.getCurrencySymbol(context) + val.substring(2);
                } else {
                	val = AppConfig.getCurrencySymbol(context) + val.substring(1);
                }
                
            }
			
            // If we made it all the way to here, return the computed val	
			return val;
		}
	}
}
