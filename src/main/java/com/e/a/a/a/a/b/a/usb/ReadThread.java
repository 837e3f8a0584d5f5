package com.e.a.a.a.a.b.a.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;

import com.pos.sdk.android.device.io.message.tseries.MessageParser;
import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.Transport;

import java.nio.ByteBuffer;

/**
 * Reads the bulk IN endpoint in a loop, splits the bytes into messages and posts each one to the
 * handler as RECEIVER_DATA. It ends on a stop request or a failed read, then releases the
 * interface and closes the connection.
 */
public class ReadThread extends Thread {
	
		private String tag = ReadThread.class.getSimpleName();

		public static enum ReadState {
			WAITING_RESPONSE, ERROR;
		}

		ReadState state;
		
		byte[] buffer = new byte[512];
		Handler handler;
		
		UsbDeviceConnection connection;
		UsbInterface usbInterface;
		UsbEndpoint endpoint;
		UsbRequest request;
		ByteBuffer requestBuffer;
		
		MessageParser incoming;
		Transport.Listener l;
		UsbSocket owner;
		volatile boolean stopRequested;
		boolean running;

		public ReadThread(UsbDeviceConnection connection, UsbInterface usbInterface,
				UsbEndpoint endpoint, Handler handler, Transport.Listener l, UsbSocket owner) {
			if (connection!=null && usbInterface!=null 
					&& endpoint!=null && handler!=null) {
				
				// Get the message handler
				this.handler = handler;
				
				// Setup the USB endpoint
				this.endpoint = endpoint;
				this.usbInterface = usbInterface;
	
				// Setup the USB device
				this.connection = connection;
				
				// Setup the message parser
				this.incoming   = new MessageParser();
				
				// State to wait for a response
				this.state 	    = ReadState.WAITING_RESPONSE;
				
				// Setup the Transport listener
				this.l		    = l;
				this.owner      = owner;
				this.request    = new UsbRequest();
				this.requestBuffer = ByteBuffer.allocate(this.endpoint.getMaxPacketSize());
			}
		}
		
		private void release(int errorCode) {
			if(connection.releaseInterface(usbInterface))
				Logger.getInstance().info(tag, "usbInterface released in reader object");
			else
				Logger.getInstance().info(tag, "usbInterface did not release properly in reader object");
			
			connection.close();
			postData(null, errorCode);
			this.handler 	   = null;
			this.endpoint 	   = null;
			this.connection    = null;
			this.incoming 	   = null;
		}
		
		/**
		 * With null data the owner's connected flag is cleared and the event code is posted to
		 * the handler without data.
		 */
		private void postData(byte[] data, int eventType) {
			if(data != null) {
				// build the message
				Message msg = handler.obtainMessage();			
				msg.what = eventType;
				msg.obj  = data;
				// send
				msg.sendToTarget();
			} else {
				// No data: the socket is no longer connected, report the event code
				owner.setConnected(false);
				handler.obtainMessage(eventType).sendToTarget();
			}
		}

		private int readPacket(){
			int totalBytes = read();
			if(totalBytes>0){
				try {
					this.incoming.feed(this.buffer, totalBytes);
				} catch (Exception e) {
					Logger.getInstance().error(tag , e.getMessage());
					e.printStackTrace();
				}
				
				// One packet can complete several messages, and each is posted separately. If feed
				// throws, messages already queued are still drained.
				while (!this.incoming.isQueueEmpty()) {
					byte[] response = this.incoming.nextMessage();
					postData(response, UsbSocket.RECEIVER_DATA);
				}
			}
			return totalBytes;
		}
		
	    public int read() {
	    	int numberOfBytes;
	    	try{
	    		request.initialize(connection, endpoint);
	    		request.queue(requestBuffer, requestBuffer.capacity());
	    		UsbRequest res = connection.requestWait();
		        // requestWait returns any completed request on this connection, so completions for
		        // other endpoints are skipped until ours comes back.
		        while (!endpoint.equals(res.getEndpoint())) {
                    Logger.getInstance().error(tag , "URB is not our read URB");
		            res = connection.requestWait();
		        }
		        // After completion the buffer position is the received length. The target buffer
		        // holds 512 bytes, so a larger packet throws here and read returns -1.
		        numberOfBytes = requestBuffer.position();
		        System.arraycopy(requestBuffer.array(), 0, buffer, 0, numberOfBytes);
		        requestBuffer.clear();
		        request.close();
		    } catch (Exception e1) {
		        request.close();
		        Logger.getInstance().error(tag , e1.getMessage());
		        e1.printStackTrace();
		        numberOfBytes = -1;
		    } 
	        return numberOfBytes;        
	    }
		
		public void requestStop()
		{
			this.stopRequested = true;
		}
		
		@Override
		public void run() {
			super.run();
			this.running = true;
			// The stop flag is checked only between reads, so a read blocked in requestWait keeps
			// the thread alive until a packet arrives or the read fails.
			while(this.running == true) {
				
				// Wait for incoming data
				if (this.state == ReadState.WAITING_RESPONSE) {
					// Stop reading if a stop was requested
					if (this.stopRequested == true) {
						this.running = false;
						continue;
					}
					
					// Read an incoming packet
					if(readPacket() <= 0){
						this.state = ReadState.ERROR;
					}
				}
				
				// If an error occurs stop the read thread
				else if (this.state == ReadState.ERROR) {
					Logger.getInstance().error(tag , "Leaving Reading Thread because an exception was thrown");
					this.release(UsbSocket.REMOTE_END_ERROR);
					return;
				}
			}
			
			// Report end of read thread
			this.release(UsbSocket.REMOTE_END);
		}
		

	}
