/*
 * Shows the details of one product, taken from listener.getSelectedItem(), and lets the user
 * toggle it as a favorite or send a product alert. onCreateView fills the price, discount, tax,
 * category, combo and favorite rows, hiding rows that do not apply; for manually priced products
 * it looks up a name on a background thread. onClick routes the back button, the favorites label
 * and the alert button. The favorites toggle keeps isFavorite, the data store and the label in
 * step, then asks the listener to refresh the product list.
 */
package com.belberen.cashregister;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.RegisterUtils;
import com.belberen.utils.AppConfig;
import com.belberen.utils.PosUtils;
import com.belberen.utils.CartItem;
import com.belberen.utils.Session;
import com.belberen.utils.Taxes;

public class ProductDetailsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and used by the alert dialog and the favorite toggle, so those work only
	 * after the view is built.
	 */
	private CartItem product;
	private TextView inventoryText;
	private TextView favoritesText;
	private View alertButton;
	private View backButton;
	/**
	 * Mirrors the data store's favorite flag for this product; it is read at view creation and
	 * flipped after each toggle.
	 */
	private boolean isFavorite;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product_details, container, false);
		
		product = listener.getSelectedItem();
		DialogProductView productView = (DialogProductView) view.findViewById(R.id.dialogProductView);
		productView.setProduct(product);
		
		TextView priceTV = (TextView) view.findViewById(R.id.price);
		View discountRow = view.findViewById(R.id.discountRow);
		TextView discountTV = (TextView) view.findViewById(R.id.discountAmount);
		View taxableRow = view.findViewById(R.id.taxableRow);
		TextView taxableTV = (TextView) view.findViewById(R.id.taxable);
		TextView categoryTV = (TextView) view.findViewById(R.id.category);
		TextView skuTV = (TextView) view.findViewById(R.id.sku);
		TextView descriptionTV = (TextView) view.findViewById(R.id.description);
		TextView comboTV = (TextView) view.findViewById(R.id.comboTV);
		TextView autoCreateTV = (TextView) view.findViewById(R.id.autoCreateTV);
		
		View inventoryViewRow = view.findViewById(R.id.inventoryRow);
		inventoryText = (TextView) view.findViewById(R.id.inventoryTV);
		favoritesText = (TextView) view.findViewById(R.id.favorites);
		alertButton = view.findViewById(R.id.productAlert);
		backButton = view.findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		
		// Variable-priced items show a label instead of a unit cost.
		if (product.isVariablePriced()) {
			priceTV.setText(R.string.Variable_Priced_Item);
		} else {
			priceTV.setText(new StringBuilder(AppConfig.getCurrencySymbol(context)).append(PosUtils.formatAmount(product.getUnitCost())).toString());
		}
	
		// A zero discount hides the row. Otherwise discount type 1 prefixes the value with the
		// percent string, and any other type prefixes it with the currency symbol.
		if (product.getDiscountValue() == 0) {
			discountRow.setVisibility(View.GONE);
		} else {
			discountTV.setText(new StringBuilder(product.getDiscountType() == 1
				? getString(R.string.percentSign) // The percent sign
				: AppConfig.getCurrencySymbol(context) // The money symbol
			).append(PosUtils.formatAmount(product.getDiscountValue())).toString());
		}
		
		// TaxPrompt 0 hides the taxable row. For a taxable product, 2 shows the title of the
		// device-wide taxes from the DeviceTaxes setting, and any other value shows the product's
		// own tax title.
		int showTaxableRow = Session.getIntSetting(context, "TaxPrompt");
		if (showTaxableRow == 0) {
			taxableRow.setVisibility(View.GONE);
		} else if (!product.isTaxable()) {
			taxableTV.setText("Nontaxable");
		} else {
			if (showTaxableRow == 2) {
				Taxes deviceRates = new Taxes(Session.getSetting(context, "DeviceTaxes"));
				taxableTV.setText(deviceRates.getTitle());
			} else {
				taxableTV.setText(product.getTaxes().getTitle());
			}
		}
		
		categoryTV.setText(product.getCategory());
		skuTV.setText(product.getProductCode());
		descriptionTV.setText(product.getLabel());
		
		// Combo and auto-create rows are shown only for combo products; otherwise they keep the
		// visibility set in the layout.
		if (product.hasCombo()) {
			view.findViewById(R.id.comboRow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.autoCreateRow).setVisibility(View.VISIBLE);
			comboTV.setText(product.describeCombo());
			autoCreateTV.setText(product.isAutoCreate() ? getString(R.string.ON) : getString(R.string.OFF));
		}
		
		isFavorite = AppConfig.getDataStore(context).isFavorite(product.getInternalCode());
		String favoritesString = isFavorite
			? getString(R.string.Remove_from_favorites)
			: getString(R.string.Add_to_favorites);
		favoritesText.setText(favoritesString);
		favoritesText.setActivated(isFavorite);
		favoritesText.setOnClickListener(this);
		alertButton.setOnClickListener(this);
		// The alert button stays visible only when both the ProductAlert and EmailFromDefault
		// settings hold valid email addresses.
		if (!PosUtils.isValidEmail(Session.getSetting(context, "ProductAlert"))
			|| !PosUtils.isValidEmail(Session.getSetting(context, "EmailFromDefault")))
			alertButton.setVisibility(View.GONE);

		// Only manually priced products show the inventory row. The name is fetched off the main
		// thread and set through the main handler, where any exception from setText is swallowed.
		if (product.isManualPrice()) {
			new Thread() {
				@Override
				public void run() {
					final String productName = RegisterUtils.getProductNameByCode(context, product.getInternalCode());
					AppConfig.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								inventoryText.setText(productName);
							} catch (Exception e) {
								// Do nothing
							}
						} 
					});
				}
			}.start();
		} else {
			inventoryViewRow.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * Shows a non-cancelable alert dialog. A blank or whitespace-only message shows a toast and
	 * reopens the dialog; otherwise the trimmed text goes to the listener together with the
	 * product title.
	 */
	private void showProductAlertDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.product_alert_view, null);
		final EditText messageET = (EditText) view.findViewById(R.id.message);
		DialogProductView productView = (DialogProductView) view.findViewById(R.id.dialogProductView);
		productView.setProduct(product);
		listener.createDialogBuilder().setTitle(R.string.ProductAlert).setView(view).setPositiveButton(
				R.string.Send,
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (messageET.getText().toString().trim().isEmpty()) {
							Toast.makeText(context, R.string.Invalid_Message, Toast.LENGTH_LONG).show();
							showProductAlertDialog();
						} else {
							PosUtils.hideKeyboard(context, messageET);
							listener.showProductAlert(product.getTitle(), messageET.getText().toString().trim());
						}
					}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PosUtils.hideKeyboard(context, messageET);
				} 
			}).setCancelable(false).show();
	}
	
	@Override
	public void onClick(View view) {
		if (view.equals(backButton)) {
			listener.closeProductDetails();
		}
		else if (view.equals(favoritesText)) {
			// The data store is updated before isFavorite flips, so the branch taken reflects the
			// state before the tap.
			if (isFavorite) {
				AppConfig.getDataStore(context).removeFavorite(product.getInternalCode());
				Toast.makeText(context, "Removed from Favorites", Toast.LENGTH_SHORT).show();
			} else {
				AppConfig.getDataStore(context).addFavorite(product.getInternalCode());
				Toast.makeText(context, "Favorite Added", Toast.LENGTH_SHORT).show();
			}
			isFavorite = !isFavorite;
			String favoritesString = isFavorite
				? getString(R.string.Remove_from_favorites)
				: getString(R.string.Add_to_favorites);
			favoritesText.setText(favoritesString);
			favoritesText.setActivated(isFavorite);
			// Asks the listener to refresh the product list after every toggle.
			listener.updateProductList();
		}
		else if (view.equals(alertButton)) {
			showProductAlertDialog();
		}
	}

}
