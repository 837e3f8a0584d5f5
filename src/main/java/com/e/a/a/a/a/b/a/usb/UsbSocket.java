/*
 * Connects to one USB device whose vendor id, product id, class, subclass and protocol all match
 * the constructor values and whose first interface is vendor-specific, and bridges it to a
 * Transport listener. open registers broadcast receivers and scans the attached devices; a match
 * either gets a permission request, whose granted broadcast later attaches it, or is attached at
 * once. Attaching claims interface 0, picks its bulk IN and OUT endpoints, starts a ReadThread on
 * the IN endpoint and builds a WriteThread on the OUT endpoint, both sharing one connection. The
 * reader reports through readHandler, which clears the connected flag on end or error and forwards
 * each parsed message to the listener.
 */
package com.e.a.a.a.a.b.a.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.Transport;

public class UsbSocket extends Transport {
	
	private final String tag = getClass().getSimpleName();

	/**
	 * Message codes for the two handlers: ReadThread posts RECEIVER_DATA once per parsed message
	 * and REMOTE_END or REMOTE_END_ERROR when its loop ends, while writeHandler handles
	 * WRITER_CLOSED and WRITER_ERROR.
	 */
	static final int WRITER_CLOSED 	   = 0;
	static final int WRITER_ERROR      = 1;
	static final int RECEIVER_DATA 	   = 2;
	static final int REMOTE_END 	   = 4;
	static final int REMOTE_END_ERROR  = 5;
	
	UsbDevice device;
	UsbManager usbManager;
	UsbDeviceConnection connection;
	UsbInterface usbInterface;
	
	
    UsbEndpoint inEndpoint;
    UsbEndpoint outEndpoint;
    
	final Context context;
	
	
	//Reader and writer
	ReadThread reader;
	WriteThread writer;
	
	//Status
	volatile boolean connected;
	/**
	 * Both flags are set together in openConnection and reset on any detach broadcast; onReadError
	 * and onWriteError set errorNotified only while deviceOpened is true.
	 */
	volatile boolean errorNotified = false;
	volatile boolean deviceOpened = false;
	
	//Broadcast Receiver
	boolean receiverRegistered;
	/**
	 * The same action names the permission PendingIntent and the receiver filter, so the user's
	 * answer to the permission dialog comes back to usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.mpowa.powapos.android.usb.ACTION_USB_PERMISSION";
	
	//Listener
	Listener listener;	
	private int vendorId;
	private int productId;
	private int deviceClass;
	private int deviceSubclass;
	private int deviceProtocol;
	
	/**
	 * Throws NullPointerException on a null context or listener, though only after super has
	 * received them; the five ints must equal the device descriptor fields exactly for scanDevices
	 * to accept a device.
	 */
	public UsbSocket(Context context, Listener cL, int vendorId, int productId, int deviceClass,
			int deviceSubclass, int deviceProtocol) {
		super(context, cL);
		if(context==null || cL==null)
			throw new NullPointerException();
		// Setup the callbacks
		this.context=context;
		this.listener=cL;
		this.receiverRegistered = false;
		this.connected = false;
		this.vendorId = vendorId;
		this.productId = productId;
		this.deviceClass = deviceClass;
		this.deviceSubclass = deviceSubclass;
		this.deviceProtocol = deviceProtocol;
	}
	
