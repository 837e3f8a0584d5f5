/*
 * Draws the scanner overlay held in a ScanditSDKUIState onto a Canvas, using the rectangle, path,
 * text and bitmap primitives inherited from ScanditSDKView. drawUIState is the entry point: it
 * draws the viewfinder, the rough code outline and the flash only when their alpha is above zero,
 * then always calls the info banner step. Sizes come from fractions in ScanditSDKGlobals, scaled
 * by width or height depending on orientation. The banner logo is scaled once, in the constructor,
 * and reused on every frame.
 */
package com.zenberix.scanditsdk.gui.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.WindowManager;

import com.zenberix.scanditsdk.ScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKGlobals;
import com.zenberix.scanditsdk.ScanditSDKScanState;
import com.zenberix.scanditsdk.gui.ScanditSDKView;

/**
 * Implements the GUI drawing of the ScanditSDKView.
 */
public class ScanditSDKUIStatePainter extends ScanditSDKView {

	private Context mContext;
	/**
	 * Stays null when the globals supply no banner image, and then the whole info banner is
	 * skipped.
	 */
	private Bitmap zenberixLogo = null;
	/**
	 * When false, the banner background is still drawn but the logo image is not.
	 */
	private boolean drawZenberixLogo = true;

	private static final double RELATIVE_BUTTON_HEIGHT = 0.13;

	public ScanditSDKUIStatePainter(Context context, ScanditSDKBarcodePicker scanditBarcodePicker) {
		super(context, scanditBarcodePicker);
		mContext = context;
		
		System.gc();
		
		// The logo is scaled here, once, so that per-frame drawing never rescales the bitmap.
		Bitmap logo = ScanditSDKGlobals.getInstance(context).getBannerImage();
		if (logo != null) {
			zenberixLogo = resizeLogoToFitDisplay(logo, context);
		}
	}

	@Override
	public void didUpdateStatus(ScanditSDKScanState scanditSDKScanState) {
	}

	/**
	 * Later steps paint over earlier ones, so the flash covers the viewfinder and the outline, and
	 * the banner sits on top of everything.
	 */
	public void drawUIState(ScanditSDKUIState state, Canvas canvas, int width, int height) {
		if (state.basicViewfinderTransparency > 0) {
			drawViewfinder(state, canvas, width, height);
		}
		if (state.roughCodePositionTransparency > 0) {
			drawRoughCodePosition(state, canvas, width, height);
		}
		if (state.flashTransparency > 0) {
			drawFlash(state, canvas, width, height);
		}
		drawInfoBanner(state, canvas, width, height);
	}

	@Override
	public void resetGUI() {
	}

	private void drawFlash(ScanditSDKUIState state, Canvas canvas, int width, int height) {	
		if (state.flashTransparency > 0) {
			// Full-screen white fill whose alpha is flashTransparency, so 0.5 whitens the preview
			// by half.
			super.drawRectangle(0, 0, width, height, 0, super.getColor(1.0f, 1.0f, 1.0f, state.flashTransparency), true, canvas);
		}
	}

	private void drawInfoBanner(ScanditSDKUIState state, Canvas canvas, int width,
			int height) {
		ScanditSDKGlobals scanditSDKGlobals = ScanditSDKGlobals.getInstance(mContext);
		
		/* Draw the info banner. */
		double infoBannerY = height * scanditSDKGlobals.getInfoBannerY();
		int bannerWidth = width;
		int bannerHeight;
		
		int textMargin;
		// Banner height is 10% of the height in portrait and 10% of the width in landscape, so a
		// portrait view 1280 pixels high gets a 128 pixel banner.
		if (scanditSDKGlobals.isInPortraitMode()) {
			textMargin = width / 16;
			bannerHeight = (int) (height * 0.1);

		} else {
			textMargin = height / 16;
			bannerHeight = (int) (width * 0.1);
		}

		int blackColor = super.getColor(0,0,0,1);
		int infoBannerColor = super.getColor(state.infoBannerR, state.infoBannerG, state.infoBannerB, state.infoBannerTransparency);
		
		// The background 0x44000000 is black with an alpha of 0x44.
		if (zenberixLogo != null) {
			// first draw the semi transparent background
			super.drawRectangle(0, (int)infoBannerY, bannerWidth, (int)infoBannerY + bannerHeight, 0, 0x44000000, true, canvas);
			
			if (drawZenberixLogo) {
				int logoSize;	
				// now draw the actual logo image, right-aligned in the banner
				float logoScale = (float) zenberixLogo.getWidth() / zenberixLogo.getHeight();
				logoSize = (int) (logoScale * bannerHeight);
				int logo_dx = bannerWidth - logoSize;
	
				super.drawBitmap(zenberixLogo, (int)logo_dx, (int)infoBannerY, (int)logoSize, (int)bannerHeight, false, canvas);
			}
		}
	}

