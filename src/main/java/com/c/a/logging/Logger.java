/*
 * Error-logging contract taking a caller tag, message and throwable, returning an int.
 */
package com.c.a.logging;

public interface Logger {
    int logError(String tag, String message, Throwable throwable);
}
