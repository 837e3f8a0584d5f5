/*
 * Drives a receipt printer over the inherited input and output streams with framed packets.
 * Packets built here get a length byte at index 2 (total size minus 4) and a final XOR checksum
 * byte. Replies are read as a 3-byte header plus a body sized by header byte 2. Most commands
 * first drain pending input with a 1 s read, then send, then wait up to 5 s for a reply whose
 * check value is compared with 0x9000. printImage uploads a converted bitmap through sendCommand
 * before asking for it to print, and printLine sends at most 100 lines per call. connect needs
 * isAvailable to succeed. The first error reply becomes a localized message for the listener, and
 * reportErrors then silences later ones.
 */
package com.belberen.deviceutils;

import android.util.Log;

import com.belberen.cashregister.R;
import com.belberen.utils.BitmapConverter;
import com.belberen.utils.PosUtils;
import com.belberen.utils.ImageFile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Scanner;

public class PrinterPeripheral extends PeripheralDevice {

	/**
	 * Cleared after the first non-0x9000 reply in printImage or printLine, and never set back to
	 * true in this class.
	 */
	private boolean reportErrors = true;
	
	private void logHexDump(String tag, byte[] buffer) {
		StringBuffer hexSb = new StringBuffer();
		StringBuffer charSb = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			if (i % 8 == 0) {
				hexSb = new StringBuffer();
				charSb = new StringBuffer();
			}

			hexSb.append(String.format("", buffer[i]));
			charSb.append(String.format("", (char) buffer[i]));
		}

