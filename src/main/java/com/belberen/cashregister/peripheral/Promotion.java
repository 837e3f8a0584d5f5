/*
 * Holds one promotion's code, id, name, type, dates and amount, and turns it into centred receipt
 * text for the primary printing device. printReceipt checks that the device is ready, then sends
 * formatReceipt's block, the code and some spacing lines through PosUtils print helpers.
 * formatReceipt sizes every centred line to the device's buffer width and puts up to five header
 * lines from Session settings above the promotion details. PromotionParser fills instances through
 * the setters as it reads XML.
 */
package com.belberen.cashregister.peripheral;

import android.content.Context;

import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.Date;

public class Promotion {
	private String code;
	private String promoId;
	private String name;
	/**
	 * 2 marks a percent promotion for isPercent and formatReceipt; 1 (the constructor default) and
	 * any other value print as a dollar amount.
	 */
	private int type;
	private Date startDate;
	private Date endDate;
	/**
	 * Set by PromotionParser through PosUtils.parseAmountToCents and printed with
	 * PosUtils.formatAmount, so both helpers must use the same unit.
	 */
	private long amount;
	private long rowId;
	private long discount;

	/**
	 * These defaults let formatReceipt run before any setter: empty texts, type 1, both dates at
	 * construction time and amount 0. rowId and discount stay 0.
	 */
	public Promotion() {
		code = "";
		promoId = "";
		name = "";
		type = 1;
		startDate = new Date();
		endDate = new Date();
		amount = 0;
	}

	public boolean printReceipt(Context context) {
		boolean printerReady = true;

		// If the device is not ready, nothing is printed and false is returned.
		if (! DeviceManager.isPrimaryReady()) {
			printerReady = false;
		}
		
		else {
			PosUtils.printLine(context, formatReceipt(context));
			PosUtils.printPaddedText(context, getCode());
			PosUtils.printLine(context, "\n\n");
			PosUtils.printLineWithBreak(context, "");
		}
		
		return printerReady;
	}

	public String formatReceipt(Context context) {
		// 24 columns is used only while the primary device is not ready; otherwise its buffer size
		// is the width for every centerText call.
		int printWidth = 24;
		
		if (DeviceManager.isPrimaryReady()) {
			printWidth = DeviceManager.getPrimaryPeripheral().getBufferSize();
		}
		
		// A non-empty first header replaces this value with a newline plus the centred line, so
		// the text starts with one newline either way; blank headers add no line at all.
		String receiptText = "\n";
		
		if (Session.getSetting(context, "HeaderLine1").length() > 0) {
			receiptText = "\n" + 
				PosUtils.centerText(Session.getSetting(context, "HeaderLine1"), printWidth) + "\n";
		}
		
		if (Session.getSetting(context, "HeaderLine2").length() > 0) {
			receiptText = receiptText + 
				PosUtils.centerText(Session.getSetting(context, "HeaderLine2"), printWidth) + "\n";
		}
		
		if (Session.getSetting(context, "HeaderLine3").length() > 0) {
			receiptText = receiptText + 
				PosUtils.centerText(Session.getSetting(context, "HeaderLine3"), printWidth) + "\n";
		}
		
		if (Session.getSetting(context, "HeaderLine4").length() > 0) {
			receiptText = receiptText + 
				PosUtils.centerText(Session.getSetting(context, "HeaderLine4"), printWidth) + "\n";
		}
		
		if (Session.getSetting(context, "HeaderLine5").length() > 0) {
			receiptText = receiptText + 
				PosUtils.centerText(Session.getSetting(context, "HeaderLine5"), printWidth) + "\n";
		}
		
		receiptText = receiptText + "\n\n";
		
		receiptText = receiptText + PosUtils.centerText(name, printWidth) + "\n";
		receiptText = receiptText + PosUtils.centerText("Code: " + code, printWidth) + "\n";

		String amountString = PosUtils.formatAmount(amount);

		// Percent amounts lose trailing zeros and then a bare dot: "15.00" becomes "15.0", then
		// "15.", then "15", and "12.50" becomes "12.5". These print as "15% off" and "12.5% off".
		if (2 == type) {
			// remove all zeros from the right side
			for (; amountString.endsWith("0"); amountString = amountString
					.substring(0, amountString.length() - 1))
				;

			// remove trailing dot
			if (amountString.endsWith(".")) {
				amountString = amountString.substring(0,
						amountString.length() - 1);
			}
		}

		// Other types keep the full formatted amount behind a dollar sign.
		receiptText = receiptText + PosUtils.centerText((2 == type ? "" : "$")
				+ amountString + (2 == type ? "%" : "") + " off", printWidth)
				+ "\n";
		receiptText = receiptText
				+ PosUtils.centerText("Ends: " + PosUtils.formatDate(endDate),
						printWidth) + "\n";
		receiptText = receiptText + "\n\n";

		return receiptText;
	}

	public String getCode() {
		return code;
	}

	public String getPromoId() {
		return promoId;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isPercent() {
		return (type == 2);
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public long getAmount() {
		return amount;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPromoId(String promoId) {
		this.promoId = promoId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getDiscount() {
		return discount;
	}

	public void setDiscount(long discount) {
		this.discount = discount;
	}

	/**
	 * Returns the same field as getDiscount.
	 */
	public long getDiscountAmount() {
		return discount;
	}
}
