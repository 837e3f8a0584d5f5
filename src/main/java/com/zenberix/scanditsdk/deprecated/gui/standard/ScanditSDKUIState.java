/*
 * Holds every value the painter reads to draw a frame: messages, the four rough code corners,
 * colors, transparencies and timings. Each monitoredSet method assigns only when the new value
 * differs and then sets stateChanged, so redraws can be skipped while nothing moves. The fields
 * are public, and direct writes bypass that flag. resetValues restores defaults and raises the
 * flag, and nothing in this class clears it.
 */
package com.zenberix.scanditsdk.deprecated.gui.standard;

import android.content.Context;

import com.zenberix.scanditsdk.ScanditSDKGlobals;

public class ScanditSDKUIState {

	private Context mContext;

	public ScanditSDKUIState(Context context) {
		this.mContext = context;
		resetValues();
	}

	// is the code already recognized currently
	public boolean codeAlreadyRecognized;

	// indicate if the UI content changed since the last redraw -> necessary,
	// because for performance reasons, we only want to redraw if the UI changed
	public boolean stateChanged;

	// messages and codes
	public String viewfinderMessage, luckyCodeNumber, luckyCodeType, codeNumber, codeType, rmessage1, rmessage2;

	// the positioning corners of the roughCodePosition view
	public int rx0, ry0, rx1, ry1, rx2, ry2, rx3, ry3;

	// the color of the roughCodePosition
	public float rcolorR, rcolorG, rcolorB;

	// transparency levels
	public float startScreenTransparancy, basicViewfinderTransparency, flashTransparency, infoBannerR, infoBannerG, infoBannerB, infoBannerTransparency, roughCodePositionTransparency;

	// timings
	public int scanningTime, lastUiDrawingTime, completeRoundtripTime;

	/**
	 * resetValues never touches this, roughCodePositionInfoTransparency or codeAlreadyRecognized,
	 * so they keep earlier values across resets (false or 0 on a new object).
	 */
	public boolean roughCodePositionGlowEffect;

	public float roughCodePositionInfoTransparency;

	/**
	 * Comparisons use != and equals, so equal input is a no-op; floats match exactly, and setting
	 * 0.5f twice flags a change only the first time.
	 */
	public void monitoredRoughCodePositionGlowEffect(boolean glowEffect) {
		if(roughCodePositionGlowEffect!=glowEffect) {
			stateChanged = true;
			roughCodePositionGlowEffect = glowEffect;
		}
	}

	public void monitoredSetBasicViewfinderTransparency(float basicViewfinderTransparencyIn) {
		if(basicViewfinderTransparency!=basicViewfinderTransparencyIn) {
			stateChanged = true;
			basicViewfinderTransparency = basicViewfinderTransparencyIn;
		}
	}

	public void monitoredSetCodeAlreadyRecognized(boolean codeAlreadyRecognizedIn) {
		if(codeAlreadyRecognized!=codeAlreadyRecognizedIn) {
			stateChanged = true;
			codeAlreadyRecognized = codeAlreadyRecognizedIn;
		}
	}

	/**
	 * The String setters call equals on the stored value, so it must be non-null: passing null
	 * stores it and the next call to the same setter throws a NullPointerException.
	 */
	public void monitoredSetCodeNumber(String codeNumberIn) {
		if(!codeNumber.equals(codeNumberIn)) {
			stateChanged = true;
			codeNumber = codeNumberIn;
		}
	}

	public void monitoredSetCodeType(String codeTypeIn) {
		if(!codeType.equals(codeTypeIn)) {
			stateChanged = true;
			codeType = codeTypeIn;
		}
	}

	public void monitoredSetFlashTransparency(float flashTransparencyIn) {
		if(flashTransparency!=flashTransparencyIn) {
			stateChanged = true;
			flashTransparency = flashTransparencyIn;
		}
	}

	/**
	 * The three channels are compared together; a change in any of them replaces all three and
	 * raises the flag once.
	 */
	public void monitoredSetInfoBannerColor(float r, float g, float b) {
		if(infoBannerR!=r || infoBannerG!=g || infoBannerB!=b) {
			stateChanged = true;
			infoBannerR = r;
			infoBannerG = g;
			infoBannerB = b;
		}
	}

	public void monitoredSetInfoBannerTransparency(float infoBannerTransparencyIn) {
		if(infoBannerTransparency!=infoBannerTransparencyIn) {
			stateChanged = true;
			infoBannerTransparency = infoBannerTransparencyIn;
		}
	}

	public void monitoredSetLuckyCodeNumber(String luckyCodeNumberIn) {
		if(!luckyCodeNumber.equals(luckyCodeNumberIn)) {
			stateChanged = true;
			luckyCodeNumber = luckyCodeNumberIn;
		}
	}

