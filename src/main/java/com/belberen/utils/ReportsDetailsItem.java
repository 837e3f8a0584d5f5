/*
 * Holds a report detail row laid out as a relative layout, with text views in its corners plus a
 * second top-left view. The constructor keeps the context; the five text views and the resources
 * are looked up only after inflation finishes, so they stay null before that.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberen.cashregister.R;

/**
 * Report detail row holding text views in its top and bottom, left and right corners.
 */
public class ReportsDetailsItem extends RelativeLayout {
	private Context context;
    private TextView topLeftView;
    private TextView topLeft2View;
    private TextView bottomLeftView;
    private TextView topRightView;
    private TextView bottomRightView;
    private Resources resources;

	public ReportsDetailsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		resources = getResources();
		// Each id must exist in the row's layout, or its field stays null.
		topLeftView = (TextView)findViewById(R.id.detailsitem_topLeft);
		topLeft2View = (TextView)findViewById(R.id.detailsitem_topLeft_2);
		bottomLeftView = (TextView)findViewById(R.id.detailsitem_bottomLeft);
		topRightView = (TextView)findViewById(R.id.detailsitem_topRight);
		bottomRightView = (TextView)findViewById(R.id.detailsitem_bottomRight);
	}
	
}
