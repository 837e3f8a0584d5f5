// Stand-in for the outside crash-report service (its SDK start call and exception reports).
// It only writes what it is given to the Android log.
package com.crash.reporting;

import android.content.Context;
import android.util.Log;

public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void start(Context context) {
        Log.i(TAG, "crash reporting started");
    }

    public static void report(Throwable e) {
        Log.e(TAG, "reported", e);
    }
}
