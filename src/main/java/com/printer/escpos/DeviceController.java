/*
 * Drives a serial-connected MCU device: it opens the transport, runs a chain of queries for
 * version, serial number and device id, then marks itself connected and starts printer and sensor
 * work. Incoming bytes are reassembled in the transport listener and routed by API type to the
 * printer, cash drawer, IO, scanner, sensor or HID handlers, or else to the command in flight. MCU
 * replies come back through responseListener, which starts the next query or firmware update step,
 * so each step waits on the previous reply. The state and connectionState fields gate the public
 * print and drawer calls through isReady, and a SharedPreferences flag records whether a print job
 * was running.
 */
package com.printer.escpos;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;
import com.e.a.a.a.b.listener.Clearable;
import com.e.a.a.a.b.listener.Notifiable;
import com.e.a.a.a.b.listener.PrinterListener;
import com.e.a.a.a.b.listener.Request;
import com.e.a.a.a.b.listener.Tagged;
import com.e.a.a.a.b.model.PrinterSettings;
import com.e.a.a.a.b.model.Size;
import com.e.a.a.a.a.core.Connectable;
import com.e.a.a.a.a.core.ConnectionStates;
import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.ScannerException;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;
import com.e.a.a.a.a.message.McuCommandBase;
import com.pos.sdk.android.device.io.message.tseries.TseriesDevice;
import com.cyrilin.sdk.lib.api.core.util.ByteUtils;
import com.pos.device.sdk.driver.impl.controller.accessory.ScannerController;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Controls the connected device and its peripherals.
 */
public class DeviceController implements Connectable, Clearable, Tagged, PrinterListener, Notifiable, Request {
    private static String logTag = DeviceController.class.getSimpleName();
    private static int timeoutMs = 1002;
    /**
     * Holds the version text from the McuDotHandler reply and keeps this default until that step
     * of the info chain has answered.
     */
    private String mcuVersion = "0.0.0.0";
    private String serialNumber = "";
    private String deviceId = "";
    private Context context;
    private Transport usbConnection;
    private boolean autoPrint;
    /**
     * Image that sendFirmware hands to ChunkedUploader when an update runs.
     */
    private byte[] firmwareData;
    /**
     * When true, opening the transport starts the firmware update instead of the info query chain;
     * cleared by resetConnection and when the update ends or is rejected.
     */
    private boolean updatePending;
    /**
     * Copied into ChunkedUploader.reliable, and also decides whether completion is broadcast as
     * update finished (true) or update sent (false).
     */
    private boolean fastMode;
    private boolean ready;
    /**
     * Activity state; restarting and the updating values make isReady refuse print and drawer
     * calls.
     */
    private DeviceState state;
    private EscPosPrinter printer;
    private CashDrawerManager cashDrawer;
    private HidReportHandler auxController;
    private IoController ioController;
    private ScannerController extraController;
    /**
     * Request waiting for an MCU reply; it gets frames no other branch claims and is cancelled by
     * resetConnection.
     */
    private Command currentCommand;
    /**
     * Kept so that rotation sensor frames can be passed to it after the orientation is broadcast.
     */
    private RotationSensorHandler sensorCommand;

    /**
     * Stores 1 while a print job runs and 0 when it ends, so onConnected can tell through
     * readPrintingFlag that a job never reached its end callback, even across a process restart.
     */
    private EscPosPrinter.PrinterCallback printerCallback = new EscPosPrinter.PrinterCallback() {
        @Override
        public void onJobStart() {
            SharedPreferences.Editor editor = context.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE).edit();
            editor.putInt("printingImage", 1);
            // commit blocks until the value is written, unlike apply.
            editor.commit();
        }

