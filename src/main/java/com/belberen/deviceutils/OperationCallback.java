package com.belberen.deviceutils;

/**
 * Callback for the result of a peripheral operation.
 *
 */
public interface OperationCallback {
	/**
	 * Report the result of a peripheral operation.
	 * @param success		status of operation
	 * @param data			operation data
	 */
	public void onResult(boolean success, String data);
}
