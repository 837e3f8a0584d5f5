/*
 * MCU query whose reply becomes a value through the inherited parseValue, using the per-query
 * default value.
 */
package com.e.a.a.a.c.scanner;

import com.e.a.a.a.a.core.Transport;

class StringMcuCommand extends McuCommand {

    public StringMcuCommand(Transport transport, Listener listener, String name, byte messageId, String defaultValue) {
        super(transport, listener, name, messageId, defaultValue);
    }

    @Override
    public void onReceive(byte[] data) {
        // Any exception is swallowed, so deliver is not called for that reply.
        try {
            byte[] resultData = unwrap(data);
            deliver(resultData, (Object) parseValue(resultData, defaultValue));
        } catch (Exception ignore) {
        }
    }
}
