/*
 * A single shared object that drives a printer and a scanner through an SDK manager object instead
 * of the base class's Bluetooth socket. connect posts addDevice on the main handler, which opens
 * the printer when addMode is 1 and the scanner otherwise. The SDK's TaggedListener callbacks then
 * set printerInit or scannerInit, recompute connected and openCount, and report to the
 * PeripheralListener. Text, bitmaps and barcodes are printed through the manager. disconnect
 * releases the manager only when openCount reaches zero, and getInstance reuses the one instance,
 * rerunning setup with new arguments.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belberen.cashregister.R;
import com.belberen.utils.AppConfig;
import com.belberen.utils.PosUtils;
import com.cyrilin.sdk.lib.api.core.connection.DeviceConnection;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.a.core.ConnectionStates;
import com.e.a.a.a.b.dispatch.TaggedListener;
import com.e.a.a.a.b.model.PrinterSettings;
import com.e.a.a.a.b.model.Size;
import com.e.a.a.a.c.scanner.BluetoothScanner;
import com.printer.escpos.DeviceController;

import java.util.List;

public class PowaPosPrinter extends PeripheralDevice {

	/**
	 * Created by setup when null and set to null by disconnect once openCount reaches 0. A later
	 * getInstance call runs setup, which builds a new one.
	 */
	private com.e.a.a.a.a_2 printerManager;
	private DeviceController printerDevice;
	/**
	 * Passed to addDevice by connect: 1 opens the printer, and any other value opens the scanner.
	 */
	private int addMode;
	/**
	 * The single instance that getInstance returns.
	 */
	private static PowaPosPrinter instance;
	private String tag = this.getClass().getName();
	private boolean printerInit;
	private boolean scannerInit;
	// number of initialized units (printer and scanner)
	private int openCount = 0;
	
	protected PowaPosPrinter(Context context, String address, PeripheralListener listener, boolean encrypt, int addMode) {
		setup(context, address, listener, encrypt, addMode);
	}
	
	/**
	 * If the printer is already initialized, it marks the device connected and reports the
	 * connection again. Otherwise it hands a new DeviceController to the manager, and printerInit
	 * is set later by onCommandDone.
	 */
	private void openPrinter () {
		if (printerDevice != null && printerInit) {
			printerInit = true;
			connected = true;
			updateOpenCount();
			listener.onConnectionChanged(this, true);
		} else {
			printerInit = false;
			printerDevice = new DeviceController(context);
			printerManager.a(printerDevice);
		}
	}
	
	/**
	 * Same pattern for the scanner, where scannerInit is set later by onCommandResult. If the
	 * manager lists any connections, the first one is passed back to it.
	 */
	private void openScanner() {
		if (scannerInit) {
			connected = true;
			updateOpenCount();
			listener.onConnectionChanged(this, true);
		} else {
			BluetoothScanner scanner = new BluetoothScanner(context);
			printerManager.a(scanner);
			List<DeviceConnection> connections = printerManager.f();
			if (connections != null && connections.size() > 0) {
				printerManager.a(printerManager.f().get(0));
			}
		}
	};
	
	/**
	 * Counts the initialized units, from 0 to 2. With both flags true the count is 2, so
	 * disconnect must run twice before teardown.
	 */
	private void updateOpenCount () {
		openCount = 0;
		if (printerInit) {
			openCount++;
		}
		if (scannerInit) {
			openCount++;
		}
	}
	
	/**
	 * Later calls keep the existing object and its manager but replace the context, address,
	 * listener, encrypted and addMode.
	 */
	public static PowaPosPrinter getInstance(Context context, String address, PeripheralListener listener, boolean encrypted, int addMode) {
		if (instance == null) {
			instance = new PowaPosPrinter(context, address, listener, encrypted, addMode);
		} else {
			instance.setup(context, address, listener, encrypted, addMode);
		}
		return instance;
	}
	
	private void setup(Context context, String address, PeripheralListener listener, boolean encrypt, int addMode) {
		this.address = address;
		this.listener = listener;
		this.encrypted = encrypt;
		this.context = context;
		if (this.printerManager == null) {
			// printerListener is a field initializer, which Java runs before the constructor body,
			// so it is already set when the constructor calls setup.
			this.printerManager = new com.e.a.a.a.a_2(this.context, printerListener);
		} 
		this.addMode = addMode;
	}
	
	private TaggedListener printerListener = new TaggedListener("printerListener") {

		@Override
		public void onRefresh() {
			Log.d(tag, "printer out of paper");
		}

		@Override
		public void onCount(int value) {
			
		}

		@Override
		public void onState(ConnectionStates.State state) {
			
		}

		@Override
		public void onUpdateError(PrinterConstants.UpdateError value) {
			
		}

		@Override
		public void onLidState(PrinterConstants.LidState value) {
			
		}
		
		// Sets scannerInit from the result. connected stays true if the printer is up, but the
		// listener is told scannerInit.
		@Override
		public void onCommandResult(PrinterConstants.CommandResult result) {
			Log.d(tag, "printer manager scanner init");
			scannerInit = result.equals(PrinterConstants.CommandResult.SUCCESSFUL);
			connected = printerInit || scannerInit;
			updateOpenCount();
			listener.onConnectionChanged(PowaPosPrinter.this, scannerInit);
		}

		@Override
		public void onUsbPort(PrinterConstants.UsbPort port) {
			
		}

		@Override
		public void onUsbData(PrinterConstants.UsbPort port, byte[] data) {
			
		}
		
		@Override
		public void onPrinterResult(PrinterConstants.PrinterResult result) {
			Log.d(tag, "printer manager print complete" + result.toString());
		}

		@Override
		public void onOrientation(PrinterConstants.PrintOrientation value) {
			
		}
		
		// Scanned text reaches the listener through onAddressSelected.
		@Override
		public void onText(String data) {
			Log.d(tag, "printer manager scanner data");
			if (listener != null) {
				listener.onAddressSelected(data, PowaPosPrinter.this);
			}
		}

		@Override
		public void onSize(boolean flag, Size value) {
			
		}
		
		@Override
		public void onReady() {
			Log.d(tag, "Cash drawer attached");
		}

		@Override
		public void onTimeout(int value) {
			
		}
		
		@Override
		public void onStateChanged(ConnectionStates.State connection) {
			// Beeps once the SDK reports CONNECTED.
			if (connection.equals(ConnectionStates.State.CONNECTED)) {
				printerManager.e().beep(PrinterConstants.BeepPattern.SHORT_2_BEEP_HIGH);
			}
		}
		
		@Override
		public void onCommandDone(PrinterConstants.CommandResult result) {
			Log.d(tag, "printer manager printer init");
			// Sets printerInit; unlike onCommandResult, the listener gets the combined connected
			// value.
			printerInit = result.equals(PrinterConstants.CommandResult.SUCCESSFUL);
			connected = printerInit || scannerInit;
			updateOpenCount();
			listener.onConnectionChanged(PowaPosPrinter.this, connected);
		}

		@Override
		public void onUsbDone(PrinterConstants.UsbPort port) {
			
		}
		
		@Override
		public void onStop() {
			Log.d(tag, "Cash drawer deattached");
		}
		
		@Override
		public void onStart() {
			
		}
		
		@Override
		public void onUpdate() {
			
		}
		
		@Override
		public void onFinish() {
			
		}
		
		@Override
		public void onReset() {
			
		}
	};

	@Override
	public int getModelCode() {
		return 5;
	}

	@Override
	public int getDeviceType() {
		return 35;
	}

	@Override
	public void openCashDrawer() {
		try {
			printerManager.d().openCashDrawer();
		} catch (Exception e) {
			Log.d(tag, "open cash drawer Exception:" + e.getMessage());
		}
	}

	@Override
	protected boolean canListen() {
		return false;
	}
	
	/**
	 * These two only report printerInit and scannerInit; no stream is closed. They are not
	 * overrides, because the base methods are private.
	 */
	public boolean closeInputStream() {
		return printerInit;
	}
	
	public boolean closeOutputStream() {
		return scannerInit;
	}

	@Override
	public void printImage(byte[] imageBytes, int width, int target) {
		try{
			Log.d(tag, "printer manager print grahic");
			// Bytes that do not decode give a null bitmap, and nothing prints. A null array
			// throws, and the exception is logged.
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			if (bitmap != null && printerManager != null) {
				PrinterSettings printerSettings = new PrinterSettings();
				printerSettings.setBarCodeHeight(60);
				printerSettings.setAlignment(PrinterConstants.BeepSpeed.AUTOMATIC);
				printerManager.b().setSettings(printerSettings);
				printerManager.b().printBitmap(bitmap);
			}
			
		}catch(Exception e){
			Log.d(tag, "printer manager print grahic Exception:" + e.getMessage());
			
		}
	}
	
	@Override
	public void printLine(String data) {
		Log.d(tag, "printer manager print");
		// Two extra newlines follow a merchant or customer copy header. They also follow a line
		// that holds both the upper-cased order number label and the upper-cased end label.
		boolean addBreak = (data.contains(context.getString(R.string.Merchant_Copy))
				|| data.contains(context.getString(R.string.Customer_Copy))
				|| (data.contains(context.getString(R.string.Order_Number_Colon).toUpperCase()) && data.contains(context.getString(R.string.End).toUpperCase())));
		String output = data;
		if (addBreak) {
			output += "\n\n";
		}
		try {
			printerManager.c();
			printerManager.a(output);
		} catch (Exception ex) {
			Log.e(tag, ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs on the main handler. The scanner is opened 3 s later than the printer would be.
	 * Exceptions are reported to the listener as a failed connection.
	 */
	public void addDevice(final int addMode) {
		AppConfig.mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (addMode == 1) {
						Log.d(tag, "printer manager add printer");
						openPrinter();
					} else {
						AppConfig.mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									openScanner();
									Log.d(tag, "printer manager add scanner");
								} catch (Exception e) {
									Log.d(tag, "printer manager add scanner Exception:" + e.getMessage());
									listener.onConnectionChanged(PowaPosPrinter.this, false);
								}
							}
						}, 3000);
						
					}
				} catch (Exception e) {
					Log.d(tag, "printer manager add device Exception:" + e.getMessage());
					listener.onConnectionChanged(PowaPosPrinter.this, false);
				}
			}
		});
		
	}
	
	@Override
	public void printBarcode(String barcodeNumber) {
		try{
			if(printerManager != null){
				PrinterSettings printerSettings = new PrinterSettings();
				printerSettings.setBarCodeHeight(80);
				printerSettings.setWidthMagnification(2);
				printerManager.b().setSettings(printerSettings);
				printerManager.b().printBarcode(PrinterConstants.BarcodeType.JAN_EAN_13, barcodeNumber);
				// Prints the number under the barcode, passed through PosUtils.centerText with the
				// 48-column width, followed by two newlines.
				printLine(PosUtils.centerText(barcodeNumber, getBufferSize())+ "\n\n");
			}
		}catch(Exception e){
			Log.d(tag, "printer manager print barcode exception:" + e.getMessage());
		}
	}

	@Override
	public int getBufferSize() {
		return 48;
	}
	
	@Override
	public boolean supportsLog() {
		return false;
	}
	
	@Override
	public boolean supportsReconnect() {
		return true;
	}
	
	@Override
	public void onStreamsReady() {
		
	}
	
	@Override
	public String getDeviceInfo() {
		return null;
	}
	
	@Override
	public String getDeviceId() {
		return null;
	}
	
	/**
	 * Returns true at once. The real outcome reaches the listener later, from the SDK callbacks or
	 * the exception handlers in addDevice.
	 */
	@Override
	public synchronized boolean connect() {
		addDevice(addMode);
		return true;
	}
	
	public void disconnect() {
		// Example: with printer and scanner both open, openCount is 2. The first call drops it to
		// 1 and changes nothing else, and the second clears both flags and releases the manager. A
		// call at 0 drops the count to -1 and tears nothing down.
		openCount--;
		if (openCount == 0) {
			scannerInit = false;
			printerInit = false;
			try {
				if (printerManager != null) {
					printerManager.a();
				}
				printerManager = null;
				printerDevice = null;
			} catch (Exception e) {
				Log.d(tag, "error removing powaPos printer");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fixed 5 s pause; an interrupt is logged and the method returns early.
	 */
	public void waitBetweenRetries() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getDeviceName() {
		// Returns a fixed name; bluetoothName is not used.
		return "Powa Pos T25";
	}
}
