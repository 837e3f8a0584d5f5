/*
 * Background loop that reads the accessory input stream into a 256-byte buffer and posts each
 * non-empty read to the handler as a fresh array with what 2. A read error or end of stream moves
 * the loop to ERROR, which posts what 5 and ends the thread without cleanup. A stop request takes
 * effect only after a successful read; the thread then posts what 4 and drops its references.
 */
package com.pos.sdk.android.device.io.message.tseries.accessory;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

public class ReaderThread extends Thread {
    private String TAG = "Alex at PowaUsbDeviceReaderThread";
    private FileInputStream input;
    private Handler handler;
    /**
     * Reused for every read; each posted chunk is a copy, so the handler may keep it.
     */
    private byte[] buffer = new byte[256];
    private ReaderState state;
    private boolean running = false;
    /**
     * volatile because requestStop is called from a different thread than the run loop.
     */
    private volatile boolean stopRequested = false;

    private enum ReaderState {
        WAITING_RESPONSE,
        ERROR
    }

    public ReaderThread(FileInputStream input , Handler handler) {
        this.input = input;
        this.handler = handler;
        this.state = ReaderState.WAITING_RESPONSE;
    }

    private void postChunk( byte[] data, int what) {

        // obtainMessage binds the message to this handler, so sendToTarget delivers it on the
        // handler's thread.
        Message msg = handler.obtainMessage();

        if (data != null) {
            msg.what = what;
            msg.obj = data;
            msg.sendToTarget();
        } else {
            msg.what = what;
            msg.sendToTarget();
        }
    }

    private boolean readChunk() {
        int ret;
        boolean status = true;

        try {
            // Blocks until data arrives; a negative result means end of stream.
            ret = input.read(buffer);

            if (ret > 0) {
                byte[] to_post = new byte[ret];
                System.arraycopy(buffer, 0, to_post, 0, ret);
                postChunk(to_post, 2); // chunk received
                Log.v(TAG,"Reading " + ret + " byte from Input buffer");
            } else if( ret < 0) {
                Log.v(TAG,"ret=" + ret + ", Input buffer end reached");
                return false;
            } else {
                // A zero-byte read counts as success, and the loop reads again.
                Log.v(TAG,"Read 0 byte from Input buffer");
            }
        } catch (ClosedByInterruptException closedByInterruptException) {
            closedByInterruptException.printStackTrace();
            status = false;
        } catch (IOException e) {
            e.printStackTrace();
            status = false;
        } catch ( Exception e){
            e.printStackTrace();
            status = false;
        }
        return status;

    }

    private void cleanup() {
        Log.d( TAG, "closing Reader Thread");
        this.postChunk(null, 4); // reader closed
        input = null;
        handler = null;
    }

    public void requestStop() {
        Log.d(TAG,"trying to close Reader Thread");
        stopRequested = true;
    }

    @Override
    public void run() {
        super.run();
        running = true;

        while (running) {
            if (state == ReaderState.WAITING_RESPONSE) {
                boolean ret = readChunk();

                if(ret) {
                    // The stop flag is checked only here, so a thread blocked in read keeps
                    // running until data arrives or the read fails.
                    if (stopRequested) {
                        running = false;
                    }
                } else {
                    state = ReaderState.ERROR;
                }

            } else if(state == ReaderState.ERROR) {
                Log.v(TAG, "Leaving Reader Thread because an exception was thrown");
                // This path returns before cleanup, so only code 5 is posted, never code 4.
                this.postChunk(null, 5); // reader error
                return;
            }
        }
        cleanup();
    }

}
