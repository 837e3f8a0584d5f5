/*
 * Draws a ScanditSDKUIState onto a Canvas through ScanditSDKView's helpers. drawUIState paints the
 * viewfinder frame, the rough code outline with its message and the white flash only when their
 * transparencies exceed 0, then always calls drawInfoBanner, so later layers cover earlier ones.
 * The banner logo is loaded and scaled once in the constructor and reused each frame. In the
 * viewfinder, flash and banner, first coordinates scale with the canvas height and second
 * coordinates with its width.
 */
package com.zenberix.scanditsdk.deprecated.gui.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.WindowManager;

import com.zenberix.scanditsdk.LegacyPortraitScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKGlobals;
import com.zenberix.scanditsdk.ScanditSDKScanState;
import com.zenberix.scanditsdk.deprecated.gui.ScanditSDKView;

public class ScanditSDKUIStatePainter extends ScanditSDKView {

	/**
	 * This object helps to handle the GUI state changes
	 */

	private Context mContext;

	private static final double RELATIVE_BUTTON_HEIGHT = 0.13;

	/**
	 * Already scaled by resizeLogoToFitDisplay; stays null when ScanditSDKGlobals supplies no
	 * banner image, and then drawInfoBanner draws nothing.
	 */
	private Bitmap zenberixLogo = null;

	private boolean drawZenberixLogo = true;

	public ScanditSDKUIStatePainter(Context context, LegacyPortraitScanditSDKBarcodePicker picker) {
		super(context, picker);

		this.mContext = context;

		// free the memory
		System.gc();

		Bitmap zenberixLogoIcon = ScanditSDKGlobals.getInstance(mContext).getBannerImage();

		// resize the logo to fit the banner (only once)
		if(zenberixLogoIcon!=null) {
			zenberixLogo = resizeLogoToFitDisplay(zenberixLogoIcon, context);        	
		}

	}

	@Override
	public void didUpdateStatus(ScanditSDKScanState newStatus) {	
		
	}

	/**
	 * Covers the canvas in white whose alpha is flashTransparency, the first coordinate running to
	 * the canvas height and the second to its width.
	 */
	private void drawFlash(ScanditSDKUIState state, Canvas canvas) {

		int screenWidth = canvas.getWidth();
		int screenHeight = canvas.getHeight();

		if(state.flashTransparency>0) {

			// cover the whole screen with the flash image (full white)
			super.drawRectangle(0, 0, screenHeight,
					screenWidth, 0, super.getColor(1f, 1f, 1f, state.flashTransparency), true,
					canvas);

		}
	}

	private void drawInfoBanner(ScanditSDKUIState state, Canvas canvas) {

		int screenWidth = canvas.getWidth();
		int screenHeight = canvas.getHeight();

		// only paint the lower third of the screen
		int bannerStart = (int) (screenWidth*0.685f);

		// For a canvas 480 wide, bannerStart is 328 (328.8 truncated) and the strip is 48 thick
		// along the second coordinate.
		int bannerWidth = (int)(screenWidth*0.1);

		int bannerHeight = (int)(screenHeight/16);

		super.getColor(0f, 0f, 0f, 1f);

		super.getColor(state.infoBannerR, state.infoBannerG, state.infoBannerB, state.infoBannerTransparency);


		if(zenberixLogo!=null) {
			// place the information box containing the logo (translucent black background)
			super.drawRectangle(
					0,
					bannerStart, 
					screenHeight, 
					bannerStart + bannerWidth, 
					0, 
					0x44000000, 
					true, 
					canvas);

			if(drawZenberixLogo) {

				float logoAspectRatio = (float)zenberixLogo.getWidth()/(float)zenberixLogo.getHeight();

				// The logo keeps its proportions along the strip: a 400x100 logo in a 48-thick
				// strip gets length 192, and it is placed to end at screenHeight.
				int logoHeight = (int)(logoAspectRatio*bannerWidth);
				super.drawBitmap(zenberixLogo, screenHeight-logoHeight, bannerStart, logoHeight, bannerWidth, false, canvas);

			}
		}
	}

