/*
 * Reads a user-permissions XML document through SAX callbacks and stores every collected value
 * when the document ends. The two halo amounts go through Session.setSetting; the permission
 * values, the access level and two feature switches go through RegisterSettings.putSetting.
 * startElement clears a shared text buffer and raises the flag named after the element. characters
 * copies the whole buffer into the field of the raised flag, and endElement lowers the flag again.
 * Fields whose elements never appear keep their declared defaults, and the Context given to the
 * constructor is used for every write.
 */
package com.belberen.cashregister.peripheral;

import android.content.Context;

import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UserPermissionsParser extends DefaultHandler {
	/**
	 * Defaults to PosUtils.formatAmount2(0) from the constructor and is stored in Session under
	 * SaleHALO, not in RegisterSettings.
	 */
	private String saleHaloText;
	/**
	 * Gets the same default as saleHaloText and is stored under ReturnHALO.
	 */
	private String returnHaloText;
	/**
	 * Read only by endDocument, which passes it to every Session and RegisterSettings write.
	 */
	private Context context;
	/**
	 * Emptied by every startElement and extended by every characters call, so it holds the text
	 * read since the latest start tag. Whitespace after an end tag is appended too, but it reaches
	 * no field because that element's flag is already down.
	 */
	private StringBuilder elementText = new StringBuilder();
	
	private boolean inUserPermissions = false;
	/**
	 * Flags map one-to-one to element names, e.g. inAllowCreditSale for AllowCreditSale. Adding a
	 * permission needs a flag here, a value field below, a branch in startElement, endElement and
	 * characters, and a write in endDocument.
	 */
	private boolean inSaleHalo = false;
	private boolean inReturnHalo = false;
	private boolean inAllowReports = false;
	private boolean inAllowLogs = false;
	private boolean inAllowMaintenance = false;
	private boolean inAllowCash = false;
	private boolean inAllowCashSale = false;
	private boolean inAllowCashReturn = false;
	private boolean inAllowCredit = false;
	private boolean inAllowCreditSale = false;
	private boolean inAllowCreditSaleManual = false;
	private boolean inAllowCreditAuthOnly = false;
	private boolean inAllowCreditAuthOnlyManual = false;
	private boolean inAllowCreditForce = false;
	private boolean inAllowCreditForceManual = false;
	private boolean inAllowCreditReturn = false;
	private boolean inAllowCreditReturnManual = false;
	private boolean inAllowDebit = false;
	private boolean inAllowDebitSale = false;
	private boolean inAllowDebitSaleManual = false;
	private boolean inAllowDebitAuthOnly = false;
	private boolean inAllowDebitAuthOnlyManual = false;
	private boolean inAllowDebitForce = false;
	private boolean inAllowDebitForceManual = false;
	private boolean inAllowDebitReturn = false;
	private boolean inAllowDebitReturnManual = false;
	private boolean inAllowEbtCash = false;
	private boolean inAllowEbtCashSale = false;
	private boolean inAllowEbtCashSaleManual = false;
	private boolean inAllowEbtCashReturn = false;
	private boolean inAllowEbtCashReturnManual = false;
	private boolean inAllowEbtFoodStamp = false;
	private boolean inAllowEbtFoodStampSale = false;
	private boolean inAllowEbtFoodStampSaleManual = false;
	private boolean inAllowEbtFoodStampReturn = false;
	private boolean inAllowEbtFoodStampReturnManual = false;
	private boolean inAllowGift = false;
	private boolean inAllowGiftCharge = false;
	private boolean inAllowGiftChargeManual = false;
	private boolean inAllowGiftRefund = false;
	private boolean inAllowGiftRefundManual = false;
	private boolean inAllowGiftActivate = false;
	private boolean inAllowGiftDeactivate = false;
	private boolean inAllowGiftAddValue = false;
	private boolean inAllowCheck = false;
	private boolean inAllowCheckSale = false;
	private boolean inAllowOfflineMode = false;
	private boolean inAccessLevel = false;
	private boolean inAllowBalanceInquiry = false;
	private boolean inAllowCashAdvance = false;

	/**
	 * Values hold the element text exactly as read, with no trimming or checking. "0" remains for
	 * any element the document lacks.
	 */
	private String reportsAllowed = "0";
	private String logsAllowed = "0";
	private String maintenanceAllowed = "0";
	private String cashAllowed = "0";
	private String cashSaleAllowed = "0";
	private String cashReturnAllowed = "0";
	/**
	 * Credit and debit each have a top-level value plus Sale, AuthOnly, Force and Return, each
	 * with a Manual variant: nine strings per card type.
	 */
	private String creditAllowed = "0";
	private String creditSaleAllowed = "0";
	private String creditSaleManualAllowed = "0";
	private String creditAuthOnlyAllowed = "0";
	private String creditAuthOnlyManualAllowed = "0";
	private String creditForceAllowed = "0";
	private String creditForceManualAllowed = "0";
	private String creditReturnAllowed = "0";
	private String creditReturnManualAllowed = "0";
	private String debitAllowed = "0";
	private String debitSaleAllowed = "0";
	private String debitSaleManualAllowed = "0";
	private String debitAuthOnlyAllowed = "0";
	private String debitAuthOnlyManualAllowed = "0";
	private String debitForceAllowed = "0";
	private String debitForceManualAllowed = "0";
	private String debitReturnAllowed = "0";
	private String debitReturnManualAllowed = "0";
	/**
	 * EBT cash and EBT food stamp each have a top-level value plus Sale and Return with Manual
	 * variants: five strings each.
	 */
	private String ebtCashAllowed = "0";
	private String ebtCashSaleAllowed = "0";
	private String ebtCashSaleManualAllowed = "0";
	private String ebtCashReturnAllowed = "0";
	private String ebtCashReturnManualAllowed = "0";
	private String ebtFoodStampAllowed = "0";
	private String ebtFoodStampSaleAllowed = "0";
	private String ebtFoodStampSaleManualAllowed = "0";
	private String ebtFoodStampReturnAllowed = "0";
	private String ebtFoodStampReturnManualAllowed = "0";
	/**
	 * These two come from the AllowBalanceInquiry and AllowCashAdvance elements but are saved
	 * under EnableBalanceInquiry and EnableCashAdvance.
	 */
	private String balanceInquiryEnabled = "0";
	private String cashAdvanceEnabled = "0";
	/**
	 * Gift has Charge and Refund with Manual variants, plus Activate, Deactivate and AddValue,
	 * which have none.
	 */
	private String giftAllowed = "0";
	private String giftChargeAllowed = "0";
	private String giftChargeManualAllowed = "0";
	private String giftRefundAllowed = "0";
	private String giftRefundManualAllowed = "0";
	private String giftActivateAllowed = "0";
	private String giftDeactivateAllowed = "0";
	private String giftAddValueAllowed = "0";
	/**
	 * Check has only a top-level value and a Sale value, with no Manual or Return variant.
	 */
	private String checkAllowed = "0";
	private String checkSaleAllowed = "0";
	private String offlineModeAllowed = "0";
	/**
	 * Stays "4" rather than "0" when the document has no AccessLevel element or that element is
	 * empty.
	 */
	private String accessLevel = "4";

	/**
	 * Both halo texts start as a formatted zero, so a document without SaleHalo or ReturnHalo
	 * still stores an amount string rather than null.
	 */
	public UserPermissionsParser(Context context) {
		this.context = context;
		saleHaloText = PosUtils.formatAmount2(0);
		returnHaloText = PosUtils.formatAmount2(0);
	}

	/**
	 * Text outside every listed element, such as whitespace between tags, matches no flag and is
	 * dropped. The branches are tested in a fixed order and the first set flag wins. Each call
	 * replaces the field's value with all text read since the element started.
	 */
	public void characters(char[] ch, int start, int length) {
		// An exception while copying the buffer is printed and swallowed, so parsing goes on and
		// the field keeps its earlier value for that chunk.
		try {
			// Worked case: chunks "1" then "0" for one element set the field to "1" after the
			// first call and to "10" after the second, so the last call leaves the complete text.
			elementText.append(ch, start, length);
			// The parameters are replaced with the whole buffer, so every branch below can use the
			// same new String(ch, start, length) form.
			ch = elementText.toString().toCharArray();
			start = 0;
			length = ch.length;
			if (inSaleHalo) {
				// Halo text is saved as read, including any surrounding whitespace, and replaces
				// the formatted zero default.
				saleHaloText = new String(ch, start, length);
			}

			else if (inReturnHalo) {
				returnHaloText = new String(ch, start, length);
			}

			else if (inAllowReports) {
				// An empty element such as <AllowReports/> produces no characters call, so its
				// field keeps the "0" default.
				reportsAllowed = new String(ch, start, length);
			}

			else if (inAllowLogs) {
				logsAllowed = new String(ch, start, length);
			}

			else if (inAllowMaintenance) {
				maintenanceAllowed = new String(ch, start, length);
			}

			else if (inAllowCash) {
				cashAllowed = new String(ch, start, length);
			}

			else if (inAllowCashSale) {
				cashSaleAllowed = new String(ch, start, length);
			}

			else if (inAllowCashReturn) {
				cashReturnAllowed = new String(ch, start, length);
			}

			else if (inAllowCredit) {
				creditAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditSale) {
				creditSaleAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditSaleManual) {
				// Manual variants are separate elements and fields, so a Manual value is stored
				// independently of its non-manual counterpart.
				creditSaleManualAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditAuthOnly) {
				creditAuthOnlyAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditAuthOnlyManual) {
				creditAuthOnlyManualAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditForce) {
				creditForceAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditForceManual) {
				creditForceManualAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditReturn) {
				creditReturnAllowed = new String(ch, start, length);
			}

			else if (inAllowCreditReturnManual) {
				creditReturnManualAllowed = new String(ch, start, length);
			}

			else if (inAllowDebit) {
				debitAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitSale) {
				debitSaleAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitSaleManual) {
				debitSaleManualAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitAuthOnly) {
				debitAuthOnlyAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitAuthOnlyManual) {
				debitAuthOnlyManualAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitForce) {
				debitForceAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitForceManual) {
				debitForceManualAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitReturn) {
				debitReturnAllowed = new String(ch, start, length);
			}

			else if (inAllowDebitReturnManual) {
				debitReturnManualAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtCash) {
				// The EBT branches come after all debit branches; the order matters only when two
				// flags are raised at the same time.
				ebtCashAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtCashSale) {
				ebtCashSaleAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtCashSaleManual) {
				ebtCashSaleManualAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtCashReturn) {
				ebtCashReturnAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtCashReturnManual) {
				ebtCashReturnManualAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtFoodStamp) {
				ebtFoodStampAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtFoodStampSale) {
				ebtFoodStampSaleAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtFoodStampSaleManual) {
				ebtFoodStampSaleManualAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtFoodStampReturn) {
				ebtFoodStampReturnAllowed = new String(ch, start, length);
			}

			else if (inAllowEbtFoodStampReturnManual) {
				ebtFoodStampReturnManualAllowed = new String(ch, start, length);
			}

			else if (inAllowGift) {
				// Gift branches come after the EBT ones and before check, offline mode and the
				// last three values.
				giftAllowed = new String(ch, start, length);
			}

			else if (inAllowGiftCharge) {
				giftChargeAllowed = new String(ch, start, length);
			}

			else if (inAllowGiftChargeManual) {
				giftChargeManualAllowed = new String(ch, start, length);
			}

			else if (inAllowGiftRefund) {
				giftRefundAllowed = new String(ch, start, length);
			}

			else if (inAllowGiftRefundManual) {
				giftRefundManualAllowed = new String(ch, start, length);
			}

			else if (inAllowGiftActivate) {
				giftActivateAllowed = new String(ch, start, length);
			}

			else if (inAllowGiftDeactivate) {
				giftDeactivateAllowed = new String(ch, start, length);
			}

			else if (inAllowGiftAddValue) {
				giftAddValueAllowed = new String(ch, start, length);
			}

			else if (inAllowCheck) {
				checkAllowed = new String(ch, start, length);
			}

			else if (inAllowCheckSale) {
				checkSaleAllowed = new String(ch, start, length);
			}

			else if (inAllowOfflineMode) {
				// Offline mode text lands in offlineModeAllowed and is saved as
				// RegisterAllowOfflineMode.
				offlineModeAllowed = new String(ch, start, length);
			}

			else if (inAccessLevel) {
				// AccessLevel is tested after all payment flags, and its text replaces the "4"
				// default.
				accessLevel = new String(ch, start, length);
			}

			else if (inAllowBalanceInquiry) {
				// The last two branches fill the values that endDocument writes under the Enable
				// keys instead of Register keys.
				balanceInquiryEnabled = new String(ch, start, length);
			}

			else if (inAllowCashAdvance) {
				cashAdvanceEnabled = new String(ch, start, length);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every key unconditionally, so a key whose element was absent is overwritten with the
	 * field's default rather than left as it was.
	 */
	public void endDocument() {
		// The keys spell HALO in capitals, while the elements are named SaleHalo and ReturnHalo.
		Session.setSetting(context, "SaleHALO", saleHaloText);
		Session.setSetting(context, "ReturnHALO", returnHaloText);
		// Permission keys are Register plus the element name, e.g. AllowReports is saved as
		// RegisterAllowReports, so renaming either side must be done on both.
		RegisterSettings.putSetting(context,
				"RegisterAllowReports", reportsAllowed);
		RegisterSettings
				.putSetting(context, "RegisterAllowLogs", logsAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowMaintenance", maintenanceAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCash", cashAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCashSale", cashSaleAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCashReturn", cashReturnAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCredit", creditAllowed);
		// Within each card type, every Sale, AuthOnly, Force and Return key is followed by its
		// Manual key, in the same order as the fields.
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditSale", creditSaleAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditSaleManual",
				creditSaleManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditAuthOnly",
				creditAuthOnlyAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditAuthOnlyManual",
				creditAuthOnlyManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditForce", creditForceAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditForceManual",
				creditForceManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditReturn", creditReturnAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCreditReturnManual",
				creditReturnManualAllowed);
		// Debit keys mirror the credit keys, with Debit in place of Credit.
		RegisterSettings.putSetting(context,
				"RegisterAllowDebit", debitAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitSale", debitSaleAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitSaleManual",
				debitSaleManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitAuthOnly", debitAuthOnlyAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitAuthOnlyManual",
				debitAuthOnlyManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitForce", debitForceAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitForceManual",
				debitForceManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitReturn", debitReturnAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowDebitReturnManual",
				debitReturnManualAllowed);
		// EBT keys keep the element's mixed case, e.g. the AllowEbtCashSale element is saved as
		// RegisterAllowEbtCashSale.
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtCash", ebtCashAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtCashSale", ebtCashSaleAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtCashSaleManual",
				ebtCashSaleManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtCashReturn", ebtCashReturnAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtCashReturnManual",
				ebtCashReturnManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtFoodStamp", ebtFoodStampAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtFoodStampSale",
				ebtFoodStampSaleAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtFoodStampSaleManual",
				ebtFoodStampSaleManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtFoodStampReturn",
				ebtFoodStampReturnAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowEbtFoodStampReturnManual",
				ebtFoodStampReturnManualAllowed);
		// The gift keys end with Activate, Deactivate and AddValue, which have no Manual key.
		RegisterSettings.putSetting(context,
				"RegisterAllowGift", giftAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowGiftCharge", giftChargeAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowGiftChargeManual",
				giftChargeManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowGiftRefund", giftRefundAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowGiftRefundManual",
				giftRefundManualAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowGiftActivate", giftActivateAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowGiftDeactivate", giftDeactivateAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowGiftAddValue", giftAddValueAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCheck", checkAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowCheckSale", checkSaleAllowed);
		RegisterSettings.putSetting(context,
				"RegisterAllowOfflineMode", offlineModeAllowed);
		// The access level is stored as raw text, and is "4" when the document gave none.
		RegisterSettings.putSetting(context,
				"RegisterAccessLevel", accessLevel);
		// These two keys drop the Register prefix and use Enable in place of Allow, so they don't
		// match their element names.
		RegisterSettings.putSetting(context,
				"EnableCashAdvance", cashAdvanceEnabled);
		RegisterSettings.putSetting(context,
				"EnableBalanceInquiry", balanceInquiryEnabled);
	}

	/**
	 * Only lowers the flag: characters has already stored the value, and the buffer is kept until
	 * the next start tag clears it.
	 */
	public void endElement(String uri, String localName, String qName) {

		// Closing UserPermissions saves nothing, because settings are written only in endDocument.
		// An element name not in this list changes no flag.
		if (localName.equals("UserPermissions"))
			inUserPermissions = false;
		else if (localName.equals("SaleHalo"))
			inSaleHalo = false;
		else if (localName.equals("ReturnHalo"))
			inReturnHalo = false;
		else if (localName.equals("AllowReports"))
			inAllowReports = false;
		else if (localName.equals("AllowLogs"))
			inAllowLogs = false;
		else if (localName.equals("AllowMaintenance"))
			inAllowMaintenance = false;
		else if (localName.equals("AllowCash"))
			inAllowCash = false;
		else if (localName.equals("AllowCashSale"))
			inAllowCashSale = false;
		else if (localName.equals("AllowCashReturn"))
			inAllowCashReturn = false;
		else if (localName.equals("AllowCredit"))
			inAllowCredit = false;
		else if (localName.equals("AllowCreditSale"))
			inAllowCreditSale = false;
		else if (localName.equals("AllowCreditSaleManual"))
			inAllowCreditSaleManual = false;
		else if (localName.equals("AllowCreditAuthOnly"))
			inAllowCreditAuthOnly = false;
		else if (localName.equals("AllowCreditAuthOnlyManual"))
			inAllowCreditAuthOnlyManual = false;
		else if (localName.equals("AllowCreditForce"))
			inAllowCreditForce = false;
		else if (localName.equals("AllowCreditForceManual"))
			inAllowCreditForceManual = false;
		else if (localName.equals("AllowCreditReturn"))
			inAllowCreditReturn = false;
		else if (localName.equals("AllowCreditReturnManual"))
			inAllowCreditReturnManual = false;
		else if (localName.equals("AllowDebit"))
			inAllowDebit = false;
		else if (localName.equals("AllowDebitSale"))
			inAllowDebitSale = false;
		else if (localName.equals("AllowDebitSaleManual"))
			inAllowDebitSaleManual = false;
		else if (localName.equals("AllowDebitAuthOnly"))
			inAllowDebitAuthOnly = false;
		else if (localName.equals("AllowDebitAuthOnlyManual"))
			inAllowDebitAuthOnlyManual = false;
		else if (localName.equals("AllowDebitForce"))
			inAllowDebitForce = false;
		else if (localName.equals("AllowDebitForceManual"))
			inAllowDebitForceManual = false;
		else if (localName.equals("AllowDebitReturn"))
			inAllowDebitReturn = false;
		else if (localName.equals("AllowDebitReturnManual"))
			inAllowDebitReturnManual = false;
		else if (localName.equals("AllowEbtCash"))
			inAllowEbtCash = false;
		else if (localName.equals("AllowEbtCashSale"))
			inAllowEbtCashSale = false;
		else if (localName.equals("AllowEbtCashSaleManual"))
			inAllowEbtCashSaleManual = false;
		else if (localName.equals("AllowEbtCashReturn"))
			inAllowEbtCashReturn = false;
		else if (localName.equals("AllowEbtCashReturnManual"))
			inAllowEbtCashReturnManual = false;
		else if (localName.equals("AllowEbtFoodStamp"))
			inAllowEbtFoodStamp = false;
		else if (localName.equals("AllowEbtFoodStampSale"))
			inAllowEbtFoodStampSale = false;
		else if (localName.equals("AllowEbtFoodStampSaleManual"))
			inAllowEbtFoodStampSaleManual = false;
		else if (localName.equals("AllowEbtFoodStampReturn"))
			inAllowEbtFoodStampReturn = false;
		else if (localName.equals("AllowEbtFoodStampReturnManual"))
			inAllowEbtFoodStampReturnManual = false;
		else if (localName.equals("AllowGift"))
			inAllowGift = false;
		else if (localName.equals("AllowGiftCharge"))
			inAllowGiftCharge = false;
		else if (localName.equals("AllowGiftChargeManual"))
			inAllowGiftChargeManual = false;
		else if (localName.equals("AllowGiftRefund"))
			inAllowGiftRefund = false;
		else if (localName.equals("AllowGiftRefundManual"))
			inAllowGiftRefundManual = false;
		else if (localName.equals("AllowGiftActivate"))
			inAllowGiftActivate = false;
		else if (localName.equals("AllowGiftDeactivate"))
			inAllowGiftDeactivate = false;
		else if (localName.equals("AllowGiftAddValue"))
			inAllowGiftAddValue = false;
		else if (localName.equals("AllowCheck"))
			inAllowCheck = false;
		else if (localName.equals("AllowCheckSale"))
			inAllowCheckSale = false;
		else if (localName.equals("AllowOfflineMode"))
			inAllowOfflineMode = false;
		else if (localName.equals("AccessLevel"))
			inAccessLevel = false;
		else if (localName.equals("AllowBalanceInquiry"))
			inAllowBalanceInquiry = false;
		else if (localName.equals("AllowCashAdvance"))
			inAllowCashAdvance = false;
	}

	/**
	 * Resets nothing, so a second document parsed with the same instance starts from the previous
	 * document's values instead of the declared defaults.
	 */
	public void startDocument() {
	}

	/**
	 * Called for every element, tracked or not, including the UserPermissions container.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Clearing on every start tag keeps one element's text out of the next. For example, after
		// <AllowCash>1</AllowCash> the buffer holds "1" until <AllowCashSale> empties it.
		elementText.setLength(0);

		// Matching uses localName, which SAX leaves empty when namespace processing is off; then
		// no flag is raised and every field keeps its default.
		if (localName.equals("UserPermissions"))
			inUserPermissions = true;
		else if (localName.equals("SaleHalo"))
			inSaleHalo = true;
		else if (localName.equals("ReturnHalo"))
			inReturnHalo = true;
		else if (localName.equals("AllowReports"))
			inAllowReports = true;
		else if (localName.equals("AllowLogs"))
			inAllowLogs = true;
		else if (localName.equals("AllowMaintenance"))
			inAllowMaintenance = true;
		else if (localName.equals("AllowCash"))
			inAllowCash = true;
		else if (localName.equals("AllowCashSale"))
			inAllowCashSale = true;
		else if (localName.equals("AllowCashReturn"))
			inAllowCashReturn = true;
		else if (localName.equals("AllowCredit"))
			inAllowCredit = true;
		else if (localName.equals("AllowCreditSale"))
			inAllowCreditSale = true;
		else if (localName.equals("AllowCreditSaleManual"))
			inAllowCreditSaleManual = true;
		else if (localName.equals("AllowCreditAuthOnly"))
			inAllowCreditAuthOnly = true;
		else if (localName.equals("AllowCreditAuthOnlyManual"))
			inAllowCreditAuthOnlyManual = true;
		else if (localName.equals("AllowCreditForce"))
			inAllowCreditForce = true;
		else if (localName.equals("AllowCreditForceManual"))
			inAllowCreditForceManual = true;
		else if (localName.equals("AllowCreditReturn"))
			inAllowCreditReturn = true;
		else if (localName.equals("AllowCreditReturnManual"))
			inAllowCreditReturnManual = true;
		else if (localName.equals("AllowDebit"))
			inAllowDebit = true;
		else if (localName.equals("AllowDebitSale"))
			inAllowDebitSale = true;
		else if (localName.equals("AllowDebitSaleManual"))
			inAllowDebitSaleManual = true;
		else if (localName.equals("AllowDebitAuthOnly"))
			inAllowDebitAuthOnly = true;
		else if (localName.equals("AllowDebitAuthOnlyManual"))
			inAllowDebitAuthOnlyManual = true;
		else if (localName.equals("AllowDebitForce"))
			inAllowDebitForce = true;
		else if (localName.equals("AllowDebitForceManual"))
			inAllowDebitForceManual = true;
		else if (localName.equals("AllowDebitReturn"))
			inAllowDebitReturn = true;
		else if (localName.equals("AllowDebitReturnManual"))
			inAllowDebitReturnManual = true;
		else if (localName.equals("AllowEbtCash"))
			inAllowEbtCash = true;
		else if (localName.equals("AllowEbtCashSale"))
			inAllowEbtCashSale = true;
		else if (localName.equals("AllowEbtCashSaleManual"))
			inAllowEbtCashSaleManual = true;
		else if (localName.equals("AllowEbtCashReturn"))
			inAllowEbtCashReturn = true;
		else if (localName.equals("AllowEbtCashReturnManual"))
			inAllowEbtCashReturnManual = true;
		else if (localName.equals("AllowEbtFoodStamp"))
			inAllowEbtFoodStamp = true;
		else if (localName.equals("AllowEbtFoodStampSale"))
			inAllowEbtFoodStampSale = true;
		else if (localName.equals("AllowEbtFoodStampSaleManual"))
			inAllowEbtFoodStampSaleManual = true;
		else if (localName.equals("AllowEbtFoodStampReturn"))
			inAllowEbtFoodStampReturn = true;
		else if (localName.equals("AllowEbtFoodStampReturnManual"))
			inAllowEbtFoodStampReturnManual = true;
		else if (localName.equals("AllowGift"))
			inAllowGift = true;
		else if (localName.equals("AllowGiftCharge"))
			inAllowGiftCharge = true;
		else if (localName.equals("AllowGiftChargeManual"))
			inAllowGiftChargeManual = true;
		else if (localName.equals("AllowGiftRefund"))
			inAllowGiftRefund = true;
		else if (localName.equals("AllowGiftRefundManual"))
			inAllowGiftRefundManual = true;
		else if (localName.equals("AllowGiftActivate"))
			inAllowGiftActivate = true;
		else if (localName.equals("AllowGiftDeactivate"))
			inAllowGiftDeactivate = true;
		else if (localName.equals("AllowGiftAddValue"))
			inAllowGiftAddValue = true;
		else if (localName.equals("AllowCheck"))
			inAllowCheck = true;
		else if (localName.equals("AllowCheckSale"))
			inAllowCheckSale = true;
		else if (localName.equals("AllowOfflineMode"))
			inAllowOfflineMode = true;
		else if (localName.equals("AccessLevel"))
			inAccessLevel = true;
		else if (localName.equals("AllowBalanceInquiry"))
			inAllowBalanceInquiry = true;
		else if (localName.equals("AllowCashAdvance"))
			inAllowCashAdvance = true;
	}

}
