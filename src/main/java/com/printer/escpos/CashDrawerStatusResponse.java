/*
 * Turns a cash drawer status frame into a lid state broadcast, then completes with the frame read
 * as a string; any parsing failure is swallowed.
 */
package com.printer.escpos;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;
import com.e.a.a.a.a.message.McuCommandBase;

class CashDrawerStatusResponse extends McuCommandBase {

    @Override
    public void onReceive(byte[] dataBytes) {
        try {
            // The byte at index 5 of the frame is taken as the lid state code.
            PrinterConstants.LidState state = PrinterConstants.LidState.fromCode(dataBytes[5]);
            ListenerBroadcaster.getInstance().notifyLid(state);
            complete(dataBytes, (Object) readString(dataBytes, ""));
        } catch (Exception e) {
        }
    }

    protected CashDrawerStatusResponse() {
        super(null, null);
    }
}
