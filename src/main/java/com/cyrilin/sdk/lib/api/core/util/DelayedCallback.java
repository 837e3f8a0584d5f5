/*
 * Runs a listener's onTimeout on the main thread after a delay unless cancel comes first. schedule
 * posts the shared task; cancel removes it, reports onCancel once and clears the listener so later
 * calls reach none.
 */
package com.cyrilin.sdk.lib.api.core.util;

import android.os.Handler;
import android.os.Looper;

public class DelayedCallback {
    public interface Listener {
        public void onTimeout();
        public void onCancel();
    }
    int delayMillis = 0;
    int unusedCount = 0;
    String message;
    Listener listener;
    Handler handler;
    Runnable timeoutTask;

    public DelayedCallback( int delayMillis, String message, Listener listener ) {
        this.delayMillis = delayMillis;
        this.listener = listener;
        this.unusedCount = unusedCount;
        this.message = message;
        handler = new Handler( Looper.getMainLooper() );
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (DelayedCallback.this.listener != null) {
                    DelayedCallback.this.listener.onTimeout();
                }
            }
        };
    }

    public void cancel() {
        handler.removeCallbacks( timeoutTask );
        if( listener != null ) {
            listener.onCancel();
            listener = null;
        }
    }

    public void schedule() {
        // A delay of zero or less never posts, so onTimeout never fires; otherwise each call posts
        // the same task again, and removeCallbacks in cancel drops every pending copy.
        if( delayMillis > 0 ) {
            handler.postDelayed( timeoutTask, delayMillis );
        }
    }
}
