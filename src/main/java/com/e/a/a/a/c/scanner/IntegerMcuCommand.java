/*
 * MCU query whose reply decodes to an Integer.
 */
package com.e.a.a.a.c.scanner;

import com.e.a.a.a.a.core.Transport;

class IntegerMcuCommand extends McuCommand {
    public IntegerMcuCommand(Transport transport, Listener listener, String name, byte messageId) {
        super(transport, listener, name, messageId, "");
    }

    @Override
    public void onReceive(byte[] data) {
        try {
            int result = 0;
            byte[] resultData = unwrap(data);
            // One byte is sign-extended, so 0xFF yields -1. Two or more bytes are read
            // little-endian, so {0x2C, 0x01} gives 300 and any bytes past the second are ignored.
            // An empty reply gives 0.
            if (resultData.length == 1)
                result = Integer.valueOf(resultData[0]);
            else if (resultData.length >= 2) {
                result = (resultData[1] << 8 | resultData[0] & 0xff);
            }
            deliver(resultData, Integer.valueOf(result));
        } catch (Exception ignore) {
        }
    }
}
