/*
 * Holds a rectangular on-screen button with a bitmap scaled once to fit it, plus content and
 * background ARGB colors that each have a current and a target value. The target setters or
 * fadeOut pick where the colors go, and repeated fadeColors calls move the current colors halfway
 * toward the targets until they match. render draws through a ScanditSDKView only while at least
 * one current color is visible, and isWithin hit-tests the same rectangle.
 */
package com.zenberix.scanditsdk.deprecated.gui.standard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zenberix.scanditsdk.deprecated.gui.ScanditSDKView;

public class ScanditSDKImageButton {

	private int mX;
	private int mY;

	private int mWidth;
	private int mHeight;

	/**
	 * Packed ARGB ints that fadeColors moves toward; they stay 0 (transparent black) until a
	 * target setter runs, so fading a fresh button heads toward full transparency.
	 */
	private int mTargetContentColor;
	private int mTargetBackgroundColor;

	private int mCurrentContentColor;
	private int mCurrentBackgroundColor;

	private Bitmap mImage;

	public ScanditSDKImageButton(int x, int y, int width, int height, Bitmap image) {
		mX = x;
		mY = y;

		mWidth = width;
		mHeight = height;

		// Must run after mWidth and mHeight are assigned, because setImage derives its scale from
		// them; a null image throws a NullPointerException at getWidth.
		setImage(image);

		// set the visible content and background (between 0 and 255 = 100%-default)
		// choose arbitrary values for this basic setup
		int contentAlpha = 255;
		int contentRGB = 255;
		int backgroundAlpha = 150;
		int backgroundRGB = 0;

		// Starts as opaque white content over a black background at alpha 150 of 255.
		mCurrentContentColor = Color.argb(contentAlpha, contentRGB, contentRGB, contentRGB);
		mCurrentBackgroundColor = Color.argb(backgroundAlpha, backgroundRGB, backgroundRGB, backgroundRGB);

	}

    /**
     * One step per call: if every channel is within 1 of the target the color snaps to it,
     * otherwise each channel moves by half its distance, truncated toward zero. Returns true if
     * either color differed at entry, so callers can repeat until false; alpha 150 toward 0 goes
     * 75, 38, 19, 10, 5, 3, 2, 1, then 0 on the ninth call.
     */
    public boolean fadeColors() {
    	boolean colorHasChanged = false;
    	
    	if(mTargetContentColor!=mCurrentContentColor) {
	        // check on the distances of each color channel from the target, if is is within -1 and 1, simply set it to the goal
	    	int redDistance = (Color.red(mTargetContentColor) - Color.red(mCurrentContentColor));
	    	int greenDistance = (Color.green(mTargetContentColor) - Color.green(mCurrentContentColor));
	    	int blueDistance = (Color.blue(mTargetContentColor) - Color.blue(mCurrentContentColor));
	    	int alphaDistance = (Color.alpha(mTargetContentColor) - Color.alpha(mCurrentContentColor));
	
	    	// Snapping is required because halving a distance of 1 truncates to 0 and would never
	    	// reach the target.
	    	if(Math.abs(redDistance)<=1 && Math.abs(greenDistance)<=1 && Math.abs(blueDistance)<=1 && Math.abs(alphaDistance)<=1) {
	    		mCurrentContentColor = mTargetContentColor;
	    	}else{
	    		// The distance variables are reused to hold the new channel values, which lie
	    		// between current and target and so stay within 0 to 255.
	    		redDistance = Color.red(mCurrentContentColor)+(redDistance/2);
	    		greenDistance = Color.green(mCurrentContentColor)+(greenDistance/2);
	    		blueDistance = Color.blue(mCurrentContentColor)+(blueDistance/2);
	    		alphaDistance = Color.alpha(mCurrentContentColor)+(alphaDistance/2);
	    		mCurrentContentColor = Color.argb(alphaDistance, redDistance, greenDistance, blueDistance);
	    	}
        	colorHasChanged = true;
    	}
    	
    	if(mTargetBackgroundColor!=mCurrentBackgroundColor) {
	        // check on the distances of each color channel from the target, if is is within -1 and 1, simply set it to the goal
	    	int redDistance = (Color.red(mTargetBackgroundColor) - Color.red(mCurrentBackgroundColor));
	    	int greenDistance = (Color.green(mTargetBackgroundColor) - Color.green(mCurrentBackgroundColor));
	    	int blueDistance = (Color.blue(mTargetBackgroundColor) - Color.blue(mCurrentBackgroundColor));
	    	int alphaDistance = (Color.alpha(mTargetBackgroundColor) - Color.alpha(mCurrentBackgroundColor));
	
	    	if(Math.abs(redDistance)<=1 && Math.abs(greenDistance)<=1 && Math.abs(blueDistance)<=1 && Math.abs(alphaDistance)<=1) {
	    		mCurrentBackgroundColor = mTargetBackgroundColor;
	    	}else{
	    		redDistance = Color.red(mCurrentBackgroundColor)+(redDistance/2);
	    		greenDistance = Color.green(mCurrentBackgroundColor)+(greenDistance/2);
	    		blueDistance = Color.blue(mCurrentBackgroundColor)+(blueDistance/2);
	    		alphaDistance = Color.alpha(mCurrentBackgroundColor)+(alphaDistance/2);
	    		mCurrentBackgroundColor = Color.argb(alphaDistance, redDistance, greenDistance, blueDistance);
	    	}
        	colorHasChanged = true;
    	}

    	return colorHasChanged;
    }