	/**
	 * Outlines the quadrilateral from the state corners, then writes rmessage1 rotated along the
	 * edge from corner 0 to corner 1 and underlines it.
	 */
	private void drawRoughCodePosition(ScanditSDKUIState state, Canvas canvas) {

		// Corners go in the order 0, 1, 3, 2, so the path reaches corner 3 straight after corner
		// 1.
		int[] pointCoordinates = new int[8];
		pointCoordinates[0] = state.rx0;
		pointCoordinates[1] = state.ry0;
		pointCoordinates[2] = state.rx1;
		pointCoordinates[3] = state.ry1;
		pointCoordinates[4] = state.rx3;
		pointCoordinates[5] = state.ry3;
		pointCoordinates[6] = state.rx2;
		pointCoordinates[7] = state.ry2;

		// The glow is two wider strokes (10 and 6) at 30 percent of the outline alpha, drawn only
		// when blue and green differ and before the 2-wide outline so it stays underneath.
		if(state.rcolorB != state.rcolorG) {
			// additional glow effect for rough code position
			int glowColor = super.getColor(state.rcolorR, state.rcolorG, state.rcolorB, state.roughCodePositionTransparency*0.3f);
			super.drawPath(pointCoordinates, 10, glowColor, true, false, canvas);
			super.drawPath(pointCoordinates, 6, glowColor, true, false, canvas);
		}

		// draw the code-outlines
		int color = super.getColor(state.rcolorR, state.rcolorG, state.rcolorB,state.roughCodePositionTransparency);
		super.drawPath(pointCoordinates, 2, color, true, true, canvas);

		// draw the additional message
		float xOffset = state.rx1 - state.rx0;
		// This edge sets the text angle as the negated arctangent of its slope; a vertical edge
		// gives plus or minus 90 degrees, and coinciding corners 0 and 1 make length 0 and the
		// results NaN.
		float yOffset = state.ry1 - state.ry0;

		// compute the rotation of the line
		float angleInRadians = (float)(-Math.atan((double)yOffset/xOffset));

		// compute the position, which is shifted by 25 pixels
		float length = (float)Math.sqrt(xOffset*xOffset + yOffset*yOffset);
		// Unit vector along the edge; (yYOffset, -xYOffset) is perpendicular to it and pushes the
		// text off the edge.
		float xYOffset = (float)((xOffset)/length);
		float yYOffset = (float)((yOffset)/length);

		// calculate the text x and y positions
		float textXPercentage = (float) 0.1;
		float textYPercentage = (float) 0.1;

		int textOffset = 25;
		// Text starts 10 percent along the edge and 25 pixels aside: corners (100,200) and
		// (300,200) put it at (120,175) with angle 0.
		int textX = (int)(state.rx0 + (int)(textXPercentage*xOffset) + textOffset * yYOffset);
		int textY = (int)(state.ry0 + (int)(textYPercentage*yOffset) - textOffset * xYOffset);

		String message = state.rmessage1;

		int textSize = canvas.getHeight()/20;
		int[] bounds = super.drawText(message, textX, textY, false, textSize, (int)(angleInRadians*180f/Math.PI), color, true, canvas);

		// The leader line runs from the 10 percent point 20 pixels out, then along the edge by the
		// first value drawText returned.
		textOffset = 20;
		int messageStartX = state.rx0 + (int)(textXPercentage*xOffset);
		int messageStartY = state.ry0 + (int)(textYPercentage*yOffset);
		int messageEndX = (int)(messageStartX + textOffset * yYOffset);
		int messageEndY = (int)(messageStartY - textOffset * xYOffset);

		int xBaseStroke = (int)(messageEndX + (xOffset/length)*bounds[0]);
		int yBaseStroke = (int)(messageEndY + (yOffset/length)*bounds[0]);

		// simple straight line
		int[] baseStroke = new int[6];
		baseStroke[0] = messageStartX;
		baseStroke[1] = messageStartY;
		baseStroke[2] = messageEndX;
		baseStroke[3] = messageEndY;
		baseStroke[4] = xBaseStroke;
		baseStroke[5] = yBaseStroke;

		super.drawPath(baseStroke, 2, color, false, true, canvas);

	}

