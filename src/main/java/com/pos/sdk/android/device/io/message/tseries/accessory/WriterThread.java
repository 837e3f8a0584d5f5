/*
 * Writes commands to the accessory output stream and reports closure or failure to a handler. send
 * takes the queue lock, enqueues the bytes and immediately writes the head of the queue on the
 * calling thread. If that write fails, send sets stopRequested, posts what 0 and releases its
 * references. run holds a polling state machine that moves from IDLE to COMMAND_AVAILABLE when the
 * queue is non-empty, writes, and on a write failure posts what 1 and returns.
 */
package com.pos.sdk.android.device.io.message.tseries.accessory;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.e.a.a.a.a.core.Logger;
import com.pos.sdk.android.device.io.message.tseries.ByteQueue;

import java.io.FileOutputStream;

public class WriterThread extends Thread {
    private String TAG = "Alex at PowaUsbDeviceSenderThread";

    public enum WriterState {
        IDLE,
        COMMAND_AVAILABLE,
        ERROR
    }

    WriterState state;
    FileOutputStream output;
    Handler handler;
    ByteQueue commandQueue;
    /**
     * volatile because send and requestStop may run on threads other than the one that reads these
     * flags.
     */
    volatile boolean running, stopRequested= false, closed= false, ready= false;
    /**
     * Holds the most recently dequeued bytes, including after a failed write.
     */
    byte[] lastCommand;


    public WriterThread(FileOutputStream output, Handler handler) {
        this.output = output;
        this.handler = handler;
        this.commandQueue = new ByteQueue();
        this.state= WriterState.IDLE;
    }

    private void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    /**
     * Called with 0 for closed and 1 for error; delivery happens on the handler's thread.
     */
    private void notify(int message_id) {
        Message msg = handler.obtainMessage();
        msg.what = message_id;
        msg.sendToTarget();
    }

    private boolean writeCommand() {
        boolean status = true;
        // send and run already hold this lock; Java monitors are reentrant, so the same thread
        // takes it again here.
        synchronized (commandQueue){
            try {
                // On an empty queue, dequeue returns null, and writing null throws, which is
                // reported as a failure.
                lastCommand = commandQueue.dequeue();
                output.write( lastCommand );
            } catch (Exception e) {
                status = false;
                e.printStackTrace();
                Logger.getInstance().error( TAG,"writing to mcu failed, exception thrown." );
            } 
        }
        return status;
    }

    private void cleanup() {
        this.notify( 0 ); // writer closed
        output = null;
        handler = null;
        commandQueue = null;
        lastCommand = null;
        Logger.getInstance().info(TAG, "Closing Sender Thread");
    }

    public void requestStop() {
        stopRequested = true;
        // Only sets the flag: the run loop is never started, and the connection has closed its
        // streams before it asks to stop. After this send() is turned away by the stopRequested check.
    }

    public void send(byte[] outgoing) {
        // Checked without the lock. Once stopRequested is set, every later send is dropped without
        // notice.
        if (!stopRequested ) {
            synchronized (commandQueue) {
                commandQueue.enqueue(outgoing);
                if (writeCommand()) {
                    Logger.getInstance().info(TAG,"Sending Data Success");
                } else {
                    Logger.getInstance().error(TAG,"Leaving Writing Thread because an exception was thrown");
                    // cleanup nulls commandQueue, so later sends depend on stopRequested being set
                    // first to skip the synchronized block.
                    stopRequested = true;
                    this.cleanup();
                }
            }
        }
    }

    @Override
    public void run() {
        super.run();
        running = true;

        while (running) {
            if(this.state== WriterState.COMMAND_AVAILABLE) {
                if (writeCommand()) {
                    Log.d(TAG,"Sending Data Success");
                    state = WriterState.IDLE;
                } else {
                    state = WriterState.ERROR;
                }
            } else if(this.state== WriterState.IDLE) {
                // A stop request is honoured only while idle, so a command already taken from the
                // queue is written first.
                if (this.stopRequested) {
                    running= false;
                } else {
                    synchronized (commandQueue){
                        if (!commandQueue.isEmpty()) {
                            state = WriterState.COMMAND_AVAILABLE;
                        }
                    }
                }
            } else if (this.state== WriterState.ERROR) {
                Log.v(TAG,"Leaving Writing Thread because an exception was thrown");
                this.notify( 1 ); // writer error
                // The error path returns without cleanup, so the stream and handler references
                // stay set.
                return;
            }

            // A 2 ms sleep on every pass sets how often the queue is polled.
            pause( 2 );
        }

        this.cleanup();
    }


}
