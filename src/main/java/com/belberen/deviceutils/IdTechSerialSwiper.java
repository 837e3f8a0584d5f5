/*
 * Drives a card swiper on a serial port through a static PrinterSession codec that every instance
 * shares. connect opens the port named by the SwiperSerialPort setting and sends an LRC-only
 * probe. The reader counts as connected only if some bytes come back within about 1.25 seconds.
 * canListen then polls the port and finds a frame that begins with startByte. It joins chunks
 * until the frame ends with endByte and reaches the length in its header, then checks the LRC and
 * hands the parsed card to the listener. resumeListening and resetState resend the probe and log
 * what write returned.
 */
package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import app.printer.escape.PrinterSession;

import java.util.Arrays;

public class IdTechSerialSwiper extends PeripheralDevice {
    
    /**
     * Static, so every instance works on the same port session; connecting or disconnecting one
     * changes it for all.
     */
    static PrinterSession codec = new PrinterSession();
    
    public IdTechSerialSwiper(Context context, PeripheralListener listener) {
        super();
        this.bluetoothName = "ID-TECH Serial Swiper";
        this.address = "";
        this.listener = listener;
        this.context = context;
        this.connected = false;  

    }

    @Override
    public synchronized void printLine(String line) {
    }

    /**
     * canListen starts a frame at the first startByte in a chunk and only examines a buffer whose
     * last byte equals endByte.
     */
    public final byte startByte = (byte)0x02;
    public final byte endByte = (byte)0x03;
    public final byte ackByte = (byte)0x06;

    @Override
    protected synchronized boolean resumeListening() {
        
        // The payload is empty, so the write sends only what appendLrc adds; the count
        // test.length+1, which is 1, matches a single appended LRC byte.
        byte[] test = new byte[]{};
        
        
        int result = codec.write(PosUtils.appendLrc(test), test.length+1);
        // The log line is the write result followed by the hex of the bytes sent.
        String resultString = "" +result;
        resultString +=  " write data = " + PosUtils.bytesToHexString(PosUtils.appendLrc(test)); 
        PosUtils.logDebug("", resultString);
        
        return true;
    }
    
    @Override
    public synchronized void onStreamsReady() {

    }
    
    @Override
    protected void resetState() {
        // The same probe as resumeListening, without a return value.
        byte[] test = new byte[]{};
        
        
        int result = codec.write(PosUtils.appendLrc(test), test.length+1);
        String resultString = "" +result;
        resultString +=  " write data = " + PosUtils.bytesToHexString(PosUtils.appendLrc(test)); 
        PosUtils.logDebug("", resultString);
    }

    @Override
    public void printBarcode(String barcodeData) {
    }