	private void drawViewfinder(ScanditSDKUIState state, Canvas canvas) {

		ScanditSDKGlobals mGlob = ScanditSDKGlobals.getInstance(mContext);

		float viewfinderWidth = mGlob.getViewfinderWidth();
		float viewfinderHeight = mGlob.getViewfinderHeight();

		int screenWidth = canvas.getWidth();
		int screenHeight = canvas.getHeight();

		// the position of the object ist given as x/y (1.0 is device-size, 0.0 is 0, from
		// the center of the view finger)
		int vx = (int)(screenHeight*mGlob.getScanningHotSpotX());
		int vy = (int)(screenWidth*mGlob.getScanningHotSpotY());

		// the dimension of the viewfinger is given as widht/height (1.0 is the device-size, 0.0 is 0)
		int vw = (int)(viewfinderWidth*screenHeight);
		int vh = (int)(viewfinderHeight*screenWidth);

		// Canvas 480 wide and 800 high, hot spot 0.5 and 0.5, viewfinder 0.6 by 0.4: vx 400, vy
		// 240, vw 480, vh 192, so the frame spans 160 to 640 and 144 to 336.
		int vwLeft = vx - (int)(vw/2);
		int vhBottom = vy - (int)(vh/2);

		int viewfinderColor = super.getColor(mGlob.getViewfinderRed(), mGlob.getViewfinderGreen(), mGlob.getViewfinderBlue(), state.basicViewfinderTransparency);
		super.drawRectangle(vwLeft, vhBottom, vwLeft + vw, vhBottom + vh, 1, viewfinderColor, false, canvas);

		int textSize = canvas.getHeight()/20;

		int[] textDim = new int[2];

		// Without a message textDim[0] is 0, so the line's last segment has zero length.
		if(state.viewfinderMessage!=null)
			textDim = super.drawText(state.viewfinderMessage, vwLeft+10, vhBottom-24, false, textSize, 0, viewfinderColor, true, canvas);
		else
			textDim[0] = 0;

		int[] line = new int[6];

		line[0] = vwLeft+10;
		line[1] = vhBottom;
		line[2] = vwLeft+10;
		line[3] = vhBottom-20;
		line[4] = vwLeft+10+textDim[0];
		line[5] = vhBottom-20;			

		super.drawPath(line, 1, viewfinderColor, false, false, canvas);
	}

	/**
	 * Layers at exactly 0 transparency are skipped; the banner is not gated by the state.
	 */
	public void drawUIState(ScanditSDKUIState state, Canvas canvas) {

		if(state.basicViewfinderTransparency>0)
			drawViewfinder(state, canvas);

		if(state.roughCodePositionTransparency>0)
			drawRoughCodePosition(state, canvas);

		if(state.flashTransparency>0)
			drawFlash(state, canvas);

		drawInfoBanner(state, canvas);
	}

	/**
	 * Takes height before width, while createScaledBitmap takes width first.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

	}

	@Override
	public void resetGUI() {

	}

	/**
	 * Scales the logo uniformly so its width equals the display's height: a 400x100 logo on a
	 * display 800 high becomes 800x200.
	 */
	private Bitmap resizeLogoToFitDisplay(Bitmap bitmap, Context context) {

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		double widthDeviceScreen = display.getHeight();
		double widthResize = widthDeviceScreen / (double)bitmap.getWidth();
		int heightResize = (int)(widthResize * (double)bitmap.getHeight());

		return getResizedBitmap(bitmap, heightResize, (int)(widthResize * bitmap.getWidth()));
	}	

}
