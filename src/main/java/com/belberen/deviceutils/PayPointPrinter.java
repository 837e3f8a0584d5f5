/*
 * Adapts the terminal's built-in printer, two-line display and barcode scanner to PeripheralDevice
 * through a PlatformAdapter. The constructor checks platform support, then posts to the main
 * handler the creation of the adapter and the choice of printer type, line width and reader for
 * the detected model, so those fields are null until that runnable runs. Display text from
 * sendPacket or onTextEvent is stored under the object lock and pushed by flushTask on a
 * background thread. Printing and scanner activation branch on the model: PAYPOINT_1, PAYPOINT_2
 * or any other.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belberen.cashregister.R;
import com.belberen.deviceutils.apiadapter.PlatformAdapterFactory;
import com.belberen.utils.AppConfig;
import com.belberen.utils.PosUtils;
import com.elotouch.paypoint.register.barcodereader.BarcodeReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PayPointPrinter extends PeripheralDevice {

	private enum PrinterType {
		STAR,
		RONGTA
	}

	/**
	 * Static, so one scanning state is shared by every instance; only the PAYPOINT_1 paths consult
	 * it.
	 */
	public static boolean scanning = false;
	/**
	 * Static width reported by getBufferSize: 32 by default, and 38 for every instance once any
	 * PAYPOINT_2 is detected.
	 */
	private static int charsPerLine = 32;
	private boolean barcodeFlag;
	private BarcodeReader barcodeReader;
	private PrinterType printerType;
	private com.c.a.api.BarcodeReaderApi.BarcodeListener dataListener;
	private com.belberen.deviceutils.apiadapter.PlatformAdapter platformAdapter;
	private com.c.a.status.Platform platformType;
	private com.c.platform.peripheral.PeripheralInventory platform;
	private com.c.platform.ProductInfo platformInfo;

	/**
	 * Set once the no-paper toast has been posted, so it shows once per out-of-paper run; cleared
	 * as soon as paper is found.
	 */
	private boolean paperOut;

	private int retryCount;

	public PayPointPrinter(final Context context, final String address, final PeripheralListener listener, final boolean encrypted, final int variation) {
		paperOut = false;
		retryCount = 0;
		// Scanner bytes are decoded as US-ASCII with carriage returns removed and reported as a
		// selected address, so "1234\r" arrives as "1234".
		dataListener = new com.c.a.api.BarcodeReaderApi.BarcodeListener() {
			@Override
			public void onBarcodeRead(byte[] data) {
				String decodedData = "";
				try {
					decodedData = new String(data, "US-ASCII").replace("\r", "");
				} catch (UnsupportedEncodingException e) {
					//noop
				}
				PayPointPrinter.this.listener.onAddressSelected(decodedData, PayPointPrinter.this);
			}
		};
		headerText = "";
		footerText = "";
		this.address = address;
		this.listener = listener;
		this.encrypted = encrypted;
		this.context = context;
		bluetoothName = "Elotouch";
		platform = com.c.platform.PlatformManager.createInventory(context);
		// On an unsupported platform the constructor returns here, leaving platformType and the
		// adapter unset.
		if (!platform.isSupportedPlatform()) {
			Toast.makeText(context, "Platform not recognized or supported, sorry", Toast.LENGTH_LONG).show();
			return;
		}
		platformInfo = com.c.platform.PlatformManager.getProductInfo();
		platformType = platformInfo.platform;
		AppConfig.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				platformAdapter = PlatformAdapterFactory.getInstance(context).createAdapter(platform);
				if (platformAdapter == null) {
					Toast.makeText(context, "Cannot find support for this platform", Toast.LENGTH_LONG).show();
					return;
				}
				// Records whether the adapter has a native scanner; activate attaches dataListener
				// only when it does not.
				barcodeFlag = platformAdapter.hasNativeBarcode();
				// PAYPOINT_1 and PAYPOINT_REFRESH get RONGTA and a BarcodeReader, and PAYPOINT_2
				// gets STAR. A null printerType takes the padding rule in printLine and the
				// writeText path in printBarcode.
				switch (platformType) {
				case PAYPOINT_1:
				case PAYPOINT_REFRESH:
					printerType = PrinterType.RONGTA;
					barcodeReader = new BarcodeReader();
					break;
				case PAYPOINT_2:
					printerType = PrinterType.STAR;
					charsPerLine = 38;
					break;
				default:
					printerType = null;
					break;
				}
				platformAdapter.getSession().send("onStart");
			}
		});
	}

	/**
	 * Builds the RONGTA barcode bytes: a fixed command run, the address as formatted by
	 * DeviceManager.formatBluetoothAddress in the default charset, then one zero byte.
	 */
	private ArrayList<Byte> buildBarcodeBytes(String address) {
		byte[] bytes = DeviceManager.formatBluetoothAddress(address).getBytes();
		ArrayList<Byte> bytez = new ArrayList<Byte>();
		bytez.add((byte) 29);
		bytez.add((byte) 119);
		bytez.add((byte) 3);
		bytez.add((byte) 29);
		bytez.add((byte) 104);
		bytez.add((byte) 50);
		bytez.add((byte) 29);
		bytez.add((byte) 72);
		bytez.add((byte) 0);
		bytez.add((byte) 29);
		bytez.add((byte) 107);
		bytez.add((byte) 2);

		for (byte element : bytes) {
			bytez.add(element);
		}

		bytez.add((byte) 0);

		return bytez;
	}

	/**
	 * Returns the text's bytes followed by bytes 10 and 13; printBarcode appends this after the
	 * barcode bytes.
	 */
	private ArrayList<Byte> buildLineBytes(String address) {
		ArrayList<Byte> bytez = new ArrayList<Byte>();
		byte[] bytes = address.getBytes();

		for (byte element : bytes) {
			bytez.add(element);
		}

		bytez.add((byte) 10);
		bytez.add((byte) 13);

		return bytez;
	}

	private ArrayList<Byte> closeInputStream() {
		ArrayList<Byte> bytez = new ArrayList<Byte>();

		bytez.add((byte) 27);
		bytez.add((byte) 97);
		bytez.add((byte) 1);

		return bytez;
	}

	@Override
	protected boolean canListen() {
		return false;
	}

	@Override
	public void openCashDrawer() {
		try {
			platformAdapter.close();
		} catch (RuntimeException e) {
			//noop
		}
	}

	/**
	 * The beep and Scanner_Ready toast happen on every model, even while PAYPOINT_2 activation is
	 * still running on its background task.
	 */
	public void activate(boolean beep) {
		if (isPayPoint1()) {
			if (!scanning) {
				scanning = true;
				barcodeReader.a();
			}
		} else if (isPayPoint2()) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					// PAYPOINT_2 activates only in FULL control mode. With full printer control it
					// attaches the listener and activates only when there is no native scanner;
					// otherwise it activates the adapter if it is idle.
					if (platform.getControlMode() == com.c.a.status.ControlMode.FULL) {
						if (platform.hasFullPrinterControl()) {
							if (!barcodeFlag) {
								platformAdapter.setDataListener(dataListener);
								platformAdapter.setActive(true);
							}
						} else if (!platformAdapter.isActive()) {
							platformAdapter.setActive(true);
						}
					}
				}
			});
		} else if (!platformAdapter.isActive()) {
			platformAdapter.setActive(true);
		}

		if (beep) {
			PosUtils.playScanBeep(context);
			Toast.makeText(context, context.getString(R.string.Scanner_Ready), Toast.LENGTH_SHORT).show();
		}
	}

	private String headerText;

	private String footerText;

	/**
	 * Synchronized against flushTask's copy so both lines are read as a pair; any decoding
	 * exception, such as a null array, blanks both.
	 */
	@Override
	public synchronized void sendPacket(final byte[] headerBytes, final byte[] footerBytes) {
		try {
			headerText = new String(headerBytes, "UTF-8");
			footerText = new String(footerBytes, "UTF-8");
		} catch (Exception e) {
			headerText = "";
			footerText = "";
		}
		AsyncTask.execute(flushTask);
	}

	// The payment screens send the customer display's two lines as a text event.
	@Override
	public void onTextEvent(String prompt, String input) {
		sendPacket(prompt.getBytes(StandardCharsets.UTF_8), input.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Does nothing until the adapter exists. The adapter is enabled and refreshed first, and an
	 * empty line is skipped, so setText runs only for lines that have text.
	 */
	private Runnable flushTask = new Runnable() {
		public void run() {
			if (platformAdapter != null) {
				String header;
				String footer;
				synchronized (PayPointPrinter.this) {
					header = headerText;
					footer = footerText;
				}
				platformAdapter.setEnabled(true);
				platformAdapter.refresh();
				if (!header.isEmpty()) {
					platformAdapter.setText(1, header);
				}
				if (!footer.isEmpty()) {
					platformAdapter.setText(2, footer);
				}
			}
		}
	};

	@Override
	public void printBarcode(String address) {
		if (printerType == PrinterType.RONGTA) {
			ArrayList<Byte> bytez = new ArrayList<Byte>();
			bytez.addAll(closeInputStream());
			bytez.addAll(buildBarcodeBytes(address));
			bytez.addAll(buildLineBytes(address));

			// Converts the list to an array through List.toString. "[29, 119, ...]" loses its
			// brackets, is split on commas, and each trimmed piece is parsed back to a byte. The
			// result becomes a default-charset String sent through printLine, so it gets the same
			// paper check and character filtering.
			String value = bytez.toString();
			value = value.substring(1, value.length() - 1);

			String[] split = value.split(",");
			byte[] strBytes = new byte[split.length];
			int i = 0;
			for (String str : split) {
				byte element = Byte.parseByte(str.trim());
				strBytes[i] = element;
				i++;
			}

			String str = new String(strBytes);
			printLine(str);
		} else {
			try {
				platformAdapter.writeText(address);
			} catch (Exception e) {
				//noop
			}
		}
	}

	@Override
	public void printLine(String line) {
		boolean hasPaper;
		// An IOException from the readiness check counts as having paper, so printing is still
		// tried.
		try {
			hasPaper = platformAdapter.isReady();
		} catch (IOException e) {
			hasPaper = true;
		}

		if (hasPaper) {
			paperOut = false;
			retryCount = 0;

			String[] strArray = { context.getString(R.string.Merchant_Copy), context.getString(R.string.Customer_Copy) };
			String str = context.getString(R.string.Order_Number_Colon).toUpperCase();
			String end = context.getString(R.string.End).toUpperCase();

			boolean add = false;

			// For non-STAR types, a line containing either copy label, or both the upper-cased
			// order-number label and end marker, gets "\n\n\n" appended.
			if (printerType != PrinterType.STAR) {
				for (String check : strArray) {
					if (line.contains(check)) {
						add = true;
					}
				}

				if (line.contains(str) && line.contains(end)) {
					add = true;
				}
			}

			String lineToPrint;
			if (add) {
				lineToPrint = line + "\n\n\n";
			} else {
				lineToPrint = line;
			}

			try {
				if (isPayPoint2()) {
					platformAdapter.print(lineToPrint);
				} else {
					// Each char that PosUtils.isAsciiEncodable rejects becomes '?', one UTF-16
					// unit at a time, so the length is kept; PAYPOINT_2 gets the text unchanged.
					StringBuilder builder = new StringBuilder(lineToPrint);
					for (int i = 0; i < lineToPrint.length(); i++) {
						if (!PosUtils.isAsciiEncodable(lineToPrint.substring(i, i + 1))) {
							builder.setCharAt(i, '?');
						}
					}
					platformAdapter.print(builder.toString());
				}
			} catch (RuntimeException e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (retryCount < 3) {
			// The same line is retried recursively on the calling thread after 2 seconds, up to
			// three times. The fourth failed check posts the toast if it is not already shown,
			// resets the counter and drops the line.
			retryCount += 1;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//noop
			}
			printLine(line);
		} else {
			if (!paperOut) {
				paperOut = true;
				AppConfig.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, context.getString(R.string.No_paper_in_printer), Toast.LENGTH_SHORT).show();
					}
				});
			}
			retryCount = 0;
		}
	}

	/**
	 * Mirrors activate: PAYPOINT_1 acts only while scanning is set, and other models deactivate
	 * the adapter if it is active.
	 */
	public void deactivate(boolean beep) {
		if (isPayPoint1()) {
			if (scanning) {
				scanning = false;
				barcodeReader.a();
			}
		} else if (platformAdapter.isActive()) {
			platformAdapter.setActive(false);
		}
		if (beep) {
			Toast.makeText(context, context.getString(R.string.Scanner_Deactivated), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public int getBufferSize() {
		return charsPerLine;
	}

	@Override
	public int getDeviceType() {
		return 33;
	}

	@Override
	public int getModelCode() {
		return 1;
	}

	@Override
	public boolean supportsReconnect() {
		return true;
	}

	/**
	 * Flips the shared flag and calls the reader without checking the flag first, unlike activate
	 * and deactivate.
	 */
	public void stopScanner() {
		scanning = !scanning;
		barcodeReader.a();
	}

	/**
	 * Scans arrive with the carriage return already removed, so the last character is data.
	 */
	public boolean keepsLastCharacter() {
		return true;
	}

	public boolean isPayPoint1() {
		return platformType.equals(com.c.a.status.Platform.PAYPOINT_1);
	}

	public boolean isPayPoint2() {
		return platformType.equals(com.c.a.status.Platform.PAYPOINT_2);
	}

	@Override
	public boolean connect() {
		// A null or blank address becomes "localhost"; connecting always succeeds and notifies the
		// listener synchronously.
		if (address == null || address.trim().length() < 1) {
			address = "localhost";
		}
		connected = true;
		listener.onConnectionChanged(this, true);
		return true;
	}

	@Override
	public void disconnect() {
		deactivate(false);
		connected = false;
	}

	@Override
	public void waitBetweenRetries() {
		// On PAYPOINT_2 the wait is a reconnect attempt, with the 5-second sleep only if reconnect
		// throws.
		if (isPayPoint2()) {
			try {
				platformAdapter.reconnect();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClose() {
		// Reverses flushTask's enabling: the adapter is disabled, then refreshed.
		platformAdapter.setEnabled(false);
		platformAdapter.refresh();
	}
}
