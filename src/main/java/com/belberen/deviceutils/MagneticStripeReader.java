package com.belberen.deviceutils;

import android.content.Context;
import android.util.Log;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MagneticStripeReader extends PeripheralDevice {

	public final int maxSpeed = 103;
	public final int timeoutFactor = 50;
	public final int retryCount = 3;
	public final int mode = 1;
	public final int portIndex = 2;

	
	private final String STX = "\u0002"; // Start of text
	private final String ETX = "\u0003"; // End of text
	private final String fieldSeparator = "\u001C"; // File separator (0x1C)
	private final int bufferLength = 32;
	private int delayMillis = 150;

	public MagneticStripeReader( Context context, String address, PeripheralListener listener,	boolean encrypted, int input_stream )
	{
		this.address = address;
		this.listener = listener;
		this.encrypted = encrypted;
		this.context = context;
	}

	/**
	 * Reads swiper data from the input stream until a complete packet has
	 * arrived or the allowed number of empty polls has passed.
	 * 
	 * @return byte[] read data by swiper
	 * @throws IOException when the connection fails, so that canListen reports it
	 */
	private byte[] readResponse(int timeoutFactor) throws IOException {
		byte[] data = null;
		try {
			int emptyPolls = 0;
			while (true) {
				int available = inputStream.available();
				if (available > 0) {
					byte[] firstbuffer = new byte[available];
					inputStream.read(firstbuffer);
					// Only the size is logged: the data holds card tracks.
					System.out.println("text print: " + firstbuffer.length + " bytes");
					data = PosUtils.concatBytes(data, firstbuffer);
					boolean valid;
					if (data != null && data.length > 3) {
						
						if (data[3] == 0x31) {
							// The search runs on an empty string, so track data is
							// never judged complete and reading ends on the poll limit.
							int dataStartIndex = "".indexOf(ETX);
							if (dataStartIndex != -1) {
								dataStartIndex = "".indexOf(ETX,
										dataStartIndex + 1);
								if (dataStartIndex != -1) {
									if (("".indexOf(ETX,
											dataStartIndex + 1)) != -1)
										valid = true;
									else
										valid = false;
								} else
									valid = false;
							} else
								valid = false;
						} else {
							byte[] bytes = new byte[2];

							bytes[0] = data[2];
							bytes[1] = data[1];
							int packetLength = Integer.parseInt(PosUtils
									.bytesToHex(bytes), 16);
							valid = packetLength == data.length - 6;
						}
					} else {
						valid = false;
					}

					if (!valid) {
						continue;
					}
				} else if (++emptyPolls <= timeoutFactor) {
					PosUtils.sleepMillis(10);
					continue;
				}
				break;
			}

		} catch (Exception e) {
			System.out.println("ex in getbytes()=" + e.toString());
			e.printStackTrace();
			throw e;
		}
		return data == null ? null : (data.length > 0 ? data : null);
	}

	@Override
	/**
	 * Disconnects the hardware from the serial port
	 */
	public void disconnectDevice() {
		try {
			byte[] disableMag = { 0x10, 0x04, 0x04 };
			outputStream.write(disableMag);

			byte[] magReadBuffer = new byte[2];
			inputStream.read(magReadBuffer);
		} catch (Exception e) {
			Log.e("AB-3X0M", "Exception " + e.getMessage());
		}
	}
	public byte encodeByte(final byte inputNum, final int inputReqBit) {
		final int MAX_PPM_BITS_LEN = 8;
		final byte[] bitArr = { (byte) 128, 64, 32, 16, 8, 4, 2, 1 };

		int[] outputBits = new int[MAX_PPM_BITS_LEN];
		byte outputNum = 0;
		int k = 0;

		/* Iterating through bits */
		for (k = 0; k < MAX_PPM_BITS_LEN; k++) {

			if (k < inputReqBit) {
				if (((byte) (bitArr[k] & inputNum)) == (byte) 1) {
					outputBits[k] = 0;
				} else {
					outputBits[k] = 1;
				}

			}

			else {
				outputBits[k] = 1;

			}

		}

		/* calculating output value from the bits values */

		for (k = 0; k < MAX_PPM_BITS_LEN; k++) {
			outputNum += outputBits[k] * bitArr[k];
		}

		return outputNum;

	}

	@Override
	public int getPrinterStatus( int width )
	{
		int offset = 0;

		if( width >= 384 )
		{
			offset = 0;
		}
		else
		{
			offset = ( int )( ( 384 - width ) / 2 );
		}

		return offset;
	}

	/**
	 * This function converts and prints .BMP file.
	 * <p>
	 * Also covert the bmp file to printer data.
	 * 
	 * @return int convert bmp file fail or not.
	 */
	public int convertBitmap(byte[] data, int offset, int count,
			int print_offset) {
		ByteArrayInputStream bmpStream;

		try {
			bmpStream = new ByteArrayInputStream(data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Mygod", "2");
			return 501;
		}

		int w = 0;
		int h = 0;
		int i, j, k;
		byte[] format_buff = new byte[62];

		try {
			bmpStream.read(format_buff, 0, 54);

			if (format_buff[28] == 1) {

				int a = (int) format_buff[18];
				if (a < 0) {
					a += 256;// byte to int
				}
				int b = (int) format_buff[19];
				if (b < 0) {
					b += 256;
				}
				int c = (int) format_buff[20];
				if (c < 0) {
					c += 256;
				}
				int d = (int) format_buff[21];
				if (d < 0) {
					d += 256;
				}
				w = a + (b << 8) + (c << 16) + (d << 24);

				a = (int) format_buff[22];
				if (a < 0) {
					a += 256;
				}
				b = (int) format_buff[23];
				if (b < 0) {
					b += 256;
				}
				c = (int) format_buff[24];
				if (c < 0) {
					c += 256;
				}
				d = (int) format_buff[25];
				if (d < 0) {
					d += 256;
				}
				h = a + (b << 8) + (c << 16) + (d << 24);

			} else {
				bmpStream.close();
				return 202;
			}

			// pad the image width to whole 32-bit words and the height to
			// whole 8-dot bands
			int paddedWidth = ((w + 31) / 8 / 4 * 4) * 8;
			int paddedHeight = ((h + 7) / 8) * 8;
			int total_length = paddedWidth * paddedHeight / 8;

			byte[] print_buff = new byte[total_length];
			bmpStream.read(format_buff, 0, 8);

			byte[] one_row = new byte[paddedWidth / 8];
			for (i = 0; i < paddedHeight; i++) {
				if (i < h)
				{
					bmpStream.read(one_row, 0, paddedWidth / 8);
					if (w % 8 == 0) {
						for (j = 0; j < paddedWidth / 8 - w / 8; j++)
							one_row[w / 8 + j] = (byte) 255;
					} else {
						for (j = 0; j < paddedWidth / 8 - w / 8 - 1; j++)
							one_row[w / 8 + 1 + j] = (byte) 255;
						one_row[w / 8] = encodeByte(one_row[w / 8], w % 8);
					}

				}
				else
				{
					for (j = 0; j < paddedWidth / 8; j++)
						one_row[j] = (byte) 255;
				}
				for (j = 0; j < paddedWidth / 8; j++)
					print_buff[(paddedHeight - i - 1) * (paddedWidth / 8) + j] = one_row[j];// bmp
																		// rows are
																		// stored
																		// upside
																		// down

			}
			byte[] dataToSend;
			bmpStream.close();

			int nL = paddedWidth / 256;
			int nH = paddedWidth % 256;
			int totalTransmittedBytes = nL * 256 + nH;

			final int MAX_PRNTRSLP_ESC_CMD_LEN = 5;
			dataToSend = new byte[totalTransmittedBytes
					+ MAX_PRNTRSLP_ESC_CMD_LEN];
			// set escape sequences to tell the printer to print graphics
			dataToSend[0] = 0x1B;
			dataToSend[1] = 0x2A;
			dataToSend[2] = 0x01;
			dataToSend[3] = (byte) nH;
			dataToSend[4] = (byte) nL;

			for (k = 0; k < totalTransmittedBytes; k++)
				dataToSend[k + MAX_PRNTRSLP_ESC_CMD_LEN] = (byte) (255);

			byte CONST_BIN[] = new byte[8];
			byte CONST_BIN_DEC[] = { (byte) 128, 64, 32, 16, 8, 4, 2, 1 };
			int bit1 = 0, bit2 = 0, bit3 = 0, bit4 = 0, bit5 = 0, bit6 = 0, bit7 = 0, bit8 = 0;
			int outCount = 0;

			for (i = 0; i < paddedHeight / 8; i++) {

				for (j = 0; j < totalTransmittedBytes / 8; j++) {

					for (k = 0; k < 8; k++) {
						CONST_BIN[k] = print_buff[(paddedWidth / 8) * ((8 * i) + k) + j];

					}

					for (k = 0; k < 8; k++) {
						for (int l = 0; l < 8; l++) {
							if ((CONST_BIN[0] & CONST_BIN_DEC[k]) == 0)
								bit1 = 1;
							else
								bit1 = 0;
							if ((CONST_BIN[1] & CONST_BIN_DEC[k]) == 0)
								bit2 = 1;
							else
								bit2 = 0;
							if ((CONST_BIN[2] & CONST_BIN_DEC[k]) == 0)
								bit3 = 1;
							else
								bit3 = 0;
							if ((CONST_BIN[3] & CONST_BIN_DEC[k]) == 0)
								bit4 = 1;
							else
								bit4 = 0;
							if ((CONST_BIN[4] & CONST_BIN_DEC[k]) == 0)
								bit5 = 1;
							else
								bit5 = 0;
							if ((CONST_BIN[5] & CONST_BIN_DEC[k]) == 0)
								bit6 = 1;
							else
								bit6 = 0;
							if ((CONST_BIN[6] & CONST_BIN_DEC[k]) == 0)
								bit7 = 1;
							else
								bit7 = 0;
							if ((CONST_BIN[7] & CONST_BIN_DEC[k]) == 0)
								bit8 = 1;
							else
								bit8 = 0;
						}

					
						dataToSend[outCount + MAX_PRNTRSLP_ESC_CMD_LEN] = (byte) (128
								* bit1 + 64 * bit2 + 32 * bit3 + 16 * bit4 + 8
								* bit5 + 4 * bit6 + 2 * bit7 + bit8);
						outCount++;
					}// k loop
				}// j loop
				outCount = 0;
				writeData(dataToSend, 0, dataToSend.length);
			}// i loop
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return 501;
		}

		return 0;
	}

	@Override
	/**
	 * Prints the contents of a bitmap by converting it first to some binary data.
	 */
	public void printImage(byte[] data, int offset, int count) {
		convertBitmap(data, 0, 0, 0);
	}

	/**
	 * Sends the enable command to the reader.
	 */
	@Override
	protected boolean resumeListening() {
		boolean success = false;

		if (connected) {
			try {
				if (writeBytes(new byte[] { 0x06 })) {
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Session.logUser(context, "Enable MSR Error: " + e.getMessage());
			}
		}

		return success;
	}

	public final byte gsBarcodeHeight[] = {0x1d, 0x68, (byte) 0x96};
	public final byte gsBarcodeWidth[] = {0x1d, 0x77, 0x03};
	public final byte gsBarcodeType[] = {0x1d, 0x6b, 0x02 };


    public final byte escLeftAlign[] = {0x1b, 0x61, 0};
    public final byte escCenterAlign[] = {0x1b, 0x61, 1};

	@Override
	/**
	 * Print a line/string of characters to the card reader/printer.
	 * Printer drivers should instantiate their line feeds based on 
	 * the escape characters provided by the manufacturer of the
	 * respective printers.
	 */
	public void printLine(String line) {
		if (connected) {
			try {
				while (line.length() > 1000) {
					String section = line.substring(0, 1000);
					writeBytes(section.getBytes());
					Thread.sleep(line.length());
					line = line.substring(1000);
				}
				writeBytes(line.getBytes());
				Thread.sleep(line.length());
			} catch (Exception e) {
				e.printStackTrace();
				Session.logUser(context, e.getMessage());
			}
		}
	}

	@Override
	protected void resetState() {
		// Nothing to do here.
	}
	
	@Override
	/**
	 * Print the bar code that containing the device information (Name).
	 */
	public void printBarcode(String deviceName) {
        PosUtils.logDebug(this, "Barcode = " + deviceName);

        String tempBarcode = deviceName.substring(0, 12);
        PosUtils.logDebug(this, "Barcode = " + tempBarcode);
        PosUtils.logDebug(this, "Barcode length = " + tempBarcode.length());
        
        try {
        	writeBytes(gsBarcodeHeight);
            Thread.sleep(delayMillis * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
        	writeBytes(gsBarcodeWidth);
            Thread.sleep(delayMillis * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] newGSB = new byte[gsBarcodeType.length + tempBarcode.length() + 1];
        System.arraycopy(gsBarcodeType, 0, newGSB, 0, gsBarcodeType.length);

        System.arraycopy(tempBarcode.getBytes(), 0, newGSB, gsBarcodeType.length, tempBarcode.length());
        newGSB[newGSB.length - 1] = 0x00;

        try {
        	writeBytes(newGSB);
            Thread.sleep(delayMillis * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		String fixedAddress = DeviceManager.formatBluetoothAddress(deviceName);
		String formattedPrintableAddress = "\n ";
		for (int i=0; i<fixedAddress.length(); i++)
			formattedPrintableAddress += fixedAddress.charAt(i) + " ";
		formattedPrintableAddress += "\n";
		printLine("\n\n");
	}

	@Override
	/**
	 * Waits for swiper data and hands the parsed card to the listener.
	 */
	protected boolean canListen() {
		boolean wasValidData = true;
		try {
			while (inputStream.available() > 0) {
				inputStream.read();
			}

			byte[] data;

			do {
				// A paused session stops waiting without data.
				if (listenPaused) {
					return wasValidData;
				}
				data = readResponse(2 * timeoutFactor);
				// a timed-out fragment too short to hold the packet header is no swipe
			} while (data == null || data.length < 4);

			CardDataParser cardParser = new CardDataParser();
			if (data[3] == 0x31) {

				String tracks = new String(data, 0, data.length, "ASCII");

				CardDataParser.PaymentCardData card = cardParser.parseCardData(context, tracks);
				if (!card.cardNumber.equals("") && !card.expirationDate.equals("")) {
					if (listener != null)
						return listener.onDeviceSelected(card, this);
				}

				else {

					wasValidData = false;
					Session.logUser(context, "Bad Track Data");
				}
			} else {

				CardDataParser.PaymentCardData card = cardParser.parseBinaryData( data, false );

				if (listener != null)
					return listener.onDeviceSelected(card, this);
			}

			if (!wasValidData) {
				if (listener != null) {
					listener.onDisconnected();
				}
			}
		}catch(Exception e){
			if (listener != null) {
				listener.onDisconnected();
			}
		}

		return false;
	}

	@Override
	public int getBufferSize()
	{
		return bufferLength;
	}

	@Override
	public int getDeviceType()
	{
		return 8;
	}

	@Override
	public int getModelCode()
	{
		return 3;
	}

	@Override
	public boolean supportsLog()
	{
		return true;
	}

	@Override
	public boolean supportsReconnect()
	{
		return true;
	}

	@Override
	public synchronized void onStreamsReady()
	{
	}

	@Override
	public String getDeviceInfo()
	{
		return "1";
	}

	@Override
	public String getDeviceId()
	{
		return "1";
	}
}
