/*
 * Transport facade that first finds the hardware and then delegates to the real connection. open
 * either reopens an existing connection or starts a UsbScanner. onScanResult turns state 7 into an
 * AccessoryConnection and state 6 into a UsbSocket built from the bundle's ids, marks it
 * connected, and calls open again so that the new connection opens. send, close and isConnected
 * forward to that connection only while connected, and close then waits for it to report
 * disconnected.
 */
package com.pos.sdk.android.device.io.message.tseries;

import android.content.Context;
import android.os.Bundle;

import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.Transport;
import com.pos.sdk.android.device.io.message.tseries.accessory.AccessoryConnection;
import com.e.a.a.a.a.b.a.usb.UsbSocket;

public class TseriesDevice extends Transport implements UsbScanner.ScanListener {
    static final String TAG = TseriesDevice.class.getSimpleName();


    private Transport connection;
    private UsbScanner scanner;
    private boolean connected, scanning;


    public TseriesDevice(Context context, Listener listener) {
        super(context, listener);
    }

    @Override
    public void open() {
        if (connected) {
            Logger.getInstance().info(TAG,"binding to attached Tseries device.");
            // Reached both for a repeated open and from onScanResult once a connection exists.
            connection.open();

        } else if (!scanning) {
            Logger.getInstance().info(TAG, "scanning usb hub to find Tseries device");
            // scanning stops a second scanner from starting while one is still running.
            scanning = true;
            scanner = new UsbScanner(context, this);
            scanner.start();
        }
    }

    //UsbScanner.ScanListener
    @Override
    public void onScanResult(int scan_state, Bundle deviceInfo) {
        if ( scan_state == 7 ) { // accessory found
            connection = new AccessoryConnection( context, listener );
            connected = true;
            scanning = false;
            scanner = null;
            open();

        } else if (scan_state == 6) { // device found
            // create a device using the DeviceInfo Bundle
            connection = new UsbSocket(context, listener,
                                    deviceInfo.getInt("Vid"), // vendor Id
                                    deviceInfo.getInt("Pid"), // product ID
                                    deviceInfo.getInt("Class"), // device class
                                    deviceInfo.getInt("Subclass"), // device subclass
                                    deviceInfo.getInt("Protocol") ); // device protocol
            connected = true;
            scanning = false;
            scanner = null;
            open();

        } else if (scan_state == -1) { // scanner could not run
            scanning = false;
            scanner = null;
            if (listener != null) {
                listener.onError(ErrorCode.CONNECTION_FAILED);
            }

        } else if (scan_state == 8 && listener != null) { // nothing found
            // State 8 leaves scanning true, because the scanner has registered for attach events
            // and may still report a later find through this method.
            listener.onError(ErrorCode.CONNECTION_FAILED);
        }
    }

    @Override
    public void send(byte[] data) {
        if (connected) {
            connection.send(data);
        }
    }

    @Override
    public void close() {
        if (connected) {
            // Cleared first so that send and isConnected stop forwarding during the wait below.
            connected = false;
            connection.close();

            // Polls for up to 800 sleeps of 1 ms each until the connection reports closed. The
            // logged value is the count left, so 0 means the connection did not report closed
            // within the wait.
            int timeout = 800;
            while(connection.isConnected() && timeout > 0) {
                try {
                    Thread.sleep(1L);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag and gives up waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
                timeout--;
            }
            Logger.getInstance().info(TAG, "T25 synchronizing disconnection" +Integer.toString(timeout));

        } else if (scanning) {
            scanning = false;
            if (scanner != null) {
                // stop unregisters the attach receiver if the scanner registered one.
                scanner.stop();
            }
        }
    }

    @Override
    public boolean isConnected() {
        return (connected ? connection.isConnected() : false);
    }
}
