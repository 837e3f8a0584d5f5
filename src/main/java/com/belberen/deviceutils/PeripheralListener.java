/*
 * Callback interface through which a PeripheralDevice reports connection changes, ready states,
 * card and PIN events, transaction results, status and error codes to its owner. PeripheralDevice
 * and its subclasses call it from their notify helpers, connect and SDK callbacks.
 */
package com.belberen.deviceutils;

import com.belberen.utils.CardDataParser;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.StringPair;

public interface PeripheralListener {

	public void onDisconnected();

	public void onStateChanged(PeripheralDevice.ReadyState state);

	void onConnectionChanged(PeripheralDevice device, boolean connected);

	public void onTransactionResult(PaymentResult result);

	public void onCardResult(StringPair cardData, PeripheralDevice.SwipeResult result);

	public void onCardData(String cardData);

	public boolean onDeviceSelected(CardDataParser.PaymentCardData data, PeripheralDevice chosen);

	/**
	 * PowaPosPrinter also delivers scanned text through this method.
	 */
	public boolean onAddressSelected(String address, PeripheralDevice chosen);

	public void onStatusChanged(int status);

	public void onPinRequested();

	public void onErrorCode(int code);

	public void onPinCompleted();

	public void onPaperOut();

	public void onConnectFailed();
}
