package com.belberen.utils;

/**
 * Any stored _type other than 0: sent when the server gives any reply.
 */
public class RetryRecordSecondType extends RetryRecord {
	public RetryRecordSecondType() {
		type = 1;
	}

	@Override
	protected boolean isSent(String response) {
		return response != null && response.length() > 0;
	}
}
