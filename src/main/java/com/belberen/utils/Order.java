/*
 * Holds one point-of-sale order: its cart items, promotion, customer discount, tax, tip, cash back
 * and card fees, and the payments made against it. Setters that change money call refresh. refresh
 * first tries to fold matching cart lines into a catalog combo; otherwise it runs recalculate to
 * rebuild every total, the amount tendered and the status, then posts refreshLabels to listeners
 * on the main handler. Transactions are created or filled from the current totals and an XML
 * snapshot from toXml, and parseFromXml reads that snapshot back. The remaining methods turn the
 * same state into on-screen detail rows, plain-text receipts for the primary and kitchen printers,
 * and HTML receipts.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.belberen.cashregister.R;
import com.belberen.cashregister.peripheral.Promotion;
import com.belberen.deviceutils.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Order
{
	private SplitPayment splitPayment;

	/**
	 * Callbacks for screens that show the order. onOrderChanged comes with force_refresh true from
	 * the listener-taking constructor and setListeners, and with false from combo creation.
	 * refreshLabels follows each refresh on the main handler, and onClosed is sent by
	 * notifyListenersClosed.
	 */
	public interface OrderListener
	{
		public abstract void onOrderChanged( Order order, boolean force_refresh );
		public abstract void refreshLabels();
		public abstract void onClosed();
	}

	private Context context;
	/**
	 * Sale order this refund was built from; only the copy constructor sets it, and hasParent
	 * tests it.
	 */
	private Order parent;

	/**
	 * Order type code; setType ties the offline flag and the note to it, and isAbandoned compares
	 * it with 4.
	 */
	private int type = 0;
	/**
	 * Passed to each transaction as its POSD and CTLS values; stays -1 until setTimestamp is
	 * called.
	 */
	private long timestamp = -1;
	/**
	 * Payment state rebuilt by updateStatus: 0 no valid payment, 1 incomplete, 2 paid, 3
	 * cancellation under way, 4 cancelled, matching the texts in getStatusText.
	 */
	private int status = 0;
	
	private String orderDatetime = "";
	private String invoiceNumber = "";
	private String shiftId = "";
	private String clerkNumber = "";
	private String originalInvoiceNumber = ""; // for refunds
	private boolean offline = false;
	private String note = "";
	private String customerName = "";
	private boolean taxExempt;

	/**
	 * True for a return order; in recalculate and updateStatus it decides which direction counts
	 * as payment: returns for a refund order, sales otherwise.
	 */
	private boolean refund = false;
	/**
	 * Set by updateStatus when a valid payment runs against the order's direction, or by
	 * setCancelled; updateStatus never clears it. While it is set, the order counts as settled
	 * only once tendered is back to zero.
	 */
	private boolean cancelled;
	
	private Customer customer;
	private ArrayList<CartItem> items = new ArrayList<CartItem>();
	/**
	 * Line last added or merged by addOrUpdateItem, or set through setCurrentItem.
	 */
	private CartItem currentItem;
	private Promotion promotion = null;
	
	/**
	 * Money totals are in minor currency units, all zeroed and rebuilt by recalculate. subtotal
	 * ends up net of promotion and customer discounts, while discountedSubtotal keeps the gross
	 * item sum.
	 */
	private int itemCount = 0;
	private long subtotal = 0;
	private long discountedSubtotal = 0;
	private long itemDiscount = 0;
	private long tax = 0;
	/**
	 * Per-title tax lines summed over items and keyed by TaxLine.formatTitle; rebuilt by
	 * recalculate and copied into transactions.
	 */
	private HashMap<String, TaxLine> adjustments = new HashMap<String, TaxLine>();
	private long tip = 0;
	private long cashBack = 0;
	private long total = 0;
	private long savings = 0;

	/**
	 * Payment in progress; recalculate counts it toward tendered whatever its approval state,
	 * unlike archived payments.
	 */
	private Transaction currentTransaction;
	/**
	 * Every payment kept so far, declined or voided ones included; getValidTransactions filters
	 * them.
	 */
	private ArrayList<Transaction> transactions = new ArrayList<Transaction>();
	/**
	 * Net amount paid in the order's direction, rebuilt by recalculate; payments running the other
	 * way are subtracted.
	 */
	private long tendered = 0;
	private long changeDue = 0;
	
	/**
	 * Fee pending on the current payment, kept apart from swipeFee, which is the fee already
	 * carried by valid payments. Both are added into total; recalculateSwipeFee splits them and
	 * mergeSurcharge joins them.
	 */
	private long surcharge = 0;
	private long swipeFee = 0;
	/**
	 * Label read from the SwipeFeeLabel setting; shown as is on screen and on receipts, but
	 * written to the XML without its last character.
	 */
	private String swipeFeeLabel = "";
	
	public long getTip()
	{
		return tip;
	}

	public long getCashBack()
	{
		return cashBack;
	}

	/**
	 * List handed in by the caller and used as is. It is null after the context-only or parent
	 * constructor, which refresh and autoCreateFromProducts check for.
	 */
	private ArrayList<OrderListener> listeners;
	
	/**
	 * Calls onClosed on each listener in list order.
	 */
	public void notifyListenersClosed()
	{
		for ( OrderListener l : listeners )
		{
			l.onClosed();
		}
	}
	
	public long getTax()
	{
		return tax;
	}

	public Transaction getCurrentTransaction()
	{
		return currentTransaction;
	}

	/**
	 * Starts an empty sale order for the current shift and clerk, with a Customer from
	 * Customer.obtain, no listeners and no swipe fee label.
	 */
	public Order(Context context)
	{
		this.context = context;
		shiftId = Session.getSetting( this.context, "ShiftId" );
		clerkNumber = AppConfig.getCurrentUser( this.context );
		customer = Customer.obtain( this.context );
	}

	/**
	 * Does what the context-only constructor does, also loads the swipe fee label, then has each
	 * listener reload the order (forced) and its labels before any item exists.
	 */
	public Order(Context context, ArrayList<OrderListener> listeners)
	{
		this.context = context;
		shiftId = Session.getSetting( this.context, "ShiftId" );
		clerkNumber = AppConfig.getCurrentUser( this.context );
		customer = Customer.obtain( this.context );
		swipeFeeLabel = Session.getSetting( this.context, "SwipeFeeLabel" );
		this.listeners = listeners;
		for ( OrderListener l : listeners )
		{
			l.onOrderChanged( this, true );
			l.refreshLabels();
		}
	}

	/**
	 * Builds a refund of parent with the same context, customer, promotion and fee label, the
	 * current shift and clerk, and a CartItem copy of each parent item. setItems at the end runs
	 * refresh, so totals are ready on return; no listeners are attached.
	 */
	public Order(Order parent)
	{
		context = parent.context;
		this.parent = parent;
		this.originalInvoiceNumber = parent.getInvoiceNumber();
		refund = true;
		shiftId = Session.getSetting( context, "ShiftId" );
		clerkNumber = AppConfig.getCurrentUser( context );
		originalInvoiceNumber = parent.invoiceNumber;
		swipeFeeLabel = parent.swipeFeeLabel;
		customer = parent.customer;
		promotion = parent.promotion;
		ArrayList<CartItem> refundItems = new ArrayList<CartItem>();
		for ( CartItem item : parent.items )
		{
			refundItems.add( new CartItem( item ) );
		}
		setItems( refundItems );
	}
	
	/**
	 * Moves the current payment into the list and clears it without recalculating. From then on
	 * recalculate counts it only if it is approved or partially approved.
	 */
	public void archiveCurrentTransaction()
	{
		transactions.add( currentTransaction );
		currentTransaction = null;
	}
	/**
	 * Brings the current payment's timestamps and XML snapshot in line with the order; the invoice
	 * number is copied only once one is set. Does nothing without a current payment.
	 */
	public void updateCurrentTransaction()
	{
		if ( currentTransaction != null )
		{
			currentTransaction.setPOSD( timestamp );
			currentTransaction.setCTLS( timestamp );
			currentTransaction.setReceiptReference( toXml() );
			if ( !invoiceNumber.isEmpty() )
			{
				currentTransaction.setInvoiceNumber( invoiceNumber );
			}
		}
	}
	/**
	 * True when something, but less than the total, has been tendered. Example: with a total of
	 * 2000, tendered 500 gives true, while 0 or 2000 gives false.
	 */
	public boolean isPartlyPaid()
	{
		return tendered != 0 && tendered < total;
	}

	public boolean hasMultipleTransactions()
	{
		return getValidTransactions().size() > 1;
	}
	/**
	 * A cancelled order is settled once every amount is returned (tendered 0); any other order
	 * once tendered reaches the total.
	 */
	public boolean isSettled()
	{
		return cancelled ? tendered == 0 : tendered >= total;
	}
	/**
	 * With no valid payments the status is 0. An unsettled order is scanned for a payment in the
	 * wrong direction, such as a sale on a refund order; finding one marks it cancelled, giving 4
	 * if nothing is still tendered and 3 otherwise, while without one the status is 1. A settled
	 * order gets 2, or 4 if it is already cancelled. Example: a sale order of 1000 with an
	 * approved sale of 1000 gives 2. Adding an approved return of 1000 drops tendered to 0, so the
	 * order is unsettled, the return sets cancelled, and status becomes 4.
	 */
	private void updateStatus()
	{
		ArrayList<Transaction> valid_transactions = getValidTransactions();
		if ( valid_transactions.isEmpty() )
		{
			status = 0;
		}
		else
		{
			if ( !isSettled() )
			{
				for ( Transaction transaction : valid_transactions )
				{
					if ( refund && transaction.isSale() || !refund && !transaction.isSale() )
					{
						cancelled = true;
						break;
					}
				}
				if ( cancelled )
				{
					if ( tendered == 0 )
					{
						status = 4;
					}
					else
					{
						status = 3;
					}
				}
				else
				{
					status = 1;
				}
			}
			else
			{
				status = cancelled ? 4 : 2;
			}
		}
	}
	/**
	 * Only under the processor mode AppConfig checks here does printing need a reason: some valid
	 * payment that needs a signature, has cash back or is voided, and is approved or partially
	 * approved. Under any other configuration it returns true.
	 */
	public boolean canPrint()
	{
		if ( AppConfig.isEvertec( context ) )
		{
			ArrayList<Transaction> valid_transactions = getValidTransactions();
			for ( Transaction transaction : valid_transactions )
			{
				if ( transaction.needsSignature() || transaction.getCashBack() > 0 || transaction.isVoided() )
				{
					if ( transaction.isApproved() || transaction.isPartiallyApproved() )
					{
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}
	/**
	 * Builds a new list on each call, in payment order, keeping approved or partially approved
	 * payments that are not void, carry no error code and are not deleted. Status, receipt and
	 * payment-type checks all go through it.
	 */
	public ArrayList<Transaction> getValidTransactions()
	{
		ArrayList<Transaction> valid_transactions = new ArrayList<Transaction>();
		for ( Transaction transaction : transactions )
		{
			if ( ( transaction.isApproved() || transaction.isPartiallyApproved() ) && !transaction.isVoid() && !transaction.hasErrorCode() && !transaction.isDeleted() )
			{
				valid_transactions.add( transaction );
			}
		}
		return valid_transactions;
	}

	/**
	 * Writes the order as a flat XML fragment that parseFromXml reads back and that transactions
	 * carry as their receipt reference. Amounts go through PosUtils.formatAmount. Datetime, clerk,
	 * promotion, swipe fee and original invoice tags appear only when set.
	 */
	public String toXml()
	{
		StringBuilder buf = new StringBuilder( 1024 );

		buf.append( "<OrderInfo>" );

		buf.append( "<OrderOffline>" );
		buf.append( "0" );  // not offline
		buf.append( "</OrderOffline>" );

		buf.append( "<ShiftId>" );
		buf.append( shiftId );
		buf.append( "</ShiftId>" );

		if ( orderDatetime.length() > 0 )
		{
			buf.append( "<OrderDatetime>" );
			buf.append( orderDatetime );
			buf.append( "</OrderDatetime>" );
		}

		buf.append( "<InvoiceNumber>" );
		buf.append( invoiceNumber );
		buf.append( "</InvoiceNumber>" );

		if ( clerkNumber.length() > 0 )
		{
			buf.append( "<ClerkNumber>" );
			buf.append( clerkNumber );
			buf.append( "</ClerkNumber>" );
		}

		buf.append( "<CustomerNumber>" );
		buf.append( customer.getCustomerNumber() );
		buf.append( "</CustomerNumber>" );
		if ( customer != null )
		{
			buf.append( "<CustDiscountTotal>" );
			buf.append( PosUtils.formatAmount( customer.getDiscountTotal() ) );
			buf.append( "</CustDiscountTotal>" );
		}

		buf.append( "<OrderType>" );
		// Only refund orders write Return; parseFromXml sets refund from this same word.
		buf.append( refund ? "Return" : "Purchase" );
		buf.append( "</OrderType>" );

		// Line items
		buf.append( "<LA>" );
		for ( CartItem item : items )
		{
			buf.append( item.toXml() );
		}
		buf.append( "</LA>" );

		// Totals
		buf.append( "<TotalAmount>" );
		buf.append( PosUtils.formatAmount( subtotal ) );
		buf.append( "</TotalAmount>" );

		buf.append( "<SUM_PDiscount>" );  // total product line discounts
		buf.append( PosUtils.formatAmount( itemDiscount ) );
		buf.append( "</SUM_PDiscount>" );

		buf.append( "<SUM_PDiscountedAmount>" );
		buf.append( PosUtils.formatAmount( discountedSubtotal ) );
		buf.append( "</SUM_PDiscountedAmount>" );

		// A percent promotion writes its rate in ODiscountRate and a fixed one its amount in
		// ODiscountAmount; ODiscount holds the discount applied by the last recalculate.
		if ( promotion != null )
		{
			buf.append( "<PromoId>" );
			buf.append( promotion.getPromoId() );
			buf.append( "</PromoId>" );

			buf.append( "<OPromoName>" );
			buf.append( promotion.getName() );
			buf.append( "</OPromoName>" );

			if ( promotion.isPercent() )
			{
				buf.append( "<ODiscountRate>" );
				buf.append( PosUtils.formatAmount( promotion.getAmount() ) );
				buf.append( "</ODiscountRate>" );
			}
			else
			{
				buf.append( "<ODiscountAmount>" );
				buf.append( PosUtils.formatAmount( promotion.getAmount() ) );
				buf.append( "</ODiscountAmount>" );
			}

			buf.append( "<ODiscount>" );
			buf.append( PosUtils.formatAmount( promotion.getDiscount() ) );
			buf.append( "</ODiscount>" );
		}
		buf.append( "<AmountOfSale>" );
		buf.append( PosUtils.formatAmount( subtotal ) );
		buf.append( "</AmountOfSale>" );

		buf.append( "<TaxAmount>" );
		buf.append( PosUtils.formatAmount( tax ) );
		buf.append( "</TaxAmount>" );

		buf.append( "<GrandTotal>" );  // final total amount
		buf.append( PosUtils.formatAmount( total ) );
		buf.append( "</GrandTotal>" );

		buf.append( "<Tip>" );
		buf.append( PosUtils.formatAmount( tip ) );
		buf.append( "</Tip>" );
		
		buf.append( "<CashBack>" );
		buf.append( PosUtils.formatAmount( cashBack ) );
		buf.append( "</CashBack>" );
		
		// The fee and its label are written only for a positive fee.
		if ( swipeFee > 0 )
		{
			buf.append( "<SwipeFee>" );
			buf.append( PosUtils.formatAmount( swipeFee ) );
			buf.append( "</SwipeFee>" );
			
			buf.append( "<SwipeFeeLabel>" );
			// The label loses its last character, so 'Fee:' is written as 'Fee'; Math.max keeps an
			// empty label from giving a negative end index.
			buf.append( swipeFeeLabel.substring( 0, Math.max( 0, swipeFeeLabel.length() - 1 ) ) );
			buf.append( "</SwipeFeeLabel>" );
		}

		// Written only for refunds that know which sale they reverse.
		if ( refund && !originalInvoiceNumber.isEmpty() )
		{
			buf.append( "<OriginalInvoiceNumber>" );
			buf.append( originalInvoiceNumber );
			buf.append( "</OriginalInvoiceNumber>" );
		}

		buf.append( "</OrderInfo>" );

		return buf.toString();
	}

	/**
	 * The ApprovedCopiesIndex setting picks the copies: 3 prints the customer copy then the
	 * merchant copy, 1 only the merchant copy, 2 only the customer copy. Any other value, or a
	 * primary printer that is not ready, prints nothing.
	 */
	public void printApprovedCopies()
	{
		if ( DeviceManager.isPrimaryReady() )
		{
			if ( Session.getIntSetting( context, "ApprovedCopiesIndex" ) == 3 )
			{
				printCopies( false, false );
				printCopies( true, false );
			}
			else if ( Session.getIntSetting( context, "ApprovedCopiesIndex" ) == 1 )
			{
				printCopies( true, false );
			}
			else if ( Session.getIntSetting( context, "ApprovedCopiesIndex" ) == 2 )
			{
				printCopies( false, false );
			}
		}
	}
	/**
	 * Maps status to a localized label; any value outside 1 to 4, including 0, reads as unpaid.
	 */
	public String getStatusText()
	{
		String text;
		switch ( status )
		{
			case 1:
				text = context.getString( R.string.INCOMPLETE );
				break;
			case 2:
				text = context.getString( R.string.PAID );
				break;
			case 3:
				text = context.getString( R.string.INCOMPLETE_CANCELLATION );
				break;
			case 4:
				text = context.getString( R.string.CANCELLED );
				break;
			default:
				text = context.getString( R.string.UNPAID );
				break;
		}
		return text;
	}
	public int getStatusIcon()
	{
		// Incomplete states (1 or 3) take the alert icon first, then refund orders the return
		// icon, and everything else the sale icon.
		return isIncomplete() ? R.drawable.icon_alert_off : isRefund() ? R.drawable.icon_return_off : R.drawable.icon_sale_off;
	}
	/**
	 * Status 0 shows the decline corner first. Otherwise a cancelled order picks its corner by the
	 * refund flag, and 0 means no corner icon.
	 */
	public int getCornerIcon()
	{
		return isDeclined() ? R.drawable.icon_transactionstatus_decline_corner : isCancelled() ? refund ? R.drawable.icon_order_cancelled_sale_corner : R.drawable.icon_order_cancelled_return_corner : 0;
	}
	public boolean isIncomplete()
	{
		return status == 1 || status == 3;
	}
	/**
	 * True for status 0, which updateStatus also gives to an order with no valid payments yet.
	 */
	public boolean isDeclined()
	{
		return status == 0;
	}
	public boolean isCancelled()
	{
		return cancelled;
	}
	public boolean isFullyCancelled()
	{
		return status == 4;
	}
	/**
	 * Builds label/value pairs for an on-screen detail view. The order is: header facts, money
	 * lines (the optional ones only when positive or present), a blank row, the items with combo
	 * parts and discounts, another blank row, then each valid payment's own rows followed by a
	 * blank row.
	 */
	public ArrayList<String[]> getDetailRows()
	{
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String[] row;
		Resources res = context.getResources();

		// An order without an invoice number shows --.
		row = new String[] { res.getString( R.string.Order_Number_Colon ), invoiceNumber.isEmpty() ? "--" : invoiceNumber };
		rows.add( row );

		row = new String[] { res.getString( R.string.Date_Time_Colon ), orderDatetime };
		rows.add( row );

		row = new String[] { res.getString( R.string.Status_Colon ), getStatusText() };
		rows.add( row );

		row = new String[] { res.getString( R.string.Clerk_Number_Colon ), clerkNumber };
		rows.add( row );

		// A typed customer name wins over the customer record's reference name.
		row = new String[] { res.getString( R.string.Customer_Colon ), customerName.isEmpty() ? customer.getReferenceName() : customerName };
		rows.add( row );

		row = new String[] { res.getString( R.string.Order_Type_Colon ), getOrderTypeLabel() };
		rows.add( row );

		// This row shows discountedSubtotal, the item sum before promotion and customer discounts;
		// the Subtotal row further down is the net figure.
		row = new String[] { res.getString( R.string.Total_Sale_Amount_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( discountedSubtotal ) };
		rows.add( row );

		if ( promotion != null )
		{
			row = new String[] { res.getString( R.string.Promotion_Colon ), promotion.getName() };
			rows.add( row );

			row = new String[] { res.getString( R.string.Promotion_Amount_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( promotion.getDiscount() ) };
			rows.add( row );
		}
		if ( customer.getDiscountTotal() > 0 )
		{
			row = new String[] { res.getString( R.string.Customer_Discount_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( customer.getDiscountTotal() ) };
			rows.add( row );
		}
		row = new String[] { res.getString( R.string.Subtotal_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( subtotal ) };
		rows.add( row );

		row = new String[] { res.getString( R.string.Tax_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( tax ) };
		rows.add( row );

		if ( tip > 0 )
		{
			row = new String[] { res.getString( R.string.Tip_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( tip ) };
			rows.add( row );
		}

		if ( cashBack > 0 )
		{
			row = new String[] { res.getString( R.string.Cash_Back_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( cashBack ) };
			rows.add( row );
		}
		
		if ( swipeFee > 0 )
		{
			row = new String[] { swipeFeeLabel, AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( swipeFee ) };
			rows.add( row );
		}
		
		row = new String[] { res.getString( R.string.Grand_Total_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( total ) };
		rows.add( row );

		if ( savings > 0 )
		{
			row = new String[] { res.getString( R.string.Total_Savings_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( savings ) };
			rows.add( row );
		}

		row = new String[] { "", "" };  // empty row
		rows.add( row );

		// Line items
		row = new String[] { res.getString( R.string.Items_Colon ) + " " + itemCount, "" };
		rows.add( row );
		for ( CartItem item : items )
		{
			// The quantity suffix appears only above 1; the amount is the item's grand total from
			// the last recalculate.
			row = new String[] { item.getDisplayName() + ( item.getQuantity() > 1 ? " (x" + item.getQuantity() + ")" : "" ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( item.getGrandTotal() ) };
			rows.add( row );
			
			if ( item.hasCombo() )
			{
				for ( CartItem subItem : item.getComboItems() )
				{
					row = new String[] { "    " + subItem.getDisplayLine(), "" };
					rows.add( row );
				}
			}
			
			
			if ( item.getDiscountValue() > 0 )
			{
				row = new String[] { "  " + res.getString( R.string.Discounted ), "-" + AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( item.getDiscountTotal() ) };
				rows.add( row );
			}
		}

		row = new String[] { "", "" }; // empty row
		rows.add( row );
		
		ArrayList<Transaction> valid_transactions = getValidTransactions();
		if ( !valid_transactions.isEmpty() )
		{
			row = new String[] { res.getString( R.string.Transactions_Colon ) + " " + valid_transactions.size(), "" };
			rows.add( row );
			for ( Transaction transaction : valid_transactions )
			{
				rows.addAll( transaction.getDisplayRows() );
				row = new String[] { "", "" }; // empty row
				rows.add( row );
			}
		}

		return rows;
	}
	public String getOrderTypeLabel()
	{
		return refund ? context.getString( R.string.Refund ) : context.getString( R.string.Sale );
	}

	/**
	 * Prints an order summary on the kitchen printer, fitted to its buffer width. It lists the
	 * order number, print and order times, device and clerk, the customer, a rule, each item with
	 * combo parts and discounts, and an END line. Nothing is printed unless the kitchen printer is
	 * ready.
	 */
	public void printSummaryReceipt()
	{
		if ( DeviceManager.isKitchenReady() )
		{
			int lineWidth = DeviceManager.getKitchenPeripheral().getBufferSize();
			Resources res = context.getResources();
			Vector<String> data = new Vector<String>();

			data.add( PosUtils.centerText( res.getString( R.string.Order_Number_Colon ).toUpperCase() + " " + invoiceNumber, lineWidth ) );
			data.add( "\n\n" );
			data.add( PosUtils.formatColumns( res.getString( R.string.Printed_Colon ), PosUtils.currentTimestamp(), lineWidth ) );
			data.add( PosUtils.formatColumns( res.getString( R.string.Ordered_Colon ), orderDatetime, lineWidth ) );
			data.add( PosUtils.formatColumns( Session.getSetting( context, "DeviceName" ), clerkNumber, lineWidth ) );

			// The typed name is used unless it is blank after trimming; only then does the
			// record's reference name appear.
			if ( !customerName.trim().isEmpty() )
			{
				data.add( PosUtils.formatColumns( res.getString( R.string.Customer_Colon ), customerName, lineWidth ) );
			}
			else if ( customer != null )
			{
				data.add( PosUtils.formatColumns( res.getString( R.string.Customer_Colon ), customer.getReferenceName(), lineWidth ) );
			}
			// Builds a dash rule exactly lineWidth characters long; a width of 0 or less gives an
			// empty rule.
			String buf = "";
			while ( buf.length() < lineWidth )
			{
				buf += "-";
			}
			data.add( buf );
			data.add( "\n" );

			for ( CartItem item : items )
			{
				data.add( PosUtils.formatColumns( item.getDisplayName() + ( item.getQuantity() > 1 ? "(x" + item.getQuantity() + ")" : "" ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( item.getGrandTotal() ), lineWidth ) );
				
				if ( item.hasCombo() )
				{
					for ( CartItem subItem : item.getComboItems() )
					{
						data.add( PosUtils.formatColumns( "    " + subItem.getDisplayLine(), "", lineWidth ) );
					}
				}
				
				if ( item.getDiscountValue() > 0 )
				{
					data.add( PosUtils.formatColumns( "   " + context.getResources().getString( R.string.Discounted ), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( item.getDiscountTotal() ), lineWidth ) );
				}
			}

			data.add( "\n\n" );
			data.add( PosUtils.centerText( res.getString( R.string.End ).toUpperCase(), lineWidth ) );
			data.add( "\n\n\n\n" );
			PosUtils.printVectorLines( context, data );
			PosUtils.printKitchenLines( context, "" );
		}
	}

	/**
	 * True when any item is a gift card; hasGiftCardReturn runs the same test.
	 */
	public boolean hasRefundedItems()
	{
		for ( CartItem item : items )
		{
			if ( item.isGiftCard() )
			{
				return true;
			}
		}
		return false;
	}
	public long getSurcharge()
	{
		return surcharge;
	}

	/**
	 * The largest percentage fee (in basis points) for this order: the rate applied to the amount
	 * due without the pending fee.
	 */
	public long calculateSwipeFeeCap( long basisPoints )
	{
		// Example: an amount due of 10300 with a pending surcharge of 300 and 300 basis points
		// gives round(10000 × 300 × 0.0001) = 300.
		return Math.round( ( getAmountDue() - surcharge ) * basisPoints * .0001f );
	}

	/**
	 * What is still due after payment, never below zero. Example: with 1500 due, a payment of 600
	 * leaves 900 and a payment of 2000 leaves 0.
	 */
	public long amountRemaining( long payment )
	{
		long remaining = getAmountDue() - payment;
		return remaining >= 0 ? remaining : 0;
	}

	/**
	 * Rebuilds each derived figure from the items, promotion, customer, tax flag, tip, cash back,
	 * fees and transactions. Steps run in this order: item sums, promotion split, customer
	 * discount, per-item tax and the adjustments map, total and savings, tendered and change, then
	 * status. It does not notify listeners; refresh does that.
	 */
	public void recalculate()
	{
		itemCount = 0;
		subtotal = 0;
		discountedSubtotal = 0;
		itemDiscount = 0;
		tax = 0;
		adjustments.clear();
		total = 0;
		tendered = 0;
		changeDue = 0;

		// Gift card sales are kept out of the fixed promotion's base, and gift card items skip
		// every discount and tax step below.
		long giftCardTotal = 0;

		for ( CartItem item : items )
		{
			itemCount += item.getQuantity();
			itemDiscount += item.calculateDiscount();
			subtotal += item.getGrossAmount();
			// Clears the previous run's promotion share before the promotion is spread again.
			item.setPromotionDiscount( 0 );
			if ( item.isGiftCard() )
			{
				giftCardTotal += item.getAmountOfSale();
			}
		}

		discountedSubtotal = subtotal;

		long promotionDiscount = 0;
		if ( promotion != null )
		{
			if ( !promotion.isPercent() )
			{
				// A fixed-amount promotion is spread over non-gift items in proportion to each
				// item's sale amount against the discountable base, and each share is capped by
				// what is left. Example: items of 1000 and 500, no item discounts, promotion 300:
				// the shares are 1000/1500×300 = 200 and 500/1500×300 = 100, leaving 0.
				// promotionDiscount takes the full promotion amount.
				long remainingAmountForPromotion = subtotal - itemDiscount - giftCardTotal;

				long promotionTotal = promotion.getAmount();
				promotionDiscount = promotionTotal;
				long remainingPromotion = promotionTotal;
				for ( CartItem item : items )
				{
					if ( item.isGiftCard() )
					{
						continue;
					}
					// Once the promotion is used up the loop stops, and later items get no share.
					if ( remainingPromotion != 0 )
					{
						long thisDiscount = Math.round( (float) item.getAmountOfSale() / ( remainingAmountForPromotion * 1.0f ) * promotionTotal );
						if ( thisDiscount > remainingPromotion )
						{
							thisDiscount = remainingPromotion;
						}
						item.applyDiscount( thisDiscount, false );

						remainingPromotion -= thisDiscount;
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				// For a percentage promotion each non-gift item applies the rate itself, and the
				// discount is the sum that applyDiscount reports.
				promotionDiscount = 0;
				for ( CartItem item : items )
				{
					if ( !item.isGiftCard() )
					{
						promotionDiscount += item.applyDiscount( promotion.getAmount(), true );
					}
				}
			}
			// The promotion keeps the applied discount for toXml, receipts and transactions.
			promotion.setDiscount( promotionDiscount );
		}
		else
		{
			promotionDiscount = 0;
		}
		subtotal -= promotionDiscount;

		// The customer's discount rate is applied to each non-gift item. The sum is stored on the
		// customer for receipts and detail rows, then taken off subtotal.
		long customerDiscount = 0;
		if ( customer != null )
		{
			for ( CartItem item : items )
			{
				if ( !item.isGiftCard() )
				{
					customerDiscount += item.applyCustomDiscount( customer.getDiscount() );
				}
			}
			customer.setDiscountTotal( customerDiscount );
		}
		subtotal -= customerDiscount;

		for ( CartItem item : items )
		{
			if ( !item.isGiftCard() )
			{
				// The order's tax-exempt flag is pushed to each non-gift-card item as its
				// exclude-from-tax flag before that item's tax is read.
				item.setExcludeFromTax( taxExempt );

				tax += item.calculateTax();

				// Each enabled tax line is merged into adjustments under its formatTitle key. The
				// first line with a title is copied and later ones accumulate into that copy, so
				// two items taxed under the same title produce one line.
				if ( item.getTaxes() != null )
				{
					for ( TaxLine adjust : item.getTaxes().getDetails() )
					{
						if ( adjust.isEnabled() )
						{
							TaxLine skeleton = adjustments.get( TaxLine.formatTitle( item.getTaxes(), adjust ) );
							if ( skeleton != null )
							{
								skeleton.accumulate( adjust );
							}
							else
							{
								adjustments.put( TaxLine.formatTitle( item.getTaxes(), adjust ), new TaxLine( adjust ) );
							}
						}
					}
				}
			}
			// Grand totals are computed for gift card items too, once their discounts and tax are
			// settled.
			item.calculateGrandTotal();
		}

		// Example: subtotal 900, tax 72, tip 100, no cash back, swipe fee 30 and no surcharge give
		// a total of 1102.
		total = subtotal + tax + tip + cashBack + swipeFee + surcharge;
		// Savings combine item discounts, the promotion and the customer discount.
		savings = itemDiscount + promotionDiscount + customerDiscount;

		// Archived payments count only when approved (full amount plus change) or partially
		// approved (approved amount only). A payment in the order's direction adds and one against
		// it subtracts. Example: a sale order with an approved sale of 1000 and an approved return
		// of 400 ends with tendered 600.
		for ( Transaction transaction : transactions )
		{
			if ( transaction.isApproved() )
			{
				if ( ( refund && transaction.isReturn() ) || ( !refund && transaction.isSale() ) )
				{
					tendered += transaction.getTotalAmount();
					changeDue += transaction.getChangeAmount();
				}
				else
				{
					tendered -= transaction.getTotalAmount();
				}
			}
			else if ( transaction.isPartiallyApproved() )
			{
				if ( ( refund && transaction.isReturn() ) || ( !refund && transaction.isSale() ) )
				{
					tendered += transaction.getApprovedAmount();
				}
				else
				{
					tendered -= transaction.getApprovedAmount();
				}
			}
		}
		// The current payment counts by its full amount whatever its approval state.
		if ( currentTransaction != null )
		{
			if ( ( refund && currentTransaction.isReturn() ) || ( !refund && currentTransaction.isSale() ) )
			{
				tendered += currentTransaction.getTotalAmount();
				changeDue += currentTransaction.getChangeAmount();
			}
			else
			{
				tendered -= currentTransaction.getTotalAmount();
			}
		}
		// Status comes last because it reads tendered and total.
		updateStatus();
	}
	/**
	 * Type 2 marks the order offline; any other type clears the offline flag and the note, which
	 * also ends isOnHold.
	 */
	public void setType(int type)
	{
		this.type = type;
		if ( type == 2 )
		{
			offline = true;
		}
		else
		{
			offline = false;
			note = "";
		}
	}
	/**
	 * Setting a promotion, or null, triggers refresh, so discounts and totals follow it.
	 */
	public void setPromotion(Promotion promotion)
	{
		this.promotion = promotion;
		refresh();
	}

	/**
	 * Offers the item to each existing line's mergeQuantity in order. The first line that accepts
	 * it becomes current and the passed object is not kept; otherwise the item is appended as a
	 * new line. The following refresh may also fold lines into a combo.
	 */
	public void addOrUpdateItem( CartItem item )
	{
		boolean found = false;
		for ( CartItem other : items )
		{
			if ( other.mergeQuantity( item ) )
			{
				currentItem = other;
				found = true;
				break;
			}
		}
		if ( !found )
		{
			items.add( item );
			currentItem = item;
		}
		refresh();
	}

	/**
	 * refresh runs here because recalculate counts the current payment toward tendered.
	 */
	public void setCurrentTransaction(Transaction transaction)
	{
		this.currentTransaction = transaction;
		refresh();
	}

	/**
	 * Fills an existing payment with order data like createTransaction does, but splits tax by the
	 * payment's share of the total; r picks Return or Sale. The payment's total amount, cash back
	 * and fee must already be set, as its subtotal is derived from them.
	 */
	public void fillTransaction( Transaction transaction, boolean r )
	{
		transaction.setPOSD( timestamp );
		transaction.setCTLS( timestamp );
		transaction.setReceiptReference( toXml() );
		transaction.setShiftId( shiftId );  
		if ( !invoiceNumber.isEmpty() )
		{
			transaction.setInvoiceNumber( invoiceNumber );
		}
		transaction.setVersion( "2.6" );
		transaction.setBCode( Session.getSetting( context, "MerchantId" ) );
		transaction.setTerminalId( Session.getSetting( context, "TerminalId" ) );
		transaction.setIdentification( Session.getSetting( context, "Identification" ) );
		transaction.setDeviceName( AppConfig.getCurrentUser( context ) );
		transaction.setAvsAddressCode( customer.getCustomerNumber() );
		if ( Session.isSettingOne( context, "Gps" ) && Session.deviceInfo != null )
		{
			transaction.setLongitude( Session.deviceInfo.getLongitudeText() );
			transaction.setKValue( Session.deviceInfo.getLatitudeText() );
		}
		// The id is the SequenceNumber setting left-padded with zeros to 9 characters, so 42
		// becomes 000000042.
		transaction.setTransactionId( PosUtils.leftPad( 9, '0', Session.getSetting( context, "SequenceNumber" ) ) );
		transaction.setTransactionType( r ? "Return" : "Sale" );
		transaction.setTaxExempt( taxExempt );
		
		// Share of the order this payment covers. Example: total 2000 and payment 500 give 0.25,
		// so a line taxing 1600 is scaled to 400 and taxTotal sums the scaled lines' tax amounts.
		// A payment of the whole total takes the full tax unchanged, and so does a zero total,
		// where float division gives infinity or NaN.
		float pct = transaction.getTotalAmount() / ( total * 1.0f );
		ArrayList<TaxLine> taxLines = new ArrayList<TaxLine>();
		long taxTotal = 0;
		if ( pct < 1.0f )
		{
			for ( Map.Entry<String, TaxLine> entry : adjustments.entrySet() )
			{
				TaxLine addition = new TaxLine( entry.getValue() );
				// A copied line without a title takes its map key as its title.
				if ( addition.getTitle() == null || addition.getTitle().isEmpty() )
				{
					addition.setTitle( entry.getKey() );
				}
				addition.setAmountToTax( Math.round( addition.getAmountToTax() * pct ) );
				taxTotal += addition.getTaxAmount();
				taxLines.add( addition );
			}
		}
		else
		{
			taxTotal = tax;
			for ( Map.Entry<String, TaxLine> entry : adjustments.entrySet() )
			{
				TaxLine addition = new TaxLine( entry.getValue() );
				if ( addition.getTitle() == null || addition.getTitle().isEmpty() )
				{
					addition.setTitle( entry.getKey() );
				}
				taxLines.add( addition );
			}
		}
		transaction.setLineItems( taxLines );
		// The order tip goes to the payment only when the order is not partly paid; otherwise the
		// payment keeps its own tip.
		if ( !isPartlyPaid() )
		{
			transaction.setTip( tip );
		}
		// Subtotal is what remains of the payment after tax, tip, cash back and fee. It is stored
		// both through setBaseAmount2 and as the subtotal.
		long subtotal = transaction.getTotalAmount() - taxTotal - transaction.getTip() - transaction.getCashBack() - transaction.getFee();
		transaction.setBaseAmount2( subtotal );
		transaction.setSubtotal( subtotal );
		transaction.setTaxAmount( taxTotal );
		transaction.setItemCount( itemCount );
		if ( promotion != null )
		{
			transaction.setDueAmount( promotion.getDiscount() );
			transaction.setPromotionValue( promotion.getAmount() );
		}
	}

	/**
	 * Refreshes only when the new customer is not equal to the current one.
	 */
	public void setCustomer(Customer customer)
	{
		if ( !this.customer.equals(customer) )
		{
			this.customer = customer;
			refresh();
		}
	}

	public void addListener(OrderListener listener)
	{
		listeners.add( listener );
	}
	/**
	 * null is stored as an empty string, so isOnHold and the other readers always see a string.
	 */
	public void setNote(String note)
	{
		if ( note == null )
		{
			this.note = "";
		}
		else
		{
			this.note = note;
		}
	}
	/**
	 * Replaces the list and has each listener reload the order (forced) and its labels.
	 */
	public void setListeners(ArrayList<OrderListener> listeners)
	{
		this.listeners = listeners;
		for ( OrderListener _listener : listeners )
		{
			_listener.onOrderChanged( this, true );
			_listener.refreshLabels();
		}
	}

	/**
	 * Adds the plain-text store header: up to five non-empty HeaderLine settings centered to
	 * lineWidth, then the order date and two blank lines. Nothing is added unless the primary
	 * printer is ready.
	 */
	public void addHeaderInfo(Vector<String> data, int lineWidth)
	{
		if ( DeviceManager.isPrimaryReady() )
		{
			Resources res = context.getResources();

			// This banner goes straight to the printer through PosUtils.printLine instead of into
			// data, so it prints before the buffered lines.
			if ( Session.isSettingZero( context, "Offline" ) )
			{
				PosUtils.printLine( context, PosUtils.centerText( res.getString( R.string.OFFLINE_STARS ), lineWidth ) + "\n" );
			}
			if ( Session.getSetting( context, "HeaderLine1" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "HeaderLine1" ), lineWidth ) + "\n" );
			}
			if ( Session.getSetting( context, "HeaderLine2" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "HeaderLine2" ), lineWidth ) + "\n" );
			}
			if ( Session.getSetting( context, "HeaderLine3" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "HeaderLine3" ), lineWidth ) + "\n" );
			}
			if ( Session.getSetting( context, "HeaderLine4" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "HeaderLine4" ), lineWidth ) + "\n" );
			}
			if ( Session.getSetting( context, "HeaderLine5" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "HeaderLine5" ), lineWidth ) + "\n" );
			}

			data.addElement( PosUtils.centerText( orderDatetime, lineWidth ) );
			data.addElement( "\n" );
			data.addElement( "\n" );

		}
	}
	/**
	 * HTML counterpart of addHeaderInfo. It also adds the payment's own header, device and clerk,
	 * order number and customer, and it does not check the printer.
	 */
	public void addPaymentHeader(Vector<String> data, Transaction transaction)
	{
		Resources res = context.getResources();
		if ( Session.getSetting( context, "HeaderLine1" ).length() > 0 )
		{
			data.addElement( PosUtils.htmlCenteredRow( Session.getSetting( context, "HeaderLine1" ) ) );
		}
		if ( Session.getSetting( context, "HeaderLine2" ).length() > 0 )
		{
			data.addElement( PosUtils.htmlCenteredRow( Session.getSetting( context, "HeaderLine2" ) ) );
		}
		if ( Session.getSetting( context, "HeaderLine3" ).length() > 0 )
		{
			data.addElement( PosUtils.htmlCenteredRow( Session.getSetting( context, "HeaderLine3" ) ) );
		}
		if ( Session.getSetting( context, "HeaderLine4" ).length() > 0 )
		{
			data.addElement( PosUtils.htmlCenteredRow( Session.getSetting( context, "HeaderLine4" ) ) );
		}
		if ( Session.getSetting( context, "HeaderLine5" ).length() > 0 )
		{
			data.addElement( PosUtils.htmlCenteredRow( Session.getSetting( context, "HeaderLine5" ) ) );
		}
		data.addElement( PosUtils.htmlSpacer() );
		data.addElement( PosUtils.htmlCenteredRow( orderDatetime ) );
		data.addElement( PosUtils.htmlSpacer() );
		data.addElement( PosUtils.htmlSpacer() );
		transaction.addReceiptHeader( data, 0, true );
		data.addElement( PosUtils.htmlRow( Session.getSetting( context, "DeviceName" ), clerkNumber ) );
		data.addElement( PosUtils.htmlRow( res.getString( R.string.Order_Number ), invoiceNumber ) );
		data.add( PosUtils.htmlRow( res.getString( R.string.Customer_Colon ), customer.getReferenceName() ) );
	}

	/**
	 * Prints one copy per valid payment on the primary printer. A customer copy of a multi-payment
	 * order starts with the combined receipt from printReceipt; each per-payment copy then leaves
	 * out the order totals, trailer, ad and padded invoice number. A single-payment customer copy
	 * includes them. Each copy ends with its Customer or Merchant label.
	 */
	public void printCopies( boolean merchantCopy, boolean isPrinterRedirected )
	{
		if ( DeviceManager.isPrimaryReady() )
		{
			int lineWidth = DeviceManager.getPrimaryPeripheral().getBufferSize();
			Resources res = context.getResources();
			ArrayList<Transaction> valid_transactions = getValidTransactions();
			boolean multiple = valid_transactions.size() > 1;

			// With several payments the customer gets one combined receipt first
			if ( !merchantCopy && multiple )
			{
				printReceipt( lineWidth, isPrinterRedirected );
			}

			for ( Transaction transaction : valid_transactions )
			{
				Vector<String> data = new Vector<String>();
				// Reprints start with a centered reprint mark.
				if ( isPrinterRedirected )
				{
					data.add( PosUtils.centerText( res.getString( R.string.Reprint ), lineWidth ) );
					data.add( "\n\n" );
				}
				addHeaderInfo( data, lineWidth );
				transaction.addReceiptHeader( data, lineWidth, false );
				addHeaderLines( data, lineWidth );
				if ( !merchantCopy && !multiple )
				{
					addFormattedTotals( data, lineWidth );
					data.add( "\n" );
				}
				// On a sale order, returns skip the payment detail block, as isPrintable decides.
				if ( isPrintable( transaction ) )
				{
					transaction.addDetailLines( data, lineWidth, !merchantCopy && !multiple );
					if ( multiple )
					{
						transaction.addReceiptLines( data, lineWidth, false );
					}
					transaction.addReceiptLines( data, lineWidth, false, false );
					data.add( "\n" );
					// The body is printed here and the vector restarted, so the merchant section,
					// which prints directly, comes after the body.
					PosUtils.printVector( context, data );
					data = new Vector<String>();
					if ( merchantCopy )
					{
						transaction.printMerchantSection( lineWidth );
					}
					else if ( transaction.hasDisclaimer() )
					{
						data.add( transaction.getAgreementText( lineWidth ) );
						if ( transaction.isSignatureWaived() )
						{
							data.add( "\n" );
							data.add( PosUtils.centerText( res.getString( R.string.No_signature_required ), lineWidth ) + "\n" );
						}
						data.add( "\n" );
					}
				}
				if ( !merchantCopy && !multiple )
				{
					addTrailer( data );
					String receiptAd = Session.getSetting( context, "ReceiptAd" );
					if ( !receiptAd.isEmpty() )
					{
						// The ReceiptAd setting prints one centered line per newline-separated
						// part, with empty parts skipped.
						for ( String _line : receiptAd.split( "\n" ) )
						{
							if ( !_line.isEmpty() )
							{
								data.add( PosUtils.centerText( _line, lineWidth ) + "\n" );
							}
						}
						data.add( "\n\n" );
					}
				}
				PosUtils.printVector( context, data );
				if ( !invoiceNumber.isEmpty() && !merchantCopy && !multiple )
				{
					PosUtils.printPaddedText( context, invoiceNumber );
				}
				printCopyLabel( lineWidth, merchantCopy );
				PosUtils.printLineWithBreak( context, "" );
			}
		}
	}

	/**
	 * Passing true looks for a valid sale and false for a valid return.
	 */
	public boolean hasTransactionType( boolean sale )
	{
		if ( sale )
		{
			for ( Transaction transaction : getValidTransactions() )
			{
				if ( transaction.isSale() )
				{
					return true;
				}
			}
			return false;
		}
		for ( Transaction transaction : getValidTransactions() )
		{
			if ( transaction.isReturn() )
			{
				return true;
			}
		}
		return false;
	}

	public long getSwipeFee()
	{
		return swipeFee;
	}

	/**
	 * Moves the pending surcharge into swipeFee. The total is unchanged by this, and nothing is
	 * recalculated here.
	 */
	public void mergeSurcharge()
	{
		swipeFee += surcharge;
		surcharge = 0;
	}

	public String getSwipeFeeLabel()
	{
		return swipeFeeLabel;
	}

	/**
	 * Resets swipeFee to the fees the valid payments carry and leaves the rest of the old fee
	 * pending as surcharge, replacing any earlier surcharge. Example: swipeFee 300 with valid fees
	 * of 200 gives swipeFee 200 and surcharge 100.
	 */
	public void recalculateSwipeFee()
	{
		long transactionFees = 0;
		for ( Transaction transaction : getValidTransactions() )
		{
			transactionFees += transaction.getFee();
		}
		surcharge = swipeFee - transactionFees;
		swipeFee = transactionFees;
		refresh();
	}

	public void reloadSwipeFeeLabel()
	{
		swipeFeeLabel = Session.getSetting( context, "SwipeFeeLabel" );
		refresh();
	}

	/**
	 * Example: with 1500 due, a payment of 2000 gives 500; any payment below the due amount gives
	 * 0.
	 */
	public long getOverpayment( long payment )
	{
		long overpaid = payment - getAmountDue();
		return overpaid >= 0 ? overpaid : 0;
	}

	// Replaces order items that together make up a combo product with that product
	private boolean autoCreateFromProducts()
	{
		// Works product by product on copies. tempItems starts as a copy of the cart, and each
		// component consumes matching lines from it by internal code. Only when every component is
		// covered does the cart become what is left in tempItems, with the combo added at quantity
		// 1 through addOrUpdateItem. That call runs refresh again, so further combos can form, and
		// returning true tells refresh the recalculation already happened. A combo with no
		// components never matches.
		ArrayList<CartItem> products = AppConfig.getCategories( context );
		for ( CartItem product : products )
		{
			if ( product.hasCombo() )
			{
				ArrayList<CartItem> tempItems = copyItemList( items );
				boolean itemsChecked = false;
				CartItem product_copy = new CartItem( product );
				// The combo's parts are rebuilt from the lines actually consumed.
				product_copy.getComboItems().clear();
				for ( CartItem component : product.getComboItems() )
				{
					// A component with choices needs its quantity's worth of units, each filled by
					// the first choice whose own quantity can be taken from the remaining lines.
					// Lists and combo copies are committed only when a choice succeeds, so a
					// failed choice consumes nothing.
					if ( component.hasChoices() )
					{
						ArrayList<CartItem> componentsTempItems = copyItemList( tempItems );
						int componentQty = component.getQuantity();
						CartItem component_copy = new CartItem( product_copy );
						int fullCoves = 0;
						boolean choiceIsValid;
						boolean componentIsValid = false;
						// Every unit must succeed: a unit with no matching choice leaves fullCoves
						// short of componentQty, and the component fails.
						for ( int i = 0; i < componentQty; i++ )
						{
							for ( CartItem component_choice : component.getChoices() )
							{
								int coveredCount = 0;
								ArrayList<CartItem> choiceTempItems = copyItemList( componentsTempItems );
								CartItem choice_copy = new CartItem( component_copy );
								int choiceQty = component_choice.getQuantity();
								choiceIsValid = false;
								for ( int u = 0; u < choiceTempItems.size(); u++ )
								{
									CartItem choiceItem = choiceTempItems.get( u );
									if ( choiceItem.getInternalCode().equals( component_choice.getInternalCode() ) )
									{
										// Same three cases as for plain components below: an exact
										// quantity consumes the line, a larger line is split, and
										// a smaller one is consumed while the search goes on for
										// the rest.
										if ( choiceItem.getQuantity() == choiceQty - coveredCount )
										{
											choiceTempItems.remove( choiceItem );
											mergeItem( choiceItem, choice_copy.getComboItems() );
											choiceIsValid = true;
											break;
										}
										else if ( choiceItem.getQuantity() > choiceQty - coveredCount )
										{
											CartItem copy_choiceItem = new CartItem( choiceItem );
											copy_choiceItem.setQuantity( choiceQty - coveredCount );

											choiceItem.setQuantity( choiceItem.getQuantity() - copy_choiceItem.getQuantity() );
											mergeItem( copy_choiceItem, choice_copy.getComboItems() );
											choiceIsValid = true;
											break;
										}
										else if ( choiceItem.getQuantity() < choiceQty - coveredCount )
										{
											choiceTempItems.remove( choiceItem );
											mergeItem( choiceItem, choice_copy.getComboItems() );
											coveredCount += choiceItem.getQuantity();
											u--;
										}
									}
								}
								if ( choiceIsValid )
								{
									componentsTempItems = copyItemList( choiceTempItems );
									component_copy = new CartItem( choice_copy );
									fullCoves++;
									break;
								}
							}
							if ( fullCoves == componentQty )
							{
								componentIsValid = true;
								break;
							}
						}
						if ( !componentIsValid )
						{
							itemsChecked = false;
							break;
						}
						tempItems = copyItemList( componentsTempItems );
						product_copy = new CartItem( component_copy );
						itemsChecked = true;
					}
					else if ( component.hasOptions() )
					{
						ArrayList<CartItem> componentsTempItems = copyItemList( tempItems );
						int componentQty = component.getQuantity();
						CartItem component_copy = new CartItem( product_copy );
						int fullCoves = 0;
						boolean optionIsValid;
						boolean componentIsValid = false;
						for ( int i = 0; i < componentQty; i++ )
						{
							for ( CartItem component_option : component.getOptions() )
							{
								int coveredCount = 0;
								ArrayList<CartItem> optionTempItems = copyItemList( componentsTempItems );
								CartItem option_copy = new CartItem( component_copy );
								int optionQty = 1;
								optionIsValid = false;
								for ( int u = 0; u < optionTempItems.size(); u++ )
								{
									CartItem optionItem = optionTempItems.get( u );
									if ( optionItem.getInternalCode().equals( component_option.getInternalCode() ) )
									{
										if ( optionItem.getQuantity() == optionQty - coveredCount )
										{
											optionTempItems.remove( optionItem );
											mergeItem( optionItem, option_copy.getComboItems() );
											optionIsValid = true;
											break;
										}
										else if ( optionItem.getQuantity() > optionQty - coveredCount )
										{
											CartItem copy_optionItem = new CartItem( optionItem );
											copy_optionItem.setQuantity( optionQty - coveredCount );

											optionItem.setQuantity( optionItem.getQuantity() - copy_optionItem.getQuantity() );
											mergeItem( copy_optionItem, option_copy.getComboItems() );
											optionIsValid = true;
											break;
										}
										else if ( optionItem.getQuantity() < optionQty - coveredCount )
										{
											optionTempItems.remove( optionItem );
											mergeItem( optionItem, option_copy.getComboItems() );
											coveredCount += optionItem.getQuantity();
										}
									}
								}
								if ( optionIsValid )
								{
									componentsTempItems = copyItemList( optionTempItems );
									component_copy = new CartItem( option_copy );
									fullCoves++;
									break;
								}
							}
							if ( fullCoves == componentQty )
							{
								componentIsValid = true;
								break;
							}
						}
						if ( !componentIsValid )
						{
							itemsChecked = false;
							break;
						}
						tempItems = copyItemList( componentsTempItems );
						product_copy = new CartItem( component_copy );
						itemsChecked = true;
					}
					else
					{
						// A plain component needs its quantity of the same internal code, possibly
						// gathered from several lines. Example: needing 3 with lines of 2 and 2,
						// the first line is consumed (covered 2) and the second is split, giving 1
						// to the combo and keeping 1 in tempItems.
						int neededQty = component.getQuantity();
						int coveredCount = 0;
						boolean componentIsValid = false;
						for ( int i = 0; i < tempItems.size(); i++ )
						{
							CartItem item = tempItems.get( i );
							if ( item.getInternalCode().equals( component.getInternalCode() ) )
							{
								if ( item.getQuantity() == neededQty - coveredCount )
								{
									tempItems.remove( item );
									mergeItem( item, product_copy.getComboItems() );
									componentIsValid = true;
									break;
								}
								else if ( item.getQuantity() > neededQty - coveredCount )
								{
									CartItem copy_item = new CartItem( item );
									copy_item.setQuantity( neededQty - coveredCount );

									// The split-off remainder stays in tempItems and returns to
									// the cart if the combo forms.
									item.setQuantity( item.getQuantity() - copy_item.getQuantity() );

									mergeItem( copy_item, product_copy.getComboItems() );
									componentIsValid = true;
									break;
								}
								else if ( item.getQuantity() < neededQty - coveredCount )
								{
									tempItems.remove( item );
									mergeItem( item, product_copy.getComboItems() );
									coveredCount += item.getQuantity();
									// Steps back because remove shifted the next line into this
									// index.
									i--;
								}

							}
						}
						if ( !componentIsValid )
						{
							itemsChecked = false;
							break;
						}
						itemsChecked = true;
					}
				}
				if ( itemsChecked )
				{
					// The cart becomes the leftover lines, and listeners are told without forcing
					// before the combo is added.
					items = copyItemList( tempItems );
					if ( listeners != null )
					{
						for ( OrderListener listener : listeners )
						{
							listener.onOrderChanged( this, false );
						}
					}
					product_copy.setQuantity( 1 );
					addOrUpdateItem( product_copy );
					Toast.makeText( context, product_copy.getTitle() + " was automatically created from products in order", Toast.LENGTH_LONG ).show();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds item's quantity to the entry with the same internal code, or appends item itself when
	 * no such entry exists.
	 */
	static private void mergeItem(CartItem item, ArrayList<CartItem> items)
	{
		for ( CartItem _item : items )
		{
			if ( _item.getInternalCode().equals( item.getInternalCode() ) )
			{
				_item.setQuantity( _item.getQuantity() + item.getQuantity() );
				return;
			}
		}
		items.add( item );
	}

	/**
	 * Returns a new list holding a CartItem built by the copy constructor from each source item,
	 * in the same order.
	 */
	static private ArrayList<CartItem> copyItemList(ArrayList<CartItem> source)
	{
		ArrayList<CartItem> copy = new ArrayList<CartItem>();
		for ( CartItem item : source )
		{
			copy.add( new CartItem( item ) );
		}
		return copy;
	}

	/**
	 * Prints the combined customer receipt for a multi-payment order: a header from the first
	 * valid payment, the order lines and totals, then a numbered detail block for each printable
	 * payment. The agreement text of the first payment with a disclaimer is added only under the
	 * processor mode AppConfig checks. Trailer, ad and padded invoice number follow.
	 */
	private void printReceipt(int lineWidth, boolean isPrinterRedirected)
	{
		Vector<String> data = new Vector<String>();

		Resources res = context.getResources();

		if ( isPrinterRedirected )
		{
			data.add( PosUtils.centerText( res.getString( R.string.Reprint ), lineWidth ) );
			data.add( "\n\n" );
		}

		addHeaderInfo( data, lineWidth );

		ArrayList<Transaction> valid_transactions = getValidTransactions();
		Transaction schemeApplicable = null;
		boolean headerAdded = false;

		// The loop stops at the first payment with a disclaimer; the header comes from the first
		// valid payment either way.
		for ( Transaction transaction : valid_transactions )
		{
			if ( !headerAdded )
			{
				transaction.addReceiptHeader( data, lineWidth, false );
				headerAdded = true;
			}
			if ( transaction.hasDisclaimer() )
			{
				schemeApplicable = transaction;
				break;
			}
		}

		addHeaderLines( data, lineWidth );

		addFormattedTotals( data, lineWidth );

		data.add( "\n" );

		int index = 0;
		for( Transaction transaction : valid_transactions )
		{
			if ( isPrintable( transaction ) )
			{
				index++;
				transaction.addPaymentDetailsIndented( data, lineWidth, index );
				data.add( "\n" );
			}
			 
		}
		if ( schemeApplicable != null )
		{
			if ( AppConfig.isEvertec( context ) )
			{
				data.add( schemeApplicable.getAgreementText( lineWidth ) );
				data.add( "\n" );
			}
		}

		addTrailer( data );
		String receiptAd = Session.getSetting( context, "ReceiptAd" );
		if ( !receiptAd.isEmpty() )
		{
			for ( String _line : receiptAd.split( "\n" ) )
			{
				if ( !_line.isEmpty() )
				{
					data.add( PosUtils.centerText( _line, lineWidth ) + "\n" );
				}
			}
			data.add( "\n\n" );
		}

		PosUtils.printVector( context, data );

		if ( !invoiceNumber.isEmpty() )
		{
			PosUtils.printPaddedText( context, invoiceNumber );
		}

		printCopyLabel( lineWidth, false );

		PosUtils.printLineWithBreak( context, "" );
	}
	/**
	 * Adds up to five non-empty TrailerLine settings centered to the primary printer width, then
	 * two blank lines if any line was added. Adds nothing when the printer is not ready.
	 */
	private void addTrailer(Vector<String> data)
	{
		if ( DeviceManager.isPrimaryReady() )
		{
			boolean hasData = false;
			int lineWidth = DeviceManager.getPrimaryPeripheral().getBufferSize();
			if ( Session.getSetting( context, "TrailerLine1" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "TrailerLine1" ), lineWidth ) );
				data.add( "\n" );
				hasData = true;
			}
			if ( Session.getSetting( context, "TrailerLine2" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "TrailerLine2" ), lineWidth ) );
				data.add( "\n" );
				hasData = true;
			}
			if ( Session.getSetting( context, "TrailerLine3" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "TrailerLine3" ), lineWidth ) );
				data.add( "\n" );
				hasData = true;
			}
			if ( Session.getSetting( context, "TrailerLine4" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "TrailerLine4" ), lineWidth ) );
				data.add( "\n" );
				hasData = true;
			}
			if ( Session.getSetting( context, "TrailerLine5" ).length() > 0 )
			{
				data.add( PosUtils.centerText( Session.getSetting( context, "TrailerLine5" ), lineWidth ) );
				data.add( "\n" );
				hasData = true;
			}
			if ( hasData )
			{
				data.add( "\n\n" );
			}
		}
	}

	/**
	 * Approved or partially approved payments print, except returns on a sale order; on a refund
	 * order every such payment prints.
	 */
	private boolean isPrintable( Transaction transaction )
	{
		return ( transaction.isApproved() || transaction.isPartiallyApproved() ) && ( refund || transaction.isSale() );
	}
	
	private void printCopyLabel(int lineWidth, boolean merchant)
	{
		Resources res = context.getResources();
		PosUtils.printLine( context, PosUtils.centerText( ( merchant ? res.getString( R.string.Merchant_Copy ) : res.getString( R.string.Customer_Copy ) ), lineWidth ) + "\n\n\n" );
	}

	/**
	 * Either a combo was formed, whose own addOrUpdateItem call already refreshed, or the totals
	 * are rebuilt here. Labels are refreshed later on the main thread through mainHandler, over
	 * the listener list as it stands when the runnable runs.
	 */
	public void refresh()
	{		
		if ( !autoCreateFromProducts() )
		{
			recalculate();
			if ( listeners != null )
			{
				AppConfig.mainHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							for ( OrderListener listener : listeners )
							{
								listener.refreshLabels();
							}
						}
					} );
			}
		}
	}

	public void setCurrentItem(CartItem item)
	{
		this.currentItem = item;
		refresh();
	}

	/** The split payment in progress, or null: nothing in this register starts one, so cash pays exact or partial. */
	public SplitPayment getSplitPayment()
	{
		return splitPayment;
	}

	/** Adds the split's earlier tenders to the order's payments; the listener processes the last one. */
	public void completeSplitPayment()
	{
		// Needs a split payment with at least one tender. subList leaves out the last tender, and
		// addTransaction skips the current payment and temporary tenders. recalculate runs without
		// refresh, so listeners are not told.
		for ( Transaction tender : splitPayment.getTenders().subList( 0, splitPayment.getTenders().size() - 1 ) )
			addTransaction( tender );
		recalculate();
	}

	/**
	 * Skips the current payment and temporary ones. Nothing is recalculated, and an equal
	 * transaction already in the list is not checked for.
	 */
	public void addTransaction(Transaction transaction)
	{
		if ( !transaction.equals( currentTransaction ) && !transaction.isTemporary() )
		{
			transactions.add( transaction );
		}
	}

	public void removeListener(OrderListener listener)
	{
		listeners.remove( listener );
	}

	public void setShiftId(String shiftId)
	{
		this.shiftId = shiftId;
	}

	/**
	 * The given list is kept as is. refresh may replace it with a new list if a combo forms.
	 */
	public void setItems(ArrayList<CartItem> items)
	{
		this.items = items;
		refresh();
	}

	/**
	 * Does not recalculate; prepareTransactions pairs this call with recalculate.
	 */
	public void setRefund(boolean refund)
	{
		this.refund = refund;
	}

	/**
	 * For a cancelled order the amount due is what is still tendered and must be returned;
	 * otherwise it is total minus tendered, which goes negative on overpayment. Example: total
	 * 1000 with tendered 1200 gives -200.
	 */
	public long getAmountDue()
	{
		return cancelled ? tendered : total - tendered;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setOrderDatetime(String orderDatetime)
	{
		this.orderDatetime = orderDatetime;
	}

	/**
	 * The list is kept as is and refresh rebuilds tendered and status from it.
	 */
	public void setTransactions(ArrayList<Transaction> transactions)
	{
		this.transactions = transactions;
		refresh();
	}

	/**
	 * Refreshes only on a change; recalculate then pushes the flag to every non-gift item.
	 */
	public void setTaxExempt(boolean taxExempt)
	{
		if ( taxExempt != this.taxExempt )
		{
			this.taxExempt = taxExempt;

			refresh();
		}
	}

	public long getChangeDue()
	{
		return changeDue;
	}

	/**
	 * Builds a new payment for the whole order total, with the full tax and every tax line copied.
	 * Unlike fillTransaction, it always copies the tip and never splits tax.
	 */
	public Transaction createTransaction(boolean r)
	{
		Transaction transaction = new Transaction( context );
		transaction.setPOSD( timestamp );
		transaction.setCTLS( timestamp );
		transaction.setReceiptReference( toXml() );
		transaction.setShiftId( shiftId );
		transaction.setState( 2 );
		transaction.setVersion( "2.6" );
		transaction.setBCode( Session.getSetting( context, "MerchantId" ) );
		transaction.setTerminalId( Session.getSetting( context, "TerminalId" ) );
		transaction.setIdentification( Session.getSetting( context, "Identification" ) );
		transaction.setDeviceName( AppConfig.getCurrentUser( context ) );
		transaction.setAvsAddressCode( customer.getCustomerNumber() );

		if ( Session.isSettingOne( context, "Gps" ) && Session.deviceInfo != null )
		{
			transaction.setLongitude( Session.deviceInfo.getLongitudeText() );
			transaction.setKValue( Session.deviceInfo.getLatitudeText() );
		}
		transaction.setTransactionId( PosUtils.leftPad( 9, '0', Session.getSetting( context, "SequenceNumber" ) ) );
		transaction.setTransactionType( r ? "Return" : "Sale" );
		transaction.setTip( tip );
		transaction.setBaseAmount( total - tax - transaction.getTip() );
		transaction.setSubtotal( subtotal );
		transaction.setTaxAmount( tax );
		ArrayList<TaxLine> taxLines = new ArrayList<TaxLine>();
		for ( Map.Entry<String, TaxLine> entry : adjustments.entrySet() )
		{
			TaxLine addition = new TaxLine( entry.getValue() );
			if ( addition.getTitle() == null || addition.getTitle().isEmpty() )
			{
				addition.setTitle( entry.getKey() );
			}
			taxLines.add( new TaxLine( addition ) );
		}
		transaction.setLineItems( taxLines );
		transaction.setBaseAmount( 0 );
		transaction.setAmount( total );
		transaction.setItemCount( itemCount );
		if ( promotion != null )
		{
			transaction.setDueAmount( promotion.getDiscount() );
			transaction.setPromotionValue( promotion.getAmount() );
		}
		return transaction;
	}

	/**
	 * Refreshes only when the tip changes.
	 */
	public void setTip(long tip)
	{
		if ( this.tip != tip )
		{
			this.tip = tip;
			refresh();
		}
	}

	public void setInvoiceNumber(String invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	/**
	 * Builds the HTML receipt for all valid payments. A multi-payment order begins with the
	 * combined section from buildReceiptLines. Each payment then gets its own customer copy
	 * section, with order lines, trailer and ad only when there is a single payment. All parts are
	 * joined in order into one string.
	 */
	public String buildFullReceipt(boolean isPrinterRedirected)
	{
		Resources res = context.getResources();

		Vector<String> data = new Vector<String>();

		data.add( PosUtils.htmlHeader() );
		data.add( PosUtils.htmlTableOpen() );
		boolean hasMultipleTransactions = hasMultipleTransactions();
		ArrayList<Transaction> validTransactions = getValidTransactions();

		if ( hasMultipleTransactions )
		{
			buildReceiptLines( data, isPrinterRedirected );
		}
		
		for ( Transaction transaction : validTransactions )
		{
			if ( isPrinterRedirected )
			{
				data.add( PosUtils.htmlCenteredRow( res.getString( R.string.Reprint ) ) );
				data.add( PosUtils.htmlSpacers( 2 ) );
			}

			addPaymentHeader( data, transaction );
			data.add( PosUtils.htmlSpacers( 3 ) );
			if ( !hasMultipleTransactions )
			{
				addTotalLines( data );
				data.add( PosUtils.htmlSpacers( 2 ) );
			}
			if ( isPrintable( transaction ) )
			{
				data.addAll( transaction.buildReceiptLines( hasMultipleTransactions ) );
				if ( hasMultipleTransactions )
				{
					data.add( PosUtils.htmlSpacers( 2 ) );
					transaction.addTotals( data, 0, true, true );
				}
				transaction.addReceiptLines( data, 0, true, false );
				if ( transaction.hasDisclaimer() )
				{
					data.add( PosUtils.htmlSpacers( 2 ) );
					for ( String _line : transaction.getIssuerAgreementLines() )
					{
						if ( _line != null && !_line.isEmpty() )
						{
							data.addElement( PosUtils.htmlCenteredRow( _line ) );
						}
					}
					if ( transaction.isSignatureWaived() )
					{
						data.add( PosUtils.htmlSpacers( 2 ) );
						data.add( PosUtils.htmlCenteredRow( res.getString( R.string.No_signature_required ) ) );
						data.add( PosUtils.htmlSpacers( 2 ) );
					}
				}
			}
			if ( !hasMultipleTransactions )
			{
				PosUtils.addTrailerLines( context, data );
				String receiptAd = Session.getSetting( context, "ReceiptAd" );
				if ( !receiptAd.isEmpty() )
				{
					for ( String _line : receiptAd.split( "\n" ) )
					{
						data.add( PosUtils.htmlCenteredRow( _line ) );
					}
					data.add( PosUtils.htmlSpacers( 2 ) );
				}
			}
			data.add( PosUtils.htmlSpacers( 2 ) );
			data.add( PosUtils.htmlCenteredRow( res.getString( R.string.Customer_Copy ) ) );
			data.add( PosUtils.htmlSpacers( 3 ) );
		}
		data.add( PosUtils.htmlFooter() );
		data.add( PosUtils.htmlTableClose() );
		StringBuilder buf = new StringBuilder();
		for ( int i = 0; i < data.size(); i++ )
		{
			buf.append( data.elementAt( i ) );
		}
		return buf.toString();
	}
	/**
	 * Builds the HTML receipt for one given payment, always preceded by the combined section of
	 * all valid payments, followed by its totals, agreement lines and trailer. The payment does
	 * not have to be in the valid list.
	 */
	public String buildTransactionReceipt( Transaction transaction, boolean isPrinterRedirected )
	{
		Resources res = context.getResources();
		Vector<String> data = new Vector<String>();
		data.add( PosUtils.htmlHeader() );
		data.add( PosUtils.htmlTableOpen() );
		buildReceiptLines( data, isPrinterRedirected );
		if ( isPrinterRedirected )
		{
			data.add( PosUtils.htmlCenteredRow( res.getString( R.string.Reprint ) ) );
			data.add( PosUtils.htmlSpacers( 2 ) );
		}
		addPaymentHeader( data, transaction );
		data.add( PosUtils.htmlSpacers( 3 ) );
		if ( isPrintable( transaction ) )
		{
			data.addAll( transaction.buildReceiptLines( true ) );
			data.add( PosUtils.htmlSpacers( 2 ) );
			transaction.addTotals( data, 0, true, true );
			transaction.addReceiptLines( data, 0, true, false );
			if ( transaction.hasDisclaimer() )
			{
				data.add( PosUtils.htmlSpacers( 2 ) );
				for ( String _line : transaction.getIssuerAgreementLines() )
				{
					if ( _line != null && !_line.isEmpty() )
					{
						data.addElement( PosUtils.htmlCenteredRow( _line ) );
					}
				}
				if ( transaction.isSignatureWaived() )
				{
					data.add( PosUtils.htmlSpacers( 2 ) );
					data.add( PosUtils.htmlCenteredRow( res.getString( R.string.No_signature_required ) ) );
					data.add( PosUtils.htmlSpacers( 2 ) );
				}
			}
		}
		PosUtils.addTrailerLines( context, data );
		String receiptAd = Session.getSetting( context, "ReceiptAd" );
		if ( !receiptAd.isEmpty() )
		{
			for ( String _line : receiptAd.split( "\n" ) )
			{
				data.add( PosUtils.htmlCenteredRow( _line ) );
			}
			data.add( PosUtils.htmlSpacers( 2 ) );
		}
		data.add( PosUtils.htmlCenteredRow( res.getString( R.string.Customer_Copy ) ) );
		data.add( PosUtils.htmlSpacers( 3 ) );
		data.add( PosUtils.htmlFooter() );
		data.add( PosUtils.htmlTableClose() );
		StringBuilder buf = new StringBuilder();
		for ( int i = 0; i < data.size(); i++ )
		{
			buf.append( data.elementAt( i ) );
		}
		return buf.toString();
	}
	/**
	 * Builds the combined HTML section: a payment header from the first valid payment, the order
	 * totals, numbered details of printable payments, and the agreement lines of the first payment
	 * with a disclaimer. Trailer, ad and a Customer Copy label close it. With no valid payments
	 * the header and details are left out.
	 */
	private void buildReceiptLines( Vector<String> data, boolean isPrinterRedirected )
	{
		Resources res = context.getResources();

		if ( isPrinterRedirected )
		{
			data.add( PosUtils.htmlCenteredRow( res.getString( R.string.Reprint ) ) );
			data.add( PosUtils.htmlSpacers( 2 ) );
		}

		ArrayList<Transaction> valid_transactions = getValidTransactions();
		Transaction schemeApplicable = null;
		boolean headerAdded = false;

		for ( Transaction transaction : valid_transactions )
		{
			if ( !headerAdded )
			{
				addPaymentHeader( data, transaction );
				data.add( PosUtils.htmlSpacers( 3 ) );
				headerAdded = true;
			}
			if ( transaction.hasDisclaimer() )
			{
				schemeApplicable = transaction;
				break;
			}
		}

		addTotalLines( data );

		data.add( PosUtils.htmlSpacers( 3 ) );

		int index = 0;
		for( Transaction transaction : valid_transactions )
		{
			if ( isPrintable( transaction ) )
			{
				index++;
				transaction.addPaymentDetails( data, index );
				data.add( PosUtils.htmlSpacers( 2 ) );
			}
			 
		}
		if ( schemeApplicable != null )
		{
			data.add( PosUtils.htmlSpacers( 2 ) );
			for ( String _line : schemeApplicable.getIssuerAgreementLines() )
			{
				if ( _line != null && !_line.isEmpty() )
				{
					data.addElement( PosUtils.htmlCenteredRow( _line ) );
				}
			}
			data.add( PosUtils.htmlSpacers( 3 ) );
		}

		PosUtils.addTrailerLines( context, data );

		String receiptAd = Session.getSetting( context, "ReceiptAd" );
		if ( !receiptAd.isEmpty() )
		{
			for ( String _line : receiptAd.split( "\n" ) )
			{
				data.add( PosUtils.htmlCenteredRow( _line ) );
			}
			data.add( PosUtils.htmlSpacers( 2 ) );
		}

		data.add( PosUtils.htmlSpacers( 2 ) );

		data.add( PosUtils.htmlCenteredRow( res.getString( R.string.Customer_Copy ) ) );
		data.add( PosUtils.htmlSpacers( 3 ) );
	}
	/**
	 * Adds the HTML order lines and totals: items with combo parts and discounts, customer
	 * discount, promotion, subtotal, one row per tax title in adjustments, optional tip, cash back
	 * and fee, then total, savings and change. HashMap iteration order decides the order of the
	 * tax rows.
	 */
	private void addTotalLines(Vector<String> data)
	{
		Resources res = context.getResources();
		for ( CartItem item : items )
		{
			data.add( PosUtils.htmlRow( item.getQuantity() + " " + item.getDisplayName(), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( item.getGrandTotal() ) ) );
			
			if ( item.hasCombo() )
			{
				for ( CartItem subItem : item.getComboItems() )
				{
					data.add( PosUtils.htmlRow( "    " + subItem.getDisplayLine(), "" ) );
				}
			}
			
			if ( item.getDiscountTotal() > 0 )
			{
				data.add( PosUtils.htmlRow( "  " + context.getResources().getString( R.string.Discounted ), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( item.getDiscountTotal() ) ) );
			}
		}
		if ( customer.getDiscountTotal() > 0 )
		{
			data.add( PosUtils.htmlRow( context.getResources().getString( R.string.Customer_Discount_Colon ), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( customer.getDiscountTotal() ) ) );
		}
		if ( promotion != null )
		{
			data.add( PosUtils.htmlRow( promotion.getName() + ":", AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( promotion.getDiscount() ) ) );
		}
		data.add( PosUtils.htmlRow( res.getString( R.string.Subtotal_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( subtotal ) ) );
		for ( Map.Entry<String, TaxLine> entry : adjustments.entrySet() )
		{
			data.add( PosUtils.htmlRow( TaxLine.formatTaxLabel( entry.getKey() ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( entry.getValue().getTaxAmount() ) ) );
		}
		if ( tip > 0 )
		{
			data.add( PosUtils.htmlRow( res.getString( R.string.Tip_Amount_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( tip ) ) );
		}
		if ( cashBack > 0 )
		{
			data.add( PosUtils.htmlRow( res.getString( R.string.Cash_Back_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( cashBack ) ) );
		}
		if ( swipeFee > 0 )
		{
			data.add( PosUtils.htmlRow( swipeFeeLabel, AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( swipeFee ) ) );
		}
		data.add( PosUtils.htmlRow( res.getString( R.string.Total_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( total ) ) );
		if ( savings > 0 )
		{
			data.add( PosUtils.htmlRow( context.getString( R.string.Total_Savings_Colon ), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( savings ) ) );
		}
		if ( changeDue > 0 )
		{
			data.add( PosUtils.htmlRow( res.getString( R.string.Change_due ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( changeDue ) ) );
		}
	}
	/**
	 * Fixed-width counterpart of addTotalLines. The total row appears only when positive and is
	 * wrapped in brackets on refund orders.
	 */
	private void addFormattedTotals(Vector<String> data, int lineWidth)
	{
		Resources res = context.getResources();
		for ( CartItem item : items )
		{
			data.add( PosUtils.formatColumns( item.getDisplayName() + ( item.getQuantity() > 1 ? "(x" + item.getQuantity() + ")" : "" ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( item.getGrandTotal() ), lineWidth ) );
			
			if ( item.hasCombo() )
			{
				for ( CartItem subItem : item.getComboItems() )
				{
					data.add( PosUtils.formatColumns( "    " + subItem.getDisplayLine(), "", lineWidth ) );
				}
			}
			
			if ( item.getDiscountTotal() > 0 )
			{
				data.add( PosUtils.formatColumns( "  " + res.getString( R.string.Discounted ), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( item.getDiscountTotal() ), lineWidth ) );
			}
		}
		if ( customer.getDiscountTotal() > 0 )
		{
			data.add( PosUtils.formatColumns( res.getString( R.string.Customer_Discount_Colon ), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( customer.getDiscountTotal() ), lineWidth ) );
		}
		if ( promotion != null )
		{
			data.add( PosUtils.formatColumns( promotion.getName(), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( promotion.getDiscount() ), lineWidth ) );
		}
		data.add( PosUtils.formatColumns( res.getString( R.string.Subtotal_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( subtotal ), lineWidth ) );
		for ( Map.Entry<String, TaxLine> entry : adjustments.entrySet() )
		{
			data.add( PosUtils.formatColumns( TaxLine.formatTaxLabel( entry.getKey() ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( entry.getValue().getTaxAmount() ), lineWidth ) );
		}
		if ( tip > 0 )
		{
			data.add( PosUtils.formatColumns( res.getString( R.string.Tip_Amount_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( tip ), lineWidth ) );
		}
		if ( cashBack > 0 )
		{
			data.add( PosUtils.formatColumns( res.getString( R.string.Cash_Back_Colon ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( cashBack ), lineWidth ) );
		}
		if ( swipeFee > 0 )
		{
			data.add( PosUtils.formatColumns( swipeFeeLabel, AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( swipeFee ), lineWidth ) );
		}
		if ( total > 0 )
		{
			String totalStr = refund ? "(" + AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( total ) + ")" : AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( total );
			data.add( PosUtils.formatColumns( res.getString( R.string.Total_Colon ), totalStr, lineWidth ) );
		}
		if ( savings > 0 )
		{
			data.add( PosUtils.formatColumns( res.getString( R.string.Total_Savings_Colon ), AppConfig.getCurrencySymbol( context ) + "-" + PosUtils.formatAmount( savings ), lineWidth ) );
		}
		if ( changeDue > 0 )
		{
			data.add( PosUtils.formatColumns( res.getString( R.string.Change_due ), AppConfig.getCurrencySymbol( context ) + PosUtils.formatAmount( changeDue ), lineWidth ) );
		}
	}
	/**
	 * Adds device name with clerk, the order number and, when there is a customer, its reference
	 * name, then a blank line.
	 */
	private void addHeaderLines(Vector<String> data, int lineWidth)
	{
		Resources res = context.getResources();

		data.add( PosUtils.formatColumns( Session.getSetting( context, "DeviceName" ), clerkNumber, lineWidth ) );
		data.add( PosUtils.formatColumns( res.getString( R.string.Order_Number_Colon ), invoiceNumber, lineWidth ) );
		if ( customer != null )
		{
			data.add( PosUtils.formatColumns( res.getString( R.string.Customer_Colon ), customer.getReferenceName(), lineWidth ) );
		}
		data.add( "\n" );
	}

	/**
	 * Refreshes only when the cash back amount changes.
	 */
	public void setCashBack(long cashBack)
	{
		if ( this.cashBack != cashBack )
		{
			this.cashBack = cashBack;
			refresh();
		}
	}

	public void setOriginalInvoiceNumber(String originalInvoiceNumber)
	{
		this.originalInvoiceNumber = originalInvoiceNumber;
	}

	public boolean hasParent()
	{
		return parent != null;
	}

	public int getType()
	{
		return type;
	}

	public void setClerkNumber(String clerkNumber)
	{
		this.clerkNumber = clerkNumber;
	}

	public void setCancelled( boolean cancelled )
	{
		this.cancelled = cancelled;
	}

	/**
	 * Returns true and refreshes only when the value changes.
	 */
	public boolean setSurcharge(long surcharge)
	{
		if ( this.surcharge != surcharge )
		{
			this.surcharge = surcharge;
			refresh();
			return true;
		}
		return false;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Does not refresh; total reflects the new fee on the next refresh or recalculate.
	 */
	public void setSwipeFee( long swipeFee )
	{
		this.swipeFee = swipeFee;
	}

	public void setCustomerName( String customerName )
	{
		this.customerName = customerName;
	}

	/**
	 * Tip for a rate in hundredths of a percent, taken on the amount due without fees. Example:
	 * 10500 due with a swipe fee of 500 and a rate of 1500 gives round(10000 × 1500 × 0.0001) =
	 * 1500.
	 */
	public long calculateTip( long percent )
	{
		return Math.round( ( getAmountDue() - surcharge - swipeFee ) * percent * 0.0001f );
	}

	public String getNote()
	{
		return note;
	}

	/**
	 * An order counts as on hold while it has a non-empty note.
	 */
	public boolean isOnHold()
	{
		return note != null && !note.isEmpty();
	}

	/**
	 * Reads the tags toXml writes, plus order transactions, into this order. Empty or missing tags
	 * leave fields unchanged, and items and transactions are appended to the existing lists.
	 * refresh at the end rebuilds the totals.
	 */
	public void parseFromXml( String xml )
	{
		String thisVal;

		thisVal = PosUtils.substringBetween( xml, "<ShiftId>", "</ShiftId>" );
		if ( thisVal.length() > 0 )
		{
			shiftId = thisVal;
		}

		thisVal = PosUtils.substringBetween( xml, "<OrderDatetime>", "</OrderDatetime>" ).trim();
		if ( thisVal.length() > 0 )
		{
			orderDatetime = thisVal;
		}

		thisVal = PosUtils.substringBetween( xml, "<InvoiceNumber>", "</InvoiceNumber>" ).trim();
		if ( thisVal.length() > 0 )
		{
			invoiceNumber = thisVal;
		}

		thisVal = PosUtils.substringBetween( xml, "<ClerkNumber>", "</ClerkNumber>" ).trim();
		if ( thisVal.length() > 0 )
		{
			clerkNumber = thisVal;
		}

		thisVal = PosUtils.substringBetween( xml, "<CustomerNumber>", "</CustomerNumber>" ).trim();
		if ( thisVal.length() > 0 )
		{
			// The customer number is looked up with Session.findRecordByKey; an unknown number
			// falls back to Customer.obtain.
			customer = Session.findRecordByKey( context, thisVal );
			if ( customer == null )
			{
				customer = Customer.obtain( context );
			}
		}

		thisVal = PosUtils.substringBetween( xml, "<CustDiscountRate>", "</CustDiscountRate>" ).trim();
		if ( thisVal.length() > 0 )
		{
			customer.setDiscount( PosUtils.parseFloatToCents( thisVal ) );
		}

		thisVal = PosUtils.substringBetween( xml, "<CustDiscountTotal>", "</CustDiscountTotal>" ).trim();
		if ( thisVal.length() > 0 )
		{
			customer.setDiscountTotal( PosUtils.parseAmountToCents( thisVal ) );
		}

		thisVal = PosUtils.substringBetween( xml, "<OrderType>", "</OrderType>" ).trim();
		if ( thisVal.length() > 0 )
		{
			refund = thisVal.equals( "Return" );
		}

		// A promotion is built only when PromoId is present; without it the name, rate, amount and
		// discount tags are ignored.
		thisVal = PosUtils.substringBetween( xml, "<PromoId>", "</PromoId>" ).trim();
		if ( thisVal.length() > 0 )
		{
			promotion = new Promotion();
			promotion.setPromoId( thisVal );
		}

		thisVal = PosUtils.substringBetween( xml, "<OPromoName>", "</OPromoName>" ).trim();
		if ( thisVal.length() > 0 && promotion != null )
		{
			promotion.setName( thisVal );
		}

		thisVal = PosUtils.substringBetween( xml, "<ODiscountRate>", "</ODiscountRate>" ).trim();
		// Only a positive rate or amount sets the type and amount; when both tags are positive,
		// the amount tag, read second, wins.
		if ( thisVal.length() > 0 && promotion != null && PosUtils.parseFloatToCents( thisVal ) > 0 )
		{
			promotion.setType( 2 );
			promotion.setAmount( (long) PosUtils.parseFloatToCents( thisVal ) );
		}

		thisVal = PosUtils.substringBetween( xml, "<ODiscountAmount>", "</ODiscountAmount>" ).trim();
		if ( thisVal.length() > 0 && promotion != null && PosUtils.parseAmountToCents( thisVal ) > 0 )
		{
			promotion.setType( 1 );
			promotion.setAmount( PosUtils.parseAmountToCents( thisVal ) );
		}

		thisVal = PosUtils.substringBetween( xml, "<ODiscount>", "</ODiscount>" ).trim();
		if ( thisVal.length() > 0 && promotion != null )
		{
			promotion.setDiscount( PosUtils.parseAmountToCents( thisVal ) );
		}

		thisVal = PosUtils.substringBetween( xml, "<Tip>", "</Tip>" );
		if ( thisVal.length() > 0 )
		{
			tip = PosUtils.parseAmountToCents( thisVal );
		}
		
		thisVal = PosUtils.substringBetween( xml, "<CashBack>", "</CashBack>" );
		if ( thisVal.length() > 0 )
		{
			cashBack = PosUtils.parseAmountToCents( thisVal );
		}
		
		thisVal = PosUtils.substringBetween( xml, "<SwipeFee>", "</SwipeFee>" );
		if ( thisVal.length() > 0 )
		{
			swipeFee = PosUtils.parseAmountToCents( thisVal );
		}
		
		thisVal = PosUtils.substringBetween( xml, "<LA>", "</LA>" ).trim();
		if ( thisVal.length() > 0 )
		{
			// Cycle through line items
			while ( true )
			{
				String item_data = PosUtils.substringBetween( thisVal, "<LB>", "</LB>" ).trim();
				if ( item_data.equals( "" ) )
				{
					break; // no more line items
				}
				thisVal = thisVal.substring( item_data.length() );

				CartItem item = new CartItem();
				item.fromXml( item_data );
				items.add( item );
			}
		}
		
		thisVal = PosUtils.substringBetween( xml, "<SwipeFeeLabel>", "</SwipeFeeLabel>" );
		if ( thisVal.length() > 0 )
		{
			swipeFeeLabel = thisVal;
		}

		thisVal = PosUtils.substringBetween( xml, "<OrderTransactions>", "</OrderTransactions>" );
		if ( thisVal.length() > 0 )
		{
			// Cycle through transactions
			while ( true )
			{
				String transactionDetails = PosUtils.substringBetween( thisVal, "<TransactionDetails>", "</TransactionDetails>" ).trim();
				if ( transactionDetails.equals( "" ) )
				{
					break; // no more transactions
				}
				thisVal = thisVal.substring( transactionDetails.length() );

				Transaction transaction = new Transaction( context );
				transaction.parseFromXml( context, transactionDetails );
				// Each parsed transaction gets the snapshot as it stands at this point, before
				// refresh recalculates the totals.
				transaction.setReceiptReference( toXml() );
				transactions.add( transaction );
			}
		}
		
		refresh();
	}

	public String getShiftId()
	{
		return shiftId;
	}

	public void setSwipeFeeLabel( String swipeFeeLabel )
	{
		this.swipeFeeLabel = swipeFeeLabel;
	}

	public String getOrderDatetime()
	{
		return orderDatetime;
	}

	public String getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public String getOriginalInvoiceNumber()
	{
		return originalInvoiceNumber;
	}

	public String getClerkNumber()
	{
		return clerkNumber;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public ArrayList<CartItem> getItems()
	{
		return items;
	}

	public Promotion getPromotion()
	{
		return promotion;
	}

	public boolean hasNoItems()
	{
		return items.isEmpty();
	}
	
	public boolean isRefund()
	{
		return refund;
	}

	public CartItem getCurrentItem()
	{
		return currentItem;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public long getSavings()
	{
		return savings;
	}

	public long getSubtotal()
	{
		return subtotal;
	}

	public long getTotal()
	{
		return total;
	}

	public HashMap<String, TaxLine> getAdjustments()
	{
		return adjustments;
	}

	public boolean isTaxExempt()
	{
		return taxExempt;
	}

	private boolean editable = true;
	/**
	 * -1 means the order was not recalled, as isRecalled tests.
	 */
	private long recallId = -1;

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isRecalled()
	{
		return recallId != -1;
	}

	public void setRecallId(long recallId)
	{
		this.recallId = recallId;
	}

	/**
	 * Sets the direction and recalculates directly, skipping combo detection and listener updates.
	 */
	public void prepareTransactions(boolean r)
	{
		setRefund( r );
		recalculate();
	}

	/**
	 * True when any valid payment is cash.
	 */
	public boolean hasCashPayment()
	{
		for ( Transaction transaction : getValidTransactions() )
		{
			if ( transaction.isCash() )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any valid payment is not cash.
	 */
	public boolean hasCashlessPayments()
	{
		for ( Transaction transaction : getValidTransactions() )
		{
			if ( !transaction.isCash() )
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasGiftCardReturn()
	{
		for ( CartItem item : items )
		{
			if ( item.isGiftCard() )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Resumes a payment that waited on the cash back prompt: listeners see the new total, then
	 * onClosed.
	 */
	public void applyCashBack()
	{
		refresh();
		notifyListenersClosed();
	}

	/**
	 * Stock counts are kept by the host from the order sent with each transaction; products hold
	 * no local count to update.
	 */
	public void updateInventory()
	{
	}

	public boolean hasNoPayments()
	{
		return getValidTransactions().isEmpty();
	}

	public boolean isAbandoned()
	{
		return getType() == 4;
	}
}
