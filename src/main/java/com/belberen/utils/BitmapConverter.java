package com.belberen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.belberen.deviceutils.DeviceManager;

/**
 * Produces 1-bit BMP data: a 62-byte header (file header, info header, two-colour palette)
 * followed by bottom-up rows of packed pixels.
 */
public class BitmapConverter {

    /**
     * Only pure black (red, green and blue all 0) gives byteEmpty; every other colour gives
     * byteColor. Alpha is ignored.
     */
    public static byte toMonoByte(int color, boolean reverse) {
        int byteColor = 255;
        int byteEmpty = 0;
        if(reverse) {
            byteColor = 0;
            byteEmpty = 255;
        }
        return (byte)(Color.red(color) + Color.green(color) + Color.blue(color) > 0 ? byteColor : byteEmpty);
    }

    /**
     * BMP rows must be a multiple of 4 bytes. For example, width 33 needs 5 bytes, which is padded
     * to 8.
     */
    public static int rowPaddedBytes(int width) {
        int fullBytes = width / 8;
        int rowBytes = fullBytes + (width % 8 > 0 ? 1 : 0);
        if ((rowBytes % 4) > 0) {
            rowBytes += 4 - (rowBytes % 4);
        }
        return rowBytes;
    }

    /**
     * 0x3E is the 62-byte offset to the pixel data, and 0x28 is the 40-byte info header size. The
     * fourth argument fills the image-size field; encodeBitmap passes the whole pixel data size.
     */
    public static byte[] buildBmpHeader(int fileSize, int width, int height, int rowBytes) {
        byte[] bFileSize = intToLeBytes(fileSize);
        byte[] bWidth = intToLeBytes(width);
        byte[] bHeight = intToLeBytes(height);
        byte[] bRowBytes = intToLeBytes(rowBytes);
        return new byte[]{
                0x42,
                0x4D,
                bFileSize[0],
                bFileSize[1],
                bFileSize[2],
                bFileSize[3],
                0x00,
                0x00,
                0x00,
                0x00,
                0x3E,
                0x00,
                0x00,
                0x00,
                0x28,
                0x00,
                0x00,
                0x00,
                bWidth[0],
                bWidth[1],
                bWidth[2],
                bWidth[3],
                bHeight[0],
                bHeight[1],
                bHeight[2],
                bHeight[3],
                0x01,
                0x00,
                0x01,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                bRowBytes[0],
                bRowBytes[1],
                bRowBytes[2],
                bRowBytes[3],
                0x00,0x00,0x00,0x00,   // Horizontal resolution
                0x00,0x00,0x00,0x00,   // Vertical resolution
                0x00,0x00,0x00,0x00, // Colors in palette
                0x00,0x00,0x00,0x00, // Important colors
                0x00,0x00,0x00,0x00, // Black
                (byte)0xFF,(byte)0xFF,(byte)0xFF,0x00  // White
        };
    }

