/*
 * Shows the register's product picker: a row of tabs above a grid of products or categories, a
 * lookup field that filters the grid as the user types and takes scanned codes ending in a
 * newline, and a quantity field. Tapping a product turns it into a new CartItem with the typed
 * quantity and hands it to the RegisterCallbacks listener, or opens its options in the variant
 * tab, while tapping a category opens it in the category tab. Typing cancels and reschedules a
 * SearchTask on a Timer, and filterItems builds the list on that thread and posts a new adapter
 * through AppConfig.mainHandler. selectedTab, currentProduct, currentCategory and variantMode
 * together decide which list the grid shows and how its cells are inflated. onFinishInflate binds
 * every view and sets context, so it must run before any other method, and setFragmentListener
 * must run before clicks or scans reach the listener.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.RegisterCallbacks;
import com.belberen.cashregister.peripheral.RegisterUtils;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PayPointPrinter;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CartItem;
import com.belberen.utils.Order;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Category;
import com.belberen.utils.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ProductListLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Order.OrderListener {

    /**
     * Set from getContext() in onFinishInflate, not in the constructors, so it stays null until
     * inflation has finished.
     */
    private Context context;

    /**
     * Receives new, split and removed line items. It is null until setFragmentListener is called,
     * and lookupBarcode also casts it to CRActivity to play the scan beep.
     */
    private RegisterCallbacks listener;

    /**
     * emptyLabel is toggled by each adapter constructor, and the top-20 label and grid are visible
     * only while the favorites tab is selected.
     */
    private TextView emptyLabel, top20Label;
    private EditText lookupText;
    private View lookupClear;
    /**
     * Read and then cleared by getQty each time a line item is created, so a typed quantity
     * applies to one add only.
     */
    public EditText quantityEdit;
    private GridView itemsGrid, top20Grid;
    /**
     * The five bucket tabs map in order onto the letter lists: tabBucketC to itemsUpToF,
     * tabBucketD to itemsUpToK, and so on up to tabBucketG to itemsAfterU.
     */
    private TextView tabAll, tabFavorites, tabCategories, tabCategory, tabVariant, tabCombos, tabBucketC, tabBucketD,
            tabBucketE, tabBucketF, tabBucketG;
    /**
     * The tab whose list itemsGrid shows, and the value that filterItems and setSelectedTab branch
     * on. clearSelection sets it to null only so that the next setSelectedTab call is not skipped.
     */
    public TextView selectedTab;
    /**
     * All eleven tabs. They get the click listener and are repainted as selected or unselected on
     * every tab change.
     */
    private TextView[] tabs;
    /**
     * Filled by groupItemsByLetter. The same list objects are passed to the adapters and searched
     * by filterItems.
     */
    private ArrayList<CartItem> itemsUpToF, itemsUpToK, itemsUpToP, itemsUpToU, itemsAfterU;

    private Order lookupState;

    /**
     * Category opened by showCategory. filterItems searches its cached sub-items while the
     * category tab is selected.
     */
    private Category currentCategory;
    /**
     * Parent whose options the variant tab shows. While it is set, updateColumnCount forces two
     * columns and variation cells use its title. It is cleared when the variant tab is left.
     */
    private CartItem currentProduct;

    /**
     * Computed once in onFinishInflate from the screen width and capped at 6. It is used only when
     * the productLayout setting is 0.
     */
    private int columnCount;

    private Resources resources;

    public ProductListLayout(Context context) {
        super(context);
    }

    public ProductListLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * While a parent's variants are shown, only itemsGrid is set to two columns and top20Grid
     * keeps its count. Otherwise the productLayout setting picks the count: 0 uses the computed
     * columnCount, 1 uses two and 2 uses one, and any other value leaves both grids unchanged.
     */
    public void updateColumnCount() {
        if(currentProduct != null) {
            itemsGrid.setNumColumns(2);
        }
        else {
            int layout = Session.getIntSetting(context, "productLayout");

            if(layout == 0) {
                itemsGrid.setNumColumns(columnCount);
                top20Grid.setNumColumns(columnCount);
            }
            else if(layout == 1) {
                itemsGrid.setNumColumns(2);
                top20Grid.setNumColumns(2);
            }
            else if(layout == 2) {
                itemsGrid.setNumColumns(1);
                top20Grid.setNumColumns(1);
            }
        }
    }

    /**
     * True while a parent's options are listed. ItemAdapter reads it when it is constructed and in
     * getView to choose the variant layout and the attribute labels. showCategory clears it, and
     * so does setSelectedTab for any target other than tabVariant.
     */
    boolean variantMode;

    public void showVariants(CartItem parent) {
        // variantMode and currentProduct must be set before updateColumnCount and the adapter
        // below, because both read them.
        variantMode = true;

        String attributeValue = parent.getRawXml();
        currentProduct = parent;
        // For example, a parent titled "Shirt" whose raw value is "Red" gives the tab text "Shirt
        // (Red)", and an empty raw value gives just "Shirt".
        String title = parent.getTitle() + ((parent.getRawXml().isEmpty()) ? "" : " (" + attributeValue + ")");
        tabVariant.setText(title);
        tabVariant.setVisibility(View.VISIBLE);

        updateColumnCount();

        // A parent with no raw value shows all its options. A parent with a raw value, as set by
        // showCategory, shows only the options whose getCategory equals it, which is the same rule
        // visibleOptions applies.
        if(parent.getRawXml().isEmpty()) {
            ItemAdapter itemAdapter = new ItemAdapter(parent.getOptions());

            itemsGrid.setAdapter(itemAdapter);
        }
        else {
            ArrayList<CartItem> filteredOptions = new ArrayList<CartItem>();

            for(CartItem item : parent.getOptions()) {
                if(item.getCategory().equals(attributeValue)) {
                    filteredOptions.add(item);
                }
            }

            ItemAdapter itemAdapter = new ItemAdapter(filteredOptions);

            itemsGrid.setAdapter(itemAdapter);
        }

        // setSelectedTab has no adapter branch for tabVariant, so the adapter set above stays and
        // is only re-filtered when the lookup field holds text.
        onClick(tabVariant);
    }

    /**
     * The branches are checked in this order: combo, then items with options (which open the
     * variant tab), then items with parents (which are ignored), then plain items. getQty runs
     * only where a CartItem is built, so the typed quantity survives a tap that opens variants.
     */
    public void addItem(CartItem item, boolean barcodeScanned) {
        // Focus goes back to the lookup field so the next scanned code is typed into it.
        lookupText.requestFocus();

        if(item.hasCombo()) {
            // Combos with selectable parts go through addLineItemQuietly, tax-exempt combos
            // through splitLineItem, and other combos through addLineItem. Plain items follow the
            // same tax-exempt split below.
            if(item.hasSelectableParts()) {
                listener.addLineItemQuietly(new CartItem(context, item, getQty(), barcodeScanned), false);
            }
            else if(item.isTaxExempt()) {
                listener.splitLineItem(new CartItem(context, item, getQty(), barcodeScanned));
            }
            else {
                listener.addLineItem(new CartItem(context, item, getQty(), barcodeScanned));
            }
        }
        else if(item.getOptions() != null && !item.getOptions().isEmpty()) {
            showVariants(item);
        }
        else if(item.getParents() != null && !item.getParents().isEmpty()) {}
        else {
            if(item.isTaxExempt()) {
                listener.splitLineItem(new CartItem(context, item, getQty(), barcodeScanned));
            }
            else {
                if(listener != null) {
                    listener.addLineItem(new CartItem(context, item, getQty(), barcodeScanned));
                }
            }
        }
    }

    /**
     * Builds the category's sub-item list the first time the category is opened and stores it on
     * the Category with setSubItems, so later opens and filterItems reuse that list.
     */
    public void showCategory(Category selectedCategory) {
        variantMode = false;

        currentCategory = selectedCategory;
        String title = selectedCategory.getTitle();
        tabCategory.setText(title);
        tabCategory.setVisibility(View.VISIBLE);

        if(selectedCategory.getSubItems() == null) {
            HashMap<String, CartItem> subItems = new HashMap<String, CartItem>();

            // Each variation is replaced by its parent, so a parent appears once however many of
            // its variations the category holds. For example, "Shirt_S" and "Shirt_M" with the
            // same parentId yield one copy of Shirt whose raw value is the category title. Entries
            // that are neither variations nor parents are left out.
            for(CartItem item : selectedCategory.getEntries()) {
                if(item.isVariation()) {
                    String parentId = item.getParentId();

                    if(subItems.get(parentId) != null) {
                        // Here the stored parent may be this category's own entry rather than a
                        // copy, and only then can its raw value still be empty. This call sets the
                        // category title on that entry itself.
                        if(subItems.get(parentId).getRawXml().isEmpty()) {
                            subItems.get(parentId).setRawXml(selectedCategory.getTitle());
                        }
                    }
                    else {
                        // The parent is looked up by internal code among
                        // AppConfig.getRecentCategories and copied before its raw value is set, so
                        // showVariants later filters its options to those whose category equals
                        // this title.
                        for(CartItem parent : AppConfig.getRecentCategories(context)) {
                            if(parent.isParentItem() && parent.getInternalCode().equals(parentId)) {
                                CartItem flattened = new CartItem(parent);

                                flattened.setRawXml(selectedCategory.getTitle());

                                subItems.put(parentId, flattened);
                                break;
                            }
                        }
                    }
                }
                else {
                    if(item.isParentItem()) {
                        // Stored under its internal code. A later parent or variation with the
                        // same code then finds this item, and a parent put here replaces any copy
                        // stored earlier under that code.
                        subItems.put(item.getInternalCode(), item);
                    }
                }
            }

            // The list comes from a HashMap's values, so the grid order does not follow the order
            // of the category's entries.
            selectedCategory.setSubItems(new ArrayList<CartItem>(subItems.values()));
        }

        itemsGrid.setAdapter(new ItemAdapter(selectedCategory.getSubItems()));
        onClick(tabCategory);
    }


    @Override
    public void onOrderChanged(Order order, boolean otherThanAmount) {
        // A change other than the amount empties the lookup field, which makes searchWatcher
        // restore the unfiltered list, and moves off the variant tab to All.
        lookupState = order;

        if(otherThanAmount) {
            lookupText.setText("");

            if(tabVariant.equals(selectedTab)) {
                setSelectedTab(tabAll);
            }
        }
    }

    /**
     * An empty query is ignored. The first product in getRecentCategories whose product code
     * equals the query exactly is added with barcodeScanned set to true, and if none matches a
     * toast shows the not-found text followed by the query.
     */
    public void lookupBarcode(String query) {
        if(!query.isEmpty()) {

            if(DeviceManager.getScannerPeripheral() instanceof PayPointPrinter) {
                if((DeviceManager.getScannerPeripheral() instanceof PayPointPrinter) && !((PayPointPrinter) DeviceManager.getScannerPeripheral()).isPayPoint2()) {
                    PosUtils.playScanBeep((CRActivity) listener);
                }

                // For a PayPointPrinter scanner the busy flags are set to false and then back to
                // true 1000 ms later on the main handler. An exception from that delayed call is
                // swallowed.
                listener.setBusyFlags(false, false);

                AppConfig.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            listener.setBusyFlags(true, false);
                        }
                        catch (Exception ex) {}
                    }
                }, 1000L);
            }

            // Emptying the field runs searchWatcher again, which schedules an empty-query search
            // and so restores the current tab's full list.
            lookupText.setText("");

            for(CartItem item : AppConfig.getRecentCategories(context)) {
                if(item.getProductCode().equals(query)) {
                    addItem(item, true);
                    return;
                }
            }

            String errorMessage = resources.getString(R.string.Item_Not_Found) + " " + query;

            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void refreshLabels() {}

    @Override
    public void onClosed() {}

    /**
     * Cached view lookups stored in each cell's tag. productPrice is found only for compact cells
     * and the attribute labels only for variant cells, so the other fields stay null.
     */
    private class ItemViewHolder {
        private BrandedTextView defaultIcon, productTitle, productPrice, attribute1, attribute2, attribute3, attribute4;
        private ImageView productIcon;
    }

    /**
     * Constructing it always hides the empty label, even for an empty category list.
     */
    private class CategoryAdapter extends ArrayAdapter<Category> {

        public CategoryAdapter(ArrayList<Category> items) {
            super(context, 0, items);
            emptyLabel.setVisibility(GONE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;

            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.product_view, parent, false);

                viewHolder = new ItemViewHolder();

                viewHolder.defaultIcon = (BrandedTextView)convertView.findViewById(R.id.defaultIcon);
                viewHolder.productIcon = (ImageView) convertView.findViewById(R.id.productIcon);
                viewHolder.productTitle = (BrandedTextView)convertView.findViewById(R.id.productTitle);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            Category item = getItem(position);

            String title = item.getTitle();

            // The icon is loaded by the category's path on every bind. When it is missing, the
            // default icon shows the title and the image is made INVISIBLE, which keeps its space.
            BitmapDrawable drawable = RegisterUtils.loadCategoryIcon(context, item.getPath());

            if(drawable == null) {
                viewHolder.defaultIcon.setVisibility(VISIBLE);
                viewHolder.defaultIcon.setText(title);
                viewHolder.productIcon.setVisibility(INVISIBLE);
            }
            else {
                viewHolder.defaultIcon.setVisibility(INVISIBLE);
                viewHolder.productIcon.setVisibility(VISIBLE);
                viewHolder.productIcon.setImageDrawable(drawable);
            }

            viewHolder.productTitle.setText(title);

            return convertView;
        }
    }

    /**
     * compactLayout is fixed at construction: it is true only outside variant mode and when
     * productLayout is not 0.
     */
    private class ItemAdapter extends ArrayAdapter<CartItem> {

        boolean compactLayout;

        public ItemAdapter(ArrayList<CartItem> items) {
            super(context, 0, items);

            if(!variantMode) {
                if(Session.getIntSetting(context, "productLayout") != 0) {
                    compactLayout = true;
                }
            }

            // An empty list shows the empty label on every tab except favorites, which also shows
            // the top-20 grid.
            if(items.isEmpty() && !tabFavorites.equals(selectedTab)) {
                emptyLabel.setVisibility(VISIBLE);
            }
            else {
                emptyLabel.setVisibility(GONE);
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;

            // A new cell is inflated as variant_view in variant mode, as product_view_nongrid when
            // compact, and as product_view otherwise. A recycled cell keeps its stored holder.
            if(convertView == null) {
                if(variantMode) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.variant_view, parent, false);
                }
                else {
                    if(compactLayout) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.product_view_nongrid, parent, false);
                    }
                    else {
                        convertView = LayoutInflater.from(context).inflate(R.layout.product_view, parent, false);
                    }
                }

                viewHolder = new ItemViewHolder();

                viewHolder.defaultIcon = (BrandedTextView)convertView.findViewById(R.id.defaultIcon);
                viewHolder.productIcon = (ImageView) convertView.findViewById(R.id.productIcon);

                if(!variantMode) {
                    viewHolder.productTitle = (BrandedTextView)convertView.findViewById(R.id.productTitle);
                }
                else {
                    viewHolder.attribute1 = (BrandedTextView)convertView.findViewById(R.id.attribute1);
                    viewHolder.attribute2 = (BrandedTextView)convertView.findViewById(R.id.attribute2);
                    viewHolder.attribute3 = (BrandedTextView)convertView.findViewById(R.id.attribute3);
                    viewHolder.attribute4 = (BrandedTextView)convertView.findViewById(R.id.attribute4);
                }

                if(compactLayout) {
                    viewHolder.productPrice = (BrandedTextView)convertView.findViewById(R.id.productPrice);
                }

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            CartItem item = getItem(position);

            String title;

            // In the variant tab a variation cell takes the parent's title, and the attribute
            // labels below carry what sets the variations apart.
            if(item.isVariation() && currentProduct != null) {
                title = currentProduct.getTitle();
            }
            else {
                title = item.getTitle();
            }

            BitmapDrawable drawable = RegisterUtils.loadProductIcon(context, item.getReference());

            if(drawable == null) {
                viewHolder.defaultIcon.setVisibility(VISIBLE);
                viewHolder.defaultIcon.setText(title);
                viewHolder.productIcon.setVisibility(INVISIBLE);
            }
            else {
                viewHolder.defaultIcon.setVisibility(INVISIBLE);
                viewHolder.productIcon.setVisibility(VISIBLE);
                viewHolder.productIcon.setImageDrawable(drawable);
            }

            if(!variantMode) {
                viewHolder.productTitle.setText(title);
            }

            // The price appears only on compact cells. Tax-exempt items hide it, and others show
            // the currency symbol followed by the formatted unit cost.
            if(compactLayout) {
                if(item.isTaxExempt()) {
                    viewHolder.productPrice.setVisibility(INVISIBLE);
                }
                else {
                    viewHolder.productPrice.setText(AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(item.getUnitCost()));
                    viewHolder.productPrice.setVisibility(VISIBLE);
                }
            }

            // Up to four labels are filled, either from the title suffix or from the item's
            // attribute pairs.
            if(variantMode) {
                BrandedTextView[] labels = {viewHolder.attribute1, viewHolder.attribute2, viewHolder.attribute3, viewHolder.attribute4};

                ArrayList<String[]> attributes = item.getAttributes();

                if(attributes == null || attributes.isEmpty()) {
                    // Without attributes, the variation names follow the parent title, separated by "_"
                    String[] variations = item.getTitle().substring(currentProduct.getTitle().length() + 1).split("_");

                    // For example, parent "Shirt" and variation "Shirt_Red_L" give "Red_L", which
                    // splits into "Red" and "L". Labels one and two read "• Red" and "• L".
                    for(int j = 0; j < variations.length && j < 4; j++) {
                        String content = variations[j];

                        labels[j].setText("\u2022 " + content);
                        labels[j].setVisibility(VISIBLE);
                    }

                    // Unused labels are hidden from the last one downwards. Two parts hide labels
                    // four and three. Four or more parts hide none, and only the first four parts
                    // are shown.
                    int toHide = 4 - variations.length;

                    if(toHide > 0) {
                        for(int j = 3; toHide > 0; j--, toHide--) {
                            labels[j].setVisibility(GONE);
                        }
                    }
                }
                else {
                    for(int j = 0; j < 4 && j < attributes.size(); j++) {
                        // Each label reads name, colon, space, value, with bold starting after the
                        // name and the two-character separator. For example, "Color: Red" is bold
                        // from index 7 to 10, covering just "Red".
                        SpannableString text = new SpannableString(attributes.get(j)[0] + ": " + attributes.get(j)[1]);
                        text.setSpan(new StyleSpan(Typeface.BOLD), attributes.get(j)[0].length() + 2, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        labels[j].setText(text);
                        labels[j].setVisibility(VISIBLE);
                    }

                    int toHide = 4 - attributes.size();

                    if(toHide > 0) {
                        for(int j = 3; toHide > 0; j--, toHide--) {
                            labels[j].setVisibility(GONE);
                        }
                    }
                }
            }

            return convertView;
        }
    }

    // Splits all items into the alphabetical tab buckets by title
    public void groupItemsByLetter() {
        // Fresh lists are created on every call. A bucket tab picks them up the next time
        // setSelectedTab or filterItems reads these fields.
        itemsUpToF = new ArrayList<CartItem>();
        itemsUpToK = new ArrayList<CartItem>();
        itemsUpToP = new ArrayList<CartItem>();
        itemsUpToU = new ArrayList<CartItem>();
        itemsAfterU = new ArrayList<CartItem>();

        for(CartItem product : AppConfig.getFavoriteCategories(context)) {
            // A result below 0 means the title sorts before the following letter, ignoring case,
            // so every title starting with "F", such as "Fig", lands here. Titles
            // starting with digits land in the first bucket.
            if(product.getTitle().compareToIgnoreCase("G") < 0) {
                itemsUpToF.add(product);
            }
            else if(product.getTitle().compareToIgnoreCase("L") < 0) {
                itemsUpToK.add(product);
            }
            else if(product.getTitle().compareToIgnoreCase("Q") < 0) {
                itemsUpToP.add(product);
            }
            else if(product.getTitle().compareToIgnoreCase("V") < 0) {
                itemsUpToU.add(product);
            }
            else {
                itemsAfterU.add(product);
            }
        }
    }

    /**
     * Runs on the Timer's background thread, so filterItems reads the grid's adapter and
     * selectedTab from there and hands the new adapter back to the main thread.
     */
    private class SearchTask extends TimerTask {
        private String query;
        public SearchTask(String query) {
            this.query = query;
        }
        @Override
        public void run() {
            filterItems(query);
        }
    }

    /**
     * One Timer is shared by all searches. Each keystroke cancels the pending task, so only text
     * left unchanged for 500 ms is searched.
     */
    Timer searchTimer = new Timer();
    private SearchTask searchTask;

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence cs, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            if(searchTask != null) {
                searchTask.cancel();
            }

            // The clear button is visible only while the field holds text.
            if(editable.toString().isEmpty()) {
                lookupClear.setVisibility(INVISIBLE);
            }
            else {
                lookupClear.setVisibility(VISIBLE);
            }

            // Scanned codes arrive as text ending in a newline. Any newline makes the whole text,
            // with newlines removed, a barcode lookup instead of a search. For example, "12345\n"
            // looks up "12345".
            if(editable.toString().contains("\n")) {
                lookupBarcode(editable.toString().replaceAll("\n", ""));
            }
            else {
                // The query is uppercased so it matches the uppercased titles in filterItems.
                // Product codes are compared against this uppercased query as they are.
                searchTask = new SearchTask(editable.toString().toUpperCase());

                searchTimer.schedule(searchTask, 500L);
            }
        }
    };

    /**
     * Options of the parent that match its stored attribute value, or all options when none is set.
     */
    private ArrayList<CartItem> visibleOptions(CartItem parent) {
        String attributeValue = parent.getRawXml();

        // With no raw value the parent's own options list is returned, not a copy.
        if(attributeValue.isEmpty()) {
            return parent.getOptions();
        }

        ArrayList<CartItem> filteredOptions = new ArrayList<CartItem>();

        for(CartItem item : parent.getOptions()) {
            if(item.getCategory().equals(attributeValue)) {
                filteredOptions.add(item);
            }
        }

        return filteredOptions;
    }

    /**
     * The source list depends on the grid's current adapter and selectedTab. An item matches when
     * its uppercased title or its product code contains the query, and an empty query keeps the
     * source list itself. Categories match on title only.
     */
    public void filterItems(String query) {
        ListAdapter adapter = itemsGrid.getAdapter();

        if(adapter instanceof ItemAdapter) {
            final ArrayList<CartItem> filteredItems = new ArrayList<CartItem>();

            ArrayList<CartItem> subItems = null;

            if(selectedTab.equals(tabAll)) {

                if(query.isEmpty()) {
                    subItems = AppConfig.getFavoriteCategories(context);
                }
                else {

                    for(CartItem product : AppConfig.getFavoriteCategories(context)) {
                        if(product.getTitle().toUpperCase().contains(query) || product.getProductCode().contains(query)) {
                            filteredItems.add(product);
                        }
                    }

                    subItems = filteredItems;
                }
            }
            else if(selectedTab.equals(tabCategory)) {

                if(query.isEmpty()) {
                    subItems = currentCategory.getSubItems();
                }
                else {

                    for(CartItem product : currentCategory.getSubItems()) {
                        if(product.getTitle().toUpperCase().contains(query) || product.getProductCode().contains(query)) {
                            filteredItems.add(product);
                        }
                    }

                    subItems = filteredItems;
                }
            }
            else if(selectedTab.equals(tabVariant)) {
                // Without a current parent the grid is left unchanged and nothing is posted.
                CartItem parent = currentProduct;

                if(parent == null) {
                    return;
                }

                if(query.isEmpty()) {
                    subItems = visibleOptions(parent);
                }
                else {

                    for(CartItem product : visibleOptions(parent)) {
                        if(product.getTitle().toUpperCase().contains(query) || product.getProductCode().contains(query)) {
                            filteredItems.add(product);
                        }
                    }

                    subItems = filteredItems;
                }
            }
            else if(selectedTab.equals(tabFavorites)) {

                if(query.isEmpty()) {
                    subItems = AppConfig.getDataStore(context).getFavoriteProducts();
                }
                else {

                    for(CartItem product : AppConfig.getDataStore(context).getFavoriteProducts()) {
                        if(product.getTitle().toUpperCase().contains(query) || product.getProductCode().contains(query)) {
                            filteredItems.add(product);
                        }
                    }

                    subItems = filteredItems;
                }
            }
            else if(selectedTab.equals(tabCombos)) {

                if(query.isEmpty()) {
                    subItems = AppConfig.getCategories(context);
                }
                else {

                    for(CartItem product : AppConfig.getCategories(context)) {
                        if(product.getTitle().toUpperCase().contains(query) || product.getProductCode().contains(query)) {
                            filteredItems.add(product);
                        }
                    }

                    subItems = filteredItems;
                }
            }
            else {
                // The bucket tabs search their letter list. Any other tab yields an empty list.
                if(selectedTab.equals(tabBucketC)) {
                    subItems = itemsUpToF;
                }
                else if(selectedTab.equals(tabBucketD)) {
                    subItems = itemsUpToK;
                }
                else if(selectedTab.equals(tabBucketE)) {
                    subItems = itemsUpToP;
                }
                else if(selectedTab.equals(tabBucketF)) {
                    subItems = itemsUpToU;
                }
                else if(selectedTab.equals(tabBucketG)) {
                    subItems = itemsAfterU;
                }

                if(subItems != null) {
                    if(!query.isEmpty()) {
                        for(CartItem product : subItems) {
                            if(product.getTitle().toUpperCase().contains(query) || product.getProductCode().contains(query)) {
                                filteredItems.add(product);
                            }
                        }

                        subItems = filteredItems;
                    }
                }
                else {
                    subItems = filteredItems;
                }
            }

            final ArrayList<CartItem> finalList = subItems;

            // The adapter swap is posted to the main thread because this method may run on the
            // timer thread. When setSelectedTab calls it, the swap lands after the adapter set
            // there.
            AppConfig.mainHandler.post(new Runnable() {
                public void run() {
                    itemsGrid.setAdapter(new ItemAdapter(finalList));
                }
            });
        }
        else if(adapter instanceof CategoryAdapter) {
            final ArrayList<Category> subCategories, filteredItems = new ArrayList<Category>();

            if(query.isEmpty()) {
                subCategories = AppConfig.getPlans(context);
            }
            else {
                for(Category category : AppConfig.getPlans(context)) {
                    if(category.getTitle().toUpperCase().contains(query)) {
                        filteredItems.add(category);
                    }
                }

                subCategories = filteredItems;
            }

            AppConfig.mainHandler.post(new Runnable() {
                public void run() {
                    itemsGrid.setAdapter(new CategoryAdapter(subCategories));
                }
            });
        }
    }

    /**
     * Only the main grid is rebuilt, and only while favorites is the selected tab. The top-20 grid
     * keeps its adapter.
     */
    public void refreshFavorites() {
        if(selectedTab.equals(tabFavorites)) {
            itemsGrid.setAdapter(new ItemAdapter(AppConfig.getDataStore(context).getFavoriteProducts()));
        }
    }

    public void clearSelection() {
        // selectedTab is nulled first so that setSelectedTab(tabAll) is not skipped even when All
        // is already selected, which forces a fresh adapter. The variant state is cleared directly
        // because setSelectedTab clears it only when the previous tab is tabVariant.
        selectedTab = null;
        currentProduct = null;
        tabVariant.setVisibility(GONE);
        updateColumnCount();
        setSelectedTab(tabAll);
    }

    /**
     * A result of 0, for example from "0", becomes 1, and other values are returned as parsed. The
     * field is emptied, so the next add starts again from 1 unless a quantity is typed.
     */
    public int getQty() {
        int qty = PosUtils.parseIntOrZero(quantityEdit.getText().toString());

        if(qty == 0) {
            qty = 1;
        }

        quantityEdit.setText("");

        return qty;
    }

    public EditText getSearchEditText() {
        return lookupText;
    }

    /**
     * The clear button empties the lookup field, which triggers searchWatcher, and hides the
     * keyboard. Every other registered view is a tab, and showVariants and showCategory call this
     * directly to select their own tab.
     */
    @Override
    public void onClick(View view) {
        if(view.equals(lookupClear)) {
            lookupText.setText("");
            PosUtils.hideKeyboard(context, lookupText);
        }
        else {
            PosUtils.hideKeyboard(context, view);
            setSelectedTab(view);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        context = getContext();

        resources = context.getResources();

        // The width is scaled by 29/60 and then divided by 130 dp in pixels, using integer
        // division. For example, 1920 px at density 2 gives 1920*29/60 = 928, and 928/260 = 3
        // columns.
        columnCount = AppConfig.getScreenWidth(context) * 29 / 60 / PosUtils.dpToPx(context, 130.0F);

        if(columnCount > 6) {
            columnCount = 6;
        }

        emptyLabel = (TextView) findViewById(R.id.emptyGrid);
        lookupClear = findViewById(R.id.lookup_text_clear);
        lookupClear.setOnClickListener(this);
        lookupText = (EditText) findViewById(R.id.lookup_text);
        lookupText.addTextChangedListener(searchWatcher);

        // When the lookup field loses focus and the scanner is a PayPointPrinter, the busy flags
        // are set to false together with PayPointPrinter.scanning.
        lookupText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if ((DeviceManager.getScannerPeripheral() instanceof PayPointPrinter)) {
                        listener.setBusyFlags(false, PayPointPrinter.scanning);
                    }
                }
            }
        });
        quantityEdit = (EditText) findViewById(R.id.lookup_textQty);
        tabAll = (TextView) findViewById(R.id.tab_All);
        tabFavorites = (TextView) findViewById(R.id.tab_Favorites);
        tabCategories = (TextView) findViewById(R.id.tab_Categories);
        tabCategory = (TextView) findViewById(R.id.tab_Category);
        tabVariant = (TextView) findViewById(R.id.tab_Variant);
        tabCombos = (TextView) findViewById(R.id.tab_Combos);
        tabBucketC = (TextView) findViewById(R.id.tab_2);
        tabBucketD = (TextView) findViewById(R.id.tab_3);
        tabBucketE = (TextView) findViewById(R.id.tab_4);
        tabBucketF = (TextView) findViewById(R.id.tab_5);
        tabBucketG = (TextView) findViewById(R.id.tab_6);

        // The order of this array only affects the order in which listeners are registered and
        // tabs are repainted.
        tabs = new TextView[]{tabVariant, tabAll, tabFavorites, tabCategories, tabCategory, tabCombos, tabBucketC, tabBucketD, tabBucketE, tabBucketF, tabBucketG};

        for(TextView tab : tabs) {
            tab.setOnClickListener(this);
        }

        top20Label = (TextView)findViewById(R.id.prodList_top20TV);
        top20Grid = (GridView)findViewById(R.id.prodList_top20Grid);

        itemsGrid = (GridView) findViewById(R.id.items_grid);

        // The grids must be found before the column count is set, and the tabs before the first
        // ItemAdapter, whose constructor compares them with selectedTab.
        updateColumnCount();

        groupItemsByLetter();

        ItemAdapter itemAdapter = new ItemAdapter(AppConfig.getFavoriteCategories(context));
        itemsGrid.setAdapter(itemAdapter);

        itemsGrid.setOnItemClickListener(this);
        itemsGrid.setOnItemLongClickListener(this);
        top20Grid.setOnItemClickListener(this);
        top20Grid.setOnItemLongClickListener(this);

        // selectedTab is still null here, so this call paints the tabs and sets the All adapter
        // again.
        setSelectedTab(tabAll);
    }

    /**
     * Shared by both grids. A product cell calls addItem with barcodeScanned set to false, and a
     * category cell opens that category.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PosUtils.hideKeyboard(context, view);

        if(parent.getAdapter() instanceof ItemAdapter) {

            CartItem item = (CartItem) parent.getItemAtPosition(position);

            addItem(item, false);
        }
        else if(parent.getAdapter() instanceof CategoryAdapter) {
            showCategory((Category) parent.getItemAtPosition(position));
        }
    }

    /**
     * A long press on a product with options opens its variants, just like a tap. Any other
     * product goes to removeLineItem. Returning true consumes the press, so no click follows, and
     * a category behaves as it does on a tap.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getAdapter() instanceof ItemAdapter) {

            CartItem item = (CartItem) parent.getItemAtPosition(position);

            if (item.getOptions() != null && !item.getOptions().isEmpty()) {
                addItem(item, false);
            }
            else {
                listener.removeLineItem(item);
            }

            return true;
        }
        else if(parent.getAdapter() instanceof CategoryAdapter) {
            showCategory((Category) parent.getItemAtPosition(position));
            return true;
        }

        return false;
    }

    /**
     * Focusing the lookup field whenever the layout becomes visible lets scanned text land in it.
     * Clearing focus when hidden fires the focus listener above.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if(visibility == VISIBLE) {
            lookupText.requestFocus();
        }
        else {
            lookupText.clearFocus();
        }
    }

    /**
     * Until this is called, listener is null, and addItem, lookupBarcode, the focus listener and
     * onItemLongClick all use it.
     */
    public void setFragmentListener(RegisterCallbacks listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the view is already the selected tab. Leaving the variant tab drops the
     * parent, hides that tab and restores the column count. tabVariant and tabCategory have no
     * adapter branch, so they keep the adapter their caller set.
     */
    public void setSelectedTab(View view) {
        if(!view.equals(selectedTab)) {
            if(tabVariant.equals(selectedTab)) {
                currentProduct = null;
                tabVariant.setVisibility(GONE);
                updateColumnCount();
            }

            if(!view.equals(tabVariant)) {
                variantMode = false;
            }

            // The query is read in the same uppercased form that searchWatcher uses, so it can be
            // reapplied to the new list below.
            String query = lookupText.getText().toString().toUpperCase();

            selectedTab = (TextView) view;

            if(!view.equals(tabCategory)) {
                tabCategory.setVisibility(GONE);
            }

            for(TextView tab : tabs) {
                if(view.equals(tab)) {
                    tab.setBackgroundResource(R.drawable.buttons_up);
                    tab.setTextColor(ContextCompat.getColor(context, R.color.tabSelectedColor));
                }
                else {
                    tab.setBackgroundResource(R.drawable.buttons_down);
                    tab.setTextColor(ContextCompat.getColor(context, R.color.tabUnselectedColor));
                }
            }

            // The favorites tab fills both grids: favorites in the main grid and the top-20 list
            // in the second one.
            if(view.equals(tabFavorites)) {
                top20Label.setVisibility(VISIBLE);
                itemsGrid.setAdapter(new ItemAdapter(AppConfig.getDataStore(context).getFavoriteProducts()));
                top20Grid.setVisibility(VISIBLE);
                top20Grid.setAdapter(new ItemAdapter(AppConfig.getDataStore(context).getTop20()));

                if(!query.isEmpty()) {
                    filterItems(query);
                }
            }
            else {
                top20Label.setVisibility(GONE);
                top20Grid.setVisibility(GONE);

                if(view.equals(tabCategories)) {
                    itemsGrid.setAdapter(new CategoryAdapter(AppConfig.getPlans(context)));
                }
                else if(view.equals(tabAll)) {
                    itemsGrid.setAdapter(new ItemAdapter(AppConfig.getFavoriteCategories(context)));
                }
                else if(view.equals(tabBucketC)) {
                    itemsGrid.setAdapter(new ItemAdapter(itemsUpToF));
                }
                else if(view.equals(tabBucketD)) {
                    itemsGrid.setAdapter(new ItemAdapter(itemsUpToK));
                }
                else if(view.equals(tabBucketE)) {
                    itemsGrid.setAdapter(new ItemAdapter(itemsUpToP));
                }
                else if(view.equals(tabBucketF)) {
                    itemsGrid.setAdapter(new ItemAdapter(itemsUpToU));
                }
                else if(view.equals(tabBucketG)) {
                    itemsGrid.setAdapter(new ItemAdapter(itemsAfterU));
                }
                else if(view.equals(tabCombos)) {
                    itemsGrid.setAdapter(new ItemAdapter(AppConfig.getCategories(context)));
                }

                // Reapplying the text that is still in the lookup field keeps the new tab's list
                // filtered, through an adapter swap that is posted to the main thread.
                if(!query.isEmpty()) {
                    filterItems(query);
                }
            }
        }
    }

    /**
     * After a product sync or a product layout change: the letter buckets are rebuilt and the grid
     * starts again on the all-items tab with the configured column count.
     */
    public void reloadLayout() {
        groupItemsByLetter();
        clearSelection();
    }
}
