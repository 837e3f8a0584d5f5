/*
 * Android broadcast receiver that, on an adapter state-change broadcast, reads the current state
 * from the default adapter. It notifies at most one listener, and only once the state is fully on
 * or fully off. The secondary listener takes precedence over the primary. Any exception during
 * handling is logged and reported through Session.logUser instead of leaving onReceive.
 */
package com.belberen.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belberen.utils.Session;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private BluetoothStateListener primaryListener = null;
    private BluetoothStateListener secondaryListener = null;

    public void setPrimaryListener(BluetoothStateListener listener) {
        this.primaryListener = listener;
    }
    public void setSecondaryListener(BluetoothStateListener listener) {
        this.secondaryListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) )
            {
                // The state is read from the adapter rather than from the intent, and the
                // transitional turning-on and turning-off states fall through with no
                // notification.
                final int state = BluetoothAdapter.getDefaultAdapter().getState();
                if ( state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF )
                {
                    // When both listeners are set, only the secondary one hears the change; the
                    // primary is used only while no secondary is set.
                    if ( secondaryListener != null ) {
                        secondaryListener.onBluetoothStateChanged();
                    }
                    else if ( primaryListener != null ) {
                        primaryListener.onBluetoothStateChanged();
                    }
                }
            }
        } catch ( Exception ex ) {
            // This also covers getDefaultAdapter returning null on hardware without Bluetooth,
            // which would otherwise throw from onReceive.
            Log.e( "BluetoothReceiver", "onReceive exception" );
            ex.printStackTrace();
            Session.logUser( context, ex.toString() );
        }
    }
}
