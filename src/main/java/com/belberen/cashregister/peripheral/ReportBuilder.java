/*
 * Turns a register's orders and transactions into row lists for printed X, Z, payment and product
 * reports. The ReportData constructor runs computeTotals once. That pass walks each order that is
 * not fully cancelled or declined, plus its cart items and valid transactions. It fills per-tender
 * and per-brand counters, tax maps keyed by tax title, product and gift card maps, discount totals
 * and shift details read from the cash drawer store and settings. Each public getter sets
 * reportType first, because the header title and the end-of-day rows read it, and then joins
 * section builders into one list of String arrays. Two-element rows carry one text, three-element
 * rows a label and a value, five-element rows a count pair beside an amount pair, and the last
 * element is a style string. print rebuilds the last non-Z report and passes it to
 * PosUtils.printKitchenLines.
 */
package com.belberen.cashregister.peripheral;

import android.content.Context;

import com.belberen.cashregister.R;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.CartItem;
import com.belberen.utils.AppConfig;
import com.belberen.utils.DatabaseAdapter;
import com.belberen.utils.Session;
import com.belberen.utils.TaxLine;
import com.belberen.utils.Transaction;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

public class ReportBuilder {

	/**
	 * Zero-length row that every builder adds as a blank line between sections. One shared
	 * instance serves all lists, which is harmless because a zero-length array holds nothing that
	 * could change.
	 */
	public static final String[] emptyRow = new String[0];

	/**
	 * Rows built below end with a style string such as b, r, br or empty. This test matches any
	 * string containing the letter b, so br counts as bold too.
	 */
	public static boolean isBold(String attribs) {
		return attribs.contains("b");
	}

	/**
	 * Same substring test for the letter r, so br is both bold and right aligned.
	 */
	public static boolean isRightAligned(String attribs) {
		return attribs.contains("r");
	}

	/**
	 * Maps reportType to the heading that headerRows prints. Types 0 and 1 use localized strings,
	 * 2 and 3 use fixed English text, and any other value gives an empty title.
	 */
	private static String getReportTitle(Context context, int reportType) {
		String title = "";
		switch (reportType) {
		case 0:
			title = context.getString(R.string.XREPORT);
			break;
		case 1:
			title = context.getString(R.string.Z_Report);
			break;
		case 2:
			title = "Payment Report";
			break;
		case 3:
			title = "Product Report";
			break;
		}
		return title;
	}

	/**
	 * Holds every total for one report and builds the row lists from them. Counters start at zero
	 * by Java default and are filled once, by computeTotals in the constructor. The section
	 * builders mostly only read those fields, but cashDrawerRows and shiftInfoRows query the cash
	 * drawer again each time they are called.
	 */
	public static class ReportData {

		Context context;
		ArrayList<Order> sales;
		ArrayList<Transaction> transactions;
		/**
		 * Left and right halves of the first two receipt header lines, filled by
		 * captureReceiptHeader. If no transaction yields a splittable header, they stay empty and
		 * shiftInfoRows leaves those lines out.
		 */
		String firstLineRight = "", secondLineRight = "", firstLineLeft = "",
				secondLineLeft = "";
		/**
		 * batchNumbers is the comma-joined batch set built at the end of computeTotals. clerkName
		 * comes from the current user and registerName from the DeviceName setting.
		 */
		String clerkName, batchNumbers = "", registerName = "";
		/**
		 * 0 is the X report, 1 the Z report, 2 the payment report and 3 the product report. The
		 * public getters set it, and headerRows, isEndOfDay and print read it.
		 */
		int reportType;
		/**
		 * Store from AppConfig.getDataStore. It is read for the opening balance, cash buys and
		 * drops, the current cash total and the clerk's shift start time.
		 */
		DatabaseAdapter cashDrawer;
		/**
		 * A value below zero hides the whole cash drawer section in cashDrawerRows.
		 */
		long openingBalance;
		long cashBuys;
		long cashDrops;
		/**
		 * The cash back fields sum debit and EBT cash back taken on sales. The cash advance fields
		 * come from cashAdvanceTotals over the transactions list, not from orders.
		 */
		long cashBackCount, cashBackAmount;
		long cashAdvanceCount, cashAdvanceAmount;
		long cashSalesCount, cashSalesAmount;
		long cashReturnCount, cashReturnAmount;
		/**
		 * Every Total field is derived after the main loop in computeTotals. Its count is sales
		 * plus returns, and its amount is sales minus returns.
		 */
		long cashTotalCount, cashTotalAmount;
		long cashTipCount, cashTipAmount;
		long checkSalesCount, checkSalesAmount;
		long checkReturnCount, checkReturnAmount;
		long checkTotalCount, checkTotalAmount;
		long checkTipCount, checkTipAmount;

		long creditSalesCount, creditSalesAmount;
		long creditReturnCount, creditReturnAmount;
		long creditTotalCount, creditTotalAmount;
		long creditTipCount, creditTipAmount;

		long visaSalesCount, visaSalesAmount;
		long visaReturnCount, visaReturnAmount;
		long visaTotalCount, visaTotalAmount;
		long visaTipCount, visaTipAmount;
		/**
		 * The swipe fee fields count credit sales of a brand whose surcharge is above zero, and
		 * add that surcharge. Credit returns add no fee.
		 */
		long visaSwipeFeeCount, visaSwipeFeeAmount;

		long mcSalesCount, mcSalesAmount;
		long mcReturnCount, mcReturnAmount;
		long mcTotalCount, mcTotalAmount;
		long mcTipCount, mcTipAmount;
		long mcSwipeFeeCount, mcSwipeFeeAmount;

		long amexSalesCount, amexSalesAmount;
		long amexReturnCount, amexReturnAmount;
		long amexTotalCount, amexTotalAmount;
		long amexTipCount, amexTipAmount;
		long amexSwipeFeeCount, amexSwipeFeeAmount;

		long discoverSalesCount, discoverSalesAmount;
		long discoverReturnCount, discoverReturnAmount;
		long discoverTotalCount, discoverTotalAmount;
		long discoverTipCount, discoverTipAmount;
		long discoverSwipeFeeCount, discoverSwipeFeeAmount;

		long unknownSalesCount, unknownSalesAmount;
		long unknownReturnCount, unknownReturnAmount;
		long unknownTotalCount, unknownTotalAmount;
		long unknownTipCount, unknownTipAmount;
		long unknownSwipeFeeCount, unknownSwipeFeeAmount;

		long debitSalesCount, debitSalesAmount;
		long debitReturnCount, debitReturnAmount;
		long debitTotalCount, debitTotalAmount;
		long debitCashBackCount, debitCashBackAmount;
		long debitTipCount, debitTipAmount;

		long ebtCashSalesCount, ebtCashSalesAmount;
		long ebtCashReturnCount, ebtCashReturnAmount;
		long ebtCashTotalCount, ebtCashTotalAmount;
		long ebtCashBackCount, ebtCashBackAmount;
		long ebtCashTipCount, ebtCashTipAmount;

		long ebtFoodSalesCount, ebtFoodSalesAmount;
		long ebtFoodReturnCount, ebtFoodReturnAmount;
		long ebtFoodTotalCount, ebtFoodTotalAmount;
		long ebtFoodCashBackCount, ebtFoodCashBackAmount;
		long ebtFoodTipCount, ebtFoodTipAmount;

		/**
		 * The gift fields also take every other-tender transaction. giftCardOutAmount is the value
		 * of gift cards sold as cart items, and giftTotalAmount subtracts it.
		 */
		long giftSalesCount, giftReturnCount, giftTotalCount;
		long giftSalesAmount, giftReturnAmount, giftTotalAmount;
		long giftTipCount, giftTipAmount;
		long giftCardOutAmount;

		/**
		 * Maps each gift card number to the summed grand totals of its sold cart items. Its size
		 * is the count of distinct cards sold, printed as # of Gift Cards Sold.
		 */
		HashMap<String, Long> giftCardCounts;
		/**
		 * Each stats map is keyed by tax line title and holds {count, amount}. The count grows by
		 * one per tax line seen, while the amount adds the tax on sales and subtracts it on
		 * returns.
		 */
		HashMap<String, long[]> cashStats;
		HashMap<String, long[]> checkStats;
		HashMap<String, long[]> debitStats;
		HashMap<String, long[]> giftStats;
		HashMap<String, long[]> creditStats;
		HashMap<String, long[]> visaStats;
		HashMap<String, long[]> mcStats;
		HashMap<String, long[]> amexStats;
		HashMap<String, long[]> discoverStats;
		HashMap<String, long[]> unknownStats;
		HashMap<String, long[]> ebtCashStats;
		HashMap<String, long[]> ebtFoodStats;
		/**
		 * cardStats takes tax lines from every tender branch in computeTotals. The all-tenders
		 * block and both order summaries print it.
		 */
		HashMap<String, long[]> cardStats;
		/**
		 * Maps product title to {sold qty, sold amount, returned qty, returned amount}. Gift card
		 * items sold never enter it.
		 */
		HashMap<String, long[]> productStats;

		/**
		 * These sum transaction amounts across all tenders. allTotalCount is sales plus returns
		 * counts, and allNetAmount is sales minus returns amounts.
		 */
		long allSalesCount;
		long allSalesAmount;
		long allReturnCount;
		long allReturnAmount;
		long allNetAmount;
		long allTotalCount;

		long expectedBalance;

		/**
		 * salesCount and returnCount count orders, not transactions. Every counted order lands in
		 * exactly one of the two, so transactionCount always equals their sum.
		 */
		long salesCount;
		long returnCount;
		/**
		 * Summed from productStats after the main loop. The net values are sold minus returned.
		 */
		long soldQty, returnedQty, netQty;
		long soldAmount, returnedAmount, netAmount;
		/**
		 * Summed over sale transactions in every tender branch; returns add no tip.
		 */
		long tipCount, tipAmount;

		long transactionCount;
		long promotionCount;
		long promotionAmount;

		/**
		 * Product and customer discount amounts add on sales and subtract on refunds, so a
		 * refunded discount lowers the total.
		 */
		long productDiscountCount;
		long productDiscountAmount;

		long customerDiscountCount;
		long customerDiscountAmount;

		/**
		 * Sums of the three discount kinds: promotions, product discounts and customer discounts.
		 */
		long discountCount;
		long discountAmount;

		/**
		 * Sum of the five brand swipe fee fields. tenderRows and both order summaries print fee
		 * rows only when this amount is above zero.
		 */
		long swipeFeeCount;
		long swipeFeeAmount;

