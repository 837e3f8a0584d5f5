/*
 * Drives a printer that uses an older command set, and reads card swipes framed between a start
 * byte and an end byte on the same stream. canListen drains old input and then calls readPacket
 * until listenPaused is set. It cuts each packet between the markers, keeps at most the first two
 * separated fields, strips NUL characters, and hands the result to CardDataParser and then the
 * listener. printImage first calls setPrintArea, which sets printAreaSet. It then sends the image
 * in packets of at most 1000 data bytes. The next printLine sends a command to clear the area and
 * resets the flag. Every command write is followed by a delayMs sleep.
 */
package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.IOException;

/**
 * Printer supporting legacy command set
 *
 */
public class LegacyPrinter extends PeripheralDevice {
	/**
	 * readPacket discards every byte until startByte arrives, and ends the packet after endByte.
	 */
	private final byte startByte = (char)2;
	private final byte endByte = (char)3;
	private final String startMarker = "";
	private final String endMarker = "";
	private final String separator = "";
	
	private final int charsPerLine = 32;		// number of characters per line
	
	/**
	 * Set by setPrintArea and cleared by printLine, so text after an image is printed without the
	 * custom area.
	 */
	private boolean printAreaSet = false;
	
	private int delayMs = 50;	// 50ms sleep between flushes
	
	/**
	 * Constructor
	 * @param context		context from which the peripheral was created
	 * @param address		address of device
	 * @param listener		listener to receive data from device
	 * @param isEncrypted	set for encrypted operation
	 */
	public LegacyPrinter(Context context, String address, PeripheralListener listener, boolean isEncrypted, int deviceType) {
		super();
		this.address = address;
		this.listener = listener;
		this.encrypted = isEncrypted;
		this.context = context;
	}
	