	private void drawRoughCodePosition(ScanditSDKUIState state, Canvas canvas, int width, int height) {
		// Corners go in the order 1, 0, 2, 3 and are interleaved as x, y pairs into an 8-int path.
		int[] xPoints = new int[4];
		xPoints[0] = state.rx1;
		xPoints[1] = state.rx0;
		xPoints[2] = state.rx2;
		xPoints[3] = state.rx3;
		int[] yPoints = new int[4];
		yPoints[0] = state.ry1;
		yPoints[1] = state.ry0;
		yPoints[2] = state.ry2;
		yPoints[3] = state.ry3;
		int pathX[] = new int[8];
		for (int i = 0; i < 4; i++) {
			pathX[2 * i] = xPoints[i];
			pathX[2 * i + 1] = yPoints[i];
		}
		
		// draw a glow effect around the rough position
		if (state.rcolorB != state.rcolorG) {
			int auraColor = super.getColor(state.rcolorR, state.rcolorG, state.rcolorB, state.roughCodePositionTransparency * 0.3f);
			super.drawPath(pathX, 10, auraColor, true, false, canvas);
			super.drawPath(pathX, 6, auraColor, true, false, canvas);	
		}
		
		int borderColor = super.getColor(state.rcolorR, state.rcolorG, state.rcolorB, state.roughCodePositionTransparency);
		super.drawPath(pathX, ScanditSDKGlobals.pxFromDp(getContext(), 2), borderColor, true, true, canvas);
		
		int line0x = 0;
		int line0y = 0;
		float yDiff = 0;
		float xDiff = 0;
		float angle = 0;
		float length = 0;
		
		// Chooses which edge carries the label. For example, rx0=100, ry0=200, rx1=300, ry1=200
		// gives xDiff 200, yDiff 0, angle 0, length 200 and a start point 10% along the edge at
		// (120, 200).
		if (state.ry0 < state.ry2) {
			// label along the edge from corner 0 to corner 1
			yDiff = state.ry1 - state.ry0;
			xDiff = state.rx1 - state.rx0;
			angle = (float) -Math.atan((double) yDiff / xDiff);							
			length = (float) Math.sqrt(yDiff * yDiff + xDiff * xDiff);			
			line0x = state.rx0 + (int) (xDiff * 0.1f);
			line0y = state.ry0 + (int) (yDiff * 0.1f);
		} else {
			// label along the edge from corner 3 to corner 2
			yDiff = state.ry2 - state.ry3;
			xDiff = state.rx2 - state.rx3;
			angle = (float) -Math.atan((double) yDiff / xDiff);
			length = (float) Math.sqrt(yDiff * yDiff + xDiff * xDiff);
			line0x = state.rx3 + (int) (xDiff * 0.1f);
			line0y = state.ry3 + (int) (yDiff * 0.1f);
		}
		
		int textSize;
		ScanditSDKGlobals scanditSDKGlobals = ScanditSDKGlobals.getInstance(mContext);
		if (scanditSDKGlobals.isInPortraitMode()) {
			textSize = width / 20;
		} else {
			textSize = height / 20;
		}
		
		String message1 = state.rmessage1;
		// The text sits 25 pixels along the normal (yDiff/length, -xDiff/length), minus 1dp in y;
		// in the example that is (120, 175 - 1dp). The angle is converted from radians to degrees
		// for drawText.
		int[] size = super.drawText(message1, (int) (line0x + 25 * (yDiff / length)), (int) (line0y - 25 * (xDiff / length)) - ScanditSDKGlobals.pxFromDp(getContext(), 1), false, textSize, (int)(angle * 180 / Math.PI), borderColor, true, canvas);
		
		// line from the code edge up to the text and then along under it
		int textLineX = (int) (line0x + 20 * (yDiff / length));
		int textLineY = (int) (line0y - 20 * (xDiff / length));

		int[] line0 = new int[6];
		line0[0] = line0x;
		line0[1] = line0y;
		line0[2] = textLineX;
		line0[3] = textLineY;
		line0[4] = (int) (textLineX + xDiff / length * size[0]);
		line0[5] = (int) (size[0] * (yDiff / length) + textLineY);
		super.drawPath(line0, ScanditSDKGlobals.pxFromDp(getContext(), 2), borderColor, false, true, canvas);
	}

