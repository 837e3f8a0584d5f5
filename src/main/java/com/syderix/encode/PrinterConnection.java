/*
 * Keeps a printer port open and turns its polled status, and the replies of an attached barcode
 * reader, into listener callbacks. connect registers Bluetooth and USB receivers, sets connected
 * and starts a ConnectTask; openConnection opens the PrinterBase port and starts a status-polling
 * thread, a barcode-reading thread or both, depending on the ConnectionMode. The worker threads do
 * all their port I/O while holding the PrinterConnection monitor, so a status poll and a barcode
 * exchange never interleave on the port, and they record changes in the shared state fields. Every
 * callback is wrapped in a Runnable and posted to the Handler, so listeners run on the thread that
 * built this object and only while connected is true. A failed poll on a tcp: port starts a
 * ReconnectThread, which calls stopConnection(false, ...) with reconnectListener.
 */
package com.syderix.encode;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.f.bluetooth.PrinterBase;
import com.f.bluetooth.PrinterException;
import com.f.bluetooth.PrinterStatus;

import java.util.Locale;

/**
 * Each state field starts as Invalid, becomes Impossible after a failed poll and otherwise follows
 * the last reading; a transition is reported once, when it happens, not on every poll that sees
 * the same value.
 */
public class PrinterConnection {

    /**
     * Connect and Disconnect come from bit 1 of the state reply; Impossible is set when no reply
     * is matched within 500 ms.
     */
    public enum BarcodeReaderState {
        Invalid,
        Impossible,
        Connect,
        Disconnect,
    }

    /**
     * Open means the drawer bit in the status equals cashDrawerOpenLevel, so the same bit value
     * can mean open or closed depending on that setting.
     */
    public enum CashDrawerState {
        Invalid,
        Impossible,
        Open,
        Close,
    }

    /**
     * Standard runs only status polling, OnlyBarcodeReader only the barcode thread and
     * WithBarcodeReader both; the two barcode modes also write a four-byte command right after the
     * port opens.
     */
    public enum ConnectionMode {
        Standard,
        WithBarcodeReader,
        OnlyBarcodeReader,
    }

    public enum CoverState {
        Invalid,
        Impossible,
        Open,
        Close,
    }


    /**
     * When the status reports paper empty, Empty wins even if the near-empty bits are also set.
     */
    public enum PaperState {
        Invalid,
        Impossible,
        Ready,
        NearEmpty,
        Empty,
    }

    public enum PrinterState {
        Invalid,
        Impossible,
        Online,
        Offline,
    }

    /**
     * The drawer bit value that is read as open; true unless setCashDrawerOpenLevel changes it.
     */
    private boolean cashDrawerOpenLevel;
    private Context context;
    /**
     * Replaced by openConnection only when it is null or its running flag is cleared, so a live
     * poller is reused.
     */
    StatusPollingThread statusThread;
    private int portParam;
    private PrinterEventListener eventListener;
    BarcodeReaderThread barcodeThread;
    String address;
    private BroadcastReceiver aclReceiver;
    /**
     * Passed to stopConnection by ReconnectThread; it is created in the constructor and never
     * replaced.
     */
    PrinterCallback reconnectListener;
    /**
     * Replaced only when null or no longer alive, so the two paths that start it never run two
     * reconnects at once.
     */
    private ReconnectThread reconnectThread;
    private String settings;
    DeviceNameNormalizer protocol;
    /**
     * Null means no port is open; openConnection sets it and clears it again on failure, and both
     * worker threads test it under the monitor before touching the port.
     */
    PrinterBase connection;
    ConnectionMode mode;
    CoverState coverState;
    CashDrawerState cashDrawerState;
    PrinterState printerState;
    PaperState paperState;
    /**
     * Set by connect before the port is opened and cleared only by stopConnection(true, ...);
     * EventTask drops callbacks and ReconnectThread does nothing while it is false.
     */
    boolean connected;
    BarcodeReaderState barcodeReaderState;
    ConnectRetryThread retryThread;
    /**
     * Created in the constructor, so it is bound to the Looper of the constructing thread and
     * every posted event and notifier runs there.
     */
    Handler handler;

    private BroadcastReceiver usbReceiver;

