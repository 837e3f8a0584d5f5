/*
 * Connects a Bluetooth serial scanner through a Decoder. connect() creates the decoder, sends the
 * client port text and schedules a Timer that calls decodeFrames every 200 ms. The Timer thread
 * passes each result to handleScanObject, and connect() polls isConnected() on its own thread for
 * up to 40 s. Result code 1 sets connected; codes 2 and 3 clear it, and code 3 also stops the
 * Timer. Exceptions on both threads are logged to Log and the user session instead of being
 * thrown. The listener is told the final state.
 */
package com.belberen.deviceutils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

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

public class BluetoothSerialDevice extends ScannerDevice {
	/**
	 * Holds the latest decoder return value. closeOutputStream and each poll overwrite it.
	 */
	private long sessionHandle;
	/**
	 * Stays null until closeOutputStream runs. The port methods check it and return -1 or send
	 * nothing.
	 */
	private Decoder scanSession = null;

	/**
	 * Null means no poll is scheduled. connect() creates a Timer only then, and the timeout path
	 * and code 3 null it for the next attempt.
	 */
	private Timer scanTimer = null;
	private TimerTask scanTask = null;
	
	/**
	 * Set after a non-negative getCountOf(null) and cleared on failure, timeout or code 3. While
	 * it is set, connect() makes no new attempt.
	 */
	private boolean connecting2 = false;

	/**
	 * A one-element array given to decodeFrames. Element 0 is dispatched and passed back to
	 * decodeFrame.
	 */
	private ScanSession[] scanObjects;

	public BluetoothSerialDevice(Context context, String addr,
			PeripheralListener listener, boolean encryption,
			int selectedAudioChannel) {
		super(context, addr, listener, encryption, selectedAudioChannel);
		// Clears connected and connecting2 so the first connect() gets past its guard.
		closeInputStream();

	}

	/**
	 * Stores the task in scanTask so code 3 can cancel it. A non-negative result other than 1 is
	 * dispatched and handed back. A negative result only hands element 0 back, when it exists.
	 */
	private TimerTask createScanTask() {
		// Task to execute scan for result
		scanTask = new TimerTask() {
			public void run() {
				// An exception escaping run() would end the Timer thread and stop every later
				// poll, so exceptions are caught and logged here.
				try {
					sessionHandle = scanSession.decodeFrames(scanObjects, 1L);
					if (LongChecks.isNonNegative(sessionHandle)) {
						if (sessionHandle != 1) {
							handleScanObject(scanObjects[0]);
							scanSession.decodeFrame(scanObjects[0]);
						}
					} else {
						if (scanObjects != null && scanObjects[0] != null)
							scanSession.decodeFrame(scanObjects[0]);

					}
				} catch (Exception e) {
					Log.e("PeripheralDevice",
							"makeConsumerTask Fatal Error with reading scanner");
					if (e != null) {
						e.printStackTrace();
						Session.logUser(context, e.toString());
					}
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
		// Result code 1 gives the raw text to the wrapped decoder, stores the result text as the
		// name and sets connected, which ends connect()'s wait loop.
		String nck = session.getResult().getRawText();
		Metrics api = ScannerFactory.wrapDecoder(scanSession);
		api.getCountOf(nck);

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
		// Only symbol type 1 is forwarded.
		switch (symbolInfo.getType()) {
		case 1: {
			CharSource charSymbol = symbolInfo.getCharData();
			// The text is forwarded whole, including any trailing \r or \n.
			String str = new String(charSymbol.getChars());

			if (str != null && listener != null) {
				listener.onAddressSelected(str, this);
			}
			break;
		}
		}
	}

	/**
	 * Runs on every connect(), replacing any earlier decoder. It resolves the device from address
	 * through the default adapter, sends "SerialPorts=client:" plus its name and returns
	 * getTotal(). Exceptions thrown here land in connect()'s catch, which clears both flags.
	 */
	public long closeOutputStream() {
		btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		bluetoothName = btDevice.getName();

		scanSession = ScannerFactory.createDecoder();
		sessionHandle = scanSession.getCountOf("{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}");

		ScanSession scan = ScannerFactory.createSession();
		scan.getDevice().setRotation((int) 0x80550003);
		scan.getDevice().setZoom(5);
		scan.getDevice().getMessageSink().print("SerialPorts=client:"
				+ bluetoothName);
		scanSession.getSizeOf(scan);
		
		return scanSession.getTotal();
	}

	/**
	 * Returns -1 when there is no decoder. Otherwise it sends the bare "SerialPorts" text and
	 * returns getWeightOf. connect() calls it at wait 20 (about 10 s).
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
	 * Resends the client port text and returns getSizeOf, or -1 when there is no decoder.
	 * connect() calls it at wait 40 (about 20 s).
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
		// Cleared before the decoder check, so the state drops even when nothing is sent.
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
	 * Exceptions from any handler are logged and swallowed, and the method always returns false.
	 */
	protected boolean handleScanObject(ScanSession scan) {
		try {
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
				// Code 3 cancels the task, then sleeps 1.5 s on the timer thread before clearing
				// the flags and cancelling the Timer. Nulling scanTimer lets the next connect()
				// start a new one.
				scanSession.getTotal();
				scanTask.cancel();
				PosUtils.sleepMillis(1500);
				connecting2 = false;
				connected = false;
				if (scanTimer != null) {
					scanTimer.cancel();
				}
				scanTimer = null;
				break;
			}
			}
		} catch (Exception e) {
			Log.e("PeripheralDevice", "handleScanObject");
			if (e != null) {
				e.printStackTrace();
				Session.logUser(context, e.toString());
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
		return 21;
	}

	@Override
	public void startListening() {
		// The serial port driver always listens.
	}

	@Override
	public boolean connect() {
		// While connected or connecting, the listener only gets the current state.
		if (!connected && !connecting2) {
			try {
				closeOutputStream();
				scanObjects=new ScanSession[1];
				long returnValue = scanSession.getCountOf((String) null);
				// A negative result skips scheduling and clears both flags.
				if (LongChecks.isNonNegative(returnValue)) {
					connecting2 = true;
					if ( scanTimer == null )
					{
						scanTimer = new Timer();
						// The first poll runs at once, then every 200 ms.
						scanTimer.scheduleAtFixedRate(createScanTask(), 0, 200);
					}
					int attempts = 0;
				    // Waits up to 80 × 500 ms = 40 s for the timer thread to set connected.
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
					// On timeout it disconnects, clears the flag and cancels the Timer so that a
					// later connect() starts fresh.
					if( !isConnected() ) {
						disconnect();
						connecting2 = false;
						if (scanTimer != null) {
							scanTimer.cancel();
							scanTimer = null;
						}
					}
				} else {
					connecting2 = false;
					connected = false;
				}
			} catch (Exception e) {
				connecting2 = false;
				connected = false;
				Log.e("PeripheralDevice", "connect Exception");
				if (e != null) {
					e.printStackTrace();
					Session.logUser(context, e.toString());
				}
			}
			// Called whether the attempt succeeded, failed or threw.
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
		// Sends the disconnect session and then blocks the caller 1.5 s. Exceptions are logged,
		// not thrown.
		try {
			disconnectPort();
			PosUtils.sleepMillis(1500);
		} catch (Exception e) {
			Log.e("PeripheralDevice", "Disconnect exception");
			if (e != null) {
				e.printStackTrace();
				Session.logUser(context, e.toString());
			}
		}
	}

	public void closeInputStream() {
		connected = false;
		connecting2 = false;
	}
}
