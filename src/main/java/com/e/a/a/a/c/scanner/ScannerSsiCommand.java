/*
 * Defines a command for the SSI scanner device that carries a one-byte zero payload addressed
 * through the packet header, and it ignores any reply it receives.
 */
package com.e.a.a.a.c.scanner;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;

class ScannerSsiCommand extends Command {
    public ScannerSsiCommand(Transport serialIo) {
        super(serialIo);
        data = new byte[1];
        data[0] = 0;
        header.setDevice(Packet.Device.SCANNER_SSI);
    }

    @Override
    public void onReceive(byte[] buf) {
        // No operation
    }
}
