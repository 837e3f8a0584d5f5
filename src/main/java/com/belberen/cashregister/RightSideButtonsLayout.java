/*
 * Drives the register's right-hand button panel, which stacks five sub-layouts (primary, payment,
 * promotion, customer, edit item) and shows one at a time: refreshLayout returns to the primary
 * layout, and the show methods hide it and reveal another. Every button click goes through
 * onClick, which either calls a RegisterCallbacks method or a local select method that records
 * selectedButton and asks the callbacks to show the matching screen. The shared fields order,
 * selectedButton, visibleButtons, isRefund and newCustomerSelected are read by updateButtonStates
 * to paint the blue highlight. onFinishInflate must bind the views first, setFragmentListener must
 * supply callbacks before any click, and onOrderChanged must supply the order before the methods
 * that use it without a null check.
 */
package com.belberen.cashregister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.RegisterCallbacks;
import com.belberen.cashregister.peripheral.RegisterPermissions;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Order;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.ArrayList;

public class RightSideButtonsLayout extends FrameLayout implements View.OnClickListener, Order.OrderListener {

    /**
     * Cached in onFinishInflate and used for drawables, toasts, permission checks and keyboard
     * toggling.
     */
    private Context context;
    private Resources resources;

    private BrandedTextView tenderButton;
    private BrandedTextView customerNameText;

    // buttons on the order screen.
    private BrandedTextView quickCashButton;
    private BrandedTextView newOrderButton;

    // buttons on the payment screen.
    private BrandedTextView backToOrderButton;
    private BrandedTextView cashButton;
    private BrandedTextView checkButton;
    private BrandedTextView creditButton;
    private BrandedTextView debitButton;
    private BrandedTextView giftButton;
    private BrandedTextView ebtCashButton;
    private BrandedTextView ebtFoodStampButton;

    // payment buttons currently shown on the payment layout.
    private ArrayList<View> visibleButtons;

    // layouts
    private View primaryLayout;
    private View paymentLayout;
    private View promotionLayout;
    private View customerLayout;
    private View editItemLayout;

    /**
     * Set true only by showPaymentButtons when at least one payment button is visible, reset by
     * refreshLayout, and read through isPaymentShown.
     */
    private boolean paymentShown;

    /**
     * Refund flag from the most recent showPaymentButtons call; it hides the check, EBT cash and
     * tip buttons and is passed on to the cash, credit, debit, gift and food stamp callbacks.
     */
    private boolean isRefund;

    /**
     * Supplied only by onOrderChanged and null until then; showPaymentButtons(),
     * updateTipVisibility, updateCustomerName and the EBT select methods dereference it without a
     * check.
     */
    private Order order;

    // customer
    private View customerButton;
    private BrandedTextView enterGuestButton;
    private BrandedTextView addNewCustomerButton;
    private BrandedTextView selectCustomerButton;

    private BrandedTextView heldOrderButton;

    private BrandedTextView backToOrderCustomerButton;

    private View addTipButton;
    private CurrencyEditText tipAmountField;

    private BrandedTextView refundButton;

    private boolean newCustomerSelected; // true highlights select customer, false highlights add new customer.


    // buttons on the promotion layout.
    private BrandedTextView applyPromoButton;
    private BrandedTextView printPromoButton;
    private BrandedTextView printAllPromosButton;
    private BrandedTextView removePromoButton;
    private BrandedTextView backToOrderPromoButton;
    private BrandedTextView promoButton;

    // buttons on the edit item layout.
    private BrandedTextView backToOrderEditItemButton;
    private BrandedTextView editComboItemsButton;
    private BrandedTextView editQtyPriceButton;
    private BrandedTextView removeItemButton;

    /**
     * The fixed order of this array decides the order of visibleButtons, so the first enabled
     * entry (cash, if enabled) is the one selectFirstVisibleButton clicks.
     */
    private BrandedTextView[] paymentButtons;