		/**
		 * Keeps references to both lists, creates every map empty, and only then runs
		 * computeTotals, which writes into those maps. Both lists are iterated, by computeTotals
		 * and cashAdvanceTotals, so neither may be null.
		 */
		public ReportData(Context context, ArrayList<Order> orders,
				ArrayList<Transaction> transactions) {
			this.context = context;
			this.sales = orders;
			this.transactions = transactions;

			giftCardCounts = new HashMap<String, Long>();
			ebtCashStats = new HashMap<String, long[]>();
			ebtFoodStats = new HashMap<String, long[]>();
			checkStats = new HashMap<String, long[]>();
			debitStats = new HashMap<String, long[]>();
			giftStats = new HashMap<String, long[]>();
			creditStats = new HashMap<String, long[]>();
			visaStats = new HashMap<String, long[]>();
			mcStats = new HashMap<String, long[]>();
			amexStats = new HashMap<String, long[]>();
			discoverStats = new HashMap<String, long[]>();
			unknownStats = new HashMap<String, long[]>();
			cashStats = new HashMap<String, long[]>();
			cardStats = new HashMap<String, long[]>();
			productStats = new HashMap<String, long[]>();

			this.computeTotals();
		}

		// tenderType: 2 cash, 3 check, 4 credit, 5 gift, 6 debit, 7 EBT cash,
		// 8 EBT food stamp, -55 all tenders; cardType -1 means no card brand
		private ArrayList<String[]> tenderRows(int tenderType, int cardType,
				boolean isFullDescription) {
			// Copies the chosen tender's counters into locals so that the row code below can be
			// shared. A cardType other than -1 picks a brand and ignores tenderType in this step.
			// Counters a tender lacks, such as cash back for check, stay zero and print as zero.
			String tenderName = "Credit";

			long tenderSalesCount = 0;
			long tenderReturnCount = 0;
			long tenderTotalCount = 0;
			long tenderCashBackCount = 0;
			long tenderAdvanceCount = 0;
			long tenderTipCount = 0;

			long tenderSalesAmount = 0;
			long tenderReturnAmount = 0;
			long tenderTotalAmount = 0;
			long tenderCashBackAmount = 0;
			long tenderAdvanceAmount = 0;
			long tenderTipAmount = 0;

			// Tax map of the chosen tender; every branch below sets it, and its entries are listed
			// at the end of the block.
			HashMap<String, long[]> tenderStats = null;

			// Any cardType that is not 0 to 3, including the 1000 that tenderBreakdownRows passes,
			// takes the Unknown Card branch.
			if (cardType != -1) {
				switch (cardType) {
				case 0:
					tenderName = "Visa";
					tenderSalesCount = visaSalesCount;
					tenderReturnCount = visaReturnCount;
					tenderTotalCount = visaTotalCount;
					tenderTipCount = visaTipCount;
					tenderSalesAmount = visaSalesAmount;
					tenderReturnAmount = visaReturnAmount;
					tenderTotalAmount = visaTotalAmount;
					tenderTipAmount = visaTipAmount;
					tenderStats = visaStats;
					break;
				case 1:
					tenderName = "MasterCard";
					tenderSalesCount = mcSalesCount;
					tenderReturnCount = mcReturnCount;
					tenderTotalCount = mcTotalCount;
					tenderTipCount = mcTipCount;
					tenderSalesAmount = mcSalesAmount;
					tenderReturnAmount = mcReturnAmount;
					tenderTotalAmount = mcTotalAmount;
					tenderTipAmount = mcTipAmount;
					tenderStats = mcStats;
					break;
				case 2:
					tenderName = "American Express";
					tenderSalesCount = amexSalesCount;
					tenderReturnCount = amexReturnCount;
					tenderTotalCount = amexTotalCount;
					tenderTipCount = amexTipCount;
					tenderSalesAmount = amexSalesAmount;
					tenderReturnAmount = amexReturnAmount;
					tenderTotalAmount = amexTotalAmount;
					tenderTipAmount = amexTipAmount;
					tenderStats = amexStats;
					break;
				case 3:
					tenderName = "Discover";
					tenderSalesCount = discoverSalesCount;
					tenderReturnCount = discoverReturnCount;
					tenderTotalCount = discoverTotalCount;
					tenderTipCount = discoverTipCount;
					tenderSalesAmount = discoverSalesAmount;
					tenderReturnAmount = discoverReturnAmount;
					tenderTotalAmount = discoverTotalAmount;
					tenderTipAmount = discoverTipAmount;
					tenderStats = discoverStats;
					break;
				default:
					tenderName = "Unknown Card";
					tenderSalesCount = unknownSalesCount;
					tenderReturnCount = unknownReturnCount;
					tenderTotalCount = unknownTotalCount;
					tenderTipCount = unknownTipCount;
					tenderSalesAmount = unknownSalesAmount;
					tenderReturnAmount = unknownReturnAmount;
					tenderTotalAmount = unknownTotalAmount;
					tenderTipAmount = unknownTipAmount;
					tenderStats = unknownStats;
					break;
				}
			} else {
				// Any tenderType without its own case, such as -55, takes the all-tenders totals.
				switch (tenderType) {
				case 4:
					tenderName = context
							.getString(R.string.Credit);
					tenderSalesCount = creditSalesCount;
					tenderReturnCount = creditReturnCount;
					tenderTotalCount = creditTotalCount;
					tenderTipCount = creditTipCount;
					tenderSalesAmount = creditSalesAmount;
					tenderReturnAmount = creditReturnAmount;
					tenderTotalAmount = creditTotalAmount;
					tenderTipAmount = creditTipAmount;
					tenderStats = creditStats;
					break;
				case 2:
					tenderName = context
							.getString(R.string.Cash);
					tenderSalesCount = cashSalesCount;
					tenderReturnCount = cashReturnCount;
					tenderTotalCount = cashTotalCount;
					tenderCashBackCount = cashBackCount;
					tenderAdvanceCount = cashAdvanceCount;
					tenderTipCount = cashTipCount;
					tenderSalesAmount = cashSalesAmount;
					tenderReturnAmount = cashReturnAmount;
					tenderTotalAmount = cashTotalAmount;
					tenderCashBackAmount = cashBackAmount;
					tenderAdvanceAmount = cashAdvanceAmount;
					tenderTipAmount = cashTipAmount;
					tenderStats = cashStats;
					break;
				case 3:
					tenderName = context
							.getString(R.string.Check);
					tenderSalesCount = checkSalesCount;
					tenderReturnCount = checkReturnCount;
					tenderTotalCount = checkTotalCount;
					tenderTipCount = checkTipCount;
					tenderSalesAmount = checkSalesAmount;
					tenderReturnAmount = checkReturnAmount;
					tenderTotalAmount = checkTotalAmount;
					tenderTipAmount = checkTipAmount;
					tenderStats = checkStats;
					break;
				case 6:
					tenderName = context
							.getString(R.string.Debit);
					tenderSalesCount = debitSalesCount;
					tenderReturnCount = debitReturnCount;
					tenderTotalCount = debitTotalCount;
					tenderCashBackCount = debitCashBackCount;
					tenderTipCount = debitTipCount;
					tenderSalesAmount = debitSalesAmount;
					tenderReturnAmount = debitReturnAmount;
					tenderTotalAmount = debitTotalAmount;
					tenderCashBackAmount = debitCashBackAmount;
					tenderTipAmount = debitTipAmount;
					tenderStats = debitStats;
					break;
				case 5:
					tenderName = context
							.getString(R.string.Gift);
					tenderSalesCount = giftSalesCount;
					tenderReturnCount = giftReturnCount;
					tenderTotalCount = giftTotalCount;
					tenderTipCount = giftTipCount;
					tenderSalesAmount = giftSalesAmount;
					tenderReturnAmount = giftReturnAmount;
					tenderTotalAmount = giftTotalAmount;
					tenderTipAmount = giftTipAmount;
					tenderStats = giftStats;
					break;
				case 7:
					tenderName = context
							.getString(R.string.EBT_Cash);
					tenderSalesCount = ebtCashSalesCount;
					tenderReturnCount = ebtCashReturnCount;
					tenderTotalCount = ebtCashTotalCount;
					tenderCashBackCount = ebtCashBackCount;
					// EBT cash shows the register's cash advance count and amount as its advances,
					// the same values the cash block shows.
					tenderAdvanceCount = cashAdvanceCount;
					tenderTipCount = ebtCashTipCount;
					tenderSalesAmount = ebtCashSalesAmount;
					tenderReturnAmount = ebtCashReturnAmount;
					tenderTotalAmount = ebtCashTotalAmount;
					tenderCashBackAmount = ebtCashBackAmount;
					tenderAdvanceAmount = cashAdvanceAmount;
					tenderTipAmount = ebtCashTipAmount;
					tenderStats = ebtCashStats;
					break;
				case 8:
					tenderName = context
							.getString(R.string.EBT_Food_Stamp);
					tenderSalesCount = ebtFoodSalesCount;
					tenderReturnCount = ebtFoodReturnCount;
					tenderTotalCount = ebtFoodTotalCount;
					tenderCashBackCount = ebtFoodCashBackCount;
					tenderTipCount = ebtFoodTipCount;
					tenderSalesAmount = ebtFoodSalesAmount;
					tenderReturnAmount = ebtFoodReturnAmount;
					tenderTotalAmount = ebtFoodTotalAmount;
					tenderCashBackAmount = ebtFoodCashBackAmount;
					tenderTipAmount = ebtFoodTipAmount;

					tenderStats = ebtFoodStats;
					break;
				default:
					tenderName = context
							.getString(R.string.AllTenderTypes);
					// All-tenders block. Its counts and its sales and returns amounts come from
					// transaction sums, while its Total amount is netAmount, the item-based net
					// from productStats.
					tenderSalesCount = allSalesCount;
					tenderReturnCount = allReturnCount;
					tenderTotalCount = allTotalCount;
					tenderCashBackCount = cashBackCount;
					tenderAdvanceCount = cashAdvanceCount;
					tenderTipCount = tipCount;
					tenderSalesAmount = allSalesAmount;
					tenderReturnAmount = allReturnAmount;
					tenderTotalAmount = netAmount;
					tenderCashBackAmount = cashBackAmount;
					tenderAdvanceAmount = cashAdvanceAmount;
					tenderTipAmount = tipAmount;

					tenderStats = cardStats;
					break;
				}
			}

			// The rows returned here are appended in order by tenderBreakdownRows.
			ArrayList<String[]> rows = new ArrayList<String[]>();
			// Full description puts each count beside its amount in five-element rows {label,
			// count, label, amount, style}. The else branch writes three-element count rows, a
			// blank line, and then the amounts in the same order.
			if (isFullDescription) {
				rows.add(new String[]{tenderName, "b"});

				rows.add(new String[]{context.getString(R.string.Number_Of_Sales_Colon),
						Long.toString(tenderSalesCount), context.getString(R.string.Sales_Total_Colon),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tenderSalesAmount), ""});

				rows.add(new String[]{context.getString(R.string.Number_Of_Returns_Colon),
						Long.toString(tenderReturnCount), context.getString(R.string.Returns_Total_Colon),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tenderReturnAmount), "r"});

