package com.belberen.deviceutils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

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
 * Same session flow as the serial device. On open it also configures the session, and it strips a
 * trailing carriage return from received text.
 */
public class BluetoothBarcodeDevice extends ScannerDevice {

	private long sessionHandle;
	private a_2 scanSession = null;

	private Timer scanTimer = null;
	private TimerTask scanTask = null;

	private boolean connecting3 = false;

	private g[] scanObjects;

	public BluetoothBarcodeDevice(Context context, String addr,
			PeripheralListener listener, boolean encryption,
			int selectedAudioChannel) {
		super(context, addr, listener, encryption, selectedAudioChannel);
		closeInputStream();
	}

	private TimerTask createScanTask() {
		// Task to execute scan for result
		scanTask = new TimerTask() {
			public void run() {
				// This task has no catch. An exception here ends the Timer thread, so no further
				// polls run.
				sessionHandle = scanSession.a(scanObjects, 1L);
				if (m.a(sessionHandle)) {
					if (sessionHandle != 1) {
						handleScanObject(scanObjects[0]);
						scanSession.a(scanObjects[0]);
					}
				} else {

					if (scanObjects != null && scanObjects[0] != null) {
						// Enables scan.
						scanSession.a(scanObjects[0]);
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

		d_2 api = j.a(scanSession);
		String nck = session.a().c();
		api.a(nck);

		session.b().a(4456451);
		session.b().b(4);

		char[] sumbology = new char[4];
		sumbology[0] = 65;
		sumbology[1] = 75;
		sumbology[2] = 90;
		sumbology[3] = 0;

		// The array ends in 0, and the 4 passed along counts that terminator.
		session.b().b().a(sumbology, 4);

		long lSize = api.b(session);

		// Overwritten by the configuration result; the next timer poll replaces it again.
		sessionHandle = lSize;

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
			// Remove trailing \r.
			if (str.indexOf("\r") > 0) {
				str = str.substring(0, str.indexOf("\r"));
			}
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
		scan.b().a().a("SerialPorts=client:" + bluetoothName);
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
		connected = false;
		
		if ( scanSession != null )
		{
			g scan = j.b();
			scan.b().a((int) 0x80100000);
			scan.b().b(0);
			
			scanSession.b(scan);
		}
	}

	/**
	 * Exceptions are not caught here; they reach the timer task.
	 */
	protected boolean handleScanObject(g scan) {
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
		if (!connected && !connecting3) {
			try {
				closeOutputStream();
				scanObjects = new g[1];
				long returnValue = scanSession.a((String) null);
				if (m.a(returnValue)) {
					connecting3 = true;
					if (scanTimer == null) {
						scanTimer = new Timer();
						scanTimer.scheduleAtFixedRate(createScanTask(), 0, 200);
					}
					int attempts = 0;
				    // Same 40 s wait, with the port query at about 10 s and the re-apply at about
				    // 20 s.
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
						// Inside connect's try, so an exception from disconnect() is caught below
						// and leaves both flags false.
						disconnect();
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
		// Unlike the serial device, exceptions from the port request reach the caller.
		disconnectPort();
		CommonUtils.sleepMillis(1500);
	}

	public void closeInputStream() {
		connected = false;
		connecting3 = false;
	}
}
