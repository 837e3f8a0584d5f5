/*
 * Talks to a printer over a raw TCP socket on port 9100. Writes go through writeBytes and
 * writeData into outputStream, and card data is read from inputStream in canListen. connect must
 * succeed first, because it creates the socket and both streams; until then writeData returns
 * false without writing. Most print methods pause delayMs after each write. canListen gathers
 * incoming bytes until it finds a block framed by 0x02 and 0x03, then parses that block as card
 * data and hands the result to the listener.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.util.Log;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetworkPrinter extends PeripheralDevice {
	private static final byte[]	SECTION_BEGIN_BYTES	= {};
	private static final byte[]	LINE_FEED_BYTES	= { 10 };
	/**
	 * ESC followed by '@', sent first by printImage.
	 */
	private static final byte[]	INIT_BYTES		= { 27, 64 };
	private static final byte[]	SECTION_END_BYTES	= {};
	
	public static byte[] NEWLINE_BYTES = new byte[] {0x0a};

	private Socket socket;

	private final String deviceName = "";
	
	/**
	 * Pause in milliseconds after most writes; each interrupted sleep is logged through
	 * Session.logUser together with any write error.
	 */
	private int delayMs = 150;
	
	/**
	 * Column count reported by getBufferSize.
	 */
	private final int lineWidth = 46;

	public NetworkPrinter(Context ctxt, String address) {
		// Passes a null listener, which is why each listener call below checks for null first.
		this(ctxt, address, null, false, 0);
	}

	public NetworkPrinter(Context ctxt, String address, PeripheralListener l,
			boolean encrypt, int version) {
		context = ctxt;
		listener = l;
		this.address = address;
		encrypted = encrypt;
	}

	@Override
	public void openCashDrawer() {
		Log.d("PeripheralDevice", "ropen cash drawer called");
		try {
			writeBytes(new byte[] { });
			Log.d("PeripheralDevice", "sent open cash drawer");
			Thread.sleep(delayMs);
		} catch (Exception e) {
			Session.logUser(context, e.getMessage());
		}
	}

	@Override
	public void printImage(byte[] data, int imageWidth, int bytesPerLine) {
		try {
			writeBytes(INIT_BYTES);
			writeBytes(SECTION_END_BYTES);

			writeBytes(new byte[] {});

			// data holds one byte per pixel, row by row with imageWidth bytes per row, and a value
			// of 1 marks a dark pixel. bytesPerLine serves as the row count and is stepped in
			// bands of 24 rows. For each column x, three bytes are sent, each covering 8 rows.
			// Because y is a multiple of 24, (y/8 + k)*8 + b is row y + 8k + b; y = 24, k = 1, b =
			// 2 reads row 34. Indexes past the end of data read as 0, so a short last band is
			// filled with blank pixels.
			for (int y = 0; y < bytesPerLine; y += 24) {
	            writeBytes(SECTION_BEGIN_BYTES);
	            writeBytes(new byte[] {});
	            
				for (int x = 0; x < imageWidth; x++) {
					for (int k = 0; k < 3; k++) {
						byte slice = 0;
						for (int b = 0; b < 8; b++) {
							int index = (((y/8)+k)*8+b)*imageWidth+x;
							byte v = index< data.length?data[index]:0;
							byte bit = (byte) (v == 1 ? 1 : 0);
							// b = 0, the top row of the slice, goes into the high bit 0x80.
							slice |= bit << (7 - b);
						}
						
	                    writeBytes(new byte[]{ slice});
					}
				}
				
	            // One line feed ends each 24-row band.
	            writeBytes(LINE_FEED_BYTES);
			}

			writeBytes(new byte[] {});
		} catch (Exception e) {
			Session.logUser(context, e.getMessage());
		}
	}

	@Override
	protected boolean resumeListening() {
		return true;
	}

	@Override
	protected synchronized boolean writeBytes(byte[] bytes) {
		// synchronized on this, like writeData, so whole arrays from different threads never
		// interleave.
		return writeData(bytes, 0, bytes.length);
	}

	@Override
	public void printLine(String text) {
		try {
			writeBytes(new byte[] {});
			Thread.sleep(delayMs);
			writeBytes(text.getBytes());
			Thread.sleep(delayMs);
		} catch (Exception e) {
			Session.logUser(context, e.getMessage());
		}
	}

	@Override
	protected void resetState() {
		try {
			// The write runs on a new thread, so the caller does not wait. Because writeBytes is
			// synchronized, the write still waits for any write in progress.
			new Thread(new Runnable() {
				@Override
				public void run() {
					writeBytes(new byte[]{(byte)0x04});
				}
			}).start();
		} catch (Exception ex) {
			// do nothing
		}
	}

	@Override
	protected synchronized boolean writeData(byte[] bytes, int offset,
			int count) {

		boolean success = false;

		if (outputStream != null) {
			Log.d("PeripheralDevice","writting to data stream");
			// Writes and flushes while holding the stream's lock as well as this object's lock.
			// success turns true only after flush returns.
			synchronized (outputStream) {
				try {
					outputStream.write(bytes, offset, count);

					outputStream.flush();
				} catch (IOException ex) {
					// stack traces are printed only for non-socket errors
					if (!(ex instanceof SocketException))
						ex.printStackTrace();

					Session.logUser(context,
							"writeData Exception(" + ex.toString() + "): "
									+ ex.getMessage());
					// An IOException returns false after logging; a null outputStream also gives
					// false, but without any log.
					return success;
				}

				success = true;
			}
		}

		return success;
	}

	@Override
	public void printBarcode(String barcode) {
		barcode = DeviceManager.formatBluetoothAddress(barcode);
		
		try {
			writeBytes(SECTION_END_BYTES);
			Thread.sleep(delayMs);
			writeBytes(new byte[] {});
			Thread.sleep(delayMs);

			writeBytes(new byte[] {});
			Thread.sleep(delayMs);
			
			writeBytes(new byte[] {});
			Thread.sleep(delayMs);
			
			byte[] command = {};
			// The array is sized with barcode.length() but filled from getBytes(), so the two
			// agree only when every character encodes to one byte.
			byte[] indata = new byte[command.length + barcode.length() + 1];
			System.arraycopy(command, 0, indata, 0, command.length);
			System.arraycopy(barcode.getBytes(), 0, indata, command.length,barcode.length());
			// terminate the barcode data with a NUL byte
			indata[indata.length - 1] = 0x0;

			writeBytes(indata);
			Thread.sleep(delayMs);
		} catch (Exception e) {
			Session.logUser(context, e.getMessage());
		}
	}

	@Override
	protected boolean canListen() {
		try {
			// Without a socket from connect there is nothing to read, so listening stops at once.
			if (socket == null) {
				return false;
			}
			
			byte[] bytes = null;
			// Polls available() every 10 ms. When nothing is waiting and listenPaused is set, it
			// returns true so that listening can be resumed later. Each read is appended to bytes,
			// which keeps growing across reads until a framed block is found.
			for (;;) {
				int aval = inputStream.available();
				if (aval == 0) {
					PosUtils.sleepMillis(10);
					if (listenPaused)
						return true;
					continue;
				}
				byte[] localbuff = new byte[aval];

				int len = inputStream.read(localbuff, 0, localbuff.length);
				if (len > 0) {
					
					if (bytes == null) {
						bytes = new byte[len];
						System.arraycopy(localbuff, 0, bytes, 0, len);
					} else {
						byte[] newbuff = new byte[bytes.length + len];
						System.arraycopy(bytes, 0, newbuff, 0, bytes.length);
						System.arraycopy(localbuff, 0, newbuff, bytes.length, len);
						bytes = newbuff;
					}
					
				}
				
				if (bytes != null) {

					// look for a 0x02 ... 0x03 framed block
					int st = -1;
					int end = -1;

					boolean endfound=false;
					// Each 0x02 moves the start, so the last 0x02 before a 0x03 wins, and a 0x03
					// seen before any 0x02 is ignored. For example, 41 02 55 03 gives st = 1 and
					// end = 3.
					for (int i = 0; i < bytes.length; i++) {
						if (bytes[i] == 0x02) {
							st = i;
						} else if (st != -1 && bytes[i] == 0x03) {
							end = i;
							st += "".length();
							int reslen = end - st;
							byte[] data = new byte[reslen];
							System.arraycopy(bytes, st, data, 0, reslen);
	
							String raw = new String(data);
							String cardData = "";
							// NUL characters are removed from the block before it is parsed.
							for (int j = 0; j < raw.length(); j++) {
								char chr = raw.charAt(j);
								if (chr == 0)
									continue;
	
								cardData += chr;
							}
	
							CardDataParser.PaymentCardData cdpcd = new CardDataParser().parseCardData(context,cardData);
	
							// A missing card number or expiry date ends listening with false. With
							// no listener, the loop breaks after the first good block and the
							// method also returns false.
							if (cdpcd.cardNumber.equals("")||cdpcd.expirationDate.equals(""))
							{
								Session.logUser(context, "Bad Track Data");
								return false;
							}
	
							if (listener != null)
								return listener.onDeviceSelected(cdpcd, this);
	
							endfound=true;
							break;
						}
					}
					
					if(endfound)
						break;
				}
			}
		} catch (Exception ex) {
			// Any exception, such as a closed stream, is logged as a dropped connection and ends
			// listening with false.
			Log.d("PeripheralDevice", "dropped connection "
					+ ex.toString());
		}
		return false;
	}

	@Override
	public int getBufferSize() {
		return lineWidth;
	}

	@Override
	public int getDeviceType() {
		return 34;
	}

	@Override
	public int getModelCode() {
		return 4;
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
		// do nothing
	}

	@Override
	public String getDeviceInfo() {

		return null;
	}
	
	@Override
	public String getDeviceId() {
		return null;
	}

	@Override
	public boolean connect() {
		boolean success = true;
		
		
		// Accepts the "TCP:" form that getAddress produces as well as a bare host; the port is
		// always 9100.
		String _address=address;
		if(_address.startsWith("TCP:"))
			_address= _address.substring(4);
		
		try {
			InetSocketAddress sa = new InetSocketAddress(_address, 9100);
			socket = new Socket();

			// Ten seconds serves as both the connect timeout and the read timeout.
			int to = 10000;
			
			socket.setSoTimeout(to);
			socket.connect(sa, to);
			socket.setSoTimeout(to);
			socket.setKeepAlive(false);
			socket.setTcpNoDelay(false);
			socket.setReuseAddress(true);

			outputStream = new DataOutputStream(socket.getOutputStream());
			inputStream = new DataInputStream(socket.getInputStream());

			connected = true;
		} catch (UnknownHostException e) {
			// Each failure tells the listener false, clears connecting and leaves connected
			// unchanged.
			Log.d(NetworkPrinter.class.getName(), e.getMessage());
			if (listener != null)
				listener.onConnectionChanged(this, false);
			success = false;
			connecting = false;
			
			 return success;
		} catch (IOException e) {
			Log.d(NetworkPrinter.class.getName(), e.getMessage());
			if (listener != null)
				listener.onConnectionChanged(this, false);
			success = false;
			connecting = false;
			
			return success;
		}

		// Reached only after the socket and both streams exist, so the listener is told true.
		if (listener != null)
			listener.onConnectionChanged(this, success);
		success = true;
		connecting = false;
		return success;
	}

	@Override
	public void disconnect() {
		try {
			// Closes only when connected, and the finally block clears connected even when a close
			// throws.
			if (connected) {
				inputStream.close();
				outputStream.close();
				socket.close();
			}
		} catch (IOException e) {
			Log.d(NetworkPrinter.class.getName(), e.getMessage());
		} finally {
			connected = false;
		}
	}

	@Override
	public void waitBetweenRetries() {
		 try {
			 writeBytes(new byte[] {});
		 Thread.sleep(delayMs);
		 } catch (Exception e) {
				 Session.logUser(context, e.getMessage());
		 }
	}

	@Override
	public String getAddress() {
		// Adds "TCP:" unless it is already there; a null address gives the string "TCP:null".
		return address != null && address.startsWith("TCP:") ? address : "TCP:" + address;
	}

	@Override
	public String getDeviceName() {
		return "NetworkAZT";
	}

}
