/*
 * Drives a receipt printer and also reads card swipes over the same stream, both through the
 * fields inherited from PeripheralDevice. canListen first empties the input stream. It then calls
 * readResponse repeatedly until listenPaused is set, strips NUL characters from each terminated
 * line, and passes the text to CardDataParser. A complete card goes to the listener, and a bad one
 * is reported as a disconnect. Each print method writes its command bytes in one call and then
 * sleeps, so the device has time to finish before the next write.
 */
package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.IOException;

/**
 * ESC/POS Printer
 *
 */
public class EscPosPrinter extends PeripheralDevice {	
	/**
	 * readResponse stops reading once this sequence is in its buffer, and canListen cuts each line
	 * here before parsing.
	 */
	private final String lineTerminator = "\r\n";
	
	private final int charsPerLine = 32;		// number of characters per line
	
	/**
	 * Delay in milliseconds used by the print methods; image and barcode steps wait twice this
	 * value.
	 */
	private int printDelay = 150;
	
	public static final byte[] initSequence = {
	};

	public static final byte[] resetSequence = {
	};
	
	public static final byte[] flushSequence = {
	};
	
	/**
	 * Constructor
	 * @param context		context from which the peripheral was created
	 * @param address		address of device
	 * @param listener		listener to receive data from device
	 * @param isEncrypted	set for encrypted operation
	 */
	public EscPosPrinter(Context context, String address, PeripheralListener listener, boolean isEncrypted, int deviceType) {
		super();
		this.address = address;
		this.listener = listener;
		this.encrypted = isEncrypted;	
		this.context = context;
	}
	
	@Override
	protected boolean canListen() {
		// Bytes buffered before listening began are drained so they are never parsed as a swipe.
		try {				
			// flush existing stream
			while(inputStream.available() > 0) {
				inputStream.read();
			}
			// The method returns on the first complete line whether it parses or not, and returns
			// true only when listening is paused without a line.
			while(listenPaused == false) {
				// read response
				byte[] resp = readResponse(100);
				if (resp != null) {
					String rawData = (new String(resp));
					if(rawData.indexOf(lineTerminator) != -1) {
						rawData = rawData.substring(0, rawData.indexOf(lineTerminator));
						String cleanData = "";
						for(int i=0, len=rawData.length(); i<len; i++) {
							if(rawData.charAt(i) != 0) {
								cleanData += rawData.charAt(i);
							}
						}
						CardDataParser parser = new CardDataParser();
						CardDataParser.PaymentCardData data = parser.parseCardData(context, cleanData);
						// A missing card number or expiry date counts as bad track data: the
						// listener is told of a disconnect and listening ends with false.
						if(data.cardNumber.equals("") || data.expirationDate.equals("")) {
							if (listener != null)
								listener.onDisconnected();
							Session.logUser(context, "Bad Track Data");
							return false;
						} else {
							if(listener != null) {
								return listener.onDeviceSelected(data, this);
							} else {
								return false;
							}
						}
					}
				}
			}
			return true;
		} catch(Exception e) {
			if (listener != null)
				listener.onDisconnected();
		}
		return false;
	}

