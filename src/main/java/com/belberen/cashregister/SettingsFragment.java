/*
 * Shows the register settings report as a read-only list and lets the same report be printed.
 * Android calls onCreate before onCreateView, so onCreate loads the rows into the shared rows
 * field before the adapter is built. The list and the print action both read that one list, so the
 * screen and the printout come from the same data. Each row is a string array, and its length
 * picks the layout. The last element of a non-empty row carries style flags, read through
 * ReportBuilder. The back button hands control back through the listener.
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
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.PosUtils;

import java.util.ArrayList;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    private BrandedTextView backButton;
    private BrandedTextView printButton;
    /**
     * Loaded once in onCreate. The adapter is built over this same list and onClick prints it, so
     * both read identical rows.
     */
    private ArrayList<String[]> rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        ListView summaryListView = (ListView) v.findViewById(R.id.listView);
        summaryListView.setAdapter(new ReportAdapter());

        backButton = (BrandedTextView) v.findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        printButton = (BrandedTextView) v.findViewById(R.id.button_print);
        printButton.setOnClickListener(this);
        // When DeviceManager reports the primary device not ready, the print button is removed,
        // and back is the only button left clickable.
        if (!DeviceManager.isPrimaryReady()) {
            printButton.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rows = PosUtils.getRegisterSettingsReport(context);
    }

    @Override
    public void onClick(View view) {
        // Any click other than back is treated as print, since only these two buttons register
        // this listener.
        if (view.equals(backButton)) {
            listener.showOptions();
        } else {
            PosUtils.printKitchenLines(context, rows);
        }
    }

    /**
     * View holder stored in each row view's tag, so recycled rows can skip the findViewById
     * lookups.
     */
    private class RowViews {
        View leftSide, rightSide;
        BrandedTextView leftText, rightText, leftText2, rightText2, centerText;
    }

    private class ReportAdapter extends ArrayAdapter<String[]> {

        public ReportAdapter() {
            // Resource id 0 is passed because getView always inflates its own row layout instead
            // of using the adapter's default one.
            super(context, 0, rows);
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are display-only, so they take no taps and show no selection.
            return false;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            RowViews views;
            // A null convertView means a new row must be inflated and its holder built. Otherwise
            // the holder cached in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.report_listview_item, parent, false);
                views = new RowViews();
                views.leftSide = convertView.findViewById(R.id.leftSide);
                views.rightSide = convertView.findViewById(R.id.rightSide);
                views.centerText = (BrandedTextView) convertView.findViewById(R.id.centerText);
                views.leftText = (BrandedTextView) convertView.findViewById(R.id.leftText);
                views.rightText = (BrandedTextView) convertView.findViewById(R.id.rightText);
                views.leftText2 = (BrandedTextView) convertView.findViewById(R.id.leftText2);
                views.rightText2 = (BrandedTextView) convertView.findViewById(R.id.rightText2);
                convertView.setTag(views);
            }  else {
                views = (RowViews)convertView.getTag();
            }
            String[] row = getItem(position);
            // A null or empty row becomes a blank spacer. The center text is made INVISIBLE rather
            // than GONE, so it still takes up its space.
            if (row == null || row.length == 0) {
                views.leftSide.setVisibility(View.GONE);
                views.rightSide.setVisibility(View.GONE);
                views.centerText.setVisibility(View.INVISIBLE);
            } else {
                // Two values: row[0] is shown centered, and row[1] only supplies the bold flag.
                // Each branch sets typeface and color explicitly because a recycled view still
                // carries the previous row's style.
                if (row.length == 2) {
                    views.leftSide.setVisibility(View.GONE);
                    views.rightSide.setVisibility(View.GONE);
                    views.centerText.setText(row[0]);
                    if (ReportBuilder.isBold(row[1])) {
                        views.centerText.setTypeface(null, Typeface.BOLD);
                    } else {
                        views.centerText.setTypeface(null, Typeface.NORMAL);
                    }
                    views.centerText.setVisibility(View.VISIBLE);
                } else if (row.length == 3) {
                    views.leftText.setText(row[0]);
                    views.rightText.setText(row[1]);
                    views.leftSide.setVisibility(View.VISIBLE);
                    if (ReportBuilder.isBold(row[2])) {
                        views.leftText.setTypeface(null, Typeface.BOLD);
                        views.rightText.setTypeface(null, Typeface.BOLD);
                    } else {
                        views.leftText.setTypeface(null, Typeface.NORMAL);
                        views.rightText.setTypeface(null, Typeface.NORMAL);
                    }
                    if (ReportBuilder.isRightAligned(row[2])) {
                        views.rightText.setTextColor(ContextCompat.getColor(context, R.color.red));
                    } else {
                        views.rightText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                    }
                    views.leftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                    views.rightSide.setVisibility(View.GONE);
                    views.centerText.setVisibility(View.GONE);
                } else if (row.length == 5) {
                    views.leftText.setText(row[0]);
                    views.rightText.setText(row[1]);
                    views.leftText2.setText(row[2]);
                    views.rightText2.setText(row[3]);
                    if (ReportBuilder.isBold(row[4])) {
                        views.leftText.setTypeface(null, Typeface.BOLD);
                        views.rightText.setTypeface(null, Typeface.BOLD);
                        views.leftText2.setTypeface(null, Typeface.BOLD);
                        views.rightText2.setTypeface(null, Typeface.BOLD);
                    } else {
                        views.leftText.setTypeface(null, Typeface.NORMAL);
                        views.rightText.setTypeface(null, Typeface.NORMAL);
                        views.leftText2.setTypeface(null, Typeface.NORMAL);
                        views.rightText2.setTypeface(null, Typeface.NORMAL);
                    }
                    if (ReportBuilder.isRightAligned(row[4])) {
                        views.rightText2.setTextColor(ContextCompat.getColor(context, R.color.red));
                    } else {
                        views.rightText2.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                    }
                    views.leftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                    views.leftText2.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                    views.rightText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));

                    views.leftSide.setVisibility(View.VISIBLE);
                    views.rightSide.setVisibility(View.VISIBLE);
                    views.centerText.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }
}
