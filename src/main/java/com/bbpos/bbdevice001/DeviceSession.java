/*
 * Holds a device session's context, callback and integer state, with a handler bound to the main
 * looper. When a static shared manager has been set, it builds a new listener and registers it
 * with that manager.
 */
package com.bbpos.bbdevice001;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DeviceSession {
   private static final String CLASS_NAME = DeviceSession.class.getName();

   protected static SharedManager sharedManager;
   protected static Listener listener;

   private Callback callback;
   private Context context;
   private Handler handler = new Handler(Looper.getMainLooper());
   private int state;

   public interface Callback {

   }

   public DeviceSession(Context context, Callback callback) {
      this.context = context;
      this.callback = callback;
      // Each new session overwrites the static listener shared by all sessions. With a null
      // manager, nothing is registered.
      if (sharedManager != null) {
         listener = new Listener();
         sharedManager.setListener(listener);
      }

      setState(0);
   }

   private synchronized void setState(int state) {
      this.state = state;
   }

   private class Listener implements Customer {

   }
}
