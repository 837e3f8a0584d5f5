/*
 * Lets the cashier choose a promotion from a filterable list, or enter a code ending in a newline,
 * and passes the chosen promotion to the host listener as a tender. The list is loaded from
 * AppConfig.getItems in onCreate. Each keystroke cancels the pending PromoSearchTask and schedules
 * a new one on the shared Timer, which filters the list on the main thread after 500 ms.
 * selectedPromotion is shared by the row-click handler, the apply button and the adapter, which
 * highlights the row equal to it.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.Promotion;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PayPointPrinter;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.PosUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PromotionFragment extends BaseFragment {

	/**
	 * Filled in onCreate, which runs before onCreateView, so the isEmpty check there always has a
	 * list; filterPromotions later either refills it or replaces it with a new list.
	 */
	private ArrayList<Promotion> promotions;    
	private EditText searchInput;
    private ListView listView;
	/**
	 * Starts as the current order's promotion and is replaced on each row tap; the adapter
	 * compares every row against it with equals.
	 */
	private Promotion selectedPromotion;
	/**
	 * Activity captured in onCreate; the adapter, inflater and toasts all depend on it being set
	 * first.
	 */
	private Context context3;
	private View noPromoView;

	/**
	 * One background thread runs every PromoSearchTask; onDestroy cancels it, and after that it
	 * cannot schedule again.
	 */
	Timer timer = new Timer();
	/**
	 * The most recently scheduled search, kept so the next keystroke can cancel it and only the
	 * last query runs.
	 */
	private PromoSearchTask searchTask;

	public static PromotionFragment newInstance() {
		PromotionFragment fragment = new PromotionFragment();
		return fragment;
	}

	public Promotion getSelectedPromotion() {
		return selectedPromotion;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_promotion, container, false);

		//when this is called, the selected promotion should be default (if it exists)
		selectedPromotion = listener.getCurrentOrder().getPromotion();

		// If the order has no promotion, no row is highlighted and the apply button only shows the
		// prompt until a row is tapped.
		listView = (ListView) view.findViewById(R.id.listView);     
		searchInput = (EditText) view.findViewById(R.id.promoSearch);
		noPromoView = view.findViewById(R.id.noPromo);

		// The empty view is only hidden here; filterPromotions later toggles it in both
		// directions.
		if (!promotions.isEmpty())
			noPromoView.setVisibility(View.GONE);

		listView.setAdapter(new PromotionAdapter(promotions));
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				//first cancel the timer - need to check that it exists before cancelling
				if (searchTask != null)
					searchTask.cancel();

				// A newline marks a finished entry, which skips the 500 ms delay and is matched as
				// a code rather than used as a filter.
				if (s.toString().contains("\n")) {
					String searchQuery = s.toString().replaceAll("\n", "");
					// All newlines are removed and then one more trailing character is dropped;
					// "ABC1\n" gives "ABC". Input with no non-newline character is ignored.
					if (!searchQuery.isEmpty())
						applyPromoCode(searchQuery.substring(0, searchQuery.length() - 1));
				}
				else {
					//then start a new timer
					searchTask = new PromoSearchTask(s.toString().toUpperCase());
					// The query is upper-cased above because filterPromotions upper-cases names
					// and codes before matching.
					timer.schedule(searchTask, 500L);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes promotions, the same list the current adapter was built on, and
				// the notify call redraws the rows so the highlight moves.
				selectedPromotion = promotions.get(position);
				((PromotionAdapter) listView.getAdapter()).notifyDataSetChanged();

				PosUtils.toggleKeyboard(context3, view);
			}

		});

		(view.findViewById(R.id.applyPromo)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is selected when the order had no promotion and no row has been tapped
				// yet.
				if (selectedPromotion == null) {
					Toast.makeText(context3, "Please select a promotion", Toast.LENGTH_SHORT).show();
					return;
				}

				listener.addTender(selectedPromotion); 
			}			
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Focus goes to the search field so typed or entered codes land there; applyPromoCode
		// later switches the busy flags to (false, false) and back to (true, false).
		searchInput.requestFocus();
		listener.setBusyFlags(true, true);
	}

	/**
	 * Wraps whichever list it is given, so filterPromotions builds a new adapter each time it
	 * changes or replaces promotions.
	 */
	public class PromotionAdapter extends ArrayAdapter<Promotion> {

		public PromotionAdapter(ArrayList<Promotion> promoArray) {
			super(context3, 0, promoArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Promotion promo = getItem(position);

			// Check if an existing view is being reused, otherwise inflate the view
			PromotionViewHolder viewHolder; // view lookup cache stored in tag

			// Inflating and finding views happens only for new rows; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {

				viewHolder = new PromotionViewHolder();
				convertView = LayoutInflater.from(context3).inflate(R.layout.promotion_view, parent, false);
				viewHolder.promoNameView = (BrandedTextView) convertView.findViewById(R.id.promoName);
				viewHolder.promoCodeView = (BrandedTextView) convertView.findViewById(R.id.promoCode);
				viewHolder.promoDiscountView = (BrandedTextView) convertView.findViewById(R.id.promoDiscount);
				viewHolder.startDateView = (BrandedTextView) convertView.findViewById(R.id.startDate);
				viewHolder.endDateView = (BrandedTextView) convertView.findViewById(R.id.endDate);
				viewHolder.promoBackgroundView = convertView.findViewById(R.id.promoBackground);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (PromotionViewHolder) convertView.getTag();
			}

			// Background is set in both branches because a recycled row may still carry the
			// highlight from a previous position.
			if (promo.equals(selectedPromotion))
				viewHolder.promoBackgroundView.setBackgroundColor(
						ContextCompat.getColor(
								context3, R.color.customer_line_item_highlight
								));
			else 
				viewHolder.promoBackgroundView.setBackgroundColor(
						ContextCompat.getColor(
								context3, R.color.transparent
								));


			viewHolder.promoNameView.setText(promo.getName());
			String code = "Code: " + promo.getCode();
			viewHolder.promoCodeView.setText(code);
			String amount;
			// type 1 is a fixed amount, anything else a percentage
			if (promo.getType() != 1) {
				// Trailing zeros are stripped, and a trailing dot is removed before stopping, so
				// integer digits stay: "10.50" gives "10.5" and "15.00" gives "15".
				amount = PosUtils.formatAmount(promo.getAmount());
				while (amount.endsWith("0") || amount.endsWith("."))  {
					if (amount.endsWith(".")) {
						amount = amount.substring(0, amount.length() - 1);
						break;
					}
					amount = amount.substring(0, amount.length() - 1);
				}
				// Example: an amount of 12.5 shows as "12.5" followed by the percent-sign and
				// "off" strings.
				amount = amount + getString(R.string.percentSign) + " " + getString(R.string.off);
			}
			else 
				amount = AppConfig.getCurrencySymbol(context3) + PosUtils.formatAmount(promo.getAmount()) + " " + getString(R.string.off);
			viewHolder.promoDiscountView.setText(amount);
			// Each row shows the start and end dates through PosUtils.formatDate.
			String start = "Starts: " + PosUtils.formatDate(promo.getStartDate());      
			viewHolder.startDateView.setText(start);
			String end = "Ends: " + PosUtils.formatDate(promo.getEndDate());
			viewHolder.endDateView.setText(end);


			// Return the completed view to render on screen
			return convertView;
		}
	}

	/**
	 * Caches the row's child views in its tag so getView does not call findViewById again on
	 * recycled rows.
	 */
	public class PromotionViewHolder {
		BrandedTextView promoNameView;
		BrandedTextView promoCodeView;
		BrandedTextView promoDiscountView;
		BrandedTextView startDateView;
		BrandedTextView endDateView;
		View promoBackgroundView;
	}

	/**
	 * Returns the live list, which reflects the most recent filter.
	 */
	public ArrayList<Promotion> getPromotions() {
		return promotions;
	}

	/**
	 * Runs on the main thread from PromoSearchTask and expects an upper-case query; "SUM" matches
	 * the name "Summer Sale" because that becomes "SUMMER SALE". An empty query restores the full
	 * AppConfig list.
	 */
	public void filterPromotions(String search) {
		promotions.clear();
		if (search.isEmpty()) promotions = AppConfig.getItems(context3);
		else {
			for (Promotion promotion:AppConfig.getItems(context3)) {
				if (promotion.getName().toUpperCase().contains(search) || promotion.getCode().toUpperCase().contains(search)) 
					promotions.add(promotion);
			}
		}
		// A new adapter is set instead of a notify because promotions may now be a different list
		// object.
		listView.setAdapter(new PromotionAdapter(promotions));
		if (promotions.isEmpty())
			noPromoView.setVisibility(View.VISIBLE);
		else
			noPromoView.setVisibility(View.GONE);
	}

	/**
	 * Leading zeros are stripped from both the input and each code, so "00123" matches the code
	 * "0123"; the first match becomes the tender, and a toast is shown if none matches.
	 */
	public void applyPromoCode(String promoCode) {
		if (promoCode.isEmpty()) return;

		// When the scanner is a PayPointPrinter, the beep plays unless isPayPoint2 is true, and
		// busy flags go to (false, false) for 1000 ms before being set to (true, false); any
		// exception from that later call is ignored.
		if (DeviceManager.getScannerPeripheral() instanceof PayPointPrinter) {
			if (!((PayPointPrinter) DeviceManager.getScannerPeripheral()).isPayPoint2())
				PosUtils.playScanBeep((CRActivity) listener);
			listener.setBusyFlags(false, false);
			AppConfig.mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						listener.setBusyFlags(true, false);
					}
					catch (Exception e) {

					}
				}

			}, 1000);
		}		
		while (promoCode.startsWith("0")) promoCode = promoCode.substring(1);

		// Clearing the field fires afterTextChanged with empty text, which schedules a search for
		// "" and restores the full list after 500 ms.
		searchInput.setText("");

		//match the scanned string to the promotion code
		for (Promotion promo : AppConfig.getItems(context3)) {
			String code = promo.getCode();
			while (code.startsWith("0")) code = code.substring(1);
			if (code.equals(promoCode)) {
				listener.addTender(promo); 
				return;
			}
		}

		Toast.makeText(context3, R.string.Promotion_not_found, Toast.LENGTH_LONG).show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context must be set before the list is loaded and before onCreateView builds the
		// adapter.
		context3 = getActivity();
		promotions = AppConfig.getItems(context3);
	}

	@Override
	public void onDestroy() {
		// Drops any pending search so no filter runs after the fragment is gone.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the Timer thread, so it posts the filter to the main handler because
	 * filterPromotions touches views; any exception from the filter is ignored.
	 */
	private class PromoSearchTask extends TimerTask {

		private String searchQuery;

		public PromoSearchTask(String query) {
			searchQuery = query;
		}

		@Override
		public void run() {
			//filter with this query on the main thread.
			AppConfig.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						filterPromotions(searchQuery);
					} catch (Exception e) {}
				}
			});
		}
	}
}
