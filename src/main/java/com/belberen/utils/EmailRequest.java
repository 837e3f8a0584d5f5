package com.belberen.utils;

/**
 * An e-mail sent through the server's e-mail url, queued for retry when it could not be sent.
 */
public class EmailRequest extends RetryRecordFirstType {
	public EmailRequest(String url) {
		this.url = url;
	}
}
