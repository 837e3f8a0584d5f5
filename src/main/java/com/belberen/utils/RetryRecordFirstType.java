package com.belberen.utils;

/**
 * Stored _type 0: an e-mail request, sent when the server answers "1".
 */
public class RetryRecordFirstType extends RetryRecord {
	public RetryRecordFirstType() {
		type = 0;
	}

	@Override
	protected boolean isSent(String response) {
		return "1".equalsIgnoreCase(response);
	}
}
