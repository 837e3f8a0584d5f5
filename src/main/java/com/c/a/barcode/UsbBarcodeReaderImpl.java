/*
 * Exposes a USB barcode scanner through BarcodeReaderApi and registers the UsbScannerReader
 * connection only when a listener is set or setEnabled needs it. One lock guards state,
 * pendingTasks and callback. runWhenConnected runs work at once when CONNECTED; otherwise it
 * queues the work and starts connect. The Connected status callback drains that queue and then
 * marks the state CONNECTED. Any other status returns the state to IDLE and drops queued work, so
 * the next request registers again.
 */
package com.c.a.barcode;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.c.a.api.BarcodeReaderApi;
import com.c.a.status.FeatureState;
import com.elotouch.paypoint.register2.barcodereader.BarcodeReader;

import app.scanner.UsbScannerReader;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class UsbBarcodeReaderImpl implements BarcodeReaderApi {
    Context context;
    BarcodeReader reader;

    private UsbScannerReader connection;

    private boolean enabled = false;

    private enum ConnectionState { IDLE, CONNECTING, CONNECTED };
    /**
     * Moves from IDLE to CONNECTING only in connect, to CONNECTED on a Connected status, and back
     * to IDLE on any other status.
     */
    private ConnectionState state = ConnectionState.IDLE;

    private ConnectionListener connectionListener = new ConnectionListener();
    private Queue<Runnable> pendingTasks = new LinkedList<Runnable>();

    private BarcodeReaderApi.BarcodeListener callback = null;

    public UsbBarcodeReaderImpl(Context context) {
        this.context = context;
        this.reader = new BarcodeReader(context);
        this.connection = new UsbScannerReader(context, connectionListener, connectionListener, connectionListener);
    }

    private void runWhenConnected(Runnable runnable) {
        synchronized (lock) {
            if (state == ConnectionState.CONNECTED) {
                runnable.run();
            } else {
                // The task is queued before connect, so it is already waiting when the Connected
                // notification takes the lock and drains the queue.
                pendingTasks.offer(runnable);
                connect();
            }
        }
    }

    /**
     * This field is declared below its first use, but instance field initializers run before the
     * constructor body, so lock is set before any method can run.
     */
    private final Object lock = new Object();

    private void logState(String message) {
        StringBuilder builder = new StringBuilder();

        builder.append("State: ")
                .append(state.toString())
                .append(", CB: ")
                .append(callback == null? "F" : "T")
                .append(".  ")
                .append(message);

        Log.d("BarCodeReaderImpl", builder.toString());
    }

    private class ConnectionListener implements
            UsbScannerReader.BarcodeListener,
            UsbScannerReader.StatusListener,
            UsbScannerReader.DataListener {
        @Override
        public void onStatusChanged(UsbScannerReader.ConnectionState connectionState) {
            synchronized (lock) {
                if (connectionState == UsbScannerReader.ConnectionState.Connected) {
                    logState("Received Connect notification");

                    // Tasks run while state is still CONNECTING. A task that calls
                    // runWhenConnected is queued again and picked up by this same loop, because
                    // connect does nothing outside IDLE.
                    while (!pendingTasks.isEmpty()) {
                        pendingTasks.poll().run();
                    }

                    state = ConnectionState.CONNECTED;
                    if (callback == null) {
                        requestDisconnect();
                    }
                } else {
                    logState("Received Disconnect notification");
                    Log.e("BarCodeReaderImpl", "Received disconnect from Barcode device!");
                    state = ConnectionState.IDLE;
                    // Queued work is discarded, not replayed: a setEnabled(true) issued while
                    // connecting and followed by a disconnect never sends its command.
                    pendingTasks.clear();
                }
            }

            logState("Exiting notification");
        }

        @Override
        public void onBarcode(byte[] bytes, int length) {
            logState("Received barcode data");

            final BarcodeReaderApi.BarcodeListener listener;
            synchronized (lock) {
                // Only the reference is read under the lock. The listener is called after the lock
                // is released, so listener code never runs while holding it.
                listener = callback;
            }
            if (listener != null) {
                // Arrays.copyOf trims to length, or pads with zeros if length exceeds
                // bytes.length; a negative length throws.
                byte[] barcode = Arrays.copyOf(bytes, length);
                listener.onBarcodeRead(barcode);
            }
        }

        @Override
        public void onPayload(byte[] bytes, int i) {
            // Ignore these here
        }
    }

    private void connect() {
        logState("Attempting connect");

        // Callers already hold lock. Only IDLE triggers registration, so repeat calls while
        // CONNECTING or CONNECTED just log.
        if (state == ConnectionState.IDLE) {
            state = ConnectionState.CONNECTING;
            connection.register(context);
        }

        logState("Exiting Connect");
    }

    private void requestDisconnect() {
        logState("Disconnect requested, but not disconnecting");
    }

    @Override
    public FeatureState getStatus() {
        // Reflects the last value passed to setEnabled, not whether the command reached the
        // scanner.
        return enabled ? FeatureState.ENABLED : FeatureState.DISABLED;
    }

    @Override
    public void setListener(BarcodeReaderApi.BarcodeListener listener) {
        synchronized (lock) {
            callback = listener;

            // Clearing the listener leaves the connection registered, because requestDisconnect
            // only logs.
            if (listener == null) requestDisconnect();
            else connect();
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        logState("Setting BCR " + (enabled ? "enabled" : "disabled"));
        this.enabled = enabled;

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    connection.sendCommand((byte) 3);
                } else {
                    connection.sendCommand((byte) 0);
                }
            }
        });
    }

    @Override
    public boolean isAvailable() {
        boolean detectedUsbScanner = false;
        UsbManager manager = ((UsbManager) context.getSystemService(Context.USB_SERVICE));

        for (UsbDevice device : manager.getDeviceList().values()) {
            // The first matching device ends the scan, and this check needs no connection.
            if (device.getVendorId() == 0xC2E && device.getProductId() == 0xE41) {
                Log.d("BarCodeReaderImpl", "Device in keyboard mode found");
                detectedUsbScanner = true;
                break;
            }
        }

        if (!detectedUsbScanner) {
            Log.d("BarCodeReaderImpl", "Device in keyboard mode not found");
        }

        return detectedUsbScanner;
    }
}
