/*
 * Device-side contract implemented by BluetoothScanner: list candidate devices, select one to
 * connect to, and play a beep pattern.
 */
package com.e.a.a.a.b.listener;

import com.cyrilin.sdk.lib.api.core.connection.DeviceConnection;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;

import java.util.List;

public interface DataListener extends Message2 {

    void selectDevice(DeviceConnection device);

    void beep(PrinterConstants.BeepPattern pattern);

    List<DeviceConnection> getDevices();

}
