/*
 * Shows a one-entry menu in the shared options layout, titled with the Gift_Loyalty string.
 * Tapping any row asks the listener to show gift card activation. The back button returns to the
 * main options screen.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.utils.IconItem;
import com.belberen.utils.IconListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gift/loyalty menu: uses the same layout as OptionsFragment but offers only Balance Inquiry.
 */
public class EbtFragment extends BaseFragment {

    private ListView listView;
    private View backButton;

    IconItem[] options;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_options, container, false);

        TextView tView = (TextView) root.findViewById(R.id.title);
        tView.setText(R.string.Gift_Loyalty);

        final Context activity = getActivity();
        listView = (ListView) root.findViewById(R.id.listView);
        // Builds exactly one entry, Balance Inquiry, with no icon, so a click on any position
        // leads to the same action.
        List<String> _options = new ArrayList<String>();
        _options.add(getString(R.string.Balance_Inquiry));
        options = new IconItem[_options.size()];
        for(int i = 0; i < options.length ; i++){
            options[i] = new IconItem(_options.get(i), null);
        }
        IconListAdapter adapter = new IconListAdapter(activity, options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                listener.showGiftCardActivation();
            }
        });

        // Back goes to listener.showOptions.
        backButton = root.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showOptions();
            }
        });
        return root;
    }
}
