package com.belberen.deviceutils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.obmeren.core.a_2;
import com.obmeren.core.c_2;
import com.obmeren.core.d_2;
import com.obmeren.core.e_2;
import com.obmeren.core.g;
import com.obmeren.core.j;
import com.obmeren.core.m;
import com.belberen.utils.CommonUtils;
import com.belberen.utils.Session;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a serial-port link through a scanner session. A 200 ms timer task polls the session and
 * dispatches each object it returns by its type code.
 */
public class BluetoothSerialDevice extends ScannerDevice {
	private long sessionHandle;
	private a_2 scanSession = null;

	private Timer scanTimer = null;
	private TimerTask scanTask = null;
	
	private boolean connecting2 = false;

	private g[] scanObjects;

	public BluetoothSerialDevice(Context context, String addr,
			PeripheralListener listener, boolean encryption,
			int selectedAudioChannel) {
		super(context, addr, listener, encryption, selectedAudioChannel);
		// Clears both flags so that connect() starts from a not-connected, not-connecting state.
		closeInputStream();

	}

	private TimerTask createScanTask() {
		// Task to execute scan for result
		scanTask = new TimerTask() {
			public void run() {
				try {
					sessionHandle = scanSession.a(scanObjects, 1L);
					if (m.a(sessionHandle)) {
						// A result of 1 passes m.a but is not dispatched. Every other passing
						// result goes to handleScanObject before the object is handed back to the
						// session.
						if (sessionHandle != 1) {
							handleScanObject(scanObjects[0]);
							scanSession.a(scanObjects[0]);
						}
					} else {
						// scanObjects stays null until connect() allocates it, and slot 0 stays
						// null until a poll fills it.
						if (scanObjects != null && scanObjects[0] != null)
							scanSession.a(scanObjects[0]);

					}
				} catch (Exception e) {
					// The catch matters: an exception escaping a TimerTask's run() ends the Timer
					// thread, and every later poll with it.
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
	private void handleOpen(g session) {
		String nck = session.a().c();
		d_2 api = j.a(scanSession);
		api.a(nck);

		bluetoothName = session.a().b();
		
		connected = true;
	}

	// close
	private void handleClose(g session) {
		session.a().d().a();
		bluetoothName = "";

		connected = false;
	}

	// status
	private void handleStatus(g session) {
	}

	// scan error
	private void handleError(g session) {
	}

	// client data ready
	private void handleDataReceived(g session) {
		e_2 symbolInfo = session.a().e();
		switch (symbolInfo.a()) {
		case 1: {
			c_2 charSymbol = symbolInfo.b();
			String str = new String(charSymbol.a());

			if (str != null && listener != null) {
				listener.onAddressSelected(str, this);
			}
			break;
		}
		}
	}

	public long closeOutputStream() {
		btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		bluetoothName = btDevice.getName();

		scanSession = j.a();
		sessionHandle = scanSession.a("{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}");

		g scan = j.b();
		scan.b().a((int) 0x80550003);
		scan.b().b(5);
		// If the device has no name, string concatenation inserts "null" here.
		scan.b().a().a("SerialPorts=client:"
				+ bluetoothName);
		scanSession.b(scan);
		
		return scanSession.a();
	}

	public long getPortStatus(){
		long result = -1;
		
		if ( scanSession == null )
		{
			return result;
		} else {
			g scan = j.b();
			scan.b().a((int) 0x80550003);
			scan.b().b(5);
			scan.b().a().a("SerialPorts");
			// This query sends "SerialPorts" with no client name. The method returns -1 when no
			// session exists yet.
			result = scanSession.c(scan);
		}

		return result;
	}

	public long setPortStatus() {
		long result = -1;

		if ( scanSession == null )
		{
			return result;
		} else {
			String fullBluetoothSerialName = 
					"SerialPorts=client:" + bluetoothName;
			g scan = j.b();
			scan.b().a((int) 0x80550003);
			scan.b().b(5);
			scan.b().a().a(fullBluetoothSerialName);
			result = scanSession.b(scan);
		}

		return result;
	}

	public void disconnectPort() {
		// Cleared first, so canListen() reports false even when there is no session or the request
		// throws.
		connected = false;
		
		if ( scanSession != null )
		{
			g scan = j.b();
			scan.b().a((int) 0x80100000);
			scan.b().b(0);
			
			scanSession.b(scan);
		}
	}
	
	protected boolean handleScanObject(g scan) {
		try {
			int type = scan.a().a();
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
				scanSession.a();
				scanTask.cancel();
				CommonUtils.sleepMillis(1500);
				connecting2 = false;
				connected = false;
				// Dropping the reference lets the next connect() create and schedule a fresh
				// Timer.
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
		// If already connected or mid-connect, the listener only hears the current state.
		if (!connected && !connecting2) {
			try {
				closeOutputStream();
				scanObjects=new g[1];
				long returnValue = scanSession.a((String) null);
				if (m.a(returnValue)) {
					connecting2 = true;
					if ( scanTimer == null )
					{
						scanTimer = new Timer();
						scanTimer.scheduleAtFixedRate(createScanTask(), 0, 200);
					}
					// Waits up to 80 × 500 ms = 40 s for handleOpen, on the timer thread, to set
					// connected. At attempt 20 (about 10 s) it queries the port setting, and at 40
					// (about 20 s) it re-applies it.
					int attempts = 0;
				    while ((!isConnected()) && (attempts < 80)) {
				    	attempts++;
						if (attempts == 20) {
							long result = getPortStatus();
					    	
							CommonUtils.logDebug(this, "Post Get Current result = "	+ result);
				    	}
				    	if (attempts == 40) {
				    		long result = setPortStatus();
							CommonUtils.logDebug(this, "Post Set Current result = "	+ result);
				    	}

				    	CommonUtils.sleepMillis(500);

				    }
					if( !isConnected() ) {
						disconnect();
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
			// The listener is told the outcome on every path, including a timeout.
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
		try {
			disconnectPort();
			CommonUtils.sleepMillis(1500);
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