	@SuppressLint("HandlerLeak")
	Handler readHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data;
			switch (msg.what) {
			case UsbSocket.REMOTE_END:
				connected = false;
				break;
				
			case UsbSocket.REMOTE_END_ERROR:
				connected = false;
				onReadError();
				
				break;
			case UsbSocket.RECEIVER_DATA:
				data = (byte[]) msg.obj;
				listener.onData(data);
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler writeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UsbSocket.WRITER_CLOSED:
				Logger.getInstance().info(tag, "Sender Thread Closed: " + WRITER_CLOSED);
				break;
			case UsbSocket.WRITER_ERROR:
				Logger.getInstance().info(tag, "Error Sending To Mcu " + WRITER_ERROR);
				connected = false;
				onWriteError();
				break;
			}
		}
	};
	
	
	
	/**
	 * Handles three actions: the permission result and device detach arrive through the context
	 * registration, device attach through the LocalBroadcastManager registration made in open.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					Logger.getInstance().info(tag, "Permission granted to attached device.");
					if (device != null) {
						attachDevice(device);
					} 
				} else {
					Logger.getInstance().info(tag, "User denied permission for attached device " + UsbSocket.this.device);
				}
			} 
			else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// These flags are reset for every detach, before checking whether the detached
				// device is ours.
				errorNotified = false;
				deviceOpened = false;
				UsbDevice devicex = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Only a detach of the stored device marks the socket disconnected and calls
				// listener.onClosed; other devices are only logged.
				if (devicex != null && devicex.equals(UsbSocket.this.device)) {
					UsbSocket.this.connected=false;
					notifyDisconnected();
				}else{
					Logger.getInstance().error(tag, "Not our USB device");
				}
			}
			else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// An attach broadcast rescans the whole device list instead of using the device
				// carried in the intent.
				scanDevices();
			}
		}
	};
	
	/**
	 * A null device is ignored; otherwise it is stored before openConnection, which opens it
	 * through this.device.
	 */
	private void attachDevice(UsbDevice param)	{
        if (param != null) { 
        	this.device=param;
        	openConnection();
        }
    }
	
	/**
	 * Attach is left out here because open registers it separately with LocalBroadcastManager.
	 */
	private IntentFilter createPermissionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		return filter;
	}
	@SuppressLint("NewApi")
	private void scanDevices() {
		// Look through the attached devices
		for (UsbDevice device : this.usbManager.getDeviceList().values()) {
			try {
				if(device.getVendorId() == this.vendorId && device.getProductId() == this.productId &&
				   device.getDeviceClass() == this.deviceClass && device.getDeviceSubclass() == this.deviceSubclass &&
				   device.getDeviceProtocol() == this.deviceProtocol){
					// Check if we have permission to access the device
					this.usbInterface = device.getInterface(0);
					if(this.usbInterface.getInterfaceClass() ==  UsbConstants.USB_CLASS_VENDOR_SPEC 
							&& this.usbInterface.getInterfaceSubclass() == UsbConstants.USB_CLASS_VENDOR_SPEC 
							&& this.usbInterface.getInterfaceProtocol() == UsbConstants.USB_CLASS_VENDOR_SPEC){
						if (!this.usbManager.hasPermission(device)) {
							// From API 31 a PendingIntent needs an explicit mutability flag, and
							// it must be mutable because the system adds the device and grant
							// extras to it; setPackage keeps the broadcast inside this app.
							PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
							// Request permission to access it
							this.usbManager.requestPermission(device, mPermissionIntent);
							Logger.getInstance().error(tag, "Check the permission windows");
						}
						else
						{
							// If permission is possible then attach immediately
							attachDevice(device);
						}
					}

				} else{
					Logger.getInstance().error(tag, "unregconized vendor id, product id, class, subclass, protocol.");
				}
			} 
			catch (Exception exception) {
				exception.printStackTrace();
				
				Logger.getInstance().error(tag , "Error when parsing coming Android device descriptor." +
						" This error is related to some hardware problem in T25. Make sure the power supply on T25 can" +
						" supply 3.75A and 24V DC. Also make sure the cable you are using is the right for your tablet." +
						" Now power off the T25 POS and power it on back, it should work properly, if you see this error" +
						" message too often then contact vexelpos support team.");
			}
		}
	}
	
	/**
	 * If the endpoints can't be opened the listener gets CONNECTION_FAILED and no reader or writer
	 * is created.
	 */
	private void openConnection(){
		if(!openEndpoints())
		{
			Logger.getInstance().error(tag, "Problems opening the device interfaces");
			this.listener.onError(ErrorCode.CONNECTION_FAILED);
			return;
		}

		// Create a thread to read data from the USB device
		this.reader = new ReadThread(connection, usbInterface, inEndpoint,
				readHandler, listener, this);
		this.reader.start();
		
		// Create the writer for the USB device
		this.writer = new WriteThread(connection, usbInterface, outEndpoint,
				writeHandler, this);

		// These flags are set after the reader has started, and listener.onOpened is called last,
		// once sending is possible.
		connected = true;
		deviceOpened = true;
		errorNotified = false;
		listener.onOpened();		
	}
	

	/**
	 * Returns true once the device is opened and interface 0 is claimed with force, which detaches
	 * any kernel driver from it; if the claim fails the connection is closed and false is
	 * returned.
	 */
	private boolean openEndpoints(){
	    boolean isOpen=false;
        connection = this.usbManager.openDevice(this.device);
        if (connection != null) {
            // Get the first USB interface
        	usbInterface = this.device.getInterface(0);
            // Detach driver and claim the USB interface
            if (connection.claimInterface(usbInterface, true)) {
            	// Only bulk endpoints are kept: an IN one becomes inEndpoint and any other
            	// direction outEndpoint, and with several of one direction the last one found
            	// wins.
            	for(int i=0;i<usbInterface.getEndpointCount();i++){
            		if(usbInterface.getEndpoint(i).getType()==UsbConstants.USB_ENDPOINT_XFER_BULK){
            			if(usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
            				inEndpoint=usbInterface.getEndpoint(i);
            			else
            				 outEndpoint= usbInterface.getEndpoint(i);
            		}
            	}
            	
                Logger.getInstance().info(tag, "Vexel Usb EndPoints Opened Successfully");
                isOpen=true;
            } else {
                connection.close();
            }
        }
        return isOpen;
	}
	
	/**
	 * Runs only when a writer exists; the end command goes out before stopWriter because a closed
	 * writer drops every later write.
	 */
	private void stopThreads() {
		if(this.writer != null) {
			sendEndCommand();
			stopWriter();
		}
	}
	
	private void sendEndCommand(){		
		// Check if the reader thread is still running
		if(this.reader!=null && this.reader.isAlive()) {
			this.reader.requestStop();
			if (this.writer!=null){
				byte[] endCommand = {0x07,0x00,0x00,0x00,0x00,0x07,0x00};
				Logger.getInstance().error(tag , "sending end command to vexel mcu");
				writer.write(endCommand);
			}
		}
	}
	
	private void stopWriter(){
		if(this.writer!=null)
			this.writer.close();
	}
	
	private void notifyDisconnected() {
		this.listener.onClosed();
	}
	
	/**
	 * listener.onClosed is called on every read error, while errorNotified is set at most once per
	 * opened device.
	 */
	private void onReadError() {
		this.listener.onClosed();
		if(!errorNotified && deviceOpened){
			errorNotified = true;
		}
	}
	
	private void onWriteError() {
		this.listener.onClosed();
		if(!errorNotified && deviceOpened){
			errorNotified = true;
		}
	}
	
	////////////////////////////////////////////////////////////////////
	//////////////////////////Api Implementation///////////////////////
	//////////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	@Override
	public void open() {
		// Check if we are already bound 
		if (this.connected == true) {
			Logger.getInstance().error(tag , "Vexel USB Socket already connected. Calling bind on a socket already bond is ignored.");
		}
		else {
			// Setup the broadcast receiver once if needed
			if(!this.receiverRegistered){
				// Look for the USB device manager
				this.usbManager =(UsbManager) this.context.getSystemService(Context.USB_SERVICE);
				
				// On a null manager the method returns with receiverRegistered still false, so the
				// next open tries again.
				if(this.usbManager == null)
					return;
				
				IntentFilter filter = createPermissionFilter();
		    	context.registerReceiver(usbReceiver, filter);
		    	
	    		IntentFilter cfilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		        LocalBroadcastManager.getInstance(context).registerReceiver(usbReceiver, cfilter);
				
				// Later open calls skip this block and only rescan, using the usbManager stored
				// here.
				this.receiverRegistered = true;
	        }
			
			// Attach to existing devices
		    scanDevices();
		}
	}
	
	/**
	 * Called by ReadThread when it posts an event without data, clearing the flag from the reader
	 * thread.
	 */
	public void setConnected(boolean status){
		this.connected = status;
	}
	
	@Override
	public void send(byte[] data) {
		// Data is dropped with a log while disconnected; otherwise it is written on the caller's
		// thread, which can block for the length of the bulk transfer timeout.
		if(!connected){
			Logger.getInstance().info(tag, "Vexel Device not connected");
			return;
		}
		this.writer.write(data);
	}

	@Override
	public void close() {
		// Receivers are unregistered only when registered, so repeated close calls don't
		// unregister twice, while stopThreads still runs on each call.
		if(this.receiverRegistered) {
			errorNotified = false;			
			Logger.getInstance().info(tag, "unregistering receiver");
			context.unregisterReceiver(usbReceiver);
	        LocalBroadcastManager.getInstance(context).unregisterReceiver(usbReceiver);
	        
			this.receiverRegistered = false;
		}
		
		stopThreads();
	}

	@Override
	public boolean isConnected() {
		// The flag is cleared by a detach of this device, by reader end or error, and by a failed
		// write.
		return this.connected;
	}
}
