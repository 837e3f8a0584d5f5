package com.f.bluetooth;

import android.content.Context;

import java.util.Locale;

/**
 * A printer port: "BT:", "TCP:" or "USB:" (also "USBVEN:", "USBPRN:") followed by the address.
 * openPort picks the port class by the prefix of the name.
 */
public abstract class PrinterBase {
    private String portName = "";

    public static synchronized PrinterBase openPort(String portName, String settings, int timeout, Context context) throws PrinterException {
        String lower = portName.toLowerCase(Locale.ENGLISH);
        PrinterBase port;
        if (lower.startsWith("bt:")) {
            port = new BluetoothPrinter(portName, settings, timeout);
        } else if (lower.startsWith("tcp:")) {
            port = new NetworkPrinter(portName, settings, timeout);
        } else if (UsbPrinter.isUsbPort(portName)) {
            port = new UsbPrinter(portName, settings, timeout, context);
        } else {
            throw new PrinterException("Invalid port name.");
        }
        port.portName = portName;
        return port;
    }

    public static synchronized void releasePort(PrinterBase port) throws PrinterException {
        if (port != null) {
            port.close();
        }
    }

    public String getPortName() {
        return portName;
    }

    public abstract void write(byte[] data, int offset, int length) throws PrinterException;

    /** Returns the bytes already received, 0 when none. */
    public abstract int read(byte[] data, int offset, int length) throws PrinterException;

    protected abstract void close() throws PrinterException;

    public abstract PrinterStatus getStatus() throws PrinterException;

    /** Ends a print job and waits until the printer reports it printed. */
    public abstract PrinterStatus waitForPrint() throws PrinterException;

    /** Waits until the printer has no job in progress. */
    public abstract PrinterStatus waitForIdle() throws PrinterException;

    public abstract void setReadTimeout(int readTimeout);

    /** Same as write. */
    public void writePort(byte[] data, int offset, int length) throws PrinterException {
        write(data, offset, length);
    }

    /** Same as read. */
    public int readPort(byte[] data, int offset, int length) throws PrinterException {
        return read(data, offset, length);
    }
}
