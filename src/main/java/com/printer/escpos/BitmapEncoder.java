package com.printer.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyrilin.sdk.lib.api.core.util.RunLengthEncoder;

class BitmapEncoder {

	public static int maxDots = 28800;
	public static int threshold = 50;

	public static byte[] encode(Bitmap srcBmp, int widthPx, int heightPx, int offsetY, int threshold) {
		byte[] bmpBin = new byte[widthPx * heightPx / 8];
		// Each bit is 1 for a printed (dark) pixel and 0 for a white one
		int bmpBin_index = 0;
		byte oneByte = 0;
		int bitCount = 0; // = 0,..,7
		int gray;
		for (int dstY = offsetY; dstY < offsetY + heightPx; dstY++) {
			for (int dstX = 0; dstX < widthPx; dstX++) {
				if (dstX < srcBmp.getWidth()) {
					int color = srcBmp.getPixel(dstX, dstY);
					if (Color.alpha(color) < 200)
						gray = 255; // transparent -> white (not printed)
					else
						gray = (int) ((double) (Color.red(color) + Color.green(color) + Color.blue(color)) * 0.33);
				} else
					gray = 255; // otherwise white (not printed)

				if (gray < threshold * 255 / 100) // under the threshold ->
																	// print
					oneByte = (byte) (oneByte << 1 | 1);
				else
					// equal or over the threshold -> no print
					oneByte = (byte) (oneByte << 1 & 0xFE);
				bitCount++;
				if (bitCount == 8) {
					bmpBin[bmpBin_index++] = oneByte;
					bitCount = 0;
				}
			}
		}
		
		RunLengthEncoder rle = new RunLengthEncoder();
		byte[] rleData = null;
		try {
			rleData = rle.encode(bmpBin, 5);
		} catch (Exception e) {
			return rleData;
		}

		// three-byte header followed by the height, low byte first
		rleData[0] = (byte) 0x1B;
		rleData[1] = (byte) 0x2A;
		rleData[2] = (byte) 0xE1;

		rleData[3] = (byte) ((heightPx) & 0xFF);
		rleData[4] = (byte) (((heightPx) >> 8) & 0xFF);

		return rleData;
	}
}
