/*
 * Lazily creates a LogcatLogger on first getLogger, unless logger was already assigned.
 */
package com.c.a.logging;

public class LogProvider {
    public static Logger logger;
    public static Logger getLogger() {
        if (logger == null) logger = new LogcatLogger("EloAnalytics");
        return logger;
    }
}