        @Override
        public void onJobEnd() {
            SharedPreferences.Editor editor = context.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE).edit();
            editor.putInt("printingImage", 0);
            editor.commit();
        }
    };

    private Transport.TransportListener connectionListener = new Transport.TransportListener() {
        // Bytes gathered across onData calls until a full frame, by the packet's declared length,
        // is present; reset to empty after each frame or error.
        protected byte[] buffer = new byte[0];

        @Override
        public void onOpen() {
            // A normal open starts the version, serial and device id chain; with an update pending
            // the same open goes straight to the firmware update.
            if (!updatePending) {
                state = DeviceState.loading_info;
                requestVersion();
            } else {
                startUpdate();
            }
        }

        @Override
        public void onError(Transport.TransportError error) {
            // A failed connect only resets state and reports ERROR. USB read or write failures
            // tear everything down and reconnect on a worker thread after one second, and that
            // connect rebuilds the printer, drawer and HID handlers that disconnect cleared.
            if (error.equals(Transport.TransportError.CONNECTION_FAILED)) {
                resetConnection();
                ListenerBroadcaster.getInstance().notifyResult(PrinterConstants.CommandResult.ERROR);
            } else if (error.equals(Transport.TransportError.USB_READING_FAILED) || error.equals(Transport.TransportError.USB_SENDING_FAILED)) {
                disconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try { Thread.sleep(1000); } catch (Exception ex) { /* Ignore */ }
                        connect();
                    }
                }).start();
            }
        }

        @Override
        public void onData(byte[] data) {
            try {
                // Each call appends the new chunk to the buffer. Frames whose header or data is
                // shorter than five bytes are dropped, and bytes past the declared length are cut
                // off.
                byte[] joined = Arrays.copyOf(buffer, buffer.length + data.length);
                System.arraycopy(data, 0, joined, buffer.length, data.length);
                buffer = joined;
                Packet frame = new Packet(buffer);
                if (frame.getLength() < 5) {
                    buffer = new byte[0];
                    return;
                }
                if (buffer.length < 5) {
                    buffer = new byte[0];
                    return;
                }
                // Example: a frame declaring length 12 that arrives as 8 then 6 bytes returns
                // early on the first call and keeps the 8 bytes; on the second call the 14 bytes
                // are cut to 12, and the last 2 are lost instead of starting the next frame.
                if (buffer.length > frame.getLength()) {
                    buffer = Arrays.copyOf(buffer, frame.getLength());
                }
                if (buffer.length < frame.getLength()) {
                    // incomplete frame, keep buffer
                    return;
                }
                data = buffer;
                Logger.getInstance().debug(logTag, "TSeries received: "+ ByteUtils.toHexString(data));

                // Branch order matters because only the first match handles the frame.
                // ioController is asked before the scanner, rotation sensor and MCU branches, so a
                // code it accepts never reaches them. All handlers get the reassembled, trimmed
                // frame.
                if (frame.getApiType().equals(Packet.ApiTypes.PRINTER)) {
                    // Acknowledgements go to the printer as whole frames, while DATA frames are
                    // stripped to their payload first.
                    if (frame.getPacketType().equals(Packet.PacketType.ACKNOWLEDGEMENT)) {
                        printer.onFrameAck(data);
                    } else if (frame.getPacketType().equals(Packet.PacketType.DATA)) {
                        byte[] payload = Command.getPayload(data);
                        printer.onFrameData(payload);
                    }
                }
                else if (frame.getApiType().equals(Packet.ApiTypes.CASH_DRAWER)) {
                    cashDrawer.forwardData(data);
                }
                else if (ioController.accepts(frame.getApiType().getCode())) {
                    ioController.onFrame(data);
                }
                else if (extraController.handles(frame.getApiType())) {
                    extraController.dispatch(frame.getApiType(), buffer);
                }
                else if (frame.getApiType().equals(Packet.ApiTypes.ROTATION_SENSOR)) {
                    byte[] payload = Command.getPayload(data);
                    if (payload.length > 0) {
                        // Only the first payload byte is used as the orientation code; an empty
                        // payload produces no broadcast and skips sensorCommand.
                        PrinterConstants.PrintOrientation orientation = PrinterConstants.PrintOrientation.fromCode(payload[0]);
                        ListenerBroadcaster.getInstance().notifyOrientation(orientation);
                        if (sensorCommand != null) {
                            sensorCommand.onUnhandled(buffer);
                        }
                    }
                }
                else if (frame.getApiType().equals(Packet.ApiTypes.MCU)) {
                    byte[] payload = Command.getPayload(data);
                    boolean isHandled = false;
                    if (payload.length > 0) {
                        // A first payload byte of 0x08 goes to the opened-type handlers and 0x09
                        // to the closed-type handlers. The frame byte at index 6 names the source,
                        // which is checked as cash drawer, then as a scanner type, then as a USB
                        // port, and an unknown port code gives null and is skipped.
                        if (payload[0] == (byte)0x08) {
                            Packet.Device sourceType = Packet.ApiTypes.fromCode(data[6]);
                            if (sourceType.equals(Packet.ApiTypes.CASH_DRAWER)) {
                                ListenerBroadcaster.getInstance().notifyDrawerOpened();
                            } else if (extraController.handles(sourceType)) {
                                extraController.notifyOpened(sourceType);
                            } else {
                                PrinterConstants.UsbPort port = PrinterConstants.UsbPort.fromCode(data[6]);
                                if (port != null) {
                                    ioController.onPortChange(port);
                                }
                            }
                            isHandled = true;
                        } else if (payload[0] == (byte)0x09) {
                            Packet.Device sourceType = Packet.ApiTypes.fromCode(data[6]);
                            if (sourceType.equals(Packet.ApiTypes.CASH_DRAWER)) {
                                ListenerBroadcaster.getInstance().notifyDrawerClosed();
                            } else if (extraController.handles(sourceType)) {
                                extraController.process(sourceType);
                            } else {
                                PrinterConstants.UsbPort port = PrinterConstants.UsbPort.fromCode(data[6]);
                                if (port != null) {
                                    ListenerBroadcaster.getInstance().notifyUsbPort(port);
                                }
                            }
                            isHandled = true;
                        }
                    }
                    // Any other MCU frame is offered to both the command in flight and the IO
                    // controller, so both may react to the same reply.
                    if (!isHandled) {
                        if (currentCommand != null) {
                            currentCommand.onUnhandled(buffer);
                        }
                        ioController.onFrame(data);
                    }
                }
                else if (auxController.isHidSource(frame.getApiType())) {
                    byte[] payload = Command.getPayload(data);
                    auxController.onReport(frame.getApiType(), payload);
                }
                else {
                    // Unknown API types reach only the pending command, if there is one.
                    if (currentCommand != null) {
                        currentCommand.onUnhandled(buffer);
                    }
                }

                // Every completed frame returns the state to idle, including sending and the
                // updating values, except restarting, which stays until resetConnection or another
                // path clears it, so isReady keeps refusing work meanwhile.
                if (!state.equals(DeviceState.restarting)) {
                    state = DeviceState.idle;
                }
                // Clearing here means each onData call handles at most one frame; bytes of a
                // following frame in the same chunk were already cut off by the trim above.
                buffer = new byte[0];
            } catch (Exception ex) {
                // On any exception the partial buffer is thrown away so the next chunk starts a
                // new frame, and the stack trace goes to the log.
                buffer = new byte[0];
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                Logger.getInstance().error(logTag, sw.toString());
            }
        }

        @Override
        public void onClose() {
            // Queued print jobs are dropped on close, and the state change is broadcast only if
            // the state was not already DISCONNECTED.
            if (printer != null) {
                printer.clearJobs();
            }
            setConnectionState(ConnectionStates.State.DISCONNECTED);
        }
    };

    /**
     * Central reply dispatcher: the class of the reply decides the next step, so the info chain
     * and the update sequence advance only from here.
     */
    private McuCommandBase.ResponseCallback responseListener = new McuCommandBase.ResponseCallback() {
        @Override
        public void onResponse(McuCommandBase response, byte[] payload, Object extra) {
            Size size = null;
            // Info chain: the version reply stores mcuVersion and asks for the serial, the serial
            // reply asks for the device id, and the device id reply finishes the connection
            // through onConnected.
            if (response instanceof McuDotHandler) {
                mcuVersion = extra.toString();
                currentCommand = null;
                requestSerial();
            }
            else if (response instanceof McuPlainHandler) {
                serialNumber = extra.toString();
                currentCommand = null;
                requestDeviceId();
            }
            else if (response instanceof McuTextHandler) {
                deviceId = extra.toString();
                state = DeviceState.idle;
                currentCommand = null;
                // Conclude the connection process
                onConnected();
            }
            else if (response instanceof McuStatusSender) {
                if (payload[0] == (byte)0xF1) {
                }
                // A reply of 0xF2 to the update start request resets packet state and begins
                // sending the firmware image.
                if (payload[0] == (byte)0xF2) {
                    Packet.reset();
                    ListenerBroadcaster.getInstance().notifyUpdateStarted();
                    sendFirmware();
                }
            }
            else if (response instanceof ValidatedSender) {
                // 0x5A ends the update at once: the state and flags are cleared and INVALID_IMAGE
                // is broadcast. 0xF8 reports a failure and sends the whole image again.
                if(payload[0] == (byte)0x5A){
                    currentCommand = null;
                    Packet.reset();
                    updatePending = false;
                    fastMode=false;
                    state = DeviceState.idle;
                    ListenerBroadcaster.getInstance().notifyError(PrinterConstants.UpdateError.INVALID_IMAGE);
                }
                if(payload[0] == (byte)0xF8){
                    Packet.reset();
                    ListenerBroadcaster.getInstance().notifyUpdateFailed();
                    sendFirmware();
                }
            }
            else if (response instanceof ChunkedUploader) {
                /* Chunked transmission is done, send 'end' command */
                endUpdate();
            }
            else {
                // McuCommandSender marks the last update step; it clears the update flags and
                // queued print jobs, then broadcasts sent or finished depending on fastMode. The
                // type checks below still run for it.
                if (response instanceof McuCommandSender) {
                    /* Final command is sent */
                    currentCommand = null;
                    Packet.reset();
                    updatePending = false;
                    state = DeviceState.idle;
                    if (printer != null) {
                        printer.clearJobs();
                    }
                    if (!fastMode) {
                        ListenerBroadcaster.getInstance().notifyUpdateSent();
                    } else {
                        ListenerBroadcaster.getInstance().notifyUpdateFinished();
                    }
                }
                // Sets restarting, which onData preserves and isReady treats as not ready;
                // currentCommand is left set.
                if (response instanceof McuRawHandler) {
                    /* MCU is restarting */
                    state = DeviceState.restarting;
                }
                else if (response instanceof PlainSender) {
                    // Bytes 1-2 and 3-4 are read as big-endian width and height. Example: payload
                    // 01 01 80 00 C8 gives w = 0x0180 = 384 and h = 0x00C8 = 200, with a ready
                    // flag of true because byte 0 is 0x01. A one-byte payload broadcasts a null
                    // size.
                    if (payload.length > 1) {
                        int w = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
                        int h = ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
                        size = new Size(w, h);
                    }
                    ListenerBroadcaster.getInstance().notifyStatus((payload[0] == (byte) 0x01), size);
                }
                else {
                    // Any other reply only frees currentCommand.
                    currentCommand = null;
                }
            }
        }
    };

    /**
     * Anonymous listener that overrides nothing; it is attached to every command started in this
     * class.
     */
    private Command.CommandListener emptyListener = new Command.CommandListener() {};

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public DeviceController(Context context) {
        // Defaults autoPrint to true, so a blank line is printed after connecting unless the
        // printing flag is set.
        this(context, true);
    }

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param autoPrint Flag passed on to the printer setup after connecting.
     */
    public DeviceController(Context context, boolean autoPrint) {
        this.context = context;
        this.autoPrint = autoPrint;
        // The transport is built once per controller; connect and disconnect reuse it, and its
        // events arrive in connectionListener.
        usbConnection = new TseriesDevice(context, connectionListener);
        updatePending = false;
        fastMode = false;
        ready = false;
        state = DeviceState.idle;
        // connectionState has to be set here, before any call to setConnectionState, which reads
        // it.
        connectionState = ConnectionStates.State.DISCONNECTED;
    }

    private ConnectionStates.State connectionState;

    /**
     * Modifies the connection state and notifies the listener if it has been changed.
     */
    private void setConnectionState(ConnectionStates.State state) {
        // Broadcasts only on a real change, so repeated resets do not send duplicate DISCONNECTED
        // notifications.
        if (!connectionState.equals(state)) {
            connectionState = state;
            ListenerBroadcaster.getInstance().notifyConnectionState(connectionState);
        }
    }

    private void attachListener(Command command) {
        command.setListener(emptyListener);
    }

    /**
     * Starts McuSimpleCommand without storing it in currentCommand, so unclaimed frames are not
     * routed to it and resetConnection does not cancel it; a failure resets the connection.
     */
    private void startVersionQuery() {
        try {
            McuSimpleCommand initCommand = new McuSimpleCommand(usbConnection);
            attachListener(initCommand);

            // Start fresh, drop any buffered packet
            Packet.reset();

            initCommand.start();
        } catch (Exception ex) {
            resetConnection();
            Logger.getInstance().warn(logTag, ex.getMessage());
        }
    }

    /**
     * Each request method replaces currentCommand before starting, so unclaimed frames go to the
     * newest request; a start failure resets to DISCONNECTED and logs a warning.
     */
    private void requestVersion() {
        try {
            currentCommand = new McuDotHandler(usbConnection, responseListener);
            attachListener(currentCommand);
            currentCommand.start();
        } catch (Exception ex) {
            resetConnection();
            Logger.getInstance().warn(logTag, ex.getMessage());
        }
    }

    private void requestSerial() {
        try {
            currentCommand = new McuPlainHandler(usbConnection, responseListener);
            attachListener(currentCommand);
            currentCommand.start();
        } catch (Exception ex) {
            resetConnection();
            Logger.getInstance().warn(logTag, ex.getMessage());
        }
    }

    private void requestDeviceId() {
        try {
            currentCommand = new McuTextHandler(usbConnection, responseListener);
            attachListener(currentCommand);
            currentCommand.start();
        } catch (Exception ex) {
            resetConnection();
            Logger.getInstance().warn(logTag, ex.getMessage());
        }
    }

    /**
     * Moves to updating_start, which makes isReady refuse print and drawer calls while the update
     * runs.
     */
    private void startUpdate() {
        try {
            state = DeviceState.updating_start;
            currentCommand = new McuStatusSender(usbConnection, responseListener);
            attachListener(currentCommand);
            currentCommand.start();
        } catch (Exception ex) {
            resetConnection();
            Logger.getInstance().warn(logTag, ex.getMessage());
        }
    }

    /**
     * Each call builds a new uploader over the whole firmwareData, so a retry after 0xF8 starts
     * again from the first chunk.
     */
    private void sendFirmware() {
        try {
            state = DeviceState.updating_send;
            currentCommand = new ChunkedUploader(usbConnection, responseListener, firmwareData);
            ((ChunkedUploader) currentCommand).reliable = fastMode;
            attachListener(currentCommand);
            currentCommand.start();
        } catch (Exception ex) {
            resetConnection();
            Logger.getInstance().warn(logTag, ex.getMessage());
        }
    }

    /**
     * Sends the closing update command; its reply in responseListener ends the update.
     */
    private void endUpdate() {
        try {
            state = DeviceState.updating_end;
            currentCommand = new McuCommandSender(usbConnection, responseListener);
            attachListener(currentCommand);
            currentCommand.start();
        } catch (Exception ex) {
            resetConnection();
            Logger.getInstance().warn(logTag, ex.getMessage());
        }
    }

    /**
     * Returns 1 when the last job started but its end callback did not run, else 0, and 0 when
     * nothing was ever saved.
     */
    private int readPrintingFlag() {
        SharedPreferences settings = context.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE);
        return settings.getInt("printingImage", 0);
    }

    /**
     * Clears the activity and update flags and cancels the pending request, but leaves the
     * transport open; disconnect calls this before closing.
     */
    private void resetConnection() {
        markIdle();
        setConnectionState(ConnectionStates.State.DISCONNECTED);
        updatePending = false;
        fastMode = false;
        if (currentCommand != null) {
            currentCommand.cancel();
        }
    }

    /**
     * startVersionQuery runs before the state is CONNECTED. CONNECTED must be set before
     * startSensorPolling, which checks isReady and would otherwise do nothing. If the printing
     * flag is 1 the printer is restarted instead of printing the autoPrint new line.
     */
    private void onConnected() {
        startVersionQuery();
        setConnectionState(ConnectionStates.State.CONNECTED);
        startSensorPolling();
        if (printer != null) {
            printer.clearJobs();
            printer.requestStatus();
            if (readPrintingFlag() == 1) {
                printer.restartPrinter();
            } else {
                if (autoPrint) {
                    printer.printNewLine();
                }
            }
        }
        ListenerBroadcaster.getInstance().notifyResult(PrinterConstants.CommandResult.SUCCESSFUL);
    }

    private void markSending() {
        state = DeviceState.sending;
    }

    private void markIdle() {
        state = DeviceState.idle;
    }

    /**
     * Verifies the connection and whether the MCU is currently in a ready state or not.
     */
    private boolean isReady() {
        // True only when the transport reports connected, connectionState is CONNECTED and state
        // is neither restarting nor an updating step; idle, loading_info and sending all count as
        // ready.
        boolean isReady = false;
        if (usbConnection != null && usbConnection.isConnected()) {
            if (!connectionState.equals(ConnectionStates.State.CONNECTED)) {
                Logger.getInstance().warn(logTag, "The MCU is not connected.");
            } else if (!state.equals(DeviceState.restarting) &&
                    !state.equals(DeviceState.updating_start) &&
                    !state.equals(DeviceState.updating_send) &&
                    !state.equals(DeviceState.updating_end)) {
                isReady = true;
            } else {
                Logger.getInstance().warn(logTag, "Invalid state. MCU is restarting or updating.");
            }
        }
        return isReady;
    }

    /**
     * Opens the serial communication.
     */
    @Override
    public void connect() {
        // Ignored unless DISCONNECTED, so a second call while CONNECTING or CONNECTED does
        // nothing. Helpers are created only when null, so the IO and scanner controllers that
        // disconnect keeps are reused.
        if (connectionState.equals(ConnectionStates.State.DISCONNECTED)) {
            if (printer == null) {
                printer = new EscPosPrinter(usbConnection, context, this, printerCallback, responseListener);
            }
            if (cashDrawer == null) {
                cashDrawer = new CashDrawerManager(usbConnection, context, responseListener);
            }
            if (ioController == null) {
                ioController = new IoController(usbConnection, context);
            }
            if (extraController == null) {
                extraController = new ScannerController(usbConnection, context);
            }
            if (auxController == null) {
                auxController = new HidReportHandler(usbConnection, context);
            }
            // The rest of the sequence continues in connectionListener once the transport reports
            // it is open.
            setConnectionState(ConnectionStates.State.CONNECTING);
            usbConnection.open();
        }
    }

    /**
     * Prints a given image if MCU is connected and in a 'ready' state.
     *
     * @param image Image to print.
     */
    @Override
    public void printBitmap(Bitmap image) {
        // When not ready the call returns without notice. A failure drops all queued jobs, not
        // only this image, and is only logged.
        if (isReady()) {
            try {
                printer.printImage(image);
            } catch (Exception e) {
                printer.clearJobs();
                Logger.getInstance().warn(logTag, e.getMessage());
            }
        }
    }

    /**
     * Prints a given barcode if MCU is connected and in a 'ready' state.
     *
     * @param type Barcode type to print.
     * @param code Barcode data to print.
     */
    @Override
    public void printBarcode(PrinterConstants.BarcodeType type, String code) {
        if (isReady()) {
            try {
                printer.printBarcode(type, code);
            } catch (ScannerException ex) {
                // Unlike the other print calls, a barcode failure is thrown on to the caller as a
                // new ScannerException with the same code and message, after the jobs are cleared.
                printer.clearJobs();
                throw new ScannerException(ex.getCode(), ex.getMessage());
            }
        }
    }

    /**
     * Changes printing options if MCU is connected and in a 'ready' state.
     *
     * @param settings Printer options to change.
     */
    @Override
    public void setSettings(PrinterSettings settings) {
        if (isReady()) {
            try {
                printer.applySettings(settings);
            } catch (Exception ex) {
                printer.clearJobs();
                Logger.getInstance().warn(logTag, ex.getMessage());
            }
        }
    }

    /**
     * Prints the given text if MCU is connected and in a 'ready' state.
     *
     * @param text String which has to be printed.
     */
    @Override
    public void printText(String text) {
        if (isReady()) {
            try {
                printer.printText(text);
            } catch (Exception ex) {
                printer.clearJobs();
                Logger.getInstance().warn(logTag, ex.getMessage());
            }
        }
    }

    /**
     * Closes the serial communication.
     */
    @Override
    public void disconnect() {
        // Resets first so the pending request is cancelled before the transport closes. The
        // printer, drawer and HID handler are dropped and rebuilt by the next connect, while the
        // scanner controller is only stopped and the IO controller is left as it is.
        resetConnection();
        if (usbConnection != null) {
            usbConnection.close();
        }
        if (printer != null) {
            printer.stopPrinting();
            printer = null;
        }
        if (cashDrawer != null) {
            cashDrawer.stop();
            cashDrawer = null;
        }
        if (auxController != null) {
            auxController.onStart();
            auxController = null;
        }
        if (extraController != null) {
            extraController.stop();
        }
    }

    /**
     * Sends the cash drawer open command if MCU is connected and in a 'ready' state.
     */
    @Override
    public void openCashDrawer() {
        // Unlike the print calls, a failure here resets the whole connection state to
        // DISCONNECTED.
        if (isReady()) {
            try {
                cashDrawer.openCashDrawer();
            } catch (Exception ex) {
                resetConnection();
                Logger.getInstance().warn(logTag, ex.getMessage());
            }
        }
    }

    /**
     * Flushes the queued images or texts.
     */
    @Override
    public void flush() {
        // Runs whatever isReady would say and only needs a printer to exist.
        if (printer != null) {
            printer.flush();
        }
    }

    /**
     * Starts polling the rotation sensor.
     */
    public void startSensorPolling() {
        // Sets the sending state before starting; the next completed frame in onData puts it back
        // to idle.
        if (isReady()) {
            try {
                markSending();
                sensorCommand = new RotationSensorHandler(usbConnection, responseListener);
                attachListener(sensorCommand);
                sensorCommand.start();
            } catch (Exception ex) {
                resetConnection();
                Logger.getInstance().warn(logTag, ex.getMessage());
            }
        }
    }

    /**
     * restarting and the three updating values block isReady; onData resets every other value to
     * idle after each frame.
     */
    private enum DeviceState {
        idle,
        loading_info,
        sending,
        updating_start,
        updating_send,
        updating_end,
        restarting
    }
}
