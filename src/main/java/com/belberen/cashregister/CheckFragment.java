/*
 * Runs the check tender screen (tender type 3), which collects a check number and a pay amount
 * that defaults to the full amount held in orderId. The cashier can enter a smaller split amount
 * through a temporary keypad mode, which is marked by the pending flag and ends with either Set
 * Pay Amount or Cancel. Changes to the pay amount show or hide the overage and remaining lines and
 * update the peripheral text. Submit validates the input, then sends the transaction through the
 * permission check or the manager override. refreshLabels keeps orderId in step with the order's
 * amount due until submitCheck locks input.
 */
package com.belberen.cashregister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.ManagerOverride;
import com.belberen.cashregister.peripheral.RegisterPermissions;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Transaction;

public class CheckFragment extends KeypadFragment
{
    private FragmentTitle titleBar;
    private KeypadLineItem checkNumberLineItem;
    private CurrencyEditText checkNumberField;
    private KeypadLineItem payAmountLineItem;
    private CurrencyEditText payAmountField;
    private BrandedTextView payAmountMainButton;
    private KeypadLineItem remainingAmountLineItem;
    private CurrencyEditText remainingAmountField;
    private View overageErrorView;

    public static CheckFragment newInstance()
    {
        return new CheckFragment();
    }

    /**
     * Shows the overage error when the pay amount is above orderId. The remaining line is hidden
     * at zero, and the second peripheral line is then left empty; with 5000 due and 3000 paid,
     * both carry the amount remaining.
     */
    @Override
    public void onInputChanged()
    {
        long payAmount = this.payAmountField.getRawValue();

        if (payAmount > this.orderId)
        {
            this.overageErrorView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.overageErrorView.setVisibility(View.GONE);
        }

        long remainingAmount = this.order.amountRemaining(payAmount);

        String secondLine = "";

        this.remainingAmountField.setValue(remainingAmount);
        if (this.remainingAmountField.getRawValue() == 0)
            this.remainingAmountLineItem.setVisibility(View.GONE);
        else
        {
            this.remainingAmountLineItem.setVisibility(View.VISIBLE);
            secondLine = this.getString(R.string.Due_Colon) + " " + AppConfig.getCurrencySymbol(this.context) + PosUtils.formatAmount(this.order.amountRemaining(payAmount));
        }


        String firstLine = this.getString(R.string.Pay_Colon) + " " + AppConfig.getCurrencySymbol(this.context) + PosUtils.formatAmount(payAmount);

        if (DeviceManager.isPrimaryReady())
            DeviceManager.getPrimaryPeripheral().onTextEvent(firstLine, secondLine);

        if (DeviceManager.isSwiperReady())
            DeviceManager.getSwiperPeripheral().setAddress(firstLine + "\n" + secondLine);
    }

    /**
     * The keypad must be bound before setupSubmitButton, which puts the Submit action on it. Only
     * the check number line is registered as a keypad payment line, while the pay amount is edited
     * through the main button's override mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_check, container, false);

        this.titleBar = (FragmentTitle)view.findViewById(R.id.fragment_title);
        this.titleBar.setTransaction(this.order, 3, this.refund);

        this.keypad = (Keypad)view.findViewById(R.id.keypad);
        this.setupSubmitButton();

        this.overageErrorView = view.findViewById(R.id.overageError);

        this.checkNumberLineItem = (KeypadLineItem)view.findViewById(R.id.checkNumberLineItem);
        this.checkNumberLineItem.setOnClickListener(this);
        this.checkNumberField = this.checkNumberLineItem.getField();

        this.payAmountLineItem = (KeypadLineItem)view.findViewById(R.id.payAmountLineItem);
        this.payAmountMainButton = this.payAmountLineItem.getMainButton();
        this.payAmountMainButton.setOnClickListener(this);
        this.payAmountField = this.payAmountLineItem.getField();

        this.remainingAmountLineItem = (KeypadLineItem)view.findViewById(R.id.remainingAmountLineItem);
        this.remainingAmountField = this.remainingAmountLineItem.getField();

        this.payAmountField.addTextChangedListener(this.textWatcher);
        // Pre-fills the pay amount with orderId, the full amount due, so a plain submit pays the
        // whole balance.
        this.payAmountField.setValue(this.orderId);
        this.payAmountField.addTextChangedListener(this.textWatcher);

        this.keypad.setPaymentLines(new KeypadLineItem[]{this.checkNumberLineItem});
        return view;
    }

    /**
     * Tapping a line item makes it the active keypad line, except while a pay amount is being
     * entered.
     */
    @Override
    public void onClick(View view)
    {
        if (view instanceof KeypadLineItem)
        {
            if (!this.pending && this.keypad != null)
            {
                this.keypad.setActiveLineItem((KeypadLineItem)view);
            }
        }
        else if (view.equals(this.payAmountMainButton))
        {
            // The main button toggles on its literal text. Reset Pay restores the full amount, and
            // any other label enters pay amount mode: it remembers the active line and current
            // amount, clears the field, hides the button and swaps the action buttons.
            if (this.payAmountMainButton.getText().equals("Reset Pay"))
            {
                this.payAmountField.setValue(this.orderId);
                this.payAmountMainButton.setText("Split Pay");
            }
            else
            {
                this.pending = true;
                this.selectedLineItem = this.keypad.getActiveLineItem();
                this.keypad.setActiveLineItem(this.payAmountLineItem);
                this.lastAmount = this.payAmountField.getRawValue();
                this.payAmountField.setValue(0);
                this.payAmountMainButton.setVisibility(View.GONE);
                this.showOverrideKeypad();
            }
        }
    }

