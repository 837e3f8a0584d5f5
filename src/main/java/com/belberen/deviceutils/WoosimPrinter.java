/*
 * Drives a printer over the streams inherited from PeripheralDevice. It sends ESC and GS byte
 * commands for text, bitmaps and barcodes, and reads card swipe packets back in canListen. Bitmaps
 * are reduced to a 1-bit raster by toMonoBitmapBytes, then split into blocks by toRasterBytes, and
 * printBitmap sends them between a page-mode switch and a standard-mode switch. imagePending links
 * setPrintArea to printLine: once a print area has been set, the next printLine first sends
 * standard mode. canListen first throws away stale input, then reads packets with readResponse and
 * parses each one as text fields or binary data, chosen by its byte at index 3.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class WoosimPrinter extends PeripheralDevice {
	private static final byte	ESC				= 0x1b;
	private static final byte	FF				= 0x0c;
	private static final byte	GS				= 0x1d;

 	private static final byte[]	INIT_BYTES 		= { ESC, '@' };
	private static final byte[] ESC_FF_BYTES 	= {ESC, FF };
	private static final byte[] STANDARD_MODE_BYTES = { ESC, 'S'};
	/**
	 * Holds the same two bytes as PAGE_MODE_START_BYTES; printBitmap sends this one and
	 * printBarcode sends the other.
	 */
	private static final byte[] PAGE_MODE_BYTES = { ESC, 'L'};
	
	private static final byte[]	FORM_FEED_BYTES	= { FF };
	private static final byte[]	EMPTY_BYTES		= { };

	private static final byte[] PAGE_MODE_START_BYTES = { ESC, 'L' };

	private static final byte[] EMPTY_PREFIX_BYTES = {};

	private static final byte[] EMPTY_SUFFIX_BYTES = {};

	private static final byte[] EMPTY_BARCODE_PREFIX = {};

	private static final byte[] EMPTY_BARCODE_SUFFIX = {};	
	

	private final byte alignmentCode = 2;

	private final byte densityCode = 3;
	private final String barcodePrefix = "";
	private final String barcodeSuffix = "";
	private final String textTerminator = "";

	/**
	 * Column count reported by getBufferSize.
	 */
	private final int lineWidth = 42;
	
	/**
	 * Set by setPrintArea and cleared by printLine once standard mode has been sent again.
	 */
	private boolean imagePending = false;
	
	private  int delayMillis = 150;
	
	public WoosimPrinter(Context ctxt, String btAddress, PeripheralListener l,
			boolean encrypt, int version) {
		address = btAddress;
		listener = l;
		encrypted = encrypt;
		context = ctxt;
		
	}
	
	//////////////////////////////

	private void setPrintArea(int start_x, int start_y, int width, int height)
	{
		// Negative start coordinates are clamped to 0; width and height are used as given.
		if (start_x < 0)
			start_x = 0;

		if (start_y < 0)
			start_y = 0;

		byte highBye, lowByte;

		// ESC W
		byte[] cmd = new byte[] { ESC, 'W' };

		// low byte
		lowByte = (byte)(start_x % 256);

		// high byte
		highBye = (byte)(start_x / 256);

		// Each value goes out as two bytes, low byte first, after ESC W. For example, start_x =
		// 300 gives 44 and then 1, and the finished command is 10 bytes long.
		cmd = this.concat(cmd, new byte[] { lowByte, highBye });

		// low byte
		lowByte = (byte)(start_y % 256);

		// high byte
		highBye = (byte)(start_y / 256);

		cmd = this.concat(cmd, new byte[] { lowByte, highBye });

		// low byte
		lowByte = (byte)(width % 256);

		// high byte
		highBye = (byte)(width / 256);

		cmd = this.concat(cmd, new byte[] { lowByte, highBye });

		// low byte
		lowByte = (byte)(height % 256);

		// high byte
		highBye = (byte)(height / 256);

		cmd = this.concat(cmd, new byte[] { lowByte, highBye });

		try {
			// Page mode is entered before the area command, with a pause after each write; any
			// failure is ignored.
			this.writeBytes(new byte[]{ESC, 'L'});
			Thread.sleep(delayMillis);
			this.writeBytes(cmd);
			Thread.sleep(delayMillis);
		}
		catch(Exception e)
		{}
		
		// Set even when the writes above failed.
		imagePending = true;
	}
	
	public static byte[] toRasterBytes(int start_x, int start_y, int width, int height, Bitmap image)
	{
		// validation of printing area parameters
		if(width == 0 || height == 0) {
			Log.e("WoosimImage", "Printing area has invalid value");
			return null;
		}
		
		byte[] bmp;
		byte[] header = new byte[] {};
		
		
		ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
		buffer.append(header, 0, header.length);
		
		byte[] imgbuf  = toMonoBitmapBytes(image);

		int image_width = image.getWidth();
		int image_height = image.getHeight();

		// Bytes per row, rounded up; a width of 300 gives 37 + 1 = 38.
		int line_length = (image_width / 8) + ((image_width % 8 == 0) ? 0 : 1);
		
		// The image is sent in blocks of 255 rows, each made of the byte 24, a prefix, the rows
		// and then ESC FF. A height of 600 gives 2 full blocks (510 rows) and one block for the
		// remaining 90 rows.
		int lines_per_print = image_height / 255;

		for(int i = 0; i < lines_per_print; i++)
		{
			buffer.append(24);
			
			byte[] prefix = new byte[] { };
			buffer.append(prefix, 0, prefix.length);
			
			// raster image data
			buffer.append(imgbuf, i*line_length*255, line_length*255);
			
			buffer.append(ESC_FF_BYTES, 0, ESC_FF_BYTES.length);
		}

		if(image_height % 255 != 0)
		{
			buffer.append(24);
			
			byte[] prefix = new byte[] { };
			buffer.append(prefix, 0, prefix.length);
			
			// raster image data
			buffer.append(imgbuf, lines_per_print*line_length*255, line_length*(image_height % 255));
			
			buffer.append(ESC_FF_BYTES, 0, ESC_FF_BYTES.length);
		}
		
		bmp = buffer.toByteArray();

		return bmp;
	}
	
	/**
	 * Polls available(), waiting 10 ms after each empty poll. It stops after more than
	 * maxReadInterval empty polls, about 100 ms when canListen passes 10. The count runs over the
	 * whole call and is not reset when data arrives.
	 */
	private byte[] readResponse(int maxReadInterval) throws IOException
	{
		byte[] bytes = null;
		try {
			boolean doneReadingBytes = false;
			int readTries = 0;
			do {
				int numBytes = inputStream.available();
				if(numBytes > 0) {
					byte[] readBytes = new byte[numBytes];
					inputStream.read(readBytes);
					// Only the size is logged: the reply can hold card tracks.
					System.out.println("text print: " + readBytes.length + " bytes");
					bytes = PosUtils.concatBytes(bytes, readBytes);
					
					// data may arrive in several chunks; the packet is complete once
					// the length in bytes 1-2 matches the data size minus 6

					boolean complete = false;
					if(bytes != null && bytes.length > 3)
					{
						Log.d(getClass().getName(),""+numBytes);

						// A packet whose byte 3 is 0x31 is never marked complete, so it is read
						// until the polls run out. Otherwise bytes[2] and bytes[1] are read as a
						// big-endian length: bytes[1] = 0x20 with bytes[2] = 0x00 gives 0x0020 =
						// 32, which completes at 38 bytes.
						if(bytes[3] == 0x31)
							complete = false;
						else if(Integer.parseInt(PosUtils.bytesToHex(new byte[] {bytes[2], bytes[1]}), 16) == bytes.length - 6)
							complete = true;
					}

					if(complete)
						break;
					// Goes back to polling at once without counting a try, so a steady stream of
					// data keeps the read going.
					continue;
				}
				else
					readTries++;

				if(readTries > maxReadInterval)
					doneReadingBytes = true;
				else
					PosUtils.sleepMillis(10);
			} while(!doneReadingBytes);
			
			// A call that receives nothing returns null.
			if(bytes == null || bytes.length < 1)
				bytes = null;
		} catch (Exception ex) {
			System.out.println("ex in getbytes()=" + ex.toString());
			ex.printStackTrace();
			
			// a stream failure goes on to canListen, which reports the disconnect
			throw ex;
		}
		
		return bytes;
	}

	private static byte[] toMonoBitmapBytes(Bitmap image)
	{
		int	x, y;
		int image_width = image.getWidth();
		int image_height = image.getHeight();
		int[] pixels = new int[image_width * image_height];

		image.getPixels(pixels, 0, image_width, 0, 0, image_width, image_height);
		
		int line_length = image_width / 8 + ((image_width % 8 == 0) ? 0 : 1);

		byte[] bits = new byte[line_length * image_height];

		Arrays.fill(bits, (byte)0x00);

		for(y = 0; y < image_height; y++)
		{
			for(x = 0; x < image_width; x++)
			{
				int byte_offset = x / 8;
				int bit_offset = x % 8;

				int pixel = pixels[y*image_width + x];

				// A pixel prints dark only when all three channels are below 224; alpha is not
				// checked. The leftmost pixel of each group of 8 lands in the high bit.
				if(Color.red(pixel) < 224
						&& Color.green(pixel) < 224
						&& Color.blue(pixel) < 224)
					bits[ byte_offset + y*line_length ] |= ( 1<<(7-bit_offset) );
			}
		}

		return bits;
	}
	
	private byte[] concat(byte[] a, byte[] b) {
		int alength = a.length;
		int blength = b.length;

		byte[] both = new byte[alength + blength];

		System.arraycopy(a, 0, both, 0, alength);
		System.arraycopy(b, 0, both, alength, blength);

		return both;
	}
	
	
	
	public void printBitmap(Bitmap bm)
	{
		// A null bitmap, for example from data that could not be decoded, is logged and nothing is
		// sent.
		if (bm == null)
		{
			PosUtils.logDebug(this, "resource decoding is failed");
			return;
		}
		
		int start_x=0, start_y=0, width = bm.getWidth(), height = bm.getHeight();
		
		if( 384 > bm.getWidth() )	//384 is page width
			start_x = ( 384 - bm.getWidth() ) / 2;//centering
		
		byte high_byte, low_byte;
		
		low_byte = (byte)(start_x%256); 
		high_byte = (byte)(start_x/256);

		byte[] printArea = new byte[] { (byte) 0x1b,(byte) 0x57, low_byte, high_byte};
		start_y = 0;
		low_byte = (byte)(start_y%256);
		high_byte = (byte)(start_y/256);
		
		printArea = this.concat(printArea, new byte[] { low_byte, high_byte});

		low_byte =  (byte)(width%256);
		high_byte = (byte)(width/256);

		printArea = this.concat(printArea, new byte[] { low_byte, high_byte});

		low_byte = (byte)(height%256);
		high_byte = (byte)(height/256);

		printArea = this.concat(printArea, new byte[] { low_byte, high_byte});

		byte[] cmd = toRasterBytes(start_x, start_y, width, height, bm);
		// The caller's bitmap is recycled here and must not be used after this call.
		bm.recycle();

		// The raster goes out between page mode and standard mode, so later text does not need
		// imagePending.
		writeBytes(PAGE_MODE_BYTES);
		writeBytes(cmd);
		writeBytes(STANDARD_MODE_BYTES);
	}
	
	
	
	@Override
	public void printImage(byte[] data, int imageWidth, int bytesPerLine) {
		
		// Nothing is printed unless the device is connected. data must be an image that
		// BitmapFactory can decode.
		if(isConnected())
		{
			if(isConnected())
			{
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				printBitmap(bm);
	
			}
			else
			{
 
			// Rows per chunk, chosen so that a chunk holds at most 1000 bytes; width 50 gives 20
			// rows, which is 1000 bytes.
			int numLines = 1000 / imageWidth;
			
			byte[] tmpdata = new byte[numLines*imageWidth];
			
			int i=0,y=0,x=0;
			
			boolean bWorkingWithFullsizeLogo = false;
			
			if(imageWidth<25)
				bWorkingWithFullsizeLogo = true;
			
			
			
			// Widths under 25 get a left offset; imageWidth = 20 gives (405 - 160) / 2 - 20 = 122
			// - 20 = 102.
			if(bWorkingWithFullsizeLogo)
				x = ((405-(imageWidth*8))/2) - 20;
			
			
			// The height is rounded up past the next multiple of 8 and then 8 more rows are added:
			// 100 gives 4 + 100 + 8 = 112, and 96 gives 8 + 96 + 8 = 112.
			setPrintArea(x,y,405,(8-bytesPerLine%8)+bytesPerLine+8);
			
			try
			{
				Thread.sleep(delayMillis);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
	
			// send the image in full blocks of numLines rows
			while((i+1)*numLines*imageWidth < data.length )
			{
				System.arraycopy(data, i*numLines*imageWidth, tmpdata, 0, numLines*imageWidth);
				
				// Each chunk header carries the width and the row count as single bytes, so both
				// must stay below 256.
				byte[] header = new byte[] {ESC, 'X', '4', (byte)imageWidth, (byte)numLines};
			
				byte[] buff = new byte[header.length+tmpdata.length];
			
				System.arraycopy(header,0,buff,0,header.length);
				System.arraycopy(tmpdata,0,buff,header.length,tmpdata.length);

				try
				{
					writeData(buff,0,buff.length);
					Thread.sleep(delayMillis * 2);
				}
				catch(Exception e){}
				
				++i;
			}

			// remaining rows
			System.err.println("end = "+ (data.length -(i*numLines*imageWidth)));
			
			System.arraycopy(data, i*numLines*imageWidth, tmpdata, 0, data.length -(i*numLines*imageWidth));
			
			byte[] header = new byte[] {ESC, 'X', '4', (byte)imageWidth, (byte)((data.length -(i*numLines*imageWidth))/imageWidth)};
			
			byte[] buff = new byte[header.length+(data.length -(i*numLines*imageWidth))];
			
			System.arraycopy(header,0,buff,0,header.length);
			System.arraycopy(tmpdata,0,buff,header.length,data.length -(i*numLines*imageWidth));
			
			try
			{
				writeData(buff,0,buff.length);
				Thread.sleep(delayMillis);
			}
			catch(Exception e){}	
			
			try
			{
				writeData("".getBytes(), 0, "".getBytes().length);
				Thread.sleep(delayMillis);
				// ESC @ is sent after the image.
				writeData(new byte[] { ESC, '@' }, 0, 2);
				Thread.sleep(delayMillis);
			}
			catch(Exception e){}
			}
		}
	}
	
	@Override
	protected boolean resumeListening() {
		boolean success = false;
		// Returns false when not connected. When connected, the result is whether the one write
		// succeeded: the plain write on a configured session, otherwise the byte held in
		// enablingMSRCommand.
		if (connected) {
			if (Session.isConfigured(context)) {
				if (this.writeBytes("".getBytes())) {
					success = true;
				}
			} else {
				try {
					final byte[] enablingMSRCommand = new byte[] { 0x06 };

					if (this.writeBytes(enablingMSRCommand))
						success = true;
				} catch (Exception ex) {
					Session.logUser(context,
							"Enable MSR Error: " + ex.getMessage());
				}
			}
		}

		return success;
	}

	@Override
	public void printLine(String text) {
		if (connected) {
			try {
				// After setPrintArea, standard mode is restored before any text is sent. No
				// newline is added, so the caller supplies the line breaks, and nothing at all is
				// sent when not connected.
				if (imagePending) {
					writeBytes(STANDARD_MODE_BYTES);
					imagePending = false;
					Thread.sleep(delayMillis);
				}
				writeBytes(text.getBytes());

				Thread.sleep(delayMillis);
			} catch (Exception e) {
				Session.logUser(context, e.getMessage());
			}
		}
	}

	@Override
	protected void resetState() {
		if (connected) {
			writeBytes("".getBytes());
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void printBarcode(String text) {
		// A 13-character value loses its second character: "0123456789012" becomes "023456789012".
		if (text.length() == 13)
			text = text.substring(0, 1) + text.substring(2);

		// GS k 0x43 is followed by the length as one byte, then by the data.
		byte[] datajb2print = new byte[] { GS, 'k', 0x43,
				(byte) text.length() };

		writeBytes(PAGE_MODE_START_BYTES);

		writeBytes(EMPTY_PREFIX_BYTES);

		writeBytes(EMPTY_SUFFIX_BYTES);

		writeBytes(EMPTY_BARCODE_PREFIX);

		writeBytes(EMPTY_BARCODE_SUFFIX);

		writeBytes(datajb2print);
		writeBytes(text.getBytes());
		writeBytes(FORM_FEED_BYTES);
	}

	@Override
	public int getBufferSize() {
		return lineWidth;
	}

	@Override
	public int getDeviceType() {
		return 3;
	}

	@Override
	protected boolean canListen() {
		try {
			// Throws away bytes already waiting, so an old fragment is not taken as a swipe.
			int numBytes = inputStream.available();
			while (numBytes > 0) {
				inputStream.read();
				numBytes = inputStream.available();
			}

			byte[] swipe = null;
			// Keeps reading until listenPaused is set, then returns true so that listening can
			// resume later.
			while (!listenPaused) {
				swipe = readResponse(10);
				// a timed-out fragment too short to hold the packet header is no swipe
				if (swipe != null && swipe.length > 3) {
					CardDataParser parser = new CardDataParser();
					// A packet with 0x31 at index 3 is decoded as ASCII text fields and must carry
					// both a card number and an expiry date. Any other packet is parsed as binary
					// data without that check.
					if(swipe[3]==0x31)
					{
						CardDataParser.PaymentCardData swipedData = parser
								.parseSeparatedFields(new String(swipe, 0,
								swipe.length, "ASCII"));

						if(swipedData.cardNumber.equals("")||swipedData.expirationDate.equals(""))
						{
							Session.logUser(context,"Bad Track Data");
							if(listener!=null)
							{
								listener.onDisconnected();
							}
							return false;
						}
						
						if (listener != null)
							return listener.onDeviceSelected(swipedData, this);
					}
					else {
						CardDataParser.PaymentCardData swipedData = parser.parseBinaryData(swipe, false);
						if (listener != null)
							return listener.onDeviceSelected(swipedData, this);
					}

					// With no listener, a swipe is dropped and listening ends with false.
					return false;
				}
			}

			return true;
		} catch (Exception ex) {
			// Any exception, including one thrown again by readResponse, is reported to the
			// listener as a disconnect.
			if(listener!=null)
			{
				listener.onDisconnected();
			}
			return false;
		}
	}

	@Override
	public int getModelCode() {
		return 3;
	}

	@Override
	public boolean supportsLog() {
		return true;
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
		// Both the device info and the device id are always "1".
		return "1";
	}
	
	@Override
	public String getDeviceId() {
		return "1";
	}
	
	@Override
	public void waitBetweenRetries() {
		try {
			// Waits a fixed three seconds; an interruption only prints its stack trace.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
