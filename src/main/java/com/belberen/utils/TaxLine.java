/*
 * Models one tax applied to a sale: its title, rate, type and threshold settings, the amount taxed
 * and the resulting tax, with money and rates held as longs parsed by parseAmountToCents. A line
 * can be built empty, from the delimited text that toString writes, or from XML that toXml writes
 * and parseXml reads. accumulate sums lines of the same tax. setAmountToTax is the only member
 * that computes the tax, so the rate must be set before the amount.
 */
package com.belberen.utils;

public class TaxLine {
	private boolean enabled;
	private long taxAmount;
	private boolean priceDependant;
	private long threshold;
	private boolean applyAboveThreshold;
	private String title;
	private long rate;
	private long amountToTax;
	private int taxType;
	/**
	 * Derived from taxType by setTaxType; toTableRow is the only method that outputs it.
	 */
	private String taxTypeName;

	/**
	 * For a multi tax, joins the group title and line title with one backslash, so group "State"
	 * and line "City" give "State\City"; otherwise the result is just the group title.
	 */
	public static String formatTitle(Taxes taxes, TaxLine line) {
		return taxes.getTitle() + (taxes.isMulti() ? "\\" + line.getTitle() : "");
	}

	/**
	 * Splits on a single backslash: "State\City" gives "City (T)", while a plain "Sales" gives
	 * "Sales(T)" with no space. Any parts after the second are dropped.
	 */
	public static String formatTaxLabel(String taxTitle) {
		String[] strings = taxTitle.split("\\\\");
		return strings.length == 1 ? strings[0] + "(T)" : strings[1] + " (T)";
	}

	public TaxLine() {
		reset();
	}

	public TaxLine(String taxFromString) {
		reset();
		parseDelimited(taxFromString);
	}

	/**
	 * taxTypeName is not copied but rebuilt by setTaxType, and it starts null on a new object. A
	 * type outside 0 to 6 therefore leaves the copy's name null.
	 */
	public TaxLine(TaxLine another) {
		title = another.title;
		setTaxType(another.taxType);
		rate = another.rate;
		priceDependant = another.priceDependant;
		threshold = another.threshold;
		applyAboveThreshold = another.applyAboveThreshold;
		amountToTax = another.amountToTax;
		taxAmount = another.taxAmount;
		enabled = another.enabled;
	}

	/**
	 * With amountToTax 2500 and rate 825, 2500 * 825 = 2062500, and 2062500 / 10000.0 = 206.25,
	 * which rounds to 206. The product is formed in long arithmetic before the division.
	 */
	private void recalculateTaxAmount() {
		taxAmount =
			Math.round((amountToTax * rate) / 10000.0);
	}

	/**
	 * Runs before both parsers, so fields missing from the input keep these values. A taxType of
	 * -1 is outside the named range, so an earlier taxTypeName survives a reset.
	 */
	public void reset() {
		title = "";
		rate = 0;
		setTaxType(-1);
		priceDependant = false;
		threshold = 0;
		applyAboveThreshold = false;
		amountToTax = 0;
		taxAmount = 0;
		enabled = true;
	}

	public void setTaxType(int taxType) {
		this.taxType = taxType;
		// unknown types keep the previous name
		this.taxTypeName =
			taxType == 0 ? "Tax" :
			taxType == 1 ? "IVA" :
			taxType == 2 ? "INC" :
			taxType == 3 ? "City" :
			taxType == 4 ? "State" :
			taxType == 5 ? "ITBIS" :
			taxType == 6 ? "OTROS" : this.taxTypeName;
	}

	public void setRate(long rate) {
		this.rate = rate;
	}

	public void setPriceDependant(boolean priceDependant) {
		this.priceDependant = priceDependant;
	}

	/**
	 * Adds the other line's tax and taxed amount without recomputing from the rate, so the total
	 * can differ from rounding the summed base once. Title, rate and flags stay this line's own,
	 * and the method returns true in every case.
	 */
	public boolean accumulate(TaxLine rhs) {

		taxAmount += rhs.taxAmount;
		amountToTax += rhs.amountToTax;

		return true;
	}