		if (hexSb.length() > 0) {
		}
	}
	
	/**
	 * A new BufferedOutputStream wraps the stream on each call and is flushed at once; write
	 * errors are printed and dropped, and a null stream sends nothing.
	 */
	private void sendBytes(byte[] buffer, boolean printByteData) {
		if(outputStream != null) {
	        try
	        {
                if (printByteData)
                {
                    logHexDump("Write Data:", buffer);
                }
	            BufferedOutputStream bout = new BufferedOutputStream(outputStream);
	            bout.write(buffer);
	            bout.flush();
	        } catch (Exception e){
	            e.printStackTrace();
	        }
		}
	}

	/**
	 * With checkResponse, the info packet must get a 0x9000 reply before the data goes out;
	 * otherwise false. After that, true means only that the bytes were written, since no reply is
	 * read.
	 */
	private boolean sendCommand(String filename, byte[] buffer, int signatureIdx, boolean checkResponse, boolean mono) {
		boolean success = false;
		if (buffer != null) {
			byte[] infoPacket = buildStringPacket(filename, mono);

			if(checkResponse) {
				readWithTimeout(50, 1000);
				sendBytes(infoPacket, false);
				int checkVal = PosUtils.readCheckValue(readWithTimeout(50, 
						5000));
	
				if (checkVal != 0x9000)
					return success;
			}
			byte[] combo = buildPacket(buffer.length, signatureIdx);
			Log.d("PeripheralDevice", "comboPacket Length: "+ PosUtils.concatBytes(combo, buffer).length);
			readWithTimeout(50, 1000);//clear anything in buffer
			sendBytes(combo, false);
			sendBytes(buffer, false);
			
			success = true;
		}

		return success;
	}

	/**
	 * The 1 s pause comes after sending, before the next command.
	 */
	private boolean sendAndWait(String filename, byte[] buffer, boolean mono) {
		boolean result = sendCommand(filename, buffer, 0, true, mono);
		PosUtils.sleepMillis(1000);//wait for printer processing
		return result;
	}
	
	private byte[] buildPacket(int length, int index) {
		byte[] empty = {};
		// Index and length go into tag 0x03 entries as 3-byte values, followed by an empty tag
		// 0x01 entry; the joined content length is then passed as the tag argument of one outer
		// TLV.
		byte[] indexTlv = PosUtils.appendTlv(new byte[]{}, 0x03, encodeLength(index));
		byte[] lengthTlv = PosUtils.appendTlv(new byte[]{}, 0x03, encodeLength(length));
		byte[] dateTlv = PosUtils.appendTlv(new byte[]{}, 0x01, new byte[]{});
		
		byte[] subContent = PosUtils.concatBytes(indexTlv, lengthTlv);
		subContent = PosUtils.concatBytes(subContent, dateTlv);
		
		subContent = PosUtils.appendTlv(new byte[]{}, (byte)(subContent.length), subContent);
		
		byte[] packet = new byte[empty.length + subContent.length + 1];
		empty[empty.length - 1] = (byte)subContent.length;

		System.arraycopy(empty, 0, packet, 0, empty.length);
		System.arraycopy(subContent, 0, packet, empty.length, subContent.length);
		setLength(packet);
		setChecksum(packet);
		
		return packet;
	}
	
	/**
	 * Byte 5 carries the mono flag and byte 7 the filename length. For "signature.bmp" (13 chars):
	 * 8 + 13 + 1 = 22 bytes, and setLength writes 18.
	 */
	private byte[] buildStringPacket(String filename, boolean mono) {
		byte monoVal = mono ? (byte)0x01 : 0x00;
		
		byte[] empty = {
				(byte)0x02,
				0x00, 0x00, 0x00,
				(byte)0xa4,
				monoVal, 0x00, (byte)filename.length()
			};
		
		byte[] packet = new byte[empty.length + filename.length() + 1];
		
		System.arraycopy(empty, 0, packet, 0, empty.length);
		System.arraycopy(filename.getBytes(), 0, packet, empty.length, filename.length());
		
		setLength(packet);
		setChecksum(packet);
		
		return packet;
	}
	
	/**
	 * Big-endian in 3 bytes: 70000 = 0x011170 gives {0x01, 0x11, 0x70}; bits above 24 are dropped.
	 */
	private byte[] encodeLength(int length) {
		byte[] valueBytes = new byte[3];                    

		valueBytes[2] = (byte)(length & 0xff);
	    valueBytes[1] = (byte)((length >> 8) & 0xff);
	    valueBytes[0] = (byte)((length >> 16) & 0xff);
		
		return valueBytes;
	}
	
	/**
	 * Polls until at least 3 bytes are available and then reads one packet. For (50, 5000), count
	 * is 100, so up to 101 sleeps, about 5 s. A timeout or an IOException gives null.
	 */
	private byte[] readWithTimeout(int interval, int timeout) {
		byte[] data = null;
		if(inputStream != null) {
			try {
				if(interval > timeout) 
					interval = timeout;
				int count = timeout/interval;
				
				while(inputStream.available() < 3 && count >= 0) {
					PosUtils.sleepMillis(interval);
					count--;
				}
				
				if(count < 0)
					return data;
			}
			catch(IOException e) {
				return data;
			}
			
			data = closeInputStream();
		}
		return data;
	}
	
	/**
	 * Drops the 3 header bytes and 3 trailing bytes; a 10-byte reply yields the 4 bytes from index
	 * 3. Replies of 6 bytes or fewer give null.
	 */
	private byte[] extractPayload(byte[] response) {
		byte[] extracted;
		
		if(response != null && response.length <= 6) {
			extracted = null;
		} else {
			extracted = new byte[response.length - 6];
			System.arraycopy(response, 3, extracted, 0, extracted.length);
		}
		
		return extracted;
	}
	
	private void setLength(byte[] packet) {
		// One byte only, so packets longer than 259 bytes wrap.
		packet[2] = (byte)(packet.length - 4);
	}
	
	/**
	 * The last slot is still 0 in these freshly built arrays, so it adds nothing to the XOR it
	 * then receives.
	 */
	private void setChecksum(byte[] packet) {
		byte crc = 0;
		
		for(byte b : packet)
			crc = (byte)(crc ^ b);
		
		packet[packet.length - 1] = crc;
	}

	/**
	 * Reads one reply packet. The header gets up to 30 retries 100 ms apart, and the body then
	 * gets up to 50 retries 200 ms apart. The packet size is header byte 2 + 4, so 5 gives 9
	 * bytes. null comes back unless every byte arrived.
	 */
	private synchronized byte[] closeInputStream() {
		final int headerLength = 3;
		byte[] data = null;
		try {
			byte[] headerBuffer = new byte[headerLength];
			
			int numberBytesRead = inputStream.read(headerBuffer);
			Log.d(PrinterPeripheral.class.getName(), "Byte Count after initial read: "+numberBytesRead);
			int count = 30;
			
			while (numberBytesRead < headerBuffer.length && count > 0) {
				Log.d(PrinterPeripheral.class.getName(), "Byte Count: "+numberBytesRead);
				Thread.sleep(100);
				int byteCount = inputStream.read(headerBuffer, numberBytesRead, headerBuffer.length - numberBytesRead);
				//this should always be positive unless there's an error
				numberBytesRead += byteCount;
				count--;
			}
			
			int remainingBytesRead = 0;
			
			if (numberBytesRead > headerLength) 
				Log.d(PrinterPeripheral.class.getName(), "Bytes Read > Buffer");
			
			if (numberBytesRead == headerLength) {
				int packetLength = ((int) headerBuffer[2]) & 0xFF;
				Log.d(PrinterPeripheral.class.getName(), "Packet Length: "+packetLength);
				
				count = 50;
				byte[] packet = new byte[packetLength + headerLength + 1];
				System.arraycopy(headerBuffer, 0, packet, 0, headerLength);
	
				// > Read the body.
				remainingBytesRead = inputStream.read(packet, numberBytesRead, packet.length - numberBytesRead);
				
				//this should always be positive unless there's an error
				numberBytesRead += remainingBytesRead;
				
				while(numberBytesRead < packet.length && count > 0) {
					Thread.sleep(200);
					remainingBytesRead = inputStream.read(packet, numberBytesRead,
							packet.length - numberBytesRead);
					
					numberBytesRead += remainingBytesRead;
					count--;
				}
				
				if(numberBytesRead == packet.length) {
					data = packet;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	@Override
	public void openCashDrawer() {
		byte[] empty = {};
		sendBytes(empty, true);
	}

	@Override
	protected boolean canListen() {
		return false;
	}

	@Override
	public int getBufferSize() {
		return 41;
	}

	@Override
	public int getDeviceType() {
		return 29;
	}

	@Override
	public int getModelCode() {
		return 3;
	}

	@Override
	public boolean supportsReconnect() {
		return true;
	}

	/**
	 * Centres narrower images within 576 dots, rounded down to a multiple of 8: 500 gives 38, then
	 * 32. Widths of 576 or more give 0.
	 */
	@Override
	public int getPrinterStatus(int maxWidth) {
		int offset = 0;
		if(maxWidth < 576) { 
			offset = (576 - maxWidth)/2;
			
			while(offset % 8 != 0) {
				offset--;
			}
		}
		
		return offset;
	}

	public void setPrintMode(boolean activate) {
		byte[] outData = {};
		
		if(activate) {
			outData = new byte[] {};
		}
		
		sendBytes(outData, true);
	}

	@Override
	public void printImage(byte[] image, int pageMode, int footMarkOption) {
		if(image != null) {
			String signatureFilename;
			// pageMode 0 prints the signature file and any other value the logo file.
			if(pageMode == 0)
				signatureFilename = "signature.bmp";
			else
				signatureFilename = "mLogo.bmp";
			
			byte[] convertedImage = BitmapConverter.convertImage(image);
			
			sendSignature(convertedImage, signatureFilename);
			
			setPrintMode(true);
			
			int checkVal;
			
			// The check value of this reply is read but does not stop the print request.
			readWithTimeout(50, 1000);
			checkVal = PosUtils.readCheckValue(readWithTimeout( 50, 5000));
			
			if(checkVal != 0x9000) {
			}
			
			byte[] empty = {};
			byte[] packet = new byte[empty.length + signatureFilename.length() + 1];
			
			System.arraycopy(empty, 0, packet, 0, empty.length);
			System.arraycopy(signatureFilename.getBytes(), 0, packet, empty.length, signatureFilename.length());
			
			setLength(packet);
			setChecksum(packet);
			
			readWithTimeout(50, 1000);
			sendBytes(packet, true);
			
			byte[] response = readWithTimeout(50, 5000);
			
			checkVal = PosUtils.readCheckValue(response);
			if(checkVal != 0x9000) {
				
				if(response != null && listener != null) {
					byte[] error = extractPayload(response);
					if(error != null && reportErrors) {
						// The error code is the first payload byte; unlisted codes show nothing
						// but still clear reportErrors.
						switch(error[0]) {
						case 0x01:
							//No printer available.
							listener.onCardData(context.getString(R.string.No_printer_available));
							break;
						case 0x02:
							//No paper in printer.
							listener.onCardData(context.getString(R.string.No_paper_in_printer));
							break;
						case 0x04:
							//Internal printer error.
							listener.onCardData(context.getString(R.string.Internal_printer_error));
							break;
						case 0x05:
							//Image file not present in printer.
							listener.onCardData(context.getString(R.string.Image_file_not_present_in_printer));
							break;
						case 0x06:
							//Image file has incorrect format.
							listener.onCardData(context.getString(R.string.Image_file_has_incorrect_format));
							break;
						}
					}
				}
				
				reportErrors = false;
			}
		}
	}

	public void sendSignature(byte[] rleBitmapData, String filename) {
		boolean result = sendAndWait(filename, rleBitmapData, true);
		if(!result)
			Log.d("PeripheralDevice", "ITP failed to get signature");
	}

	private static final int MAX_LINES_PER_MESSAGE = 99;
	
	@Override
	public void printLine(String message) {
		if(message != null) {
			Scanner scan = new Scanner(message);
			String overflow = "";
			
			int lineNum = 0;
			
			while(scan.hasNextLine()) {
				// Scanner strips each line terminator, and a plain newline is put back.
				String line = scan.nextLine() + "\n";
				if(lineNum > MAX_LINES_PER_MESSAGE) {
					overflow += line;
				}
				else {
					byte[] empty = {};
					
					byte[] packet = new byte[empty.length + line.length() + 1];
					
					System.arraycopy(empty, 0, packet, 0, empty.length);
					System.arraycopy(line.getBytes(), 0, packet, empty.length, line.length());
					
					setLength(packet);
					setChecksum(packet);
					
					sendBytes(packet, true);
				}
				lineNum++;
			}
			scan.close();
			
			// The closing packet is what gets a reply. Here codes 0x05 and 0x06 map to spool
			// messages, not the image messages used in printImage.
			byte[] empty = {};
			
			byte[] packet = new byte[empty.length + 1];
			
			System.arraycopy(empty, 0, packet, 0, empty.length);
			
			setLength(packet);
			setChecksum(packet);
			
			readWithTimeout(50, 1000);
			sendBytes(packet, true);
			
			byte[] response = readWithTimeout(50, 5000);
			
			int checkVal = PosUtils.readCheckValue(response);
			if(checkVal != 0x9000) {
				if(response != null && listener != null) {
					byte[] error = extractPayload(response);
					if(error != null && reportErrors) {
						switch(error[0]) {
						case 0x01:
							//No printer available.
							listener.onCardData(context.getString(R.string.No_printer_available));
							break;
						case 0x02:
							//No paper in printer.
							listener.onCardData(context.getString(R.string.No_paper_in_printer));
							break;
						case 0x04:
							//Internal printer error.
							listener.onCardData(context.getString(R.string.Internal_printer_error));
							break;
						case 0x05:
							//Printer spool full.
							listener.onCardData(context.getString(R.string.Printer_spool_full));
							break;
						case 0x06:
							//Printer spool empty.
							listener.onCardData(context.getString(R.string.Printer_spool_empty));
							break;
						}
					}
				}
				
				reportErrors = false;
			}
			
			if(!overflow.equals("")) {
				printLine(overflow);
			}
		}
	}
	
	@Override
	public void waitBetweenRetries() {
		try {
			// Waits 4 s between reconnect attempts.
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private String hardwareId;
	
	/**
	 * Queries the printer. On a 0x9000 reply, entries whose tag text is exactly "serial" or
	 * "hardware", ignoring case, fill productName and hardwareId. 0x9F0F also counts as attached,
	 * but nothing is parsed. Any other value or any exception disconnects and returns false.
	 */
	@Override
	public boolean isAvailable() {
		byte[] empty = {};
		
		boolean attached = false;
		try {
			try {
				byte[] packet = empty;
				
				readWithTimeout(50, 1000);
				sendBytes(packet, true);
				
				byte[] response = readWithTimeout(50, 5000);			
				int checkVal = PosUtils.readCheckValue(response);
				if(checkVal == 0x9000) {
					
					byte[] values = PosUtils.parseTlvDictionary(extractPayload(response))
							.get("");
					byte[][] parsed = PosUtils.parseTlvValues(values).toArray(new byte[0][]);
					for(byte[] subValue : parsed) {
						ImageFile image = new ImageFile();
						PosUtils.parseTlv(subValue, 0, image);
						String currentTag = new String(image.imageBytes);
						if(currentTag.matches("(?i)serial")) {
							Dictionary<String, byte[]> sub = PosUtils.parseTlvDictionary(subValue);
							productName = PosUtils.bytesToHex(sub.get(""));
							productName = PosUtils.hexToString(PosUtils.getHexValue(sub, ""));
						}
						else if(currentTag.matches("(?i)hardware")) {
							Dictionary<String, byte[]> sub = PosUtils.parseTlvDictionary(subValue);
							this.hardwareId = PosUtils.hexToString(PosUtils.getHexValue(sub, ""));
						}
					}
					
					PosUtils.sleepMillis(1000);
					attached = true;
				}
				else if (checkVal == 0x9F0F) {
					PosUtils.sleepMillis(1000);
					attached = true;
				} else {
					attached = false;
					this.disconnect();
				}
			} catch (Exception ex) {
				this.disconnect();
			}
		} catch (Throwable ignored) {
		}
		
		return attached;
	}
	
	@Override
	public boolean connect(){
		boolean ret=false;
		
		// The inherited connect must succeed before the printer is queried; in every case the
		// listener is told the result and connecting is cleared.
		if(super.connect()){
			if(isAvailable()){
				connected = true;
				listener.onConnectionChanged(this, true);
				connecting = false;
				ret = true;
			}
		}
		
		if(!ret) {
			connected = false;
			listener.onConnectionChanged(this, false);
			connecting = false;
		}
		
		return ret;
	}

}
