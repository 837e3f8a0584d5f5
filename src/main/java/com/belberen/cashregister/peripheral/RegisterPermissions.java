/*
 * Decides which register features and tender types may be used, from two kinds of setting.
 * Session.isSettingOne says whether a tender or feature is switched on.
 * RegisterSettings.isSettingEnabled holds per-register allow switches. Each sale, return, charge
 * and refund check joins a tender's on switch and its allow switch with &&, so both must be set.
 * isTransactionAllowed routes a Transaction to one of these checks by its kind and tender type.
 */
package com.belberen.cashregister.peripheral;

import android.content.Context;

import com.belberen.utils.Session;
import com.belberen.utils.Transaction;

public class RegisterPermissions
{	
	/**
	 * Read from the session settings, unlike balance inquiry, cash advance and maintenance, which
	 * use RegisterSettings.
	 */
	public static boolean isCashBackOtherEnabled(Context context)
	{
		return Session.isSettingOne(context, "EnableCashBackOther");
	}
	
	public static boolean isBalanceInquiryEnabled(Context context)
	{
		return RegisterSettings.isSettingEnabled(context, "EnableBalanceInquiry");
	}

	public static boolean isCashAdvanceEnabled(Context context)
	{
		return RegisterSettings.isSettingEnabled(context, "EnableCashAdvance");
	}

	public static boolean isMaintenanceAllowed(Context context)
	{
		return RegisterSettings.isSettingEnabled(context, "RegisterAllowMaintenance");
	}

	public static boolean isCashEnabled(Context context)
	{
		return Session.isSettingOne(context, "Cash");
	}

	/**
	 * Starts from false, so a transaction that matches none of the kinds, or a tender type without
	 * a case, is refused. Kinds are tested in order, so a transaction reporting both cash advance
	 * and sale is judged only as a cash advance. For example, a sale with tender type 4, with
	 * "CreditCard" on but "RegisterAllowCreditSale" off, returns false.
	 */
	public static boolean isTransactionAllowed(Context context, Transaction t)
	{
		boolean isAllowed = false;
		
		if (t.isCashAdvance())
		{
			isAllowed = isCashAdvanceEnabled(context);
		}
		else if (t.isInquiry())
		{
			isAllowed = isBalanceInquiryEnabled(context);
		}
		// A balance inquiry from the payment screen carries "BalanceInquiry", as ManagerOverride
		// reads it, not "Inquiry".
		else if (t.isBalanceInquiry())
		{
			isAllowed = isBalanceInquiryEnabled(context);
		}
		else if (t.isSale())
		{
			// tender types: 2 cash, 3 check, 4 credit, 5 gift, 6 debit, 7 EBT cash, 8 EBT food stamp
			switch (t.getTenderType())
			{
			case 2:
				isAllowed = isCashSaleAllowed(context);
				break;
			case 3:
				isAllowed = isCheckSaleAllowed(context);
				break;
			case 4:
				isAllowed = isCreditSaleAllowed(context);
				break;
			case 5:
				isAllowed = isGiftChargeAllowed(context);
				break;
			case 6:
				isAllowed = isDebitSaleAllowed(context);
				break;
			case 7:
				isAllowed = isEbtCashSaleAllowed(context);
				break;
			case 8:
				isAllowed = isEbtFoodStampSaleAllowed(context);
				break;
			}
		}
		else if (t.isReturn())
		{
			// The return switch has no case 3, so a check return falls through and stays refused.
			switch (t.getTenderType())
			{
			case 2:
				isAllowed = isCashReturnAllowed(context);
				break;
			case 4:
				isAllowed = isCreditReturnAllowed(context);
				break;
			case 5:
				isAllowed = isGiftRefundAllowed(context);
				break;
			case 6:
				isAllowed = isDebitReturnAllowed(context);
				break;
			case 7:
				isAllowed = isEbtCashReturnAllowed(context);
				break;
			case 8:
				isAllowed = isEbtFoodStampReturnAllowed(context);
				break;
			}
		}
		return isAllowed;
	}
	
