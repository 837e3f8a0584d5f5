package com.printer.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants.BarcodeType;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants.BeepSpeed;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants.CodePage;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants.PrinterResult;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;
import com.e.a.a.a.b.listener.PrinterListener;
import com.e.a.a.a.b.listener.Tagged;
import com.e.a.a.a.b.model.PrinterSettings;
import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.ScannerException;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Command;
import com.e.a.a.a.a.message.McuCommandBase.Handler;
import com.cyrilin.sdk.lib.api.core.util.ByteArrays;
import com.cyrilin.sdk.lib.api.core.util.CheckDigitEncoder;
import com.cyrilin.sdk.lib.api.core.util.DigitUtils;
import com.printer.escpos.PrintJob.JobType;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Manages communication with the printer.
 * Parses received command and message data.
 */
class EscPosPrinter implements PrinterListener {

    private static String TAG = "TSeriesPrinter";
    private boolean online = true;
    private boolean outOfPaper = false;
    private boolean headUp = false;
    private boolean onlineFlag = true;
    private boolean bufferHasSpace = true;
    private volatile boolean queueStopped = false;
    private CodePage codePage = CodePage.CP_USA;
    private CharacterEncoder charTable;

    private volatile boolean workerRunning = false;
    private Thread workerThread;

    public static int maxQueueSize = 0;

    public static int imageStripHeight = 700;

    public static int textDelay = 0;

    public static int dataDelay = 0;

    public static int imageDelay = 0;

    public static int setupDelay = 0;

    private LinkedList<PrintJob> jobs = new LinkedList<>();

    // First queue is application facing
    // Sent messages are placed into it and will be merged if necessary.
    private LinkedList<PendingJob> queue = new LinkedList<>();

    private Transport connection;
    private Context context;
    private PrintJob currentJob;
    private PrinterCallback callback;
    private Handler imageHandler;
    private Tagged listener;

    // printing controls
    private int printDensity = 50;
    private int fontSize = 0;

    // fields to hold print configuration settings
    private BeepSpeed alignment = BeepSpeed.AUTOMATIC;

    private boolean mergeMode = false;

    public EscPosPrinter(Transport connection, Context context, Tagged listener, PrinterCallback callback, Handler handler) {
        this.connection = connection;
        this.context = context;
        this.listener = listener;
        this.callback = callback;
        this.imageHandler = handler;
        this.charTable = new CharacterEncoder(context);
        this.currentJob = null;

        startWorker();
    }

    private void enqueueEntry(PendingJob entry) {

        PrintJob job;

        if ( !entry.type.equals(PrintJob.JobType.IMAGE)) {
            job = new DataCommand(connection, jobCallback, entry.data, dataDelay);
            job.setDelay( textDelay );
            job.setCallback(jobListener);
            // Only the last job needs to call the status listener
            job.needsAck = entry.finalChunk;
            job.type = entry.type;
            addJob(job);
        } else {
            enqueueImage(entry);
        }
    }

    /**
     * Queues a new job and sends it if no job is running.
     * @param job job to be handled.
     */
    private synchronized void addJob( PrintJob job ) {

        if(queueStopped){
            Logger.getInstance().warn( TAG, "Adding print job to queue denied. Queue stopped waiting for READY status." );
            return;
        }

        jobs.add( job );

        if ( currentJob != null ) {
            Logger.getInstance().info( TAG, "Adding print job to queue and waiting for currentMessage Status Bytes to proceed." );
            return;
        }
        currentJob = job;
        if (currentJob.type.equals( PrintJob.JobType.IMAGE )) {
            callback.onJobStart();
        }
        Logger.getInstance().info( TAG, "Sending print msg to mcu." );
        currentJob.send();

    }

