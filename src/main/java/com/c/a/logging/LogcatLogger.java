/*
 * Logger that writes errors to Logcat under its own fixed tag, with the caller's tag prefixed to
 * the message.
 */
package com.c.a.logging;

import android.util.Log;

public class LogcatLogger implements Logger {
    private String tag = "EloAnalytics";
    public LogcatLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public int logError(String tag, String message, Throwable throwable) {
        // For example, logError("Printer", "failed", ex) logs "Printer: failed" under this.tag.
        return Log.e(this.tag, tag + ": " + message, throwable);
    }
}
