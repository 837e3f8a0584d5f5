package com.e.a.a.a;

import android.content.Context;

import com.cyrilin.sdk.lib.api.core.connection.DeviceConnection;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.a.core.ConnectionStates;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;
import com.e.a.a.a.b.dispatch.TaggedListener;
import com.e.a.a.a.b.listener.Clearable;
import com.e.a.a.a.b.listener.DataListener;
import com.e.a.a.a.b.listener.PrinterListener;
import com.e.a.a.a.c.scanner.BluetoothScanner;
import com.printer.escpos.DeviceController;

import java.util.List;

/**
 * The base manager: holds the printer unit (a DeviceController on the base's USB link) and the
 * Bluetooth terminal scanner. Their events reach the listener given here through
 * ListenerBroadcaster; printer init ends in onCommandDone, scanner init in onCommandResult.
 */
public class a_2 {
    /** Serial port profile, the service the terminal scanner offers. */
    static final String SERIAL_PORT_PROFILE = "00001101-0000-1000-8000-00805F9B34FB";

    private TaggedListener listener;
    private DeviceController printer;
    private BluetoothScanner scanner;
    private DeviceConnection selectedScanner;

    /**
     * Beeps only while the selected scanner is connected; a printer coming up alone beeps nothing.
     */
    private DataListener scannerUnit = new DataListener() {
        @Override
        public void selectDevice(DeviceConnection device) {
            a(device);
        }

        @Override
        public void beep(PrinterConstants.BeepPattern pattern) {
            if (scanner != null && selectedScanner != null
                    && ConnectionStates.State.CONNECTED.equals(selectedScanner.getState())) {
                scanner.beep(pattern);
            }
        }

        @Override
        public List<DeviceConnection> getDevices() {
            return f();
        }
    };

    public a_2(Context context, TaggedListener listener) {
        this.listener = listener;
        ListenerBroadcaster.getInstance().add(listener);
    }

    /** Adds the printer unit and opens its connection. */
    public void a(DeviceController printer) {
        this.printer = printer;
        printer.connect();
    }

    /** Adds the scanner unit; it connects once a device is selected. */
    public void a(BluetoothScanner scanner) {
        this.scanner = scanner;
        scanner.serviceUuid = SERIAL_PORT_PROFILE;
    }

    /** The paired terminal scanners. */
    public List<DeviceConnection> f() {
        return scanner.getDevices();
    }

    /** Connects the scanner to the given device. */
    public void a(DeviceConnection device) {
        selectedScanner = device;
        scanner.selectDevice(device);
    }

    public PrinterListener b() {
        return printer;
    }

    /** Sends what the printer holds back. */
    public void c() {
        printer.flush();
    }

    public Clearable d() {
        return printer;
    }

    public DataListener e() {
        return scannerUnit;
    }

    public void a(String text) {
        printer.printText(text);
    }

    /** Closes both units and stops reporting to the listener. */
    public void a() {
        if (printer != null) {
            printer.disconnect();
            printer = null;
        }
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
        selectedScanner = null;
        ListenerBroadcaster.getInstance().remove(listener);
    }
}
