/*
 * Stores, uploads and renders captured signatures held as text lists of line segments. A signature
 * string can be saved to and read from a .dat file under a CA folder on external storage, or
 * posted to the payment host. For printing, renderSignatureForDevice parses the segments with
 * parsePoints and draws them in white over a half-transparent black rectangle on a 400 by 214
 * bitmap. It then encodes that bitmap in the form the named device takes, filling dimensions where
 * the format needs them.
 */
package com.belberen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SignatureUtils {
	private static String logTag = "SignatureUtils";

	/**
	 * One stroke of the signature, from start point to end point, in the coordinates of the parsed
	 * string before the 1.7 render scale is applied.
	 */
	public static class LineSegment {
		public int startX;
		public int startY;
		public int endX;
		public int endY;
	}

	public static String postSignatureImage(Context ctx, String transactionReferenceNum,
			String data) {
		String post = "/paymentsmanager/Signature/SignatureCapture.asp?";
		String query = "ReferenceNumber=" + transactionReferenceNum;
		query += "&Image=" + data;
		// The host comes from Session for this Context, and the image text is appended to the
		// query exactly as passed.
		String urlString = "https://" + Session.getHostName(ctx) + post + query;
		System.err.println(urlString);

		return PosUtils.postFormDefaultTimeout(ctx, urlString);
	}

	/**
	 * Writes the text to CA/<transactionNumber>.dat under external storage, creating the folder
	 * and file first and replacing any earlier contents. Any exception is printed and swallowed,
	 * so the caller gets no sign of failure.
	 */
	public static void saveSignatureFile(String transactionNumber, String data) {
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			File fileName = new File(path + File.separator + "CA", transactionNumber + ".dat");
			File folder = new File(path + File.separator + "CA");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			if (!fileName.exists()) {
				fileName.createNewFile();
			}
			OutputStream o = new FileOutputStream(fileName);
			try {
				o.write(data.getBytes());
				o.flush();
			} finally {
				o.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true in every case, whether or not the file existed or the delete succeeded.
	 */
	public static boolean deleteSignatureFile(String transNumber) {
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			File fileName = new File(path + File.separator + "CA", transNumber + ".dat");
			if (fileName.exists()) {
				fileName.delete();
			}
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Works the same way as deleteSignatureFile, but for the .bmp file of the same transaction.
	 */
	public static boolean deleteSignatureBitmap(String transNumber) {
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			File fileName = new File(path + File.separator + "CA", transNumber + ".bmp");
			if (fileName.exists()) {
				fileName.delete();
			}
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Returns the whole file as one string in the platform charset, or null when the file is
	 * missing, is empty or a read throws.
	 */
	public static String readSignatureFile(String transactionNumber) {
		String strLine = null;
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			File fileName = new File(path + File.separator + "CA", transactionNumber + ".dat");
			if (!fileName.exists()) {
				return strLine;
			}
			byte[] buffer;
			try (InputStream in = new FileInputStream(fileName)) {
				buffer = new byte[in.available()];
				in.read(buffer);
			}
			if (buffer != null && buffer.length != 0) {
				return new String(buffer);
			}
		} catch (Exception e) {
			return null;
		}
		return strLine;
	}

	/**
	 * Expects segments separated by "!", each holding four comma-separated integers, so
	 * "10,20,30,40!30,40,50,45" gives two segments. Pieces without exactly four fields are
	 * skipped, but a non-integer field makes Integer.parseInt throw and ends the parse. Null or
	 * empty input gives an empty list.
	 */
	public static ArrayList<LineSegment> parsePoints(String xmlSig) {
		ArrayList<LineSegment> segments = new ArrayList<LineSegment>();
		if (xmlSig != null && xmlSig.length() > 0) {
			String[] segmentString = xmlSig.split("!");
			for (String segmentStr : segmentString) {
				String[] pointsStr = segmentStr.split(",");

				if (pointsStr != null && pointsStr.length == 4) {
					LineSegment segment = new LineSegment();

					segment.startX = Integer.parseInt(pointsStr[0]);
					segment.startY = Integer.parseInt(pointsStr[1]);
					segment.endX = Integer.parseInt(pointsStr[2]);
					segment.endY = Integer.parseInt(pointsStr[3]);

					segments.add(segment);
				}
			}
		}
		return segments;
	}

	private static Paint createFillPaint() {
		int alpha = 128;
		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.argb(alpha, 0, 0, 0));
		fillPaint.setStyle(Paint.Style.FILL);
		return fillPaint;
	}

	/**
	 * A closed outline of the whole bitmap area starting at the origin, which is filled to give
	 * the signature its background.
	 */
	private static Path createRectPath(int width, int height) {
		Path rectPath = new Path();
		rectPath.moveTo(0, 0);
		rectPath.rLineTo(width, 0);
		rectPath.rLineTo(0, height);
		rectPath.rLineTo(-width, 0);
		rectPath.close();
		return rectPath;
	}

	/**
	 * Each segment starts its own subpath, so segments are never joined. Scaling about the origin
	 * multiplies every coordinate; for example, point (100,50) becomes (170,85) at 1.7.
	 */
	private static Path createStrokePath(ArrayList<LineSegment> segments,
			float scaleX, float scaleY) {
		// Create a path with all the line segments.
		Path strokePath = new Path();
		for (LineSegment segment : segments) {
			strokePath.moveTo(segment.startX, segment.startY);
			strokePath.lineTo(segment.endX, segment.endY);
		}

		// Scale the path as specified about the origin (0,0).
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, 0, 0);
		strokePath.transform(matrix);
		return strokePath;
	}

	private static Paint createStrokePaint() {
		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		return strokePaint;
	}

	/**
	 * Builds a same-size copy in which each color channel becomes 255 minus its value while alpha
	 * is kept, then returns it as PNG bytes. The white strokes turn black, and the black
	 * background turns white but keeps its partial transparency.
	 */
	public static byte[] invertBitmapToPng(Bitmap bitmap)
	{
		Bitmap invertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

		int invertedBitmapA;
		int invertedBitmapR;
		int invertedBitmapG;
		int invertedBitmapB;

		int sourcePixel;

		for(int y=0; y < bitmap.getHeight(); y++)
		{
			for(int x=0; x < bitmap.getWidth(); x++)
			{
				sourcePixel = bitmap.getPixel(x, y);

				invertedBitmapA = Color.alpha(sourcePixel);
				invertedBitmapR = 255 - Color.red(sourcePixel);
				invertedBitmapG = 255 - Color.green(sourcePixel);
				invertedBitmapB = 255 - Color.blue(sourcePixel);

				invertedBitmap.setPixel(x, y, Color.argb(invertedBitmapA, invertedBitmapR, invertedBitmapG, invertedBitmapB));
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		invertedBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, baos);
		byte[] bitmapdata = baos.toByteArray();

		return bitmapdata;
	}
	
	public static byte[] renderSignatureForDevice(String xmlSignature, String deviceName, Point dimensions) {
		// The raw canvas is 400 wide and (int)(400 * 0.53571427) = 214 high.
		float SIG_PAD_SIZE_CONV = 0.53571427f;
		int MAX_PIXEL_WIDTH = 400;
		
		int rawSignatureWidth = MAX_PIXEL_WIDTH;
		int rawSignatureHeight = (int)(MAX_PIXEL_WIDTH * SIG_PAD_SIZE_CONV);
		
		int sigPadWidth = 224;
		
		int widthScale = (int) (MAX_PIXEL_WIDTH / (float)sigPadWidth);
		int heightScale = (int) (rawSignatureHeight / (float)120);

		ArrayList<SignatureUtils.LineSegment> segments = SignatureUtils.parsePoints(xmlSignature);
		Paint fillPaint = SignatureUtils.createFillPaint();
		Paint strokePaint = SignatureUtils.createStrokePaint();
		Path rectPath = SignatureUtils.createRectPath(rawSignatureWidth, rawSignatureHeight);
		 
		// Coordinates are scaled by 1.7 on both axes. Points beyond about 235 in x or 125 in y
		// land outside the 400 by 214 bitmap and are not drawn.
		Path sigPath = SignatureUtils.createStrokePath(segments, 1.7f, 1.7f);

		Bitmap sigBitmap = Bitmap.createBitmap(rawSignatureWidth, rawSignatureHeight,
				Bitmap.Config.ARGB_8888);

		Canvas cireBitmapCanvas = new Canvas(sigBitmap);
		cireBitmapCanvas.drawPath(rectPath, fillPaint);
		cireBitmapCanvas.drawPath(sigPath, strokePaint);
		
		byte[] signatureBytes = null;

		// In some cases, we need to translate the image. In other case, we will leave it to the device.
		if (deviceName.equalsIgnoreCase("elotouch")){
			// For elotouch the bitmap is first shrunk to 266 by 142, then rotated by -90 degrees
			// and flipped vertically, which leaves an image 142 wide and 266 high.
			Bitmap sigBitmapRotatedAdjusted = Bitmap.createScaledBitmap(sigBitmap, (int)(rawSignatureWidth / 1.5f), (int)(rawSignatureHeight / 1.5f), true);
			Matrix m = new Matrix();
			m.postRotate(-90f);
			m.postScale(1f, -1f);
			sigBitmap = Bitmap.createBitmap(sigBitmapRotatedAdjusted, 0, 0, sigBitmapRotatedAdjusted.getWidth(), sigBitmapRotatedAdjusted.getHeight(), m, true);
		}
		
		if (deviceName.equalsIgnoreCase("ab320m") || deviceName.contains("itp") || deviceName.equalsIgnoreCase("elotouch")
				|| deviceName.equalsIgnoreCase("azt") || deviceName.equalsIgnoreCase("sunmi")) {
			if (deviceName.equalsIgnoreCase("azt")) {
				signatureBytes = BitmapConverter.encodeBitmap(sigBitmap, deviceName.equalsIgnoreCase("azt") ? 0 : 1, true);
			} else if (deviceName.equalsIgnoreCase("sunmi")) {
				signatureBytes = BitmapConverter.encodeBitmap(sigBitmap, 0, true);
			} else {
				signatureBytes = BitmapConverter.toBmp(sigBitmap);
			}
			
			// These encoders take no size from the caller, so dimensions is zeroed; elotouch
			// output then passes through convertImage a second time.
			dimensions.x = 0;
			dimensions.y = 0;

			if (deviceName.equalsIgnoreCase("elotouch")){
				signatureBytes = BitmapConverter.convertImage(signatureBytes, true);
			}

		} else if (deviceName.equalsIgnoreCase("woosim")) {
			signatureBytes = invertBitmapToPng(sigBitmap);
		} else {
			//By default, assume it's a raw image
			signatureBytes = PosUtils.bitmapToRasterLenient(sigBitmap);
			// dimensions.x is the byte count divided by the 214 rows, so 10700 bytes give 50, and
			// dimensions.y is the row count.
			dimensions.x = (int) (signatureBytes.length / rawSignatureHeight);
			dimensions.y = (int) rawSignatureHeight;
		}
		
		return signatureBytes;
	}
}