	private void drawViewfinder(ScanditSDKUIState state, Canvas canvas, int width, int height) {
		ScanditSDKGlobals scanditSDKGlobals = ScanditSDKGlobals.getInstance(mContext);
		// Both values are fractions of the view. In landscape, height is taken from the width and
		// width from the height.
		float wViewfinderRect = scanditSDKGlobals.getViewfinderWidth();
		float hViewfinderRect = scanditSDKGlobals.getViewfinderHeight();

		/* Draw the viewfinder rectangle. */
		int scanningHotSpotX = (int) (width * scanditSDKGlobals.getScanningHotSpotX());
		int scanningHotSpotY = (int) (height * scanditSDKGlobals.getScanningHotSpotY());
		int rectHeight;
		int rectWidth;

		if (scanditSDKGlobals.isInPortraitMode()) {
			rectHeight = (int) (height * hViewfinderRect);
			rectWidth = (int) (wViewfinderRect * width);
		} else {
			rectHeight = (int) (width * hViewfinderRect);
			rectWidth = (int) (wViewfinderRect * height);	
		}
		// The rectangle is centred on the hotspot. For example, 720x1280 portrait, hotspot (0.5,
		// 0.5), fractions 0.8 and 0.4 give 576x512 at x=72, y=384.
		int x = scanningHotSpotX - rectWidth / 2;
		int y = scanningHotSpotY - rectHeight / 2;
		
		int viewfinderColor = getColor(scanditSDKGlobals.getViewfinderRed(), scanditSDKGlobals.getViewfinderGreen(), scanditSDKGlobals.getViewfinderBlue(), state.basicViewfinderTransparency);
		
		super.drawRectangle(x, y, x + rectWidth, y + rectHeight, ScanditSDKGlobals.pxFromDp(getContext(), 1), viewfinderColor, false, canvas);
		
		int textSize;
		if (scanditSDKGlobals.isInPortraitMode()) {
			textSize = width / 20;
		} else {
			textSize = height / 20;
		}
		
		// draw the viewfinder decoration
		// DRAW THE TEXT
		int[] labelSize = new int[2];
		// With no message the label width is 0, so the decoration shrinks to the vertical tick
		// alone.
		if (state.viewfinderMessage != null) {
			labelSize = super.drawText(state.viewfinderMessage, x + 10, y - 24 - ScanditSDKGlobals.pxFromDp(getContext(), 1), false, textSize, 0, viewfinderColor, true, canvas);
		} else {
			labelSize[0] = 0;
		}
	
		// DRAW THE LINE UNDER THE TEXT
		int decorationPath[] = new int[6];
		// The decoration is a 20 pixel tick up from the rectangle's top edge at x+10, then a line
		// running right for the width of the label drawn just above it.
		decorationPath[0] = x + 10;
		decorationPath[1] = y;
		decorationPath[2] = x + 10;           // line to the top
		decorationPath[3] = y - 20;
		decorationPath[4] = labelSize[0] + x + 10;  // line to the right
		decorationPath[5] = y - 20;
		
		super.drawPath(decorationPath, ScanditSDKGlobals.pxFromDp(getContext(), 1), viewfinderColor, false, false, canvas);
	}

	
	/**
	 * Takes height before width, the reverse of the order createScaledBitmap uses.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}
	
	/*
	 *  the image is resized so that it fits into the screen width.
	*/
	@SuppressWarnings("deprecation")
	private Bitmap resizeLogoToFitDisplay(Bitmap bmp, Context context)
	{
		// display.getWidth is deprecated, hence the suppressed warning on this method.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayWidth = display.getWidth();
		
		double displaySize = (double) displayWidth;
		double imageWidth = (double) bmp.getWidth();
		// Scales the logo to the full display width with its aspect kept, so a 540x100 logo on a
		// 1080 pixel display becomes 1080x200.
		double scaleFactor = displaySize / imageWidth;
		double newImageHeight = scaleFactor * bmp.getHeight();
		
		return getResizedBitmap(bmp, (int) newImageHeight, (int) (scaleFactor * bmp.getWidth()));
	}	
}
