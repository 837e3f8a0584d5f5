/*
 * Abstract Android view that gives subclasses helpers for drawing bitmaps, line segments, paths,
 * rectangles and text onto a Canvas. Every helper passes its points through realX and realY before
 * drawing, and those return the input unchanged, so drawn positions equal the given positions.
 * Each helper builds a new Paint per call, so no paint settings carry over between draws.
 * Subclasses supply didUpdateStatus and resetGUI, and the view also keeps two camera-state flags
 * that other code sets and reads.
 */
package com.zenberix.scanditsdk.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.zenberix.scanditsdk.ScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKScanState;

public abstract class ScanditSDKView extends View {
    /**
     * Picker given at construction, kept protected so subclasses can reach it.
     */
    protected ScanditSDKBarcodePicker mBarcodePicker;
    private boolean mCameraInitialized;
    private boolean mCameraRunning;

    public ScanditSDKView(Context context, ScanditSDKBarcodePicker picker) {
        super(context);
        mBarcodePicker = picker;
        mCameraInitialized = false;
        mCameraRunning = false;
    }

    public abstract void didUpdateStatus(ScanditSDKScanState scanState);
    public abstract void resetGUI();
    /**
     * Static, so a subclass method of the same name hides rather than overrides it: the helpers
     * here keep calling this version, which returns x untouched.
     */
    public static int realX(int x, int y, int viewWidth, int viewHeight) {
        return x;
    }
    public static int realY(int x, int y, int viewWidth, int viewHeight) {
        return y;
    }

    public void drawBitmap(Bitmap argbBitmap, int x, int y, int width, int height, boolean antiAlias, Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);

        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();

