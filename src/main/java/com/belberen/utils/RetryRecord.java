package com.belberen.utils;

import android.content.Context;

/**
 * A request kept in the retrySendData table until it is sent. Session's retry timer calls send on each stored record.
 */
public abstract class RetryRecord {
	public int id;
	public int type;
	public int transmissionRequirement;
	public String url;
	public int retryCount;
	public String timestamp = PosUtils.formatDateTime(new java.util.Date());

	/**
	 * Posts the url; a record that went through is deleted, otherwise its retry count goes up.
	 */
	public boolean send(Context context) {
		boolean sent = isSent(PosUtils.postFormDefaultTimeout(context, url));
		if (sent) {
			Session.deleteRecord(context, id);
		} else {
			Session.removeRecord(context, this);
		}
		return sent;
	}

	protected abstract boolean isSent(String response);
}
