package com.belberen.deviceutils;

import android.content.Context;
import android.util.Log;

import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Barcode Scanner Device
 *
 */
public abstract class ScannerDevice extends PeripheralDevice {
	
	protected byte terminator = 0x0D;		// end of line marker
	protected byte newlineByte = 0x0A;

	
	/**
	 * Constructor
	 * 
	 * @param address		
	 * 			address of peripheral device
	 * @param listener		
	 * 			listener for data from this device
	 * @param isEncrypted	
	 * 			if true enable encryption/decryption operations
	 */
	public ScannerDevice(Context context, String address, PeripheralListener listener, boolean isEncrypted, int deviceType) {
		super();
		this.context = context;
		this.address = address;
		
		// if no listener exists then default to listening to parent
		if (listener == null && context instanceof PeripheralListener)
			this.listener = (PeripheralListener)context;
		else
			this.listener = listener;
		
		encrypted = isEncrypted;
		
		// scanners listen continuously
		setAutoListen(true);
	}
	
	/**
	 * Read a barcode line from the device
	 * @return the line read, or null if nothing arrived in time
	 * @throws IOException when the link fails
	 */
	private String readScanLine(int iTimeout) throws IOException {
		String input = null;
		
		try {
			
			byte[] tempb = new byte[256];
			
    		DataInputStream dIn = new DataInputStream(inputStream);
    		
    		byte bite;
    		int i = 0, timeout = iTimeout; int idleCount=0;
    		while (true) {
        		if (dIn.available()>0) {
        			idleCount = 0;
                    bite = dIn.readByte();
                    if (bite == terminator) break;
                    if(bite != newlineByte) {
                    	if(i >= tempb.length) {
                    		return input;
                    	}
                    	tempb[i++] = bite;
                    }
                    
                    PosUtils.logDebug(this, "Scan buff " + PosUtils.bytesToHexString(tempb));
                    
        		}
        		else
        		{
        			idleCount++;
        			if(idleCount>timeout)
        			{
        				return input;
        			}
        			PosUtils.sleepMillis(10);
        		}
    		}

    		
    		input = (new String(tempb)).substring(0, i);
    		
    	} catch (Exception ex) {
    		System.out.println("ex in getbytes()="+ex.toString());
    		ex.printStackTrace();
    		throw ex;
    	}

		return input;
	}
	
	@Override
	protected boolean canListen() {
		boolean success = false;
		
		PosUtils.logDebug(this, "listenForData");
		try {	
			while(listenPaused == false) {
					String data = readScanLine(200);
					if(data != null) {
						if (listener != null)
							listener.onAddressSelected(data, this);
					}
				}
			success = true;
		} catch(IOException e) {
			// The link is lost: this listener ends, and the device reconnects as on a Bluetooth disconnect.
			onDisconnected();
			if (listener != null)
				listener.onDisconnected();
			success = true;
		} catch(Exception e) {
			Session.logUser(context, "Scanner Parsing Error");
		}
		
		return success;
	}
	
	@Override
	public boolean supportsLog() {
		return false;
	}
	
	@Override
	public int getBufferSize() {
		return 0;
	}
	
	@Override
	protected void resetState() {
	}
	
	@Override
	public void onStreamsReady() {
	}
	
	@Override
	protected boolean resumeListening() {
		return false;
	}
	
	@Override
	public void stopListening() {
    	Log.i(this.getClass().getName(), "stopListeningForData: _deviceAddress=" + address);
    	if (dataListenerThread != null) {
			listenPaused = true;
			
			try {
				dataListenerThread.join(5000);
			} catch(Exception e) {
				Session.logUser(context, "Error stopping Scanner Thread");
			}		
	    	
			dataListenerThread = null;
    	}
    }
	
	@Override
	public void printImage(byte[] img, int bytesPerLine, int imageHeight) {
		// we want to ignore the print here
	}
	
	@Override
	public void printLine(String line) {
		// we want to ignore the print here
	}
	
	@Override
	public void printBarcode(String barCode) {
		// we want to ignore the print here
	}
	
	@Override
	public String getDeviceId() {
		return null;
	}
	
	@Override
	public int getModelCode() {
		return 3;
	}

	@Override
	public boolean supportsReconnect() {
		return false;
	}

	@Override
	public String getDeviceInfo() {
		return null;
	}

	
}
