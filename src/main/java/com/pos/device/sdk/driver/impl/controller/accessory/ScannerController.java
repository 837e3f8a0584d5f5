package com.pos.device.sdk.driver.impl.controller.accessory;

import android.content.Context;

import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;

/**
 * Handles the frames of a scanner attached to the hub (the SCANNER_* devices).
 */
public class ScannerController {
    private static final String TAG = "ScannerController";
    private final Transport connection;
    private final Context context;

    public ScannerController(Transport connection, Context context) {
        this.connection = connection;
        this.context = context;
    }

    public boolean handles(Packet.Device device) {
        return Packet.Device.SCANNER_MCU.equals(device) || Packet.Device.SCANNER_SSI.equals(device)
                || Packet.Device.SCANNER_BARCODE.equals(device);
    }

    /**
     * Passes the payload of a scanner frame to the listeners.
     */
    public void dispatch(Packet.Device device, byte[] frame) {
        ListenerBroadcaster.getInstance().onBytes(Command.stripHeader(frame));
    }

    /** The MCU reports the scanner attached. */
    public void notifyOpened(Packet.Device device) {
        Logger.getInstance().info(TAG, device.name() + " opened");
        ListenerBroadcaster.getInstance().onReady();
    }

    /** The MCU reports the scanner detached. */
    public void process(Packet.Device device) {
        Logger.getInstance().info(TAG, device.name() + " closed");
        ListenerBroadcaster.getInstance().onStop();
    }

    public void stop() {
    }
}
