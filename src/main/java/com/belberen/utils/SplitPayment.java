package com.belberen.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The cash tenders of one payment split across several tenders (CashFragment adds them; Order completes the split).
 */
public class SplitPayment {
	private final List<Transaction> tenders = new ArrayList<Transaction>();

	public void addTender(Transaction tender) {
		tenders.add(tender);
	}

	public List<Transaction> getTenders() {
		return tenders;
	}

	/** The tender that completed the split. */
	public Transaction getLastTender() {
		return tenders.get(tenders.size() - 1);
	}
}
