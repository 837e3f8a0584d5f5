/*
 * Stands for a USB keyboard-emulation card reader that needs no handshake or stream. connect only
 * marks it connected and informs the listener. The listening, printing and reset methods do
 * nothing, and none of them read card data. The display name and address both come from the same
 * string resource.
 */
package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.cashregister.R;

public class MagTekEncryptedKeyboardDevice extends PeripheralDevice {

    public final String deviceName = "MagTekEncryptedUSBKeyboardEmulationManager";
    
    public MagTekEncryptedKeyboardDevice(Context context, PeripheralListener listener, int maxBatteryValue) {
        super();
        this.bluetoothName = context.getResources().getString(R.string.MagTekUSBEncryptedKeyboardEMU);
        this.address = context.getResources().getString(R.string.MagTekUSBEncryptedKeyboardEMU);
        this.listener = listener;        
        this.context = context;        
    }

    @Override
    public synchronized void printLine(String line) {
    }

    @Override
    protected synchronized boolean resumeListening() {
        return true;
    }
    
    @Override
    public synchronized void onStreamsReady() {

    }
    
    @Override
    protected void resetState() {
    }

    @Override
    public void printBarcode(String barcodeData) {
    }

    @Override
    protected boolean canListen() {
        // Returns true without reading anything.
        return true;
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public int getDeviceType() {
        return 27;
    }

    @Override
    public int getModelCode() {
        return 6;
    }

    @Override
    public boolean supportsLog() {
        return true;
    }

    @Override
    public String getDeviceInfo() {
        return "2";
    }

    @Override
    public String getDeviceId() {
        return "1";
    }

    @Override
    public boolean connect() {
        // Always succeeds; listener must not be null.
        connected = true;
        listener.onConnectionChanged(this, true);
        return true;
    }

    @Override
    public void startListening() {
    }

    @Override
    public void stopListening() {
    }

    @Override
    public void disconnect() {
        // Only clears the flag; unlike connect, the listener is not told.
        connected = false;
    }

    @Override
    public void printImage(byte[] imageData, int pageMode, int footMarkOption) {    
    }    

    @Override
    public boolean supportsReconnect() {
        return false;
    }

}
