package com.zenberix.scanditsdk.gui.standard;

import android.content.Context;

import com.zenberix.scanditsdk.ScanditSDKGlobals;

/**
 * Internal class for the state that should be visualised on screen.
 */
public class ScanditSDKUIState {
	/* The alpha value for displaying flash on the screen. */
	public float flashTransparency;
	/* The red component (0 - 1) of the info banner. */
	public float infoBannerR;
	/* The green component (0 - 1) of the info banner. */
	public float infoBannerG;
	/* The blue component (0 - 1) of the info banner. */
	public float infoBannerB;
	/* The alpha value for displaying the info banner on the screen. */
	public float infoBannerTransparency;
	/* The message to display on the screen in the viewfinder area */
	public String viewfinderMessage;
	/* Optional message for notifying of a second code */
	public String luckyCodeNumber;
	public String luckyCodeType;
	/* The basic (rectangular) viewfinder alpha value */
	public float basicViewfinderTransparency;
	/* Stores the startscreen transparency */
	public float startScreenTransparancy;
	/* Stores the codenumber of the recognised image */
	public String codeNumber;
	/* Stores the barcode type of the recognised image */
	public String codeType;
	/* Indicates whether the currently decoded object should be treated as already recognized. */
	public boolean codeAlreadyRecognized;
	/* Whether the glow effect for the rough code position is on */
	public boolean roughCodePositionGlowEffect;
	/* The x position of the 0 corner */
	public int rx0;
	/* The rx1 position */
	public int rx1;
	/* The rx2 position */
	public int rx2;
	/* The rx3 position */
	public int rx3;
	/* The y position of the 0 corner */
	public int ry0;
	/* The ry1 position */
	public int ry1;
	/* The ry2 position */
	public int ry2;
	/* The ry3 position */
	public int ry3;
	/* First line of the rcode position message */
	public String rmessage1;
	/* Second line of the rcode position message */
	public String rmessage2;
	/* The R value of the color used for rough position indication */
	public float rcolorR;
	/* The G value of the color used for rough position indication */
	public float rcolorG;
	/* The B value of the color used for rough position indication */
	public float rcolorB;
	/* The transparency value of the color used for rough position indication */
	public float roughCodePositionTransparency;
	/* The transparency value of the info text in the rough code position box */
	public float roughCodePositionInfoTransparency;
	/* the scanning time, -1 when not set */
	public int scanningTime;
	/* the last measured UI drawing time, -1 when not set */
	public int lastUiDrawingTime;
	/* number of ms that it took to complete the round trip with the last frame sent to the scanning engine */
	public int completeRoundtripTime;
	/* Set to true whenever one of the monitored values changes */
	public boolean stateChanged;
	private Context mContext;

	/**
	 * A new instance starts in the reset state with stateChanged already set.
	 */
	public ScanditSDKUIState(Context context) {
		mContext = context;
		// This must come after the assignment above, because resetValues looks up
		// ScanditSDKGlobals through mContext.
		resetValues();
	}