	@Override
	protected boolean canListen() {
		// Input buffered before listening began is discarded so it is not taken for a swipe.
		try {				
			// flush existing stream
			while(inputStream.available() > 0) {
				inputStream.read();
			}
			while(listenPaused == false) {
				// read response
				byte[] resp = readPacket(10);
				if (resp != null) {
					String rawData = (new String(resp));
					if(rawData.indexOf(startMarker) != -1 && rawData.indexOf(endMarker) != -1) {
						// strip start and end tags
						rawData = rawData.substring(startMarker.length(), rawData.indexOf(endMarker));
						String[] cardDataParts = rawData.split(separator);
						if(cardDataParts == null) {
							return false;
						}
						
						// Only the first two separated fields are kept, each with the separator
						// put back after it; any later fields are dropped before parsing.
						String cardData = cardDataParts[0] + separator;
						
						if(cardDataParts.length > 1) {
							cardData += cardDataParts[1] + separator;
						}
						
						String cleanData = "";					
						for(int i=0, len=cardData.length(); i<len; i++) {
							if(cardData.charAt(i) != 0) {
								cleanData += cardData.charAt(i);
							}
						}
						CardDataParser parser = new CardDataParser();
						CardDataParser.PaymentCardData data = parser.parseCardData(context, cleanData);
						// A missing card number or expiry date is logged, reported as a
						// disconnect, and ends listening with false.
						if( data.cardNumber.equals("") || data.expirationDate.equals(""))
						{
							Session.logUser(context, "Bad Track Data");
							if (listener != null)
								listener.onDisconnected();
							return false;
						}
						else
						{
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
			// IOExceptions rethrown by readPacket land here and end listening with a disconnect
			// report.
			if (listener != null)
				listener.onDisconnected();
		}
		return false;
	}

	/**
	 * Set the size of the viewable print area
	 * @param x				left bounding 
	 * @param y				top bounding
	 * @param width			width of printable area
	 * @param height		height of printable area
	 */
	private void setPrintArea(int x, int y, int width, int height) {
		
		// Negative offsets are clamped to zero; width and height are sent as given.
		if (x < 0)
		{
			x = 0;
		}
		
		if (y < 0)
		{
			y = 0;
		}
		
		// Ten bytes in all: a two-byte command, then x, y, width and height, each as a low byte
		// then a high byte. A width of 384 becomes 128 and 1.
		byte[] cmdData = new byte[10];
		cmdData[0] = 0x1b;
		cmdData[1] = 0x57;
		cmdData[2] = (byte) (x % 256);
		cmdData[3] = (byte) (x / 256);
		cmdData[4] = (byte) (y % 256);
		cmdData[5] = (byte) (y / 256);
		cmdData[6] = (byte) (width % 256);
		cmdData[7] = (byte) (width / 256);
		cmdData[8] = (byte) (height % 256);
		cmdData[9] = (byte) (height / 256);
		
		try {
			byte[] pcmd = new byte[2];
			pcmd[0] = 0x1b;
			pcmd[1] = 0x4c;
			// A separate two-byte command goes first, then the area command, each followed by a
			// delay. Write failures are ignored, and printAreaSet is still set to true.
			writeBytes(pcmd);
			Thread.sleep(delayMs);
			writeBytes(cmdData);
			Thread.sleep(delayMs);
		} catch (Exception e) {
		}
		
		printAreaSet = true;
	}
	
	/**
	 * Read message from reader connection
	 * 
	 * @return packet from the start byte up to the end byte, or null if nothing arrived in time
	 * @throws IOException when the connection fails, so that canListen reports it
	 */
	private byte[] readPacket(int timeout) throws IOException {
		byte[] reXmit = null;
		 try {
			 byte[] tempb = new byte[256];
			byte tempin;
			// packetTimeout counts idle polls after the start byte and is never reset, so it
			// limits the total wait inside a packet. idleCount counts idle polls before a start
			// byte arrives.
			int i = 0, packetTimeout=0;
			int idleCount=0;
			while (true) {
				if(inputStream.available() > 0 )
				{
	    			if ((tempin = (byte) inputStream.read()) == startByte)
	    			{
	    				tempb[i++] = startByte;
	    				while (true) {
	    					if(inputStream.available() > 0 )
	    					{	    							    				
	    						if((tempin = (byte) inputStream.read()) != -1)
	    						{
		    						if(i >= tempb.length)
		    						{
		    							// A packet over 256 bytes returns null, and the partial
		    							// data is lost.
		    							return reXmit;
		    						}
		    						tempb[i++] = tempin;
		    						if(tempin == endByte)
	    							{
	    								break;
	    							}
	    						}
	    						else
	    						{
	    							break;
	    						}
	    					}
	    					else
	    					{
	    						packetTimeout++;
		    					if(packetTimeout > timeout)
		    					{
		    						// A packet that stalls before endByte returns null rather than
		    						// a partial packet.
		    						return reXmit;
		    					}
	    						PosUtils.sleepMillis(10);
	    	        		}
	    				}
	    				
	    				// i is at least 1 here because the start byte was stored, so the outer
	    				// loop always ends once a packet has been read.
	    				if (i > 0)
	    				{
	    					break;
	    					
	    				}
	    			}
				}
				else
				{
					idleCount++;
					if(idleCount > timeout)
					{
						return reXmit;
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
		
		if(connected) {
			// A configured session re-enables reading by writing the start marker bytes; otherwise
			// a single byte of value 6 is written.
			if(Session.isConfigured(context)) {
				if(writeBytes(startMarker.getBytes())) {
					success = true;
				}
			} else {
				byte[] b = new byte[1];
				b[0] = 6;
				try {
					success = writeBytes(b);
				} catch(Exception e) {
					Session.logUser(context, "Enable MSR Error: " + e.getMessage());
				}
			}
		}
		return success;
	}
	
	@Override
	public void printImage(byte[] img, int bytesPerLine, int imageHeight) {
		if(isConnected()) {
			int maxPacketSize = 1000;               // Maximum # of bytes sent in one packet
			// Packets hold whole lines only: a bytesPerLine of 48 gives 20 lines, which is 960
			// bytes per packet. A bytesPerLine of zero throws ArithmeticException here.
			int linesPerPacket = maxPacketSize / bytesPerLine;  // This results in integer division
			byte[] temp = new byte[linesPerPacket * bytesPerLine];                 // This is how many bytes it takes to make one packet
			
			// set print area
			if(bytesPerLine < 24)
			{
				// An image narrower than 24 bytes is offset toward the centre of the 384-dot
				// width: 16 bytes (128 dots) gives (384-128)/2-10 = 118.
				int x = (384 - bytesPerLine*8)/2 - 10;
				int y = 0;
				int width = 384;
				
				// The height is padded to a multiple of 8 plus 8 more: 50 becomes 8-2+50+8 = 64,
				// and 48 also becomes 64.
				setPrintArea(x, y, width, 8-imageHeight%8 + imageHeight + 8);
				
			}
			else
			{
				setPrintArea(0, 0, 384, 8-imageHeight%8 + imageHeight + 8);
			}
			
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			int i = 0;
			// Full packets are sent only while another full packet would still leave bytes after
			// it. With 2000 bytes and 960-byte packets, two packets are sent and the last 80 bytes
			// go to the remainder write.
			for(; ((i+1)*(linesPerPacket * bytesPerLine)) < img.length; i++) {
				System.arraycopy(img, i* (linesPerPacket * bytesPerLine), temp, 0, linesPerPacket * bytesPerLine);
				
				// The header is three command bytes, then the bytes per line and the line count.
				// The (byte) casts keep only the low 8 bits of each.
				byte[] baseCmd = new byte[5];
				baseCmd[0] = 0x1b;
				baseCmd[1] = 0x58;
				baseCmd[2] = 0x34;
				baseCmd[3] = (byte)bytesPerLine;
				baseCmd[4] = (byte)linesPerPacket;
				
				byte[] transport = baseCmd;
				byte[] data = temp;
				byte[] transport2 = new byte[data.length + transport.length];
				System.arraycopy( transport, 0, transport2, 0, 	transport.length);
				System.arraycopy( data, 0, transport2, 	transport.length, data.length);
				
				try {
					writeData(transport2, 0, transport2.length);
					Thread.sleep(delayMs*2);
				} catch (Exception e) {
					
				}
			}
			
			// The last chunk is sent with a line count of remain/bytesPerLine, so 96 bytes at 48
			// per line is sent as 2 lines.
			int remain = img.length-(i* (linesPerPacket * bytesPerLine));
			System.err.println("end = " + remain);
			System.arraycopy(img, i* (linesPerPacket * bytesPerLine), temp, 0, remain);
			byte[] baseCmd = new byte[5];
			baseCmd[0] = 0x1b;
			baseCmd[1] = 0x58;
			baseCmd[2] = 0x34;
			baseCmd[3] = (byte)bytesPerLine;
			baseCmd[4] = (byte)(remain/bytesPerLine);
			
			byte[] transport = baseCmd;
			byte[] data = temp;
			byte[] transport2 = new byte[remain + transport.length];
			System.arraycopy( transport, 0, transport2, 0, 	transport.length);
			System.arraycopy( data, 0, transport2, 	transport.length, remain);
			
			try {
				writeData(transport2, 0, transport2.length);
				Thread.sleep(delayMs);
			} catch (Exception e) {
				
			}
		
			// Flush
			try {
				// After the image, an empty write and then the two bytes 0x1b 0x40 are sent, each
				// followed by a delay. Errors here are ignored.
				writeData("".getBytes(), 0, "".getBytes().length);
				Thread.sleep(delayMs);
				writeData(new byte[] {0x1b, 0x40}, 0, 2);
				Thread.sleep(delayMs);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public String getDeviceId() {
		return null;
	}
	
	@Override
	public void printLine(String line) {	
		if(connected) {	
			try {				
				if(printAreaSet) {	// remove custom print area settings if set
					// The area command is sent and the flag cleared before the delay, so a failed
					// sleep does not resend it.
					writeBytes(new byte[] {0x1b, 0x53});
					printAreaSet = false;
					Thread.sleep(delayMs);
				}
				writeBytes(line.getBytes());
				Thread.sleep(delayMs);
			} catch (Exception e) {
				Session.logUser(context, e.getMessage());
			}
		}
	}
	
	@Override
	public void printBarcode(String barCode) {
	}
	
	@Override
	protected void resetState() {
		if(connected) {
			// Writes empty bytes and waits delayMs, only while connected.
			writeBytes("".getBytes());
			
			try {
				Thread.sleep(delayMs);
			} catch(InterruptedException e) {
				// do nothing
			}
		}
	}

	@Override
	public boolean supportsLog() {
		return true;
	}
	
	@Override
	public int getDeviceType() {
		// PrintJobQueue sleeps data.length/1388 seconds after printImage for this type before
		// removing the job; 2776 bytes gives 2 seconds.
		return 10;
	}
	
	@Override
	public int getBufferSize() {
		return 32;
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
