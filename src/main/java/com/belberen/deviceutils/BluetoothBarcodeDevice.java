/*
 * Connects a Bluetooth scanner through a Decoder. connect() builds the decoder and sends it the
 * client port text, then starts a Timer that calls decodeFrames every 200 ms on its own thread and
 * passes each result to handleScanObject. Result code 1 sets connected, and codes 2 and 3 clear
 * it. Meanwhile connect() sleeps on the calling thread until isConnected() returns true or 80
 * waits of 500 ms pass. The connected and connecting3 flags and scanTimer are shared by both
 * threads, and connect() reports the final state to the listener.
 */
package com.belberen.deviceutils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.obmeren.core.Decoder;
import com.obmeren.core.CharSource;
import com.obmeren.core.Metrics;
import com.obmeren.core.SymbolInfo;
import com.obmeren.core.ScanSession;
import com.obmeren.core.ScannerFactory;
import com.obmeren.core.LongChecks;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothBarcodeDevice extends ScannerDevice {

	/**
	 * Holds the latest decoder return value. closeOutputStream, each timer poll and handleOpen all
	 * overwrite it.
	 */
	private long sessionHandle;
	/**
	 * Stays null until closeOutputStream creates it. While it is null, the port methods return -1
	 * or send nothing.
	 */
	private Decoder scanSession = null;

	/**
	 * Null means no poll is scheduled. connect() creates a Timer only in that case, and the
	 * timeout path and code 3 null it so a later connect() can start a new one.
	 */
	private Timer scanTimer = null;
	private TimerTask scanTask = null;

	/**
	 * Set once getCountOf(null) returns a non-negative value, and cleared on failure, timeout or
	 * code 3. While it is set, connect() skips the attempt.
	 */
	private boolean connecting3 = false;

	/**
	 * A one-element array passed to decodeFrames. Element 0 is the object that gets dispatched and
	 * handed back to decodeFrame.
	 */
	private ScanSession[] scanObjects;

	public BluetoothBarcodeDevice(Context context, String addr,
			PeripheralListener listener, boolean encryption,
			int selectedAudioChannel) {
		super(context, addr, listener, encryption, selectedAudioChannel);
		// Clears connected and connecting3 so the first connect() passes its guard.
		closeInputStream();
	}

	/**
	 * Stores the task in scanTask so code 3 can cancel it. A non-negative decodeFrames result
	 * other than 1 is dispatched and element 0 is passed back to decodeFrame. A negative result
	 * skips the dispatch but still passes element 0 back when it exists.
	 */
	private TimerTask createScanTask() {
		// Task to execute scan for result
		scanTask = new TimerTask() {
			public void run() {
				// Exceptions are caught here so the Timer thread keeps polling.
				try {
				sessionHandle = scanSession.decodeFrames(scanObjects, 1L);
				if (LongChecks.isNonNegative(sessionHandle)) {
					if (sessionHandle != 1) {
						handleScanObject(scanObjects[0]);
						scanSession.decodeFrame(scanObjects[0]);
					}
				} else {

					if (scanObjects != null && scanObjects[0] != null) {
						// Enables scan.
						scanSession.decodeFrame(scanObjects[0]);
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		return scanTask;
	}

	// -------------
	// scan handlers
	// -------------

	// open
	private void handleOpen(ScanSession session) {

		// Result code 1 passes the raw text to the wrapped decoder and writes the device settings
		// and a four-char array ending in 0. It keeps the getSizeOf result in sessionHandle, then
		// stores the name and sets connected, which ends connect()'s wait loop.
		Metrics api = ScannerFactory.wrapDecoder(scanSession);
		String nck = session.getResult().getRawText();
		api.getCountOf(nck);

		session.getDevice().setRotation(4456451);
		session.getDevice().setZoom(4);

		char[] sumbology = new char[4];
		sumbology[0] = 65;
		sumbology[1] = 75;
		sumbology[2] = 90;
		sumbology[3] = 0;

		session.getDevice().getTextSink().write(sumbology, 4);

		long lSize = api.getSizeOf(session);

		sessionHandle = lSize;

		bluetoothName = session.getResult().getText();
		
		connected = true;
	}

	// close
	private void handleClose(ScanSession session) {
		session.getResult().getMetrics().getTotal();

		// Result code 2 clears the name and connected, so canListen() returns false.
		bluetoothName = "";

		connected = false;

	}

	// status
	private void handleStatus(ScanSession session) {
	}

	// scan error
	private void handleError(ScanSession session) {
	}

	// client data ready
	private void handleDataReceived(ScanSession session) {
		SymbolInfo symbolInfo = session.getResult().getSymbol();
		// Only symbol type 1 reaches the listener; every other type is dropped.
		switch (symbolInfo.getType()) {
		case 1: {
			CharSource charSymbol = symbolInfo.getCharData();
			String str = new String(charSymbol.getChars());
			// Remove trailing \r.
			if (str.indexOf("\r") > 0) {
				// Cuts at the first \r, so "ABC123\r\n" becomes "ABC123". A \r at index 0 is kept,
				// because the test is > 0.
				str = str.substring(0, str.indexOf("\r"));
			}
			if (str != null && listener != null) {
				listener.onAddressSelected(str, this);
			}
			break;
		}
		}
	}

	/**
	 * Runs on every connect(), replacing any earlier decoder. It looks up the remote device
	 * through the default adapter, sends a session whose text is "SerialPorts=client:" plus the
	 * device name, and returns getTotal(). Any exception thrown here reaches connect()'s catch.
	 */
	public long closeOutputStream() {
		btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		bluetoothName = btDevice.getName();

		scanSession = ScannerFactory.createDecoder();
		sessionHandle = scanSession.getCountOf("{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}");

		ScanSession scan = ScannerFactory.createSession();
		scan.getDevice().setRotation((int) 0x80550003);
		scan.getDevice().setZoom(5);
		scan.getDevice().getMessageSink().print("SerialPorts=client:" + bluetoothName);
		scanSession.getSizeOf(scan);

		
		return scanSession.getTotal();
	}

	/**
	 * Returns -1 when there is no decoder. Otherwise it sends the bare "SerialPorts" text and
	 * returns the getWeightOf result. connect() calls it once, at wait 20 (about 10 s).
	 */
	public long getPortStatus(){
		long result = -1;
		
		if ( scanSession == null )
		{
			return result;
		} else {
			ScanSession scan = ScannerFactory.createSession();
			scan.getDevice().setRotation((int) 0x80550003);
			scan.getDevice().setZoom(5);
			scan.getDevice().getMessageSink().print("SerialPorts");
			result = scanSession.getWeightOf(scan);
		}

		return result;
	}

	/**
	 * Resends the client port text from closeOutputStream and returns getSizeOf, or -1 when there
	 * is no decoder. connect() calls it at wait 40 (about 20 s).
	 */
	public long setPortStatus() {
		long result = -1;

		if ( scanSession == null )
		{
			return result;
		} else {
			String fullBluetoothSerialName = 
					"SerialPorts=client:" + bluetoothName;
			ScanSession scan = ScannerFactory.createSession();
			scan.getDevice().setRotation((int) 0x80550003);
			scan.getDevice().setZoom(5);
			scan.getDevice().getMessageSink().print(fullBluetoothSerialName);
			result = scanSession.getSizeOf(scan);
		}

		return result;
	}

	public void disconnectPort() {
		// Clears connected first, so the state is cleared even when no decoder exists and nothing
		// is sent.
		connected = false;
		
		if ( scanSession != null )
		{
			ScanSession scan = ScannerFactory.createSession();
			scan.getDevice().setRotation((int) 0x80100000);
			scan.getDevice().setZoom(0);
			
			scanSession.getSizeOf(scan);
		}
	}

	/**
	 * Always returns false.
	 */
	protected boolean handleScanObject(ScanSession scan) {
		int type = scan.getResult().getCode();
		switch (type) {
		case 1: {
			handleOpen(scan);
			break;
		}

		case 2: {
			handleClose(scan);
			break;
		}

		case 5: {
			handleStatus(scan);
			break;
		}

		case 4: {
			handleError(scan);
			break;
		}

		case 6: {
			handleDataReceived(scan);
			break;
		}

		case 3: {
			// Code 3 cancels the task and the Timer from the timer thread itself, then sleeps 1.5
			// s on that thread. Nulling scanTimer lets the next connect() schedule a new Timer.
			scanSession.getTotal();
			scanTask.cancel();
			if (scanTimer != null) {
				scanTimer.cancel();
			}
			PosUtils.sleepMillis(1500);
			connecting3 = false;
			connected = false;
			scanTimer = null;
			break;
		}
		}

		return false;

	}

	@Override
	protected boolean canListen() {
		return connected;
	}

	@Override
	public int getDeviceType() {
		return 24;
	}

	@Override
	public void startListening() {
		// The serial port driver always listens.
	}

	@Override
	public boolean connect() {
		// While connected or connecting, no attempt is made and the listener only gets the current
		// state.
		if (!connected && !connecting3) {
			try {
				closeOutputStream();
				scanObjects = new ScanSession[1];
				long returnValue = scanSession.getCountOf((String) null);
				// A negative result ends the attempt before any poll is scheduled.
				if (LongChecks.isNonNegative(returnValue)) {
					connecting3 = true;
					if (scanTimer == null) {
						scanTimer = new Timer();
						scanTimer.scheduleAtFixedRate(createScanTask(), 0, 200);
					}
					int attempts = 0;
				    // Waits up to 80 × 500 ms = 40 s for the timer thread's handleOpen to set
				    // connected.
				    while ((!isConnected()) && (attempts < 80)) {

				    	attempts++;
						if (attempts == 20) {
							long result = getPortStatus();
							PosUtils.logDebug(this, "Post Get Current result = "	+ result);
				    	}
				    	if (attempts == 40) {
				    		long result = setPortStatus();
							PosUtils.logDebug(this, "Post Set Current result = "	+ result);
				    	}

				    	PosUtils.sleepMillis(500);

				    }
					// On timeout it disconnects, clears the flag and stops polling so that a later
					// connect() starts over.
					if( !isConnected() ) {
						disconnect();
						connecting3 = false;
						if (scanTimer != null) {
							scanTimer.cancel();
							scanTimer = null;
						}
					}
				} else {
					connecting3 = false;
					connected = false;
				}
			} catch (Exception e) {
				connecting3 = false;
				connected = false;
				e.printStackTrace();
				Session.logUser(context, e.toString());
			}
			listener.onConnectionChanged( this, connected );
		}else{
			listener.onConnectionChanged( this, connected );
		}

		return connected;
	}

	@Override
	public void stopListening() {
		// The serial port driver will only stop listening when the
		// connection is terminated.
	}

	@Override
	public void disconnect() {
		// Sends the disconnect session, then blocks the caller for 1.5 s.
		disconnectPort();
		PosUtils.sleepMillis(1500);
	}

	public void closeInputStream() {
		connected = false;
		connecting3 = false;
	}
}
