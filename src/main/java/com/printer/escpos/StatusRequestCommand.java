package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;

/**
 * This class will be used by requesting status to the printer.
 */
class StatusRequestCommand extends Command {

    /**
     * Constructs the status request message.
     */
    public StatusRequestCommand( Transport connection, byte nibble ) {
        super( connection );

        this.payload = new byte[2];
        this.payload[0] = 0x0F;
        this.payload[1] = nibble;
        this.packet.setTarget( Packet.Target.MCU );
        this.waitForReply = false;
    }

    /**
     * Nothing to do on success.
     */
    @Override
    public void onSuccess( byte[] bytes ) {
    }

    /**
     * Nothing to do on failure.
     */
    @Override
    public void onFailure( byte[] bytes ) {
    }

}
