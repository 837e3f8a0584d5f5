package com.belberen.utils;

/**
 * Container for files and images
 */
public class ImageFile {

	/**
	 * No constructor sets these fields, so both start null.
	 */
	public String fileName;
	public byte [] imageBytes;
}
