package com.printer.escpos;

import android.content.Context;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants.FtdiPort;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants.UsbPort;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;

/**
 * Passes frames of the hub's USB-COM and FTDI ports on to the listeners.
 */
class IoController {
    private final Transport connection;
    private final Context context;

    public IoController(Transport connection, Context context) {
        this.connection = connection;
        this.context = context;
    }

    /**
     * True for the device codes of the USB-COM and FTDI ports.
     */
    public boolean accepts(byte code) {
        return UsbPort.fromCode(code) != null || FtdiPort.fromCode(code) != null;
    }

    /**
     * Hands a port's payload to onUsbData or onFtdiData; frames of other devices are ignored.
     */
    public void onFrame(byte[] data) {
        byte code = data[2];
        byte[] payload = Command.stripHeader(data);
        UsbPort usbPort = UsbPort.fromCode(code);
        FtdiPort ftdiPort = FtdiPort.fromCode(code);
        if (usbPort != null) {
            ListenerBroadcaster.getInstance().onUsbData(usbPort, payload);
        } else if (ftdiPort != null) {
            ListenerBroadcaster.getInstance().onFtdiData(ftdiPort, payload);
        }
    }

    /**
     * A port reported by the MCU as opened.
     */
    public void onPortChange(UsbPort port) {
        ListenerBroadcaster.getInstance().onUsbPort(port);
    }
}
