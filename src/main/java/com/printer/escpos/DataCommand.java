package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Packet;
import com.cyrilin.sdk.lib.api.core.util.ByteArrays;

/**
 * This class will be used by sendData all data to the printer.
 */
class DataCommand extends PrintJob {

    /**
     * Constructs the command to sendData data to the printer.
     * All data has to be merged before being enqueued.
     */
    public DataCommand( Transport connection, JobListener callback, byte[] content, int delay ) {
        super( connection, callback );
        this.payload = ByteArrays.concat( new byte[]{}, content, new byte[]{} );
        this.packet.setTarget( Packet.Target.PRINTER );
        this.waitForStatus = true;
        this.setSendDelay( delay );
    }

}