    /**
     * One poll cycle every 200 ms: on usb: ports drain stale input first, then request the reader
     * state, report attach or detach changes, and fetch and post barcode data when the pending bit
     * is set.
     */
    class BarcodeReaderThread extends Thread {
        private final int pollInterval;
        private final int timeout;
        private boolean running;

        private BarcodeReaderThread() {
            pollInterval = 200;
            timeout = 500;
            running = true;
        }

        /**
         * Guarded by this thread's own monitor, not the PrinterConnection one, so setRunning does
         * not wait for a port exchange in progress.
         */
        synchronized void setRunning(boolean flag) {
            this.running = flag;
        }

        synchronized boolean getRunning() {
            return this.running;
        }

        /**
         * The outer loop restarts polling after a PrinterException or interruption ends the inner
         * loop, for as long as running stays set.
         */
        public void run() {
            while (getRunning()) {
                // 1032 bytes hold the 6-byte data header plus the largest payload accepted below,
                // 1024 bytes, with 2 bytes to spare.
                byte[] recvBuf = new byte[1032];
                try {
                    while (getRunning()) {
                        Thread.sleep((long) pollInterval);
                        // The whole request and reply exchange is done under the monitor so the
                        // status poller and openConnection cannot use the port in the middle of
                        // it.
                        synchronized (PrinterConnection.this) {
                            if (connection == null) {
                                // This only leaves the inner loop; the outer loop re-enters it, so
                                // while no port is open the thread keeps checking every 200 ms.
                                break;
                            }
                            int index;
                            long currentTimeMillis = System.currentTimeMillis();
                            // The write and quiet-period drain below run for usb: ports only.
                            if (PrinterConnection.this.connection.getPortName().toLowerCase(Locale.ENGLISH).startsWith("usb:")) {
                                byte[] buf = new byte[]{(byte) 27, (byte) 30, (byte) 97, (byte) 0};
                                PrinterConnection.this.connection.writePort(buf, 0, buf.length);
                                long clockTicks = System.currentTimeMillis();
                                // Drain pending input until nothing arrives for 100 ms; give up after 5 s
                                for (; ; ) {
                                    // Each nonzero read pauses 10 ms and restarts the quiet clock;
                                    // for example input at 0 ms and 60 ms with nothing after
                                    // leaves the loop at about 160 ms.
                                    if (PrinterConnection.this.connection.readPort(recvBuf, 0, recvBuf.length) != 0) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                        }
                                        clockTicks = System.currentTimeMillis();
                                    }
                                    if (100 < System.currentTimeMillis() - clockTicks) {
                                        break;
                                    }
                                    // The 5 s limit counts from the time taken at the start of
                                    // this cycle; the exception is caught at the bottom of run and
                                    // ends the inner loop.
                                    if (5000 < System.currentTimeMillis() - currentTimeMillis) {
                                        throw new PrinterException("Error");
                                    }
                                }
                            }
                            // Discards whatever is already waiting so the scan below sees only
                            // bytes that arrive after the request.
                            PrinterConnection.this.connection.readPort(recvBuf, 0, recvBuf.length);
                            // Ask for the barcode reader state; the reply echoes the request followed by a state byte
                            byte[] stateRequest = new byte[]{(byte) 27, (byte) 29, (byte) 66, (byte) 49};
                            PrinterConnection.this.connection.writePort(stateRequest, 0, stateRequest.length);
                            byte bData = (byte) 0;
                            long nowTicks = System.currentTimeMillis();
                            boolean status = false;
                            int posBuf = 0;
                            // Reads until the echo is found, 500 ms pass or running is cleared;
                            // posBuf keeps the count of bytes collected so far.
                            while (getRunning()) {
                                posBuf += PrinterConnection.this.connection.readPort(recvBuf, posBuf, recvBuf.length - posBuf);
                                // The scan needs the 4-byte echo plus the state byte, so offsets
                                // run from 0 to posBuf-5 and index+4 stays in range; with posBuf 7
                                // it checks offsets 0, 1 and 2.
                                if (5 <= posBuf) {
                                    index = 0;
                                    while (true) {
                                        if (index > posBuf - 5) {
                                            break;
                                        }
                                        if (recvBuf[index] == 27 && recvBuf[index + 1] == 29 && recvBuf[index + 2] == 66 && recvBuf[index + 3] == 49) {
                                            bData = recvBuf[index + 4];
                                            status = true;
                                            break;
                                        }
                                        index++;
                                    }
                                }
                                if (status) {
                                    break;
                                } else if (500 < System.currentTimeMillis() - nowTicks) {
                                    break;
                                }
                            }
                            if (status) {
                                // Bit 1: reader attached, bit 0: barcode data pending
                                if ((bData & 2) != 0) {
                                    // Only a change of state posts an event; repeated polls with
                                    // the bit still set stay silent.
                                    if (PrinterConnection.this.barcodeReaderState != BarcodeReaderState.Connect) {
                                        PrinterConnection.this.barcodeReaderState = BarcodeReaderState.Connect;
                                        PrinterConnection.this.handler.post(new EventTask(EventType.BarcodeReaderConnect));
                                    }
                                } else if (PrinterConnection.this.barcodeReaderState != BarcodeReaderState.Disconnect) {
                                    PrinterConnection.this.barcodeReaderState = BarcodeReaderState.Disconnect;
                                    PrinterConnection.this.handler.post(new EventTask(EventType.BarcodeReaderDisconnect));
                                }
                                if ((bData & 1) != 0) {
                                    // Discards leftover input before the data request, for the
                                    // same reason as the earlier read.
                                    PrinterConnection.this.connection.readPort(recvBuf, 0, recvBuf.length);
                                    // Request the data; the reply header carries a little-endian 16-bit length
                                    byte[] dataRequest = new byte[]{(byte) 27, (byte) 29, (byte) 66, (byte) 50};
                                    PrinterConnection.this.connection.writePort(dataRequest, 0, dataRequest.length);
                                    int recvLen = 0;
                                    boolean result = false;
                                    posBuf = 0;
                                    long headerTicks = System.currentTimeMillis();
                                    // This wait ends when the header arrives, running is cleared
                                    // or the timeout passes.
                                    while (getRunning()) {
                                        posBuf += PrinterConnection.this.connection.readPort(recvBuf, posBuf, recvBuf.length - posBuf);
                                        if (6 <= posBuf) {
                                            index = 0;
                                            while (true) {
                                                if (index > posBuf - 6) {
                                                    break;
                                                }
                                                if (recvBuf[index] == 27 && recvBuf[index + 1] == 29 && recvBuf[index + 2] == 66 && recvBuf[index + 3] == 50) {
                                                    // The two bytes after the echo are low then high;
                                                    // for example 0x10 and 0x02 give 16 + 2 × 256 = 528.
                                                    recvLen = ByteUtils.toUnsigned(recvBuf[index + 4]) + (ByteUtils.toUnsigned(recvBuf[index + 5]) * 256);
                                                    // Drops the header and anything before it; with the
                                                    // header at offset 2 and posBuf 20, posBuf becomes
                                                    // 12 and those 12 payload bytes move to the start of
                                                    // the buffer.
                                                    posBuf -= index + 6;
                                                    System.arraycopy(recvBuf, index + 6, recvBuf, 0, posBuf);
                                                    result = true;
                                                    break;
                                                }
                                                index++;
                                            }
                                            if (result) {
                                                break;
                                            }
                                        }
                                        if (timeout < System.currentTimeMillis() - headerTicks) {
                                            break;
                                        }
                                    }
                                    // A missing header or a length over 1024 skips the payload
                                    // with no event, which keeps the data inside the 1032-byte
                                    // buffer.
                                    if (result && recvLen <= 1024) {
                                        long nowTicks2 = System.currentTimeMillis();
                                        // Reads until recvLen bytes are buffered or 500 ms pass;
                                        // this loop stops on interruption rather than on the
                                        // running flag.
                                        while (!isInterrupted()) {
                                            if (recvLen <= posBuf) {
                                                break;
                                            }
                                            posBuf += PrinterConnection.this.connection.readPort(recvBuf, posBuf, recvBuf.length - posBuf);
                                            if (500 < System.currentTimeMillis() - nowTicks2) {
                                                break;
                                            }
                                        }
                                        // Posts the first recvLen bytes once the whole payload has
                                        // arrived. A short payload cut off by the timeout is not
                                        // posted.
                                        if (recvLen <= posBuf) {
                                            // Only recvLen bytes are copied; any bytes read beyond
                                            // the payload are dropped with the buffer.
                                            byte[] data = new byte[recvLen];
                                            System.arraycopy(recvBuf, 0, data, 0, recvLen);
                                            EventTask task = new EventTask(EventType.BarcodeDataReceive);
                                            task.setData(data);
                                            PrinterConnection.this.handler.post(task);
                                        }
                                    }
                                }
                            } else {
                                // Without a state reply the reader is marked Impossible once;
                                // later misses stay silent until a reply sets Connect or
                                // Disconnect again.
                                if (getRunning()) {
                                    if (PrinterConnection.this.barcodeReaderState != BarcodeReaderState.Impossible) {
                                        PrinterConnection.this.barcodeReaderState = BarcodeReaderState.Impossible;
                                        // Only in OnlyBarcodeReader mode on a tcp: port does a
                                        // missing barcode reply start a reconnect, since only then
                                        // does no status poller run.
                                        if (PrinterConnection.this.mode == ConnectionMode.OnlyBarcodeReader && PrinterConnection.this.connection.getPortName().toLowerCase(Locale.ENGLISH).startsWith("tcp:") && (PrinterConnection.this.reconnectThread == null || !PrinterConnection.this.reconnectThread.isAlive())) {
                                            PrinterConnection.this.reconnectThread = new ReconnectThread();
                                            PrinterConnection.this.reconnectThread.start();
                                        }
                                        PrinterConnection.this.handler.post(new EventTask(EventType.BarcodeReaderImpossible));
                                    }
                                }
                            }
                        }
                    }
                } catch (PrinterException e) {
                } catch (InterruptedException e2) {
                }
            }
        }
    }

    /**
     * Polls the printer once a second, posts an event for each changed state and then a packed
     * status word through postStatusUpdate.
     */
    class StatusPollingThread extends Thread {
        private final int pollInterval;
        private final int statusTimeout;
        private boolean running;

        private StatusPollingThread() {
            pollInterval = 1000;
            statusTimeout = 300000;
            running = true;
        }

        synchronized void setRunning(boolean flag) {
            this.running = flag;
        }

        synchronized boolean getRunning() {
            return this.running;
        }

        public void run() {
            boolean statusModified;
            long nowTicks = System.currentTimeMillis();
            // The sleep at the end is outside the synchronized block, so other threads can take
            // the monitor between polls.
            while (getRunning()) {
                synchronized (PrinterConnection.this) {
                    statusModified = false;
                    try {
                        if (PrinterConnection.this.connection != null) {
                            PrinterStatus status = new PrinterStatus();
                            status.offline = true;
                            status = PrinterConnection.this.connection.getStatus();
                            // A zero-length status is handled as a port error, so the catch below
                            // marks every state Impossible.
                            if (status.rawLength == 0) {
                                throw new PrinterException("Status Length is 0.");
                            }
                            if (status.offline) {
                                if (PrinterConnection.this.printerState != PrinterState.Offline) {
                                    PrinterConnection.this.printerState = PrinterState.Offline;
                                    PrinterConnection.this.handler.post(new EventTask(EventType.PrinterOffline));
                                    statusModified = true;
                                }
                            } else if (PrinterConnection.this.printerState != PrinterState.Online) {
                                PrinterConnection.this.printerState = PrinterState.Online;
                                PrinterConnection.this.handler.post(new EventTask(EventType.PrinterOnline));
                                statusModified = true;
                            }
                            if (status.rawLength != 0) {
                                // Empty is checked first; the near-empty flags matter only while
                                // paper is not empty.
                                if (status.paperEmpty) {
                                    if (PrinterConnection.this.paperState != PaperState.Empty) {
                                        PrinterConnection.this.paperState = PaperState.Empty;
                                        PrinterConnection.this.handler.post(new EventTask(EventType.PrinterPaperEmpty));
                                        statusModified = true;
                                    }
                                } else if (status.byte5Bit2 || status.byte5Bit1) {
                                    if (PrinterConnection.this.paperState != PaperState.NearEmpty) {
                                        PrinterConnection.this.paperState = PaperState.NearEmpty;
                                        PrinterConnection.this.handler.post(new EventTask(EventType.PrinterPaperNearEmpty));
                                        statusModified = true;
                                    }
                                } else if (PrinterConnection.this.paperState != PaperState.Ready) {
                                    PrinterConnection.this.paperState = PaperState.Ready;
                                    PrinterConnection.this.handler.post(new EventTask(EventType.PrinterPaperReady));
                                    statusModified = true;
                                }
                                if (status.coverOpen) {
                                    if (PrinterConnection.this.coverState != CoverState.Open) {
                                        PrinterConnection.this.coverState = CoverState.Open;
                                        PrinterConnection.this.handler.post(new EventTask(EventType.PrinterCoverOpen));
                                        statusModified = true;
                                    }
                                } else if (PrinterConnection.this.coverState != CoverState.Close) {
                                    PrinterConnection.this.coverState = CoverState.Close;
                                    PrinterConnection.this.handler.post(new EventTask(EventType.PrinterCoverClose));
                                    statusModified = true;
                                }
                                // With the default open level true, a true drawer bit means Open;
                                // after setCashDrawerOpenLevel(false), a false bit means Open.
                                if (status.cashDrawer == PrinterConnection.this.cashDrawerOpenLevel) {
                                    if (PrinterConnection.this.cashDrawerState != CashDrawerState.Open) {
                                        PrinterConnection.this.cashDrawerState = CashDrawerState.Open;
                                        PrinterConnection.this.handler.post(new EventTask(EventType.CashDrawerOpen));
                                        statusModified = true;
                                    }
                                } else if (PrinterConnection.this.cashDrawerState != CashDrawerState.Close) {
                                    PrinterConnection.this.cashDrawerState = CashDrawerState.Close;
                                    PrinterConnection.this.handler.post(new EventTask(EventType.CashDrawerClose));
                                    statusModified = true;
                                }
                            }
                        }
                    } catch (PrinterException e) {
                        // A failure seen after setRunning(false) is ignored, so stopping the
                        // poller does not post a stray Impossible event.
                        if (getRunning()) {
                            // Only the first failure in a row posts; while printerState stays
                            // Impossible later failures are silent, and the next good poll differs
                            // from Impossible so it reposts every state.
                            if (PrinterConnection.this.printerState != PrinterState.Impossible) {
                                PrinterConnection.this.printerState = PrinterState.Impossible;
                                PrinterConnection.this.paperState = PaperState.Impossible;
                                PrinterConnection.this.coverState = CoverState.Impossible;
                                PrinterConnection.this.cashDrawerState = CashDrawerState.Impossible;
                                PrinterConnection.this.handler.post(new EventTask(EventType.PrinterImpossible));
                                // Only tcp: ports start a ReconnectThread here; Bluetooth and USB
                                // losses go through the registered receivers.
                                if (PrinterConnection.this.connection.getPortName().toLowerCase().startsWith("tcp:") && (PrinterConnection.this.reconnectThread == null || !PrinterConnection.this.reconnectThread.isAlive())) {
                                    PrinterConnection.this.reconnectThread = new ReconnectThread();
                                    PrinterConnection.this.reconnectThread.start();
                                }
                                statusModified = true;
                            }
                        }
                    }
                    // Report the status at least every five minutes even without changes
                    if (300000 <= System.currentTimeMillis() - nowTicks) {
                        statusModified = true;
                    }
                    // Any change or the five-minute mark posts the status word and restarts the
                    // five-minute clock.
                    if (statusModified) {
                        PrinterConnection.this.postStatusUpdate();
                        nowTicks = System.currentTimeMillis();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e3) {
                }
            }
        }
    }

    /**
     * Turns a ConnectEvent into the matching PrinterCallback call when run on the Handler; with a
     * null listener it does nothing.
     */
    static class ConnectNotifier implements Runnable {
        private ConnectEvent event;
        private PrinterCallback listener;

        enum ConnectEvent {
            ConnectSuccess,
            ConnectFailure,
            ConnectAlreadyConnected,
            Disconnect,
        }

        ConnectNotifier(ConnectEvent event, PrinterCallback listener) {
            this.event = event;
            this.listener = listener;
        }

        public void run() {
            if (this.listener != null) {
                switch (this.event) {
                    case ConnectSuccess:
                        this.listener.onConnectResult(PrinterCallback.ConnectResult.Success);
                        return;
                    case ConnectFailure:
                        this.listener.onConnectResult(PrinterCallback.ConnectResult.Failure);
                        return;
                    case ConnectAlreadyConnected:
                        this.listener.onConnectResult(PrinterCallback.ConnectResult.AlreadyConnected);
                        return;
                    case Disconnect:
                        this.listener.onConnected();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs stopConnection(false, ...), which leaves connected set and the receivers registered; it
     * does nothing once connected has been cleared.
     */
    private class ReconnectThread extends Thread {
        private ReconnectThread() {
        }

        public void run() {
            if (PrinterConnection.this.connected) {
                PrinterConnection.this.stopConnection(false, PrinterConnection.this.reconnectListener);
            }
        }
    }

    /**
     * Carries one event, plus optional data or text, from a worker thread to the listener on the
     * Handler thread.
     */
    class EventTask implements Runnable {
        private byte[] data = null;
        private EventType eventType;
        private String text;

        EventTask(EventType eventType) {
            this.eventType = eventType;
        }

        synchronized void setText(String text) {
            this.text = text;
        }

        synchronized void setData(byte[] data) {
            // Stores a copy, so later writes to the caller's array do not change the payload that
            // is delivered.
            this.data = (byte[]) data.clone();
        }

        synchronized byte[] getData() {
            return this.data;
        }

        synchronized String getText() {
            return this.text;
        }

        public void run() {
            // connected and the listener are read when the task runs, not when it is posted, so
            // events queued before a disconnect are dropped.
            if (PrinterConnection.this.connected && PrinterConnection.this.eventListener != null) {
                switch (this.eventType) {
                    case PrinterImpossible:
                        PrinterConnection.this.eventListener.onPrinterImpossible();
                        break;
                    case AccessoryConnectSuccess:
                        PrinterConnection.this.eventListener.onAccessoryConnectSuccess();
                        break;
                    case AccessoryConnectFailure:
                        PrinterConnection.this.eventListener.onAccessoryConnectFailure();
                        break;
                    case AccessoryDisconnect:
                        PrinterConnection.this.eventListener.onAccessoryDisconnect();
                        break;
                    case PrinterOnline:
                        PrinterConnection.this.eventListener.onPrinterOnline();
                        break;
                    case PrinterOffline:
                        PrinterConnection.this.eventListener.onPrinterOffline();
                        break;
                    case PrinterPaperReady:
                        PrinterConnection.this.eventListener.onPrinterPaperReady();
                        break;
                    case PrinterPaperNearEmpty:
                        PrinterConnection.this.eventListener.onPrinterPaperNearEmpty();
                        break;
                    case PrinterPaperEmpty:
                        PrinterConnection.this.eventListener.onPrinterPaperEmpty();
                        break;
                    case PrinterCoverOpen:
                        PrinterConnection.this.eventListener.onPrinterCoverOpen();
                        break;
                    case PrinterCoverClose:
                        PrinterConnection.this.eventListener.onPrinterCoverClose();
                        break;
                    case CashDrawerOpen:
                        PrinterConnection.this.eventListener.onCashDrawerOpen();
                        break;
                    case CashDrawerClose:
                        PrinterConnection.this.eventListener.onCashDrawerClose();
                        break;
                    case BarcodeReaderImpossible:
                        PrinterConnection.this.eventListener.onBarcodeReaderImpossible();
                        break;
                    case BarcodeReaderConnect:
                        PrinterConnection.this.eventListener.onBarcodeReaderConnect();
                        break;
                    case BarcodeReaderDisconnect:
                        PrinterConnection.this.eventListener.onBarcodeReaderDisconnect();
                        break;
                    case BarcodeDataReceive:
                        // Data or text events with nothing attached produce no callback.
                        if (this.data != null) {
                            PrinterConnection.this.eventListener.onBarcodeDataReceive(getData());
                            break;
                        }
                        break;
                    case Updated:
                        if (this.text != null) {
                            PrinterConnection.this.eventListener.onStatusUpdate(getText());
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Calls openConnection until it succeeds or setRunning(false) is called, waiting about 5 s
     * between attempts.
     */
    class ConnectRetryThread extends Thread {
        private final int retryInterval = 100;
        private final int retryCount = 50;
        private boolean running = true;

        ConnectRetryThread() {
        }

        synchronized void setRunning(boolean flag) {
            this.running = flag;
        }

        synchronized boolean getRunning() {
            return this.running;
        }

        public void run() {
            while (getRunning()) {
                boolean opened;
                synchronized (PrinterConnection.this) {
                    // Passing true makes openConnection post accessory success or failure events
                    // for bt: and usb: addresses on every attempt.
                    opened = PrinterConnection.this.openConnection(true);
                }
                if (opened) {
                    setRunning(false);
                    break;
                }
                // 50 sleeps of 100 ms give the 5 s wait while testing running every 100 ms, so a
                // stop request takes effect within about 100 ms.
                for (int i = 0; i < 50 && getRunning(); i++) {
                    try {
                        Thread.sleep(100, 0);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    enum EventType {
        PrinterImpossible,
        AccessoryConnectSuccess,
        AccessoryConnectFailure,
        AccessoryDisconnect,
        PrinterOnline,
        PrinterOffline,
        PrinterPaperReady,
        PrinterPaperNearEmpty,
        PrinterPaperEmpty,
        PrinterCoverOpen,
        PrinterCoverClose,
        CashDrawerOpen,
        CashDrawerClose,
        BarcodeReaderImpossible,
        BarcodeReaderConnect,
        BarcodeReaderDisconnect,
        BarcodeDataReceive,
        Updated,
    }

    /**
     * Opens nothing; the port, receivers and threads are set up only by connect and
     * openConnection.
     */
    public PrinterConnection(ConnectionMode mode, String address, String settings, int portParam, Context context) {
        this.eventListener = null;
        this.connection = null;
        this.connected = false;
        this.printerState = PrinterState.Invalid;
        this.paperState = PaperState.Invalid;
        this.coverState = CoverState.Invalid;
        this.cashDrawerState = CashDrawerState.Invalid;
        this.barcodeReaderState = BarcodeReaderState.Invalid;
        this.handler = new Handler();
        this.cashDrawerOpenLevel = true;
        this.retryThread = null;
        this.statusThread = null;
        this.barcodeThread = null;
        this.reconnectThread = null;
        // The receivers are built here but registered only in connect, and unregistered by
        // stopConnection(true, ...).
        this.aclReceiver = new BluetoothDisconnectReceiver(this);
        this.usbReceiver = new UsbDetachReceiver(this);
        this.reconnectListener = new ReconnectCallback(this);
        this.mode = mode;
        this.address = address;
        this.settings = settings;
        this.portParam = portParam;
        this.context = context;
    }

    /**
     * Passing null clears the listener; events posted while it is null are dropped.
     */
    public synchronized void setEventListener(PrinterEventListener listener) {
        this.eventListener = listener;
    }

    /** Packs the current states into a status word and posts it as eight hex digits. */
    final void postStatusUpdate() {
        // Starts with only bit 27 set, 0x08000000; for example Offline with paper empty and cover
        // open gives 0x0800000c | 0x20000000, posted as "2800000c".
        int statusData = 134217728;
        // When the printer is Impossible the other states are ignored and the word stays
        // "08000000".
        if (this.printerState != PrinterState.Impossible) {
            // Any state but Offline clears the start bit, so Online with paper ready, cover closed
            // and drawer closed posts "00000000".
            if (this.printerState != PrinterState.Offline) {
                statusData = 0;
            }
            if (this.paperState == PaperState.Empty) {
                statusData |= 12;
            } else if (this.paperState == PaperState.NearEmpty) {
                statusData |= 4;
            }
            if (this.coverState == CoverState.Open) {
                statusData |= 536870912;
            }
            if (this.cashDrawerState == CashDrawerState.Open) {
                statusData |= 67108864;
            }
        }
        // %08x pads to eight lowercase hex digits, so small values keep their leading zeros.
        String statusText = String.format("%08x", new Object[]{Integer.valueOf(statusData)});
        EventTask task = new EventTask(EventType.Updated);
        task.setText(statusText);
        this.handler.post(task);
    }

    /**
     * With disconnect true it clears connected and unregisters both receivers; with false it only
     * starts a DisconnectTask, which is started in both cases.
     */
    final void stopConnection(boolean disconnect, PrinterCallback listener) {
        // Checking connected keeps each unregister paired with the registration made in connect,
        // since Android throws for a receiver that is not registered.
        if (disconnect && this.connected) {
            this.connected = false;
            this.context.unregisterReceiver(this.aclReceiver);
            this.context.unregisterReceiver(this.usbReceiver);
        }
        new DisconnectTask(this, disconnect, listener).start();
    }

    public void disconnect(PrinterCallback listener) {
        stopConnection(true, listener);
    }

    public PaperState getPaperState() {
        return this.paperState;
    }

    public void setCashDrawerOpenLevel(boolean openLevel) {
        this.cashDrawerOpenLevel = openLevel;
    }

    /**
     * A second call while connected posts AlreadyConnected to its listener and touches nothing
     * else.
     */
    public void connect(PrinterCallback listener) {
        if (this.connected) {
            this.handler.post(new ConnectNotifier(ConnectNotifier.ConnectEvent.ConnectAlreadyConnected, listener));
            return;
        }
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.context.registerReceiver(this.usbReceiver, usbFilter);
        this.context.registerReceiver(this.aclReceiver, bluetoothFilter);
        // connected is set before ConnectTask starts, so a call made while the first attempt is
        // still opening also gets AlreadyConnected.
        this.connected = true;
        new ConnectTask(this, listener).start();
    }

    public PrinterBase getConnection() {
        return this.connection;
    }

    /**
     * Returns true when a port is open or already was; on success it also starts any missing
     * worker threads and builds protocol from the address.
     */
    boolean openConnection(boolean requestPermission) {
        boolean opened = true;
        synchronized (this) {
            // An existing port returns at once, without starting threads or rebuilding protocol.
            if (this.connection != null) {
                return opened;
            }
            try {
                this.connection = PrinterBase.openPort(this.address, this.settings, this.portParam, this.context);
                // A port that opens but returns an empty status counts as a failure and is
                // released by the catch.
                if (this.connection.getStatus().rawLength == 0) {
                    throw new PrinterException("Status Length is 0.");
                }
                if (this.mode == ConnectionMode.WithBarcodeReader || this.mode == ConnectionMode.OnlyBarcodeReader) {
                    byte[] buf = new byte[]{(byte) 27, (byte) 29, (byte) 66, (byte) 51};
                    this.connection.writePort(buf, 0, buf.length);
                }
            } catch (PrinterException e) {
                // Errors from releasePort are ignored, and connection is reset to null so the next
                // call tries a fresh open.
                if (this.connection != null) {
                    try {
                        PrinterBase.releasePort(this.connection);
                    } catch (PrinterException e2) {
                    }
                    this.connection = null;
                }
                // Accessory events are posted only when requestPermission is true and the address
                // starts with bt: or usb:, compared in lower case.
                if (requestPermission && (this.address.toLowerCase(Locale.ENGLISH).startsWith("bt:") || this.address.toLowerCase(Locale.ENGLISH).startsWith("usb:"))) {
                    this.handler.post(new EventTask(EventType.AccessoryConnectFailure));
                }
                return false;
            }
        }
        // From here on the monitor is no longer held, so the threads started below can take it
        // straight away.
        if (requestPermission) {
            if (this.address.toLowerCase(Locale.ENGLISH).startsWith("bt:") || this.address.toLowerCase(Locale.ENGLISH).startsWith("usb:")) {
                this.handler.post(new EventTask(EventType.AccessoryConnectSuccess));
            }
        }
        // A new poller is started only when none exists or the old one was told to stop, so a
        // working poller is kept.
        if ((this.mode == ConnectionMode.Standard || this.mode == ConnectionMode.WithBarcodeReader) && (this.statusThread == null || !this.statusThread.getRunning())) {
            this.statusThread = new StatusPollingThread();
            this.statusThread.start();
        }
        if ((this.mode == ConnectionMode.WithBarcodeReader || this.mode == ConnectionMode.OnlyBarcodeReader) && (this.barcodeThread == null || !this.barcodeThread.getRunning())) {
            this.barcodeThread = new BarcodeReaderThread();
            this.barcodeThread.start();
        }
        // protocol is rebuilt from the address on each successful open, and left unchanged when
        // the port was already open.
        this.protocol = new DeviceNameNormalizer(this.address);
        return opened;
    }
}
