package com.belberen.utils;

import android.content.Context;

/**
 * How a failed or cancelled online transaction is undone (CRActivity): a reversal where the
 * processor supports it, else a void.
 */
public class TransactionMode {
	public static boolean useReversal(Context context) {
		return AppConfig.isReversalSupported(context);
	}
}