        // Only the top-left corner is mapped; width and height are added afterwards without
        // mapping.
        int x0 = realX(x, y, viewWidth, viewHeight);
        int y0 = realY(x, y, viewWidth, viewHeight);
        canvas.save();
       	canvas.drawBitmap(argbBitmap, null, new Rect(x0, y0, x0 + width, y0 + height), paint);
       	canvas.restore();
    }

    public void drawLine(int xStart, int yStart, int xEnd, int yEnd,
                         int width, int color, boolean antiAlias, Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAntiAlias(antiAlias);
    	// This later STROKE setting replaces the FILL set above, so lines are stroked with round
    	// caps at the given width.
    	p.setStyle(Paint.Style.STROKE);
    	p.setStrokeCap(Paint.Cap.ROUND);
    	p.setStrokeWidth(width);

        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();

        canvas.drawLine(realX(xStart, yStart, viewWidth, viewHeight),
                        realY(xStart, yStart, viewWidth, viewHeight),
                        realX(xEnd, yEnd, viewWidth, viewHeight),
                        realY(xEnd, yEnd, viewWidth, viewHeight), p);
    }

    public void drawLines(int[] coordinates,
                          int width, int color, boolean antiAlias, Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAntiAlias(antiAlias);
    	p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
    	p.setStrokeCap(Paint.Cap.ROUND);
    	p.setStrokeWidth(width);

        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();

        // Coordinates are flat x,y pairs; an odd length throws at coordinates[i+1].
        // Canvas.drawLines treats each four values as one separate segment, so
        // {0,0,10,10,20,20,30,30} draws two unconnected segments.
        float[] realPoints = new float[coordinates.length];
        for (int i = 0; i < coordinates.length; i += 2) {
            int x0 = coordinates[i];
            int y0 = coordinates[i+1];
            realPoints[i] =   realX(x0, y0, viewWidth, viewHeight);
            realPoints[i+1] = realY(x0, y0, viewWidth, viewHeight);
        }

	    canvas.drawLines(realPoints, p);
    }

    public void drawPath(int[] coordinates, int width, int color,
                         boolean closePath, boolean antiAlias, Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAntiAlias(antiAlias);
    	p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
    	p.setStrokeCap(Paint.Cap.ROUND);
    	p.setStrokeWidth(width);

	    // Paint is fully prepared here so drawRawPath can be reused by subclasses with their own
	    // Paint.
	    drawRawPath(coordinates, closePath, canvas, p);
    }

    /**
     * Needs at least one x,y pair, since an empty array throws at coordinates[0]. The first pair
     * starts the path, each later pair adds a straight segment, and closePath adds a final segment
     * back to the first point.
     */
    protected void drawRawPath(int[] coordinates, boolean closePath, Canvas canvas, Paint p) {
        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();

    	Path path = new Path();
    	path.moveTo(realX(coordinates[0], coordinates[1], viewWidth, viewHeight), realY(coordinates[0], coordinates[1], viewWidth, viewHeight));
        for (int i = 2; i < coordinates.length; i += 2) {
            path.lineTo(realX(coordinates[i], coordinates[i+1], viewWidth, viewHeight), realY(coordinates[i], coordinates[i+1], viewWidth, viewHeight));
        }
        if (closePath) {
            path.lineTo(realX(coordinates[0], coordinates[1], viewWidth, viewHeight), realY(coordinates[0], coordinates[1], viewWidth, viewHeight));
        }

    	canvas.drawPath(path, p);
    }

    public void drawRectangle(int x0, int y0, int x1, int y1,
                              int width, int color, boolean fill, Canvas canvas) {
        Paint p = new Paint();
        if (fill) {
            // From FROYO on, FILL_AND_STROKE also grows the filled shape by the stroke width;
            // older versions fill only.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                p.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                p.setStyle(Paint.Style.FILL);
            }
        } else {
            p.setStyle(Paint.Style.STROKE);
        }
        p.setColor(color);
    	p.setStrokeWidth(width);

        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();

        // Each corner is mapped on its own, so a mapping that swapped axes would still give a
        // valid rectangle.
        canvas.drawRect(realX(x0, y0, viewWidth, viewHeight),
                        realY(x0, y0, viewWidth, viewHeight),
                        realX(x1, y1, viewWidth, viewHeight),
                        realY(x1, y1, viewWidth, viewHeight), p);
    }

    public int[] drawText(String text, int x, int y, boolean centerText,
                          int fontSize, int rotation, int color, boolean antiAlias, Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setTextSize(fontSize);
        p.setAntiAlias(antiAlias);

        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();

        int x0 = realX(x, y, viewWidth, viewHeight);
        int y0 = realY(x, y, viewWidth, viewHeight);
        canvas.save();
        // Android rotates clockwise for positive degrees, so negating makes a positive rotation
        // turn the text counterclockwise about the mapped anchor.
        canvas.rotate(-rotation, x0, y0);

        Rect textBoundsRect = new Rect();
        // Bounds are measured before centering; their width and height are what the caller gets
        // back.
        p.getTextBounds(text, 0, text.length(), textBoundsRect);
        int[] textSize = { textBoundsRect.width(), textBoundsRect.height() };

        // drawText places the baseline at y0, so centering moves left by half the width and down
        // by half the height: bounds 80x20 anchored at (100,50) draw from (60,60).
        if (centerText) {
            x0 -= textSize[0]/2;
            y0 += textSize[1]/2;
        }
        canvas.drawText(text, x0, y0, p);
        canvas.restore();

        return textSize;
    }

    public int getColor(float r, float g, float b, float alpha) {
        // Components in 0..1 are scaled to 0..255 by truncation, so 0.5 becomes 127 rather than
        // 128.
        return Color.argb((int) (alpha*255), (int) (r*255), (int) (g*255), (int) (b*255));
    }

    public boolean isCameraInitialized() {
        return mCameraInitialized;
    }

    /**
     * Only stored here; nothing in this class acts on the flag besides the getter.
     */
    public void setCameraInitialized(boolean initialized) {
        mCameraInitialized = initialized;
    }

    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    public void setCameraRunning(boolean cameraRunning) {
        this.mCameraRunning = cameraRunning;
    }

    /**
     * Draws nothing itself; subclasses override this to paint with the helpers above.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
