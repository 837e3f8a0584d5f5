/*
 * Process-wide fan-out point for listener events. Each on* method walks the inherited items list
 * of TaggedListener objects in order and calls the same-named method on each, so a producer such
 * as the scanner calls one object instead of tracking listeners itself. The single instance is
 * created lazily by getInstance or its alias instance. The notify* and publish* methods below are
 * thin aliases, and a few of them raise two events in a row.
 */
package com.e.a.a.a.b.dispatch;

import com.e.a.a.a.a.core.BaseCommandQueue;
import com.e.a.a.a.a.core.ConnectionStates;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.b.model.Size;

/**
 * It mirrors BaseListener's methods rather than extending it, so a new event needs a method here
 * as well as in BaseListener before producers can reach listeners through this object.
 */
public final class ListenerBroadcaster extends BaseCommandQueue<TaggedListener> {
    /**
     * Set on the first getInstance call and kept in this static field from then on.
     */
    private static ListenerBroadcaster instance;

    private ListenerBroadcaster() {
        // Starts from whatever state the inherited clear() leaves, before any listener is
        // registered.
        clear();
    }

    public static ListenerBroadcaster getInstance() {
        // Builds the instance on the first call; later calls return the same object.
        if (instance == null)
            instance = new ListenerBroadcaster();
        return instance;
    }

    public void onTimeout(int timeout) {
        // Listeners are called in list order, and an exception from one propagates and skips the
        // listeners after it; the same holds for every forwarding method below.
        for (TaggedListener listener : items)
            listener.onTimeout(timeout);
    }

    public void onState(ConnectionStates.State state) {
        for (TaggedListener listener : items)
            listener.onState(state);
    }

    public void onUpdateError(PrinterConstants.UpdateError errorCode) {
        for (TaggedListener listener : items)
            listener.onUpdateError(errorCode);
    }

    public void onLidState(PrinterConstants.LidState state) {
        for (TaggedListener listener : items)
            listener.onLidState(state);
    }

    /**
     * notifyResult lands here; this is distinct from onCommandResult, which the scanner uses for
     * connection outcomes.
     */
    public void onCommandDone(PrinterConstants.CommandResult result) {
        for (TaggedListener listener : items)
            listener.onCommandDone(result);
    }

    public void onFtdiPort(PrinterConstants.FtdiPort port) {
        for (TaggedListener listener : items)
            listener.onFtdiPort(port);
    }

    public void onFtdiData(PrinterConstants.FtdiPort port, byte[] data) {
        for (TaggedListener listener : items)
            listener.onFtdiData(port, data);
    }

    public void onHidInput(PrinterConstants.HidPort port, PrinterConstants.InputDevice device) {
        for (TaggedListener listener : items)
            listener.onHidInput(port, device);
    }

    public void onHidInputData(PrinterConstants.HidPort port, PrinterConstants.InputDevice device, byte[] data) {
        for (TaggedListener listener : items)
            listener.onHidInputData(port, device, data);
    }

    public void onUsbPort(PrinterConstants.UsbPort port) {
        for (TaggedListener listener : items)
            listener.onUsbPort(port);
    }

    public void onUsbData(PrinterConstants.UsbPort port, byte[] data) {
        for (TaggedListener listener : items)
            listener.onUsbData(port, data);
    }

    public void onPrinterResult(PrinterConstants.PrinterResult result) {
        for (TaggedListener listener : items)
            listener.onPrinterResult(result);
    }

    public void onOrientation(PrinterConstants.PrintOrientation orientation) {
        for (TaggedListener listener : items)
            listener.onOrientation(orientation);
    }

    public void onSize(boolean wide, Size size) {
        for (TaggedListener listener : items)
            listener.onSize(wide, size);
    }

    public void onBytes(byte[] data) {
        for (TaggedListener listener : items)
            listener.onBytes(data);
    }

    public void onCount(int value) {
        for (TaggedListener listener : items)
            listener.onCount(value);
    }

    /**
     * notifyConnectionState lands here rather than in onState.
     */
    public void onStateChanged(ConnectionStates.State state) {
        for (TaggedListener listener : items)
            listener.onStateChanged(state);
    }

    /**
     * The scanner sends ERROR or SUCCESSFUL here when a connection attempt fails, times out or
     * completes its startup queries.
     */
    public void onCommandResult(PrinterConstants.CommandResult result) {
        for (TaggedListener listener : items)
            listener.onCommandResult(result);
    }

