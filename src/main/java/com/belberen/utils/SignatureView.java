package com.belberen.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature box: touch strokes are drawn and kept as segments "x1,y1,x2,y2" joined by "!", as SignatureUtils.parsePoints reads.
 */
public class SignatureView extends View {
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final StringBuilder points = new StringBuilder();
	private int lastX;
	private int lastY;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (x == lastX && y == lastY) {
				return true;
			}
			path.lineTo(x, y);
			if (points.length() > 0) {
				points.append('!');
			}
			points.append(lastX).append(',').append(lastY).append(',').append(x).append(',').append(y);
			break;
		default:
			return false;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	public String getImageString() {
		return points.toString();
	}

	public void clear() {
		path.reset();
		points.setLength(0);
		invalidate();
	}
}