    /**
     * Cancel restores the remembered amount. Set Pay Amount keeps the entry only if it passes the
     * tip and range checks; on failure it returns early and stays in pending mode. Both successful
     * exits relabel the main button, restore the previously active line and put the Submit action
     * back.
     */
    private void showOverrideKeypad()
    {
        keypad.setActionButtons("Set Pay Amount", "Cancel", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (view.equals(CheckFragment.this.keypad.findViewById(R.id.keypad_negative)))
                {
                    CheckFragment.this.payAmountField.setValue(CheckFragment.this.lastAmount);
                    CheckFragment.this.pending = false;

                    if (CheckFragment.this.payAmountField.getRawValue() < CheckFragment.this.orderId)
                        CheckFragment.this.payAmountMainButton.setText("Reset Pay");
                    else
                        CheckFragment.this.payAmountMainButton.setText("Split Pay");

                    CheckFragment.this.payAmountMainButton.setVisibility(View.VISIBLE);


                    if (CheckFragment.this.selectedLineItem != null)
                    {
                        CheckFragment.this.keypad.setActiveLineItem(CheckFragment.this.selectedLineItem);
                        CheckFragment.this.selectedLineItem = null;
                    }
                }
                else
                {
                    // If the order carries a tip and nothing is paid yet, the first payment must
                    // cover the tip: with a 300 tip, a 200 entry is rejected.
                    if (CheckFragment.this.order.getTip() > 0 && !CheckFragment.this.order.isPartlyPaid() && CheckFragment.this.payAmountField.getRawValue() < CheckFragment.this.order.getTip())
                    {
                        Toast.makeText(CheckFragment.this.context, R.string.Pay_Amount_Must_Be_Greater_Than_Tip, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // With 5000 due, 5000 is accepted and labelled Split Pay, 3000 is accepted and
                    // labelled Reset Pay, and 0 or 6000 shows Invalid_Amount.
                    if (CheckFragment.this.payAmountField.getRawValue() <= CheckFragment.this.orderId && CheckFragment.this.payAmountField.getRawValue() != 0)
                    {
                        CheckFragment.this.pending = false;

                        if (CheckFragment.this.payAmountField.getRawValue() < CheckFragment.this.orderId)
                            CheckFragment.this.payAmountMainButton.setText("Reset Pay");
                        else
                            CheckFragment.this.payAmountMainButton.setText("Split Pay");

                        CheckFragment.this.payAmountMainButton.setVisibility(View.VISIBLE);

                        if (CheckFragment.this.selectedLineItem != null)
                        {
                            CheckFragment.this.keypad.setActiveLineItem(CheckFragment.this.selectedLineItem);
                            CheckFragment.this.selectedLineItem = null;
                        }

                    }
                    else
                    {
                        Toast.makeText(CheckFragment.this.context, R.string.Invalid_Amount, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                CheckFragment.this.setupSubmitButton();
            }
        });
    }

    /**
     * Skipped after submitCheck sets inputLocked. paySet is taken before orderId is updated, so a
     * pay amount equal to the old due follows the new due (5000 becomes 4000), while a custom
     * amount such as 3000 is kept and only re-displayed.
     */
    @Override
    public void refreshLabels()
    {
        if (!this.inputLocked)
        {
            this.titleBar.setTransaction(this.order, 3, refund);
            boolean paySet = this.payAmountField.getRawValue() != this.orderId;

            this.orderId = this.order.getAmountDue();

            if (!paySet)
            {
                this.payAmountField.setValue(this.orderId);
            }
            else
            {
                this.onInputChanged();
            }
        }
    }

    /**
     * Locks input first so refreshLabels cannot change amounts while the transaction is pending.
     * The trimmed check number goes on the transaction, and fillTransaction is always called with
     * refund false.
     */
    public void submitCheck()
    {
        this.inputLocked = true;
        final Transaction transaction = new Transaction(this.context);
        transaction.setTenderType(3);
        transaction.setCheckNumber(this.checkNumberField.getText().toString().trim());
        transaction.setAdjustedAmount(this.payAmountField.getRawValue());
        this.order.fillTransaction(transaction, false);
        if (RegisterPermissions.isTransactionAllowed(this.context, transaction))
            this.listener.processTransaction(transaction);
        else
        {
            ManagerOverride.promptManagerOverride(this.getActivity(), transaction, new ManagerOverride.OverrideCallback()
            {
                @Override
                public void onOverrideResult(String accessCode, boolean success)
                {
                    if (success)
                    {
                        CheckFragment.this.listener.processTransaction(transaction);
                    }
                }
            });
        }
    }

    /**
     * Checks run in order and only the first failure shows its toast: an empty check number, the
     * tip rule, then the requirement that the amount be above zero and not above orderId.
     */
    public boolean validateInput()
    {
        boolean isValid = false;

        if (this.checkNumberField.getText().toString().trim().isEmpty())
            Toast.makeText(this.context, R.string.Invalid_Check_Number, Toast.LENGTH_SHORT).show();
        else if (this.order.getTip() > 0 && !this.order.isPartlyPaid() && this.payAmountField.getRawValue() < this.order.getTip())
            Toast.makeText(this.context, R.string.Pay_Amount_Must_Be_Greater_Than_Tip, Toast.LENGTH_SHORT).show();
        else if (this.payAmountField.getRawValue() > this.orderId || this.payAmountField.getRawValue() == 0)
            Toast.makeText(this.context, R.string.Invalid_Amount, Toast.LENGTH_SHORT).show();
        else
            isValid = true;

        return isValid;
    }

    /**
     * Puts a single Submit action on the keypad with no negative button; submitCheck runs only
     * when validateInput passes.
     */
    private void setupSubmitButton()
    {
        this.keypad.setActionButtons(getString(R.string.Submit), null, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (CheckFragment.this.validateInput())
                    CheckFragment.this.submitCheck();
            }
        });
    }
}