    @Override
    protected boolean canListen() {

        // buffer is reused for every read; incompleteData holds a partial frame between reads, and
        // null means no start byte has been seen yet.
        byte[] buffer = new byte[4096];

        byte[] incompleteData = null;
        
        try {
                        
                PosUtils.sleepMillis(1000);
            
                // Set from the first header that gets that far and never reset within this call,
                // so every later frame in the same loop is measured against it.
                int responseLength = 0;
                
                while (true) {

                    // Checked once per read, so a pause takes effect only after the current read
                    // returns.
                    if(listenPaused)
                        return true;
                    
                    // Reads are polled; a result of 0 or less loops straight back without
                    // sleeping.
                    int numberBytesRead = codec.read(buffer);                                
                                        
                    if(numberBytesRead < 1)
                        continue;
                    
                    byte[] encodedResponse;
                        
                    if(incompleteData == null) {
                        
                        // Only the first startByte counts; setting i ends the scan, and bytes
                        // before it are dropped.
                        for(int i = 0; i < numberBytesRead; i++) {
                            if(buffer[i] == startByte) {
                                incompleteData = Arrays.copyOfRange(buffer, i, numberBytesRead);
                                i = numberBytesRead;
                            }
                        }
                                              
                        // With no start byte, the whole chunk is discarded. With fewer than 3
                        // bytes from the start, the fragment stays in incompleteData, and later
                        // chunks are appended until the two length bytes arrive.
                        if(incompleteData == null || (incompleteData != null && incompleteData.length < 3))
                            continue;
                        
                        encodedResponse = incompleteData;
                    }
                    else {
                        
                        // Appends the new chunk after the stored partial frame.
                        encodedResponse = new byte[incompleteData.length + numberBytesRead];
                        
                        System.arraycopy(incompleteData, 0, encodedResponse, 0, incompleteData.length);
                        System.arraycopy(buffer, 0, encodedResponse, incompleteData.length, numberBytesRead); 
                        
                    }
                    
                    // Until the buffer ends in endByte it keeps growing; a data byte that happens
                    // to equal endByte at a chunk boundary leads to the length checks below.
                    if(encodedResponse[encodedResponse.length-1] != endByte) {
                        incompleteData = encodedResponse;
                        continue;
                    }
                    
                    if(encodedResponse.length < 3) {
                        incompleteData = encodedResponse;
                        continue;
                    }
                  
                    //This part of the packet specifies the length of the entire response.
                    if(responseLength == 0) {
                        int lsb = encodedResponse[1] & 0xff;
                        int msb = (encodedResponse[2] & 0xff) * 256;
                        responseLength = msb + lsb + 6;
                    }
                    
                    // Shorter than declared: keep it and wait for more data.
                    if(encodedResponse.length < responseLength) {
                        incompleteData = encodedResponse;
                        continue;                    
                    }
                    
                    if(encodedResponse.length == responseLength) {
                        
                        // Payload is indexes 3 to length-4; for 22 bytes that is indexes 3..18,
                        // the 16 declared bytes. The LRC sits at length-3.
                        byte[] trimmedResponse = Arrays.copyOfRange(encodedResponse, 3, encodedResponse.length-3);
                        
                        // A bad LRC stops listening only when a listener exists; without one, the
                        // frame is still parsed.
                        if(PosUtils.computeLrc(trimmedResponse) != encodedResponse[responseLength-3] && listener != null) {
                            listener.onDisconnected();
                            return false;
                        }
                        
                                               
                        CardDataParser.PaymentCardData card = null;
                        CardDataParser parser = new CardDataParser();
                        
                        // A setting value of "1" asks the parser for encrypted card handling.
                        boolean encryptCard = Session.getSetting(context, "E2EMode").equals("1");
                        
                        // The parser receives the whole frame, header and trailer included, not
                        // the trimmed payload.
                        card = parser.parseBinaryData(encodedResponse, encryptCard);
                        
                        // With a listener, its result ends canListen at once, so the reset below
                        // runs only when no listener is set.
                        if (listener != null)
                            return listener.onDeviceSelected(card, this);
                                               
                        incompleteData = null;
                    }
                    else {
                        if(listener != null) {
                            listener.onDisconnected();
                            return false;
                        }
                        incompleteData = encodedResponse;
                    }
                    
                }
            } catch (Exception e) {
            	
					if(e != null)
						e.getMessage();
                
                // Any exception reports a disconnect, ignores failures from the listener, and
                // returns false.
                PosUtils.logDebug("SerialPortKeyboardEmulationManager", "Exception");
                
                try {
                    if (listener != null)
                        listener.onDisconnected();
                } catch (Exception e2) {
                }
                
                try {                   
                    return false;
                } catch (Exception e3) {
                }
            }
            
            return false;
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public int getDeviceType() {
        return 23;
    }

    @Override
    public int getModelCode() {
        return 7;
    }

    @Override
    public boolean supportsLog() {
        return true;
    }

    @Override
    public String getDeviceInfo() {
        return "1";
    }

    @Override
    public String getDeviceId() {
        return "1";
    }

    @Override
    public boolean connect() {
    	
        // Skipped when already connected; open must return 0, and setBarcodeParams must succeed,
        // before the probe is sent.
        if (!connected && codec.open(Session.getIntSetting(context, "SwiperSerialPort"), 2, "localhost") == 0) {

	            try {
	        		
	        		if (codec.setBarcodeParams(3, 8, 0, 0, 0)) {
	        		
		        		byte[] test = new byte[]{};

		                codec.write(PosUtils.appendLrc(test), test.length+1);
		                
						// Any reply byte within 1250 ms marks the reader connected; the reply
						// content is not checked.
						PosUtils.sleepMillis(1250);

						byte[] buffer = new byte[4096];
								
						int numberBytesRead = codec.read(buffer);
						
						if(numberBytesRead > 0) {
							connected = true;
						}
	        		}
	                
	            }
	            catch(Exception e) {
	            	
                }
        }
        
        // On any failure the port session is closed and its exceptions ignored.
        if(!connected) {
            
        	 try {
        		codec.disconnect();
             }
             catch(Exception e) {
            	
             }
        }
        
        // Reported whether or not the connection worked; listener must not be null here.
        listener.onConnectionChanged(this, connected);
        
        return connected;
    }

    @Override
    public void disconnect() {
        if (connected) {
            try {
                // Listening stops, then a 1.5 s wait runs before the port closes; connected is
                // cleared even if closing throws.
                stopListening();
                PosUtils.sleepMillis(1500);
               
                codec.disconnect();
                
            } catch (Exception ex) {
            }
        }
        connected = false;
    }

    @Override
    public void printImage(byte[] imageData, int pageMode, int footMarkOption) {    
    }    

    @Override
    public boolean supportsReconnect() {
        return false;
    }

    @Override
	public String getAddress() {
		// The address string is followed by a space and the configured port number.
		return address + " " + Session.getIntSetting(context, "SwiperSerialPort");
	}	
}
