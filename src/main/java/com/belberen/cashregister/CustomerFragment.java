/*
 * Lets the cashier search the merchant list and assign a customer to the current order. The list,
 * the search watcher and the adapter all share the customers list, which is edited in place and
 * redrawn with notifyDataSetChanged. Tapping a row only records and highlights the selection. The
 * assign button passes the selection to listener.setCustomer.
 */
package com.belberen.cashregister;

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

import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.Customer;
import com.belberen.utils.PosUtils;

import java.util.ArrayList;

public class CustomerFragment extends BaseFragment {
    private EditText searchField;
    private ListView customerList;
    /**
     * This is the same list object the adapter was built on, so it is changed in place rather than
     * replaced.
     */
    private ArrayList<Customer> customers;
    private Customer selectedCustomer;
    private View assignButton;

    public static CustomerFragment newInstance() {
        return new CustomerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_customer, container, false);
        // Starts from the order's current customer, so that row is highlighted on open. Pressing
        // assign without tapping a row passes this same customer back.
        selectedCustomer = listener.getCurrentOrder().getCustomer();

        customers = new ArrayList<Customer>(AppConfig.getMerchants(context));

        customerList = (ListView) root.findViewById(R.id.listView);
        final CustomerAdapter adapter = new CustomerAdapter();
        customerList.setAdapter(adapter);
        customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The selection is held apart from the list, so it survives filtering.
                // Highlighting relies on Customer.equals.
                selectedCustomer = customers.get(position);
                adapter.notifyDataSetChanged();
                PosUtils.hideKeyboard(context, view);
            }
        });

        searchField = (EditText) root.findViewById(R.id.customerSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change rebuilds the list from the full AppConfig merchant list. An empty
                // query restores every entry; otherwise only entries whose matchesQuery returns
                // true are kept. Deleting the query text therefore brings back the whole list.
                if (editable.toString().isEmpty()) {
                    customers.clear();
                    customers.addAll(AppConfig.getMerchants(context));
                } else {
                    customers.clear();
                    for (Customer info : AppConfig.getMerchants(context)) {
                        if (info.matchesQuery(editable.toString())) {
                            customers.add(info);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        assignButton = root.findViewById(R.id.assignCustomer);
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the held selection even when the current filter hides its row.
                listener.setCustomer(selectedCustomer);
            }
        });
        return root;
    }

    /**
     * Reads rows from the fragment's customers field, the same list passed to super, so both views
     * of the data stay in step.
     */
    private class CustomerAdapter extends ArrayAdapter<Customer> {
        public CustomerAdapter() {
            super(context, 0, customers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Customer customer = customers.get(position);

            CustomerViewHolder holder;
            // A row is inflated once and its views are cached in a holder stored as the tag.
            // Recycled rows reuse the holder, so every field below is set again for each position.
            if (convertView == null) {
                holder = new CustomerViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.customer_view, parent, false);

                holder.background = convertView.findViewById(R.id.customerItemBackground);
                holder.numberText = (BrandedTextView) convertView.findViewById(R.id.customerNumber);
                holder.nameText = (BrandedTextView) convertView.findViewById(R.id.customerName);
                holder.emailText = (BrandedTextView) convertView.findViewById(R.id.customerEmail);
                holder.phoneText = (BrandedTextView) convertView.findViewById(R.id.customerPhone);

                convertView.setTag(holder);
            } else {
                holder = (CustomerViewHolder) convertView.getTag();
            }

            // Both branches set a colour, because a recycled row may still carry the highlight
            // from another customer.
            if (customer.equals(selectedCustomer)) {
                holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.customer_line_item_highlight));
            } else {
                holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            }

            // A customer whose first name is exactly "Walk-In" shows dashes in place of number,
            // email and phone.
            if (customer.getFirstName().equals("Walk-In")) {
                holder.numberText.setText(getString(R.string.Customer_Number_Colon) + " --");
                holder.nameText.setText("Walk-In");
                holder.emailText.setText(getString(R.string.Email_Colon) + " --");
                holder.phoneText.setText(getString(R.string.Phone_Colon) + " --");
            } else {
                holder.numberText.setText(getString(R.string.Customer_Number_Colon) + " " + customer.getCustomerNumber());
                holder.nameText.setText(customer.getFirstName() + " " + customer.getDisplayLastName());
                holder.emailText.setText(getString(R.string.Email_Colon) + " " + customer.getEmail());
                holder.phoneText.setText(getString(R.string.Phone_Colon) + " " + customer.getPhone());
            }

            return convertView;
        }
    }

    private class CustomerViewHolder {
        BrandedTextView numberText;
        BrandedTextView nameText;
        BrandedTextView phoneText;
        BrandedTextView emailText;
        View background;
    }
}
