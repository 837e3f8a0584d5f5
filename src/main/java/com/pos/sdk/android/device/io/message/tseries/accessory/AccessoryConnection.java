/*
 * Transport over an Android USB accessory link. open fetches the UsbManager and registers
 * permissionReceiver once: permission results and detach go through the context, and
 * accessory-attached goes through LocalBroadcastManager. It then walks the accessory list,
 * connecting where it has permission and requesting permission for the rest. connect opens the
 * accessory's file descriptor, wraps it in input and output streams and starts a ReaderThread; the
 * WriterThread it creates is used by send on the caller's thread. Both threads report back as
 * Message codes to handler, bound to the constructing thread's Looper, which forwards chunks to
 * the listener and closes the streams when a thread ends.
 */
package com.pos.sdk.android.device.io.message.tseries.accessory;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.e.a.a.a.a.core.Transport;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * the android accessory.
 */
public class AccessoryConnection extends Transport {
    private static final String TAG = AccessoryConnection.class.getName();
    private UsbManager usbManager;
    private ParcelFileDescriptor descriptor;
    private UsbAccessory accessory;

    private WriterThread writer;
    private ReaderThread reader;

    /**
     * context5 and listener2 keep the constructor arguments for this class's own use; the base
     * Transport receives the same values.
     */
    private Context context5;
    private FileInputStream input;
    private FileOutputStream output;
    private Listener listener2;
    /**
     * True from a successful connect until a thread reports an end, a detach arrives or
     * closeStreams succeeds; isConnected returns it.
     */
    private boolean open;
    /**
     * Ensures the receiver is registered once in open and unregistered in close only if it was
     * registered.
     */
    private boolean registered = false;

    public AccessoryConnection(Context context, Listener listener) {
        super(context, listener);
        context5 = context;
        listener2 = listener;
        open = false;
    }