    /**
     * Wraps the given bytes in a pending job, merging them into the last one in merge mode.
     * @param data bytes to be queued.
     * @param type job type.
     */
    private synchronized void queueCommand(byte[] data, JobType type) {
        
        if(queueStopped || (maxQueueSize > 0 && (queue.size()) >= maxQueueSize)){
            Logger.getInstance().warn( TAG, "Printer queue stopped, Printer resting" );
            return;
        }

        boolean shouldMerge = mergeMode && !queue.isEmpty() && queue.getLast().batched;
        PendingJob entry = null;
        if ( shouldMerge ) {
            entry = queue.getLast();
            entry.data = ByteArrays.concat( entry.data, data );
        } else {
            entry = new PendingJob();
            entry.batched = mergeMode;
            entry.type = type;
            if (mergeMode) entry.type = JobType.DATA;
            entry.finalChunk = !mergeMode;
            entry.data = data;
            queue.addLast(entry);
        }
    }

    /**
     * Prepares an image to be sent as a command.
     * @param pending image message queued and to be processed.
     */
    private void enqueueImage(PendingJob pending) {

        byte[] formatData = new byte[ 0 ];

        int imageHeight = pending.bitmap.getHeight();
        int printingWidth = 576;
        // Calculate number of parts divided
        // e.g. an image of 576*600, imageStripHeight 500, will be divided into 2 parts, one of 576*500 and one of 576*100
        int parts = 1;
        // a single part keeps the full image height
        int remainder = imageHeight;
        if ( imageHeight > imageStripHeight ) {
            parts = imageHeight / imageStripHeight;
            remainder = imageHeight % imageStripHeight;
            if ( remainder > 0 ) parts++;
        }
        // Process cropping and send data, create the job for each part
        int startHeight = 0;
        for ( int i = 0; i < parts; i++ ) {
            int segmentHeight = imageStripHeight;
            if ( remainder == 0 ) { // all parts are full with data
                segmentHeight = imageStripHeight;
            } else { // still have parts and the last part remains
                if ( i < parts - 1 )
                    segmentHeight = imageStripHeight; // Not the last part
                else
                    segmentHeight = remainder; // The last part which has remainder data
            }

            // Extract the segment from the bitmap
            byte[] imageData = BitmapEncoder.encode(pending.bitmap, printingWidth, segmentHeight, startHeight, pending.density);

            if ( imageData == null )
                break;

            // increase the startHeight for the next part
            startHeight += segmentHeight;

            byte[] commandPrompt = new byte[] { };
            // add alignment data
            if ( pending.alignment.equals( BeepSpeed.AUTOMATIC ) ) {
                // default
                imageData = ByteArrays.concat(formatData, commandPrompt, imageData);
            } else {
                commandPrompt[2] = pending.alignment.getValue();
                imageData = ByteArrays.concat( formatData, commandPrompt, imageData, new byte[] { } );
            }
            // finish the job creation
            if(queueStopped){
                return;
            }
            PrintJob job = new DataCommand( connection, jobCallback, imageData, setupDelay );
            job.setCallback(jobListener);
            job.setDelay(imageDelay);
            job.type = JobType.IMAGE;
            // Only the image's last strip answers for it.
            job.needsAck = i == parts - 1 && pending.finalChunk;
            addJob( job );

            formatData = new byte[ 0 ];
        }
    }

    /**
     * Builds the GS W command from the printing area.
     * @param printerSettings printer configuration in which they all should be provided.
     * @return data of receiving settings to be applied to the next message.
     */
    private byte[] barcodeWidthCommand( PrinterSettings printerSettings ) {
        int mod = printerSettings.getPrintingArea();
        int div = 0;
        if ( printerSettings.getPrintingArea() > 255 ) {
            mod = printerSettings.getPrintingArea() % 256;
            div = printerSettings.getPrintingArea() / 256;
        }
        byte[] result = { (byte) 29, (byte) 87, (byte)mod, (byte)div };
        return result;
    }

