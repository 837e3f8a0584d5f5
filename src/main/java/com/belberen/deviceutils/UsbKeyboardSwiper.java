/*
 * Models a card swiper that appears to the system as a USB keyboard, with no channel this class
 * reads or writes. Its name and address are the same fixed string, and connect only sets the flag
 * and tells the listener. Printing, listening control and state reset do nothing, and the
 * capability methods return fixed values.
 */
package com.belberen.deviceutils;

import android.content.Context;

public class UsbKeyboardSwiper extends PeripheralDevice
{
    /**
     * Not read anywhere in this class.
     */
    public final String managerName = "USBKeyboardEmulationManager";

    public UsbKeyboardSwiper(final Context context, final PeripheralListener listener, final int printerWidth)
    {
        // Both identity fields hold the same literal.
        bluetoothName = "Generic USB Swiper";
        address = "Generic USB Swiper";
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getModelCode()
    {
        return 6;
    }

    @Override
    public int getDeviceType()
    {
        return 15;
    }

    @Override
    public int getBufferSize()
    {
        return 0;
    }

    @Override
    protected boolean canListen()
    {
        // Reports true without reading anything.
        return true;
    }

    @Override
    public boolean supportsLog()
    {
        return true;
    }

    @Override
    public boolean supportsReconnect()
    {
        return false;
    }

    @Override
    public synchronized void onStreamsReady()
    {
    }

    @Override
    protected synchronized boolean resumeListening()
    {
        // Returns true, where the scanner class returns false.
        return true;
    }

    @Override
    public String getDeviceInfo()
    {
        return "1";
    }

    @Override
    public void startListening()
    {

    }

    @Override
    public void stopListening()
    {

    }

    @Override
    public synchronized void printLine(String line)
    {
        // printing is not supported
    }

    @Override
    protected void resetState()
    {

    }

    @Override
    public void printImage(byte[] bitmapBytes, int width, int height)
    {
        // printing is not supported
    }

    @Override
    public void printBarcode(String message)
    {
        // printing is not supported
    }

    @Override
    public String getDeviceId()
    {
        return "1";
    }

    @Override
    public boolean connect()
    {
        connected = true;
        // The listener must be non-null, or this throws before connected is returned.
        listener.onConnectionChanged(this, connected);
        return connected;
    }

    @Override
    public void disconnect()
    {
        // No listener call is made on disconnect.
        connected = false;
    }
}
