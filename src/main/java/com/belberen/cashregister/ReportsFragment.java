/*
 * Shows an X, payment or product report as a list of rows and can print it. On creation it asks
 * the listener for orders, then for transactions, and builds a ReportBuilder.ReportData from both;
 * 500 ms later it shows the report type saved in the "selectedReport" session setting. Each report
 * is built on a worker thread and bound on the main thread by populateList, and the loading flag
 * makes button clicks do nothing until a report is on screen. Each row is a string array whose
 * length chooses the layout.
 */
package com.belberen.cashregister;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belberen.cashregister.peripheral.ReportBuilder;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.Order;
import com.belberen.utils.Session;
import com.belberen.utils.Transaction;

import java.util.ArrayList;

public class ReportsFragment extends BaseFragment implements View.OnClickListener, CRActivity.OrderLoadCallback {

	private BrandedTextView xReportButton;
	private BrandedTextView paymentReportButton;
	private BrandedTextView productReportButton;
	private BrandedTextView backToOrderButton;
	private BrandedTextView printButton;
	private ListView reportList;
	private View preparingView;

	/**
	 * Starts true so clicks are ignored until the first report is shown, since reportSource is
	 * only set in onTransactionsLoaded.
	 */
	private boolean loading = true;
	/**
	 * Written by the worker thread in showReport and read on the main thread after populateList is
	 * posted.
	 */
	private ArrayList<String[]> reportRows;
	private ReportBuilder.ReportData reportSource;
	private ArrayList<Order> taxItems;
	private ArrayList<Transaction> records;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reports, container, false);

		xReportButton = (BrandedTextView) view.findViewById(R.id.xReportButton);
		xReportButton.setActivated(true);
		xReportButton.setOnClickListener(this);
		
		paymentReportButton = (BrandedTextView) view.findViewById(R.id.paymentReportButton);
		paymentReportButton.setActivated(true);
		paymentReportButton.setOnClickListener(this);
		
		productReportButton = (BrandedTextView) view.findViewById(R.id.productReportButton);
		productReportButton.setActivated(true);
		productReportButton.setOnClickListener(this);

		backToOrderButton = (BrandedTextView) view.findViewById(R.id.backToOrder);
		backToOrderButton.setOnClickListener(this);

		printButton = (BrandedTextView) view.findViewById(R.id.printButton);
		printButton.setOnClickListener(this);
		// populateList checks printer readiness again and shows the button once a report is on
		// screen.
		if (!DeviceManager.isPrimaryReady()) printButton.setVisibility(View.GONE);

		reportList = (ListView) view.findViewById(R.id.listView);
		preparingView = view.findViewById(R.id.preparing);

		// onOrdersLoaded asks for the transactions. onTransactionsLoaded builds reportSource from whatever
		// taxItems holds at that moment.
		listener.loadOrders(this);
		return view;
	}

	/**
	 * Saves the type so the same report opens next time, and posts to the main thread so it can be
	 * called from any thread. Only 0, 2 and 3 build rows; any other value leaves reportRows as it
	 * was.
	 */
	private void showReport(final int reportType) {
		Session.setSetting(context, "selectedReport", reportType);
		AppConfig.mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				reportList.setVisibility(View.INVISIBLE);
				printButton.setVisibility(View.GONE);
				loading = true;
				highlightReportButton(reportType);
				preparingView.setVisibility(View.VISIBLE);
				(new Thread() {
					
					@Override
					public void run() {
						// 0: X report, 2: payment report, 3: product report
						switch (reportType) {
							case 0: {
								reportRows = reportSource.getXReport(true);
								break;
							}
							case 2: {
								reportRows = reportSource.getPaymentReport(true);
								break;
							}
							case 3: {
								reportRows = reportSource.getProductReport(true);
								break;
							}
						}
						// Posted back because the list and the other views may only be changed on
						// the main thread.
						AppConfig.mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								populateList();
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * The button for the active type gets keypad_num_off_blue and the other two get keypad_num_bg.
	 */
	private void highlightReportButton(int argReportType) {
		xReportButton.setBackgroundDrawable(
				ContextCompat.getDrawable(context, 
						argReportType == 0 ? 
								R.drawable.keypad_num_off_blue : R.drawable.keypad_num_bg
						)
				);
		paymentReportButton.setBackgroundDrawable(
				ContextCompat.getDrawable(context, 
						argReportType == 2 ? 
								R.drawable.keypad_num_off_blue : R.drawable.keypad_num_bg
						)
				);

		productReportButton.setBackgroundDrawable(
				ContextCompat.getDrawable(context, 
						argReportType == 3 ? 
								R.drawable.keypad_num_off_blue : R.drawable.keypad_num_bg
						)
				);
	}

	/**
	 * Builds a new adapter over the current reportRows, then clears loading so the buttons respond
	 * again.
	 */
	public void populateList() {
		reportList.setAdapter(new ReportAdapter());
		preparingView.setVisibility(View.GONE);
		reportList.setVisibility(View.VISIBLE);
		if (DeviceManager.isPrimaryReady()) printButton.setVisibility(View.VISIBLE);
		loading = false;
	}

	private class ReportAdapter extends ArrayAdapter<String[]> {

		public ReportAdapter() {
			super(context, 0, reportRows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the view
			ReportViewHolder viewHolder; // view lookup cache stored in tag
			if (convertView == null) {
				viewHolder = new ReportViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.report_listview_item, parent, false);
				viewHolder.leftSide = convertView.findViewById(R.id.leftSide);
				viewHolder.rightSide = convertView.findViewById(R.id.rightSide);
				viewHolder.centerText = (BrandedTextView) convertView.findViewById(R.id.centerText);
				viewHolder.leftText = (BrandedTextView) convertView.findViewById(R.id.leftText);
				viewHolder.rightText = (BrandedTextView) convertView.findViewById(R.id.rightText);
				viewHolder.leftText2 = (BrandedTextView) convertView.findViewById(R.id.leftText2);
				viewHolder.rightText2 = (BrandedTextView) convertView.findViewById(R.id.rightText2);
				convertView.setTag(viewHolder);
			} 
			else {
				viewHolder = (ReportViewHolder) convertView.getTag();
			}

			// null or empty arrays are blank rows, 2 is centered text plus a flag, 3 is one
			// left/right pair plus a flag, and 5 is two pairs plus a flag; other lengths leave a
			// recycled view as it was.
			String[] rowView = getItem(position);
			if (rowView == null || rowView.length == 0) {
				viewHolder.leftSide.setVisibility(View.GONE);
				viewHolder.rightSide.setVisibility(View.GONE);
				viewHolder.centerText.setVisibility(View.INVISIBLE);
			}
			else if (rowView.length == 2) {
				viewHolder.leftSide.setVisibility(View.GONE);
				viewHolder.rightSide.setVisibility(View.GONE);
				viewHolder.centerText.setText(rowView[0]);
				// The last element is a flag read by ReportBuilder.isBold and, in the longer
				// layouts, isRightAligned; each branch resets typeface and color because the views
				// are recycled.
				if (ReportBuilder.isBold(rowView[1])) 
					viewHolder.centerText.setTypeface(null, Typeface.BOLD);
				else
					viewHolder.centerText.setTypeface(null, Typeface.NORMAL);
				viewHolder.centerText.setVisibility(View.VISIBLE);
			}
			else if (rowView.length == 3) {
				//we expect leftText, rightText, boldOrNot
				viewHolder.leftText.setText(rowView[0]);
				viewHolder.rightText.setText(rowView[1]);
				viewHolder.leftSide.setVisibility(View.VISIBLE);
				if (ReportBuilder.isBold(rowView[2])) {
					viewHolder.leftText.setTypeface(null, Typeface.BOLD);
					viewHolder.rightText.setTypeface(null, Typeface.BOLD);
				}
				else {
					viewHolder.leftText.setTypeface(null, Typeface.NORMAL);
					viewHolder.rightText.setTypeface(null, Typeface.NORMAL);
				}
				// When isRightAligned is true for the flag, the right-hand value is drawn in red.
				if (ReportBuilder.isRightAligned(rowView[2]))
					viewHolder.rightText.setTextColor(ContextCompat.getColor(context, R.color.red));
				else 
					viewHolder.rightText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
				viewHolder.leftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
				viewHolder.rightSide.setVisibility(View.GONE);
				viewHolder.centerText.setVisibility(View.GONE);
			}
			else if (rowView.length == 5) {
				//we expect leftText, rightText, leftText2, rightText2, boldOrNot
				viewHolder.leftText.setText(rowView[0]);
				viewHolder.rightText.setText(rowView[1]);
				viewHolder.leftText2.setText(rowView[2]);
				viewHolder.rightText2.setText(rowView[3]);
				if (ReportBuilder.isBold(rowView[4])) {
					viewHolder.leftText.setTypeface(null, Typeface.BOLD);
					viewHolder.rightText.setTypeface(null, Typeface.BOLD);
					viewHolder.leftText2.setTypeface(null, Typeface.BOLD);
					viewHolder.rightText2.setTypeface(null, Typeface.BOLD);
				}
				else {
					viewHolder.leftText.setTypeface(null, Typeface.NORMAL);
					viewHolder.rightText.setTypeface(null, Typeface.NORMAL);
					viewHolder.leftText2.setTypeface(null, Typeface.NORMAL);
					viewHolder.rightText2.setTypeface(null, Typeface.NORMAL);
				}

				if (ReportBuilder.isRightAligned(rowView[4]))
					viewHolder.rightText2.setTextColor(ContextCompat.getColor(context, R.color.red));
				else 
					viewHolder.rightText2.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));

				viewHolder.leftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
				viewHolder.leftText2.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
				viewHolder.rightText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));

				viewHolder.leftSide.setVisibility(View.VISIBLE);
				viewHolder.rightSide.setVisibility(View.VISIBLE);
				viewHolder.centerText.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Report rows cannot be clicked or selected.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	private class ReportViewHolder {
		View leftSide;
		View rightSide;
		BrandedTextView centerText;
		BrandedTextView leftText;
		BrandedTextView rightText;
		BrandedTextView leftText2;
		BrandedTextView rightText2;
	}

	@Override
	public void onClick(View v) {
		// Ignored while a report is being prepared, which also keeps clicks from reaching
		// reportSource before it exists.
		if (loading) return;
		if (v.equals(backToOrderButton))
			listener.closeReports();
		else if (v.equals(printButton)) {
			reportSource.print();
		}
		else if (v.equals(xReportButton)) {
			// The X report is rebuilt only when reportSource.getReportType() does not already
			// return 0; payment and product reports are rebuilt on every click.
			if (reportSource.getReportType() != 0)
				showReport(0); 
		}
		else if (v.equals(paymentReportButton)) {
			showReport(2); 
		}
		else if (v.equals(productReportButton)) {
			showReport(3); 
		}
	}

	/**
	 * The first step of the load chain; the orders are kept until the transactions arrive.
	 */
	@Override
	public void onOrdersLoaded(ArrayList<Order> itemArray) {
		taxItems = itemArray;
		listener.loadTransactions(this);
	}

	/**
	 * Both lists are in place at this point, so reportSource is built from them and the saved
	 * report is shown 500 ms later.
	 */
	@Override
	public void onTransactionsLoaded(ArrayList<Transaction> txnArray) {
		records = txnArray;
		reportSource = new ReportBuilder.ReportData(context, taxItems, records);
		AppConfig.mainHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showReport(Session.getIntSetting(context, "selectedReport"));
			}
		}, 500);
	}

}
