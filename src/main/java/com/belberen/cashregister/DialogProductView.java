/*
 * Compound view that shows a product's icon next to its title. Every constructor inflates the same
 * layout through initViews, and setProduct picks between the loaded icon and a text placeholder
 * showing the title.
 */
package com.belberen.cashregister;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belberen.cashregister.peripheral.RegisterUtils;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CartItem;

/**
 * Displays an icon (or simple text label) and product title. 
 * 
 * Based on the specified product, an icon will be loaded and 
 * displayed. If no icon is available, a simple text 
 * placeholder will be displayed.
 */
public class DialogProductView extends RelativeLayout {

	private ImageView iconView;
	private BrandedTextView defaultIconView;
	private BrandedTextView titleView;

	public DialogProductView(Context context) {
		super(context);
		initViews();
	}

	public DialogProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public DialogProductView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	@TargetApi(21)
	public DialogProductView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initViews();
	}
	
	private void initViews() {
		// Inflated without attaching and then added, so the layout's root becomes the single child
		// of this RelativeLayout.
		View root = LayoutInflater.from(getContext()).
				inflate(R.layout.dialog_product_view, this, false);
		
		iconView = (ImageView) root.findViewById(R.id.productIcon);
		defaultIconView = (BrandedTextView) root.findViewById(R.id.defaultIcon);
		titleView = (BrandedTextView) root.findViewById(R.id.productTitle);
		addView(root);
	}

	public void setProduct(CartItem product) {
		String title = product.getTitle();
		
		// A null result means no icon exists for this product reference.
		BitmapDrawable icon = RegisterUtils.loadProductIcon(getContext(), product.getReference());
		
		if (icon == null) {
			// INVISIBLE rather than GONE keeps both views' space in the layout, so the title does
			// not move when an icon is swapped for the placeholder.
			defaultIconView.setVisibility(VISIBLE);
			defaultIconView.setText(title);
			iconView.setVisibility(INVISIBLE);
		} else {
			defaultIconView.setVisibility(INVISIBLE);
			iconView.setVisibility(VISIBLE);
			iconView.setImageDrawable(icon);
		}
		
		titleView.setText(title);
	}

}
