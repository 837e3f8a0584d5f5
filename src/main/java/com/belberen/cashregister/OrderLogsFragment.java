package com.belberen.cashregister;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.utils.AppConfig;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Order;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Transaction;

import java.util.ArrayList;

/**
 * Log of the saved orders (mode 0) or payments (mode 2). A row opens its details through the host;
 * the position comes back when the details screen returns here.
 */
public class OrderLogsFragment extends BaseFragment implements CRActivity.OrderLoadCallback, AdapterView.OnItemClickListener {
    private int mode;
    private int position;
    private ListView listView;
    private Dialog assetDialog;
    private ArrayList<Object> allRows = new ArrayList<Object>();
    private ArrayList<Object> rows = new ArrayList<Object>();
    private ArrayAdapter<Object> adapter;

    public static OrderLogsFragment newInstance(int mode, int position) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("position", position);
        OrderLogsFragment fragment = new OrderLogsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_logs, container, false);
        mode = getArguments().getInt("mode");
        position = getArguments().getInt("position");
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new ArrayAdapter<Object>(context, 0, rows) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.log_line_item, parent, false);
                }
                Object row = getItem(index);
                String left, right;
                if (row instanceof Order) {
                    Order order = (Order) row;
                    left = order.getOrderDatetime() + "  #" + order.getInvoiceNumber() + "  " + order.getStatusText();
                    right = AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(order.getTotal());
                } else {
                    Transaction transaction = (Transaction) row;
                    left = "#" + transaction.getInvoiceNumber() + "  " + transaction.getMaskedAccountNumber();
                    right = AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(transaction.getAmount());
                }
                ((TextView) convertView.findViewById(R.id.leftText)).setText(left);
                ((TextView) convertView.findViewById(R.id.rightText)).setText(right);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.tab_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showOrderLogs(0);
            }
        });
        view.findViewById(R.id.tab_transactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showTransactionLogs(0);
            }
        });
        view.findViewById(R.id.button_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusSearch();
            }
        });
        view.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.clearScreen();
            }
        });
        if (mode == 2) {
            listener.loadTransactions(this);
        } else {
            listener.loadOrders(this);
        }
        return view;
    }

    @Override
    public void onOrdersLoaded(ArrayList<Order> orders) {
        showRows(orders);
    }

    @Override
    public void onTransactionsLoaded(ArrayList<Transaction> transactions) {
        showRows(transactions);
    }

    private void showRows(ArrayList<?> loaded) {
        allRows.clear();
        if (loaded != null) {
            allRows.addAll(loaded);
        }
        rows.clear();
        rows.addAll(allRows);
        adapter.notifyDataSetChanged();
        if (position < rows.size()) {
            listView.setSelection(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        Object row = rows.get(index);
        if (row instanceof Order) {
            listener.addTenderAt((Order) row, allRows.indexOf(row));
        } else {
            listener.addPaymentAt((Transaction) row, allRows.indexOf(row));
        }
    }

    /**
     * Keeps the rows whose invoice number contains the text; an empty text shows all rows again.
     */
    public void searchFor(String text) {
        rows.clear();
        for (Object row : allRows) {
            String invoice = row instanceof Order ? ((Order) row).getInvoiceNumber() : ((Transaction) row).getInvoiceNumber();
            if (text.isEmpty() || (invoice != null && invoice.contains(text))) {
                rows.add(row);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the find dialog, which takes a typed or scanned invoice number.
     */
    public void focusSearch() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.input_dialog_view, null);
        final CurrencyEditText editText = (CurrencyEditText) dialogView.findViewById(R.id.editText);
        editText.setTextInput();
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.Invoice_Number);
        assetDialog = listener.createDialogBuilder().setView(dialogView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PosUtils.hideKeyboard(context, editText);
                        searchFor(editText.getText().toString().trim());
                    }
                }).setNegativeButton(R.string.Cancel, null).show();
        PosUtils.showKeyboard(context, editText);
    }

    public Dialog getAssetDialog() {
        return assetDialog;
    }
}
