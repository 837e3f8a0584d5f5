/*
 * Carries the result of a card payment: message, parsed card data, receipt pair, Outcome code and
 * approved and voided flags, set through a constructor and read through getters.
 */
package com.belberen.utils;

public class PaymentResult {
	public enum Outcome {
		NONE, APPROVAL, DECLINE, ONLINE_AUTH_REQUIRED,
		PERFORM_FALLBACK, USER_CANCELLED, APPLICATION_BLOCKED,
		ERROR_OCCURRED, ERROR_CARD_NOT_IN_SLOT
	}

	private String message;
	private CardDataParser.PaymentCardData cardData;
	private StringPair receipt;
	private Outcome outcome;
	private boolean approved;
	private boolean voided;


	/**
	 * Leaves outcome null rather than NONE and both flags false, so getOutcome callers must allow
	 * for null.
	 */
	public PaymentResult() {
		this.message = null;
		this.cardData = null;
		this.receipt = null;
	}
	public PaymentResult(String message, CardDataParser.PaymentCardData cardData, StringPair receipt, Outcome outcome, boolean approved, boolean voided) {
		this.message = message;
		this.cardData = cardData;
		this.receipt = receipt;
		this.outcome = outcome;
		this.approved = approved;
		this.voided = voided;
	}

	public String getMessage() {
		return this.message;
	}

	public CardDataParser.PaymentCardData getCardData() {
		return this.cardData;
	}

	public StringPair getReceipt() {
		return this.receipt;
	}

	public Outcome getOutcome() {
		return this.outcome;
	}

	public boolean isApproved() {
		return this.approved;
	}
	
	public boolean isVoided() {
		return this.voided;
	}

}
