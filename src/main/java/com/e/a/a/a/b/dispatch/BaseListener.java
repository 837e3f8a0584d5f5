/*
 * Callback base class for printer and scanner events. Every method is an empty default except
 * onCommandResult and onCommandDone, which subclasses must implement, so a listener overrides only
 * the events it cares about. ListenerBroadcaster mirrors these methods and fans each call out to
 * its registered TaggedListener subclasses.
 */
package com.e.a.a.a.b.dispatch;

import com.e.a.a.a.a.core.ConnectionStates;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.b.model.Size;

public abstract class BaseListener {

    public void onStart() {
    }

    public void onCount(int value) {
    }

    public void onState(ConnectionStates.State state) {
    }

    public void onTimeout(int timeout) {
    }

    public void onUpdateError(PrinterConstants.UpdateError errorCode) {
    }

    public void onLidState(PrinterConstants.LidState state) {
    }

    /**
     * The scanner reports the outcome of a connection attempt here: ERROR on failure or timeout,
     * and SUCCESSFUL once its startup queries finish.
     */
    public abstract void onCommandResult(PrinterConstants.CommandResult result);

    /**
     * The scanner reports each real change of its connection state here.
     */
    public void onStateChanged(ConnectionStates.State state) {
    }

    public abstract void onCommandDone(PrinterConstants.CommandResult result);

    public void onFtdiPort(PrinterConstants.FtdiPort port) {
    }

    public void onFtdiData(PrinterConstants.FtdiPort port, byte[] data) {
    }

    public void onFtdiDone(PrinterConstants.FtdiPort port) {
    }

    public void onHidInput(PrinterConstants.HidPort port, PrinterConstants.InputDevice input) {
    }

    public void onHidInputData(PrinterConstants.HidPort port, PrinterConstants.InputDevice input, byte[] data) {
    }

    public void onHidDone(PrinterConstants.HidPort port, PrinterConstants.InputDevice input) {
    }

    public void onUsbPort(PrinterConstants.UsbPort port) {
    }

    public void onUsbData(PrinterConstants.UsbPort port, byte[] data) {
    }

    public void onUsbDone(PrinterConstants.UsbPort port) {
    }

    public void onPrinterResult(PrinterConstants.PrinterResult result) {
    }

    public void onOrientation(PrinterConstants.PrintOrientation orientation) {
    }

    public void onText(String text) {
    }

    public void onReset() {
    }
    public void onSize(boolean wide, Size size) {
    }

    public void onBytes(byte[] data) {
    }

    public void onStop() {
    }

    public void onFinish() {
    }

    public void onReady() {
    }

    public void onUpdate() {
    }

    public void onRefresh() {
    }
}
