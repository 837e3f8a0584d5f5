package com.a.config;

import android.util.Log;

/**
 * Debug log of the scanner SDK. report and trace log a failed result (negative) and hand it back.
 */
public final class DebugLog {
    private static final String TAG = "ScannerSdk";

    private DebugLog() {
    }

    public static void log(int level, String message) {
        Log.println(level <= 1 ? Log.DEBUG : Log.INFO, TAG, message);
    }

    public static long report(long result, String expression) {
        if (result < 0) {
            Log.e(TAG, expression + " failed: " + result);
        }
        return result;
    }

    public static long trace(long result, String expression) {
        Log.d(TAG, expression + " returned " + result);
        return result;
    }
}
