/*
 * Base class for peripherals that holds the connection flags, the socket streams and a
 * PeripheralListener, and turns device events into listener calls. connect opens an RFCOMM socket
 * to address and stores its streams, which writeData and subclasses use. startListening runs one
 * background thread that polls resumeListening and canListen, and disconnect stops that thread
 * before closing the streams and socket. onDisconnected starts a reconnect thread that retries
 * connect until it succeeds or stopRequested is set, then listens again. Subclasses supply the
 * model code, device type and canListen, and override the many hooks that do nothing here.
 */
package com.belberen.deviceutils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.RegisterCallbacks;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.TlvMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PeripheralDevice {

	/**
	 * disconnect sets stopRequested to end the reconnect loop, and the reconnect thread clears it.
	 * connecting is true while connect is working, and it makes overlapping connect calls return
	 * true without opening a second socket.
	 */
	protected boolean stopRequested, connecting;
	/**
	 * Receives notifyConnectionResult; it is set by setConnectionHandler, which also starts the
	 * listener thread.
	 */
	private OperationCallback handler;

	/**
	 * The position in this array is the device type, as labelled in deviceTypeCodes. Index 35 is
	 * what PowaPosPrinter returns from getDeviceType. Keep this array and deviceTypeCodes the same
	 * length and order when adding a model.
	 */
	public static String[] deviceNames = new String[] {
			"None", "pocket merchant", "mps", "woosim", "p25", "pulsar",
			"bluedongooth", "sh2000", "320m", "zr60sp", "star", "charge",
			"cj50sp", "magtek", "unimag", "generic", "stari350", "miura",
			"rbm mpos", "as", "wireless scanner", "socket chs", "casio vr-100",
			"serial", "socket 7xi", "ca mpos", "usbscan", "Mag Tek Encrypted",
			"everpay mpos", "itp", "poszle", "chb", "azt", "elotouch", "azt network", "powa", "sunmi"} ;

	public static String[] readerModels = new String[] { "IDTech Unimag",
			"BBPos Chipper" };

	/**
	 * Capabilities of each device type (bit 1 printer, 2 swiper, 4 scanner), using the same index
	 * as deviceNames. For example, entry 35 (PowaPosPrinter's getDeviceType) is 5: printer and scanner.
	 */
	public static final byte[] deviceTypeCodes = { 
			0, // NONE(0), 
			0, // POCKET(1), 
			0, // MPS(2), 
			3, // WOOSIM(3), 
			3, // P25(4), 
			0, // PULSAR(5), 
			0, // BLUEDONGOOTH(6), 
			3, // SH2000(7), 
			3, // M320M(8), 
			3, // ZR60sp(9), 
			3, // STAR(10), 
			3, // CHARGE(11), 
			3, // CJ50sp(12), 
			2, // MAGTEK(13), 
			2, // UNIMAG(14), 
			2, // GENERIC(15), 
			1, // STARI350(16), 
			3, // MIURA(17), 
			2, // RBM_MPOS(18), 
			4, // AS(19), 
			4, // WIRELESS_SCANNER(20), 
			4, // SOCKET_CHS(21), 
			1, // CASIO_VR100(22), 
			2, // SERIAL(23), 
			4, // SOCKET_7XI(24), 
			2, // CA_MPOS (25) 
			4, // SCANNER(26),
			2, // ENCRYPT_MSR(27), 
			2, // EVERPAYMPOS(28)
			1, // ITP (29)
			1, // POSZLE(30)
			2, // CHB(31)
			3, // AZT(32)
			5, // EloView(33)
			1, // AZT_NETWORK(34)
			5, // POWA(35)
			1, // SUNMI
	};
	
	protected Context context;
	protected BluetoothDevice btDevice;
	protected String bluetoothName;
	protected String address;
	protected String serialNumber = "";
	protected String firmwareVersion = "";
	protected String productName = "";
	protected String deviceInfo = "";
	protected BluetoothSocket btSocket;
	protected boolean encrypted;
	/**
	 * Volatile so that a listener replaced by setListener is seen by the listening and reconnect
	 * threads.
	 */
	protected volatile PeripheralListener listener;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected Thread dataListenerThread = null;
	protected boolean connected = false;
	protected boolean autoListen = false;
	protected AssetManager assets = null;
	protected boolean initialized = false;
	protected boolean busy = false;
	/**
	 * True between startPinEntry and finishPinEntry.
	 */
	private boolean pinPending = false;
	protected ReadyState state = ReadyState.UNINITIALIZED;
	protected boolean scannerReady = false;
	protected boolean cashDrawerReady = false;
	public enum ReadyState {
		UNINITIALIZED,PIN_READY,SRED_READY,PIN_AND_SRED_READY
	}
	protected boolean printerReady = false;

	public boolean isPrinterReady() {
		return printerReady;
	}

	public boolean isScannerReady() {
		return scannerReady;
	}

	public boolean isCashDrawerReady() {
		return cashDrawerReady;
	}

	public boolean isPinPending() {
		return pinPending;
	}

	public boolean isAutoListen() {
		return autoListen;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getAddress() {
		return address;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public String getDeviceName() {
		return bluetoothName;
	}
	
	public String getVersion() {
		return "0";
	}
	
	public int getPrinterStatus(int type) {
		return 0;
	}

	/**
	 * Shared by all devices and incremented for each listener thread, so thread names are unique:
	 * for example 3_PeripheralDevice_startListeningForData, followed by _ and the listener's class
	 * name.
	 */
	private static int threadCounter = 0;
	protected volatile boolean listenPaused = true;
	/**
	 * Non-null while a reconnect thread runs. startReconnect starts no second thread while it is
	 * set, and the thread clears it when it ends.
	 */
	protected Thread reconnectThread = null;

	public void onKeyEvent(long init, byte key) {

	}

	public void onKeyEventDetailed(long init, byte key, long mask) {

	}

	public void attachActivity(Activity activity) {

	}

	protected void notifyState(ReadyState state) {
		if (this.listener != null)
			listener.onStateChanged(state);
	}

	public void setListener(PeripheralListener listener) {
		this.listener = listener;
	}

	public void setConnectionHandler(OperationCallback handler) {
		this.handler = handler;
		startListening();
	}

	protected void notifyTransaction(PaymentResult result) {
		if (this.listener != null)
			listener.onTransactionResult(result);
	}

	public void handleEvent(TlvMessage event) {

	}

	public void onTextEvent(String prompt, String input) {

	}

	/**
	 * If close throws, the error is logged and the field keeps the old stream, because the null
	 * assignment is skipped; closeInputStream below works the same way.
	 */
	private void closeOutputStream() {
		try {
			if (this.outputStream != null) {
				outputStream.close();
			}
			outputStream = null;
		} catch (Exception ex) {
			Session.logUser(context, "close DataOutputStream: " + ex.getMessage());
		}
	}

	private void closeInputStream() {
		try {
			if (this.inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
		} catch (Exception ex) {
			Session.logUser(context, "close DataInputStream: " + ex.getMessage());
		}
	}

	public void printImage(byte[] imageBytes, int width, int target) {

	}

	public void sendPacket(byte[] data, byte[] icc) {

	}

	protected abstract boolean canListen();

	public int getBufferSize() {
		return 0;
	}

	public abstract int getModelCode();

	public abstract int getDeviceType();

	public void setAddress(String deviceAddress) {

	}

	public void setCharset(String charset) {

	}

	public boolean supportsLog() {
		return false;
	}

	public boolean supportsReconnect() {
		return false;
	}

	public void onStreamsReady() {

	}

	/**
	 * Encodes with the platform default charset and returns the result of writeData.
	 */
	protected synchronized boolean writeString(String text) {
		return writeBytes(text.getBytes());
	}

	public boolean isAvailable() {
		return true;
	}

	protected boolean resumeListening() {
		return false;
	}

	public boolean handleCardData(long cardId, String cardData) {
		return false;
	}

	public boolean initDevice(Context context) {
		return false;
	}

	public boolean initWithCode(Context context, int handle) {
		return false;
	}

	protected synchronized boolean writeBytes(byte[] data) {
		return writeData(data, 0, data.length);
	};

	public void printLine(String text) {

	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getProductName() {
		return productName;
	}

	protected void notifyFailure() {
		if (listener != null)
			listener.onConnectFailed();
	}

	public void setAutoListen(boolean enable) {
		autoListen = enable;
	}

	public void onPause() {

	}

	public void onResume() {

	}

	/**
	 * Only devices whose needsPinEntry returns true set pinPending and get onPinRequested. With
	 * the base needsPinEntry, which returns false, the listener gets onConnectFailed instead.
	 */
	protected void startPinEntry() {
		if (!needsPinEntry()) {
			notifyFailure();
		} else {
			pinPending = true;
			if (listener != null) {
				listener.onPinRequested();
			}
		}
	}

	/**
	 * A chip card went into the reader: the register screen (a RegisterCallbacks listener) starts
	 * the payment on the open card screen.
	 */
	protected void onEmvStarted() {
		if (listener instanceof RegisterCallbacks) {
			((RegisterCallbacks) listener).onCardInserted();
		}
	}

	protected void finishPinEntry() {
		pinPending = false;
		if (listener != null) {
			listener.onPinCompleted();
		}
	}

	/**
	 * Reported to the listener as onPaperOut.
	 */
	protected void notifyComplete() {
		if (listener != null) {
			listener.onPaperOut();
		}
	}

	public boolean requiresPin() {
		return false;
	}

	public boolean needsPinEntry() {
		return false;
	}

	/**
	 * Returns false when there is no stream or when the write throws IOException. The write and
	 * flush run while holding both this object's lock and the stream's lock. An invalid start or
	 * count makes OutputStream.write throw IndexOutOfBoundsException, which is not caught here.
	 */
	protected synchronized boolean writeData(byte[] data, int start, int count) {
		boolean result = false;
		if (this.outputStream != null) {
			synchronized(outputStream)  {
				try {
					outputStream.write(data, start, count);
					outputStream.flush();
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
					Session.logUser(context, "writeData Exception("+e.toString()+"): "+ e.getMessage());
				}
			}
		}
		return result;
	}

	public void openCashDrawer() {

	}

	public void printBarcode(String barcode) {

	}

	public void waitBetweenRetries() {

	}

	/**
	 * Toast.makeText needs a thread with a Looper, so call this from the main thread.
	 */
	public void showLowBattery() {
		Toast.makeText(this.context, this.bluetoothName + " battery low. Please recharge battery.", Toast.LENGTH_LONG).show();
	}

	public boolean isPrinting() {
		return false;
	}

	protected void notifyStatus(int status) {
		if (listener != null) {
			listener.onStatusChanged(status);
		}
	}

	/**
	 * The reconnect thread waits 6 s, then makes one connect attempt followed by a 10 s wait,
	 * repeating until connected or stopRequested. If the second attempt succeeds, listening
	 * restarts about 26 s plus connect time after the start, because the 10 s wait also follows a
	 * successful attempt.
	 */
	public synchronized void startReconnect() {
		if (this.reconnectThread == null) {
			Log.d("PeripheralDevice", "Starting Reconnect Thread");
			this.reconnectThread = new Thread() {
				public void run() {
					// Clears any earlier stop request, so only a disconnect made during the loop,
					// or a connection, ends it.
					stopRequested = false;
					PosUtils.sleepMillis(6*1000);		// sleep first for 6 seconds  
					do {
						connect();
						PosUtils.sleepMillis(10*1000);		// wait 10 seconds between reconnect attempts
					} while(stopRequested == false && connected == false);
					// A loop stopped by disconnect leaves connected false and skips
					// startListening.
					if (connected) {
						startListening();
					}
					stopRequested = false;
					reconnectThread = null;
				}
			};
			this.reconnectThread.start();
		}
	}

	protected void notifyCode(int code) {
		if (this.listener != null) {
			listener.onErrorCode(code);
		}
	}

	public int getChannelCount() {
		return 1;
	}

	protected void resetState() {

	}

	public void disconnectDevice() {

	}

	public boolean isConnecting() {
		return connecting;
	}

	public void onKeyPress() {

	}

	public void onSledRemoved() {

	}

	public void onPinEntry() {

	}

	public void onTimeout() {

	}

	public boolean openDevice(Context context, int handle) {
		return false;
	}

	public boolean canSend() {
		return false;
	}

	public String getDeviceInfo() {
		return "";
	}

	public enum SwipeResult {NO_ERROR, CARD_SWIPE_SUCCESS, CARD_SWIPE_FAILED, PIN_ENTRY_SUCCESS, PIN_ENTRY_FAILED, PIN_ENTRY_CANCELLED_OR_TIMED_OUT}

	/**
	 * Goes to the OperationCallback from setConnectionHandler, not to the listener.
	 */
	protected void notifyConnectionResult(boolean success, String errorMessage) {
		if(this.handler != null) {
			handler.onResult(success, errorMessage);
		}		
	}

	public String getDeviceId() {
		return "";
	}

	public void onAttach() {

	}

	public void onDetach() {

	}

	public void onClose() {

	}

	public boolean supportsEmv() {
		return false;
	}

	public boolean hasPinPad() {
		return false;
	}

	public boolean hasChipReader() {
		return false;
	}

	public boolean requiresChipFirst() {
		return false;
	}

	public boolean supportsEbt() {
		return false;
	}

	public boolean canReconfigure() {
		return false;
	}

	public void showIdleScreen() {

	}

	public void resumeScanning() {

	}

	/** The link dropped: reconnect in the background. */
	public void onDisconnected() {
		// Cleared first because connect returns true at once, without connecting, while connected
		// is still true.
		connected = false;
		startReconnect();
	}

	public void loadImage(String fileName) {

	}

	public boolean needsRkiUpdate() {
		return false;
	}

	public boolean needsConfigUpdate() {
		return false;
	}

	public boolean needsMpiUpdate() {
		return false;
	}

	public boolean needsOsUpdate() {
		return false;
	}

	/**
	 * Starts at most one listener thread; if dataListenerThread is already set, it only logs and
	 * returns.
	 */
	public void startListening() {
		PosUtils.logDebug("PeripheralDevice","startListeningForData() " + (dataListenerThread == null));
		if (this.dataListenerThread != null) {
			PosUtils.logDebug("PeripheralDevice", "startListeningThread() _dataListenerThread != null " + this.dataListenerThread.getName()  + " id " + this.dataListenerThread.getId());
			return;
		}
		++PeripheralDevice.threadCounter;
		String threadName = PeripheralDevice.threadCounter + "_PeripheralDevice_startListeningForData";
		if (listener != null ) {
			threadName += "_" + listener.getClass().getName();
		}
		this.listenPaused = false;
		this.dataListenerThread = new Thread() {
			public void run() {
				while (true) {
					try {
						// wait until the print queue is drained before listening on the primary device
						if(DeviceManager.isPrimaryPeripheral(PeripheralDevice.this)) {
							// Polls every 10 ms with no time limit.
							while(PrintJobQueue.isPrinterQueueEmpty() == false) {
								PosUtils.sleepMillis(10);
							}
						}
						// Each pass leaves the loop, except when canListen returns false after
						// resumeListening returned true or while autoListen is on. In those cases,
						// and after an exception, the loop retries at once with no pause.
						if (resumeListening()) {
							if (canListen()) {
								break;
							}
						} else if (isAutoListen()) {
							if (canListen()) {			
								break;
							}
						} else {
							break;
						}
					} catch (Exception ex) {
						Log.e("PeripheralDevice", "startListeningForData Exception");
						if (ex != null) {
							ex.printStackTrace();
							Session.logUser(context, ex.toString());
						}
					} //catch
				} // while
				// Runs on this thread after the loop; it clears dataListenerThread and calls
				// resetState, so startListening can start a new thread.
				stopListening();
			} // run;
		}; // dataListenerThread
		this.dataListenerThread.setName(threadName);
		this.dataListenerThread.start();
		PosUtils.logDebug("PeripheralDevice", "startListeningThread() _dataListenerThread.start() " + this.dataListenerThread.getName()  + " id " + this.dataListenerThread.getId());
	}
	
	/**
	 * Returns true without doing anything while connected or connecting. Otherwise it opens a
	 * socket through PosUtils.createRfcommSocket, stores its streams, sets connected and calls
	 * onStreamsReady before the listener hears of it.
	 */
	public boolean connect() {
		boolean success = false;
		if (connected==false && connecting==false) {
			connecting = true;
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();	// 	must cancel discovery first
			btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			bluetoothName = btDevice.getName();
			this.btSocket = PosUtils.createRfcommSocket(btDevice);
			if(this.btSocket != null) {
				try {
					this.btSocket.connect();
					inputStream = this.btSocket.getInputStream();
					outputStream = this.btSocket.getOutputStream();
					connected = true;
					onStreamsReady();
					// For MiuraDevice and PrinterPeripheral, a success neither notifies the
					// listener nor clears connecting here.
					if(this instanceof MiuraDevice || this instanceof PrinterPeripheral) {
						
					} else {
						if (this.listener != null)
							this.listener.onConnectionChanged(this, true);
						this.connecting = false;
					}
					success = connected;
					
				} catch (Exception ex) {		
					ex.printStackTrace();
					// On failure the socket is closed and connected is false. connecting is
					// cleared for every device type, so a later attempt can run.
					try {
						if(this.btSocket != null) {
							this.btSocket.close();
						}
					} catch (IOException e) {	}
					connected = false;
					if(this instanceof MiuraDevice || this instanceof PrinterPeripheral) {
						
					} else {
						if (this.listener != null)
							this.listener.onConnectionChanged(this, false);
					}
					this.connecting = false;
				}
			} else {
				if(this instanceof MiuraDevice || this instanceof PrinterPeripheral) {
					
				} else {
					if (this.listener != null)
						this.listener.onConnectionChanged(this, false);
				}
				this.connecting = false;
			}					
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Waits at most 1 s for the thread. The field is cleared and resetState runs even if the
	 * thread is still alive.
	 */
	public void stopListening() {
		PosUtils.logDebug("PeripheralDevice","stopListeningForData() " + (dataListenerThread != null));
		if (this.dataListenerThread != null) {
			this.listenPaused = true;
			try {
				this.dataListenerThread.join(1000);
			} catch (Exception ex) {
				Session.logUser(context, "Error stopping MSR Thread");
			}
			dataListenerThread = null;
			resetState();
			PosUtils.logDebug("PeripheralDevice","stopListeningForData() finished " + (dataListenerThread == null));
		}
	}

	/**
	 * Sets stopRequested even when not connected, so a running reconnect loop ends after its
	 * current wait. When connected, listening stops before the streams and socket close.
	 */
	public void disconnect() {
		this.stopRequested = true;
		if (connected == true) {
			stopListening();
			closeInputStream();
			closeOutputStream();
			try {
				if(btSocket != null) {
					btSocket.close();
				}
				btSocket = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			connected = false;
			System.gc();
		}
	}
}
