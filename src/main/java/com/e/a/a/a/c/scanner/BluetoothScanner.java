/*
 * Connects to a paired Bluetooth scanner over an RFCOMM socket, reads its device details, and then
 * forwards barcode packets to listeners through ListenerBroadcaster. Callers run getDevices and
 * then selectDevice, which opens the connection. When the transport opens, one SSI command is
 * sent, sendAllCommands builds a queue of MCU queries, and the queries are sent one at a time,
 * each reply storing a value in deviceInfo and triggering the next. While the state is CONNECTING,
 * incoming bytes go to the query in flight; once the queue drains, the state becomes CONNECTED and
 * bytes are framed into packets. Errors, timeouts, closes and stop all go through resetConnection.
 */
package com.e.a.a.a.c.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.e.a.a.a.a.core.ConnectionStates;
import com.e.a.a.a.a.core.Listener;
import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.ScannerException;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Connection;
import com.e.a.a.a.a.message.McuCommandBase;
import com.e.a.a.a.a.message.Packet;
import com.cyrilin.sdk.lib.api.core.connection.DeviceConnection;
import com.cyrilin.sdk.lib.api.core.util.ByteArrays;
import com.cyrilin.sdk.lib.api.core.util.ByteUtils;
import com.cyrilin.sdk.lib.api.core.util.DelayedCallback;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;
import com.e.a.a.a.b.listener.DataListener;
import com.e.a.a.a.b.model.PrinterInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothScanner implements Listener, DataListener {
    private static String TAG = "AcmeS10Scanner";
    /**
     * Must hold a valid UUID string before selectDevice, because connectDevice parses it for the
     * socket and reports ERROR if parsing fails.
     */
    public String serviceUuid = "";
    private Context context;
    /**
     * Built fresh by getDevices, and selectDevice accepts only members of this list.
     */
    private List<DeviceConnection> devices;
    private DeviceConnection selectedDevice;
    private BluetoothAdapter bluetoothAdapter;
    private Connection connection;
    private byte[] buffer = new byte[0];
    private PrinterInfo deviceInfo;
    /**
     * Position of the next query in commandQueue; both resetConnection and sendAllCommands reset
     * it to 0.
     */
    private int commandIndex;
    private List<McuCommandBase> commandQueue;
    private McuCommandBase currentCommand;
    private DelayedCallback sendTimer;
    private ScanCallback scanCallback;
    private Transport.Listener connectionListener = new Transport.Listener() {

        @Override
        public void onOpened() {
            setState(ConnectionStates.State.CONNECTING);

            // One SSI command goes out first, then the thread waits 1000 ms before the MCU queries
            // start. sendAllCommands must run before sendNextCommand because it creates the queue
            // that sendNextCommand reads.
            new ScannerSsiCommand(connection).send();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendAllCommands();
            sendNextCommand();
        }

        @Override
        public void onError(Transport.ErrorCode failure) {
            // A transport error ends the attempt: the state goes to DISCONNECTED and listeners get
            // ERROR.
            resetConnection();
            ListenerBroadcaster.getInstance().onCommandResult(PrinterConstants.CommandResult.ERROR);
        }

        @Override
        public void onData(byte[] bytes) {
            if ((selectedDevice != null)) {
                if (selectedDevice.getState().equals(ConnectionStates.State.CONNECTED)) {
                    // Each read is appended and the buffer is re-parsed from its start, so a
                    // packet split over several reads is rebuilt before use.
                    buffer = ByteArrays.concat(buffer, bytes);

                    Packet packet = new Packet(buffer);
                    // A declared length below 5 discards the buffer and starts over.
                    if (packet.getLength() < 5) {
                        buffer = new byte[0];
                    } else if (buffer.length < packet.getLength()) {
                        // The rest of the packet comes with the next read.
                        Logger.getInstance().log(TAG, "Uncompleted data.");
                    } else {
                        // Bytes past the declared length are dropped rather than kept for the next
                        // packet.
                        if (buffer.length > packet.getLength())
                            buffer = Arrays.copyOf(buffer, packet.getLength());
                        // Only packets from the barcode device are used; anything else is logged
                        // and discarded.
                        if (!packet.getDevice().equals(Packet.Device.SCANNER_BARCODE)) {
                            Logger.getInstance().log(TAG, "Wrong package.");
                            buffer = new byte[0];
                        } else {

                            byte[] payload = Command.unwrap(buffer);

                            boolean is2Byte = false;

                            // A payload framed like the scanner's own SSI messages is kept back
                            // from listeners: a length byte first, then a two-byte checksum after
                            // that many bytes. For example, a 9-byte payload with payload[0]=7
                            // compares bytes 7 and 8 with the checksum of bytes 0 to 6.
                            if (payload.length >= 6) {
                                // the length byte is read as unsigned
                                int offset = payload[0];
                                if (offset < 0)
                                    offset += 256;

                                if (payload.length >= offset + 2
                                        && ((payload[offset] << 8) | (payload[offset + 1] & 0xff)) == ByteUtils.twosComplementChecksum(Arrays.copyOfRange(payload, 0, offset))) {
                                    // 2-byte checksum is present, and it's valid
                                    is2Byte = true;
                                }

                            }
                            // Any other payload is scan data and is broadcast both raw and as
                            // UTF-8 text.
                            if (is2Byte == false) {
                                ListenerBroadcaster.getInstance().onBytes(payload);
                                String result = new String(payload, StandardCharsets.UTF_8);
                                ListenerBroadcaster.getInstance().onText(result);

                                buffer = new byte[0];
                            } else if (payload[1] == -58 && payload[1] == -58 && payload[4] == -1 && payload[5] == -118) {
                                // we told the scanner to go to auto sleep
                            }
                            // The packet is handled; the next read starts a new one.
                            buffer = new byte[0];
                        }
                    }
                } else if (selectedDevice.getState().equals(ConnectionStates.State.CONNECTING)) {
                    // While CONNECTING, raw reads go straight to the MCU query in flight, which
                    // parses them itself.
                    currentCommand.receive(bytes);
                }
            }
        }

        @Override
        public void onClosed() {
            // A closed transport resets state just as an error does, but sends no ERROR result.
            resetConnection();
        }
    };
    private McuCommandBase.Listener commandListener = new McuCommandBase.Listener() {

        @Override
        public void onResponse(McuCommandBase command, byte[] data, Object result) {
            // Each reply is stored in deviceInfo under the query's name, and then the next query
            // goes out.
            McuCommand cmd = (McuCommand) command;
            deviceInfo.setFieldValue(cmd.getName(), result);
            sendNextCommand();
        }
    };

    public BluetoothScanner(Context context) {
        this.context = context;
        this.deviceInfo = new PrinterInfo();
        scanCallback = null;
    }

    private void setState(ConnectionStates.State state) {
        // This does nothing without a selected device. Listeners hear onStateChanged only when the
        // state actually differs, so repeated CONNECTING calls raise a single event.
        if (selectedDevice != null) {
            boolean changed = !state.equals(selectedDevice.getState());
            selectedDevice.setState(state);
            if (changed)
                ListenerBroadcaster.getInstance().onStateChanged(state);
        }
    }

    private void connectDevice(DeviceConnection device) {
        setState(ConnectionStates.State.CONNECTING);

        BluetoothDevice bdevice = (BluetoothDevice) device.getTag();
        try {
            // Any previous connection is closed first, and deviceInfo restarts holding only the
            // new device's name.
            if (connection != null)
                connection.disconnect();
            deviceInfo = new PrinterInfo();
            deviceInfo.deviceName = bdevice.getName();

            // Opens an insecure RFCOMM socket for serviceUuid; later events arrive through
            // connectionListener.
            connection = new Connection(context, bdevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(serviceUuid)), connectionListener);
            connection.connect();
        } catch (Exception e) {
            // Any exception during setup resets state, closes a partly made connection and reports
            // ERROR.
            resetConnection();
            if (connection != null)
                connection.disconnect();
            Logger.getInstance().log(TAG, e.getMessage());
            ListenerBroadcaster.getInstance().onCommandResult(PrinterConstants.CommandResult.ERROR);
        }
    }

    private void resetConnection() {
        // Shared cleanup for errors, timeouts, closes and stop; it does not close the transport
        // itself.
        buffer = new byte[0];
        setState(ConnectionStates.State.DISCONNECTED);
        deviceInfo = new PrinterInfo();
        commandIndex = 0;
    }

    @Override
    public void start() {

    }

    private void sendNextCommand() {
        // Cancelling first keeps an earlier query's timeout from firing after its reply has
        // arrived.
        if (sendTimer != null)
            sendTimer.cancel();

        // With 11 queries, the 11th reply makes commandIndex 11 and lands here: auto-sleep is sent
        // as off, the state becomes CONNECTED and listeners get SUCCESSFUL.
        if (commandIndex >= commandQueue.size()) {
            setAutoSleep(false);
            setState(ConnectionStates.State.CONNECTED);
            ListenerBroadcaster.getInstance().onCommandResult(PrinterConstants.CommandResult.SUCCESSFUL);
        } else {
            String loadingMsg = "sendNextLoadingMessage";
            // If no reply comes before this timer runs out (delay argument 1000), the attempt is
            // abandoned and listeners get ERROR.
            sendTimer = new DelayedCallback(1000, loadingMsg, new DelayedCallback.Listener() {

                @Override
                public void onCancel() {
                }

                @Override
                public void onTimeout() {
                    resetConnection();
                    ListenerBroadcaster.getInstance().onCommandResult(PrinterConstants.CommandResult.ERROR);

                }
            });
            // The timer is started and commandIndex is advanced before send, so a reply handled at
            // once already finds the next index and a timer to cancel.
            sendTimer.schedule();
            currentCommand = commandQueue.get(commandIndex);
            commandIndex++;
            currentCommand.send();
        }
    }

    @Override
    public void selectDevice(DeviceConnection device) {
        // getDevices must run first, and the device must be an element of the list it returned.
        if (devices == null)
            throw new ScannerException(TAG, "getAvailableScanners method has to be called first.");
        if (!devices.contains(device))
            throw new ScannerException(TAG, "The device to select does not exist in the devices list.");
        selectedDevice = device;
        connectDevice(selectedDevice);
    }

    @Override
    public void beep(PrinterConstants.BeepPattern pattern) {
        new SsiCommand(connection, pattern).send();
    }

    public void setAutoSleep(boolean isOn) {
        new AutoSleepCommand(connection, isOn).send();
    }

    @Override
    public void stop() {
        // The device list is also cleared, so any later selectDevice throws until getDevices runs
        // again.
        resetConnection();
        if (connection != null)
            connection.disconnect();
        if (devices != null)
            devices.clear();
        selectedDevice = null;
    }

    @Override
    public List<DeviceConnection> getDevices() {
        // Rebuilt on every call; with no Bluetooth adapter the list comes back empty.
        devices = new ArrayList<>();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return devices;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            int i = 0;
            for (BluetoothDevice device : pairedDevices) {
                // Only bonded devices whose name contains the marker string are listed. i counts
                // every bonded device, so the index reflects position in the bonded set; for
                // example, the third bonded device gets 2 even when the first two were skipped.
                if (device.getName() != null && device.getName().contains("AcmeTerminal")) {
                    DeviceConnection connection = new DeviceConnection(device.getName(), device.getAddress(), i, device);
                    devices.add(connection);
                }
                i += 1;
            }
        }
        return devices;
    }

    protected void sendAllCommands() {
        // Starts a fresh queue of 11 queries. Each result is stored through
        // PrinterInfo.setFieldValue under the given name, and names with no matching declared
        // field are dropped there.
        commandIndex = 0;
        commandQueue = new ArrayList<>();
        commandQueue.add(new StringMcuCommand(connection, commandListener, "firmwareVersion", (byte) 0x00, "."));
        commandQueue.add(new StringMcuCommand(connection, commandListener, "hardwareVersion", (byte) 0x01, "."));
        commandQueue.add(new StringMcuCommand(connection, commandListener, "friendlyName", (byte) 0x14, ""));
        commandQueue.add(new StringMcuCommand(connection, commandListener, "serialNumber", (byte) 0x11, ""));
        commandQueue.add(new StringMcuCommand(connection, commandListener, "modelNumber", (byte) 0x12, ""));
        commandQueue.add(new StringMcuCommand(connection, commandListener, "manufacturingDate", (byte) 0x13, ""));
        commandQueue.add(new IntegerMcuCommand(connection, commandListener, "fullChargeThreshold", (byte) 0x15));
        commandQueue.add(new IntegerMcuCommand(connection, commandListener, "lowBatteryThreshold", (byte) 0x16));
        commandQueue.add(new IntegerMcuCommand(connection, commandListener, "cutOffThreshold", (byte) 0x17));
        commandQueue.add(new IntegerMcuCommand(connection, commandListener, "autoSleepTime", (byte) 0x18));
        commandQueue.add(new StringMcuCommand(connection, commandListener, "macAddress", (byte) 0x19, ""));
    }
}