    /**
     * Convert an image to BMP format 
     * @param bitmap image to convert
     * @return byte array of bitmap data
     */
    public static byte[] toBmp(Bitmap bitmap){
    	// The left margin comes from the primary peripheral, or is 0 when there is none.
    	return BitmapConverter.encodeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(),
    	        DeviceManager.getPrimaryPeripheral() != null ? DeviceManager.getPrimaryPeripheral().getPrinterStatus(bitmap.getWidth()) : 0, false);
    }

    public static byte[] encodeBitmap(Bitmap bitmap, int left_margin, boolean reverse) {
      return encodeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), left_margin, reverse);
    }
    
    /**
     * bitmap_width and bitmap_height must not exceed the bitmap's own size, because getPixel is
     * called across that whole range.
     */
    public static byte[] encodeBitmap(Bitmap bitmap, int bitmap_width, int bitmap_height, int left_margin, boolean reverse) {
      int app_width = bitmap_width + left_margin;
      // Only one pixel is added, so the width can still be uneven. For example, width 100 with
      // margin 0 becomes 101, and packRows fills the rest of the last byte.
      if ((app_width % 8) != 0) { // If bitmap_width plus left_margin doesn't divide neatly by eight, add one more pixel of margin.
        left_margin = left_margin + 1;
      }
      bitmap_width = bitmap_width + left_margin;
      int rowBytes = rowPaddedBytes(bitmap_width);
      int imageSize = rowBytes*bitmap_height;
	  int dataLen = imageSize+62;
	  byte[] output = new byte[dataLen];
	  byte[] bmp = buildBmpHeader(dataLen, bitmap_width, bitmap_height, imageSize);
	  System.arraycopy(bmp, 0, output, 0, 62);
	  int j = 62;
    // BMP rows are stored bottom-up
    for (int i = bitmap_height - 1; i > -1; i--) {
      // Holds only the image pixels; the margin bits are added by packRows.
      byte[] row_data = new byte[bitmap_width - left_margin];
      for (int z = 0; z < row_data.length; z++) {
        int color = bitmap.getPixel(z,i);
        row_data[z] = toMonoByte(color, reverse);
      }
      byte[] packed_row = packRows(row_data, bitmap_width, rowBytes);
      System.arraycopy(packed_row, 0, output, j, rowBytes);
      j = j+rowBytes;
    }
      return output;
    }

    /**
	 * @param image image data as a byte array
	 * @return image converted to BMP format, or null if it could not be decoded
	 */
	public static byte[] convertImage(byte[] image){
		return convertImage(image, false);
	}

  /**
   * Emits rowWidth minus data.length leading one-bits (the margin), then the data, then ones up to
   * bytes_per_row × 8. For example, rowWidth 101 with 100 data bytes puts 1 leading one-bit before
   * the data.
   */
  public static byte[] packRows(byte[] data, int rowWidth, int bytes_per_row){
	  byte[] packed_row = new byte[bytes_per_row];
	  int empty_bits = rowWidth - data.length;
    // The first empty_bits bits and every bit past the end of the data are filled with ones.
	  int current_empty_bits = 0;
	  int j = 0;
	  for(int i = 0; i < bytes_per_row; i++){
	      byte[] row = new byte[8];
	      for(int x = 0; x < 8;){
		      // Only fill up 8 bits at a time for our byte
	    		  if(current_empty_bits < empty_bits || j >= data.length){
	    			  current_empty_bits = current_empty_bits+1;
	    			  row[x] = (byte) 0xFF;
	    			  x = x+1;
	    	  		} else {
	    	  			row[x] = data[j];
        x = x+1;
        j = j+1;
	    	  		}
	      	}
	      packed_row[i] = packByte(row);
	      }

		return packed_row;
	  }

    /**
       * Convert an image to BMP format
	 * @param inputImage image to convert
	 * @param reverse invert black and white
	 * @return byte array of bitmap data, or null if the image could not be decoded
     */
    public static byte[] convertImage(byte[] inputImage, boolean reverse) {
  		// Create Bitmap
  		Bitmap bitmap = BitmapFactory.decodeByteArray(inputImage, 0, inputImage.length);
  		return bitmap == null ? null
  		        : encodeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(),
  		        DeviceManager.getPrimaryPeripheral() != null ? DeviceManager.getPrimaryPeripheral().getPrinterStatus(bitmap.getWidth()) : 0, reverse);
    }

	/*
	 * This function takes eight bytes of data and processes them to fill out the bits of one byte.
	 */
	public static byte packByte(byte[] row){
	  // Inputs are 0x00 or 0xFF, so each one sets or clears a whole bit. row[0] is the leftmost
	  // pixel, in the high bit.
	  return (byte) (row[0]&0x80 | row[1]&0x40 | row[2]&0x20 | row[3]&0x10 | row[4]&0x8 | row[5]&0x4 | row[6]&0x2 | row[7]&0x1);
	  }

    /**
     * Converts an integer to a byte array encoded in little-endian format 
     * @param val integer to convert
     * @return converted byte array
     */
    public static byte[] intToLeBytes(int val) {
        // For example, 0x12345678 becomes 78 56 34 12.
        return new byte[] {
                (byte)(val & 0xFF),
                (byte)((val >> 8) & 0xFF),
                (byte)((val >> 16) & 0xFF),
                (byte)((val >> 24) & 0xFF),
        };
    }
}