    /**
     * Only zeroes the targets' alpha and keeps their RGB; the screen changes only as fadeColors is
     * called afterwards.
     */
    public void fadeOut() {
    	int target = 0;
    	mTargetContentColor = Color.argb(target, Color.red(mTargetContentColor), Color.green(mTargetContentColor), Color.blue(mTargetContentColor));
    	mTargetBackgroundColor = Color.argb(target,Color.red(mTargetBackgroundColor), Color.green(mTargetBackgroundColor), Color.blue(mTargetBackgroundColor));
    }

    public int getCurrentBackgroundColor() {
    	return mCurrentBackgroundColor;
    }

    public int getCurrentContentColor() {
    	return mCurrentContentColor;
    }

    public int getHeight() {
    	return mHeight;
    }

    public int getTargetBackgroundColor() {
    	return mTargetBackgroundColor;
    }

    public int getTargetContentColor() {
    	return mTargetContentColor;
    }

    public int getWidth() {
    	return mWidth;
    }

    public int getX() {
    	return mX;
    }

    public int getY() {
    	return mY;
    }

    /**
     * Half-open bounds: with mX 10 and mWidth 50, x values 10 to 59 hit and 60 does not.
     */
    public boolean isWithin(int xIn, int yIn) {
    	return (xIn>=mX && xIn<mX+mWidth &&
    			yIn>=mY && yIn<mY+mHeight);
    }

    /**
     * The current colors only decide whether to draw; the stored bitmap is drawn at the button
     * rectangle.
     */
    public void render(Canvas canvas, ScanditSDKView gui) {
    	if(Color.alpha(mCurrentBackgroundColor)==0 && Color.alpha(mCurrentContentColor)==0) {
    		// there is nothing to draw...
    	}else{
    		if(mImage!=null) {
    			gui.drawBitmap(mImage, mX, mY, mWidth, mHeight, true, canvas);
    		}
    	}
    }

    public void setCurrentBackgroundColor(int currentBackground) {
        this.mCurrentBackgroundColor = currentBackground;
    }

    public void setCurrentContentColor(int currentContent) {
        this.mCurrentContentColor = currentContent;
    }

    /**
     * Resizing does not rescale mImage; it keeps the size from the last setImage call.
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * Uses the smaller ratio so the image fits while keeping its aspect: a 100x50 button and a
     * 200x200 image give ratios 0.5 and 0.25, hence a 50x50 bitmap.
     */
    public void setImage(Bitmap image) {
        // the button image needs to be pre-stretched considering the button size
        // this shall be handled only once
        int originalIconWidth = image.getWidth();
        int originalIconHeight = image.getHeight();

        float widthScale = mWidth/(float)originalIconWidth;
        float heightScale = mHeight/(float)originalIconHeight;

        float minimumScale = Math.min(widthScale, heightScale);

        int scaledIconWidth = (int) (originalIconWidth * minimumScale);
        int scaledIconHeight = (int) (originalIconHeight * minimumScale);

        mImage = Bitmap.createScaledBitmap(image, scaledIconWidth, scaledIconHeight, true);
    }

    public void setTargetBackgroundColor(int targetBackground) {
        this.mTargetBackgroundColor = targetBackground;
    }

    public void setTargetContentColor(int targetContent) {
        this.mTargetContentColor = targetContent;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public void setX(int x) {
        this.mX = x;
    }

    public void setY(int y) {
        this.mY = y;
    }

}
