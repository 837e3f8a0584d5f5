/*
 * Displays one combo item as a row with its name, a choice button and a modifier button.
 * ComboFragment sets the item, wires the buttons to its listener and calls refresh. refresh sets
 * the button labels and visibility and the name colour, and isComplete reads that colour back.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CartItem;

public class ComboProductView extends LinearLayout {
    private BrandedTextView nameView;
    private BrandedTextView choiceButton;
    private BrandedTextView modifierButton;
    private CartItem product;
    private ComboFragment.ComboProductListener listener;

    public ComboProductView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.combo_product_layout, this);
        this.nameView = (BrandedTextView) findViewById(R.id.productName);
        this.choiceButton = (BrandedTextView) findViewById(R.id.selectChoiceButton);
        this.modifierButton = (BrandedTextView) findViewById(R.id.modifierButton);
    }

    /**
     * setComboProduct must be called first. A line that needs a choice is highlighted until one is
     * picked. The modifier button shows only when the selected choice, or, for a plain line, the
     * product itself, has a parent.
     */
    public void refresh() {
        nameView.setText(product.getDisplayLine());

        if (product.hasChoices() || product.hasOptions()) {
            choiceButton.setVisibility(View.VISIBLE);

            if (product.getSelectedChoice() == null) {
                choiceButton.setText("Select Choice");
                nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.line_item_highlight));
                modifierButton.setVisibility(View.GONE);
            } else {
                choiceButton.setText("Change Choice");
                nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                if (product.getSelectedChoice().hasParent()) {
                    modifierButton.setVisibility(View.VISIBLE);
                } else {
                    modifierButton.setVisibility(View.GONE);
                }
            }
        } else {
            choiceButton.setVisibility(View.GONE);
            nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
            if (product.hasParent()) {
                modifierButton.setVisibility(View.VISIBLE);
            } else {
                modifierButton.setVisibility(View.GONE);
            }
        }
    }

    // A line counts as complete once its name is shown in the normal text color.
    public boolean isComplete() {
        return nameView.getCurrentTextColor() == ContextCompat.getColor(getContext(), R.color.primary_text_color);
    }

    public void setComboProduct(CartItem item) {
        this.product = item;
    }

    /**
     * The handlers read product at click time, so they act on whatever item setComboProduct last
     * set.
     */
    public void setComboProductListener(final ComboFragment.ComboProductListener listener) {
        this.listener = listener;
        choiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelectChoice(product);
            }
        });

        modifierButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onModifierClick(product);
            }
        });
    }
}
