/*
 * Command whose replies go straight to a ResponseHandler, passing the command itself, the raw
 * bytes and a null extra value. An exception thrown by the handler is printed and not passed on.
 */
package com.printer.escpos;

import com.e.a.a.a.a.message.Command;

/**
 * Command that forwards received data to its response handler.
 */
class CallbackCommand extends Command {

    protected ResponseHandler responseHandler;

    @Override
    public void onReceive(byte[] dataBytes) {
        try {
            responseHandler.onResponse(this, dataBytes, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected CallbackCommand() {
        super(null);
    }

    public interface ResponseHandler {
        void onResponse(Command command, byte[] payload, Object extra);
    }
}
