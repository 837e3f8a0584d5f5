/*
 * Callback for connection events, reporting success, failure or an already existing connection.
 */
package com.syderix.encode;

public interface PrinterCallback {
    public enum ConnectResult {
        Success,
        Failure,
        AlreadyConnected
    }

    void onConnected();

    void onConnectResult(ConnectResult connectResult);
}