    /**
     * The currently highlighted button; each select method compares against it so a repeated tap
     * does not call the callbacks again, and clearing it to null lets the next selection go
     * through.
     */
    private View selectedButton;

    /**
     * Set by setFragmentListener; only the EBT select methods check it for null before use.
     */
    private RegisterCallbacks callbacks;


    /**
     * Only the inflation constructor exists, and every view field stays null until onFinishInflate
     * runs.
     */
    public RightSideButtonsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // updates selected state for each button. Selected buttons are blue
    private void updateButtonStates() {
        // The payment layout is checked first, then customer, then edit item; the primary and
        // promotion layouts have no branch, so no backgrounds change while they are showing.
        if(paymentLayout.getVisibility() == VISIBLE) {
            for(View button : visibleButtons) {
                // View does not override equals, so this is a reference comparison against the one
                // selected button.
                if(button.equals(selectedButton)) {
                    button.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_off_blue));
                } else {
                    button.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_bg));
                }
            }
        } else if(customerLayout.getVisibility() == VISIBLE) {
            // Reading it as the field comment describes, true (the default set by
            // showCustomerLayout) highlights select customer and false, set when add new customer
            // is tapped, highlights add new customer.
            if(newCustomerSelected) {
                selectCustomerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_off_blue));
                addNewCustomerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_bg));
            } else {
                addNewCustomerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_off_blue));
                selectCustomerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_bg));

            }
        } else if(editItemLayout.getVisibility() == VISIBLE) {

            // Edit qty is highlighted only when it is the selected button; any other selection,
            // including null, highlights combo editing.
            if (editQtyPriceButton.equals(selectedButton)) {
                editQtyPriceButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_off_blue));
                editComboItemsButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_bg));
            } else {
                editComboItemsButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_off_blue));
                editQtyPriceButton.setBackground(ContextCompat.getDrawable(context, R.drawable.keypad_num_bg));
            }
        }
    }

    // opens combo item editing for the selected item.
    private void selectComboEdit() {
        if(!editComboItemsButton.equals(selectedButton)) {
            selectedButton = editComboItemsButton;
            // Passes the currently selected item to addLineItemQuietly with the flag true, then
            // repaints so the combo button turns blue.
            callbacks.addLineItemQuietly(callbacks.getSelectedItem(), true);
            updateButtonStates();
        }
    }

    private void selectEditQty() {
        // Once showEditItemLayout has preselected this button, further taps on it are ignored
        // until another button becomes the selection.
        if(!editQtyPriceButton.equals(selectedButton)) {
            selectedButton = editQtyPriceButton;
            callbacks.editLineItem(callbacks.getSelectedItem());
        }
    }

    // show input dialog for guest name, has option to remove guest name.
    private void showGuestNameDialog() {
        // Inflated with no parent because the dialog, not this layout, becomes the owner of the
        // view.
        View rootView = LayoutInflater.from(context).inflate(R.layout.input_dialog_view, null);
        final CurrencyEditText input = (CurrencyEditText) rootView.findViewById(R.id.editText);
        input.setTextInput();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        input.setMaxLines(1);
        ((TextView) rootView.findViewById(R.id.message)).setText("Enter Guest Name");
        AlertDialog.Builder builder = callbacks.createDialogBuilder()
                .setTitle("Guest")
                .setView(rootView)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed before the check and before saving; for example "
                        // Table 4 " is stored as "Table 4", while "   " reopens a fresh dialog and
                        // shows an invalid name toast.
                        if(!input.getText().toString().trim().isEmpty()) {
                            order.setCustomerName(input.getText().toString().trim());
                            callbacks.clearScreen();
                        }
                        else {
                            showGuestNameDialog();
                            Toast.makeText(context, R.string.Invalid_Name, Toast.LENGTH_SHORT).show();
                        }
                        // Each button path toggles the keyboard once, balancing the toggle that
                        // opened it after show.
                        PosUtils.toggleKeyboard(context, input);
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PosUtils.toggleKeyboard(context, input);
                    }
                })
                .setCancelable(false);
        // The remove option appears only when a guest name is already set; getCustomerName is
        // dereferenced, so it must not return null.
        if(!order.getCustomerName().isEmpty()){
            builder.setNeutralButton("Remove Guest Name", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PosUtils.toggleKeyboard(context, input);
                    order.setCustomerName("");
                    callbacks.clearScreen();
                }
            });
        }
        builder.show();
        // Focus is requested after show so the keyboard toggle below opens on the input field.
        input.requestFocus();
        PosUtils.toggleKeyboard(context, input);
    }

    // back to order: abandons a partly paid order, otherwise removes any tip and returns to the order.
    private void handleTipButton() {
        // A partly paid order goes to confirmAbandonOrder with its tip left as is; otherwise any
        // positive tip is zeroed with a toast and the screen is cleared.
        if(order != null && order.isPartlyPaid()) {
            callbacks.confirmAbandonOrder();
        } else {
            if (order != null && order.getTip() > 0L) {
                order.setTip(0L);
                Toast.makeText(context, "Tip has been removed.", Toast.LENGTH_LONG).show();
            }
            callbacks.clearScreen();
        }
    }

    public String getString(int resId) {
        return resources.getString(resId);
    }

    public void refreshLayout() {
        // Leaving the payment layout, so isPaymentShown reports false until showPaymentButtons
        // succeeds again.
        paymentShown = false;

        // The customer button appears only when Session reports pending records, and the name is
        // refreshed only when an order is known.
        if(!Session.hasPendingRecords(context)) {
            customerButton.setVisibility(View.GONE);
        } else {
            if(order != null) {
                updateCustomerName();
            }
            customerButton.setVisibility(View.VISIBLE);
        }

        // && binds tighter than ||, so quick cash is hidden when cash is disabled, or when an
        // order exists and has a parent.
        if(!RegisterPermissions.isCashEnabled(context) || order != null && order.hasParent()) {
            quickCashButton.setVisibility(View.GONE);
        } else {
            quickCashButton.setVisibility(View.VISIBLE);
        }

        // Clearing the selection lets the next select method run its callback even for the button
        // chosen last time.
        selectedButton = null;

        // should always return to the primary layout
        paymentLayout.setVisibility(View.GONE);
        promotionLayout.setVisibility(View.GONE);
        customerLayout.setVisibility(View.GONE);
        editItemLayout.setVisibility(View.GONE);
        primaryLayout.setVisibility(View.VISIBLE);

        // Undoes hideCustomerOptions only for an order without a parent; with a null order or a
        // child order those buttons keep their current state.
        if(order != null && !order.hasParent()) {
            tenderButton.setVisibility(View.VISIBLE);
            heldOrderButton.setVisibility(View.VISIBLE);
            promoButton.setVisibility(View.VISIBLE);
            customerButton.setEnabled(true);
        }

        // clears visibleButton in preparation for adding payment buttons.
        visibleButtons.clear();
    }

    @Override
    public void onOrderChanged(Order order, boolean isValidationFailedEvent){
        // Only stores the reference; nothing is redrawn until refreshLabels or another update call
        // runs.
        this.order = order;
    }

    // stores the refund flag and shows payment buttons depending on the register permissions.
    // The visible buttons will be placed into visibleButtons so they can be highlighted in updateButtonStates.
    public boolean showPaymentButtons(boolean createRefund) {
        // Stored before the loop because the check and EBT cash conditions read it, and later
        // select calls pass it on.
        isRefund = createRefund;

        visibleButtons.clear();

        for(BrandedTextView button : paymentButtons) {
            boolean visible = false;
            // Buttons are matched by their displayed text against string resources, so a button
            // whose text matches none of them stays hidden.
            String buttonText = button.getText().toString();

            if(buttonText.equals(getString(R.string.Cash))) {
                visible = RegisterPermissions.isCashEnabled(context);
            } else if(buttonText.equals(getString(R.string.Check))) {
                visible = RegisterPermissions.isCheckEnabled(context) && !isRefund;
            } else if(buttonText.equals(getString(R.string.Credit))) {
                visible = RegisterPermissions.isCreditCardEnabled(context);
            } else if(buttonText.equals(getString(R.string.Debit))) {
                visible = RegisterPermissions.isDebitEnabled(context);
            } else if(buttonText.equals(getString(R.string.Gift))) {
                // Gift depends on the order having refunded items rather than on the refund flag,
                // and needs a non-null order.
                visible = RegisterPermissions.isGiftEnabled(context) && !order.hasRefundedItems();
            } else if(buttonText.equals(getString(R.string.EBT_Cash))) {
                visible = RegisterPermissions.isEbtCashEnabled(context) && !isRefund;
            } else if(buttonText.equals(getString(R.string.EBT_Food_Stamp))) {
                visible = RegisterPermissions.isEbtFoodStampEnabled(context);
            }

            // For example, a refund with cash, check and credit enabled hides check and leaves
            // visibleButtons as [cash, credit], so cash becomes selected.
            if(visible) {
                button.setVisibility(View.VISIBLE);
                visibleButtons.add(button);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        boolean paymentWasShown = false;
        // With no button visible the layouts are left as they were and false tells the caller
        // payment could not be shown.
        if(!visibleButtons.isEmpty()) {

            // Runs after isRefund is set because the tip button's state depends on it.
            updateTipVisibility();

            // The payment layout is made visible before the first button is clicked so
            // updateButtonStates takes its payment branch.
            paymentLayout.setVisibility(View.VISIBLE);
            primaryLayout.setVisibility(View.GONE);
            paymentShown = true;
            // Triggers a real click, which goes through onClick to the matching select method and
            // its callback.
            selectFirstVisibleButton();
            paymentWasShown = true;
        }

        return paymentWasShown;
    }

    @Override
    public void refreshLabels() {
        // Called through Order.OrderListener to bring the back, hold, tip and customer name
        // displays in line with the order.
        updateBackToOrderLabel();
        updateHoldLabel();
        updateTipVisibility();
        updateCustomerName();
    }

    @Override
    public void onClosed(){}

    /**
     * Clearing selectedButton first makes the select guard pass even if that button was already
     * selected; an empty list throws, so callers must check it first as showPaymentButtons does.
     */
    public void selectFirstVisibleButton() {
        selectedButton = null;
        visibleButtons.get(0).performClick();
    }

    // differentiates between "abandon order" and "back to order".
    public void updateBackToOrderLabel() {
        // With no order the label keeps its previous text.
        if(order != null) {
            // Matches handleTipButton, which abandons a partly paid order instead of just
            // returning to it.
            if (order.isPartlyPaid()) {
                backToOrderButton.setText(resources.getString(R.string.Abandon_order_2lines));
            } else {
                backToOrderButton.setText(resources.getString(R.string.BackToOrder_2Lines));
            }
        }
    }

    public void updateHoldLabel() {
        // Shows the hold label for an existing unsettled order, and the held label otherwise,
        // including while the order is still null during inflation.
        heldOrderButton.setText(order != null && !order.isSettled() ? resources.getString(R.string.HoldOrder) : resources.getString(R.string.HeldOrder));
    }

    // shows, hides or disables the tip button depending on refund state and whether partial payment has been made.
    public void updateTipVisibility() {
        // When tips are not permitted the tip button is left exactly as it was.
        if(RegisterPermissions.isTipEnabled(context)){
            if(isRefund) {
                addTipButton.setVisibility(GONE);
            } else {
                // After a partial payment a zero tip hides the button, and a nonzero tip stays
                // visible but disabled so it no longer takes clicks.
                if(order.isPartlyPaid()) {
                    if(order.getTip() == 0L) {
                        addTipButton.setVisibility(GONE);
                    } else {
                        addTipButton.setVisibility(VISIBLE);
                        addTipButton.setEnabled(false);
                    }
                } else {
                    addTipButton.setVisibility(VISIBLE);
                    addTipButton.setEnabled(true);
                    // The amount field is refreshed only when the tip is still editable.
                    tipAmountField.setValue(order.getTip());
                }
            }
        }
    }

    public void updateCustomerName() {
        // Falls back to the attached customer's reference name when no guest name was typed, so
        // getCustomer must be non-null in that case.
        customerNameText.setText(order.getCustomerName().isEmpty() ? order.getCustomer().getReferenceName() : order.getCustomerName());
    }

    public void showPromotionLayout() {
        // The two print buttons appear only when DeviceManager reports a printer.
        if(DeviceManager.hasPrinter()) {
            printPromoButton.setVisibility(View.VISIBLE);
            printAllPromosButton.setVisibility(View.VISIBLE);
        } else {
            printPromoButton.setVisibility(View.GONE);
            printAllPromosButton.setVisibility(View.GONE);
        }
        // Remove is offered only while the order has a promotion.
        if(order.getPromotion() != null) {
            removePromoButton.setVisibility(View.VISIBLE);
        } else {
            removePromoButton.setVisibility(View.GONE);
        }

        primaryLayout.setVisibility(View.GONE);
        promotionLayout.setVisibility(View.VISIBLE);
        updateButtonStates();
    }

    public void showEditItemLayout() {
        // Without a selected item nothing changes and the primary layout stays up.
        if (callbacks.getSelectedItem() != null) {
            primaryLayout.setVisibility(View.GONE);
            editItemLayout.setVisibility(View.VISIBLE);
            // Combo editing needs an item that has a combo with combo items, on an order without a
            // parent.
            if (callbacks.getSelectedItem().hasCombo() && callbacks.getSelectedItem().hasComboItems() && !order.hasParent()) {
                editComboItemsButton.setVisibility(View.VISIBLE);
            } else {
                editComboItemsButton.setVisibility(View.GONE);
            }
            if (callbacks.getSelectedItem().isPriceEditable()) {
                editQtyPriceButton.setText("Edit Qty/\nPrice");
            } else {
                editQtyPriceButton.setText("Edit Qty");
            }
            // Edit qty is preselected directly, so its callback does not run until the user picks
            // combo editing and then edit qty again.
            selectedButton = editQtyPriceButton;
            updateButtonStates();
        }
    }

    public void showCustomerLayout(){
        // Resetting this makes the select customer button the highlighted one each time the layout
        // opens.
        newCustomerSelected = true;
        primaryLayout.setVisibility(View.GONE);
        customerLayout.setVisibility(View.VISIBLE);
        updateButtonStates();
    }

    public void hideCustomerOptions() {
        // Hides the order actions and disables the customer button; refreshLayout restores them
        // for an order without a parent, and restores quick cash when the cash permission allows
        // it.
        tenderButton.setVisibility(View.GONE);
        quickCashButton.setVisibility(View.GONE);
        customerButton.setEnabled(false);
        promoButton.setVisibility(View.GONE);
        heldOrderButton.setVisibility(View.GONE);
    }

    public void onTipClicked() {
        // selectedButton is dereferenced, so this is only meaningful after a payment button has
        // been selected; EBT payments get an explanatory dialog instead of the tip dialog.
        if(!selectedButton.equals(ebtFoodStampButton) && !selectedButton.equals(ebtCashButton)) {
            callbacks.showTipDialog();
        } else {
            callbacks.createDialogBuilder().setTitle(R.string.EBT)
                    .setMessage(R.string.EBT_does_not_allow_tips)
                    .setPositiveButton(R.string.OK, null)
                    .show();
        }
    }

    public void selectCash() {
        if(!cashButton.equals(selectedButton)) {
            selectedButton = cashButton;
            callbacks.showCashPayment(isRefund);
            updateButtonStates();
        }
    }

    public void selectCheck() {
        if(!checkButton.equals(selectedButton)) {
            selectedButton = checkButton;
            callbacks.showCheckPayment();
            updateButtonStates();
        }
    }
    public void selectCredit() {
        if(!creditButton.equals(selectedButton)) {
            selectedButton = creditButton;
            callbacks.showCreditPayment(isRefund);
            updateButtonStates();
        }
    }
    public void selectDebit() {
        if(!debitButton.equals(selectedButton)) {
            selectedButton = debitButton;
            callbacks.showDebitPayment(isRefund);
            updateButtonStates();
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view identity, one branch per button; a view matching no branch is
        // ignored.
        if(v.equals(tenderButton)) {
            callbacks.checkout();
        } else if(v.equals(refundButton)) {
            callbacks.startRefund();
        } else if (v.equals(quickCashButton)) {
            callbacks.processPaymentDirectly();
        } else if(v.equals(customerButton)) {
            callbacks.showCustomers();
        }

        else if(v.equals(cashButton)) {
            selectCash();
        } else if(v.equals(checkButton)) {
            selectCheck();
        } else if(v.equals(creditButton)) {
            selectCredit();
        } else if (v.equals(debitButton)) {
            selectDebit();
        }

        else if(v.equals(backToOrderButton) || v.equals(backToOrderPromoButton) || v.equals(backToOrderCustomerButton) || v.equals(backToOrderEditItemButton)) {
            handleTipButton();
        }

        else if(v.equals(giftButton)) {
            selectGift();
        } else if(v.equals(ebtCashButton)) {
            selectEbtCash();
        } else if(v.equals(ebtFoodStampButton)) {
            selectEbtFoodStamp();
        } else if(v.equals(newOrderButton)) {
            callbacks.confirmStartNewOrder();
        } else if(v.equals(promoButton)) {
            callbacks.showPromotions();
        } else if(v.equals(removePromoButton)) {
            callbacks.removePromotion();
        } else if(v.equals(applyPromoButton)) {
            callbacks.applyPromotion();
        } else if(v.equals(printPromoButton)) {
            // The print buttons call applySelectedPromotion and applyAllPromotions on the
            // callbacks.
            callbacks.applySelectedPromotion();
        } else if(v.equals(printAllPromosButton)) {
            callbacks.applyAllPromotions();
        } else if(v.equals(addTipButton)) {
            onTipClicked();
        } else if (v.equals(enterGuestButton)) {
            showGuestNameDialog();
        } else if (v.equals(addNewCustomerButton)) {
            // false moves the highlight to add new customer before the repaint.
            newCustomerSelected = false;
            callbacks.showNewCustomer();
            updateButtonStates();

        } else if(v.equals(heldOrderButton)) {
            callbacks.holdOrRecallOrder();
        } else if(v.equals(selectCustomerButton)) {
            // Toggles the keyboard before showing customers; the highlight flag is left unchanged.
            PosUtils.toggleKeyboard(context, this);
            callbacks.showCustomers();
        } else if (v.equals(removeItemButton)) {
            callbacks.removeSelectedItem();
        } else if(v.equals(editQtyPriceButton)) {
            selectEditQty();
        } else if(v.equals(editComboItemsButton)) {
            selectComboEdit();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Cached here because the constructor stores nothing and every view lookup below needs the
        // inflated children.
        context = getContext();
        resources = getResources();

        tenderButton = (BrandedTextView) findViewById(R.id.tender);
        tenderButton.setOnClickListener(this);
        quickCashButton = (BrandedTextView) findViewById(R.id.quickCash);
        quickCashButton.setOnClickListener(this);

        customerButton = findViewById(R.id.customer);
        customerButton.setOnClickListener(this);
        customerNameText = (BrandedTextView) findViewById(R.id.customerName);

        promoButton = (BrandedTextView) findViewById(R.id.promo);
        promoButton.setOnClickListener(this);
        newOrderButton = (BrandedTextView) findViewById(R.id.newOrder);
        newOrderButton.setOnClickListener(this);
        heldOrderButton = (BrandedTextView) findViewById(R.id.heldOrder);
        heldOrderButton.setOnClickListener(this);
        refundButton = (BrandedTextView) findViewById(R.id.refund);
        refundButton.setOnClickListener(this);

        cashButton = (BrandedTextView) findViewById(R.id.cash);
        cashButton.setActivated(true);
        cashButton.setOnClickListener(this);
        checkButton = (BrandedTextView)findViewById(R.id.check);
        checkButton.setActivated(true);
        checkButton.setOnClickListener(this);
        creditButton = (BrandedTextView)findViewById(R.id.credit);
        creditButton.setActivated(true);
        creditButton.setOnClickListener(this);
        debitButton = (BrandedTextView)findViewById(R.id.debit);
        debitButton.setActivated(true);
        debitButton.setOnClickListener(this);
        giftButton = (BrandedTextView)findViewById(R.id.gift);
        giftButton.setActivated(true);
        giftButton.setOnClickListener(this);
        ebtCashButton = (BrandedTextView)findViewById(R.id.ebt_cash);
        ebtCashButton.setActivated(true);
        ebtCashButton.setOnClickListener(this);
        ebtFoodStampButton = (BrandedTextView)findViewById(R.id.ebt_foodstamp);
        ebtFoodStampButton.setActivated(true);
        ebtFoodStampButton.setOnClickListener(this);
        addTipButton = findViewById(R.id.addTip);
        addTipButton.setOnClickListener(this);
        tipAmountField = (CurrencyEditText)findViewById(R.id.tipAmount);
        // The amount field and the tip label both forward taps to the tip button, so all three
        // reach onTipClicked through onClick.
        tipAmountField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addTipButton.performClick();
            }
        });
        findViewById(R.id.tip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addTipButton.performClick();
            }
        });


        // payment buttons
        backToOrderButton = (BrandedTextView) findViewById(R.id.backToOrder);
        backToOrderButton.setOnClickListener(this);


        // These layout references must be set before refreshLayout runs at the end of this method.
        primaryLayout = findViewById(R.id.primaryLayout);
        paymentLayout = findViewById(R.id.paymentLayout);
        promotionLayout = findViewById(R.id.promotionLayout);
        customerLayout = findViewById(R.id.customerLayout);
        editItemLayout = findViewById(R.id.editItemLayout);

        // Only these seven buttons take part in showPaymentButtons; the back and tip buttons are
        // not in the array.
        paymentButtons = new BrandedTextView[] {
                cashButton,
                checkButton,
                creditButton,
                debitButton,
                giftButton,
                ebtCashButton,
                ebtFoodStampButton
        };

        visibleButtons = new ArrayList<>();

        // promotion layout
        applyPromoButton = (BrandedTextView) findViewById(R.id.applyPromo);
        applyPromoButton.setOnClickListener(this);
        printPromoButton = (BrandedTextView) findViewById(R.id.printPromo);
        printPromoButton.setOnClickListener(this);
        printAllPromosButton = (BrandedTextView) findViewById(R.id.printAllPromos);
        printAllPromosButton.setOnClickListener(this);
        removePromoButton = (BrandedTextView) findViewById(R.id.removePromo);
        removePromoButton.setOnClickListener(this);
        backToOrderPromoButton = (BrandedTextView) findViewById(R.id.backToOrderPromo);
        backToOrderPromoButton.setOnClickListener(this);


        // customer layout
        backToOrderCustomerButton = (BrandedTextView) findViewById(R.id.backToOrderCustomer);
        backToOrderCustomerButton.setOnClickListener(this);
        enterGuestButton = (BrandedTextView) findViewById(R.id.enterGuest);
        enterGuestButton.setOnClickListener(this);
        addNewCustomerButton = (BrandedTextView) findViewById(R.id.addNewCustomer);
        addNewCustomerButton.setActivated(true);
        addNewCustomerButton.setOnClickListener(this);
        selectCustomerButton = (BrandedTextView) findViewById(R.id.selectCustomer);
        selectCustomerButton.setActivated(true);
        selectCustomerButton.setOnClickListener(this);

        // edit item layout
        backToOrderEditItemButton = (BrandedTextView) findViewById(R.id.backToOrderEditItem);
        backToOrderEditItemButton.setOnClickListener(this);

        editQtyPriceButton = (BrandedTextView) findViewById(R.id.editQtyPrice);
        editQtyPriceButton.setActivated(true);
        editQtyPriceButton.setOnClickListener(this);
        editComboItemsButton = (BrandedTextView) findViewById(R.id.editComboItems);
        editComboItemsButton.setActivated(true);
        editComboItemsButton.setOnClickListener(this);
        removeItemButton = (BrandedTextView)findViewById(R.id.removeItem);
        removeItemButton.setOnClickListener(this);

        // Runs with a null order, so the held label is shown, then refreshLayout puts the panel on
        // the primary layout.
        updateHoldLabel();
        refreshLayout();
    }

    public void selectGift() {
        if(!giftButton.equals(selectedButton)) {
            selectedButton = giftButton;
            callbacks.showGiftCardPayment(isRefund);
            updateButtonStates();
        }
    }

    public void selectEbtCash() {
        if(!ebtCashButton.equals(selectedButton)) {
            // A nonzero tip blocks EBT cash: Yes zeroes the tip and calls this method again, which
            // now passes this check and selects the button; No leaves the selection unchanged.
            if (order.getTip() > 0L) {
                String message =
                        getString(R.string.EBT_does_not_allow_tips) +
                                " " +
                                getString(R.string.Clear_Tip_Message);
                callbacks.createDialogBuilder()
                        .setTitle(R.string.EBT)
                        .setMessage(message)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                order.setTip(0L);
                                selectEbtCash();
                            }
                        })
                        .setNegativeButton(R.string.No, null)
                        .setCancelable(false)
                        .show();
            } else {
                selectedButton = ebtCashButton;
                // callbacks is null-checked here, but the dialog branch above dereferences it
                // without a check.
                if (callbacks != null) {
                    callbacks.showManualEntryPayment();
                }
                updateButtonStates();
            }
        }
    }

    public void selectEbtFoodStamp() {
        if(!ebtFoodStampButton.equals(selectedButton)) {
            // Same tip rule as EBT cash: Yes clears the tip and retries, No keeps the current
            // selection.
            if (order.getTip() > 0L) {
                String message =
                        getString(R.string.EBT_does_not_allow_tips) +
                                " " +
                                getString(R.string.Clear_Tip_Message);
                callbacks.createDialogBuilder()
                        .setTitle(R.string.EBT)
                        .setMessage(message)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                order.setTip(0L);
                                selectEbtFoodStamp();
                            }
                        })
                        .setNegativeButton(R.string.No, null)
                        .setCancelable(false)
                        .show();
            } else {
                selectedButton = ebtFoodStampButton;
                if (callbacks != null) {
                    // Food stamp selection goes to showLoyaltyPayment with the refund flag.
                    callbacks.showLoyaltyPayment(isRefund);
                }
                updateButtonStates();
            }
        }
    }


    public boolean isPaymentShown() {
        return paymentShown;
    }

    public void setFragmentListener(RegisterCallbacks listener) {
        callbacks = listener;
    }

    public boolean showPaymentButtons() {
        // Takes the refund flag from the order itself, so the order must already be set.
        return showPaymentButtons(order.isRefund());
    }
}