	/**
	 * The monitored setters set stateChanged only when the new value differs, and they never clear
	 * it. Floats are compared exactly, so any difference counts as a change.
	 */
	public void monitoredRoughCodePositionGlowEffect(boolean newValue) {
		if (roughCodePositionGlowEffect != newValue) {
			roughCodePositionGlowEffect = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetBasicViewfinderTransparency(float newValue) {
		if (basicViewfinderTransparency != newValue) {
			basicViewfinderTransparency = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetCodeAlreadyRecognized(boolean newValue) {
		if (codeAlreadyRecognized != newValue) {
			codeAlreadyRecognized = newValue;
			stateChanged = true;
		}
	}

	/**
	 * equals is called on the stored value, so that value must be non-null. resetValues sets every
	 * monitored string except viewfinderMessage to the empty string.
	 */
	public void monitoredSetCodeNumber(String newValue) {
		if (!codeNumber.equals(newValue)) {
			codeNumber = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetCodeType(String newValue) {
		if (!codeType.equals(newValue)) {
			codeType = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetFlashTransparency(float newValue) {
		if (flashTransparency != newValue) {
			flashTransparency = newValue;
			stateChanged = true;
		}
	}

	/**
	 * All three components are written together, and a change in any one marks the state changed.
	 * monitoredSetRColor works the same way.
	 */
	public void monitoredSetInfoBannerColor(float newR, float newG, float newB) {
		if (infoBannerR != newR || infoBannerG != newG || infoBannerB != newB) {
			infoBannerR = newR;
			infoBannerG = newG;
			infoBannerB = newB;
			stateChanged = true;
		}
	}

	public void monitoredSetInfoBannerTransparency(float newValue) {
		if (infoBannerTransparency != newValue) {
			infoBannerTransparency = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetLuckyCodeNumber(String newValue) {
		if (!luckyCodeNumber.equals(newValue)) {
			luckyCodeNumber = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetLuckyCodeType(String newValue) {
		if (!luckyCodeType.equals(newValue)) {
			luckyCodeType = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRColor(float newR, float newG, float newB) {
		if (rcolorR != newR || rcolorG != newG || rcolorB != newB) {
			rcolorR = newR;
			rcolorG = newG;
			rcolorB = newB;
			stateChanged = true;
		}
	}

	public void monitoredSetRMessage1(String newValue) {
		if (!rmessage1.equals(newValue)) {
			rmessage1 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRMessage2(String newValue) {
		if (!rmessage2.equals(newValue)) {
			rmessage2 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRoughCodePositionInfoTransparency(float newValue) {
		if (roughCodePositionInfoTransparency != newValue) {
			roughCodePositionInfoTransparency = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRoughCodePositionTransparency(float newValue) {
		if (roughCodePositionTransparency != newValue) {
			roughCodePositionTransparency = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRx0(int newValue) {
		if (rx0 != newValue) {
			rx0 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRx1(int newValue) {
		if (rx1 != newValue) {
			rx1 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRx2(int newValue) {
		if (rx2 != newValue) {
			rx2 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRx3(int newValue) {
		if (rx3 != newValue) {
			rx3 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRy0(int newValue) {
		if (ry0 != newValue) {
			ry0 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRy1(int newValue) {
		if (ry1 != newValue) {
			ry1 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRy2(int newValue) {
		if (ry2 != newValue) {
			ry2 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetRy3(int newValue) {
		if (ry3 != newValue) {
			ry3 = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetStartScreenTransparency(float newValue) {
		if (startScreenTransparancy != newValue) {
			startScreenTransparancy = newValue;
			stateChanged = true;
		}
	}

	public void monitoredSetViewfinderMessage(String newValue) {
		if (!viewfinderMessage.equals(newValue)) {
			viewfinderMessage = newValue;
			stateChanged = true;
		}
	}

	/**
	 * Restores the starting look and marks the state changed. codeAlreadyRecognized,
	 * roughCodePositionGlowEffect and roughCodePositionInfoTransparency are not touched here and
	 * keep their values.
	 */
	public void resetValues() {
		// The painter skips the viewfinder, rough position and flash while their alpha is 0, so a
		// reset hides them.
		startScreenTransparancy = 0;		
		basicViewfinderTransparency = 0;
		
		flashTransparency = 0;
		// The info banner color starts as white at half alpha.
		infoBannerR = 1.0f;
		infoBannerG = 1.0f;
		infoBannerB = 1.0f;
		infoBannerTransparency = 0.5f;
		
		// The scan screen starts out with the initial scan screen message.
		viewfinderMessage = ScanditSDKGlobals.getInstance(mContext).getInitialScanScreenState();
		
		// Starting at the empty string lets the monitored setters call equals on these fields.
		luckyCodeNumber = "";
		luckyCodeType = "";
		
		codeNumber = "";
		codeType = "";
		
		rmessage1 = "";
		rmessage2 = "";
		
		// All four corners sit at the origin until they are set.
		rx0 = 0;
		ry0 = 0;
		rx1 = 0;
		ry1 = 0;
		rx2 = 0;
		ry2 = 0;
		rx3 = 0;
		ry3 = 0;
		
		rcolorR = 1.0f;
		rcolorG = 1.0f;
		rcolorB = 1.0f;
		
		roughCodePositionTransparency = 0;
		
		// -1 marks a timing as not yet measured.
		scanningTime = -1;
		
		lastUiDrawingTime = -1;
		completeRoundtripTime = -1;
		
		stateChanged = true;
	}
}
