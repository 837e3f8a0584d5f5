/*
 * Builds a full-screen cash-count dialog in which the user types how many of each bill and coin
 * are in the drawer. Each count field has its own watcher that writes count times the
 * denomination, in cents, into a paired label. One shared watcher on all twelve labels parses them
 * back, sums them and compares the sum with the expected cash total read when the dialog was
 * created. It then updates the running total and the over/short line. With a listener, the OK
 * button reports the total text; without one, OK is hidden and the over/short line is shown.
 */
package com.belberen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.cashregister.R;

public class CashDrawerDialog {
    private Context context;
    /**
     * Read once per createDialog call and compared directly with the sum of parseAmountToCents
     * results, so both must be in the same unit.
     */
    private long expectedTotal;
    private TextView overShortView;

    /**
     * Amount is the denomination in cents (500 for fives, 25 for quarters). On each edit the whole
     * field text is re-read, so pasted or deleted text is handled the same way. For example, "3"
     * in the fives field gives 3 * 500 = 1500, formatted into the label.
     */
    private static TextWatcher createAmountWatcher(final EditText editText, final TextView amountView, final int amount) {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The int denomination is widened to long by the multiplication, and non-numeric
                // or empty text counts as zero.
                long userAmount = amount * PosUtils.parseLongOrZero(editText.getText().toString());
                // Changing this label fires the shared total watcher registered on it further
                // down, which is how the grand total follows every keystroke.
                amountView.setText(PosUtils.formatAmount(userAmount));
            }
        };
    }

    /**
     * Receives the total label text with its first character, the currency symbol, removed.
     */
    public interface CashDrawListener {
        void onAmountConfirmed(String total);
    }

    /**
     * Without a listener the OK button is hidden, so the dialog only shows the over/short result.
     */
    public AlertDialog createDialog(final Activity parentActiviy) {
        return createDialog(parentActiviy, null);
    }

    public AlertDialog createDialog(final Activity parentActiviy, final CashDrawListener listener) {
        // The context and over/short view are stored on the instance and read later by the
        // watchers and click handlers, so a second call overwrites what an earlier dialog's
        // callbacks use.
        this.context = parentActiviy;
        final Resources resources = context.getResources();

        // Captured once; later changes to the stored cash total are not reflected while the dialog
        // is open.
        this.expectedTotal = AppConfig.getDataStore(context).getCashTotal();

        LayoutInflater inflater;
        inflater = LayoutInflater.from(parentActiviy);
        final View cashDrawerView = inflater.inflate(R.layout.dialog_cashdraw, null);

        this.overShortView = (TextView) cashDrawerView.findViewById(R.id.cashDrawer_OverShortTV);

        //One Dollar
        EditText ones_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_ones);
        final TextView ones_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_onesTV));
        ones_TV.setText(PosUtils.formatAmount2(0));
        // Bills use dollars times 100 cents; the coin rows below use their value in cents
        // directly.
        ones_ET.addTextChangedListener(createAmountWatcher(ones_ET, ones_TV, 1 * 100));

        //Five Dollars
        EditText fives_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_fives);
        final TextView fives_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_fivesTV));
        fives_TV.setText(PosUtils.formatAmount2(0));
        fives_ET.addTextChangedListener(createAmountWatcher(fives_ET, fives_TV, 5 * 100));

        //Ten Dollars
        EditText tens_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_tens);
        final TextView tens_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_tensTV));
        tens_TV.setText(PosUtils.formatAmount2(0));
        tens_ET.addTextChangedListener(createAmountWatcher(tens_ET, tens_TV, 10 * 100));

        //Twenty Dollars
        EditText twenties_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_twenties);
        final TextView twenties_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_twentiesTV));
        twenties_TV.setText(PosUtils.formatAmount2(0));
        twenties_ET.addTextChangedListener(createAmountWatcher(twenties_ET, twenties_TV, 20 * 100));

        //Fifty Dollars
        EditText fifties_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_fifties);
        final TextView fifties_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_fiftiesTV));
        fifties_TV.setText(PosUtils.formatAmount2(0));
        fifties_ET.addTextChangedListener(createAmountWatcher(fifties_ET, fifties_TV, 50 * 100));

        //Hundred Dollars
        EditText hundreds_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_hundreds);
        final TextView hundreds_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_hundredsTV));
        hundreds_TV.setText(PosUtils.formatAmount2(0));
        hundreds_ET.addTextChangedListener(createAmountWatcher(hundreds_ET, hundreds_TV, 100 * 100));

        //Pennies
        final EditText pennies_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_pennies);
        final TextView pennies_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_penniesTV));
        pennies_TV.setText(PosUtils.formatAmount2(0));
        pennies_ET.addTextChangedListener(createAmountWatcher(pennies_ET, pennies_TV, 1));

        //Nickels
        EditText nickels_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_nickels);
        final TextView nickels_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_nickelsTV));
        nickels_TV.setText(PosUtils.formatAmount2(0));
        nickels_ET.addTextChangedListener(createAmountWatcher(nickels_ET, nickels_TV, 5));

        //Dimes
        EditText dimes_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_dimes);
        final TextView dimes_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_dimesTV));
        dimes_TV.setText(PosUtils.formatAmount2(0));
        dimes_ET.addTextChangedListener(createAmountWatcher(dimes_ET, dimes_TV, 10));

        //Quarters
        EditText quarters_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_quarters);
        final TextView quarters_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_quartersTV));
        quarters_TV.setText(PosUtils.formatAmount2(0));
        quarters_ET.addTextChangedListener(createAmountWatcher(quarters_ET, quarters_TV, 25));

        //Half Dollars
        EditText halfDollars_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_halfDollars);
        final TextView halfDollars_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_halfDollarsTV));
        halfDollars_TV.setText(PosUtils.formatAmount2(0));
        halfDollars_ET.addTextChangedListener(createAmountWatcher(halfDollars_ET, halfDollars_TV, 50));

        //Dollars
        EditText dollars_ET = (EditText) cashDrawerView.findViewById(R.id.cashDraw_dollars);
        final TextView dollars_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_dollarsTV));
        dollars_TV.setText(PosUtils.formatAmount2(0));
        dollars_ET.addTextChangedListener(createAmountWatcher(dollars_ET, dollars_TV, 100));

        //Set Total Textview
        final TextView total_TV = ((TextView) cashDrawerView.findViewById(R.id.cashDraw_totalTV));
        // The OK handler strips the first character of this label, relying on the currency symbol
        // being prepended here.
        total_TV.setText(AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount2(0));

        //Add observers
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                long total = 0;

                total += PosUtils.parseAmountToCents(ones_TV.getText().toString());
                total += PosUtils.parseAmountToCents(fives_TV.getText().toString());
                total += PosUtils.parseAmountToCents(tens_TV.getText().toString());
                total += PosUtils.parseAmountToCents(twenties_TV.getText().toString());
                total += PosUtils.parseAmountToCents(fifties_TV.getText().toString());
                total += PosUtils.parseAmountToCents(hundreds_TV.getText().toString());

                //Coins
                total += PosUtils.parseAmountToCents(pennies_TV.getText().toString());
                total += PosUtils.parseAmountToCents(nickels_TV.getText().toString());
                total += PosUtils.parseAmountToCents(dimes_TV.getText().toString());
                total += PosUtils.parseAmountToCents(quarters_TV.getText().toString());
                total += PosUtils.parseAmountToCents(halfDollars_TV.getText().toString());
                total += PosUtils.parseAmountToCents(dollars_TV.getText().toString());

                // The difference is always computed as larger minus smaller, so the shown amount
                // is never negative; the ShortBy or OverBy text gives the direction.
                if (total < expectedTotal) {
                    String j = resources.getString(R.string.ShortBy) + " " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(expectedTotal - total);
                    overShortView.setText(j);
                } else if (total > expectedTotal) {
                    String j = resources.getString(R.string.OverBy) + " " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(total - expectedTotal);
                    overShortView.setText(j);
                } else {
                    // When balanced, the line shows the counted total itself.
                    String j = resources.getString(R.string.Balanced) + " " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(total);
                    overShortView.setText(j);
                }

                String currencySymbol = AppConfig.getCurrencySymbol(context);
                String totalStr = currencySymbol + PosUtils.formatAmount(total);
                total_TV.setText(totalStr);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Registered only after every label got its initial zero text, so setup does not trigger a
        // total calculation; the total label keeps its own initial zero until the first edit.
        ones_TV.addTextChangedListener(textWatcher);
        fives_TV.addTextChangedListener(textWatcher);
        tens_TV.addTextChangedListener(textWatcher);
        twenties_TV.addTextChangedListener(textWatcher);
        fifties_TV.addTextChangedListener(textWatcher);
        hundreds_TV.addTextChangedListener(textWatcher);
        nickels_TV.addTextChangedListener(textWatcher);
        dimes_TV.addTextChangedListener(textWatcher);
        quarters_TV.addTextChangedListener(textWatcher);
        halfDollars_TV.addTextChangedListener(textWatcher);
        dollars_TV.addTextChangedListener(textWatcher);
        pennies_TV.addTextChangedListener(textWatcher);

        // Not cancelable, so the back key and outside touches do not close it; only the two
        // buttons dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(parentActiviy, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setTitle(null)
                .setIcon(0)
                .setView(cashDrawerView)
                .setCancelable(false)
                .create();

        View okButton = cashDrawerView.findViewById(R.id.positiveButton);
        // This button can only be clicked when a listener was given, since it is hidden otherwise.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAmountConfirmed(total_TV.getText().toString().substring(1));
                // The keyboard is hidden while the dialog still exists, so its focused view is
                // still available for the call.
                PosUtils.hideKeyboard(context, dialog.getCurrentFocus());
                dialog.dismiss();
            }
        });

        // Chooses between confirm mode, where OK reports the total, and view mode, where the
        // over/short line is shown instead.
        if (listener == null) {
            okButton.setVisibility(View.GONE);
            overShortView.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.VISIBLE);
            overShortView.setVisibility(View.GONE);
        }


        View cancelButton = cashDrawerView.findViewById(R.id.negativeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure while hiding the keyboard is only logged, and the finally block
                // still closes the dialog.
                try {
                    PosUtils.hideKeyboard(context, dialog.getCurrentFocus());
                } catch (Exception e) {
                    PosUtils.logDebug(this, e.getMessage());
                } finally {
                    dialog.dismiss();
                }
            }
        });

        // Returned without being shown; the caller must call show().
        return dialog;
    }
}
