/*
 * Base for overlay views of a legacy portrait barcode picker: each drawing helper builds a Paint
 * per call and maps the caller's coordinates onto the canvas turned a quarter turn. A point (x, y)
 * lands at canvas (y, viewHeight - x), so callers draw as if the screen were rotated. Subclasses
 * supply didUpdateStatus() and resetGUI(). setCameraInitialized() gates onDraw(), while the
 * camera-running flag is only stored and read back.
 */
package com.zenberix.scanditsdk.deprecated.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.zenberix.scanditsdk.LegacyPortraitScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKScanState;

public abstract class ScanditSDKView extends View {
	
	protected LegacyPortraitScanditSDKBarcodePicker mBarcodePicker;

	private boolean mCameraInitialized;
	private boolean mCameraRunning;

	public ScanditSDKView(Context context, LegacyPortraitScanditSDKBarcodePicker picker) {
		super(context);
		mBarcodePicker = picker;
		mCameraInitialized = false;
		mCameraRunning = false;
	}
	
	/**
	 * Returns its second argument, which callers pass as their y; with realY() this maps (x, y) to
	 * (y, viewHeight - x). Example: in an 800-pixel-high view, (100, 30) becomes (30, 700).
	 */
	public static int realX(int y, int x, int viewHeight, int viewWidth) {
		return x;
	}
	
	/**
	 * Returns viewHeight minus its first argument, which callers pass as their x.
	 */
	public static int realY(int y, int x, int viewHeight, int viewWidth) {
		return viewHeight - y;
	}
	
	public abstract void didUpdateStatus(ScanditSDKScanState state);
	
	/**
	 * Draws the bitmap into a width-by-height box at the mapped point after turning the canvas -90
	 * degrees about that point; save() and restore() keep the turn from affecting later draws.
	 */
	public void drawBitmap(Bitmap b, int x, int y, int width, int height, boolean antialias, Canvas canvas) {
		Paint p = new Paint();
    	p.setAntiAlias(antialias);
    	int viewWidth = canvas.getWidth();
    	int viewHeight = canvas.getHeight();
    	int realX = realX(x, y, viewHeight, viewWidth);
    	int realY = realY(x, y, viewHeight, viewWidth);
    	canvas.save();
    	canvas.rotate(-90.0f, realX, realY);
    	canvas.drawBitmap(b, null, new Rect(realX, realY, realX + width, realY + height), p);
    	canvas.restore();
	}

	public void drawLine(int x1, int y1, int x2, int y2, int width, int color, boolean antiAlias, Canvas canvas) {
    	Paint p = new Paint();
		p.setStyle(Style.FILL);
		p.setColor(color);
		p.setAntiAlias(antiAlias);
		// Overrides the FILL style set above, so the line is stroked with round caps.
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(width);
		int viewWidth = canvas.getWidth();
    	int viewHeight = canvas.getHeight();
    	canvas.drawLine(realX(x1, y1, viewHeight, viewWidth), realY(x1, y1, viewHeight, viewWidth),
    			realX(x2, y2, viewHeight, viewWidth), realY(x2, y2, viewHeight, viewWidth), p);
	}

	/**
	 * pts holds x,y pairs and needs an even length, since pts[i+1] is read for each i; as
	 * Canvas.drawLines reads them, each two consecutive points form a separate segment.
	 */
	public void drawLines(int[] pts, int width, int color, boolean antiAlias, Canvas canvas) {
    	Paint p = new Paint();
		p.setStyle(Style.FILL);
		p.setColor(color);
		p.setAntiAlias(antiAlias);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(width);
		int viewWidth = canvas.getWidth();
    	int viewHeight = canvas.getHeight();
    	float[] transformed_pts = new float[pts.length];
    	for (int i = 0; i < pts.length; i += 2) {
    		transformed_pts[i] = realX(pts[i], pts[i+1], viewHeight, viewWidth);
    		transformed_pts[i+1] = realY(pts[i], pts[i+1], viewHeight, viewWidth);
    	}
    	canvas.drawLines(transformed_pts, p);
    }
    
    public void drawPath(int[] pts, int width, int color, boolean close, boolean antiAlias, Canvas canvas) {
    	Paint p = new Paint();
		p.setStyle(Style.FILL);
		p.setColor(color);
		p.setAntiAlias(antiAlias);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(width);
		this.drawRawPath(pts, close, canvas, p);
    }
    