    // handles messages posted by the reader and writer threads
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 2 carries a received chunk in obj, codes 5 and 4 come from the reader on error
            // or stop, and codes 1 and 0 come from the writer.
            switch (msg.what) {
                case 2: // chunk received
                    byte[] chunk = (byte[]) msg.obj;
                    Log.d(TAG, "Receiving response chunk from reader thread");

                    listener2.onData(chunk);
                    break;
                case 5: // reader error
                    // The first reader end stops the writer and closes the streams; clearing open
                    // makes later events skip this teardown.
                    if (open) {
                        open = false;
                        stopWriter();
                        closeStreams();
                    }
                    onReaderError();
                    break;

                case 4: // reader closed
                    if (open) {
                        open = false;
                        stopWriter();
                        closeStreams();
                    }
                    Log.d(TAG, "reader thread closed");
                    break;

                case 1: // writer error
                    // Writer events only close the streams; the reader is not asked to stop from
                    // here.
                    if (open) {
                        open = false;
                        closeStreams();
                    }
                    onWriterError();
                    break;

                case 0: // writer closed
                    if (open) {
                        open = false;
                        closeStreams();
                    }
                    Log.d(TAG, "sender thread closed");
                    break;
                default:
                    break;
            }
        }
    };


    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (android.hardware.usb.UsbManager.ACTION_USB_ACCESSORY_DETACHED
                    .equals(action)) {
                UsbAccessory accessory = (UsbAccessory) intent
                        .getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_ACCESSORY);
                // Only a detach of the accessory this connection opened closes it; accessories are
                // compared with equals.
                if ((accessory != null) && (accessory.equals(AccessoryConnection.this.accessory))) {
                    if (open) {
                        open = false;
                        closeStreams();
                    }
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the anonymous receiver, this is the receiver object, the same monitor
                // requestAccessories locks around permission requests.
                synchronized (this) {
                    if (intent.getBooleanExtra(
                            android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED,
                            false)) {
                        UsbAccessory accessory = (UsbAccessory) intent
                                .getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_ACCESSORY);
                        if (accessory != null) {

                            // connect returns at once if already open, so repeated grants do not
                            // reopen the link.
                            connect(accessory);
                        }
                    } else {
                        Log.d(TAG, "permission denied for accessory ");
                    }
                }
            }  else if (ACTION_USB_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = (UsbAccessory) intent
                            .getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_ACCESSORY);
                    if (accessory != null) {
                        // Rescans the whole accessory list rather than using the accessory from
                        // the intent.
                        requestAccessories();
                    }
                }
            }

        }
    };  // listens for permission, attach and detach events

    /**
     * Private action used as the PendingIntent target for permission results; it must match the
     * filter registered in open.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.mpowa.powapos.android.usb.ACTION_USB_PERMISSION";
    /**
     * Same value as UsbManager.ACTION_USB_ACCESSORY_ATTACHED, but it is registered only with
     * LocalBroadcastManager, which delivers only intents sent through it within this process.
     */
    private static final String ACTION_USB_ATTACHED =
            "android.hardware.usb.action.USB_ACCESSORY_ATTACHED";


    private void connect(UsbAccessory accessory) {
        // Returning while open keeps a second grant or attach from replacing live streams.
        if (open) {
            return;
        }
        this.accessory = accessory;

        // Requires usbManager, which open sets. openAccessory yields null when the accessory
        // cannot be opened.
        descriptor = usbManager.openAccessory(this.accessory);
        if (descriptor != null) {
            FileDescriptor fd = descriptor.getFileDescriptor();
            input = new FileInputStream(fd);
            output = new FileOutputStream(fd);

            // Reader and writer post to the same handler. Only the reader runs on its own thread;
            // the writer is called synchronously from send.
            reader = new ReaderThread(input, handler);
            writer = new WriterThread(output, handler);
            reader.start();

            // open is set before notifying, so a listener that calls send or isConnected from
            // onOpened sees the link as open.
            open = true;
            notifyConnected();

        } else {
            // this is the accessory side, we
            // couldn't open a file descriptor
            Log.d(TAG, "File descriptor failed to open");
            onOpenFailed();

        }
    }

    private void onReaderError() {

    }

    private void onWriterError() {
    }

    private void onOpenFailed() {
    }

    private void notifyConnected() {
        listener2.onOpened();
    }

    @Override
    public void open() {
        // Already open: this only repeats the onOpened callback.
        if ( open ) {
            listener2.onOpened();
        } else {
            if (!registered) {
                usbManager = (UsbManager) context5.getSystemService(Context.USB_SERVICE);
                // Without a UsbManager, open returns without any callback to the listener.
                if (null == usbManager) {
                    return;
                }
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
                context5.registerReceiver(permissionReceiver, filter);

                IntentFilter intfil= new IntentFilter( ACTION_USB_ATTACHED );
                LocalBroadcastManager.getInstance(context5).registerReceiver( permissionReceiver, intfil );

                registered = true;
            }
            // Runs on every open that is not yet connected, even when the receiver was registered
            // earlier.
            requestAccessories();
        }
    }

    private void requestAccessories() {
        UsbAccessory[] list = usbManager.getAccessoryList();
        UsbAccessory accessory = null;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                accessory = list[i];
                if (accessory != null) {
                    // Accessories with permission connect at once. Because connect returns early
                    // while open, only the first one that opens is used.
                    if (usbManager.hasPermission(list[i])) {
                        connect(accessory);
                    } else {
                        synchronized (permissionReceiver) {
                            // Request code 0 and the same action are used for every accessory, so
                            // result broadcasts are told apart only by EXTRA_ACCESSORY.
                            PendingIntent pi = PendingIntent
                                    .getBroadcast(context5, 0, new Intent(
                                            ACTION_USB_PERMISSION), 0);
                            // The answer arrives asynchronously in permissionReceiver, which calls
                            // connect if permission was granted.
                            usbManager.requestPermission(list[i], pi);
                        }
                    }
                } else {
                    Log.d(TAG,"coming accessory return null");
                }
            }
        }


    }

    private void closeStreams() {
        // Closes the descriptor first, then both streams. An IOException skips the remaining
        // closes and leaves open unchanged.
        if (descriptor != null) {
            try {
                descriptor.close();
                input.close();
                output.close();
                Log.e(TAG,"closing fd, is and os");
                open = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private void sendEndCommand(){
        if (reader != null){
            // The reader checks this flag only after its next successful read returns, so it stops
            // once some data arrives.
            reader.requestStop();
            if (reader.isAlive() && writer != null) {
                Log.e(TAG,"sending end command to mcu");
                // Fixed seven-byte frame, written only while the reader thread is still alive.
                writer.send(new byte[]{0x07,0x00,0x00,0x00,0x00,0x07,0x00});
            }
        }
    }

    private void stopWriter(){
        if (writer != null){
            writer.requestStop();
        }
    }


    @Override
    public void send(byte[] data) {
        if (!open) {
            // Before connect, or after the link has ended, send only logs and drops the data.
            Log.d(TAG, "file descriptor was not opened or Sender Thread is null");
        }else {
            writer.send(data);
        }
    }

    @Override
    public void close() {


        // Unregisters from both the context and LocalBroadcastManager, mirroring open, and then
        // asks the reader to stop. The streams are closed later, when the handler receives the
        // reader's end code.
        if (registered) {
            context5.unregisterReceiver(permissionReceiver);
            registered = false;

            LocalBroadcastManager.getInstance(context5).unregisterReceiver( permissionReceiver );
        }
        sendEndCommand();
    }

    @Override
    public boolean isConnected() {
        return open;
    }
}
