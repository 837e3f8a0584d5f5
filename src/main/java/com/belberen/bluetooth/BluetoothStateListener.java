/*
 * Callback for when the Bluetooth adapter settles into on or off.
 */
package com.belberen.bluetooth;

public interface BluetoothStateListener {
    public void onBluetoothStateChanged();
}
