/*
 * Title bar for the payment screen, showing the transaction type with its icon, sale or refund,
 * and the amount due. setTransaction fills the full title and amount, while setEbtOrGift and
 * setTitle replace the title and hide the amount and its label. The menu button is shown, hidden
 * or given a listener by the caller.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Order;

/*
 * Title fragment in payment screen. Contains information about the 
 * transaction amount and transaction type.
 */ 
public class FragmentTitle extends RelativeLayout {

	private ImageView menuButton;
	private BrandedTextView titleView;
	private CurrencyEditText amountDueView;

	private Resources resources;

	public FragmentTitle(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public FragmentTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.fragment_title, this);

		resources = getResources();

		titleView = (BrandedTextView) findViewById(R.id.title);

		amountDueView = (CurrencyEditText) findViewById(R.id.amountDue);

		menuButton = (ImageView) findViewById(R.id.paymentMenu);
	}

	public void showMenuButton() {
		menuButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the title as the type name, a space, then Sale or Refund; for example type 2 with
	 * refund false gives the Cash string, a space and the Sale string. A type outside the switch,
	 * such as 1, leaves the title as just Sale or Refund and keeps whatever icon was set before.
	 * Debit and both EBT types use the credit icon.
	 */
	public void setTransaction(Order order, int transactionType, boolean refund) {

		String title = "";
		switch (transactionType) {
		case 4: // Credit
			title = resources.getString(R.string.Credit) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_credit), null, null, null);
			break;
			
		case 2: // Cash
			title = resources.getString(R.string.Cash) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_cash), null, null, null);
			break;
			
		case 5: // Gift
			title = resources.getString(R.string.Gift) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_gift), null, null, null);
			break;
			
		case 6: // Debit
			title = resources.getString(R.string.Debit) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_credit), null, null, null);
			break;
			
		case 3: // Check
			title = resources.getString(R.string.Check) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_check), null, null, null);
			break;

		case 8: // EBT food stamp
			title = resources.getString(R.string.EBT_Food_Stamp) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_credit), null, null, null);
			break;
		case 7: // EBT cash
			title = resources.getString(R.string.EBT_Cash) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_credit), null, null, null);
			break;
		}

		title += refund ? 
				resources.getString(R.string.Refund) : resources.getString(R.string.Sale);
		titleView.setText(title);

		// Nothing in this class makes the amount visible again once setTitle or setEbtOrGift has
		// hidden it.
		amountDueView.setValue(order.getAmountDue());
	}

	/**
	 * For the balance or cash advance screens: the title is EBT or Gift followed by Cash Advance
	 * or Balance Inquiry, and no amount is shown.
	 */
	public void setEbtOrGift(boolean ebt, boolean cashAdvanceEnabled) {

		String title;
		if (ebt) {
			title = resources.getString(R.string.EBT) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_credit), null, null, null);
		} else {
			title = resources.getString(R.string.Gift) + " ";
			titleView.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(getContext(), R.drawable.icon_gift), null, null, null);
		}

		findViewById(R.id.amountDueLabel).setVisibility(GONE);

		title += cashAdvanceEnabled ? resources.getString(R.string.Cash_Advance) : 
			resources.getString(R.string.Balance_Inquiry);

		titleView.setText(title);

		amountDueView.setVisibility(GONE);
	}

	public void hideMenuButton() {
		menuButton.setVisibility(View.GONE);
	}

	public void setMenuListener(OnClickListener listener) {
		menuButton.setOnClickListener(listener);
	}

	/**
	 * Plain title with no icon and no amount.
	 */
	public void setTitle(String title) {
		titleView.setText(title);
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		amountDueView.setVisibility(GONE);
		findViewById(R.id.amountDueLabel).setVisibility(GONE);
	}
}
