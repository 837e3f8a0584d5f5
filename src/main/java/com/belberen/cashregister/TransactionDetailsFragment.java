/*
 * Shows the details of one logged entry and offers the follow-up actions allowed for it.
 * newInstance stores a mode flag and a log position in the arguments. onCreate reads them and
 * fetches either a single Transaction or a whole Order from the listener, so only one of receipt
 * and transaction is set. onCreateView renders the entry's rows and fills menuItems from the
 * entry's state, device readiness and a session setting. showOptionsDialog then dispatches by
 * matching the chosen label against the same string resources. Actions that would discard a
 * non-empty current order go through showConfirmDialog first.
 */
package com.belberen.cashregister;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.base.EmailReceiptActivity;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.Order;
import com.belberen.utils.Session;
import com.belberen.utils.Transaction;

import java.util.ArrayList;

public class TransactionDetailsFragment extends BaseFragment implements View.OnClickListener {
    private View backButton;
    private View optionsButton;
    /**
     * Order shown in order mode. It stays null when isTransOnly is true.
     */
    private Order transaction;
    /**
     * Single transaction shown in transaction-only mode. It stays null otherwise.
     */
    private Transaction receipt;
    /**
     * Menu labels built in onCreateView. Dispatch compares text, not position, so labels must
     * equal the getString values tested in the dialogs.
     */
    private ArrayList<String> menuItems;
    private boolean isTransOnly;
    private LinearLayout detailsLayout;
    /**
     * Kept only so back can return the log list to the same position.
     */
    private int logPosition;

