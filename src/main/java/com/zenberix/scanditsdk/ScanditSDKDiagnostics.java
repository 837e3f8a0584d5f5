/*
 * Collects timestamped log messages and exception stack traces in one shared, lazily created
 * instance, and renders them as a single text block. Messages and traces are kept in separate
 * buffers, and the output lists all messages before the traces. The error-only accessor returns
 * null until addException has been called with recovered set to true.
 */
package com.zenberix.scanditsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ScanditSDKDiagnostics {

    private static ScanditSDKDiagnostics sInstance = null;

    private StringBuffer mLog;
    private StringBuffer mExceptions;
    /**
     * Becomes true only when addException is called with recovered true, and then stays true;
     * clean() does not reset it.
     */
    private boolean mExceptionOccured;


    private ScanditSDKDiagnostics() {
        mLog = new StringBuffer();
        mExceptions = new StringBuffer();
        mExceptionOccured = false;
    }

    private boolean containsInformation() {
        return mExceptionOccured;
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    protected static ScanditSDKDiagnostics getInstance() {
        if (sInstance == null) {
            sInstance = new ScanditSDKDiagnostics();
        }
        return sInstance;
    }

    protected void addException(String message, Exception e, boolean recovered) {
        mExceptionOccured |= recovered;

        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        // Turns the full stack trace into text by printing it into an in-memory writer.
        e.printStackTrace(pw);

        // Each entry is the current time in epoch milliseconds, the message, and the trace,
        // followed by a blank line.
        mExceptions.append(System.currentTimeMillis() + " -- " + message + "\n" + sw.toString() + "\n\n");
    }

    protected void addMessage(String message) {
        mLog.append(System.currentTimeMillis() + " -- " + message + "\n");
    }

    protected void clean() {
        mLog.delete(0, mLog.length());
        mExceptions.delete(0, mExceptions.length());
    }

    protected String getPlaintext() {
        return mLog.toString() + "\n" + mExceptions.toString();
    }


    protected String getPlaintextIfErrorOccurred() {
        if (containsInformation()) {
            return mLog.toString() + "\n" + mExceptions.toString();
        } else {
            return null;
        }
    }


}