    public void onFtdiDone(PrinterConstants.FtdiPort port) {
        for (TaggedListener listener : items)
            listener.onFtdiDone(port);
    }

    public void onHidDone(PrinterConstants.HidPort port, PrinterConstants.InputDevice device) {
        for (TaggedListener listener : items)
            listener.onHidDone(port, device);
    }

    public void onUsbDone(PrinterConstants.UsbPort port) {
        for (TaggedListener listener : items)
            listener.onUsbDone(port);
    }

    public void onStop() {
        for (TaggedListener listener : items)
            listener.onStop();
    }

    public void onText(String text) {
        for (TaggedListener listener : items)
            listener.onText(text);
    }

    public void onReset() {
        for (TaggedListener listener : items)
            listener.onReset();
    }

    public void onStart() {
        for (TaggedListener listener : items)
            listener.onStart();
    }

    public void onUpdate() {
        for (TaggedListener listener : items)
            listener.onUpdate();
    }

    public void onRefresh() {
        for (TaggedListener listener : items)
            listener.onRefresh();
    }

    public void onFinish() {
        for (TaggedListener listener : items)
            listener.onFinish();
    }

    public void onReady() {
        for (TaggedListener listener : items)
            listener.onReady();
    }

    // The printer module's names for the calls above.

    public static ListenerBroadcaster instance() {
        // Returns the same object as getInstance.
        return getInstance();
    }

    public void notifyLid(PrinterConstants.LidState state) {
        onLidState(state);
    }

    /**
     * Raises two events in order: lid state OPEN, then onReady.
     */
    public void notifyDrawerOpened() {
        onLidState(PrinterConstants.LidState.OPEN);
        onReady();
    }

    /**
     * Mirror of notifyDrawerOpened: lid state CLOSED first, then onStop.
     */
    public void notifyDrawerClosed() {
        onLidState(PrinterConstants.LidState.CLOSED);
        onStop();
    }

    /**
     * HID connect, disconnect and data map to onHidInput, onHidDone and onHidInputData
     * respectively.
     */
    public void notifyConnected(PrinterConstants.HidPort port, PrinterConstants.InputDevice device) {
        onHidInput(port, device);
    }

    public void notifyDisconnected(PrinterConstants.HidPort port, PrinterConstants.InputDevice device) {
        onHidDone(port, device);
    }

    public void notifyData(PrinterConstants.HidPort port, PrinterConstants.InputDevice device, byte[] data) {
        onHidInputData(port, device, data);
    }

    public void notifyUsbPort(PrinterConstants.UsbPort port) {
        onUsbPort(port);
    }

    public void notifyOrientation(PrinterConstants.PrintOrientation orientation) {
        onOrientation(orientation);
    }

    public void publishResult(PrinterConstants.PrinterResult result) {
        onPrinterResult(result);
    }

    public void notifyOutOfPaper() {
        // Reports ERROR_OUT_OF_PAPER as a printer result, then asks listeners to refresh through
        // onRefresh.
        onPrinterResult(PrinterConstants.PrinterResult.ERROR_OUT_OF_PAPER);
        onRefresh();
    }

    public void notifyResult(PrinterConstants.CommandResult result) {
        // Goes to onCommandDone, not onCommandResult.
        onCommandDone(result);
    }

    public void notifyConnectionState(ConnectionStates.State state) {
        onStateChanged(state);
    }

    public void notifyError(PrinterConstants.UpdateError error) {
        onUpdateError(error);
    }

    public void notifyStatus(boolean wide, Size size) {
        // The flag and size are passed through to onSize unchanged.
        onSize(wide, size);
    }

    public void notifyProgress(int percent) {
        onCount(percent);
    }

    public void notifyReliableProgress(int percent) {
        // Identical to notifyProgress: listeners receive the same onCount call and cannot tell
        // which variant raised it.
        onCount(percent);
    }

    public void notifyUpdateStarted() {
        // The update lifecycle maps to onStart, onUpdate and onFinish, and a failed update maps to
        // onReset.
        onStart();
    }

    public void notifyUpdateSent() {
        onUpdate();
    }

    public void notifyUpdateFinished() {
        onFinish();
    }

    /** The image is sent again from the start. */
    public void notifyUpdateFailed() {
        onReset();
    }
}
