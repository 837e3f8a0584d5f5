/*
 * Reads magnetic card swipes from a USB HID reader through Android's USB host API. connect
 * searches the device's interfaces for a HID one with subclass and protocol 0, opens and claims
 * it, and keeps its first interrupt IN endpoint. The connection, interface and endpoint fields
 * that connect sets are what canListen and disconnect use later. Each canListen call queues one
 * 500-byte asynchronous read, blocks in requestWait, and passes the bytes to processData.
 * processData cuts out the track 1 and track 2 text and gives a card to the listener.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.belberen.utils.CardDataParser;

import java.nio.ByteBuffer;

public class MagtekHidSwiper extends PeripheralDevice {
    
    protected UsbDeviceConnection connection;
    protected UsbEndpoint inEndpoint;
    protected UsbEndpoint outEndpoint;
    
    /**
     * The constructor stores its context here and sets neither the inherited context nor listener,
     * which connect calls without a null check.
     */
    protected Context context4;
    protected UsbDevice usbDevice;
    protected UsbManager usbManager;
    protected UsbInterface usbInterface;
    protected ByteBuffer receiveBuffer;
    
    public MagtekHidSwiper(Context context, UsbManager usbManager, UsbDevice usbDevice) {
        super();
        
        this.context4 = context;
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }


    /**
     * Track 1 runs from the first '%' to the first '?', inclusive; in "%B1^X?;12=3?" that is
     * "%B1^X?". Either marker missing gives "".
     */
    private String extractTrack1(String cardData) {
        int startChar = cardData.indexOf('%');
        if (startChar == -1)
            return "";
        
        int endChar = cardData.indexOf('?');
        if (endChar == -1)
            return "";
        
        // The two positions are logged with no separator between them.
        Log.d("MagtekHIDSwiper", "" + startChar + "" + endChar);
        
        return cardData.substring(startChar, endChar + 1); 
    }
    
    /**
     * Track 2 runs from the first ';' to the last '?'; in "%B1^X?;12=3?" that is ";12=3?".
     */
    private String extractTrack2(String cardData) {
        int startChar = cardData.indexOf(';');
        if (startChar == -1)
            return "";
        
        int endChar = cardData.lastIndexOf('?');
        if (endChar == -1)
            return "";
        
        Log.d("MagtekHIDSwiper", "" + startChar + "" + endChar);
        
        return cardData.substring(startChar, endChar + 1);
    }

    @Override
    public void printImage(byte[] whiteBitmap, int blackBitmap, int mode) {
    }

    @Override
    protected boolean resumeListening() {
        return true;
    }

    @Override
    public void printLine(String line) {
    }

    @Override
    protected void resetState() {
    
    }
    
    protected boolean processData(byte[] data) {
        // Decoded with the platform default charset.
        String dataString = new String(data);
        Log.d("MagtekHIDSwiper", "dataString: " + dataString.length() + " chars");
        
        // Track 1 then track 2; empty only when neither could be cut out.
        String result = this.extractTrack1(dataString) + this.extractTrack2(dataString);
        CardDataParser.PaymentCardData card = new CardDataParser.PaymentCardData();
        card.loadTrack(result);
        
        Log.d("MagtekHIDSwiper", "result: " + result.length() + " chars");
        

        boolean retValue = false;

        // true means track text was found, whatever the listener does with the card.
        if (!result.equals("")) {
            if (listener != null) {
                listener.onDeviceSelected(card, this);   
            }
            
            retValue = true;
        }
        
        return retValue;
    }

    @Override
    public void printBarcode(String barcodeData) {
    }

    @Override
    protected boolean canListen() {
        
        // Without an endpoint from a successful connect, there is nothing to read.
        if (inEndpoint == null) {
            return false;
        }

        // A fresh buffer each call; bytes the read does not fill stay zero and are part of the
        // string passed on.
        receiveBuffer = ByteBuffer.allocate(500);
        UsbRequest userRequest = new UsbRequest();
        userRequest.initialize(connection, inEndpoint);
        userRequest.setClientData("Receive Request");
        userRequest.queue(receiveBuffer, receiveBuffer.capacity());

        // requestWait returns the next finished request on this connection; the client-data tag
        // identifies it as this read.
        UsbRequest request = connection.requestWait();
        
        if(request != null) {
            Log.d("MagtekHIDSwiper", "Got request back");
            if (((String)request.getClientData()).equals("Receive Request")) {
                // The buffer passes through String and back to bytes before processData decodes it
                // again.
                return processData(new String(receiveBuffer.array()).getBytes());
            }
            
            return false;
        }
        else {
            Log.e("MagtekHIDSwiper", "requestWait failed, exiting");
            return false;
        }
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public int getDeviceType() {
        return 13;
    }

    @Override
    public int getModelCode() {
        return 5;
    }

    @Override
    public boolean supportsLog() {
        return true;
    }

    @Override
    public boolean supportsReconnect() {
        return false;
    }

    @Override
	public void onStreamsReady() {
		
	}
    
    @Override
    public String getDeviceInfo() {
        return "";
    }

    @Override
    public String getDeviceId() {
        return "";
    }    
    
    @Override
    public boolean connect() {
        UsbInterface iface;
        // Each interface is first claimed without force, then with force.
        boolean forceClaim = false;
        
        int interfacesCount = usbDevice.getInterfaceCount();
        
        if (interfacesCount != 0) {
            for (int count = 0; count < interfacesCount; count++) {
                iface = usbDevice.getInterface(count);
                
                // Only HID interfaces with protocol 0 and subclass 0 are used.
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID 
                    && iface.getInterfaceProtocol() == 0
                    && iface.getInterfaceSubclass() == 0) {
                    
                    Log.d("MagtekHIDSwiper", "setting interface");
                        
                    // An earlier connection and interface are released first, so only one
                    // connection is held.
                    if (connection != null) { 
                        if (usbInterface != null) {
                            connection.releaseInterface(usbInterface);
                            usbInterface = null;
                        }
                        
                        connection.close();
                        
                        connection = null;                    
                    }
                    if (usbDevice != null && iface != null) {
                        UsbDeviceConnection tmpConnection = usbManager.openDevice(usbDevice);
                                    
                        if (tmpConnection != null) {                            
                            if (tmpConnection.claimInterface(iface, forceClaim) || tmpConnection.claimInterface(iface, !forceClaim)) {
                                // > Claim the interface so that it cannot be accessed by other processes.
                                connection = tmpConnection;
                                usbInterface = iface;
                                
                                int endpointsCount = usbInterface.getEndpointCount();
                                
                                for (int endPointIndex = 0; endPointIndex < endpointsCount; ++endPointIndex) {
                                    UsbEndpoint endPoint = usbInterface .getEndpoint(endPointIndex);
    
                                    // The first interrupt IN endpoint wins, and outEndpoint is
                                    // cleared because no output endpoint is used.
                                    if (endPoint.getDirection() == UsbConstants.USB_DIR_IN && endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        inEndpoint = endPoint;
                                        outEndpoint = null;
                                        break;
                                    }
                                }
                                
                                // If no matching endpoint is found, the loop goes on to the next
                                // interface, whose attempt closes this connection.
                                if (inEndpoint != null || outEndpoint != null) {
                                    bluetoothName = "Magtek HID Swiper";
                                    connected = true;
                                    listener.onConnectionChanged(this, true);
                                    return true;
                                }
                            }
                            else {
                                // A failed claim closes the connection and ends connect; later
                                // interfaces are not tried.
                                tmpConnection.close();
                                listener.onConnectionChanged(this, false);
                                return false;
                            }
                        }
                    }
                    else {
                        listener.onConnectionChanged(this, false);
                        return false;
                    }
                }
            }

            // No interface succeeded; a device with zero interfaces returns false without telling
            // the listener.
            listener.onConnectionChanged(this, false);
        }

        return false;
    }
    
    @Override
    public void disconnect() {
        // The interface is released before close; super.disconnect runs only when a connection
        // existed.
        if (this.connection != null) { 
            if (this.usbInterface != null) {
                this.connection.releaseInterface(usbInterface);
                this.usbInterface = null;
            }
            
            connection.close();
            
            this.connection = null;
            super.disconnect();
        }
    }


	@Override
	public String getAddress() {
		// The address is the USB device id as text.
		return usbDevice.getDeviceId() + "";
	}	
}
