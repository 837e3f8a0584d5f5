/*
 * Creates and starts cash drawer commands on a shared transport, and hands incoming cash drawer
 * frames to a status response object when one is set.
 */
package com.printer.escpos;

import android.content.Context;

import com.e.a.a.a.b.listener.Clearable;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.McuCommandBase;

/**
 * Cash drawer command wrapper.
 */
class CashDrawerManager implements Clearable {
    private Transport connection;
    private Context context;
    private CashDrawerCommand cashDrawerCommand;
    private CashDrawerStatusResponse statusResponse;
    private McuCommandBase.Listener listener;

    public CashDrawerManager(Transport connection, Context context, McuCommandBase.Listener listener) {
        this.connection = connection;
        this.context = context;
        this.listener = listener;
    }

    public void stop() {

    }

    /**
     * Receives every CASH_DRAWER frame routed by the device controller; while statusResponse is
     * null the frame is dropped without notice.
     */
    public void forwardData(byte[] buf) {
        if (statusResponse != null) {
            statusResponse.onUnhandled(buf);
        }
    }

    /**
     * Creates and sends the cash drawer command.
     */
    @Override
    public void openCashDrawer() {
        // A new command is built on each call, so the field only holds the most recent one.
        cashDrawerCommand = new CashDrawerCommand(connection);
        cashDrawerCommand.start();
    }
}
