/*
 * Label plus icon and optional overlay drawable for a list row, ordered by label text.
 */
package com.belberen.utils;

import android.graphics.drawable.Drawable;

public class IconItem implements Comparable{
	private Drawable icon;
	private Drawable iconOverlay;
	private String text = "";
	private boolean enabled = true;

	public IconItem(String text, Drawable icon) {
		this(text, icon, null);
	}

	public IconItem(String text, Drawable icon, Drawable iconOverlay) {
		this.icon = icon;
		this.iconOverlay = iconOverlay;
		this.text = text;
	}
	
	/**
	 * Case-sensitive String.compareTo on the labels, so "Zed" sorts before "apple"; a null label
	 * on this item throws IllegalArgumentException.
	 */
	public int compareItem(IconItem item)
	{
		if (this.text != null)
			return this.text.compareTo(item.getText());
		else
			throw new IllegalArgumentException();
	}
	
	public String getText() { return text; }
	public Drawable getIcon() { return icon; }
	public Drawable getIconOverlay() { return iconOverlay; }

	@Override
	public int compareTo(Object another) {
		// Any argument that is not an IconItem throws ClassCastException.
		return compareItem((IconItem) another);
	}
}
