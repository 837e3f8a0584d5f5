/*
 * Stores named app settings as strings in a private SharedPreferences file and supplies a built-in
 * default for any known name that has not been saved. getSetting reads the stored value or falls
 * back to defaultSetting, setSetting writes one value, and clear wipes the file so reads return
 * defaults again. The defaults hold flags as "0" or "1" text and numbers as decimal strings, so
 * callers parse what they read.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belberen.cashregister.R;

public class AppSettings {
	/**
	 * Opened once in the constructor and shared by every read and write; no method reassigns it
	 * afterwards.
	 */
	private SharedPreferences prefs;

    public AppSettings(Context ctx) {
        // MODE_PRIVATE makes the file readable only by this app, and every AppSettings built from
        // a Context of the app reaches the same file under this name.
        prefs = ctx.getSharedPreferences("ca_settingsprefs", Context.MODE_PRIVATE);
    }

    /**
     * Maps a setting name to its fallback text through one chain of equals tests. A name not in
     * the chain falls through to the empty string, and a null name throws NullPointerException at
     * the first equals. KeyRotationDate is built from the current Julian day on each call, and
     * EmailReceiptSubject is read from the app's string resources through the given Context, so
     * both can differ between calls.
     */
    private String defaultSetting(Context context, String name) {
		return
			(name.equals("SequenceNumber"))?"1":
			(name.equals("Gps"))?"1":
			(name.equals("KeyRotateStatus"))?"0":
			(name.equals("KeyRotationDate"))?Long.toString(PosUtils.currentJulianDay()):
			(name.equals("UseLocalCertWebtest"))?"1":
			(name.equals("UseLocalCertProduction"))?"1":
			(name.equals("ForceUnimagConfigUpdate"))?"1":
			(name.equals("AVSIndex"))?Integer.toString(1):
			(name.equals("CardPresentIndex"))?Integer.toString(1):
			(name.equals("CVVIndex"))?Integer.toString(2):
			(name.equals("EnterLastFour"))?Integer.toString(1):
			(name.equals("ReturnHALO"))?PosUtils.formatAmount2(0):
			(name.equals("SaleHALO"))?PosUtils.formatAmount2(0):
			(name.equals("ClerkNumberPrompt"))?"1":
			(name.equals("ClerkNumberPromptTextIndex"))?Integer.toString(0):
			(name.equals("ClerkNumberPromptDefaultValue"))?"":
			(name.equals("CustomerNumberPrompt"))?"0":
			(name.equals("CustomerNumberDefaultValue"))?"":
			(name.equals("TaxPrompt"))?Integer.toString(0):
			(name.equals("SwipeFeePercent"))?"0":
			(name.equals("SwipeFeeAmount"))?"0":
			(name.equals("ApprovedCopiesIndex"))?Integer.toString(3):
			(name.equals("DeclinedCopiesIndex"))?Integer.toString(2):
			(name.equals("EmailCustomerReceipt"))?"1":
			(name.equals("EmailReceiptSubject")) ? context.getString(R.string.Receipt):
			(name.equals("EmailFromDefault"))?"":
			(name.equals("HeaderLine1"))?"":
			(name.equals("HeaderLine2"))?"":
			(name.equals("HeaderLine3"))?"":
			(name.equals("HeaderLine4"))?"":
			(name.equals("HeaderLine5"))?"":
			(name.equals("TrailerLine1"))?"":
			(name.equals("TrailerLine2"))?"":
			(name.equals("TrailerLine3"))?"":
			(name.equals("TrailerLine4"))?"":
			(name.equals("TrailerLine5"))?"":
			(name.equals("ChannelCompanyId"))?"":
			(name.equals("CompanyId"))?"":
			(name.equals("Processor"))?"-1":
			(name.equals("HostNameIndex"))?"0":
			(name.equals("Identification"))?"":
			(name.equals("LicenseKey"))?"":
			(name.equals("PhoneNumber"))?"":
			(name.equals("E2EMode"))?"0":
			(name.equals("SerialNumbers"))?"":
			(name.equals("MerchantProcessorInfo"))?"":
			(name.equals("DeviceProcessorInfo"))?"":
			(name.equals("MerchantId"))?"":
			(name.equals("MerchantLogoWidth"))?"0":
			(name.equals("PoweredByLogoWidth"))?"0":
			(name.equals("PrintReceiptLogoFlag"))?"0":
			(name.equals("PrivateLabeling"))?"1":
			(name.equals("ResellerLogoWidth"))?"0":
			(name.equals("TerminalId"))?"":
			(name.equals("CardProcHelpName"))?"":
			(name.equals("CardProcHelpNumber"))?"":
			(name.equals("TermHelpName"))?"":
			(name.equals("TermHelpNumber"))?"":
			(name.equals("Offline"))?"1":
			(name.equals("PurchaseCardSupport"))?"1":
			(name.equals("SignatureCapture"))?"0":
			(name.equals("EMVFallbackCounter"))?"0":
			(name.equals("EMVPINEntryErrosCounter"))?"0":
			(name.equals("EMVOfflineDeclines"))?"0":
			(name.equals("EMVChipReadFailureCounter"))?"0":
			(name.equals("CashDrawerBalance"))?"0":
			(name.equals("CashDrawerBalanceManagerApproval"))?"0":
			(name.equals("CloseShiftsManagerApproval"))?"0":
			(name.equals("CreditCard"))?"0":
			(name.equals("Cash"))?"0":
			(name.equals("Check"))?"0":
			(name.equals("Gift"))?"0":
			(name.equals("Wallet"))?"0":
			(name.equals("OfflineSettings"))?"0":
			(name.equals("SwiperSerialPort"))?"1":
			(name.equals("KEKUserProfileMigrationRequired"))?"0":
			(name.equals("KEKMigrationRequired"))?"0":
			(name.equals("pinKeyInjectionEnabled"))?"0":
			(name.equals("sredKeyInjectionEnabled"))?"0":
			(name.equals("CountryCode"))?"840":
			(name.equals("screenDensity"))?Float.toString(1.0f):
			(name.equals("EnableCashBack"))?"0":
			(name.equals("EnableCashBackOther"))?"0":
			(name.equals("CashBackAmount1"))?"0":
			(name.equals("CashBackAmount2"))?"0":
			(name.equals("CashBackAmount3"))?"0":
			(name.equals("CashBackAmount4"))?"0":
			(name.equals("registerSyncNeeded"))?"0":
			(name.equals("categorySyncNeeded"))?"0":
			(name.equals("productSyncNeeded"))?"0":
			(name.equals("customerSyncNeeded"))?"0":
			(name.equals("promotionSyncNeeded"))?"0":
			(name.equals("selectedCashTab"))?"0":
			(name.equals("belowCostWarningDisplayed"))?"0":
			(name.equals("customerReferenceIndex"))?"0":
			"";
	}

	public String getSetting(Context context, String name) {
		// The default is computed before the lookup even when a value is stored, and it is never
		// written back. An unset KeyRotationDate therefore reads as whatever day it is at the time
		// of the call.
		String value = prefs.getString(name, defaultSetting(context, name));
		return value;
	}

	public void clear() {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// Removes every key, so later getSetting calls return only defaultSetting values until
			// a name is set again; apply updates memory at once and writes to disk in the
			// background.
			editor.clear();
			editor.apply();
		}
	}

	public void setSetting(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		// This class writes values only as strings, which matches the getString read in
		// getSetting.
		editor.putString(name, value);
		editor.apply();
	}
}
