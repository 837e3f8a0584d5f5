package com.f.bluetooth;

/**
 * One printer found by a port search.
 */
public class PrinterDevice {
    private final String portName;
    private final String macAddress;
    private final String modelName;
    private final String usbSerialNumber;

    public PrinterDevice(String portName, String macAddress, String modelName, String usbSerialNumber) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
        this.usbSerialNumber = usbSerialNumber;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUsbSerialNumber() {
        return usbSerialNumber;
    }
}
