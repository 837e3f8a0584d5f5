/*
 * Shows the parts of a combo product and makes the cashier pick a choice or variant for each part
 * that needs one, then adds the combo to the order or writes edits back. onCreateView takes the
 * selected item from the listener and builds one ComboProductView per combo item. Each row reports
 * clicks to the shared choiceListener, which opens a single-choice dialog and then calls
 * updateIndicator. submit checks that every choice is made, then either writes the edited items
 * back to the selected item or hands the combo to the listener.
 */
package com.belberen.cashregister;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.RegisterUtils;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CartItem;

public class ComboFragment extends BaseFragment {
    private LinearLayout productLayout;
    private BrandedTextView addToOrderButton;
    /**
     * The combo being worked on. In edit mode it is a CartItem built from the selected item;
     * otherwise it is the selected item itself. This decides which object submit changes.
     */
    private CartItem combo;
    private ScrollView scrollView;
    private ImageView indicator;
    private boolean isEditing;

    /**
     * Callbacks that each ComboProductView raises for its own combo item. One shared
     * implementation serves every row.
     */
    interface ComboProductListener {
        void onSelectChoice(CartItem comboItem);

        void onModifierClick(CartItem comboItem);
    }

    private ComboProductListener choiceListener = new ComboProductListener() {
        @Override
        public void onSelectChoice(final CartItem comboItem) {
            if (comboItem.hasChoices()) {
                String[] choices = new String[comboItem.getChoices().size()];
                // -1 leaves no row preselected when the item has no selection yet, or when its
                // selection equals none of the choices.
                int defaultChoice = -1;
                for (int cc = 0; cc < comboItem.getChoices().size(); cc++) {
                    choices[cc] = "(" + comboItem.getChoices().get(cc).getQuantity() + ") " + comboItem.getChoices().get(cc).getTitle();
                    if (comboItem.getChoices().get(cc).equals(comboItem.getSelectedChoice())) {
                        defaultChoice = cc;
                    }
                }
                ComboFragment.this.listener.createDialogBuilder().setTitle("Select Choice")
                        .setSingleChoiceItems(choices, defaultChoice, null)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AlertDialog dialog1 = (AlertDialog) dialog;
                                // getCheckedItemPosition gives -1 when nothing is checked, so
                                // pressing OK without a pick keeps the previous selection.
                                int selection = dialog1.getListView().getCheckedItemPosition();
                                if (selection > -1) {
                                    comboItem.setSelectedChoice(comboItem.getChoices().get(selection));
                                }
                                // Refreshes every row, so the row labels and the indicator follow
                                // the new selection.
                                updateIndicator();
                            }
                        }).show();
            } else if (comboItem.hasOptions()) {
                String[] options = new String[comboItem.getOptions().size()];
                int defaultChoice = -1;
                // Option titles are expected to start with the item title plus one separator
                // character, e.g. title "Soda" (4 chars) gives startIndex 5, so "Soda Large" is
                // listed as "Large". Any option title shorter than startIndex makes substring
                // throw.
                int startIndex = comboItem.getTitle().length() + 1;

                for (int cc = 0; cc < comboItem.getOptions().size(); cc++) {
                    options[cc] = comboItem.getOptions().get(cc).getTitle().substring(startIndex);
                    if (comboItem.getOptions().get(cc).equals(comboItem.getSelectedChoice())) {
                        defaultChoice = cc;
                    }
                }

                ComboFragment.this.listener.createDialogBuilder().setTitle(comboItem.getTitle() + " - Select Variant")
                        .setSingleChoiceItems(options, defaultChoice, null)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AlertDialog dialog1 = (AlertDialog) dialog;
                                int selection = dialog1.getListView().getCheckedItemPosition();
                                if (selection > -1) {
                                    comboItem.setSelectedChoice(comboItem.getOptions().get(selection));
                                    // The chosen option takes this line's quantity. That quantity
                                    // is 1 after expandQuantities whenever the item started with
                                    // more than one unit.
                                    comboItem.getSelectedChoice().setQuantity(comboItem.getQuantity());
                                }
                                updateIndicator();
                            }
                        }).show();
            }
        }

        @Override
        public void onModifierClick(CartItem comboItem) {

        }
    };

    private void populateProducts() {
        // Expansion must run before rows are built, so each unit gets its own row and its own
        // selection.
        expandQuantities();

        for (CartItem comboItem : combo.getComboItems()) {
            ComboProductView view = new ComboProductView(context);
            view.setComboProduct(comboItem);
            view.setComboProductListener(choiceListener);
            productLayout.addView(view);
        }
        updateIndicator();
    }

    // Splits every item that needs a choice into one entry per unit.
    private void expandQuantities() {
        // Example: a choice item with quantity 3 at index i is removed, and three quantity-1
        // copies are inserted at i. The scan then restarts by recursion, and the copies no longer
        // pass the quantity test. The break stops this loop from walking the list it has just
        // changed.
        for (int i = 0; i < combo.getComboItems().size(); i++) {
            CartItem comboItem = combo.getComboItems().get(i);
            if ((comboItem.hasChoices() || comboItem.hasOptions()) && comboItem.getQuantity() > 1) {
                combo.getComboItems().remove(comboItem);
                int qty = comboItem.getQuantity();
                do {
                    CartItem item = new CartItem(comboItem);
                    item.setQuantity(1);
                    combo.getComboItems().add(i, item);
                } while (--qty > 0);
                expandQuantities();
                break;
            }
        }
    }

    private void updateIndicator() {
        boolean complete = true;
        // refresh must run before isComplete on each row, because completeness is read from the
        // text colour that refresh sets.
        for (int cc = 0; cc < productLayout.getChildCount(); cc++) {
            ((ComboProductView) productLayout.getChildAt(cc)).refresh();
            if (!((ComboProductView) productLayout.getChildAt(cc)).isComplete()) {
                complete = false;
            }
        }

        indicator.setImageResource(complete ? R.drawable.icon_checkmark : R.drawable.icon_alert_off);
    }

    private void submit() {
        for (int cc = 0; cc < combo.getComboItems().size(); cc++) {
            CartItem comboItem = combo.getComboItems().get(cc);
            // Stops at the first item that needs a choice and has none. Child index cc matches
            // item index cc because populateProducts adds one row per item in list order.
            if ((comboItem.hasChoices() || comboItem.hasOptions()) && comboItem.getSelectedChoice() == null) {
                scrollView.scrollTo(0, productLayout.getTop() + productLayout.getChildAt(cc).getTop());
                Toast.makeText(context, "Please select a choice for " + comboItem.getTitle() + ".", Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (isEditing) {
            // Replaces the selected item's combo items with the edited list, then refreshes the
            // order before clearing the screen.
            CartItem originalCombo = listener.getSelectedItem();
            originalCombo.getComboItems().clear();
            for (CartItem comboItem : combo.getComboItems()) {
                originalCombo.getComboItems().add(comboItem);
            }
            listener.getCurrentOrder().refresh();
            listener.clearScreen();
        } else {
            // A tax-exempt combo goes to splitLineItem, and the fragment is not closed here; this
            // matches the Continue label set in onCreateView.
            if (combo.isTaxExempt()) {
                listener.splitLineItem(combo);
            } else {
                listener.addLineItem(combo);
                listener.closeComboFragment();
            }
        }
    }

    /**
     * The flag travels in the extras bundle, which the onCreate(Bundle) override reads back into
     * isEditing.
     */
    public static ComboFragment newInstance(boolean isEditing) {
        Bundle extras = new Bundle();
        extras.putBoolean("isEditing", isEditing);

        ComboFragment frag = new ComboFragment();
        frag.setArguments(extras);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_combo, container, false);
        combo = listener.getSelectedItem();

        productLayout = (LinearLayout) root.findViewById(R.id.productLayout);

        BrandedTextView txtIcon = (BrandedTextView) root.findViewById(R.id.defaultIcon);
        ImageView imgIcon = (ImageView) root.findViewById(R.id.productIcon);

        BitmapDrawable icon = RegisterUtils.loadProductIcon(getActivity(), combo.getReference());
        // With no stored icon, the title text is shown in place of the image.
        if (icon == null) {
            txtIcon.setVisibility(View.VISIBLE);
            txtIcon.setText(combo.getTitle());
            imgIcon.setVisibility(View.INVISIBLE);
        } else {
            txtIcon.setVisibility(View.INVISIBLE);
            imgIcon.setVisibility(View.VISIBLE);
            imgIcon.setImageDrawable(icon);
        }

        scrollView = (ScrollView) root.findViewById(R.id.scrollView);
        String productName = combo.getTitle() + " Includes:";
        ((BrandedTextView) root.findViewById(R.id.productTitle)).setText(productName);

        indicator = (ImageView) root.findViewById(R.id.indicator);
        addToOrderButton = (BrandedTextView) root.findViewById(R.id.addToOrder);
        if (isEditing) {
            addToOrderButton.setText("Update Order");
        }

        // Edit mode hides cancel and works on a CartItem built from the selected item, so only
        // submit writes changes back.
        if (isEditing) {
            root.findViewById(R.id.cancel).setVisibility(View.GONE);
            combo = new CartItem(combo);
        } else {
            if (combo.isTaxExempt()) {
                addToOrderButton.setText("Continue");
            }

            root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.closeComboFragment();
                }
            });
        }

        addToOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Rows are built last, after indicator is assigned, because populateProducts ends by
        // calling updateIndicator.
        populateProducts();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so isEditing is set before the view is built. Without
        // arguments it stays false.
        if (getArguments() != null) {
            isEditing = getArguments().getBoolean("isEditing", false);
        }
    }
}
