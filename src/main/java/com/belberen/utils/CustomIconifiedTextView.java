/*
 * Wraps an inflated list row whose child views hold an icon, an overlay icon and a title.
 * Selecting the row recolors the title and presses the icon. The child views are looked up once
 * inflation finishes, so the getter and setters work only after that point. The selected and
 * unselected colors come from color resources read in the constructor.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberen.cashregister.R;

/**
 * List item with an icon, an optional icon overlay and a title whose colors follow the selection state.
 */
public class CustomIconifiedTextView extends LinearLayout {
	/**
	 * These are fallback colors; the constructor replaces both with the foreground and secondary
	 * foreground color resources.
	 */
	private int selectedColor = Color.WHITE;
	private int unselectedColor = Color.parseColor("#FF1E456C");
	
	private TextView titleView;
	private ImageView iconView;
	private ImageView iconOverlayView;
	
	public CustomIconifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources res = context.getResources();
		selectedColor = res.getColor(R.color.foreground_color);
		unselectedColor = res.getColor(R.color.secondary_foreground_color);
	}
	
	public String getText() {
		return this.titleView.getText().toString();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// These ids must exist in the inflated layout; until this runs, the three view fields stay
		// null.
		iconView = (ImageView) findViewById(R.id.listitem_icon);
		iconOverlayView = (ImageView) findViewById(R.id.listitem_icon_overlay);
		titleView = (TextView) findViewById(R.id.listitem_text);
	}
	
	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
	}
	
	/**
	 * Shows the overlay icon; a null drawable leaves the overlay unchanged.
	 */
	public void setIconOverlay(Drawable iconOverlay) {
		if (iconOverlay != null) {
			iconOverlayView.setImageDrawable(iconOverlay);
			iconOverlayView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		// Instead of the view's own selected state, this sets the title color and the icon's
		// pressed state; deselecting restores the secondary color and an unpressed icon.
		if (selected) {
			this.titleView.setTextColor(this.selectedColor);
			this.iconView.setPressed(true);
		} else {
			this.titleView.setTextColor(this.unselectedColor);
			this.iconView.setPressed(false);
		}
	}
	
	public void setText(String text) {
		titleView.setText(text);
	}
	
	public void setTextColor(int color) {
		titleView.setTextColor(color);
	}
}