    private byte[] encodeText( String str ) {
        byte[] payload;
        byte[] header = CodePage.CP_KANJI.getBytes();

        // build a list of characters
        LinkedList<Byte> characters = new LinkedList<>();
        for ( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );
            CharacterEncoder.EncodedChar encodedChar = charTable.encode( c );
            // do we need switch code page command?
            if ( !encodedChar.codePage.equals( codePage ) ) {
                // we have to switch code page
                byte[] setCodePage = encodedChar.codePage.getBytes();
                if ( encodedChar.codePage.equals( CodePage.CP_KANJI ) ) {
                    characters.add( header[ 0 ] );
                    characters.add( header[ 1 ] );
                    characters.add( encodedChar.bytes[0] );
                    characters.add(encodedChar.bytes[1]);
                } else {
                    characters.add( header[ 2 ] );
                    characters.add( header[ 3 ] );
                    characters.add( setCodePage[ 0 ] );//setCodePage code
                    characters.add( setCodePage[ 1 ] );
                    characters.add( setCodePage[ 2 ] );
                    characters.add( encodedChar.bytes[0] );
                    characters.add( encodedChar.bytes[1] );
                }
                // we are now using this code page
                codePage = encodedChar.codePage;

            } else { // current code page works, so just add the characters
                characters.add( encodedChar.bytes[0] );
                characters.add( encodedChar.bytes[1] );

            }
        }
        payload = new byte[ characters.size() ];
        for ( int i = 0; i < characters.size(); i++ ) {
            payload[ i ] = characters.get( i );
        }
        return payload;
    }

    /**
     * Builds the GS E command from the print quality.
     * @param i printer configuration in which they all should be provided.
     * @return data of receiving settings to be applied to the next message.
     */
    private static byte[] emphasisCommand( PrinterSettings i ) {
        byte payload[] = new byte[] {
                (byte) 29, (byte) 69,
                (byte) i.getPrintQuality()
        };

        return payload;
    }

    /**
     * Builds the GS L command from the left margin.
     * @param i printer configuration in which they all should be provided.
     * @return data of receiving settings to be applied to the next message.
     */
    private static byte[] hriPositionCommand( PrinterSettings i ) {
        int mod = i.getLeftMargin();
        int div = 0;
        if ( i.getLeftMargin() > 255 ) {
            mod = i.getLeftMargin() % 256;
            div = i.getLeftMargin() / 256;
        }

        byte payload[] = new byte[] {
                (byte) 29, (byte) 76, (byte)mod, (byte)div
        };

        return payload;
    }

    /**
     * Builds the GS e command from the narrow and wide widths.
     * @param i printer configuration in which they all should be provided.
     * @return data of receiving settings to be applied to the next message.
     */
    private static byte[] barcodeSizeCommand( PrinterSettings i ) {
        byte payload[] = new byte[] {
                (byte) 29, (byte) 101, (byte)i.getNarrowWidth(), (byte)i.getWideWidth()
        };

        return payload;
    }

    /**
     * Builds the GS h command from the bar code height.
     * @param i printer configuration in which they all should be provided.
     * @return data of receiving settings to be applied to the next message.
     */
    private static byte[] rotationCommand(PrinterSettings i) {
        byte payload[] = new byte[] {
                (byte) 29, (byte) 104, (byte)i.getBarCodeHeight()
        };

        return payload;
    }

    /**
     * Builds the GS w command from the width magnification.
     * @param i printer configuration in which they all should be provided.
     * @return data of receiving settings to be applied to the next message.
     */
    private static byte[] printSpeedCommand( PrinterSettings i ) {
        byte payload[] = new byte[] { (byte) 29, (byte) 119, (byte)i.getWidthMagnification() };

        return payload;
    }

    interface PrinterCallback {
        void onJobStart();
        void onJobEnd();
    }

    /**
     * Empty callback handed to every job.
     */
    Command.Callback jobListener = new Command.Callback() {

    };

    /**
     * Listener handed to every job; called when a job succeeds.
     */
    PrintJob.JobListener jobCallback = new PrintJob.JobListener() {

        @Override
        public void onDone() {
        }
    };

    /**
     * triggered by status bytes request,
     */
    private synchronized void onStatusReceived() {

        // currentJob is null when the job was stopped before its status bytes arrived
        if (currentJob == null) {
            Logger.getInstance().info( TAG, "currentMessage was nulled before receiving its status bytes response. It means it was stopped first and the status bytes came after." );
            return;
        }

        if (currentJob.type.equals( JobType.IMAGE )) {
            callback.onJobEnd();
        }

        if ( currentJob.needsAck && (currentJob.type.equals( JobType.DATA ) || currentJob.type.equals( JobType.TEXT ) || currentJob.type.equals( JobType.IMAGE )) ) {
            // only when the job acknowledgement is set the response triggered.
            ListenerBroadcaster.getInstance().publishResult(PrinterResult.SUCCESSFUL);
        }

        jobs.remove( currentJob );
        // no job queued, wait for a new one
        if ( jobs.isEmpty() ) {
            currentJob = null;
            Logger.getInstance().info( TAG, "Printer msg queue empty." );
            return;
        }

        if(queueStopped){
            Logger.getInstance().warn( TAG, "Printer queue stopped, no more printing jobs will be processed until READY status be received from T25 printer." );
            return;
        }

        // an enqueued job can be started now
        currentJob = jobs.getFirst();
        try {
            Thread.sleep( currentJob.getDelay() );
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentJob.type.equals( JobType.IMAGE )) {
            callback.onJobStart();
        }
        Logger.getInstance().info( TAG, "Printing next queued message." );
        currentJob.send();
    }

    /**
     * sendData restart command.
     */
    public void restartPrinter() {

        //send start command.
        Logger.getInstance().warn( TAG, "Sending restart printer command" );
        McuStartCommand printerRestart = new McuStartCommand(connection);
        printerRestart.send();
    }

    /**
     * Adds print task to the queue.
     */
    @Override
    public synchronized void printBitmap(Bitmap bm) {

        if(queueStopped || (maxQueueSize > 0 && (queue.size()) >= maxQueueSize)){
            return;
        }

        reset();
        PendingJob entry = new PendingJob();
        entry.type = JobType.IMAGE;
        entry.bitmap = bm;
        // if it is sent by batch mode, it's not the last chunk
        entry.finalChunk = !mergeMode;
        entry.density = printDensity;
        entry.alignment = alignment;
        entry.fontSize = fontSize;
        queue.addLast(entry);
    }

    public void setCodePage( CodePage codePage ) {
        byte[] header = CodePage.CP_KANJI.getBytes();
        //send HEADER
        byte[] headerCode = new byte[] { header[ 2 ], header[ 3 ] };
        queueCommand( headerCode, JobType.SET_CODE_PAGE );
        if ( codePage.equals( CodePage.CP_KANJI ) ) {
            headerCode = new byte[] { header[ 0 ], header[ 1 ] }; //send Kanji code
            queueCommand( headerCode, JobType.SET_CODE_PAGE );
        } else {
            queueCommand( codePage.getBytes() , JobType.SET_CODE_PAGE);
        }
        this.codePage = codePage;
    }

    /**
     * Sends print job to the printer
     */
    @Override
    public void printBarcode(BarcodeType type, String data ) {

        // validation
        if ( BarcodeType.UPC_A.equals( type ) ) {
            // may be 11 or 12 digits
            if (data.length() < 11 || data.length() > 12) {
                throw new ScannerException(TAG, "The length has to be between 11 and 12.");
            }
            if (!DigitUtils.isDigits(data)) {
                throw new ScannerException(TAG, "The data admits only numbers.");
            }
        } else if ( BarcodeType.UPC_E.equals( type ) ) {
            // must be six digits
            if (data.length() != 6) {
                throw new ScannerException(TAG, "The length has to be 6.");
            }
            if (!DigitUtils.isDigits(data)) {
                throw new ScannerException(TAG, "The data admits only numbers.");
            }
        } else if ( BarcodeType.JAN_EAN_13.equals( type ) ) {
            // may be 12 or 13 digits
            if (data.length() < 12 || data.length() > 13) {
                throw new ScannerException(TAG, "The length has to be between 12 and 13.");
            }
            if (!DigitUtils.isDigits(data)) {
                throw new ScannerException(TAG, "The data admits only numbers.");
            }
        } else if ( BarcodeType.JAN_EAN_8.equals( type ) ) {
            // may be 7 or 8 digits
            if (data.length() < 7 || data.length() > 8) {
                throw new ScannerException(TAG, "The length has to be between 7 and 8.");
            }
            if (!DigitUtils.isDigits(data)) {
                throw new ScannerException(TAG, "The data admits only numbers.");
            }
        } else if ( BarcodeType.ITF.equals( type ) ) {
            // must be digits
            if (!DigitUtils.isDigits(data)) {
                throw new ScannerException(TAG, "The data admits only numbers.");
            }
        }
        printBarcodeData( type, data.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Prints into a bar code from data bytes using a specific barcode type.
     * @param type barcode type
     * @param data barcode data.
     */
    public void printBarcodeData( BarcodeType type, byte[] data ) {

        // encode the params
        byte[] code = type.getBytes();
        if ( BarcodeType.UPC_A.equals( type ) ) { // valid data is between 11 and 12 digit
            if ( data.length == 12 ) {
                //Checkdigit length only accepts 11
                data[ 11 ] = 0;
            }
        } else if ( BarcodeType.UPC_E.equals( type ) ) { // valid data is 6 digit
            // build the code
            String upceCode = CheckDigitEncoder.buildCode( new String( data ) );
            data = upceCode.getBytes();
            if ( data.length == 12 ) {
                //Checkdigit length only accepts 11
                data[ 11 ] = 0;
            }
        } else if ( BarcodeType.JAN_EAN_13.equals( type ) ) {
            // 12 or 13 digits
            if ( data.length == 13 ) {
                //Checkdigit
                data[ 12 ] = 0;
            }
        } else if ( BarcodeType.JAN_EAN_8.equals( type ) ) {
            // 7 or 8 digits
            if ( data.length == 8 ) {
                //Checkdigit
                data[ 7 ] = 0;
            }
        } else if ( BarcodeType.CODE_39.equals( type ) ) {
            //Append NUL to the end of the byte array
            data = ByteArrays.concat( data, new byte[][]{ {0} } );
        } else if ( BarcodeType.ITF.equals( type ) ) {
            // ITF data is sent unchanged

        } else if ( code[0] == 73 ) {
            data = ByteArrays.concat( new byte[]{ (byte) 123, code[ 1 ] }, new byte[][] {data} );

        } else {
            data = null;
        }
        byte[] pattern = new byte[] { (byte) 29, (byte) 107, code[ 0 ], (byte) data.length};
        byte[] invisibleCharacters = new byte[] {
        };

        queueCommand( ByteArrays.concat( pattern, data, invisibleCharacters ), JobType.DATA );
    }

    @Override
    public void applySettings(PrinterSettings printerSettings ) {
        fontSize = printerSettings.getPrintQuality();
        queueCommand( emphasisCommand( printerSettings ), JobType.SET_PRINTER_SETTINGS );
        queueCommand( hriPositionCommand( printerSettings ), JobType.SET_PRINTER_SETTINGS );
        queueCommand( barcodeWidthCommand( printerSettings ), JobType.SET_PRINTER_SETTINGS );
        queueCommand( barcodeSizeCommand( printerSettings ), JobType.SET_PRINTER_SETTINGS );
        queueCommand( rotationCommand( printerSettings ), JobType.SET_PRINTER_SETTINGS );
        queueCommand( printSpeedCommand( printerSettings ), JobType.SET_PRINTER_SETTINGS );
        this.alignment = printerSettings.getAlignment();
    }

    @Override
    public void printText( String str ) {
        queueCommand( encodeText( str + "\n" ) , JobType.TEXT);
        setCodePage( this.codePage ); // restore code page
    }

    public void sendRaw(byte[] data) {
        if (currentJob != null && !queueStopped) {
            currentJob.onFailure(data);
        }
    }

    /**
     * Prints into the printer a new line.
     */
    public synchronized void printNewLine() {
        byte[] cmd = " \n".getBytes();

        PendingJob pending = new PendingJob();
        pending.batched = mergeMode;
        pending.type = PrintJob.JobType.TEXT;
        pending.finalChunk = false;
        pending.data = cmd;
        queue.addLast( pending );

        setCodePage( this.codePage ); // restore code page
    }

    public void parseStatusBytes(byte[] data) {
        // When several status groups are received, only the last one is used.
        int baseIndex = 0;
        if ( data.length >= 4 ) {
            baseIndex = (data.length / 4 - 1) * 4; // 0 4 8 12 16 20 24 for 1 2 3 4 5 6 7 status bytes group
        }

        boolean leverError = false;
        boolean voltageError = false;
        boolean mechanicalError = false;
        boolean motorError = false;
        boolean hardwareError = false;

        // first byte
        if ( data.length - baseIndex >= 1 ) {
            byte b = data[ 0 + baseIndex ];
            onlineFlag = ( ( b >> 3 ) & 1 ) == 0;
            bufferHasSpace = ((b >> 1) & 1) == 0;
        }
        // second byte
        if ( data.length - baseIndex >= 2 ) {
            byte b = data[ 1 + baseIndex ];
            voltageError = ((b >> 0) & 1) == 1;
            mechanicalError = ((b >> 1) & 1) == 1;
            headUp = ((b >> 2) & 1) == 1;
            hardwareError = ((b >> 5) & 1) == 1;
            motorError = ((b >> 6) & 1) == 1;

        }
        // third byte
        if ( data.length - baseIndex >= 3 ) {
            byte b = data[ 2 + baseIndex ];
            outOfPaper = ((b >> 2) & 1) == 1;
            if (outOfPaper) {
                ListenerBroadcaster.getInstance().notifyOutOfPaper();
            }
        }

        leverError = headUp || outOfPaper || mechanicalError || voltageError || motorError || hardwareError;

        if ( !onlineFlag && online ) {
            online = false;

            Logger.getInstance().warn( TAG, "printer is off line due to some problem." );

            if(leverError){
                //check error type
                PrinterResult result = PrinterResult.READY;
                if(headUp){
                    result = PrinterResult.ERROR_HEAD_UP;
                } else if(outOfPaper) {
                    result = PrinterResult.ERROR_OUT_OF_PAPER;
                } else if(mechanicalError){
                    result = PrinterResult.ERROR_RECEIVING_DATA;
                } else if(voltageError){
                    result = PrinterResult.ERROR_VOLTAGE;
                } else if(motorError){
                    result = PrinterResult.ERROR_THERMAL_MOTOR;
                } else if(hardwareError){
                    result = PrinterResult.ERROR_HARDWARE;
                }

                Logger.getInstance().warn( TAG, "Printer has stopped. All print jobs in queue will be canceled. " );

                clearJobs();
                ResetBufferCommand clearBufferCmd = new ResetBufferCommand( connection );
                clearBufferCmd.send();
                restartPrinter();

                ListenerBroadcaster.getInstance().publishResult(result);

            } else if (!bufferHasSpace && currentJob != null) {
                Logger.getInstance().warn( TAG, "Printer buffer full. Holding currentMsg to keep sending once the printer buffer has space" );
                currentJob.setSendingEnabled(false);
            }

            queueStopped = leverError;
        } else if ( onlineFlag != online ) {
            online = true;
            Logger.getInstance().warn( TAG, "printer has recovered from error." );
            if (queueStopped) {
                clearJobs();
                ResetBufferCommand clearBufferCmd = new ResetBufferCommand( connection );
                clearBufferCmd.send();
                ListenerBroadcaster.getInstance().publishResult(PrinterResult.READY);
            } else if (bufferHasSpace && currentJob != null) {
                Logger.getInstance().warn( TAG, "curMsg in hold state will be resend" );
                currentJob.setSendingEnabled(true);
            }
            queueStopped = false;
        }
        // fourth byte
        if ( data.length - baseIndex >= 4 ) {
            byte b = data[ 3 + baseIndex ];
            if (b == 0x31) {
                onStatusReceived();
            }
        }
    }

    public void requestStatus() {
        StatusRequestCommand stat = new StatusRequestCommand( connection, (byte)1 );
        stat.send();
    }

    /**
     * Resets the format of this printer.
     */
    @Override
    public void reset() {
        this.codePage = CodePage.CP_DEFAULT;
        queueCommand( new byte[] { 0x1b, 0x40 }, JobType.RESET );
    }

    /**
     * Cancels all messages that have been enqueued.
     */
    public synchronized void clearJobs() {
        // cleanup merge mode
        mergeMode = false;
        synchronized ( queue ) {
            if ( currentJob != null ) {
                currentJob.cancel();
            }
            jobs.clear();
            queue.clear();
            currentJob = null;
        }

    }

    public void stopPrinting() {
        // stop the queue processing worker
        workerRunning = false;
        clearJobs();
    }

    /**
     * Class to hold a building message (so-called job) before being ready to send it.
     * It can be queued before entering the to-send-job queue.
     */
    class PendingJob {

        public boolean batched = false;
        public boolean finalChunk = false;
        public JobType type = null;

        // variables hold possible data to print
        public byte[] data = null;
        public Bitmap bitmap = null;
        public int density = 0;
        public BeepSpeed alignment = BeepSpeed.AUTOMATIC;
        public int fontSize = 0;
    }

    /**
     * Starts the worker that moves pending jobs into the job queue.
     */
    public void startWorker() {

        if ( workerThread == null ) {
            workerRunning = true;
            workerThread = new Thread( new Runnable() {

                @Override
                public void run() {
                    // lower the priority of this thread
                    Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND );

                    // we want to quit as soon as workerRunning gets false
                    while ( workerRunning ) {
                        try {

                            // the take runs under the lock the queueing and status methods hold
                            synchronized ( EscPosPrinter.this ) {
                                if (!queueStopped && !queue.isEmpty()) {
                                    PendingJob foundJob = queue.getFirst();
                                    if ( !foundJob.batched ||
                                            (foundJob.batched && !mergeMode)) {
                                        queue.removeFirst();
                                        enqueueEntry(foundJob);
                                    }
                                }
                            }
                            // sleep a little under all circumstances
                            Thread.sleep( 100 );
                        } catch ( Exception e ) {
                            Logger.getInstance().warn( TAG, e.getMessage() );
                            e.printStackTrace();
                        }
                    }

                }
            } );
            workerThread.start();
        }
    }

    /** An acknowledgement frame from the printer, for the job in flight; same as sendRaw. */
    public void onFrameAck(byte[] data) {
        sendRaw(data);
    }

    /** Status bytes from the printer; same as parseStatusBytes. */
    public void onFrameData(byte[] data) {
        parseStatusBytes(data);
    }

    /** Same as printBitmap. */
    public void printImage(Bitmap bm) {
        printBitmap(bm);
    }

    @Override
    public void setSettings(PrinterSettings printerSettings) {
        applySettings(printerSettings);
    }

    /** Ends merging, so the worker sends the batched entries. */
    @Override
    public void flush() {
        mergeMode = false;
    }
}
