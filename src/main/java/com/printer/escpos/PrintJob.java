/*
 * Abstract command that carries a print job's type, its acknowledgement flag and the pause taken
 * before it is sent after the previous job; a successful reply is passed to the job listener's
 * onDone.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;

// this class bundles information related to a print job
abstract class PrintJob extends Command {

    JobType type;
    protected JobListener listener;
    public int delay = 0;
    /**
     * The printer queue clears this on every chunk but the final one, so only that job publishes a
     * SUCCESSFUL result when its status bytes arrive.
     */
    public boolean needsAck = true;

    public PrintJob( Transport connection, JobListener listener ) {
        super( connection );
        this.listener = listener;
        this.delay = 0;
    }

    public void setDelay(int delay){
        this.delay = delay;
    }

    @Override
    public void onSuccess( byte[] data ) {
        listener.onDone();
    }

    public int getDelay() {
        return this.delay;
    }

    public interface JobListener {
        void onDone();
    }

    public enum JobType {
        RESET,
        DATA,
        TEXT,
        IMAGE,
        SET_FORMAT,
        SET_FONT,
        SET_CODE_PAGE,
        SET_PRINTER_SETTINGS;
    }
}
