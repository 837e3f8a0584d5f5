/*
 * Holds one rectangular overlay button: bounds, text, font size, and a current and a target colour
 * for both text and background. Each fadeColors() call moves the current colours halfway toward
 * the targets, and render() draws with the current colours through a ScanditSDKView, so a caller
 * repeats both until fadeColors() returns false. fadeOut() retargets both colours to alpha 0, and
 * render() skips drawing once both current alphas reach zero. Text is centred in the button,
 * either on one line or wrapped by an estimated character count.
 */
package com.zenberix.scanditsdk.deprecated.gui.standard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.Log;

import com.zenberix.scanditsdk.deprecated.gui.ScanditSDKView;

import java.util.ArrayList;

public class ScanditSDKButton {
	
	private String mContent;
	/**
	 * Current colours are what render() draws; the target colours are where fadeColors() moves
	 * them.
	 */
	private int mCurrentBackgroundColor;
	private int mCurrentContentColor;
	private int mFontSize;
	private int mTargetBackgroundColor;
	private int mTargetContentColor;
	private boolean mWrap;
	private int mHeight;
	private int mWidth;
	private int mX;
	private int mY;
	
	public ScanditSDKButton(int x, int y, int width, int height, String content, int fontSize, boolean wrap) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mContent = content;
		mFontSize = fontSize;
		mWrap = wrap;
		// Starts invisible and fades in to opaque white text on black at alpha 150.
		mTargetContentColor = Color.argb(255, 255, 255, 255);
		mTargetBackgroundColor = Color.argb(150, 0, 0, 0);
		mCurrentContentColor = Color.argb(0, 255, 255, 255);
		mCurrentBackgroundColor = Color.argb(0, 0, 0, 0);
	}
	
	/**
	 * Each channel moves by half the remaining difference, truncated toward zero, and snaps to the
	 * target once all four channels are within 1. Example, alpha 0 to 255: 127, 191, 223, 239,
	 * 247, 251, 253, 254, then 255 on the ninth call. Returns true if either colour changed.
	 */
	public boolean fadeColors() {
		boolean changed = false;
		if (mTargetContentColor != mCurrentContentColor) {
			int r_diff = Color.red(mTargetContentColor) - Color.red(mCurrentContentColor);
			int g_diff = Color.green(mTargetContentColor) - Color.green(mCurrentContentColor);
			int b_diff = Color.blue(mTargetContentColor) - Color.blue(mCurrentContentColor);
			int a_diff = Color.alpha(mTargetContentColor) - Color.alpha(mCurrentContentColor);
			if (Math.abs(r_diff) <= 1 && Math.abs(g_diff) <= 1 &&
					Math.abs(b_diff) <= 1 && Math.abs(a_diff) <= 1) {
				mCurrentContentColor = mTargetContentColor;
			} else {
				mCurrentContentColor = Color.argb(Color.alpha(mCurrentContentColor) + a_diff / 2,
						Color.red(mCurrentContentColor) + r_diff / 2,
						Color.green(mCurrentContentColor) + g_diff / 2,
						Color.blue(mCurrentContentColor) + b_diff / 2);
			}
			changed = true;
		}
		if (mTargetBackgroundColor != mCurrentBackgroundColor) {
			int r_diff = Color.red(mTargetBackgroundColor) - Color.red(mCurrentBackgroundColor);
			int g_diff = Color.green(mTargetBackgroundColor) - Color.green(mCurrentBackgroundColor);
			int b_diff = Color.blue(mTargetBackgroundColor) - Color.blue(mCurrentBackgroundColor);
			int a_diff = Color.alpha(mTargetBackgroundColor) - Color.alpha(mCurrentBackgroundColor);
			if (Math.abs(r_diff) <= 1 && Math.abs(g_diff) <= 1 &&
					Math.abs(b_diff) <= 1 && Math.abs(a_diff) <= 1) {
				mCurrentBackgroundColor = mTargetBackgroundColor;
			} else {
				mCurrentBackgroundColor = Color.argb(Color.alpha(mCurrentBackgroundColor) + a_diff / 2,
						Color.red(mCurrentBackgroundColor) + r_diff / 2,
						Color.green(mCurrentBackgroundColor) + g_diff / 2,
						Color.blue(mCurrentBackgroundColor) + b_diff / 2);
			}
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Keeps the target red, green and blue, so only alpha fades toward 0.
	 */
	public void fadeOut() {
		mTargetContentColor = Color.argb(0, Color.red(mTargetContentColor),
				Color.green(mTargetContentColor), Color.blue(mTargetContentColor));
		mTargetBackgroundColor = Color.argb(0, Color.red(mTargetBackgroundColor),
				Color.green(mTargetBackgroundColor), Color.blue(mTargetBackgroundColor));
	}
	
	public String getContent() {
		return mContent;
	}
	
	public int getCurrentBackgroundColor() {
		return mCurrentBackgroundColor;
	}

	public int getCurrentContentColor() {
		return mCurrentContentColor;
	}

	public int getFontSize() {
		return mFontSize;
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
	 * Half-open: the left and top edges count as inside, the right and bottom edges do not.
	 */
	public boolean isWithin(int x, int y) {
		return x >= mX && x < mX + mWidth && y >= mY && y < mY + mHeight;
	}

	public void render(Canvas canvas, ScanditSDKView view) {
		if (Color.alpha(mCurrentBackgroundColor) == 0 &&
				Color.alpha(mCurrentContentColor) == 0) {
			// Don't draw if button fully transparent
			return;
		}
		// Draw background rectangle
		view.drawRectangle(mX, mY, mX + mWidth, mY + mHeight, 0, mCurrentBackgroundColor, true, canvas);
		
		// Write text
		if (mContent != null) {
			if (!mWrap) {
				// Aims at the button centre; drawText then offsets by half the text bounds.
				view.drawText(mContent, mX + mWidth / 2, mY + mHeight / 2, true, mFontSize, 0,
						mCurrentContentColor, true, canvas);
			} else {
				Paint p = new Paint();
				p.setStyle(Style.FILL);
				p.setTextSize(mFontSize);
				p.setAntiAlias(true);
				Rect box = new Rect();
				// Measures all but the last character; for one-character content the width is 0,
				// the division below gives infinity and the cast gives Integer.MAX_VALUE, so all
				// words stay on one line.
				p.getTextBounds(mContent, 0, Math.max(0, mContent.length() - 1), box);
				// Estimates characters per line with a 10% margin. Example: 40 characters
				// measuring 300 px on a 200 px button give 1.5 * 1.1 = 1.65 widths, so 40 / 1.65
				// truncates to 24 characters per line.
				double fraction_single_line = (double)box.width() / (double)mWidth;
				fraction_single_line = fraction_single_line * 1.1;
				int num_chars_per_line = (int)((double)(mContent.length()) / fraction_single_line);
				ArrayList<String> lines = new ArrayList<String>();
				// Splits on single spaces, so two spaces in a row yield an empty word.
				String[] words = mContent.split("[ ]");
				int i = 0;
				String line = "";
				while (i < words.length) {
					// A word longer than a full line is put on a line of its own
					if (line.length() > 0 && line.length() + words[i].length() + 1 > num_chars_per_line) {
						lines.add(line);
						// Logs each finished line with the next word's length and the limit.
						Log.e("ScanditSDK", "line: " + line + " " + words[i].length() + " " + num_chars_per_line);
						line = "";
						// Retries the same word on the now empty line, where the length test
						// cannot fire again.
						continue;
					}
					if (line == "") {
						line = line + words[i];
					} else {
						line = line + " " + words[i];
					}
					i += 1;
					// The last line is never flushed by the length test, so it is added here once
					// the final word is placed.
					if (i == words.length) {
						lines.add(line);
					}
				}
				// Line spacing is 1.3 times the measured text height.
				int line_height = (int)(box.height() * 1.3);
				// Uses integer division. Example: 3 lines of height 20 give spacing 26 and lines
				// at centre -26, 0 and +26; 2 lines sit at -26 and 0.
				int y = mY + mHeight / 2 - ((lines.size() / 2) * line_height);
				for (int j = 0; j < lines.size(); ++j) {
					line = lines.get(j);
					view.drawText(line, mX + mWidth / 2, y + j * line_height, true, mFontSize,
							0, mCurrentContentColor, true, canvas);
				}
			}
		}
	}

	public void setContent(String content) {
		mContent = content;
	}
	
	public void setCurrentBackgroundColor(int currentBackgroundColor) {
		mCurrentBackgroundColor = currentBackgroundColor;
	}

	public void setCurrentContentColor(int currentContentColor) {
		mCurrentContentColor = currentContentColor;
	}

	public void setFontSize(int fontSize) {
		mFontSize = fontSize;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setTargetBackgroundColor(int targetBackgroundColor) {
		mTargetBackgroundColor = targetBackgroundColor;
	}

	public void setTargetContentColor(int targetContentColor) {
		mTargetContentColor = targetContentColor;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setX(int x) {
		mX = x;
	}

	public void setY(int y) {
		mY = y;
	}
}