	public String toXml() {
		StringBuilder taxOutString = new StringBuilder(1024);
		// A disabled line yields the empty string, and the enabled flag itself is not written, so
		// parseXml of any output gives an enabled line.
		if (enabled) {
			taxOutString.append("<Tax>");
			taxOutString.append("<Subtitle>"+this.title+"</Subtitle>");
			taxOutString.append("<TaxRate>"+PosUtils.formatAmount(this.rate)+"</TaxRate>");
			taxOutString.append("<AmountToTax>"+PosUtils.formatAmount(this.amountToTax)+"</AmountToTax>");
			taxOutString.append("<TaxAmountDetail>"+PosUtils.formatAmount(this.taxAmount)+"</TaxAmountDetail>");
			// Booleans are written as true or false, which parseXml accepts alongside 1.
			taxOutString.append("<PriceDependant>"+this.priceDependant+"</PriceDependant>");
			taxOutString.append("<ThresholdAmount>"+PosUtils.formatAmount(this.threshold)+"</ThresholdAmount>");
			taxOutString.append("<ApplyAboveThreshold>"+this.applyAboveThreshold+"</ApplyAboveThreshold>");
			taxOutString.append("<TaxType>"+this.taxType+"</TaxType>");
			taxOutString.append("</Tax>");
		}

		return taxOutString.toString().trim();
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setApplyAboveThreshold(boolean applyAboveThreshold) {
		this.applyAboveThreshold = applyAboveThreshold;
	}

	public String toTableRow() {
		return "<TB><TaxTitle>"
			+ this.title
			+ "</TaxTitle><TH>"
			+ taxType
			+ "</TH><TD>"
			+ PosUtils.formatAmount(this.rate)
			+ "</TD><TE>"
			+ PosUtils.formatAmount(this.taxAmount)
			+ "</TE><TG>"
			+ taxTypeName
			+ "</TG><TI>"
			+ PosUtils.formatAmount(this.amountToTax)
			+ "</TI></TB>";
	}

	public void setAmountToTax(long amountToTax) {
		this.amountToTax = amountToTax;
		recalculateTaxAmount();
	}

	/**
	 * Expects eight fields in the order toString writes them. Any exception, such as a missing
	 * field, is caught after the earlier fields were already set, so the remaining fields stay
	 * unchanged. Only "1" counts as true for the two flags.
	 */
	public void parseDelimited(String taxFromString) {
		String[] taxarray = PosUtils.splitString(taxFromString, "<TAXFLDDELM>");
		try {
			this.title = taxarray[0].trim();
			this.rate = PosUtils.parseAmountToCents(taxarray[1].trim());

			this.priceDependant = (taxarray[2].trim()).equals("1") ? true : false;
			this.threshold = PosUtils.parseAmountToCents(taxarray[3].trim());
			applyAboveThreshold = (taxarray[4].trim()).equals("1") ? true : false;
			this.taxAmount = PosUtils.parseAmountToCents(taxarray[5].trim());
			this.amountToTax = PosUtils.parseAmountToCents(taxarray[6].trim());

			setTaxType(PosUtils.parseIntOrZero(taxarray[7].trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Starts from reset, then overwrites only the fields whose tag yields non-empty text after
	 * trimming.
	 */
	public void parseXml(String currentTax) {
		reset();
		String tempString = "";
		tempString = PosUtils.substringBetween(currentTax, "<Subtitle>","</Subtitle>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			this.title = tempString;

		tempString = PosUtils.substringBetween(currentTax, "<TaxRate>","</TaxRate>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			this.rate = PosUtils.parseAmountToCents(tempString);

		tempString = PosUtils.substringBetween(currentTax, "<PriceDependant>","</PriceDependant>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			this.priceDependant = (tempString.equals("1") || tempString.equals("true")) ? true : false;

		tempString = PosUtils.substringBetween(currentTax, "<ThresholdAmount>","</ThresholdAmount>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			this.threshold = PosUtils.parseAmountToCents(tempString);

		tempString = PosUtils.substringBetween(currentTax, "<ApplyAboveThreshold>","</ApplyAboveThreshold>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			applyAboveThreshold = (tempString.equals("1") || tempString.equals("true")) ? true : false;

		tempString = PosUtils.substringBetween(currentTax, "<TaxAmountDetail>","</TaxAmountDetail>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			this.taxAmount = PosUtils.parseAmountToCents(tempString);

		tempString = PosUtils.substringBetween(currentTax, "<AmountToTax>","</AmountToTax>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			this.amountToTax = PosUtils.parseAmountToCents(tempString);

		tempString = PosUtils.substringBetween(currentTax, "<TaxType>","</TaxType>");
		tempString = tempString.trim();
		if (tempString.length() > 0)
			setTaxType(PosUtils.parseIntOrZero(tempString));
	}

	public boolean isPriceDependant() {
		return priceDependant;
	}

	public long getThreshold() {
		return threshold;
	}

	public boolean isApplyAboveThreshold() {
		return applyAboveThreshold;
	}

	public long getAmountToTax() {
		return amountToTax;
	}

	public long getTaxAmount() {
		return taxAmount;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		// Writes the eight fields in the order parseDelimited reads them, each followed by the
		// delimiter; neither enabled nor taxTypeName is included.
		StringBuffer sensitive = new StringBuffer(1024);
		sensitive.append(title + "<TAXFLDDELM>");
		sensitive.append(PosUtils.formatAmount(rate) + "<TAXFLDDELM>");
		sensitive.append((priceDependant ? "1" : "0") + "<TAXFLDDELM>");
		sensitive.append(PosUtils.formatAmount(threshold) + "<TAXFLDDELM>");
		sensitive.append((applyAboveThreshold ? "1" : "0") + "<TAXFLDDELM>");
		sensitive.append(PosUtils.formatAmount(taxAmount) + "<TAXFLDDELM>");
		sensitive.append(PosUtils.formatAmount(amountToTax) + "<TAXFLDDELM>");
		sensitive.append(taxType + "<TAXFLDDELM>");
		return	sensitive.toString();
	}
}