	public static boolean isCashSaleAllowed(Context context)
	{
		// && short-circuits: when cash is off in the session, the register setting is not read at
		// all.
		return isCashEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowCashSale");
	}

	public static boolean isCashReturnAllowed(Context context)
	{
		return isCashEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowCashReturn");
	}

	public static boolean isCheckEnabled(Context context)
	{
		return Session.isSettingOne(context, "Check");
	}

	public static boolean isCheckSaleAllowed(Context context)
	{
		return isCheckEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowCheckSale");
	}

	public static boolean isCreditCardEnabled(Context context)
	{
		return Session.isSettingOne(context, "CreditCard");
	}

	public static boolean isCreditSaleAllowed(Context context)
	{
		return isCreditCardEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowCreditSale");
	}

	/**
	 * The manual-entry variants are not reached from isTransactionAllowed; they combine the same
	 * credit switch with a separate allow setting.
	 */
	public static boolean isCreditSaleManualAllowed(Context context)
	{
		return isCreditCardEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowCreditSaleManual");
	}

	public static boolean isCreditReturnAllowed(Context context)
	{
		return isCreditCardEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowCreditReturn");
	}

	public static boolean isCreditReturnManualAllowed(Context context)
	{
		return isCreditCardEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowCreditReturnManual");
	}

	public static boolean isDebitEnabled(Context context)
	{
		return Session.isSettingOne(context, "Debit");
	}

	public static boolean isDebitSaleAllowed(Context context)
	{
		return isDebitEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowDebitSale");
	}

	public static boolean isDebitReturnAllowed(Context context)
	{
		return isDebitEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowDebitReturn");
	}

	public static boolean isGiftEnabled(Context context)
	{
		return Session.isSettingOne(context, "Gift");
	}

	public static boolean isGiftChargeAllowed(Context context)
	{
		return isGiftEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowGiftCharge");
	}

	/**
	 * Like the credit manual checks, the gift manual variants are outside the routing in
	 * isTransactionAllowed.
	 */
	public static boolean isGiftChargeManualAllowed(Context context)
	{
		return isGiftEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowGiftChargeManual");
	}

	public static boolean isGiftRefundAllowed(Context context)
	{
		return isGiftEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowGiftRefund");
	}

	public static boolean isGiftRefundManualAllowed(Context context)
	{
		return isGiftEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowGiftRefundManual");
	}

	public static boolean isEbtCashEnabled(Context context)
	{
		return Session.isSettingOne(context, "EbtCash");
	}

	public static boolean isEbtCashSaleAllowed(Context context)
	{
		return isEbtCashEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowEbtCashSale");
	}

	public static boolean isEbtCashReturnAllowed(Context context)
	{
		return isEbtCashEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowEbtCashReturn");
	}

	public static boolean isEbtFoodStampEnabled(Context context)
	{
		return Session.isSettingOne(context, "EbtFoodStamp");
	}

	public static boolean isEbtFoodStampSaleAllowed(Context context)
	{
		return isEbtFoodStampEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowEbtFoodStampSale");
	}

	public static boolean isEbtFoodStampReturnAllowed(Context context)
	{
		return isEbtFoodStampEnabled(context) && RegisterSettings.isSettingEnabled(context, "RegisterAllowEbtFoodStampReturn");
	}
	
	/**
	 * Session-only switch with no register allow setting, so the register cannot narrow it
	 * further.
	 */
	public static boolean isTipEnabled(Context context)
	{
		return Session.isSettingOne(context, "EnableTip");
	}
	
	/**
	 * Separate from "EnableCashBackOther" above; each key is read independently.
	 */
	public static boolean isCashBackEnabled(Context context)
	{
		return Session.isSettingOne(context, "EnableCashBack");
	}
}
