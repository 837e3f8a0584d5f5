package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.Packet;

/**
 * This class will be used by sendData Reset Buffer command to the printer.
 */
class ResetBufferCommand extends Command {

    /**
     * Constructs the reset buffer message.
     */
    public ResetBufferCommand( Transport connection ) {
        super( connection );
        this.payload = new byte[1];
        this.payload[0] = 0x14;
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