	public void monitoredSetLuckyCodeType(String luckyCodeTypeIn) {
		if(!luckyCodeType.equals(luckyCodeTypeIn)) {
			stateChanged = true;
			luckyCodeType = luckyCodeTypeIn;
		}
	}

	public void monitoredSetRColor(float r, float g, float b) {
		if(rcolorR!=r || rcolorG!=g || rcolorB!=b) {
			stateChanged = true;
			rcolorR = r;
			rcolorG = g;
			rcolorB = b;
		}
	}

	public void monitoredSetRMessage1(String rMessage1In) {
		if(!rmessage1.equals(rMessage1In)) {
			stateChanged = true;
			rmessage1 = rMessage1In;
		}
	}

	public void monitoredSetRMessage2(String rMessage2In) {
		if(!rmessage2.equals(rMessage2In)) {
			stateChanged = true;
			rmessage2 = rMessage2In;
		}
	}

	public void monitoredSetRoughCodePositionInfoTransparency(float transparency) {
		if(roughCodePositionInfoTransparency!=transparency) {
			stateChanged = true;
			roughCodePositionInfoTransparency = transparency;
		}
	}

	public void monitoredSetRoughCodePositionTransparency(float roughCodePositionTransparencyIn) {
		if(roughCodePositionTransparency!=roughCodePositionTransparencyIn) {
			stateChanged = true;
			roughCodePositionTransparency = roughCodePositionTransparencyIn;
		}
	}

	public void monitoredSetRx0(int rx0In) {
		if(rx0!=rx0In) {
			stateChanged = true;
			rx0 = rx0In;
		}
	}

	public void monitoredSetRx1(int rx1In) {
		if(rx1!=rx1In) {
			stateChanged = true;
			rx1 = rx1In;
		}
	}

	public void monitoredSetRx2(int rx2In) {
		if(rx2!=rx2In) {
			stateChanged = true;
			rx2 = rx2In;
		}
	}

	public void monitoredSetRx3(int rx3In) {
		if(rx3!=rx3In) {
			stateChanged = true;
			rx3 = rx3In;
		}
	}

	public void monitoredSetRy0(int ry0In) {
		if(ry0!=ry0In) {
			stateChanged = true;
			ry0 = ry0In;
		}
	}

	public void monitoredSetRy1(int ry1In) {
		if(ry1!=ry1In) {
			stateChanged = true;
			ry1 = ry1In;
		}
	}

	public void monitoredSetRy2(int ry2In) {
		if(ry2!=ry2In) {
			stateChanged = true;
			ry2 = ry2In;
		}
	}

	public void monitoredSetRy3(int ry3In) {
		if(ry3!=ry3In) {
			stateChanged = true;
			ry3 = ry3In;
		}
	}

	public void monitoredSetStartScreenTransparency(float startScreenTransparancySetIn) {
		if(startScreenTransparancy!=startScreenTransparancySetIn) {
			stateChanged = true;
			startScreenTransparancy = startScreenTransparancySetIn;
		}
	}

	public void monitoredSetViewfinderMessage(String viewfinderMessageIn) {
		if(!viewfinderMessage.equals(viewfinderMessageIn)) {
			stateChanged = true;
			viewfinderMessage = viewfinderMessageIn;
		}	
	}

	/**
	 * Defaults: white banner at 0.5, other layer transparencies 0, empty code strings, white
	 * rough-code color, timings at -1.
	 */
	public void resetValues() {
		
		// transparency levels
		startScreenTransparancy = 0.0f;
		basicViewfinderTransparency = 0.0f;
		flashTransparency = 0.0f;
		infoBannerR = 1.0f;
		infoBannerG = 1.0f;
		infoBannerB = 1.0f;
		infoBannerTransparency = 0.5f;

		// messages
		viewfinderMessage = ScanditSDKGlobals.getInstance(mContext).getInitialScanScreenState();

		luckyCodeNumber = "";
		luckyCodeType = "";
		codeNumber = "";
		codeType = "";
		rmessage1 = "";
		rmessage2 = "";

		// the code location
		rx0 = 0;
		ry0 = 0;
		// Every other corner copies corner 0, collapsing the quadrilateral to a single point at
		// the origin.
		rx1 = rx0;
		ry1 = ry0;
		rx2 = rx0;
		ry2 = ry0;
		rx3 = rx0;
		ry3 = ry0;

		rcolorR = 1.0f;
		rcolorG = 1.0f;
		rcolorB = 1.0f;

		roughCodePositionTransparency = 0.0f;

		// The timings have no monitored setters, so changing them never raises stateChanged.
		scanningTime = -1;
		lastUiDrawingTime = -1;
		completeRoundtripTime = -1;
		
		// Set last so that the frame after any reset repaints.
		stateChanged = true;
	}
}