				// Gift card rows appear only in the all-tenders block and the gift block.
				if (tenderType == -55
						|| tenderType == 5) {

					rows.add(new String[]{"# of Gift Cards Sold:", Long.toString(giftCardCounts.size()),
							"Gift Card Out:", AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(giftCardOutAmount), "r"});
				}

				rows.add(new String[]{context.getString(R.string.Total_Colon),
								Long.toString(tenderTotalCount), context.getString(R.string.Total_Colon),
								AppConfig.getCurrencySymbol(context)+ PosUtils.formatAmount(tenderTotalAmount), "b"});

				rows.add(new String[]{context.getString(R.string.Number_Of_Cash_Back_Colon),
						Long.toString(tenderCashBackCount), context.getString(R.string.Cash_Back_Total_Colon),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tenderCashBackAmount), ""});

				rows.add(new String[]{context.getString(R.string.Number_Of_Cash_Advances_Colon),
						Long.toString(tenderAdvanceCount), context.getString(R.string.Cash_Advance_Total_Colon),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tenderAdvanceAmount), ""});

				rows.add(new String[]{context.getString(R.string.Number_Of_Tips_Colon),
						Long.toString(tenderTipCount), context.getString(R.string.Tips_Total_Colon),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tenderTipAmount), ""});

				// Fee rows depend on the register-wide swipeFeeAmount, and only the all-tenders
				// and credit blocks get them. A brand block prints that brand's own values.
				// Example: Visa fees of 150 and no others give a Discover block a fee row of 0.
				if (swipeFeeAmount > 0) {
					if (tenderType == -55) {
						rows.add(new String[]{"# of "+Session.getSetting(context, "SwipeFeeLabel"),
								Long.toString(swipeFeeCount), "Total "+Session.getSetting(context, "SwipeFeeLabel"),
															AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(swipeFeeAmount), ""});
					} else if (tenderType == 4) {
						if (cardType == -1) {
							rows.add(new String[]{"# of "+ Session.getSetting(context, "SwipeFeeLabel"),
									Long.toString(swipeFeeCount), "Total "+ Session.getSetting(context, "SwipeFeeLabel"),
																AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(swipeFeeAmount), ""});
						} else {
							if (cardType == 0) {
								rows.add(new String[]{"# of "+ Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(visaSwipeFeeCount), "Total "+ Session.getSetting(context, "SwipeFeeLabel"),
																	AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(visaSwipeFeeAmount), ""});
							} else if (cardType == 1) {
								rows.add(new String[]{"# of "+ Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(mcSwipeFeeCount), "Total "+ Session.getSetting(context, "SwipeFeeLabel"),
																	AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(mcSwipeFeeAmount), ""});
							} else if (cardType == 2) {
								rows.add(new String[]{"# of "+ Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(amexSwipeFeeCount), "Total "+ Session.getSetting(context, "SwipeFeeLabel"),
																	AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(amexSwipeFeeAmount), ""});
							} else if (cardType == 3) {
								rows.add(new String[]{"# of "+ Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(discoverSwipeFeeCount), "Total "+ Session.getSetting(context, "SwipeFeeLabel"),
																	AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(discoverSwipeFeeAmount), ""});
							} else if (cardType == 1000) {
								rows.add(new String[]{"# of "+ Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(unknownSwipeFeeCount), "Total "+ Session.getSetting(context, "SwipeFeeLabel"),
																	AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(unknownSwipeFeeAmount), ""});
							}
						}
					}
				}

				// One row per tax title. HashMap iteration order is not fixed, so the titles may
				// come out in any order.
				if (tenderStats != null) {
					for (Map.Entry<String, long[]> entry : tenderStats.entrySet()) {

						rows.add(new String[]{entry.getKey() + " Count:",	Long.toString(entry.getValue()[0]),
								entry.getKey() + " Total:",
								AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry
																	.getValue()[1]), ""});
					}
				}
			} else {


				// Compact layout: counts first, then, after a blank row, the matching amounts.
				rows.add(new String[]{tenderName, "b"});

				rows.add(new String[]{context.getString(R.string.Number_Of_Sales_Colon),
						Long.toString(tenderSalesCount), ""});

				rows.add(new String[]{context.getString(R.string.Number_Of_Returns_Colon),
						Long.toString(tenderReturnCount), ""});

				if (tenderType == -55
						|| tenderType == 5) {

					rows.add(new String[]{"# of Gift Cards Sold:", Long.toString(giftCardCounts.size()), "r"});
				}

				rows.add(new String[]{context.getString(R.string.Total_Colon), Long.toString(tenderTotalCount), "b"});

				rows.add(new String[]{context.getString(R.string.Number_Of_Cash_Back_Colon),
						Long.toString(tenderCashBackCount), ""});

				rows.add(new String[]{context.getString(R.string.Number_Of_Cash_Advances_Colon),
						Long.toString(tenderAdvanceCount), ""});

				rows.add(new String[]{context.getString(R.string.Number_Of_Tips_Colon),
						Long.toString(tenderTipCount), ""});

				if (swipeFeeAmount > 0) {
					if (tenderType == -55) {
						rows.add(new String[]{"# of "+Session.getSetting(context, "SwipeFeeLabel"),
								Long.toString(swipeFeeCount), ""});
					} else if (tenderType == 4) {
						if (cardType == -1) {
							rows.add(new String[]{"# of "+Session.getSetting(context, "SwipeFeeLabel"),
									Long.toString(swipeFeeCount), ""});
						} else {
							if (cardType == 0) {
								rows.add(new String[]{"# of "+ Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(visaSwipeFeeCount), ""});
							} else if (cardType == 1) {
								rows.add(new String[]{"# of "+Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(mcSwipeFeeCount), ""});
							} else if (cardType == 2) {
								rows.add(new String[]{"# of "+Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(amexSwipeFeeCount), ""});
							} else if (cardType == 3) {
								rows.add(new String[]{"# of "+
										Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(discoverSwipeFeeCount), ""});
							} else if (cardType == 1000) {
								rows.add(new String[]{"# of "+
										Session.getSetting(context, "SwipeFeeLabel"),
										Long.toString(unknownSwipeFeeCount), ""});
							}
						}
					}
				}

				if (tenderStats != null) {
					for (Map.Entry<String, long[]> entry : tenderStats.entrySet()) {

						rows.add(new String[]{entry.getKey() + " Count:",
								Long.toString(entry.getValue()[0]), ""});
					}
				}
				rows.add(emptyRow);

				rows.add(new String[]{context.getString(R.string.Sales_Total_Colon),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tenderSalesAmount), ""});
				rows.add(new String[]{context.getString(R.string.Returns_Total_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(tenderReturnAmount), ""});

				if (tenderType == -55
						|| tenderType == 5) {

					rows.add(new String[]{"Gift Card Out:", AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(
								giftCardOutAmount), ""});
				}

				rows.add(new String[]{context.getString(R.string.Total_Colon), AppConfig.getCurrencySymbol(context) +
						PosUtils.formatAmount(tenderTotalAmount), "b"});
				rows.add(new String[]{context.getString(R.string.Cash_Back_Total_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(tenderCashBackAmount), "r"});
				rows.add(new String[]{context.getString(R.string.Cash_Advance_Total_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(tenderAdvanceAmount), "r"});
				rows.add(new String[]{context.getString(R.string.Tips_Total_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(tenderTipAmount), ""});

				if (swipeFeeAmount > 0) {
					if (tenderType == -55) {
						rows.add(new String[]{"Total "+Session.getSetting(context, "SwipeFeeLabel"),
								AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(swipeFeeAmount), ""});
					} else if (tenderType == 4) {
						if (cardType == -1) {
							rows.add(new String[]{"Total "+Session.getSetting(context, "SwipeFeeLabel"),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(swipeFeeAmount), ""});
						} else if (cardType == 0) {
							rows.add(new String[]{"Total "+Session.getSetting(context, "SwipeFeeLabel"),
									AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(visaSwipeFeeAmount), ""});
						} else if (cardType == 1) {
							rows.add(new String[]{"Total "+Session.getSetting(context, "SwipeFeeLabel"),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(mcSwipeFeeAmount), ""});
						} else if (cardType == 2) {
							rows.add(new String[]{"Total "+Session.getSetting(context, "SwipeFeeLabel"),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(amexSwipeFeeAmount), ""});
						} else if (cardType == 3) {
							rows.add(new String[]{"Total "+Session.getSetting(context, "SwipeFeeLabel"),
									AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(discoverSwipeFeeAmount), ""});
						} else if (cardType == 1000) {
							rows.add(new String[]{"Total "+Session.getSetting(context, "SwipeFeeLabel"),
									AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(unknownSwipeFeeAmount), ""});
						}
					}
				}

				if (tenderStats != null) {
					for (Map.Entry<String, long[]> entry : tenderStats.entrySet()) {
						rows.add(new String[]{entry.getKey() + " Total:",
								AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry
																.getValue()[1]), ""});
					}
				}
			}
			// Every block ends with a blank row, so consecutive blocks stay apart.
			rows.add(emptyRow);
			return rows;
		}

		/**
		 * Cash drawer section; it is empty when openingBalance is below zero. endingBalance is
		 * printed only on the Z report. X reports pass 0L, which is never shown because isEndOfDay
		 * is false for them.
		 */
		private ArrayList<String[]> cashDrawerRows(long endingBalance) {

			ArrayList<String[]> rows = new ArrayList<String[]>();
			if (openingBalance > -1L) {
				rows.add(emptyRow);
				rows.add(new String[]{context.getString(R.string.Cash_Drawer), ""});
				rows.add(new String[]{context.getString(R.string.Opening_Balance_Colon), AppConfig.getCurrencySymbol(context) +
						PosUtils.formatAmount(openingBalance), ""});

				rows.add(new String[]{context.getString(R.string.Cash_Buys_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(cashBuys), ""});

				rows.add(new String[]{"Cash Sales:",
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(cashSalesAmount), ""});

				rows.add(new String[]{context.getString(R.string.Cash_Drops_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(cashDrops), "r"});

				rows.add(new String[]{"Cash Returns:", AppConfig.getCurrencySymbol(context) +
						PosUtils.formatAmount(cashReturnAmount), "r"});
				rows.add(new String[]{context.getString(R.string.Cash_Back_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(cashBackAmount), "r"});
				rows.add(new String[]{context.getString(R.string.Cash_Advance_Total_Colon),
						AppConfig.getCurrencySymbol(context) +PosUtils.formatAmount(cashAdvanceAmount), "r"});

				// On the Z report the given closing balance is set against the drawer's own cash
				// total. Other reports show the drawer's current total instead.
				if (isEndOfDay()) {

					rows.add(new String[]{"Closing Balance:", AppConfig.getCurrencySymbol(context) +
							PosUtils.formatAmount(endingBalance), ""});

					// overShort is the drawer total minus the closing balance, and the printed
					// amount keeps its sign. Example: a drawer of 10000 and a closing of 9500 give
					// 500, labelled ShortBy. A closing of 10200 gives -200, labelled OverBy. Equal
					// values add no row.
					long overShort = cashDrawer.getCashTotal() - endingBalance;
					if (overShort != 0) {
						rows.add(new String[]{
								overShort < 0 ? context.getString(R.string.OverBy)
										: context.getString(R.string.ShortBy),
								AppConfig.getCurrencySymbol(context) +
										PosUtils.formatAmount(overShort),
								"br"});
					}
				} else {
					rows.add(new String[]{"Expected Current Balance:",
							AppConfig.getCurrencySymbol(context) +
									PosUtils.formatAmount(cashDrawer.getCashTotal()), "b"});
				}
			}
			return rows;
		}

		/**
		 * Rows for one transaction in the Z report detail list, ending with the separator line.
		 * lineWidth decides which tax entries share a row.
		 */
		private ArrayList<String[]> transactionRows(Transaction transaction, int lineWidth,
													String lineSeparator) {
			ArrayList<String[]> list = new ArrayList<>();

			list.add(new String[]{context.getString(R.string.Transaction_Type_Colon), transaction.getTransactionTypeName(), ""});
			list.add(new String[]{context.getString(R.string.Transaction_Id_Colon), transaction.getTransactionId(), ""});

			// Approval code and masked account rows appear only for card payments. Their label is
			// the card type name from PosUtils.
			if (transaction.isCardPayment()) {

				list.add(new String[]{context.getString(R.string.Approval_Code_Colon), transaction.getAprvCode(), ""});

				list.add(new String[]{PosUtils.getCardTypeName(context, transaction.getCustomerCode(),
						transaction.getTenderType()), transaction.getMaskedAccountNumber(), ""});
			}

			list.add(new String[]{context.getString(R.string.Amount_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(transaction.getAmount()), ""});

			// tax lines are paired two per row while they fit the line width
			String taxLine = "";
			// Each formatted tax entry waits in taxLine. The next entry joins it on one row if the
			// two lengths together are at most lineWidth minus 4; otherwise taxLine prints alone
			// and the new entry waits. Example: width 32 gives a limit of 28. Entries of 12 and 14
			// characters share a row, while 18 and 15 make 33 and split.
			if (transaction.getLineItems() != null && !transaction.getLineItems().isEmpty()) {
				for (TaxLine t : transaction.getLineItems()) {
					if (taxLine.isEmpty()) {
						taxLine += t.getTitle() + ": " +
								AppConfig.getCurrencySymbol(context) +
								PosUtils.formatAmount(t.getTaxAmount());
					} else {
						String item = t.getTitle() + ": " +
								AppConfig.getCurrencySymbol(context) +
								PosUtils.formatAmount(t.getTaxAmount());

						if (((taxLine.length() + item.length()) >
								(lineWidth - 4))) {
							list.add(new String[]{taxLine, "", ""});
							taxLine = item;
						} else {
							list.add(new String[]{taxLine, item, ""});
							taxLine = "";
						}
					}
				}
			}
			// An entry still waiting after the loop gets a row of its own.
			if (!taxLine.isEmpty()) {
				list.add(new String[]{taxLine, "", ""});
			}

			// Tip and cash back rows appear only when the transaction reports having them.
			if (transaction.hasTip()) {
				list.add(new String[]{context.getString(R.string.Tip_Colon),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(transaction.getTip()), ""});
			}

			if (transaction.hasCashBack()) {
				list.add(new String[]{context.getString(R.string.Cash_Back_Colon),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(transaction.getCashBack()), ""});
			}

			list.add(new String[]{lineSeparator, "", ""});

			return list;
		}

		/**
		 * Shift details. reportTime is printed as End Time only on the Z report; the other reports
		 * pass an empty string.
		 */
		private ArrayList<String[]> shiftInfoRows(String reportTime) {
			ArrayList<String[]> list = new ArrayList<>();
			// A header line is shown only when both of its halves were captured.
			if (!firstLineRight.isEmpty() && !firstLineLeft.isEmpty())
				list.add(new String[]{firstLineLeft, firstLineRight, ""});
			if (!secondLineLeft.isEmpty() && !secondLineRight.isEmpty())
				list.add(new String[]{secondLineLeft, secondLineRight, ""});

			list.add(new String[]{context.getString(R.string.Clerk_Colon), clerkName, ""});

			list.add(new String[]{"Register:", registerName, ""});

			list.add(new String[]{context.getString(R.string.Shift_ID_Colon),
					Session.getSetting(context, "ShiftId"), ""});

			// The start time is read from the cash drawer for the current clerk each time this
			// section is built.
			list.add(new String[]{"Start Time:", cashDrawer.getShiftTimestamp(clerkName), ""});

			if (isEndOfDay()) {
				list.add(new String[]{"End Time:", reportTime, ""});
			}

			// The batch row appears only when at least one transaction carried a batch number.
			if (!batchNumbers.isEmpty()) {
				list.add(new String[]{context.getString(R.string.Batch_Number_Colon), batchNumbers, ""});
			}

			return list;
		}

		/**
		 * Has the transaction print its header section into a vector. Only when that gives exactly
		 * two lines is each one split at its first run of five spaces, keeping the left text as is
		 * and trimming the right. Any other line count leaves the fields empty, and computeTotals
		 * then tries again with the next transaction.
		 */
		private void captureReceiptHeader(Transaction transaction) {
			Vector<String> section = new Vector<String>();
			transaction.printSection(section, 100, false);
			if (section.size() == 2) {
				for (int i = 0; i < 2; i++) {
					int index = section.get(0).indexOf("     ");
					firstLineLeft = section.get(0).substring(0, index);
					firstLineRight = section.get(0).substring(index).trim();

					index = section.get(1).indexOf("     ");
					secondLineLeft = section.get(1).substring(0, index);
					secondLineRight = section.get(1).substring(index).trim();
				}
			}
		}

		/**
		 * Decides whether tenderBreakdownRows prints a block. Brand blocks need a total count
		 * above zero. Tender types with no case, such as -55, keep the default true, so the
		 * all-tenders block is always printed.
		 */
		private boolean hasTenderRows(int tenderType, int cardType) {
			boolean hasRows = true;

			if (cardType != -1) {
				switch (cardType) {
				case 0:
					hasRows = visaTotalCount > 0;
					break;
				case 1:
					hasRows = mcTotalCount > 0;
					break;
				case 2:
					hasRows = amexTotalCount > 0;
					break;
				case 3:
					hasRows = discoverTotalCount > 0;
					break;
				default:
					hasRows = unknownTotalCount > 0;
					break;
				}
			} else {
				switch (tenderType) {
				case 4:
					hasRows = creditTotalCount > 0;
					break;
				case 6:
					hasRows = debitTotalCount > 0;
					break;
				case 2:
					// Cash is shown even with no cash sales when there is any cash back or cash
					// advance, because its block carries those counts.
					hasRows = cashTotalCount > 0 || cashBackCount > 0 || cashAdvanceCount > 0;
					break;
				case 3:
					hasRows = checkTotalCount > 0;
					break;
				case 5:
					// Gift is shown when any gift card was sold, even with no gift-tender
					// payments.
					hasRows = giftTotalCount > 0 || !giftCardCounts.isEmpty();
					break;
				case 7:
					// EBT cash is shown whenever there are cash advances, because its block lists
					// them.
					hasRows = ebtCashTotalCount > 0 || cashAdvanceCount > 0 ;
					break;
				case 8:
					hasRows = ebtFoodTotalCount > 0;
					break;
				default:
					break;
				}
			}


			return hasRows;
		}

		/**
		 * Fills every counter in one pass. Drawer and user data are read first. Then each counted
		 * order's cart items feed productStats and the gift card map, and its valid transactions
		 * feed the tender counters and tax maps. Derived totals and the batch string come last,
		 * once all sums are final. Fields are only added to, never reset, so this must run once
		 * per object, as the constructor does.
		 */
		private void computeTotals() {
			// get latest cash drawer data
			cashDrawer = AppConfig.getDataStore(context);

			clerkName = AppConfig.getCurrentUser(context);

			registerName = Session.getSetting(context, "DeviceName");

			batchNumbers = "";

			HashSet<String> batches = new HashSet<String>();

			openingBalance = cashDrawer.getOpeningBalance();

			// Buys and drops for the current user: index 0 holds buys and index 1 holds drops.
			long[] manipulationTotals = cashDrawer
					.getCashManipulationTotals(AppConfig.getCurrentUser(context));
			cashBuys = manipulationTotals[0];
			cashDrops = manipulationTotals[1];

			// Cash advances come from the separate transactions list, not from orders.
			long[] cashTotals = cashAdvanceTotals();
			cashAdvanceCount = cashTotals[0];
			cashAdvanceAmount = cashTotals[1];

			expectedBalance = cashDrawer.getCashTotal();

			// Orders that are fully cancelled or declined add nothing to any total.
			for (Order sale : sales) {
				if (!sale.isFullyCancelled() && !sale.isDeclined()) {
					this.transactionCount++;
					// Refund orders count as returns and subtract their customer discount and
					// promotion, while other orders add them. Example: one sale with a customer
					// discount of 300 and one refund with 100 give customerDiscountCount 2 and
					// customerDiscountAmount 200.
					if (sale.isRefund()) {

						returnCount++;
						if (sale.getCustomer().getDiscount() > 0) {
							customerDiscountCount++;
							customerDiscountAmount -= sale.getCustomer().getDiscount();
						}
						if (sale.getPromotion() != null) {
							promotionCount++;
							promotionAmount -= sale.getPromotion().getDiscountAmount();
						}
					} else {
						salesCount++;
						if (sale.getCustomer().getDiscount() > 0) {
							customerDiscountCount++;
							customerDiscountAmount += sale.getCustomer().getDiscount();
						}
						if (sale.getPromotion() != null) {
							promotionCount++;
							promotionAmount += sale.getPromotion().getDiscountAmount();
						}
					}

					for (CartItem item : sale.getItems()) {

						// productStats arrays are laid out as {sold qty, sold amount, returned
						// qty, returned amount}, and amounts come from getGrandTotal. A title seen
						// for the first time starts from a fresh zero array. Both branches below
						// store a new array with put, so the entry exists only once the item is
						// counted.
						long[] productStat = productStats.get(item.getTitle());
						if (productStat == null) {
							productStat = new long[4];
						}
						// Refunded items grow only the returned half of productStats. The refund
						// branch has no gift card test, so a refunded gift card item is booked
						// like any product.
						if (sale.isRefund()) {

							if (item.getDiscountTotal() > 0) {
								productDiscountCount++;
								productDiscountAmount -= item.getDiscountTotal();
							}

							productStats.put(item.getTitle(), new long[] { productStat[0],
											productStat[1], productStat[2] + item.getQuantity(),
											productStat[3] + item.getGrandTotal() });

						} else {

							// Sold gift card items go to giftCardCounts and giftCardOutAmount
							// only, never to productStats or the product discount totals. Repeat
							// sales of one card number add up under one key. Example: one card
							// sold twice, for 2000 and 500, gives a single entry of 2500 and a
							// count of 1.
							if (item.isGiftCard() ) {
								if (giftCardCounts.get(item.getGiftCardInfo()
										.getCardNumber()) == null) {
									giftCardCounts.put(item.getGiftCardInfo().getCardNumber(),
											item.getGrandTotal());
								} else {
									long oldValue = giftCardCounts.get(item
											.getGiftCardInfo().getCardNumber());
									giftCardCounts.put(item.getGiftCardInfo().getCardNumber(),
											oldValue + item.getGrandTotal());
								}

								giftCardOutAmount += item.getGrandTotal();
							} else {
								if (item.getDiscountTotal() > 0) {
									productDiscountCount++;
									productDiscountAmount += item
											.getDiscountTotal();
								}

								productStats.put(item.getTitle(), new long[] { productStat[0]
										+ item.getQuantity(),
										productStat[1] + item.getGrandTotal(),
										productStat[2], productStat[3] });
							}
						}
					}

					// Only the transactions Order.getValidTransactions returns are counted.
					for (Transaction transaction : sale.getValidTransactions()) {

						// Non-empty batch numbers go into a set, so each one prints once.
						if (!transaction.getBatchNumber().isEmpty()) {
							batches.add(transaction.getBatchNumber());
						}

						// The header is captured from successive transactions until one split sets
						// firstLineRight.
						if (firstLineRight.isEmpty()) {
							captureReceiptHeader(transaction);
						}

						// Tender checks run in a fixed order: cash, debit, credit, other tender,
						// check and EBT. Other tender is booked under the gift totals, and a
						// transaction matching none adds to no tender total.
						if (transaction.isCash()) {
							// A cash transaction that is not a sale is booked as a return. Its
							// amount is added to the return totals and its tax is subtracted.
							if (transaction.isSale()) {
								this.allSalesCount++;
								this.allSalesAmount += transaction.getAmount();

								this.cashSalesCount++;
								this.cashSalesAmount += transaction.getAmount();

								if (transaction.hasTip()) {
									this.tipCount++;
									this.tipAmount += transaction.getTip();
									this.cashTipCount++;
									this.cashTipAmount += transaction.getTip();
								}
								// Tax lines update two maps: cardStats for all tenders and
								// cashStats for cash. A new title starts at {1, tax}, and a known
								// one adds 1 and the tax. Example: one title seen twice, with tax
								// 40 and then 60, ends at {2, 100}.
								if (transaction.getLineItems() != null
										&& !transaction.getLineItems().isEmpty()) {

									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats.put(taxLine.getTitle(),
													new long[] {
															1L,
															taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = cashStats.get(taxLine.getTitle());
										if (stats == null) {
											cashStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											cashStats.put(taxLine.getTitle(),
													stats);
										}
									}
								}
							} else {

								// Returns store the tax negated but still raise the count.
								// Example: a first return with tax 50 starts the title at {1,
								// -50}.
								this.allReturnCount++;
								this.allReturnAmount += transaction.getAmount();

								this.cashReturnCount++;
								this.cashReturnAmount += transaction.getAmount();

								if (transaction.getLineItems() != null
										&& !transaction.getLineItems()
												.isEmpty()) {

									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = cashStats.get(taxLine.getTitle());
										if (stats == null) {
											cashStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											cashStats.put(taxLine.getTitle(),
													stats);
										}
									}
								}
							}

						} else if (transaction.isDebit()) {

							// Debit is checked only after cash, so a transaction matching both is
							// booked as cash.
							if (transaction.isSale()) {
								this.allSalesCount++;
								this.allSalesAmount += transaction.getAmount();

								this.debitSalesCount++;
								this.debitSalesAmount += transaction.getAmount();

								if (transaction.hasTip()) {
									this.tipCount++;
									this.tipAmount += transaction.getTip();
									this.debitTipCount++;
									this.debitTipAmount += transaction.getTip();
								}
								// Debit cash back adds to both the register-wide cash back and
								// debit's own, and only on sales.
								if (transaction.hasCashBack()) {
									this.cashBackCount++;
									this.cashBackAmount += transaction.getCashBack();

									this.debitCashBackCount++;
									this.debitCashBackAmount += transaction
											.getCashBack();
								}
								if (transaction.getLineItems() != null
										&& !transaction.getLineItems()
												.isEmpty()) {
									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats.put(taxLine.getTitle(),
													new long[] {
															1L,
															taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = debitStats.get(taxLine.getTitle());
										if (stats == null) {
											debitStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											debitStats.put(taxLine.getTitle(),
													stats);
										}
									}
								}

							} else {
								// Debit returns record no tip or cash back, only the amount and
								// negated tax.
								this.allReturnCount++;
								this.allReturnAmount += transaction.getAmount();

								this.debitReturnCount++;
								this.debitReturnAmount += transaction.getAmount();

								if (transaction.getLineItems() != null
										&& !transaction.getLineItems()
												.isEmpty()) {
									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = debitStats.get(taxLine.getTitle());
										if (stats == null) {
											debitStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											debitStats.put(taxLine.getTitle(),
													stats);
										}
									}
								}

							}

						} else if (transaction.isCredit()) {

							// A credit sale always adds to the credit totals, then to exactly one
							// brand chosen below.
							if (transaction.isSale()) {
								this.allSalesCount++;
								this.allSalesAmount += transaction.getAmount();

								this.creditSalesCount++;
								this.creditSalesAmount += transaction.getAmount();

								// Brand checks run Visa, Mastercard, Amex, then Discover, and
								// anything else is booked as unknown. The same chain picks the
								// brand for the tips and tax maps below, so one transaction always
								// stays under one brand.
								if (transaction.isVisa()) {
									this.visaSalesCount++;
									this.visaSalesAmount += transaction
											.getAmount();
									// Only sales with a surcharge above zero count as swipe fees.
									if (transaction.getSurcharge() > 0) {
										this.visaSwipeFeeCount++;
										this.visaSwipeFeeAmount += transaction
												.getSurcharge();
									}
								} else if (transaction.isMastercard()) {
									this.mcSalesCount++;
									this.mcSalesAmount += transaction
											.getAmount();
									if (transaction.getSurcharge() > 0) {
										this.mcSwipeFeeCount++;
										this.mcSwipeFeeAmount += transaction
												.getSurcharge();
									}
								} else if (transaction.isAmex()) {
									this.amexSalesCount++;
									this.amexSalesAmount += transaction
											.getAmount();
									if (transaction.getSurcharge() > 0) {
										this.amexSwipeFeeCount++;
										this.amexSwipeFeeAmount += transaction
												.getSurcharge();
									}
								} else if (transaction.isDiscover()) {
									this.discoverSalesCount++;
									this.discoverSalesAmount += transaction
											.getAmount();
									if (transaction.getSurcharge() > 0) {
										this.discoverSwipeFeeCount++;
										this.discoverSwipeFeeAmount += transaction
												.getSurcharge();
									}
								} else {
									this.unknownSalesCount++;
									this.unknownSalesAmount += transaction
											.getAmount();
									if (transaction.getSurcharge() > 0) {
										this.unknownSwipeFeeCount++;
										this.unknownSwipeFeeAmount += transaction
												.getSurcharge();
									}
								}

								if (transaction.hasTip()) {
									this.tipCount++;
									this.tipAmount += transaction.getTip();
									this.creditTipCount++;
									this.creditTipAmount += transaction.getTip();
									if (transaction.isVisa()) {
										this.visaTipCount++;
										this.visaTipAmount += transaction
												.getTip();
									} else if (transaction.isMastercard()) {
										this.mcTipCount++;
										this.mcTipAmount += transaction.getTip();
									} else if (transaction.isAmex()) {
										this.amexTipCount++;
										this.amexTipAmount += transaction
												.getTip();
									} else if (transaction.isDiscover()) {
										this.discoverTipCount++;
										this.discoverTipAmount += transaction
												.getTip();
									} else {
										this.unknownTipCount++;
										this.unknownTipAmount += transaction
												.getTip();
									}
								}
								if (transaction.getLineItems() != null
										&& !transaction.getLineItems()
												.isEmpty()) {

									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats.put(taxLine.getTitle(),
													new long[] {
															1L,
															taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = creditStats.get(taxLine
												.getTitle());
										if (stats == null) {
											creditStats.put(
													taxLine.getTitle(),
													new long[] {
															1L,
															taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											creditStats.put(
													taxLine.getTitle(), stats);
										}

										// The brand tax map is chosen by the same chain as the
										// counters. Each tax line is therefore counted in
										// cardStats, creditStats and exactly one brand map.
										stats = null;
										HashMap<String, long[]> map = null;
										if (transaction.isVisa()) {
											map = visaStats;
										} else if (transaction.isMastercard()) {
											map = mcStats;
										} else if (transaction.isAmex()) {
											map = amexStats;
										} else if (transaction.isDiscover()) {
											map = discoverStats;
										} else {
											map = unknownStats;
										}
										stats = map
												.get(taxLine.getTitle());
										if (stats == null) {
											map.put(taxLine.getTitle(), new long[] {
																			1L,
																			taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											map.put(taxLine.getTitle(),
													stats);
										}
									}
								}
							} else {
								// Credit returns go to the credit and brand return totals; they
								// record no tip or swipe fee.
								this.allReturnCount++;
								this.allReturnAmount += transaction.getAmount();

								this.creditReturnCount++;
								this.creditReturnAmount += transaction
										.getAmount();

								if (transaction.isVisa()) {
									this.visaReturnCount++;
									this.visaReturnAmount += transaction
											.getAmount();
								} else if (transaction.isMastercard()) {
									this.mcReturnCount++;
									this.mcReturnAmount += transaction
											.getAmount();
								} else if (transaction.isAmex()) {
									this.amexReturnCount++;
									this.amexReturnAmount += transaction
											.getAmount();
								} else if (transaction.isDiscover()) {
									this.discoverReturnCount++;
									this.discoverReturnAmount += transaction
											.getAmount();
								} else {
									this.unknownReturnCount++;
									this.unknownReturnAmount += transaction
											.getAmount();
								}

								if (transaction.getLineItems() != null
										&& !transaction.getLineItems()
												.isEmpty()) {

									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = creditStats.get(taxLine
												.getTitle());
										if (stats == null) {
											creditStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											creditStats.put(taxLine.getTitle(),
													stats);
										}

										stats = null;
										HashMap<String, long[]> map = null;
										if (transaction.isVisa()) {
											map = visaStats;
										} else if (transaction.isMastercard()) {
											map = mcStats;
										} else if (transaction.isAmex()) {
											map = amexStats;
										} else if (transaction.isDiscover()) {
											map = discoverStats;
										} else {
											map = unknownStats;
										}
										stats = map
												.get(taxLine.getTitle());
										if (stats == null) {
											map.put(taxLine.getTitle(), new long[] {
															1L,
															-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											map.put(taxLine.getTitle(),
													stats);
										}
									}
								}
							}

						} else if (transaction.isOtherTender()) {

							if (transaction.isSale()) {
								this.allSalesCount++;
								this.allSalesAmount += transaction.getAmount();

								this.giftSalesCount++;
								this.giftSalesAmount += transaction.getAmount();

								if (transaction.hasTip()) {
									this.tipCount++;
									this.tipAmount += transaction.getTip();
									this.giftTipCount++;
									this.giftTipAmount += transaction.getTip();
								}
								if (transaction.getLineItems() != null
										&& !transaction.getLineItems()
												.isEmpty()) {

									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats.put(taxLine.getTitle(),
													new long[] {
															1L,
															taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = giftStats.get(taxLine.getTitle());
										if (stats == null) {
											giftStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] += taxLine.getTaxAmount();
											giftStats.put(taxLine.getTitle(),
													stats);
										}
									}
								}
							} else {
								this.allReturnCount++;
								this.allReturnAmount += transaction.getAmount();

								this.giftReturnCount++;
								this.giftReturnAmount += transaction.getAmount();

								if (transaction.getLineItems() != null
										&& !transaction.getLineItems()
												.isEmpty()) {

									for (TaxLine taxLine : transaction
											.getLineItems()) {
										long[] stats = cardStats.get(taxLine
												.getTitle());
										if (stats == null) {
											cardStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											cardStats.put(taxLine.getTitle(),
													stats);
										}
										stats = giftStats.get(taxLine.getTitle());
										if (stats == null) {
											giftStats
													.put(taxLine.getTitle(),
															new long[] {
																	1L,
																	-taxLine.getTaxAmount() });
										} else {
											stats[0] += 1;
											stats[1] -= taxLine.getTaxAmount();
											giftStats.put(taxLine.getTitle(),
													stats);
										}
									}
								}
							}
						} else if (transaction.isCheck() || transaction.getTenderType() == 7
								|| transaction.getTenderType() == 8) {
							// Checks and the two EBT tenders are booked like cash: into the
							// all-tender totals and into their own counters and tax stats.
							long amount = transaction.getAmount();
							// sign is 1 for sales and -1 for returns, and it multiplies each tax
							// amount below.
							int sign = transaction.isSale() ? 1 : -1;
							HashMap<String, long[]> map;
							if (transaction.isSale()) {
								this.allSalesCount++;
								this.allSalesAmount += amount;
								if (transaction.hasTip()) {
									this.tipCount++;
									this.tipAmount += transaction.getTip();
								}
							} else {
								this.allReturnCount++;
								this.allReturnAmount += amount;
							}
							// Anything in this branch that is not a check is EBT cash when its
							// tender type is 7. Otherwise it is EBT food stamp, which the branch
							// condition limits to type 8.
							if (transaction.isCheck()) {
								map = checkStats;
								if (transaction.isSale()) {
									this.checkSalesCount++;
									this.checkSalesAmount += amount;
									if (transaction.hasTip()) {
										this.checkTipCount++;
										this.checkTipAmount += transaction.getTip();
									}
								} else {
									this.checkReturnCount++;
									this.checkReturnAmount += amount;
								}
							} else if (transaction.getTenderType() == 7) {
								map = ebtCashStats;
								if (transaction.isSale()) {
									this.ebtCashSalesCount++;
									this.ebtCashSalesAmount += amount;
									if (transaction.hasTip()) {
										this.ebtCashTipCount++;
										this.ebtCashTipAmount += transaction.getTip();
									}
									// EBT cash back also adds to the register-wide cash back
									// totals.
									if (transaction.hasCashBack()) {
										this.cashBackCount++;
										this.cashBackAmount += transaction.getCashBack();
										this.ebtCashBackCount++;
										this.ebtCashBackAmount += transaction.getCashBack();
									}
								} else {
									this.ebtCashReturnCount++;
									this.ebtCashReturnAmount += amount;
								}
							} else {
								map = ebtFoodStats;
								if (transaction.isSale()) {
									this.ebtFoodSalesCount++;
									this.ebtFoodSalesAmount += amount;
									if (transaction.hasTip()) {
										this.ebtFoodTipCount++;
										this.ebtFoodTipAmount += transaction.getTip();
									}
								} else {
									this.ebtFoodReturnCount++;
									this.ebtFoodReturnAmount += amount;
								}
							}
							// Same update as the other branches, written as one loop over
							// cardStats and the chosen tender map. A missing title starts from a
							// zero array, then gets 1 added to the count and sign times the tax
							// added to the amount. Example: a return with tax 50 on a new title
							// stores {1, -50}. Only null is tested here; an empty list simply
							// skips the loop.
							if (transaction.getLineItems() != null) {
								for (TaxLine taxLine : transaction.getLineItems()) {
									for (HashMap<String, long[]> stats : new HashMap[] {cardStats, map}) {
										long[] stat = stats.get(taxLine.getTitle());
										if (stat == null) {
											stat = new long[2];
										}
										stat[0] += 1;
										stat[1] += sign * taxLine.getTaxAmount();
										stats.put(taxLine.getTitle(), stat);
									}
								}
							}
						}
					}
				}
			}

			// Derived totals. Example: 3 cash sales totalling 5000 and 1 return of 1200 give
			// cashTotalCount 4 and cashTotalAmount 3800.
			cashTotalCount = cashSalesCount + cashReturnCount;
			cashTotalAmount = cashSalesAmount - cashReturnAmount;
			checkTotalCount = checkSalesCount + checkReturnCount;
			checkTotalAmount = checkSalesAmount - checkReturnAmount;
			ebtCashTotalCount = ebtCashSalesCount + ebtCashReturnCount;
			ebtCashTotalAmount = ebtCashSalesAmount - ebtCashReturnAmount;
			ebtFoodTotalCount = ebtFoodSalesCount + ebtFoodReturnCount;
			ebtFoodTotalAmount = ebtFoodSalesAmount - ebtFoodReturnAmount;
			giftTotalCount = giftSalesCount + giftReturnCount;
			// The gift total also subtracts gift cards sold. Example: gift sales of 2000, returns
			// of 500 and 1000 of cards sold give 500.
			giftTotalAmount = giftSalesAmount - giftReturnAmount - giftCardOutAmount;
			debitTotalCount = debitSalesCount + debitReturnCount;
			debitTotalAmount = debitSalesAmount - debitReturnAmount;
			creditTotalCount = creditSalesCount + creditReturnCount;
			creditTotalAmount = creditSalesAmount - creditReturnAmount;
			visaTotalCount = visaSalesCount + visaReturnCount;
			visaTotalAmount = visaSalesAmount - visaReturnAmount;
			mcTotalCount = mcSalesCount + mcReturnCount;
			mcTotalAmount = mcSalesAmount - mcReturnAmount;
			amexTotalCount = amexSalesCount + amexReturnCount;
			amexTotalAmount = amexSalesAmount - amexReturnAmount;
			discoverTotalCount = discoverSalesCount + discoverReturnCount;
			discoverTotalAmount = discoverSalesAmount - discoverReturnAmount;
			unknownTotalCount = unknownSalesCount + unknownReturnCount;
			unknownTotalAmount = unknownSalesAmount - unknownReturnAmount;
			// Register-wide swipe fee values are the sums of the five brand fields.
			swipeFeeCount = visaSwipeFeeCount + mcSwipeFeeCount + amexSwipeFeeCount
					+ discoverSwipeFeeCount + unknownSwipeFeeCount;
			swipeFeeAmount = visaSwipeFeeAmount + mcSwipeFeeAmount + amexSwipeFeeAmount
					+ discoverSwipeFeeAmount + unknownSwipeFeeAmount;
			allTotalCount = allSalesCount + allReturnCount;
			allNetAmount = allSalesAmount - allReturnAmount;
			discountCount = promotionCount + productDiscountCount + customerDiscountCount;
			discountAmount = productDiscountAmount + promotionAmount + customerDiscountAmount;

			// Item totals are summed from productStats after all orders. Sold gift cards never
			// enter that map, so they are not in these totals.
			for (long[] productStat : productStats.values()) {
				soldQty += productStat[0];
				soldAmount += productStat[1];
				returnedQty += productStat[2];
				returnedAmount += productStat[3];
			}
			netQty = soldQty - returnedQty;
			netAmount = soldAmount - returnedAmount;

			// Joins the set with comma and space, then cuts the trailing pair. Example: batches A
			// and B build "A, B, " and end as "A, B". Set order is not fixed, so the printed order
			// may vary. An empty set leaves the empty string set at the start.
			if (!batches.isEmpty()) {
				for (String batch : batches) {
					batchNumbers = batchNumbers + batch + ", ";
				}
				batchNumbers = batchNumbers.substring(0, batchNumbers.length() - 2);
			}
		}

		/**
		 * Report heading. Up to five HeaderLine settings come first, each skipped when empty and
		 * the first one bold. Then follow a blank line, the title for the current reportType and
		 * the current date and time. reportType must already be set, which is why every getter
		 * assigns it first.
		 */
		private ArrayList<String[]> headerRows() {
			ArrayList<String[]> list = new ArrayList<>();
			if (!Session.getSetting(context, "HeaderLine1").isEmpty()) {
				list.add(new String[]{Session.getSetting(context, "HeaderLine1"), "b"});
			}
			if (!Session.getSetting(context, "HeaderLine2").isEmpty()) {
				list.add(new String[]{Session.getSetting(context, "HeaderLine2"), ""});
			}
			if (!Session.getSetting(context, "HeaderLine3").isEmpty()) {
				list.add(new String[]{Session.getSetting(context, "HeaderLine3"), ""});
			}
			if (!Session.getSetting(context, "HeaderLine4").isEmpty()) {
				list.add(new String[]{Session.getSetting(context, "HeaderLine4"), ""});
			}
			if (!Session.getSetting(context, "HeaderLine5").isEmpty()) {
				list.add(new String[]{Session.getSetting(context, "HeaderLine5"), ""});
			}
			list.add(emptyRow);
			list.add(new String[]{getReportTitle(context, reportType), "b"});
			list.add(new String[]{PosUtils.formatDateTime(new Date()), ""});
			return list;
		}

		/**
		 * Tender blocks in a fixed order: cash, check, debit, credit, the four brands and unknown
		 * card, gift, EBT cash, EBT food stamp, then all tenders. Each is added only when
		 * hasTenderRows allows it, and 1000 selects the unknown-card block.
		 */
		private ArrayList<String[]> tenderBreakdownRows(boolean isFullDescription) {
			ArrayList<String[]> list = new ArrayList<>();
			list.add(emptyRow);
			list.add(new String[]{context.getString(R.string.Tender_Type_Breakdown), ""});
			if (hasTenderRows(2, -1)) {
				list.addAll(tenderRows(2, -1, isFullDescription));
			}
			if (hasTenderRows(3, -1)) {
				list.addAll(tenderRows(3, -1, isFullDescription));
			}
			if (hasTenderRows(6, -1)) {
				list.addAll(tenderRows(6, -1, isFullDescription));
			}
			if (hasTenderRows(4, -1)) {
				list.addAll(tenderRows(4, -1, isFullDescription));
			}
			if (hasTenderRows(4, 0)) {
				list.addAll(tenderRows(4, 0, isFullDescription));
			}
			if (hasTenderRows(4, 1)) {
				list.addAll(tenderRows(4, 1, isFullDescription));
			}
			if (hasTenderRows(4, 2)) {
				list.addAll(tenderRows(4, 2, isFullDescription));
			}
			if (hasTenderRows(4, 3)) {
				list.addAll(tenderRows(4, 3, isFullDescription));
			}
			if (hasTenderRows(4, 1000)) {
				list.addAll(tenderRows(4, 1000, isFullDescription));
			}
			if (hasTenderRows(5, -1)) {
				list.addAll(tenderRows(5, -1, isFullDescription));
			}
			if (hasTenderRows(7, -1)) {
				list.addAll(tenderRows(7, -1, isFullDescription));
			}
			if (hasTenderRows(8, -1)) {
				list.addAll(tenderRows(8, -1, isFullDescription));
			}
			if (hasTenderRows(-55, -1)) {
				list.addAll(tenderRows(-55, -1, isFullDescription));
			}
			return list;
		}

		// returns {count, amount} of the cash advance transactions
		private long[] cashAdvanceTotals() {
			// Sums over the transactions list given to the constructor. Every transaction whose
			// isCashAdvance is true counts, with no sale or return test.
			long amount = 0L;
			long count = 0L;
			for (Transaction transaction : transactions) {
				if (transaction.isCashAdvance()) {
					amount = transaction.getAmount() + amount;
					count += 1L;
				}
			}
			return new long[]{count, amount};
		}

		/**
		 * Order summary with one value per row: counts, a blank line, then amounts. The sales and
		 * returns counts are orders, while their amounts are transaction sums over all tenders.
		 * The Total amount is the item-based netAmount.
		 */
		private ArrayList<String[]> orderSummaryRows() {
			ArrayList<String[]> list = new ArrayList<>();
			list.add(emptyRow);
			list.add(new String[]{"Order Summary", ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Sales_Colon),
					Long.toString(salesCount), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Returns_Colon),
					Long.toString(returnCount), ""});
			list.add(new String[]{"# of Gift Cards Sold:", Long.toString(giftCardCounts.size()), "r"});
			list.add(new String[]{context.getString(R.string.Total_Colon), Long.toString(transactionCount),
					"b"});
			list.add(new String[]{context.getString(R.string.Number_Of_Cash_Back_Colon),
					Long.toString(cashBackCount), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Cash_Advances_Colon),
					Long.toString(cashAdvanceCount), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Tips_Colon),
					Long.toString(tipCount), ""});
			// The swipe fee count and total rows appear only when some fee was recorded.
			if (swipeFeeAmount > 0) {
				list.add(new String[]{"# of " + Session.getSetting(context, "SwipeFeeLabel"),
						Long.toString(swipeFeeCount), ""});
			}
			// Lists tax titles from every tender, with (T) added in the count rows. Their order
			// follows the HashMap.
			if (cardStats != null) {
				for (Map.Entry<String, long[]> entry : cardStats.entrySet()) {
					list.add(new String[]{entry.getKey() + "(T) Count:",
							Long.toString(entry.getValue()[0]), ""});
				}
			}
			list.add(emptyRow);
			list.add(new String[]{context.getString(R.string.Sales_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(allSalesAmount), ""});
			list.add(new String[]{context.getString(R.string.Returns_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(allReturnAmount), ""});
			list.add(new String[]{context.getString(R.string.Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(netAmount), "b"});
			list.add(new String[]{"Gift Card Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(giftCardOutAmount), ""});
			list.add(new String[]{context.getString(R.string.Cash_Back_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(cashBackAmount), "r"});
			list.add(new String[]{context.getString(R.string.Cash_Advance_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(cashAdvanceAmount), "r"});
			list.add(new String[]{context.getString(R.string.Tips_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tipAmount), ""});
			if (swipeFeeAmount > 0) {
				list.add(new String[]{"Total " + Session.getSetting(context, "SwipeFeeLabel"),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(swipeFeeAmount), ""});
			}
			if (cardStats != null) {
				for (Map.Entry<String, long[]> entry : cardStats.entrySet()) {
					list.add(new String[]{entry.getKey() + " Total:",
							AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry.getValue()[1]), ""});
				}
			}
			return list;
		}

		/**
		 * Same figures as orderSummaryRows, but in five-element rows with each count beside its
		 * amount.
		 */
		private ArrayList<String[]> orderSummaryColumns() {
			ArrayList<String[]> list = new ArrayList<>();
			list.add(emptyRow);
			list.add(new String[]{"Order Summary", ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Sales_Colon),
					Long.toString(salesCount), context.getString(R.string.Sales_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(allSalesAmount), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Returns_Colon),
					Long.toString(returnCount), context.getString(R.string.Returns_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(allReturnAmount), "r"});
			list.add(new String[]{"# of Gift Cards Sold:", Long.toString(giftCardCounts.size()), "Gift Card Out:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(giftCardOutAmount), "r"});
			list.add(new String[]{context.getString(R.string.Total_Colon), Long.toString(transactionCount),
					context.getString(R.string.Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(netAmount), "b"});
			list.add(new String[]{context.getString(R.string.Number_Of_Cash_Back_Colon),
					Long.toString(cashBackCount), context.getString(R.string.Cash_Back_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(cashBackAmount), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Cash_Advances_Colon),
					Long.toString(cashAdvanceCount), context.getString(R.string.Cash_Advance_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(cashAdvanceAmount), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Tips_Colon),
					Long.toString(tipCount), context.getString(R.string.Tips_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tipAmount), ""});
			if (swipeFeeAmount > 0) {
				list.add(new String[]{"# of " + Session.getSetting(context, "SwipeFeeLabel"),
						Long.toString(swipeFeeCount), "Total " + Session.getSetting(context, "SwipeFeeLabel"),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(swipeFeeAmount), ""});
			}
			if (cardStats != null) {
				for (Map.Entry<String, long[]> entry : cardStats.entrySet()) {
					list.add(new String[]{entry.getKey() + "(T) Count:",
							Long.toString(entry.getValue()[0]), entry.getKey() + "(T) Total:",
							AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry.getValue()[1]), ""});
				}
			}
			return list;
		}

		/**
		 * Discount summary: counts, a blank line, then amounts. The getters add it only when
		 * hasDiscounts is true. The amounts are net of refunds, so they can be negative.
		 */
		private ArrayList<String[]> discountSummaryRows() {
			ArrayList<String[]> list = new ArrayList<>();
			list.add(emptyRow);
			list.add(new String[]{"Discount Summary", ""});
			list.add(new String[]{"# of Promotions:", Long.toString(promotionCount), ""});
			list.add(new String[]{"# of Product Discounts:", Long.toString(productDiscountCount), ""});
			list.add(new String[]{"# of Customer Discounts:", Long.toString(customerDiscountCount), ""});
			list.add(new String[]{"Total # of Discounts: ", Long.toString(discountCount), "b"});
			list.add(emptyRow);
			list.add(new String[]{"Promotion Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(promotionAmount), ""});
			list.add(new String[]{"Product Discount Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(productDiscountAmount), ""});
			list.add(new String[]{"Customer Discount Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(customerDiscountAmount), ""});
			list.add(new String[]{"Discount Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(discountAmount), "b"});
			return list;
		}

		/**
		 * Two-column form of discountSummaryRows, pairing each count with its amount.
		 */
		private ArrayList<String[]> discountSummaryColumns() {
			ArrayList<String[]> list = new ArrayList<>();
			list.add(emptyRow);
			list.add(new String[]{"Discount Summary", ""});
			list.add(new String[]{"# of Promotions:", Long.toString(promotionCount), "Promotion Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(promotionAmount), ""});
			list.add(new String[]{"# of Product Discounts:", Long.toString(productDiscountCount),
					"Product Discount Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(productDiscountAmount), ""});
			list.add(new String[]{"# of Customer Discounts:", Long.toString(customerDiscountCount),
					"Customer Discount Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(customerDiscountAmount), ""});
			list.add(new String[]{"Total # of Discounts: ", Long.toString(discountCount), "Discount Total:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(discountAmount), "b"});
			return list;
		}

		/**
		 * Item summary built from the productStats sums. Sold gift cards are listed apart, and the
		 * tip figures come from transactions, not items.
		 */
		private ArrayList<String[]> itemSummaryRows() {
			ArrayList<String[]> list = new ArrayList<>();
			list.add(emptyRow);
			list.add(new String[]{context.getString(R.string.Item_Summary), ""});
			list.add(new String[]{context.getString(R.string.QtySoldColon), Long.toString(soldQty), ""});
			list.add(new String[]{context.getString(R.string.QtyReturnedColon), Long.toString(returnedQty), ""});
			list.add(new String[]{"# of Gift Cards Sold:", Long.toString(giftCardCounts.size()), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Tips_Colon), Long.toString(tipCount), ""});
			list.add(new String[]{context.getString(R.string.NetSoldColon), Long.toString(netQty), "b"});
			list.add(emptyRow);
			list.add(new String[]{context.getString(R.string.Sold_Amount_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(soldAmount), ""});
			list.add(new String[]{context.getString(R.string.Returned_Amount_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(returnedAmount), "r"});
			list.add(new String[]{"Gift Card Out:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(giftCardOutAmount), ""});
			list.add(new String[]{context.getString(R.string.Tip_Amount_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tipAmount), ""});
			list.add(new String[]{context.getString(R.string.Net_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(netAmount), "b"});
			return list;
		}

		/**
		 * Two-column form of itemSummaryRows, pairing each quantity with its amount.
		 */
		private ArrayList<String[]> itemSummaryColumns() {
			ArrayList<String[]> list = new ArrayList<>();
			list.add(emptyRow);
			list.add(new String[]{context.getString(R.string.Item_Summary), ""});
			list.add(new String[]{context.getString(R.string.QtySoldColon), Long.toString(soldQty),
					context.getString(R.string.Sold_Amount_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(soldAmount), ""});
			list.add(new String[]{context.getString(R.string.QtyReturnedColon), Long.toString(returnedQty),
					context.getString(R.string.Returned_Amount_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(returnedAmount), "r"});
			list.add(new String[]{"# of Gift Cards Sold:", Long.toString(giftCardCounts.size()), "Gift Card Out:",
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(giftCardOutAmount), ""});
			list.add(new String[]{context.getString(R.string.Number_Of_Tips_Colon), Long.toString(tipCount),
					context.getString(R.string.Tip_Amount_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(tipAmount), ""});
			list.add(new String[]{context.getString(R.string.NetSoldColon), Long.toString(netQty),
					context.getString(R.string.Net_Total_Colon),
					AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(netAmount), "b"});
			return list;
		}

		/**
		 * Counts decide, not amounts. Example: a sale discount fully offset by a refund still
		 * shows the section, with a total of 0.
		 */
		private boolean hasDiscounts() {
			return promotionCount > 0 || productDiscountCount > 0 || customerDiscountCount > 0;
		}

		/**
		 * Only the Z report, type 1, counts as end of day. That adds the closing balance, the over
		 * or short row and the End Time row.
		 */
		private boolean isEndOfDay() {
			return reportType == 1;
		}

		/**
		 * Z report. reportType is set to 1 before any section, so the header and the end-of-day
		 * rows follow it. It uses the one-value-per-row layouts, then appends a detail list of
		 * transactions.
		 */
		public ArrayList<String[]> getZReport(long closingBalance, String endTime) {
			reportType = 1;
			ArrayList<String[]> list = new ArrayList<>();
			list.addAll(headerRows());
			list.addAll(shiftInfoRows(endTime));
			list.addAll(orderSummaryRows());
			list.addAll(cashDrawerRows(closingBalance));
			list.addAll(itemSummaryRows());
			if (hasDiscounts()) {
				list.addAll(discountSummaryRows());
			}
			list.addAll(tenderBreakdownRows(false));
			// The detail list skips declined and on-hold orders, which is a different test from
			// the one computeTotals applies.
			ArrayList<Transaction> details = new ArrayList<>();
			for (Order sale : sales) {
				if (!sale.isDeclined() && !sale.isOnHold()) {
					for (Transaction transaction : sale.getValidTransactions()) {
						details.add(transaction);
					}
				}
			}
			// Every cash advance from the transactions list is also detailed.
			for (Transaction transaction : transactions) {
				if (transaction.isCashAdvance()) {
					details.add(transaction);
				}
			}
			if (!details.isEmpty()) {
				int lineWidth;
				// Line width comes from the primary peripheral's buffer size when it is ready,
				// otherwise it is 24.
				if (DeviceManager.isPrimaryReady()) {
					lineWidth = DeviceManager.getPrimaryPeripheral().getBufferSize();
				} else {
					lineWidth = 24;
				}
				String separator = "";
				// The separator repeats a four-character dash pattern until it reaches half the
				// line width. Example: width 24 stops at 12 characters after 3 repeats. Width 42
				// needs 21, so it stops at 24.
				while (separator.length() < lineWidth / 2) {
					separator = separator + "- - ";
				}
				list.add(emptyRow);
				list.add(new String[]{context.getString(R.string.Transaction_Details), ""});
				// Details are ordered by Transaction's natural ordering, which Collections.sort
				// uses.
				Collections.sort(details);
				for (Transaction transaction : details) {
					list.addAll(transactionRows(transaction, lineWidth, separator));
				}
			}
			return list;
		}

		/**
		 * Rows for one productStats entry, read as {sold qty, sold amount, returned qty, returned
		 * amount}; net is sold minus returned. Example: {5, 2500, 1, 500} prints net 4 and 2000.
		 * isColumns picks the paired five-element layout.
		 */
		public ArrayList<String[]> productRows(Map.Entry<String, long[]> entry, boolean isColumns) {
			ArrayList<String[]> list = new ArrayList<>();
			if (isColumns) {
				list.add(new String[]{entry.getKey(), "b"});
				list.add(new String[]{context.getString(R.string.QtySoldColon),
						Long.toString(entry.getValue()[0]),
						context.getString(R.string.Sold_Amount_Colon),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry.getValue()[1]), ""});
				list.add(new String[]{context.getString(R.string.QtyReturnedColon),
						Long.toString(entry.getValue()[2]),
						context.getString(R.string.Returned_Amount_Colon),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry.getValue()[3]), "r"});
				list.add(new String[]{context.getString(R.string.NetSoldColon),
						Long.toString(entry.getValue()[0] - entry.getValue()[2]),
						context.getString(R.string.Net_Total_Colon),
						AppConfig.getCurrencySymbol(context)
								+ PosUtils.formatAmount(entry.getValue()[1] - entry.getValue()[3]), "b"});
			} else {
				list.add(new String[]{entry.getKey(), "b"});
				list.add(new String[]{context.getString(R.string.QtySoldColon),
						Long.toString(entry.getValue()[0]), ""});
				list.add(new String[]{context.getString(R.string.QtyReturnedColon),
						Long.toString(entry.getValue()[2]), ""});
				list.add(new String[]{context.getString(R.string.NetSoldColon),
						Long.toString(entry.getValue()[0] - entry.getValue()[2]), "b"});
				list.add(emptyRow);
				list.add(new String[]{context.getString(R.string.Sold_Amount_Colon),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry.getValue()[1]), ""});
				list.add(new String[]{context.getString(R.string.Returned_Amount_Colon),
						AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry.getValue()[3]), "r"});
				list.add(new String[]{context.getString(R.string.Net_Total_Colon),
						AppConfig.getCurrencySymbol(context)
								+ PosUtils.formatAmount(entry.getValue()[1] - entry.getValue()[3]), "b"});
			}
			list.add(emptyRow);
			return list;
		}

		/**
		 * Payment report: header, shift info and the tender breakdown only. reportType 2 is set
		 * first so the header gets its title. isColumns turns on the full-description tender
		 * layout.
		 */
		public ArrayList<String[]> getPaymentReport(boolean isColumns) {
			reportType = 2;
			ArrayList<String[]> list = new ArrayList<>();
			list.addAll(headerRows());
			list.addAll(shiftInfoRows(""));
			list.addAll(tenderBreakdownRows(isColumns));
			return list;
		}

		// prints the last built report again; Z reports are not reprinted
		public void print() {
			// Rebuilds from the stored totals using the one-value-per-row layouts. Before any
			// getter has run, reportType is 0, so print builds an X report.
			ArrayList<String[]> list = null;
			switch (reportType) {
			case 0:
				list = getXReport(false);
				break;
			case 2:
				list = getPaymentReport(false);
				break;
			case 3:
				list = getProductReport(false);
				break;
			default:
				break;
			}
			if (list != null) {
				PosUtils.printKitchenLines(context, list);
			}
		}

		/**
		 * Type of the last report built, or 0 if none has been built.
		 */
		public int getReportType() {
			return reportType;
		}

		/**
		 * X report: the same sections as the Z report, without the transaction details or
		 * end-of-day rows. The columns layout pairs counts with amounts and passes true to the
		 * tender breakdown. cashDrawerRows gets 0L because the closing balance is printed only on
		 * a Z report.
		 */
		public ArrayList<String[]> getXReport(boolean isColumns) {
			reportType = 0;
			ArrayList<String[]> list = new ArrayList<>();
			if (isColumns) {
				list.addAll(headerRows());
				list.addAll(shiftInfoRows(""));
				list.addAll(orderSummaryColumns());
				list.addAll(cashDrawerRows(0L));
				list.addAll(itemSummaryColumns());
				if (hasDiscounts()) {
					list.addAll(discountSummaryColumns());
				}
				list.addAll(tenderBreakdownRows(true));
			} else {
				list.addAll(headerRows());
				list.addAll(shiftInfoRows(""));
				list.addAll(orderSummaryRows());
				list.addAll(cashDrawerRows(0L));
				list.addAll(itemSummaryRows());
				if (hasDiscounts()) {
					list.addAll(discountSummaryRows());
				}
				list.addAll(tenderBreakdownRows(false));
			}
			return list;
		}

		/**
		 * Product report: header, shift info, item summary, one block per productStats entry, then
		 * a gift card list when any cards were sold.
		 */
		public ArrayList<String[]> getProductReport(boolean isColumns) {
			reportType = 3;
			ArrayList<String[]> list = new ArrayList<>();
			list.addAll(headerRows());
			list.addAll(shiftInfoRows(""));
			if (isColumns) {
				list.addAll(itemSummaryColumns());
			} else {
				list.addAll(itemSummaryRows());
			}
			list.add(emptyRow);
			list.add(new String[]{"Product Breakdown", ""});
			// Products come out in HashMap order, not sorted by title.
			for (Map.Entry<String, long[]> entry : productStats.entrySet()) {
				list.addAll(productRows(entry, isColumns));
			}
			// The gift card list appears only when at least one card was sold.
			if (!giftCardCounts.isEmpty()) {
				list.add(emptyRow);
				list.add(new String[]{"Gift Card Breakdown", ""});
				// Each card shows only the last four characters of its number, next to the summed
				// value sold on it.
				for (Map.Entry<String, Long> entry : giftCardCounts.entrySet()) {
					list.add(new String[]{"Gift Card xxxx"
							+ entry.getKey().substring(entry.getKey().length() - 4),
							AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(entry.getValue().longValue()), ""});
				}
				// Closing gift row with the number of distinct cards and giftCardOutAmount. Both
				// are built from the same sold items, so that amount equals the sum of the values
				// listed above.
				list.add(new String[]{"Gift Cards Sold: " + giftCardCounts.size(),
						"Total: " + AppConfig.getCurrencySymbol(context) + PosUtils.formatAmount(giftCardOutAmount), "b"});
			}
			return list;
		}
	}
}
