/*
 * Shows a full-screen camera barcode scanner and hands the first result back to the activity that
 * launched it. onCreate may lock reverse landscape on one terminal type; initPicker then builds
 * one of two pickers, registers this activity for its callbacks and enables QR and Data Matrix
 * decoding. A scan, a manual search, a cancel or the back key all end in returnResult, which
 * stores the text in the launching intent, stops scanning and finishes. onResume and onPause start
 * and stop the camera while the screen is visible.
 */
package com.belberen.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.belberen.utils.AppConfig;
import com.belberen.utils.DeviceModel;
import com.zenberix.scanditsdk.LegacyPortraitScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;
import com.zenberix.scanditsdk.interfaces.ScanditSDKListener;

public class CameraActivity extends Activity implements ScanditSDKListener 
{
	/**
	 * Whichever picker initPicker created; it is set during onCreate, before onResume first runs,
	 * so the lifecycle methods can use it.
	 */
	private ScanditSDK barcodePicker;	  
    
	/**
	 * Reuses the starting intent as the result data; a cancel passes an empty string rather than
	 * null, so the caller always finds the "BARDCODE" extra.
	 */
	private void returnResult(int resultcode, String barcode)
	{
		logDebug("Camera R="+resultcode+" b="+barcode);
		Intent f = this.getIntent();
		f.putExtra("BARDCODE", barcode);
		barcodePicker.stopScanning();
		setResult(resultcode, f);
		finish();
	}
	
	/**
	 * Writes the same message at all five log levels under the class name.
	 */
	private void logDebug(String msg)
	{
		Log.d(this.getClass().getName(), msg);
		Log.e(this.getClass().getName(), msg);
		Log.i(this.getClass().getName(), msg);
		Log.v(this.getClass().getName(), msg);
		Log.w(this.getClass().getName(), msg);
  }	
	public void initPicker()
	{
		
		// Switch to full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, or the platform throws, so the
        // window setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Depending on the device's size and Android version, we choose the
        // corresponding picker
        if (ScanditSDKBarcodePicker.canRunPortraitPicker()) {
            // Instantiate the new Portrait picker
        	ScanditSDKBarcodePicker picker = new ScanditSDKBarcodePicker(this, "YOUR_SCANDIT_APP_KEY", 0);
            // Set the picker as the content view of our activity
            this.setContentView(picker);

            barcodePicker = picker;
        } else {
        	// The legacy picker is used in landscape orientation.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            LegacyPortraitScanditSDKBarcodePicker picker = new LegacyPortraitScanditSDKBarcodePicker(this, "YOUR_SCANDIT_APP_KEY");
            // Set the picker as the content view of our activity
            this.setContentView(picker);

            barcodePicker = picker;
            
        }
        
        // Register this activity for scan callbacks
        barcodePicker.getOverlayView().addListener(this);
        // Enable the search bar
        barcodePicker.getOverlayView().showSearchBar(true);
         // enable qr codes
        barcodePicker.setQrEnabled(true);
        // set matrix codes
        barcodePicker.setDataMatrixEnabled(true);
        
	}
	@Override
	public void didCancel() {
		logDebug("didCancel ");
		
		// A cancel returns RESULT_CANCELED with an empty barcode.
		returnResult(RESULT_CANCELED,"");
	}

	@Override
	public void didManualSearch(String searchText) {
		logDebug("didScanBarcode "+ searchText);
			// Text typed into the search bar comes back as RESULT_OK, the same as a scanned code.
			returnResult(RESULT_OK,searchText);
		
	}

	@Override
	public void didScanBarcode(String barcode, String symbology) {
		logDebug("didScanBarcode "+ barcode+" "+symbology);
		returnResult(RESULT_OK,barcode);
	}

	@Override
	public void onBackPressed() {
		logDebug("onBackPressed ");
		// Back goes through returnResult instead of super, so scanning stops and the caller gets
		// RESULT_CANCELED.
		returnResult(RESULT_CANCELED,"");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Orientation is requested before super.onCreate, and only when both the device check
		// passes and the configured model name contains "paypoint" in any case.
		if(DeviceModel.isPayPointTerminal() && AppConfig.model.toLowerCase().contains("paypoint"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		
		super.onCreate(savedInstanceState);
		logDebug("onCreate");
		initPicker();
	}

	@Override
	protected void onPause() 
	{
		// Scanning stops before super.onPause so the camera is released while the activity is
		// hidden.
		barcodePicker.stopScanning();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		barcodePicker.startScanning();
		super.onResume();
	}
}
