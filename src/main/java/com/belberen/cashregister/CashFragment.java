/*
 * Runs the cash tender screen (tender type 2), where the amount paid is built either by typing
 * digits on a keypad or by tapping bill buttons. Every input change goes through refreshTotals,
 * which recomputes the remaining and change fields from the order and shows both lines on any
 * ready peripheral. On submit, submitPayment clamps the amount and picks one of four pay paths,
 * depending on whether the order has a split payment and whether the amount covers what is due.
 * Each path fills a Transaction from the order and checks RegisterPermissions, so it acts either
 * at once or only after a successful manager override. The chosen tab is saved as a session
 * setting and restored when the view is created.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.ManagerOverride;
import com.belberen.cashregister.peripheral.RegisterPermissions;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.Transaction;

public class CashFragment extends KeypadFragment
{
    /**
     * Bundle key under which newInstanceWithRefund stores the refund flag.
     */
    private static String refundArgKey = "isRefund";

    /**
     * Captured in onCreateView and then used for settings, colors, toasts and permission checks.
     */
    private Context context2;

    /**
     * Raw values are in hundredths of the currency unit: a 100 bill adds 10000, and Del divides by
     * 10 to drop the last digit.
     */
    private CurrencyEditText payAmountField;
    private CurrencyEditText remainingAmountField;
    private CurrencyEditText changeAmountField;
    private TextView keysTabButton;
    private TextView billsTabButton;
    private View keypadLayout;
    private View billsLayout;
    private TextView keypadTenderButton;
    private TextView billsTenderButton;

    /**
     * -1 means no tab has been applied yet. selectTab only acts when the index changes, so this
     * value forces the first call, and refreshLabels resets it to force a redraw.
     */
    private int selectedTab = -1;

    /**
     * Dispatches on the button's visible text, not its id. Any label shorter than three characters
     * counts as digit input (0-9 and 00), and longer labels are matched against string resources.
     */
    View.OnClickListener keyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String value = ((TextView)v).getText().toString();
            if (value.length() < 3)
            {
                payAmountField.append(value);
                refreshTotals();
            }
            else if (value.equals(getString(R.string.Del)))
            {
                // Integer division drops the last typed digit: raw 1234 (12.34) becomes 123
                // (1.23).
                payAmountField.setValue(payAmountField.getRawValue() / 10);
                refreshTotals();
            }
            else if (value.equals(getString(R.string.Tender)) || value.equals(getString(R.string.Refund)))
            {
                // Tender and Refund both submit, because onCreateView relabels the tender buttons
                // to Refund in refund mode.
                submitPayment();
            }
            else if (value.equals(getString(R.string.Keypad)))
                selectTab(0);
            else if (value.equals(getString(R.string.Cash_Bills)))
                selectTab(1);
        }
    };

    /**
     * Each bill button adds its face value in hundredths to the pay amount, so tapping 20 then 5
     * on an empty field gives raw 2500.
     */
    View.OnClickListener billClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bills_100:
                    payAmountField.setValue(payAmountField.getRawValue() + 10000);
                    refreshTotals();
                    break;

                case R.id.bills_50:
                    payAmountField.setValue(payAmountField.getRawValue() + 5000);
                    refreshTotals();
                    break;

                case R.id.bills_20:
                    payAmountField.setValue(payAmountField.getRawValue() + 2000);
                    refreshTotals();
                    break;

                case R.id.bills_10:
                    payAmountField.setValue(payAmountField.getRawValue() + 1000);
                    refreshTotals();
                    break;

                case R.id.bills_5:
                    payAmountField.setValue(payAmountField.getRawValue() + 500);
                    refreshTotals();
                    break;

                case R.id.bills_1:
                    payAmountField.setValue(payAmountField.getRawValue() + 100);
                    refreshTotals();
                    break;

                default:
                    break;
            }

            // When a non-refund sale shows exactly zero remaining after a bill tap, payment is
            // submitted without pressing Tender.
            if (remainingAmountField.getRawValue() == 0 && !refund)
                submitPayment();
        }
    };

    /**
     * Used for orders without a split, either for a refund or when the amount covers what is due.
     * The change recorded is whatever refreshTotals last put in changeAmountField, which was
     * computed from the typed amount before submitPayment clamped it.
     */
    private void payExact(long accepted)
    {
        final Transaction transaction = new Transaction(getContext());
        transaction.setTenderType(2);
        transaction.setAdjustedAmount(accepted);
        transaction.setSettlementAmount(changeAmountField.getRawValue());
        this.order.fillTransaction(transaction, refund);
        // A denied transaction goes to the manager override prompt. It is processed only if the
        // override succeeds; otherwise nothing changes and the screen stays open.
        if (RegisterPermissions.isTransactionAllowed(this.context2, transaction))
            this.listener.processTransaction(transaction);
        else
        {
            ManagerOverride.promptManagerOverride(this.getActivity(), transaction, new ManagerOverride.OverrideCallback()
            {
                @Override
                public void onOverrideResult(String accessCode, boolean success)
                {
                    if (success)
                        CashFragment.this.listener.processTransaction(transaction);
                }
            });
        }
    }

    /**
     * A zero or too-large amount is replaced by the amount due. With 2500 due, typing 0 or 3000
     * both submit 2500, and typing 1000 submits 1000.
     */
    private void submitPayment()
    {
        long accepted = this.payAmountField.getRawValue();
        if (accepted == 0 || accepted > this.order.getAmountDue())
            accepted = this.order.getAmountDue();

        // Without a split, a refund always takes the exact path and a sale takes the exact or
        // partial path. With a split, covering the due amount finishes the split, and anything
        // less adds one more tender to it.
        if (this.order.getSplitPayment() == null)
        {
            if (this.refund || accepted >= this.order.getAmountDue())
                this.payExact(accepted);
            else
                this.payPartial(accepted);
        }
        else
        {
            if (accepted >= this.order.getAmountDue())
                this.payFull(accepted);
            else
                this.payWithSplitTender(accepted);
        }
    }

    /**
     * Partial cash payment without a split. It is sent like payExact; once approved it counts on
     * the order and the listener shows the remaining balance.
     */
    private void payPartial(long accepted)
    {
        final Transaction transaction1 = new Transaction(this.getContext());
        transaction1.setTenderType(2);
        transaction1.setAdjustedAmount(accepted);
        // No change is given because this path only runs when the amount is below what is due.
        transaction1.setSettlementAmount(0);
        this.order.fillTransaction(transaction1, this.refund);
        if (RegisterPermissions.isTransactionAllowed(this.context2, transaction1))
        {
            this.listener.processTransaction(transaction1); // approved, it is counted and addPayment shows the remaining balance
            return;
        }
        
        ManagerOverride.promptManagerOverride(this.getActivity(), transaction1, new ManagerOverride.OverrideCallback()
        {
            @Override
            public void onOverrideResult(String accessCode, boolean success)
            {
                if (success)
                {
                    CashFragment.this.listener.processTransaction(transaction1);
                }
            }
        });
    }

    /**
     * Adds a cash tender to the order's split payment without calling processTransaction. The
     * order is then recalculated so its amount due drops before the listener is told a payment was
     * added.
     */
    private void payWithSplitTender(long accepted)
    {
        final Transaction transaction = new Transaction(this.getContext());
        transaction.setTenderType(2);
        transaction.setAdjustedAmount(accepted);
        transaction.setSettlementAmount(0);
        this.order.fillTransaction(transaction, this.refund);
        if (RegisterPermissions.isTransactionAllowed(this.context2, transaction))
        {
            // addTender must come before recalculate so the new tender is counted in the amount
            // due that the listener then sees.
            this.order.getSplitPayment().addTender(transaction);
            this.order.recalculate();
            this.listener.onPaymentAdded(this.refund);
            return;
        }

        ManagerOverride.promptManagerOverride(this.getActivity(), transaction, new ManagerOverride.OverrideCallback()
        {
            @Override
            public void onOverrideResult(String accessCode, boolean success)
            {
                if (success)
                {
                    CashFragment.this.order.getSplitPayment().addTender(transaction);
                    CashFragment.this.order.recalculate();
                    CashFragment.this.listener.onPaymentAdded(CashFragment.this.refund);
                }
            }
        });
    }

    /**
     * Index 0 shows the keypad, and any other value shows the bills. Switching clears the pay
     * amount so an amount built in one mode does not carry into the other.
     */
    private void selectTab(int index)
    {
        if (selectedTab != index)
        {
            selectedTab = index;

            // Stored as a string and read back with getIntSetting in onCreateView.
            Session.setSetting(context2, "selectedCashTab", "" + index);

            payAmountField.setValue(0);
            refreshTotals();

            if (index == 0)
            {
                // Show keypad
                billsLayout.setVisibility(View.GONE);
                billsTabButton.setBackgroundResource(R.drawable.buttons_down);
                billsTabButton.setTextColor(ContextCompat.getColor(context2,R.color.colorTextSecondaryWhite));

                keypadLayout.setVisibility(View.VISIBLE);
                keysTabButton.setBackgroundResource(R.drawable.buttons_up);
                keysTabButton.setTextColor(ContextCompat.getColor(context2,R.color.white));
            }
            else
            {
                // Show bills
                keypadLayout.setVisibility(View.GONE);
                keysTabButton.setBackgroundResource(R.drawable.buttons_down);
                keysTabButton.setTextColor(ContextCompat.getColor(context2,R.color.colorTextSecondaryWhite));

                billsLayout.setVisibility(View.VISIBLE);
                billsTabButton.setBackgroundResource(R.drawable.buttons_up);
                billsTabButton.setTextColor(ContextCompat.getColor(context2, R.color.white));
            }
        }
    }

    /**
     * Final tender of a split payment: it records change from changeAmountField, adds the tender,
     * completes the split on the order and hands the split to the listener.
     */
    private void payFull(long accepted)
    {
        final Transaction transaction = new Transaction(this.getContext());
        transaction.setTenderType(2);
        transaction.setAdjustedAmount(accepted);
        transaction.setSettlementAmount(this.changeAmountField.getRawValue());
        this.order.fillTransaction(transaction, this.refund);
        if (RegisterPermissions.isTransactionAllowed(this.context2, transaction))
        {
            this.order.getSplitPayment().addTender(transaction);
            this.order.completeSplitPayment();
            this.listener.onSplitPaymentComplete(this.order.getSplitPayment());
            return;
        }

        ManagerOverride.promptManagerOverride(this.getActivity(), transaction, new ManagerOverride.OverrideCallback()
        {
            @Override
            public void onOverrideResult(String accessCode, boolean success)
            {
                if (success)
                {
                    CashFragment.this.order.getSplitPayment().addTender(transaction);
                    CashFragment.this.order.completeSplitPayment();
                    CashFragment.this.listener.onSplitPaymentComplete(CashFragment.this.order.getSplitPayment());
                }
            }
        });
    }

    /**
     * The refund flag travels in the fragment arguments under refundArgKey.
     */
    public static CashFragment newInstanceWithRefund(boolean isRefund)
    {
        Bundle args = new Bundle();
        args.putBoolean(CashFragment.refundArgKey, isRefund);

        CashFragment fragment = new CashFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // this.order is read a few lines below, so it must already be set when the view is
        // created.
        View view = inflater.inflate(R.layout.fragment_cash, container, false);
        this.context2 = this.getContext();
        this.payAmountField = (CurrencyEditText)view.findViewById(R.id.payAmountTextView);

        this.remainingAmountField = (CurrencyEditText)view.findViewById(R.id.remainingAmountTextView);
        // Before anything is typed, the remaining amount starts at the full amount due.
        this.remainingAmountField.setValue(this.order.getAmountDue());

        this.changeAmountField = (CurrencyEditText)view.findViewById(R.id.changeAmountTextView);

        this.keysTabButton = (TextView)view.findViewById(R.id.tab_keys);
        // The tab buttons share keyClickListener, so their labels must equal the Keypad and
        // Cash_Bills strings for tabs to switch.
        this.keysTabButton.setOnClickListener(this.keyClickListener);

        this.billsTabButton = (TextView)view.findViewById(R.id.tab_bills);
        this.billsTabButton.setOnClickListener(this.keyClickListener);

        this.keypadLayout = view.findViewById(R.id.keypadLayout);
        this.billsLayout = view.findViewById(R.id.billsLayout);

        view.findViewById(R.id.keypad_1).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_2).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_3).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_4).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_5).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_6).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_7).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_8).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_9).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_0).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_00).setOnClickListener(this.keyClickListener);
        view.findViewById(R.id.keypad_del).setOnClickListener(this.keyClickListener);

        this.keypadTenderButton = (TextView)view.findViewById(R.id.keypad_tender);
        this.billsTenderButton = (TextView)view.findViewById(R.id.bills_tender);
        this.keypadTenderButton.setOnClickListener(this.keyClickListener);
        this.billsTenderButton.setOnClickListener(this.keyClickListener);
        if (this.refund)
        {
            this.keypadTenderButton.setText(getString(R.string.Refund));
            this.keypadTenderButton.setBackgroundResource(R.drawable.refund_button_bg);
            this.billsTenderButton.setText(getString(R.string.Refund));
            this.billsTenderButton.setBackgroundResource(R.drawable.refund_button_bg);
        }

        view.findViewById(R.id.bills_1).setOnClickListener(this.billClickListener);
        view.findViewById(R.id.bills_5).setOnClickListener(this.billClickListener);
        view.findViewById(R.id.bills_10).setOnClickListener(this.billClickListener);
        view.findViewById(R.id.bills_20).setOnClickListener(this.billClickListener);
        view.findViewById(R.id.bills_50).setOnClickListener(this.billClickListener);
        view.findViewById(R.id.bills_100).setOnClickListener(this.billClickListener);

        // The selectedTab field is still -1 here, so a saved 0 or 1 always runs the full layout
        // setup in selectTab.
        int selectedTab = Session.getIntSetting(this.context2, "selectedCashTab");
        this.selectTab(selectedTab);
        return view;
    }

    /**
     * Clears selectedTab so selectTab reapplies the current tab. This also resets the pay amount
     * to zero and refreshes totals.
     */
    @Override
    public void refreshLabels()
    {
        int already = this.selectedTab;
        this.selectedTab = -1;
        this.selectTab(already);
    }

    /**
     * Refunds cannot exceed the amount due. With 1500 due and 2000 typed, the field is set to
     * 1500, a toast is shown, and the recursive call then passes this check and continues.
     */
    public void refreshTotals()
    {
        long accepted = this.payAmountField.getRawValue();
        if (this.refund && accepted > this.order.getAmountDue())
        {
            this.payAmountField.setValue(this.order.getAmountDue());
            Toast.makeText(this.context2, R.string.Refund_Amount_Overage_Message, Toast.LENGTH_SHORT).show();
            this.refreshTotals();
            return;
        }

        this.remainingAmountField.setValue(this.order.amountRemaining(accepted));
        this.changeAmountField.setValue(this.order.getOverpayment(accepted));

        // Top line reads Refund or Pay with the currency symbol and the formatted typed amount,
        // and the bottom line shows what is still due after it.
        String top = "";
        if (this.refund)
            top = this.getString(R.string.Refund_colon) + " " + AppConfig.getCurrencySymbol(this.context2) + PosUtils.formatAmount(accepted);
        else
            top = this.getString(R.string.Pay_Colon) + " " + AppConfig.getCurrencySymbol(this.context2) + PosUtils.formatAmount(accepted);

        String bottom = this.getString(R.string.Due_Colon) + " " + AppConfig.getCurrencySymbol(this.context2) + PosUtils.formatAmount(this.order.amountRemaining(accepted));

        // Each peripheral is updated only when DeviceManager reports it ready; the swiper gets
        // both lines joined by a newline.
        if (DeviceManager.isPrimaryReady())
            DeviceManager.getPrimaryPeripheral().onTextEvent(top, bottom);

        if (DeviceManager.isSwiperReady())
            DeviceManager.getSwiperPeripheral().setAddress(top + "\n" + bottom);

    }
}
