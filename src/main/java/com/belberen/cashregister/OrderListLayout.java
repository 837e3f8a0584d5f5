/*
 * Order summary panel: a ListView of cart items above rows for subtotal, total, tip, cashback,
 * fees, discounts, promotion, customer discount and taxes. As the Order's listener, onOrderChanged
 * puts a fresh adapter over the order's item list, and refreshLabels rewrites every summary row,
 * hides optional rows whose amount is not positive, and sends the total to the connected displays.
 * onFinishInflate binds all child views and measures the quantity header, whose width item rows
 * use for alignment. setFragmentListener must be called before refreshLabels or any item tap,
 * because both use the listener. setChangeDue swaps the total display for the change due, on the
 * main thread.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.cashregister.peripheral.Promotion;
import com.belberen.cashregister.peripheral.RegisterCallbacks;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CartItem;
import com.belberen.utils.PosUtils;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Order;
import com.belberen.utils.Session;
import com.belberen.utils.TaxLine;

import java.util.ArrayList;
import java.util.Map;

public class OrderListLayout extends LinearLayout implements Order.OrderListener {

	private Context context;
	private OrderAdapter adapter;
	private Resources resources;
	private ListView orderList;
	/**
	 * Null until the first onOrderChanged; refreshLabels and the adapter read it without checking.
	 */
	private Order order;
	/**
	 * Stays 0 until the quantity header has been laid out, so rows inflated before then get a
	 * zero-width quantity column.
	 */
	private int qtyWidth;
	private BrandedTextView numberOfItems;
	private BrandedTextView numberOfItemsLabel;
	private CurrencyEditText orderSubtotal;
	private CurrencyEditText total;
	private View totalLine;
	private View tipLine;
	private CurrencyEditText tipTotal;
	private View cashbackLine;
	private CurrencyEditText cashbackTotal;
	private CurrencyEditText swipeFeeTotal;
	private BrandedTextView swipeFeeLabel;
	private View swipeFeeLine;
	private View customerDiscountLine;
	private CurrencyEditText customerDiscount;
	private View discountLine;
	private CurrencyEditText discountPromoTotal;
	private BrandedTextView orderTotalLabel;
	private CurrencyEditText orderTotal;
	private RegisterCallbacks fragmentListener;
	private BrandedTextView changeDue;
	private LinearLayout taxHolder;
	private LinearLayout promotionLine;
	private TextView promotionTitle;
	private CurrencyEditText promotionTotal;
	
	public OrderListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Rebuilt from scratch on each refresh, one inflated row per adjustment entry: the key is
	 * formatted as the title and the entry's tax amount is the value. Rows appear in the map's
	 * iteration order.
	 */
	private void updateTaxLines() {
		taxHolder.removeAllViews();
		for (Map.Entry<String, TaxLine> tax : order.getAdjustments().entrySet()) {
			View taxView = LayoutInflater.from(context).inflate(R.layout.order_tax_line, taxHolder, false);
			TextView taxTitle = (TextView) taxView.findViewById(R.id.orderTaxTitle);
			taxTitle.setText(TaxLine.formatTaxLabel(tax.getKey()));
			CurrencyEditText taxValue = (CurrencyEditText) taxView.findViewById(R.id.orderTax);
			taxValue.setValue(tax.getValue().getTaxAmount());
			taxHolder.addView(taxView);
		}
	}
	
	/**
	 * Each display gets the message only if it is ready: the primary peripheral as a text event,
	 * and the swiper as two lines joined by a newline unless the listener reports discount mode.
	 */
	private void logMessage(String message, String logString) {
		if (DeviceManager.isPrimaryReady())
			DeviceManager.getPrimaryPeripheral().onTextEvent(message, logString);
		if (!fragmentListener.inDiscountMode() && DeviceManager.isSwiperReady())
			DeviceManager.getSwiperPeripheral().setAddress(message + "\n" + logString);
	}

	@Override
	public void onOrderChanged(Order order, boolean isNewOrder) {
		// The adapter wraps the order's own item list, so later changes to that list appear once
		// refreshLabels calls notifyDataSetChanged.
		this.order = order;
		adapter = new OrderAdapter();
		orderList.setAdapter(adapter);
	}

	@Override
	public void refreshLabels() {
		// Undoes the change-due view from setChangeDue, restoring the total and item-count rows.
		orderTotal.setVisibility(View.VISIBLE);
		orderTotalLabel.setVisibility(View.VISIBLE);
		numberOfItems.setVisibility(View.VISIBLE);
		numberOfItemsLabel.setVisibility(View.VISIBLE);
		changeDue.setVisibility(View.GONE);
		if (adapter != null)
			adapter.notifyDataSetChanged();
		String numberOfItemsCounted;
		// Counts below 10000 appear as they are; larger ones appear in thousands, with "+" when
		// there is a remainder, so 12345 becomes "12K+" and 12000 becomes "12K".
		if (order.getItemCount() < 10000)
			numberOfItemsCounted = Integer.toString(order.getItemCount());
		else
			numberOfItemsCounted = (order.getItemCount() / 1000) + "K" + ((order.getItemCount() % 1000) > 0 ? "+" : "");
		numberOfItems.setText(numberOfItemsCounted);
		orderSubtotal.setValue(order.getSubtotal());
		// The separate total row appears only when adjustments make the total differ from the
		// subtotal.
		if (order.getSubtotal() != order.getTotal()) {
			total.setValue(order.getTotal());
			totalLine.setVisibility(View.VISIBLE);
		} else {
			totalLine.setVisibility(View.GONE);
		}
		if (order.getTip() > 0) {
			tipTotal.setValue(order.getTip());
			tipLine.setVisibility(View.VISIBLE);
		} else {
			tipLine.setVisibility(View.GONE);
		}
		if (order.getCashBack() > 0) {
			cashbackTotal.setValue(order.getCashBack());
			cashbackLine.setVisibility(View.VISIBLE);
		} else {
			cashbackLine.setVisibility(View.GONE);
		}
		// Surcharge and swipe fee are added together into one row, shown under the label read from
		// settings in onFinishInflate.
		long feeTotal = order.getSurcharge() + order.getSwipeFee();
		if (feeTotal > 0) {
			swipeFeeTotal.setValue(feeTotal);
			swipeFeeLine.setVisibility(View.VISIBLE);
		} else {
			swipeFeeLine.setVisibility(View.GONE);
		}
		orderTotal.setValue(order.getTotal());
		// A negative total is shown in red, and any other total in green.
		if (order.getTotal() < 0)
			orderTotal.setTextColor(ContextCompat.getColor(context, R.color.red));
		else
			orderTotal.setTextColor(ContextCompat.getColor(context, R.color.md_green_700));
		if (order.getSavings() > 0) {
			discountPromoTotal.setValue(order.getSavings());
			discountLine.setVisibility(View.VISIBLE);
		} else {
			discountLine.setVisibility(View.GONE);
		}
		Promotion promotion = order.getPromotion();
		if (promotion == null) {
			promotionLine.setVisibility(View.GONE);
		} else {
			promotionLine.setVisibility(View.VISIBLE);
			promotionTitle.setText(promotion.getName());
			// Promotion and customer discounts are shown negated as deductions, so a discount of
			// 500 is shown as -500.
			promotionTotal.setValue(-(promotion.getDiscount()));
		}
		if (order.getCustomer().getDiscount() > 0) {
			customerDiscountLine.setVisibility(View.VISIBLE);
			customerDiscount.setValue(-order.getCustomer().getDiscount());
		} else {
			customerDiscountLine.setVisibility(View.GONE);
		}
		updateTaxLines();
		// The formatted total with its currency symbol goes to the displays on every refresh, with
		// an empty log string.
		logMessage(resources.getString(R.string.Total_Colon) + " " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(order.getTotal()), "");
		if (order.getCurrentItem() != null) {
			// Scrolls the list to the current item's index in the order's item list.
			orderList.setSelection(order.getItems().indexOf(order.getCurrentItem()));
		}
	}

	@Override
	public void onClosed() { }
	
	@Override
    protected void onFinishInflate() {
      super.onFinishInflate();
      resources = getResources();
      context = getContext();
	  orderList = (ListView) findViewById(R.id.orderList);
	  orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// The tapped position indexes the order's item list, which is the list the adapter
			// shows, and that cart item goes to the listener for editing.
			fragmentListener.editLineItem(order.getItems().get(pos));
		}
	  });
	  numberOfItems = (BrandedTextView) findViewById(R.id.numberOfItems);
	  numberOfItemsLabel = (BrandedTextView) findViewById(R.id.numberOfItemsLabel);
	  orderSubtotal = (CurrencyEditText) findViewById(R.id.orderSubtotal);
	  total = (CurrencyEditText) findViewById(R.id.total);
	  totalLine = findViewById(R.id.totalLine);
	  tipLine = findViewById(R.id.tipLine);
	  tipTotal = (CurrencyEditText) findViewById(R.id.tipTotal);
	  cashbackLine = findViewById(R.id.cashbackLine);
	  cashbackTotal = (CurrencyEditText) findViewById(R.id.cashbackTotal);
	  swipeFeeTotal = (CurrencyEditText) findViewById(R.id.swipeFeeTotal);
	  swipeFeeLabel = (BrandedTextView) findViewById(R.id.swipeFeeLabel);
	  // The fee label is read from session settings once, at inflation.
	  swipeFeeLabel.setText(Session.getSetting(context, "SwipeFeeLabel"));
	  swipeFeeLine = findViewById(R.id.swipeFeeLine);
	  orderTotalLabel = (BrandedTextView) findViewById(R.id.orderTotalLabel);
	  orderTotal = (CurrencyEditText) findViewById(R.id.orderTotal);
	  changeDue = (BrandedTextView) findViewById(R.id.ChangeDue);
	  promotionLine = (LinearLayout) findViewById(R.id.orderPromotionLine);
	  promotionTitle = (TextView) findViewById(R.id.orderPromotionTitle);
	  promotionTotal = (CurrencyEditText) findViewById(R.id.orderPromotion);
	  customerDiscountLine = findViewById(R.id.orderCustomerDiscountLine);
	  customerDiscount = (CurrencyEditText) findViewById(R.id.orderCustomerDiscount);
	  discountLine = findViewById(R.id.orderDiscountLine);
	  discountPromoTotal = (CurrencyEditText) findViewById(R.id.orderDiscountPromoTotal);
	  taxHolder = (LinearLayout) findViewById(R.id.taxHolderLayout);
	  final TextView qtyLabel = (TextView) findViewById(R.id.qtyLabel);
	  // The listener updates qtyWidth on every layout pass, but rows that already exist keep the
	  // width they were given when created.
	  qtyLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		  @Override
		  public void onGlobalLayout() {
			  qtyWidth = qtyLabel.getWidth();
		  }
	  });
    }

	public void setChangeDue(final long amount) {
		// Posted to the main handler so callers on other threads can use it; the next
		// refreshLabels restores the normal total view.
		AppConfig.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String label = resources.getString(R.string.Change_due) + "  " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(amount);
				changeDue.setText(label);
				orderTotal.setVisibility(View.GONE);
				orderTotalLabel.setVisibility(View.GONE);
				numberOfItems.setVisibility(View.GONE);
				numberOfItemsLabel.setVisibility(View.GONE);
				changeDue.setVisibility(View.VISIBLE);
				logMessage(resources.getString(R.string.Change_Colon) + " " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(amount), "");
			}
		});
	}

	public void setFragmentListener(RegisterCallbacks fragmentListener) {
		this.fragmentListener = fragmentListener;
	}
	
	/**
	 * Passes resource 0 to the superclass because getView inflates its own row layout.
	 */
	private class OrderAdapter extends ArrayAdapter<CartItem> {
			
		public OrderAdapter() {
			super(context, 0, order.getItems());
		}
		
		/**
		 * Combo rows show the item's display line, while main rows show its display name.
		 */
		private void bindTitle(View view, CartItem cartItem) {
			BrandedTextView title = (BrandedTextView) view.findViewById(R.id.productTitle);
			title.setText(cartItem.getDisplayLine());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CartItem item = getItem(position);
			
			ItemViewHolder holder;
			View productLineItem = convertView;
			
			// On first inflation, the holder looks up the row's views, sets the quantity column to
			// qtyWidth and indents the discount and combo spacers by the same width so they line
			// up under the title. Recycled rows reuse the holder and keep their original widths.
			if(productLineItem == null) {
				productLineItem = LayoutInflater.from(context).inflate(R.layout.product_line_item, parent, false);
				holder = new ItemViewHolder();
				holder.lineRoot = productLineItem.findViewById(R.id.product_line_item);
				holder.titleView = (BrandedTextView) productLineItem.findViewById(R.id.productTitle);
				holder.qtyView = (BrandedTextView) productLineItem.findViewById(R.id.productQty);
				ViewGroup.LayoutParams params = holder.qtyView.getLayoutParams();
				params.width = qtyWidth;
				holder.qtyView.setLayoutParams(params);
				holder.subtotalView = (CurrencyEditText) productLineItem.findViewById(R.id.productSubtotal);
				holder.discountLine = (LinearLayout) productLineItem.findViewById(R.id.productDiscountLine);
				holder.discountView = (CurrencyEditText) productLineItem.findViewById(R.id.discountAmount);
				holder.comboLayout = (LinearLayout) productLineItem.findViewById(R.id.comboLayout);
				MarginLayoutParams marginParams = (MarginLayoutParams) productLineItem.findViewById(R.id.discountSpace).getLayoutParams();
				marginParams.setMargins(qtyWidth, 0, 0, 0);
				productLineItem.findViewById(R.id.discountSpace).setLayoutParams(marginParams);
				marginParams = (MarginLayoutParams) productLineItem.findViewById(R.id.comboSpace).getLayoutParams();
				marginParams.setMargins(qtyWidth, 0, 0, 0);
				productLineItem.findViewById(R.id.comboSpace).setLayoutParams(marginParams);
				
				productLineItem.setTag(holder);
			} else {
				holder = (ItemViewHolder) productLineItem.getTag();
			}
			
			holder.titleView.setText(item.getDisplayName());
			
			String qtyString = Integer.toString(item.getQuantity());
			holder.qtyView.setText(qtyString);
			holder.subtotalView.setValue(item.getGrossAmount());
			
			if(item.getDiscountTotal() > 0) {
				// The line discount is shown negated, so 250 off is shown as -250.
				holder.discountView.setValue((-1) * item.getDiscountTotal());
				holder.discountLine.setVisibility(View.VISIBLE);
			}else{
				holder.discountLine.setVisibility(View.GONE);
			}

			if (item.hasCombo()) {
				holder.comboLayout.setVisibility(View.VISIBLE);
				ArrayList<CartItem> list = item.getComboItems();
				// childCount is taken before the loop, so rows added inside it do not move the
				// bound. With 2 existing rows and 3 combo items, rows 0 and 1 are rebound and a
				// third is inflated; with 1 item, row 1 is hidden.
				int childCount = holder.comboLayout.getChildCount();

				// Reuse existing combo rows, add missing ones and hide the extras
				for (int i = 0; i < childCount || i < list.size(); i++) {
					if (i < list.size()) {
						if (i >= childCount) {
							View comboItem = LayoutInflater.from(context).inflate(R.layout.combo_product_line_item,
									holder.comboLayout, false);
							bindTitle(comboItem, list.get(i));
							holder.comboLayout.addView(comboItem);
						} else {
							bindTitle(holder.comboLayout.getChildAt(i), list.get(i));
							holder.comboLayout.getChildAt(i).setVisibility(View.VISIBLE);
						}
					} else if (holder.comboLayout.getChildAt(i) != null) {
						holder.comboLayout.getChildAt(i).setVisibility(View.GONE);;
					}
				}
			} else {
				holder.comboLayout.setVisibility(View.GONE);
			}

			// The current item is found with equals and highlighted, and every other row's
			// background is reset because recycled rows may still carry the highlight.
			if(item.equals(order.getCurrentItem())){
				holder.lineRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.line_item_highlight));
			} else {
				holder.lineRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
			}
			
			return productLineItem;
		}
				
	}
	
	/**
	 * Stored as the tag of each item row, so a recycled row gets its views back without new
	 * lookups.
	 */
	private class ItemViewHolder {
		private View lineRoot;
		private BrandedTextView titleView;
		private BrandedTextView qtyView;
		private CurrencyEditText subtotalView;
		private LinearLayout comboLayout;
		private CurrencyEditText discountView;
		private LinearLayout discountLine;
	}
}