    private void showOptionsDialog() {
        // setItems takes a CharSequence array, so the list is copied into one.
        CharSequence[] menuItemsChars = new CharSequence[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            menuItemsChars[i] = menuItems.get(i);
        }
        listener.createDialogBuilder().setTitle(getString(R.string.Options)).setItems(menuItemsChars,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String selected = menuItems.get(i);
                        if (selected.equals(getString(R.string.Print_Merchant_Copy))) {
                            if (isTransOnly) {
                                // The merchant-copy choice passes 1 to printReceipt and the
                                // customer copy passes 2. In order mode printCopies is used
                                // instead, with its first argument true for merchant and false for
                                // customer.
                                receipt.printReceipt(1);
                            } else {
                                transaction.printCopies(true, true);
                            }
                        } else if (selected.equals(getString(R.string.Print_Customer_Copy))) {
                            if (isTransOnly) {
                                receipt.printReceipt(2);
                            } else {
                                transaction.printCopies(false, true);
                            }
                        } else if (selected.equals(getString(R.string.Email_Customer_Copy))) {
                            //email it
                            if (isTransOnly) {
                                // The item to email travels through a static field on CRActivity,
                                // not the intent. Only the field matching the current mode is set.
                                CRActivity.pendingEmailReceipt = receipt;
                            } else {
                                CRActivity.pendingEmailOrder = transaction;
                            }
                            Intent emailIntent = new Intent(getActivity(), EmailReceiptActivity.class);
                            emailIntent.putExtra("isReprint", true);
                            startActivity(emailIntent);
                        } else if (selected.equals(getString(R.string.Print_Kitchen_Receipt))) {
                            // The kitchen option is only added in order mode, so transaction is
                            // non-null here.
                            transaction.printSummaryReceipt();
                        } else if (selected.equals(getString(R.string.Refund_All))) {
                            // With an empty current order the refund starts at once. Otherwise the
                            // user must confirm discarding it. Refunds get a new Order built from
                            // transaction, not the logged instance itself.
                            if (listener.getCurrentOrder().hasNoItems()) {
                                listener.loadOrderForRefund(new Order(transaction));
                            } else {
                                showConfirmDialog(getString(R.string.Refund_All));
                            }
                        } else if (selected.equals(getString(R.string.Refund_Some))) {
                            if (listener.getCurrentOrder().hasNoItems()) {
                                listener.startOrderRefund(new Order(transaction));
                            } else {
                                showConfirmDialog(getString(R.string.Refund_Some));
                            }
                        } else if (selected.equals(getString(R.string.Map_It))) {
                            Transaction location;
                            if (isTransOnly) {
                                location = receipt;
                            } else {
                                // Uses the first valid transaction, the same one checked when the
                                // Map_It item was added.
                                location = transaction.getValidTransactions().get(0);
                            }
                            try {
                                // Builds "geo:<orderNumber>,<cvvResponse>" from the two fields,
                                // which were both non-empty when the option was offered.
                                String geoURI = "geo:" + location.getOrderNumber()
                                        + "," + location.getCvvResponse();
                                Uri geo = Uri.parse(geoURI);
                                Intent geoMap = new Intent(Intent.ACTION_VIEW, geo);
                                startActivity(geoMap);
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.Unable_to_open_Google_Maps, Toast.LENGTH_LONG).show();
                            }
                        } else if (selected.equals(getString(R.string.Complete_sale))) {
                            if (listener.getCurrentOrder().hasNoItems()) {
                                listener.checkoutOrder(transaction);
                            } else {
                                showConfirmDialog(getString(R.string.Complete_sale));
                            }
                        } else if (selected.equals(getString(R.string.Complete_refund))) {
                            if (listener.getCurrentOrder().hasNoItems()) {
                                listener.refundHeldOrder(transaction);
                            } else {
                                showConfirmDialog(getString(R.string.Complete_refund));
                            }
                        } else if (selected.equals(getString(R.string.Refund_Payments))) {
                            if (listener.getCurrentOrder().hasNoItems()) {
                                listener.refundSavedOrder(transaction);
                            } else {
                                showConfirmDialog(getString(R.string.Refund_Payments));
                            }
                        } else if (selected.equals(getString(R.string.Offset_with_sale))) {
                            if (listener.getCurrentOrder().hasNoItems()) {
                                listener.checkoutSavedOrder(transaction);
                            } else {
                                showConfirmDialog(getString(R.string.Offset_with_sale));
                            }
                        }
                    }
                }).show();
    }

    /**
     * The mode and position go into the arguments so onCreate can read them, including after
     * Android recreates the fragment.
     */
    public static TransactionDetailsFragment newInstance(boolean isTransOnly, int logPosition) {
        Bundle args = new Bundle();
        args.putBoolean("transOnly", isTransOnly);
        args.putInt("logPosition", logPosition);
        TransactionDetailsFragment newFragment = new TransactionDetailsFragment();
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * parts needs at least two entries: parts[0] goes left and parts[1] goes right. Callers pass i
     * % 2 == 1, so rows 0, 2, 4 get bg_2 and rows 1, 3 get bg_1.
     */
    private void addLogLine(LayoutInflater inflater, String[] parts, boolean alternate) {
        View line = inflater.inflate(R.layout.log_line_item, detailsLayout, false);
        ((TextView)line.findViewById(R.id.leftText)).setText(parts[0]);
        ((TextView)line.findViewById(R.id.rightText)).setText(parts[1]);
        line.findViewById(R.id.background).setBackgroundColor(ContextCompat.getColor(context,
                alternate ? R.color.log_details_bg_1 : R.color.log_details_bg_2));
        detailsLayout.addView(line);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout. fragment_transaction_details, container, false);

        detailsLayout = (LinearLayout)v.findViewById(R.id.detailsLayout);
        backButton = v.findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        optionsButton = v.findViewById(R.id.button_options);
        optionsButton.setOnClickListener(this);

        menuItems = new ArrayList<String>();
        if (!isTransOnly) {
            ArrayList<String[]> rows = transaction.getDetailRows();
            for (int i = 0; i < rows.size(); i++) {
                addLogLine(inflater, rows.get(i), i % 2 == 1);
            }
            // Declined or fully cancelled orders offer no actions at all.
            if (transaction.isDeclined() || transaction.isFullyCancelled()) {
                optionsButton.setVisibility(View.GONE);
            } else if (transaction.isSettled()) {
                if (!transaction.isRefund()) {
                    menuItems.add(getString(R.string.Refund_All));
                    menuItems.add(getString(R.string.Refund_Some));
                }
                if (DeviceManager.isPrimaryReady()) {
                    menuItems.add(getString(R.string.Print_Merchant_Copy));
                    menuItems.add(getString(R.string.Print_Customer_Copy));
                }
                if (DeviceManager.isKitchenReady()) {
                    menuItems.add(getString(R.string.Print_Kitchen_Receipt));
                }
                if (Session.isSettingZero(context, "EmailCustomerReceipt")) {
                    menuItems.add(getString(R.string.Email_Customer_Copy));
                }
                if (!transaction.getValidTransactions().get(0).getOrderNumber().isEmpty()
                        && !transaction.getValidTransactions().get(0).getCvvResponse().isEmpty()) {
                    menuItems.add(getString(R.string.Map_It));
                }
            } else if (transaction.isIncomplete()) {
                if (transaction.isCancelled()) {
                    menuItems.add(transaction.isRefund() ? getString(R.string.Complete_sale)
                            : getString(R.string.Complete_refund));
                } else {
                    menuItems.add(transaction.isRefund() ? getString(R.string.Complete_refund)
                            : getString(R.string.Complete_sale));
                    menuItems.add(transaction.isRefund() ? getString(R.string.Offset_with_sale)
                            : getString(R.string.Refund_Payments));
                }
            }
        } else {
            ArrayList<String[]> rows = receipt.getDisplayRows();
            for (int i = 0; i < rows.size(); i++) {
                addLogLine(inflater, rows.get(i), i % 2 == 1);
            }
            // In transaction-only mode only approved entries get actions. Refund and kitchen
            // options are never offered there.
            if (receipt.isApproved()) {
                if (DeviceManager.isPrimaryReady()) {
                    menuItems.add(getString(R.string.Print_Merchant_Copy));
                    menuItems.add(getString(R.string.Print_Customer_Copy));
                }
                if (Session.isSettingZero(context, "EmailCustomerReceipt")) {
                    menuItems.add(getString(R.string.Email_Customer_Copy));
                }
                if (!receipt.getOrderNumber().isEmpty()
                        && !receipt.getCvvResponse().isEmpty()) {
                    menuItems.add(getString(R.string.Map_It));
                }
            } else {
                optionsButton.setVisibility(View.GONE);
            }
        }
        // Hides options whenever no rule added an item, for example a settled refund with no ready
        // printers, email off and no location. It also covers orders in none of the checked
        // states.
        if (menuItems.isEmpty()) {
            optionsButton.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * The title doubles as the action key and is matched against the same labels as the options
     * dialog. The dialog cannot be dismissed by tapping outside, so only OK runs the action, and
     * No does nothing.
     */
    public void showConfirmDialog(final String title) {
        listener.createDialogBuilder().setTitle(title).setMessage("This operation will discard the current order. " +
                "Would you like to continue?").setCancelable(false).setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (title.equals(getString(R.string.Refund_All))) {
                            listener.loadOrderForRefund(new Order(transaction));
                        } else if (title.equals(getString(R.string.Complete_sale))) {
                            listener.checkoutOrder(transaction);
                        } else if (title.equals(getString(R.string.Refund_Payments))) {
                            listener.refundSavedOrder(transaction);
                        } else if (title.equals(getString(R.string.Complete_refund))) {
                            listener.refundHeldOrder(transaction);
                        } else if (title.equals(getString(R.string.Offset_with_sale))) {
                            listener.checkoutSavedOrder(transaction);
                        } else if (title.equals(getString(R.string.Refund_Some))) {
                            listener.startOrderRefund(new Order(transaction));
                        }
                    }
                }).setNegativeButton(R.string.No, null).show();
    }

    /**
     * Reads the mode before fetching so only the matching field is filled. Without arguments it
     * falls back to order mode and position 0.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isTransOnly = getArguments().getBoolean("transOnly", false);
            logPosition = getArguments().getInt("logPosition", 0);
        }

        if (isTransOnly) {
            receipt = listener.getSelectedTransaction();
        } else {
            transaction = listener.getSelectedOrder();
        }
    }

    public void onClick(View view) {
        // Back returns to whichever log list this entry came from, restoring the saved position.
        if (view.equals(backButton)) {
            if (!isTransOnly) {
                listener.showOrderLogs(logPosition);
            } else {
                listener.showTransactionLogs(logPosition);
            }
        } else if (view.equals(optionsButton)) {
            showOptionsDialog();
        }
    }
}
