/*
 * Sends bytes to a USB OUT endpoint synchronously on the caller's thread rather than in a thread
 * of its own. write enqueues the bytes in a ByteQueue and sends what it dequeues with one bulk
 * transfer, all under a lock on that queue; on a failed transfer it releases the interface, closes
 * the shared connection and marks the owning socket disconnected. close only sets a flag that
 * makes later writes return early.
 */
package com.e.a.a.a.a.b.a.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;

import com.pos.sdk.android.device.io.message.tseries.ByteQueue;
import com.e.a.a.a.a.core.Logger;

public class WriteThread{
	private String tag = UsbSocket.class.getSimpleName();
	Handler handler;
	
	UsbDeviceConnection connection;
	UsbEndpoint endpoint;
	UsbInterface usbInterface;
	UsbSocket owner;
	
	byte[] outBuffer;
    ByteQueue encoder;
    
	boolean closed = false;
	boolean ended = false;

	public WriteThread(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint,
			Handler handler, UsbSocket owner) {
		this.connection  = connection;
		this.usbInterface   = usbInterface;
		this.endpoint	 = endpoint;
        this.handler 	 = handler;
        this.owner	 	 = owner;
        this.encoder     = new ByteQueue();
	}

	private void release(int errorCode){
		Logger.getInstance().info(tag, "Closing Sender Thread");

		if(connection.releaseInterface(usbInterface))
			Logger.getInstance().info(tag, "usbInterface released in sender object");
		else
			Logger.getInstance().info(tag, "usbInterface did not release properly in sender object");
		
		connection.close();
		notifyClosed(errorCode);
		closed = true;
		this.connection  = null;
		this.usbInterface   = null;
		this.handler     = null;
	}	

	private void notifyClosed(int status) {
		// Mark the owner as disconnected
		owner.connected = false;
	}
	
	private boolean send(){	
		outBuffer = encoder.dequeue();
		// bulkTransfer waits up to 1000 ms and returns a negative value on failure or timeout; any
		// non-negative count, even short of the full buffer, counts as success.
		int result = connection.bulkTransfer(endpoint, outBuffer, outBuffer.length, 1000);
		return result>=0;
	}

	public void close() {
		closed = true;
	}
	
	public void write(byte[] messages) {
		if (closed) {
			Logger.getInstance().info(tag, "Sender object closed");
			return;
		}
		
		// Locking the queue keeps the enqueue and transfer of concurrent callers from
		// interleaving.
		synchronized (encoder) {
			encoder.enqueue(messages);
			if(!send()){
				Logger.getInstance().error(tag , "Leaving Writing Thread because an exception was thrown");
				release(UsbSocket.WRITER_ERROR);
			}
		}
	}
}
