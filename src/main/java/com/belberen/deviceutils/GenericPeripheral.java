/*
 * Sends text lines to a Bluetooth peripheral over the streams that PeripheralDevice.connect opens,
 * with a 3-second pause after each line. Barcode and image printing do nothing, and device info
 * and id are null. Its listen state moves from idle to listening in resumeListening and back to
 * idle in resetState, which PeripheralDevice.stopListening calls.
 */
package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.Session;

public class GenericPeripheral extends PeripheralDevice {
	protected final int stateIdle = 0, stateWaiting = 1, stateReady = 2, stateListening = 3; 
	private int listenState = stateIdle;
	public String printData = "";
	private final int bufferSize = 32;
	StringBuffer buffer = new StringBuffer();

	public GenericPeripheral (Context context, String address, PeripheralListener listener, boolean encrypt, int logLevel) {
		this.address = address;
		this.listener = listener;
		this.encrypted = encrypt;
		this.context = context;
	}

	@Override
	public int getModelCode() {
		return 3;
	}

	@Override
	public int getDeviceType() {
		return 2;
	}

	@Override
	protected boolean canListen() {
		return true;
	}

	@Override
	public void printLine(String text) {
		try {
			text += "\r\n";
			try {
				outputStream.write(text.getBytes());
				outputStream.flush();
			} catch (Exception ex) {			
				ex.printStackTrace();	
				Session.logUser(context, "print Exception Occurred: " + ex.toString() + " " + ex.getMessage());
			}
			Thread.sleep(3000);
		} catch (Exception ex) {
			ex.printStackTrace();
			Session.logUser(context, ex.getMessage());
		}
	}

	@Override
	public int getBufferSize() {
		return 32;
	}

	@Override
	public boolean supportsReconnect() {
		return true;
	}

	@Override
	protected synchronized boolean resumeListening() {
		boolean result = false;
		if (connected == true && this.listenState != stateListening) {
			this.listenState = stateListening;
			canListen();
			result = true;
		}
		return result;
	}

	@Override
	protected synchronized void resetState() {
		listenState = stateIdle;
	}

	@Override
	public void printBarcode(String barcodeNumber) {
	}

	@Override
	public void printImage(byte[] imageBytes, int width, int target) {
	}
	
	@Override
	public boolean supportsLog() {
		return true;
	}
	
	@Override
	public synchronized void onStreamsReady() {
		
	}
	
	@Override
	public String getDeviceInfo() {
		return null;
	}
	
	@Override
	public String getDeviceId() {
		return null;
	}

	
}