    /**
     * Joins all points into one polyline from the first pair; pts needs at least one pair and an
     * even length, and close adds a segment back to the first point.
     */
    protected void drawRawPath(int[] pts, boolean close, Canvas canvas, Paint p) {
    	int viewWidth = canvas.getWidth();
    	int viewHeight = canvas.getHeight();
    	Path path = new Path();
    	path.moveTo(realX(pts[0], pts[1], viewHeight, viewWidth), realY(pts[0], pts[1], viewHeight, viewWidth));
    	for (int i = 2; i < pts.length; i += 2) {
    		path.lineTo(realX(pts[i], pts[i+1], viewHeight, viewWidth), realY(pts[i], pts[i+1], viewHeight, viewWidth));
    	}
    	if (close) {
    		path.lineTo(realX(pts[0], pts[1], viewHeight, viewWidth), realY(pts[0], pts[1], viewHeight, viewWidth));
    	}
    	canvas.drawPath(path, p);
    }
	
	public void drawRectangle(int x1, int y1, int x2, int y2, int width, int color, boolean fill, Canvas canvas) {
    	Paint p = new Paint();
    	if (fill) {
    		// FILL_AND_STROKE is used from API level 8 on; older levels only fill.
    		if (Build.VERSION.SDK_INT >= 8) {
    			p.setStyle(Style.FILL_AND_STROKE);
    		} else {
    			p.setStyle(Style.FILL);
    		}
    	} else {
    		p.setStyle(Style.STROKE);
    	}
    	p.setColor(color);
    	p.setStrokeWidth(width);
    	int viewWidth = canvas.getWidth();
    	int viewHeight = canvas.getHeight();
    	// Both corners are mapped, so the rectangle spans canvas (y1, viewHeight - x1) to (y2,
    	// viewHeight - x2).
    	canvas.drawRect(realX(x1, y1, viewHeight, viewWidth), realY(x1, y1, viewHeight, viewWidth),
    			realX(x2, y2, viewHeight, viewWidth), realY(x2, y2, viewHeight, viewWidth), p);
    }
	
	/**
	 * Turns the canvas by -90 minus padding degrees about the mapped point, draws the text, and
	 * returns its unrotated bounds as {width, height}.
	 */
	public int[] drawText(String text, int x, int y, boolean center, int size, int padding, int color, boolean antiAlias, Canvas canvas) {
    	Paint p = new Paint();
    	p.setStyle(Style.FILL);
    	p.setColor(color);
    	p.setTextSize(size);
    	p.setAntiAlias(antiAlias);
    	int viewWidth = canvas.getWidth();
    	int viewHeight = canvas.getHeight();
    	int realX = realX(x, y, viewHeight, viewWidth);
    	int realY = realY(x, y, viewHeight, viewWidth);
    	canvas.save();
    	canvas.rotate(-90 - padding, realX, realY);
    	Rect bounds = new Rect();
    	p.getTextBounds(text, 0, text.length(), bounds);
    	int[] bounding_box = new int[] {bounds.width(), bounds.height()};
    	// The shift is applied in the turned canvas, so moving left by half the width and down by
    	// half the height puts the text box's centre on the pivot.
    	if (center) {
    		// offset by half of bounding box
    		realX -= (bounding_box[0] / 2);
    		realY += (bounding_box[1] / 2);
    	}
    	canvas.drawText(text, realX, realY, p);
    	canvas.restore();
    	return bounding_box;
    }
	
	/**
	 * Scales channels from 0..1 to 0..255 by truncation; example (1, 0.5, 0, 1) gives alpha 255,
	 * red 255, green 127, blue 0.
	 */
	public int getColor(float r, float g, float b, float a) {
		return Color.argb((int)(a * 255), (int)(r * 255), (int)(g * 255), (int)(b * 255));
	}
	
	public boolean isCameraInitialized() {
		return mCameraInitialized;
	}
	
	public boolean isCameraRunning() {
		return mCameraRunning;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// View's own drawing is skipped until setCameraInitialized(true) has been called.
		if (mCameraInitialized) {
			super.onDraw(canvas);
		}
	}
	
	public abstract void resetGUI();
	
	public void setCameraInitialized(boolean initialized) {
		mCameraInitialized = initialized;
	}
	
	public void setCameraRunning(boolean running) {
		mCameraRunning = running;
	}
}
