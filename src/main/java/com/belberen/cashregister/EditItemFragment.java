/*
 * Edits the quantity and unit price of the selected line item on a keypad, with a live subtotal.
 * One TextWatcher on both fields recomputes the subtotal after every change. The product's flags
 * and the order's parent decide which fields the keypad can edit. The Update Item action validates
 * the input, then either removes the item or writes the new quantity and price, refreshes the
 * order and clears the screen.
 */
package com.belberen.cashregister;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belberen.utils.AppConfig;
import com.belberen.utils.CartItem;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Order;
import com.belberen.utils.PosUtils;

public class EditItemFragment extends BaseFragment implements View.OnClickListener {
    private CurrencyEditText qtyField;
    private CurrencyEditText priceField;
    private CurrencyEditText subtotalField;
    private CartItem product;
    private Order order;
    private Keypad keypad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_item, container, false);
        this.order = listener.getCurrentOrder();
        this.product = listener.getSelectedItem();

        DialogProductView productView = (DialogProductView) root.findViewById(R.id.dialogProductView);
        productView.setActivated(true);
        productView.setProduct(product);

        KeypadLineItem qtyLineItem = (KeypadLineItem) root.findViewById(R.id.qtyLineItem);
        qtyLineItem.setOnClickListener(this);
        this.qtyField = qtyLineItem.getField();

        KeypadLineItem priceLineItem = (KeypadLineItem) root.findViewById(R.id.priceLineItem);
        priceLineItem.setOnClickListener(this);
        this.priceField = priceLineItem.getField();

        KeypadLineItem subtotalLineItem = (KeypadLineItem) root.findViewById(R.id.subtotalLineItem);
        this.subtotalField = subtotalLineItem.getField();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: quantity "3" and a price raw value of 250 give a subtotal value of 750.
                int qty = PosUtils.parseIntOrZero(qtyField.getText().toString());
                subtotalField.setValue(qty * priceField.getRawValue());
            }
        };

        // The watcher is attached before the initial values are set, so setting them fills the
        // subtotal right away.
        qtyField.addTextChangedListener(watcher);
        priceField.addTextChangedListener(watcher);

        qtyField.setText(Integer.toString(product.getQuantity()));
        priceField.setValue(product.getUnitCost());

        keypad = (Keypad) root.findViewById(R.id.keypad);
        // Tax-exempt items on an order without a parent can edit price only (gift cards) or
        // quantity and price. Otherwise non-gift-card items edit quantity only, and gift cards get
        // no payment lines set.
        if (product.isTaxExempt() && !order.hasParent()) {
            if (product.isGiftCard()) {
                keypad.setPaymentLines(new KeypadLineItem[]{priceLineItem});
            } else {
                keypad.setPaymentLines(new KeypadLineItem[]{qtyLineItem, priceLineItem});
            }
        } else if (!product.isGiftCard()) {
            keypad.setPaymentLines(new KeypadLineItem[]{qtyLineItem});
        }

        keypad.setActionButtons("Update Item", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int quantity = PosUtils.parseIntOrZero(qtyField.getText().toString());
                // A parsed quantity of 0 removes the item instead of updating it.
                if (quantity == 0) {
                    listener.removeSelectedItem();
                } else {
                    // On an order with a parent, the quantity may not exceed the original
                    // quantity. With discount type 2 and a positive discount value, the price must
                    // be at least the discount value.
                    if (order.hasParent() && quantity > product.getOriginalQuantity()) {
                        Toast.makeText(context, "Quantity cannot exceed " + product.getOriginalQuantity(), Toast.LENGTH_LONG).show();
                    } else if (product.getDiscountValue() > 0 && product.getDiscountType() == 2 && priceField.getRawValue() < product.getDiscountValue()) {
                        Toast.makeText(context, getString(R.string.Invalid_Amount) + ". " + "Due to product discount, amount must be greater than " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(product.getDiscountValue()), Toast.LENGTH_LONG).show();
                    } else {
                        product.setQuantity(PosUtils.parseIntOrZero(qtyField.getText().toString()));
                        product.setUnitCost(priceField.getRawValue());
                        order.refresh();
                        listener.clearScreen();
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onClick(View v) {
        // Switching the active field only applies when the keypad holds two lines, i.e. quantity
        // and price.
        if (keypad.getLineItems().length == 2) {
            keypad.setActiveLineItem((KeypadLineItem) v);
        }
    }
}