	/**
	 * Read a data response from the printer
	 * 
	 * @return bytes read up to the line terminator, or null if nothing arrived in time
	 * @throws IOException when the connection fails, so that canListen reports it
	 */
	private byte[] readResponse(int iTimeout) throws IOException {
		byte[] reXmit = null;
		 try {
			 byte[] tempb = new byte[256];
			byte tempin;
			// idleCount resets to zero on every byte received, so the timeout limits the gap
			// between bytes, not the total read time.
			int i = 0, timeout = iTimeout; int idleCount=0;
			while (true) {
				if(inputStream.available() > 0 ) {
					if((tempin = (byte) inputStream.read()) != -1) {
						// A line longer than 256 bytes with no terminator returns null, and the
						// bytes read so far are lost.
						if(i >= tempb.length) {
							return null;
						}
						tempb[i++] = tempin;
						idleCount=0;
						// The terminator bytes stay in the buffer and are part of the returned
						// array.
						if((new String(tempb)).indexOf(lineTerminator) > -1) {
							break;
						}
					} else {
						break;
					}
				} else {
					idleCount++;
					if(idleCount > timeout) {
						return null;
					}
					PosUtils.sleepMillis(10);
				}
			}

			if (i > 0)
			{
				reXmit = new byte[i];
				System.arraycopy(tempb, 0, reXmit, 0, i);
				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return reXmit;
	}
	
	
	@Override
	protected boolean resumeListening() {
		boolean success = false;
		// Nothing is written when not connected, and false is returned.
		if(connected) {
			byte[] b = new byte[1];
			b[0] = 6;
			try {
				success = writeBytes(b);
			} catch(Exception e) {
				Session.logUser(context, "Enable MSR Error: " + e.getMessage());
			}
		}
		return success;
	}
	
	@Override
	public void printImage(byte[] img, int bytesPerLine, int imageHeight) {
		if(isConnected()) {
			byte[] data = img;
			
			byte[] baseCmd = new byte[8];
			baseCmd [0] = 0x1d; //GS
			baseCmd [1] = 0x76; //v
			baseCmd [2] = 0x30; //0 [m]  48

			baseCmd [3] = 0x30; //0x30

			// Width and height are each sent as a low byte and then a high byte; bytesPerLine 300
			// becomes 44 and 1.
			baseCmd [4] = (byte)(bytesPerLine % 256); //xL
			baseCmd [5] = (byte)(bytesPerLine / 256); //xH
			baseCmd [6] = (byte)(imageHeight % 256); //yL
			baseCmd [7] = (byte)(imageHeight / 256); //yH
			
			byte[] transport = baseCmd;
			// The 8-byte header and the raw image bytes go out in a single write.
			byte[] transport2 = new byte[data.length + transport.length];
			System.arraycopy( transport, 0, transport2, 0, 	transport.length);
			System.arraycopy( data, 0, transport2, 	transport.length, data.length);

			try {
				writeData(transport2, 0, transport2.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public String getDeviceId() {
		return null;
	}
	
	@Override
	public void printLine(String line) {
		long delay = printDelay;
		
		if(connected) {	
			try {
				// The wait is 83 ms per text line: "a\nb" splits into 2 parts, giving 166 ms. If
				// the split throws, the wait stays at printDelay.
				delay = (line.split("\n")).length * 83;
			} catch(Exception e) {
			}
			
			try {
				writeBytes(line.getBytes());
				Thread.sleep(delay);
			} catch (Exception e) {
				e.printStackTrace();
				Session.logUser(context, e.getMessage());
			}
		}
	}
	
	@Override
	public void printBarcode(String barCode) {
		// The formatted form of barCode is what is sent as the payload below.
		String bt = DeviceManager.formatBluetoothAddress(barCode);
		byte[] data = null;
		if (isConnected()) {
			
			data = new byte[0];
			try {
				writeData(data, 0, data.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			data = new byte[0];
			try {
				writeData(data, 0, data.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			data = new byte[0];
			try {
				writeData(data, 0, data.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			data = new byte[0];
			try {
				writeData(data, 0, data.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			byte[] baseCmd = initSequence;
			// The command is initSequence, then the formatted text, then a single zero byte at the
			// end.
			byte[] cmd = new byte[baseCmd.length + bt.length() + 1];
			System.arraycopy(baseCmd, 0, cmd, 0, baseCmd.length);
			System.arraycopy(bt.getBytes(), 0, cmd, baseCmd.length, bt.length());
			cmd[cmd.length-1] = 0;
			
			try {
				writeData(cmd, 0, cmd.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			data = new byte[0];
			try {
				writeData(data, 0, data.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			cmd = new byte[2];
			// ESC @, the ESC/POS initialize command, is sent after the payload.
			cmd[0] = (byte)0x1b;
			cmd[1] = (byte)0x40;
			try {
				writeData(cmd, 0, cmd.length);
				Thread.sleep(printDelay*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			printLine("\n");
		}
	}
	
	@Override
	public int getDeviceType() {
		// PrintJobQueue gives no type other than 3 or 10 an extra wait, so it removes an image job
		// for this type right after printImage returns.
		return 7;
	}

	@Override
	public boolean supportsLog() {
		return true;
	}	
	
	@Override
	public int getBufferSize() {
		return 32;
	}
	
	@Override
	protected void resetState() {
	}
	
	@Override
	public synchronized void onStreamsReady() {
	}
	
	@Override
	public int getModelCode() {
		return 3;
	}

	@Override
	public boolean supportsReconnect() {
		return true;
	}

	@Override
	public String getDeviceInfo() {
		return null;
	}

	
}
