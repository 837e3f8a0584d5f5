package com.e.a.a.a.c.scanner;

import com.pos.device.sdk.driver.core.io.Transport;
import com.pos.device.sdk.driver.core.protocol.Command;
import com.pos.device.sdk.driver.core.protocol.Packet;

/**
 * Sends a one-byte zero payload on the SCANNER_SSI API. Received data is ignored.
 */
class ScannerSsiCommand extends Command {
    public ScannerSsiCommand(Transport serialIo) {
        super(serialIo);
        payload = new byte[1];
        payload[0] = 0;
        packet.setApiType(Packet.ApiTypes.SCANNER_SSI);
    }

    @Override
    public void onReceive(byte[] buf) {
        // No operation
    }
}
