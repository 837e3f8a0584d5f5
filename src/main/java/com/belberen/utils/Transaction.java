package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import com.belberen.cashregister.R;
import com.crash.reporting.ErrorReporter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import android.text.Html;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.MiuraDevice;
import com.belberen.deviceutils.PeripheralDevice;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.graphics.Point;
import android.os.Environment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Collections;
import java.util.Dictionary;

/**
 * Encapsulates a payment request and response. Serializes the request to the
 * gateway's XML format and populates itself from the gateway's response.
 *
 * Holds one payment and builds its receipt lines, detail rows and XML fragments. Most methods call
 * equals or isEmpty on responseCode, transactionType, authCode and similar strings, so those
 * fields must not be null.
 */
public class Transaction implements Comparable {

    public static String transactionClassName = "TransactionClass";

    static final int CREDIT = 4;
    static final int DEBIT = 6;
    static final int GIFT = 7;
    static final int OTHER = 8;
    private static final int CASH = 2;
    private static final int CHECK = 3;

    public static String TAG = "TransactionClass";
    private String accountNumber;
    private String cardHolderName;
    private String entryModeCode;
    private String expirationDate;
    private String invoiceNumber;
    private long transactionTime;
    private String customerId;
    private String clerkId;
    private String orderNumber;
    private String purchaseOrderNumber;
    private String notes;
    private int status;
    private String authorizationId;
    private long amount;
    private String referenceNumber;
    private String serverId;
    private String tableNumber;
    private boolean voided;
    private String customerName;
    private String customerEmail;
    private String processorReferenceNumber;
    private String authorizationCode;
    private String billingAddress;
    private int retryCount;
    private String billingZip;
    private String responseMessage;
    private int signatureType;
    private long taxAmount;
    private long discountAmount;
    private int languageCode;
    private String customerPhone;
    private String receiptEmail;
    private long surchargeAmount;
    private long feeAmount;
    private String applicationId;
    private String applicationLabel;
    private String cryptogram;
    private String verificationResults;
    private String statusInformation;
    private String issuerData;
    private String batchNumber;
    private String operatorId;
    private String stationId;
    private int itemCount;
    private long balanceAmount;
    private ArrayList<TaxLine> items;
    private String extraInfo;
    private String cardToken;
    private long subtotal;
    private long adjustedAmount;
    private boolean offline;
    private String signatureData;
    private long approvedAmount;
    private long requestedAmount;
    private long convenienceFee;
    private long shippingAmount;
    private long dutyAmount;
    private boolean settled;
    private long freightAmount;
    private int tenderType;
    private String checkNumber;
    private long tipAmount;
    private long gratuityAmount;
    private String routingNumber;
    private String avsZipCode;
    private String checkAccountNumber;
    private String transactionId;
    private String transactionType;
    private String originalTransactionId;
    private String authorizationSource;
    private String posEntryMode;
    private String terminalId;
    private long batchTime;
    private String currencyCode;
    private String approvalCode;
    private long settlementTime;
    private char avsCode;
    private String customerCode;
    private int receiptCount;
    private boolean taxExempt;
    private String employeeId;
    private String cardLabel;
    private long cashBack;
    private String maskedPan;
    private String trackData;
    private String deviceName;
    private String keySerialNumber;
    private byte cardFlags;
    private String rawResponse;
    private char cvvCode;
    private String locationText;
    private String bCode;
    private final String label = "";
    private int modeNone = 0;
    private int modeBasic = 1;
    private int modeStandard = 2;
    private int modeFull = 3;
    private int entryMode = 0;
    private boolean receiptPrinted = false;
    private Context appContext;
    private String identification = "";
    private String shiftId = "";
    private String version = "";
    private String posDevId = "";
    private String longitude = "";
    private String cvvData = "";
    private String originalApprovalCode = "";
    private String inquiryType = "";
    private String transactionRef = "";
    private String purchaseCode = "";
    private String encryptedTrack = "";
    private boolean statusFlag;
    private long settlementAmount;
    private boolean emvFinished;
    private boolean complete;
    private int direction;

    /**
     * reset() sets the field defaults that the receipt methods rely on.
     */
    public Transaction(Context context) {
        this.appContext = context;
        this.reset();
    }

    /**
     * Builds a copy through copyFrom but keeps the given context rather than the source
     * transaction's context.
     */
    public Transaction(Context context, Transaction transaction) {
        this.appContext = context;
        this.copyFrom(transaction);
    }

    /**
     * Several codes share one text, e.g. 'Y', 'D' and 'M' all map to Address_and_zip_match.
     * Unlisted codes return an empty string rather than null.
     */
    public static String getCharLabel(Context context, char code) {
        Resources resources = context.getResources();
        switch (code) {
            case 'S': {
                return resources.getString(R.string.AVS_not_supported_at_this_time);
            }
            case 'U': {
                return resources.getString(R.string.Unable_to_perform_address_verification);
            }
            case 'R': {
                return resources.getString(R.string.Issuers_authorization_system_is_unavailable);
            }
            case 'I': {
                return resources.getString(R.string.Address_not_verified);
            }
            case 'G': {
                return resources.getString(R.string.Address_not_verified_for_international_transaction);
            }
            case 'C': {
                return resources.getString(R.string.Address_and_zip_code_not_verified_due_to_incompatible_formats);
            }
            case 'N': {
                return resources.getString(R.string.Neither_zip_nor_address_matches);
            }
            case 'Z': {
                return resources.getString(R.string.Zip_matches_Address_does_not);
            }
            case 'B': {
                return resources.getString(R.string.Zip_matches_Address_does_not);
            }
            case 'A': {
                return resources.getString(R.string.Address_matches_Zip_does_not);
            }
            case 'W': {
                return resources.getString(R.string.Not_applicable);
            }
            case 'X': {
                return resources.getString(R.string.Not_applicable);
            }
            case 'Y': {
                return resources.getString(R.string.Address_and_zip_match);
            }
            case 'D': {
                return resources.getString(R.string.Address_and_zip_match);
            }
            case 'M': {
                return resources.getString(R.string.Address_and_zip_match);
            }
        }
        return "";
    }

    /**
     * Index 0 to 3 selects which code table is used, because the same letter means different
     * things per table. For example, 'S' reads "Address and zip match" in getOperatorLabel but
     * "AVS not supported" in getCharLabel. Any other index returns "".
     */
    public static String getIndexedCharLabel(Context context, int index, char code) {
        if (index == 0) {
            return Transaction.getCharLabel(context, code);
        }
        if (index == 1) {
            return Transaction.getAvsResponseText(context, code);
        }
        if (index == 2) {
            return Transaction.getOperatorLabel(context, code);
        }
        if (index == 3) {
            return Transaction.getCvvResponseText(context, code);
        }
        return "";
    }

    /**
     * The table index comes from the card name via PosUtils.getCardIndex, so the same code is
     * described according to the card brand.
     */
    public static String formatField(Context context, String cardName, char code) {
        return Transaction.getIndexedCharLabel(context, PosUtils.getCardBrandIndex(cardName), code);
    }

    /**
     * Prints the centered merchant or customer copy label followed by three blank lines.
     */
    private void printCopy(int width, boolean merchantCopy) {
        Resources resources = this.appContext.getResources();
        String text = merchantCopy ? PosUtils.centerText(resources.getString(R.string.Merchant_Copy), width) : PosUtils.centerText(resources.getString(R.string.Customer_Copy), width);
        PosUtils.printLine(this.appContext, text + "\n\n\n");
    }

    private void addHeaderLines(Vector<String> vector) {
        // Each of the five header lines is added only when its setting is non-empty, so blank
        // lines leave no gap. The spacers and the bCode row are always added after them.
        if (Session.getSetting(this.appContext, "HeaderLine1").length() > 0) {
            vector.addElement(PosUtils.htmlCenteredRow(Session.getSetting(this.appContext, "HeaderLine1")));
        }
        if (Session.getSetting(this.appContext, "HeaderLine2").length() > 0) {
            vector.addElement(PosUtils.htmlCenteredRow(Session.getSetting(this.appContext, "HeaderLine2")));
        }
        if (Session.getSetting(this.appContext, "HeaderLine3").length() > 0) {
            vector.addElement(PosUtils.htmlCenteredRow(Session.getSetting(this.appContext, "HeaderLine3")));
        }
        if (Session.getSetting(this.appContext, "HeaderLine4").length() > 0) {
            vector.addElement(PosUtils.htmlCenteredRow(Session.getSetting(this.appContext, "HeaderLine4")));
        }
        if (Session.getSetting(this.appContext, "HeaderLine5").length() > 0) {
            vector.addElement(PosUtils.htmlCenteredRow(Session.getSetting(this.appContext, "HeaderLine5")));
        }
        vector.addElement(PosUtils.htmlSpacer());
        vector.addElement(PosUtils.htmlCenteredRow(this.bCode));
        vector.addElement(PosUtils.htmlSpacer());
        vector.addElement(PosUtils.htmlSpacer());
        // printSection runs after the header block and the spacers, so its rows sit between the
        // bCode row and the device name row.
        printSection(vector, 0, true);
        // The label is the DeviceName setting and the value is this transaction's deviceName
        // field.
        vector.addElement(PosUtils.htmlRow(Session.getSetting(this.appContext, "DeviceName"), this.deviceName));
    }

    /**
     * The match is by prefix, so a longer AID that starts with a listed value also matches. The
     * aid must be non-null.
     */
    public static boolean isProcessorAid(String aid) {
        return aid.startsWith("A0000000033010") || aid.startsWith("A0000000038010") || aid.startsWith("A0000000042203") || aid.startsWith("A0000000043060") || aid.startsWith("A0000000046000") || aid.startsWith("A0000000050002") || aid.startsWith("A000000098") || aid.startsWith("A0000000980840") || aid.startsWith("A0000000980848") || aid.startsWith("A0000001211010") || aid.startsWith("A0000001410001") || aid.startsWith("A0000001524010") || aid.startsWith("A0000001544442") || aid.startsWith("A000000333010101") || aid.startsWith("A0000006200620") || aid.startsWith("D5780000021010") || aid.startsWith("D7560000010101") || aid.startsWith("D7560000010101");
    }

    /**
     * Parses "key=value&key=value" settings text into a table with upper-case keys. It never
     * throws; on bad input it returns whatever pairs were read before the failure.
     */
    private Hashtable<String, String> parseKeyValues(String text) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        try {
            String[] pairs = text.split("&");
            for (int index = 0; index < pairs.length; ++index) {
                // Only the text between the first and second "=" is kept, so "A=b=c" stores "b". A
                // pair with no "=" throws on pair[1], and that stops the loop. Empty or null text
                // therefore yields an empty table.
                String[] pair = pairs[index].split("=");
                // Keys are upper-cased but values keep their case. Callers must look up upper-case
                // keys, which is why they call toUpperCase on the literal names. A repeated key
                // keeps its last value.
                hashtable.put(pair[0].toUpperCase(), pair[1]);
            }
        }
        catch (Exception e) {
            // a malformed pair stops parsing; the pairs read so far are kept
        }
        return hashtable;
    }

    private String findRetailerId(String text) {
        Hashtable<String, String> hashtable = this.parseKeyValues(text);
        Enumeration<String> enumeration = hashtable.keys();
        // The group values 2, 3, 5, 6 and 8 come from Constants.mapStatusCode. Only group 2
        // searches by card name; the others read one fixed key each.
        int tenderGroup = Constants.mapStatusCode(this.tenderType);
        if (tenderGroup == 2) {
            String cardTypeName;
            try {
                cardTypeName = PosUtils.getCardTypeName(this.appContext, this.cardLabel, this.tenderType);
            }
            catch (Exception e) {
                ErrorReporter.report(e);
                // If the card type name cannot be built, the error is reported and "Private" is
                // used, so the lookup still runs. It then matches only keys whose prefix "private"
                // contains.
                cardTypeName = "Private";
            }
            // Hashtable enumeration order is unspecified. If several prefixes match the card type
            // name, which one is returned is not fixed.
            while (enumeration.hasMoreElements()) {
                String key = enumeration.nextElement();
                String value = hashtable.get(key);
                if (!key.matches("(?i).*RETAILERID")) continue;
                // Keys are stored upper-case by parseKeyValues, so indexOf finds the suffix. For
                // example, "MASTERCARDRETAILERID" gives the prefix "MASTERCARD", which matches any
                // card type name containing "mastercard" in any case. A bare "RETAILERID" key
                // gives an empty prefix, which matches every card name.
                String prefix = key.substring(0, key.indexOf("RETAILERID"));
                if (!cardTypeName.toLowerCase().contains(prefix.toLowerCase())) continue;
                return value;
            }
        } else if (tenderGroup == 6) {
            if (hashtable.containsKey("DEBITRETAILERID".toUpperCase())) {
                return hashtable.get("DEBITRETAILERID".toUpperCase());
            }
        } else if (tenderGroup == 8) {
            if (hashtable.containsKey("EBTFOODSTAMPRETAILERID".toUpperCase())) {
                return hashtable.get("EBTFOODSTAMPRETAILERID".toUpperCase());
            }
        } else if (tenderGroup == 5) {
            if (hashtable.containsKey("CASHRETAILERID".toUpperCase())) {
                return hashtable.get("CASHRETAILERID".toUpperCase());
            }
        } else if (tenderGroup == 3 && hashtable.containsKey("ACHRETAILERID".toUpperCase())) {
            return hashtable.get("ACHRETAILERID".toUpperCase());
        }
        // Every tender group falls through to here when its own key is missing, and so does any
        // group not listed above. So VISARETAILERID acts as the general default, and null means
        // not even that key is present.
        if (hashtable.containsKey("VISARETAILERID".toUpperCase())) {
            return hashtable.get("VISARETAILERID".toUpperCase());
        }
        return null;
    }

    /**
     * Returns "" for any code not listed, including 'D' and 'M', which getCharLabel does describe.
     */
    public static String getAvsResponseText(Context context, char code) {
        switch (code) {
            case 'A': {
                return context.getString(R.string.Address_matches_Zip_does_not);
            }
            case 'S': {
                return context.getString(R.string.AVS_not_supported_at_this_time);
            }
            case 'Z': {
                return context.getString(R.string.Zip_matches_Address_does_not);
            }
            case 'Y': {
                return context.getString(R.string.Exact_all_digits_match_5_digit_zip);
            }
            case 'X': {
                return context.getString(R.string.Exact_all_digits_match_9_digit_zip);
            }
            case 'W': {
                return context.getString(R.string.For_US_addresses_zip_code_matches_address_does_not);
            }
            case 'U': {
                return context.getString(R.string.No_data_from_issuer);
            }
            case 'R': {
                return context.getString(R.string.Retry_system_unable_to_process);
            }
            case 'N': {
                return context.getString(R.string.Neither_zip_nor_address_matches);
            }
        }
        return "";
    }

    private String getSwipeFeeLabel() {
        String label = "";
        if (this.extraInfo != null) {
            label = PosUtils.substringBetween(this.extraInfo, "<SwipeFeeLabel>", "</SwipeFeeLabel>");
        }
        if (label.isEmpty()) {
            return Session.getSetting(this.appContext, "SwipeFeeLabel");
        }
        return label;
    }

    public static String getOperatorLabel(Context context, char code) {
        switch (code) {
            case 'Y': {
                return context.getString(R.string.Yes_address_and_zip_are_correct);
            }
            case 'U': {
                return context.getString(R.string.The_necessary_information_is_not_available);
            }
            case 'N': {
                return context.getString(R.string.Neither_zip_nor_address_matches);
            }
            case 'S': {
                return context.getString(R.string.Address_and_zip_match);
            }
            case 'R': {
                return context.getString(R.string.System_unavailable_retry);
            }
            case 'Z': {
                return context.getString(R.string.Zip_code_only_is_correct);
            }
            case 'A': {
                return context.getString(R.string.Address_only_is_correct);
            }
        }
        return "";
    }

    public static boolean isSupportedAid(Context context, String aid) {
        // The checks run in order and the first matching configuration decides. Processor 24 uses
        // the isProcessorAid list. Processor 27 with Evertec-only accepts just two prefixes. RBM
        // and processors 22, 7 and 20 accept nothing, and any other setup accepts every AID.
        if (AppConfig.isProcessor24(context)) {
            if (Transaction.isProcessorAid(aid)) return true;
            return false;
        }
        if (AppConfig.isProcessor27(context) && AppConfig.isEvertecOnly(context)) {
            if (aid.startsWith("A0000000980840")) return true;
            if (aid.startsWith("A0000000042203")) return true;
            return false;
        }
        if (AppConfig.isRbm(context)) return false;
        if (AppConfig.isProcessor22(context)) return false;
        if (AppConfig.isProcessor7(context)) return false;
        if (AppConfig.isProcessor20(context)) return false;
        return true;
    }

    public static String getCvvResponseText(Context context, char code) {
        switch (code) {
            case 'A': {
                return context.getString(R.string.Address_and_zip_match);
            }
            case 'S': {
                return context.getString(R.string.AVS_not_supported_at_this_time);
            }
            case 'Z': {
                return context.getString(R.string.Five_digit_zip_matches_Address_does_not);
            }
            case 'Y': {
                return context.getString(R.string.Address_only_is_correct);
            }
            case 'X': {
                return context.getString(R.string.Address_and_9_digit_zip_match);
            }
            case 'W': {
                return context.getString(R.string.No_data_from_issuer);
            }
            case 'U': {
                return context.getString(R.string.Retry_system_unable_to_process);
            }
            case 'T': {
                return context.getString(R.string.Nine_digit_zip_matches_Address_does_not);
            }
            case 'R': {
                return context.getString(R.string.Not_used_by_Discover);
            }
            case 'N': {
                return context.getString(R.string.Neither_zip_nor_address_matches);
            }
        }
        return "";
    }

    /**
     * Appends receipt rows for one transaction in a fixed order: status banner, references, entry
     * mode, card, approval, response, type, AVS, CVV, then the amounts or the extended fields.
     */
    private void addTransactionLines(Vector<String> vector, int width, boolean extended) {
        Resources resources = this.appContext.getResources();
        if (!AppConfig.isEvertec(this.appContext) && this.responseMessage != null) {
            // DUPLICATE is tested before DECLINE, so a message containing both gets only the
            // duplicate banner. The banner is skipped entirely on Evertec builds or when there is
            // no response message.
            if (this.responseMessage.contains("DUPLICATE")) {
                vector.add(PosUtils.centerText(resources.getString(R.string.DECLINED_DUP_APP_STARS), width) + "\n");
            } else if (this.responseMessage.contains("DECLINE")) {
                vector.add(PosUtils.centerText(resources.getString(R.string.DECLINED_STARS), width) + "\n");
            } else if (this.responseMessage.contains("PARTIAL")) {
                vector.add(PosUtils.centerText(resources.getString(R.string.PARTIAL_APPROVAL_STARS), width) + "\n");
            }
        }
        // processorReferenceNumber, entryModeCode, batchNumber and transactionType are
        // dereferenced here without null checks. They must hold at least an empty string before
        // this is called.
        if (!this.processorReferenceNumber.equals("")) {
            vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Processor_Reference_Number_Colon), this.processorReferenceNumber, width));
        }
        vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Trans_Id_Colon), this.transactionId, width));
        if (AppConfig.isEvertec(this.appContext) && this.batchNumber.length() != 0) {
            vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Batch_Number_Colon), this.batchNumber, width));
        }
        vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Entry_Mode_Colon), PosUtils.getEntryModeName(this.appContext, this.entryMode, this.entryModeCode.equals("1")), width));
        vector.addElement(PosUtils.formatColumns(PosUtils.getCardTypeName(this.appContext, this.cardLabel, this.tenderType), getMaskedAccountNumber(), width));
        if (this.approvalCode != null && !this.approvalCode.isEmpty()) {
            vector.add(PosUtils.formatColumns(resources.getString(R.string.Aprv_Code_Colon), getAprvCode(), width));
        }
        if (this.responseMessage != null && this.responseMessage.length() > 0) {
            vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Response_Colon), this.responseMessage, width));
        }
        String transactionTypeName = getTransactionTypeName();
        // The text is cut at the first "/" only when the type name equals the localized
        // Cash_Advance string, so "X/Y" prints as "X". A slash at position 0 is left in place.
        if (transactionTypeName.equals(this.appContext.getString(R.string.Cash_Advance))) {
            int indexOf = transactionTypeName.indexOf("/");
            if (indexOf > 0) {
                transactionTypeName = transactionTypeName.substring(0, indexOf);
            }
        }
        // Cash advance and balance inquiry keep the plain type name. Every other type is prefixed
        // by tender type, e.g. tender 6 gives "Debit " plus the type name.
        if (!isCashAdvance() && !isBalanceInquiry()) {
            if (this.tenderType == 7) {
                transactionTypeName = "EBT Cash " + transactionTypeName;
            }
            if (this.tenderType == 8) {
                transactionTypeName = "EBT Food Stamp " + transactionTypeName;
            }
            if (this.tenderType == 6) {
                transactionTypeName = "Debit " + transactionTypeName;
            }
            if (this.tenderType == 4) {
                transactionTypeName = "Credit " + transactionTypeName;
            }
            if (this.tenderType == 5) {
                transactionTypeName = "Gift " + transactionTypeName;
            }
        }
        vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Transaction_Type_Colon), transactionTypeName, width));
        // AVS rows appear only when billing info exists and the AVS response is non-zero. The
        // address and zip rows are then each added only if present.
        if (hasBillingInfo() && getAvsResponse() != 0) {
            vector.add(PosUtils.formatColumns(resources.getString(R.string.AVS_Response_Colon), "" + getFormattedTipNumber(this.appContext), width));
            if (hasAddress()) {
                vector.add(PosUtils.formatColumns(resources.getString(R.string.AVS_Addr_Colon), this.getAvsAddress(), width));
            }
            if (hasZip()) {
                vector.add(PosUtils.formatColumns(resources.getString(R.string.AVS_Zip_Colon), this.getAuthResponse(), width));
            }
        }
        // The CVV row needs both a valid response flag and a non-zero card entry type.
        if (hasValidResponseFlag() && getCardEntryType() != 0) {
            vector.add(PosUtils.formatColumns(resources.getString(R.string.CVV_Response_Colon), "" + getCvvResponseDescription(this.appContext), width));
        }
        // The non-extended layout prints tip, cash back and total. The extended layout skips them
        // and appends addExtraFields instead.
        if (!extended) {
            if (this.tipAmount > 0) {
                vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Tip_Amount_Colon), AppConfig.getCurrencySymbol(this.appContext) + PosUtils.formatAmount(this.tipAmount), width));
            }
            if (this.cashBack > 0) {
                vector.addElement(PosUtils.formatColumns(resources.getString(R.string.CashBack_Amount_Colon), AppConfig.getCurrencySymbol(this.appContext) + PosUtils.formatAmount(this.cashBack), width));
            }
            // Total rules: Reversal and Void show getAmount() in parentheses. Sale, Charge and
            // cash advance show adjustedAmount without parentheses. Return and Refund show
            // adjustedAmount in parentheses. Any other type shows amount in parentheses.
            // BalanceInquiry prints no total.
            if (this.transactionType.equals("Reversal") || this.transactionType.equals("Void")) {
                vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Total_Colon), "(" + AppConfig.getCurrencySymbol(this.appContext) + PosUtils.formatAmount(getAmount()) + ")", width));
            } else if (!this.transactionType.equals("BalanceInquiry")) {
                // transactionTypeName is reused here to hold the total text. The type name has
                // already been added above, so overwriting it affects nothing else.
                transactionTypeName = !this.transactionType.equals("Sale") && !this.transactionType.equals("Charge") && !this.isCashAdvance() ? new StringBuilder().append("(").append(AppConfig.getCurrencySymbol(this.appContext)).append(!this.transactionType.equals("Return") && !this.transactionType.equals("Refund") ? PosUtils.formatAmount(this.amount) : PosUtils.formatAmount(this.adjustedAmount)).append(")").toString() : AppConfig.getCurrencySymbol(this.appContext) + PosUtils.formatAmount(this.adjustedAmount);
                vector.addElement(PosUtils.formatColumns(resources.getString(R.string.Total_Colon), transactionTypeName, width));
            }
            vector.addElement("\n");
        }
        if (extended) {
            this.addExtraFields(vector, width, false);
        }
        // This checks "DECLINED" rather than the "DECLINE" used for the banner. A message
        // containing only "DECLINE" gets the banner but not this trailing gap.
        if (this.responseMessage != null && (this.responseMessage.contains("DUPLICATE") || this.responseMessage.contains("DECLINED"))) {
            vector.add("\n\n");
        }
    }

    /**
     * Describes a CVV match code. Codes other than S, P, M, U and N return "".
     */
    public static String getCvvMatchText(Context context, char code) {
        switch (code) {
            case 'S': {
                return context.getString(R.string.CVV2_should_be_on_Card);
            }
            case 'P': {
                return context.getString(R.string.Not_Processed);
            }
            case 'M': {
                return context.getString(R.string.Match);
            }
            case 'U': {
                return context.getString(R.string.Issuer_not_certified_for_CVV_Processing);
            }
            case 'N': {
                return context.getString(R.string.No_Match);
            }
        }
        return "";
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * The merchant number row is added only when findRetailerId finds a key, either a
     * tender-specific one or the VISARETAILERID default.
     */
    public void addRetailerLines(Context context, Vector<String> vector, int width, boolean extended) {
        String retailerId = findRetailerId(Session.getSetting(context, "MerchantProcessorInfo"));
        if (retailerId != null) {
            addReceiptField(vector, context.getString(R.string.MERCHANT_Number_Colon), retailerId, width, extended);
        }
        // Looked up with the upper-case key because parseKeyValues upper-cases all keys. A missing
        // or empty terminal id adds no row.
        Hashtable<String, String> deviceInfo = parseKeyValues(Session.getSetting(context, "DeviceProcessorInfo"));
        if (deviceInfo.containsKey("TerminalId".toUpperCase())) {
            String deviceTerminalId = deviceInfo.get("TerminalId".toUpperCase());
            if (deviceTerminalId != null && !deviceTerminalId.equals("")) {
                addReceiptField(vector, context.getString(R.string.Terminal_Id_Colon), deviceTerminalId, width, extended);
            }
        }
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void addMerchantLines(Context context, Vector<String> vector, int width, boolean extended) {
        String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
        String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
        Hashtable<String, String> merchantValues = parseKeyValues(merchantInfo);
        Hashtable<String, String> deviceValues = parseKeyValues(deviceInfo);
        // MerchantId and TerminalId come from two different settings blobs. Each row is added only
        // when its value is non-empty.
        if (merchantValues.containsKey("MerchantId".toUpperCase())) {
            String value = merchantValues.get("MerchantId".toUpperCase());
            if (value != null && !value.equals("")) {
                addReceiptField(vector, context.getString(R.string.Merchant_Id_Colon), value, width, extended);
            }
        }
        if (deviceValues.containsKey("TerminalId".toUpperCase())) {
            String value = deviceValues.get("TerminalId".toUpperCase());
            if (value != null && !value.equals("")) {
                addReceiptField(vector, context.getString(R.string.Terminal_Id_Colon), value, width, extended);
            }
        }
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getEntryModeCode() {
        return entryModeCode;
    }

    public void setProcessorReferenceNumber(String processorReferenceNumber) {
        this.processorReferenceNumber = processorReferenceNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getInvoiceNumber() {
        return customerId;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public long getTransactionTime() {
        return transactionTime;
    }

    public void setBillingZip(String billingZip) {
        this.billingZip = billingZip;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getClerkId() {
        return clerkId;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setRoutingNumber(String routingNumber) {
        this.routingNumber = routingNumber;
    }

    public String getNotes() {
        return notes;
    }

    public void setAvsZipCode(String avsZipCode) {
        this.avsZipCode = avsZipCode;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setCheckAccountNumber(String checkAccountNumber) {
        this.checkAccountNumber = checkAccountNumber;
    }

    public long getAmount() {
        return amount;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReferenceNumber() {
        return billingZip;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setOriginalTransactionId(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setAuthorizationSource(String authorizationSource) {
        this.authorizationSource = authorizationSource;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public boolean isVoided() {
        return voided;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public String getProcessorReferenceNumber() {
        return processorReferenceNumber;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

	public String getSecondaryValue() {
		return billingAddress;
	}

	public void setTerminalFlag(String authMethod) {
		this.cryptogram = authMethod;
	}

	public int getStatusCode() {
		return this.retryCount;
	}

	public void setCardHolder(String cardHolder) {
		this.verificationResults = cardHolder;
	}

	public String getBankInfo() {
		return billingZip;
	}

	public void setCardIssuer(String cardIssuer) {
		this.statusInformation = cardIssuer;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setDateTime(String dateTime) {
		this.batchNumber = dateTime;
	}

	public String getResponseCode() {
		return cardToken;
	}

	public void setDateString(String checkRef2) {
		this.operatorId = checkRef2;
	}

	public String getAgreementText(int width) {

		String text;
		Resources res = appContext.getResources();
		text = res.getString(R.string.Issuer_Agreement);
		if (this.voided) {
			text = res.getString(R.string.Issuer_Agreement_Pin);
		}
		return PosUtils.wrapText(text, width, true);
	}

	public String getFormattedTipNumber(Context context) {
		return formatField(context, cardLabel, this.getAvsResponse());
	}

	public void reset() {
		currencyCode = "";
		approvalCode = "";
		posEntryMode = "1.5.0.27";
		settlementTime = 0L;
		avsCode = '\0';
		customerCode = "";
		receiptCount = modeStandard;
		taxExempt = true;
		employeeId = "0";
		cardLabel = "";
		cashBack = 0L;
		maskedPan = "";
		trackData = "";
		deviceName = "";
		keySerialNumber = "";
		cardFlags = 51;
		rawResponse = "";
		cvvCode = '\0';
		locationText = "02";
		bCode = "";
		accountNumber = "";
		cardHolderName = "";
		entryModeCode = "";
		expirationDate = "";
		batchTime = 0L;
		signatureType = 0;
		taxAmount = 0L;
		status = 0;
		invoiceNumber = "";
		transactionTime = 0L;
		terminalId = "";
		customerId = "";
		clerkId = "";
		orderNumber = "";
		purchaseOrderNumber = "";
		notes = "";
		authorizationId = "";
		amount = 0L;
		referenceNumber = "";
		serverId = "";
		tableNumber = "";
		voided = false;
		customerName = "";
		billingAddress = "";
		retryCount = 1;
		billingZip = "";
		responseMessage = "No Response From Server";
		cardToken = "FE4";
		subtotal = 0L;
		adjustedAmount = 0L;
		signatureData = "";
		approvedAmount = 0L;
		requestedAmount = 0L;
		convenienceFee = 0L;
		shippingAmount = 0L;
		dutyAmount = 0L;
		settled = false;
		freightAmount = 0L;
		tenderType = 0;
		checkNumber = "";
		tipAmount = 0L;
		gratuityAmount = 0L;
		routingNumber = "";
		avsZipCode = "";
		checkAccountNumber = "";
		transactionId = "";
		transactionType = "";
		originalTransactionId = "2.6";
		authorizationSource = "";
		languageCode = 0;
		customerPhone = "";
		statusInformation = "";
		issuerData = "";
		verificationResults = "";
		applicationId = "";
		applicationLabel = "";
		cryptogram = "";
		batchNumber = "";
		operatorId = "";
		stationId = "";
		items = new ArrayList<TaxLine>();
		extraInfo = "";
		balanceAmount = 0L;
		surchargeAmount = -1L;
		discountAmount = -1L;
		feeAmount = -1L;
		receiptEmail = "UNKNOWN";
		customerEmail = "";
		processorReferenceNumber = "";
		authorizationCode = "";
	}

	public void setAttributeType(byte attributeType2) {
		this.cardFlags = attributeType2;
	}

	public void setEntryCode(char entryCode) {

		this.avsCode = entryCode;
	}

	/**
	 * Populates the response fields from the gateway's XML response.
	 */
	public void parseFromXml(Context context, String s) {
		customerId = PosUtils.substringBetween(s, "<InvoiceNumber>", "</InvoiceNumber>").trim();
		if (customerId.length() == 0) {
			customerId = PosUtils.substringBetween(s, "<M>", "</M>").trim();
		}

		approvalCode = PosUtils.substringBetween(s, "<AF>", "</AF>").trim();

		responseMessage = PosUtils.substringBetween(s, "<AD>", "</AD>").trim();
		cardToken = PosUtils.substringBetween(s, "<AC>", "</AC>").trim();
		String avsText = PosUtils.substringBetween(s, "<AE>", "</AE>").trim();
		cardHolderName = PosUtils.substringBetween(s, "<DE>", "</DE>").trim();
		customerEmail = PosUtils.substringBetween(s, "<DX>", "</DX>").trim();
		processorReferenceNumber = PosUtils.substringBetween(s, "<DQ>", "</DQ>").trim();
		authorizationCode = PosUtils.substringBetween(s, "<AY>", "</AY>").trim();
		if (authorizationCode.equals("107") && responseMessage.equals("REFERRAL")) {
			responseMessage = "CALL ISSUER";
		}

		if (avsText.length() > 0) {
			setEntryCode(avsText.charAt(0));
		}
		String entryText = PosUtils.substringBetween(s, "<AV>", "</AV>").trim();
		if (entryText.length() > 0) {
			cvvCode = entryText.charAt(0);
		}
		billingZip = PosUtils.substringBetween(s, "<BI>", "</BI>").trim();
		if (getRetryCount() == 1 && (!routingNumber.equals("") || !avsZipCode.equals(""))
				&& (cardToken.equals("000") || cardToken.equals("094")
						|| cardToken.equals("010") || cardToken.equals("FFE"))
				&& PosUtils.parseIntOrZero(PosUtils.substringBetween(s, "<BX>", "</BX>").trim()) > 0) {
			try {
				cardLabel = PosUtils.substringBetween(s, "<BX>", "</BX>").trim();
				cardLabel = PosUtils.padString(cardLabel, '0', 2, false);
			} catch (Exception e) {
				cardLabel = "00";
				ErrorReporter.report(e);
			}
		}
		if (cardLabel == null || cardLabel.isEmpty()) {
			cardLabel = "00";
		}

		settlementTime = PosUtils.parseAmountToCents(PosUtils.substringBetween(s, "<BZ>", "</BZ>").trim());

		batchNumber = PosUtils.substringBetween(s, "<DH>", "</DH>").trim();
		if (AppConfig.isEvertec(appContext)) {
			batchNumber = PosUtils.substringBetween(s, "<DV>", "</DV>").trim();
		}
		operatorId = PosUtils.substringBetween(s, "<DI>", "</DI>").trim();
		stationId = PosUtils.substringBetween(s, "<DJ>", "</DJ>").trim();
		stationId = String.valueOf(Html.fromHtml(stationId));

		if (!isCardPayment() && cardToken.equals("000")) {
			settlementTime = transactionTime;
		}

		adjustedAmount = settlementTime;
	}

	public void addMerchantAndTerminalIds2(Context context, Vector<String> lines, int bold,
			boolean receipt) {
		String mpi = Session.getSetting(context, "MerchantProcessorInfo");
		String dpi = Session.getSetting(context, "DeviceProcessorInfo");

		String mKey = "MerchantId".toUpperCase();
		String tKey = "TerminalId".toUpperCase();
		Hashtable<String, String> mpiDict = parseKeyValues(mpi);
		Hashtable<String, String> dpiDict = parseKeyValues(dpi);
		if (mpiDict.containsKey(mKey)) {
			String mid = mpiDict.get(mKey);
			if (mid != null && !mid.equals("")) {
				addReceiptField(lines, context.getString(R.string.Merchant_Id_Colon), mid, bold,
						receipt);
			}

		}
		if (dpiDict.containsKey(tKey)) {
			String tid = dpiDict.get(tKey);
			if (tid != null && !tid.equals("")) {
				addReceiptField(lines, context.getString(R.string.TERMINAL_Colon), tid, bold, receipt);
			}
		}
	}

	public void copyFrom(Transaction txn) {
		currencyCode = txn.currencyCode;
		approvalCode = txn.approvalCode;
		settlementTime = txn.settlementTime;
		avsCode = txn.avsCode;
		customerCode = txn.customerCode;
		taxExempt = txn.taxExempt;
		employeeId = txn.employeeId;
		cardLabel = txn.cardLabel;
		cashBack = txn.cashBack;
		maskedPan = txn.maskedPan;
		trackData = txn.trackData;
		deviceName = txn.deviceName;
		keySerialNumber = txn.keySerialNumber;
		cardFlags = txn.cardFlags;
		rawResponse = txn.rawResponse;
		cvvCode = txn.cvvCode;
		locationText = txn.locationText;
		bCode = txn.bCode;
		expirationDate = txn.expirationDate;
		invoiceNumber = txn.invoiceNumber;
		transactionTime = txn.transactionTime;
		customerId = txn.customerId;
		clerkId = txn.clerkId;
		orderNumber = txn.orderNumber;
		purchaseOrderNumber = txn.purchaseOrderNumber;
		notes = txn.notes;
		authorizationId = txn.authorizationId;
		amount = txn.amount;
		referenceNumber = txn.referenceNumber;
		serverId = txn.serverId;
		tableNumber = txn.tableNumber;
		customerName = txn.customerName;
		billingAddress = txn.billingAddress;
		retryCount = txn.retryCount;
		billingZip = txn.billingZip;
		responseMessage = txn.responseMessage;
		cardToken = txn.cardToken;
		subtotal = txn.subtotal;
		adjustedAmount = txn.adjustedAmount;
		signatureData = txn.signatureData;
		approvedAmount = txn.approvedAmount;
		requestedAmount = txn.requestedAmount;
		convenienceFee = txn.convenienceFee;
		shippingAmount = txn.shippingAmount;
		dutyAmount = txn.dutyAmount;
		settled = txn.settled;
		freightAmount = txn.freightAmount;
		tenderType = txn.tenderType;
		checkNumber = txn.checkNumber;
		tipAmount = txn.tipAmount;
		gratuityAmount = txn.gratuityAmount;
		routingNumber = txn.routingNumber;
		avsZipCode = txn.avsZipCode;
		checkAccountNumber = txn.checkAccountNumber;
		transactionId = txn.transactionId;
		transactionType = txn.transactionType;
		originalTransactionId = txn.originalTransactionId;
		authorizationSource = txn.authorizationSource;
		languageCode = txn.languageCode;
		customerPhone = txn.customerPhone;
		terminalId = txn.terminalId;
		accountNumber = txn.accountNumber;
		cardHolderName = txn.cardHolderName;
		entryModeCode = txn.entryModeCode;
		receiptCount = txn.receiptCount;
		entryMode = txn.entryMode;
		batchTime = txn.batchTime;
		signatureType = txn.signatureType;
		taxAmount = txn.taxAmount;
		balanceAmount = txn.balanceAmount;
		extraInfo = txn.extraInfo;
		surchargeAmount = txn.surchargeAmount;
		feeAmount = txn.feeAmount;
		discountAmount = txn.discountAmount;
		receiptEmail = txn.receiptEmail;
		status = txn.status;
		voided = txn.voided;
		statusInformation = txn.statusInformation;
		issuerData = txn.issuerData;
		verificationResults = txn.verificationResults;
		applicationId = txn.applicationId;
		applicationLabel = txn.applicationLabel;
		cryptogram = txn.cryptogram;
		batchNumber = txn.batchNumber;
		operatorId = txn.operatorId;
		stationId = txn.stationId;
		items = txn.items;
		customerEmail = txn.customerEmail;
		processorReferenceNumber = txn.processorReferenceNumber;
		authorizationCode = txn.authorizationCode;
		receiptPrinted = txn.receiptPrinted;
		itemCount = txn.itemCount;
		version = txn.version;
		posDevId = txn.posDevId;
		longitude = txn.longitude;
		cvvData = txn.cvvData;
		originalApprovalCode = txn.originalApprovalCode;
		inquiryType = txn.inquiryType;
		transactionRef = txn.transactionRef;
		offline = txn.offline;
		identification = txn.identification;
		shiftId = txn.shiftId;
		purchaseCode = txn.purchaseCode;
		encryptedTrack = txn.encryptedTrack;
		statusFlag = txn.statusFlag;
		settlementAmount = txn.settlementAmount;
		emvFinished = txn.emvFinished;
		complete = txn.complete;
		direction = txn.direction;
	}

	public void setItems(String rawItems) {
		String[] itemList = rawItems.split("\u0002");
		items = new ArrayList<TaxLine>();

		if (!rawItems.isEmpty()) {
			for (String item : itemList) {
				TaxLine tl = new TaxLine(item);
				items.add(tl);
			}
		}
	}

	/**
	 * Append the transaction data in XML format to the supplied buffer.
	 * 
	 * @param buffer
	 *            The StringBuffer to which the XML will be appended.
	 */
	public void appendXml(StringBuffer buffer) {
		buffer.append("<AB>");

		buffer.append("<CA>").append(posEntryMode).append("</CA>");

		buffer.append("<Offline>").append(status).append("</Offline>");

		if (isOtherTender() || (!AppConfig.isEvertec(appContext) && tenderType != 4)) {
			buffer.append("<0>").append(CardCodes.getPeriodCode(tenderType)).append("</0>");
			buffer.append("<1>").append(CardCodes.getShortPeriodCode(tenderType)).append("</1>");
			buffer.append("<2>").append(CardCodes.getFullPeriodCode(tenderType)).append("</2>");
		}

		PeripheralDevice swiper = DeviceManager.getSwiperPeripheral();
		if (swiper != null) {
			buffer.append("<DO>").append(swiper.getChannelCount()).append("</DO>");
		}

		if (customerName.length() > 0) {
			buffer.append("<AP>").append(customerName).append("</AP>");
		}

		if (checkNumber.length() > 0) {
			buffer.append("<BC>").append(checkNumber).append("</BC>");
		}

		if (notes.length() > 0) {
			buffer.append("<BB>").append(notes).append("</BB>");
		}

		String licenseKey = Session.getSetting(appContext, "LicenseKey");

		buffer.append("<EH>").append(licenseKey).append("</EH>");
		buffer.append("<EI>").append(AppConfig.manufacturer).append("</EI>");
		buffer.append("<EJ>").append(AppConfig.model).append("</EJ>");
		buffer.append("<EK>").append(AppConfig.getDeviceId(appContext)).append("</EK>");

		if (transactionId.length() > 0) {
			buffer.append("<A>").append(transactionId).append("</A>");
		}
		if (bCode.length() > 0) {
			buffer.append("<B>").append(bCode).append("</B>");
		}
		buffer.append("<BY>").append(Constants.mapStatusCode(this.tenderType)).append("</BY>");

		if (transactionType.length() > 0) {
			buffer.append("<C>").append(transactionType).append("</C>");
		}
		if (inquiryType.length() > 0) {
			buffer.append("<IF>").append(inquiryType).append("</IF>");
		}
		if (customerCode.length() > 0) {
			buffer.append("<F>").append(customerCode).append("</F>");
		}
		if (routingNumber.length() > 0) {
			buffer.append("<D>").append(routingNumber).append("</D>");
		}
		if (avsZipCode.length() > 0) {
			buffer.append("<AJ>").append(avsZipCode).append("</AJ>");
		}
		if (swiper != null) {
			buffer.append("<EL>").append(swiper.getSerialNumber()).append("</EL>");
			buffer.append("<EM>").append(swiper.getFirmwareVersion()).append("</EM>");
			buffer.append("<CF>").append(swiper.getProductName()).append("</CF>");
		} else {
			buffer.append("<EL>").append(applicationId).append("</EL>");
			buffer.append("<EM>").append(applicationLabel).append("</EM>");
			buffer.append("<CF>").append(cryptogram).append("</CF>");
		}

		if (languageCode != 0) {
			buffer.append("<CD>").append(languageCode).append("</CD>");
			buffer.append("<CE>").append(customerPhone).append("</CE>");
			if (!verificationResults.equals("") && !verificationResults.equals(" ") && !statusInformation.equals("")
					&& !statusInformation.equals(" ")) {
				buffer.append("<CG>").append("0").append("</CG>");
				buffer.append("<CH>").append(verificationResults).append("</CH>");
				buffer.append("<CI>").append(statusInformation).append("</CI>");
				buffer.append("<EG>").append(issuerData).append("</EG>");
			} else if (swiper != null) {
				buffer.append("<CG>").append("0").append("</CG>");
				buffer.append("<CH>").append(swiper.getDeviceInfo()).append("</CH>");
				buffer.append("<CI>").append(swiper.getDeviceId()).append("</CI>");
				buffer.append("<EG>").append(swiper.getVersion()).append("</EG>");
			}
		}

		if (!"Void".equals(transactionType) && !"Reversal".equals(transactionType))
			buffer.append("<AI>").append(taxExempt ? "1" : "0").append("</AI>");

		if (expirationDate.length() > 0) {
			buffer.append("<G>").append(expirationDate).append("</G>");
		}

		if (invoiceNumber.length() > 0) {
			buffer.append("<E>").append(invoiceNumber).append("</E>");
		}
		if (currencyCode.length() > 0) {
			buffer.append("<H>").append(currencyCode).append("</H>");
		}
		if (authorizationSource.length() > 0) {
			buffer.append("<I>").append(authorizationSource).append("</I>");
		}
		buffer.append("<NR>");
		{
			buffer.append("<NM>").append(PosUtils.formatAmount(batchTime)).append("</NM>");
			buffer.append("<NN>").append(String.valueOf(signatureType)).append("</NN>");
			buffer.append("<NS>").append(PosUtils.formatAmount(taxAmount)).append("</NS>");

			if (trackData.length() > 0 || signatureData.length() > 0) {
				String vEmpty = "";
				String first = vEmpty;
				String second = first;

				if (invoiceNumber.length() > 0) {
					// at most two space-separated parts are sent
					String[] authResponseParts = invoiceNumber.split(" ");
					int length = authResponseParts.length;

					switch (length) {
					case 1:
						first = authResponseParts[0];
						break;
					case 2:
						first = authResponseParts[0];
						second = authResponseParts[1];
						break;
					default:
						break;
					}
					if (first.length() > 0) {
						buffer.append("<MA>").append(first).append("</MA>");
					}
					if (second.length() > 0) {
						buffer.append("<MB>").append(second).append("</MB>");
					}
				}

				if (currencyCode.length() > 0) {
					buffer.append("<MD>").append(currencyCode).append("</MD>");
				}
				if (authorizationSource.length() > 0) {
					buffer.append("<MH>").append(authorizationSource).append("</MH>");
				}

				if (trackData.length() > 0) {
					buffer.append("<ME>").append(trackData).append("</ME>");
				}
				if (signatureData.length() > 0) {
					buffer.append("<MF>").append(signatureData).append("</MF>");
				}
			}
		}
		buffer.append("</NR>");

		if (rawResponse.length() > 0) {
			buffer.append("<AT>").append(cardFlags).append("</AT>");
			buffer.append("<AU>").append(rawResponse).append("</AU>");
		}
		else if(cardFlags != 51){
			buffer.append("<AT>").append(cardFlags).append("</AT>");
		}

		if (subtotal > 0) {
			buffer.append("<T>").append(PosUtils.formatAmount(subtotal)).append("</T>");
		}
		if (cashBack > 0) {
			buffer.append("<AQ>").append(PosUtils.formatAmount(cashBack)).append("</AQ>");
		}

		if (settled == false) {
			buffer.append("<U>").append(PosUtils.formatAmount(shippingAmount)).append("</U>");
			if (AppConfig.isRbm(appContext)) {
				buffer.append("<CJ>").append(PosUtils.formatAmount(dutyAmount))
						.append("</CJ>");
			}

			if (items != null && !items.isEmpty()) {
				buffer.append(getItemsXml());
			}

		} else {
			buffer.append("<U>").append(PosUtils.formatAmount2(0)).append("</U>");
			if (AppConfig.isRbm(appContext)) {
				buffer.append("<CJ>").append(PosUtils.formatAmount2(0)).append("</CJ>");
			}
			if (items != null && !items.isEmpty()) {
				buffer.append(getItemsXml());
			}
		}
		buffer.append("<V>").append(PosUtils.formatAmount(approvedAmount)).append("</V>");
		if (tipAmount > 0) {
			buffer.append("<W>").append(PosUtils.formatAmount(tipAmount)).append("</W>");
		}

		if (transactionTime > 0) {
			buffer.append("<Z>").append(PosUtils.formatAmount(transactionTime)).append("</Z>");
		}
		if (requestedAmount > 0) {
			buffer.append("<CK>").append(PosUtils.formatAmount(requestedAmount)).append("</CK>");
		}

		if (locationText.length() > 0) {
			buffer.append("<AR>").append(locationText).append("</AR>");
		}

		if (accountNumber.length() > 0) {
			if (!transactionType.equals("Return") || !AppConfig.isRbm(appContext))
				buffer.append("<DE>").append(accountNumber).append("</DE>");
		}

		if (entryModeCode.length() > 0) {
			buffer.append("<DF>").append(entryModeCode).append("</DF>");
		}

		if (originalTransactionId.length() > 0) {
			buffer.append("<AS>").append(originalTransactionId).append("</AS>");
		}

		if (referenceNumber.length() > 0) {
			buffer.append("<AK>").append(referenceNumber).append("</AK>");
		}

		if (authorizationId.length() > 0) {
			buffer.append("<AG>").append(authorizationId).append("</AG>");
		}
		if (amount > 0) {
			buffer.append("<AH>").append(PosUtils.formatAmount(amount)).append("</AH>");
		}

		if (serverId.length() > 0) {
			buffer.append("<AL>").append(serverId).append("</AL>");
		}

		if (billingZip.length() > 0) {
			buffer.append("<CB>").append(billingZip).append("</CB>");
		}

		if (tableNumber.length() > 0) {
			buffer.append("<AN>").append(tableNumber).append("</AN>");
		}

		if (clerkId.length() > 0) {
			buffer.append("<AO>").append(clerkId).append("</AO>");
		}

		buffer.append("<BA>").append(employeeId).append("</BA>");
		buffer.append("<DD>").append(entryMode).append("</DD>");
		buffer.append("<AW>").append(retryCount).append("</AW>");

		if (retryCount == 2) {
			buffer.append("<AX>").append(billingAddress).append("</AX>");
			buffer.append("<BJ>").append(settled ? "1" : "0").append("</BJ>");
		}

		if (keySerialNumber.length() > 0) {
			buffer.append("<J>").append(keySerialNumber).append("</J>");
		}

		if (deviceName.length() > 0) {
			buffer.append("<K>").append(deviceName).append("</K>");
		}

		if (AppConfig.isRbm(appContext) && (customerId == null || customerId.length() == 0)) {
			// fall back to an invoice number built from the current time (HHmmss)
			Calendar cal = Calendar.getInstance();
			customerId = String.format("%02d%02d%02d", cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		}
		buffer.append("<M>").append(customerId).append("</M>");

		if (purchaseOrderNumber.length() > 0) {
			buffer.append("<BU>").append(purchaseOrderNumber).append("</BU>");
		}
		if (orderNumber.length() > 0) {
			buffer.append("<BV>").append(orderNumber).append("</BV>");
		}
		if (checkAccountNumber.length() > 0) {
			buffer.append("<CC>").append(checkAccountNumber).append("</CC>");
		}
		if (maskedPan.length() > 0) {
			buffer.append("<BS>").append(maskedPan).append("</BS>");
		}

		if (itemCount > 0 && (isInquiry() || needsErrorPosition())) {
			buffer.append("<EP>").append(Integer.toString(itemCount)).append("</EP>");
		}

		buffer.append("<EN>").append(3).append("</EN>");

		if (DeviceManager.getSwiperPeripheral() instanceof MiuraDevice) {
			buffer.append("<EO>")
					.append(((MiuraDevice) DeviceManager.getSwiperPeripheral()).getRkiProfile())
					.append("</EO>");
		}
	}

    public void setLineItems( ArrayList<TaxLine> lineItems ) {
        items = lineItems;
    }

    // HtmlRow
    public void addPaymentDetails(Vector<String> tokens, int i) {
        Resources r = appContext.getResources();
        tokens.addElement(PosUtils.htmlRow(r.getString(R.string.Payment) + " "
                        + i + ":",
                AppConfig.getCurrencySymbol(appContext)
                        + PosUtils.formatAmount(transactionTime)));
        if ( isCardPayment() ) {
            tokens.addElement(PosUtils.htmlRow(
                    r.getString(R.string.Entry_Mode_Colon),
                    PosUtils.getEntryModeName(appContext, entryMode,
                            entryModeCode.equals("1"))));

            // card type and masked card number
            tokens.addElement(PosUtils.htmlRow(
                    PosUtils.getCardTypeName(appContext, cardLabel, tenderType),
                    getMaskedAccountNumber()));
        } else if ( isCheck() ) {
            tokens.addElement(PosUtils.htmlRow(
                    r.getString(R.string.Check_Number_Colon), maskedPan));
        } else if ( isCash() ) {
            tokens.addElement(PosUtils.htmlRow(
                    r.getString(R.string.Tender_Type_Colon),
                    r.getString(Constants.tenderTypeLabels[tenderType])));
        }
        if ( approvalCode != null && !approvalCode.isEmpty() ) {
            tokens.add(PosUtils.htmlRow(
                    r.getString(R.string.Aprv_Code_Colon), approvalCode));
        }
    }

    // FormatColumns
    public void addPaymentDetailsIndented(Vector<String> tokens, int width, int paymentCount) {
        Resources r = appContext.getResources();
        tokens.addElement(PosUtils.formatColumns(r.getString(R.string.Payment) + " " + paymentCount + ":",
                AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(transactionTime), width));
        if ( isCardPayment() ) {
            tokens.addElement(PosUtils.formatColumns(r.getString(R.string.Entry_Mode_Colon),
                    PosUtils.getEntryModeName(appContext, entryMode, entryModeCode.equals("1")), width));

            // card type and masked card number
            tokens.addElement(PosUtils.formatColumns(PosUtils.getCardTypeName(appContext, cardLabel, tenderType), getMaskedAccountNumber(), width));
        } else if ( isCheck() ) {
            tokens.addElement(PosUtils.formatColumns(r.getString(R.string.Check_Number_Colon), maskedPan, width));
        } else if ( isCash() ) {
            tokens.addElement(PosUtils.formatColumns(r.getString(R.string.Tender_Type_Colon),
                    r.getString(Constants.tenderTypeLabels[tenderType]), width));
        }
        if ( approvalCode != null && !approvalCode.isEmpty() ) {
            tokens.add(PosUtils.formatColumns(r.getString(R.string.Aprv_Code_Colon),
                    getAprvCode(), width));
        }
    }

    public void addReceiptLines(Vector<String> receiptLines, int lineLength, boolean html) {

        Resources r = appContext.getResources();

        if ( responseMessage != null ) {
            if ( responseMessage.contains("DUPLICATE") ) {
                receiptLines.add(PosUtils.centerText(r.getString(R.string.DECLINED_DUP_APP_STARS),
                        lineLength) + "\n");
            } else if ( responseMessage.contains("DECLINE") ) {
                receiptLines.add(PosUtils.centerText(r.getString(R.string.DECLINED_STARS), lineLength)
                        + "\n");
            } else if ( responseMessage.contains("PARTIAL") ) {
                receiptLines
                        .add(PosUtils.centerText(r.getString(R.string.PARTIAL_APPROVAL_STARS),
                                lineLength) + "\n");
            }
        }

        // Processor Reference Number
        if ( !processorReferenceNumber.equals("") ) {
            receiptLines
                    .addElement(PosUtils.formatColumns(
                            r.getString(R.string.Processor_Reference_Number_Colon),
                            processorReferenceNumber, lineLength));
        }

        // gateway transaction ID
        receiptLines.addElement(PosUtils.formatColumns(
                r.getString(R.string.Trans_Id_Colon), transactionId, lineLength));

        // Batch Number
        if (AppConfig.showBatchNumber(appContext)) {
            if (batchNumber.length() != 0) {
                receiptLines
                        .addElement(PosUtils.formatColumns(
                                r.getString(R.string.Batch_Number_Colon),
                                batchNumber, lineLength));
            }
        }

        // Check or Card
        if ( isCardPayment() ) {
            receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Entry_Mode_Colon),
                    PosUtils.getEntryModeName(appContext, entryMode,
                            entryModeCode.equals("1")), lineLength));
            // card type and masked card number
            receiptLines.addElement(PosUtils.formatColumns(
                    PosUtils.getCardTypeName(appContext, cardLabel, tenderType),
                    getMaskedAccountNumber(), lineLength));
        } else if ( isCheck() ) {
            receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Check_Number_Colon),
                    maskedPan, lineLength));
        } else if ( isCash() ) {
            receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Tender_Type_Colon),
                    r.getString(Constants.tenderTypeLabels[tenderType]), lineLength));
        }
        if ( approvalCode != null && !approvalCode.isEmpty() ) {
            receiptLines.add(PosUtils.formatColumns(r.getString(R.string.Aprv_Code_Colon),
                    getAprvCode(), lineLength));
        }

        if ( responseMessage != null && responseMessage.length() > 0 ) {
            receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Response_Colon),
                    responseMessage, lineLength));
        }

        if ( hasBillingInfo() ) {
            if ( getAvsResponse() != 0 ) {
                receiptLines.add(PosUtils.formatColumns(r.getString(R.string.AVS_Response_Colon),
                        "" + getFormattedTipNumber(appContext), lineLength));
                if ( hasAddress() ) {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.AVS_Addr_Colon),
                            getAvsAddress(), lineLength));
                }
                if ( hasZip() ) {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.AVS_Zip_Colon),
                            getAuthResponse(), lineLength));
                }
            }
        }

        if ( hasValidResponseFlag() ) {
            if ( getCardEntryType() != 0 ) {
                receiptLines.add(PosUtils.formatColumns(r.getString(R.string.CVV_Response_Colon),
                        "" + getCvvResponseDescription(appContext), lineLength));
            }
        }

        String trxnTypeStr = r.getString(Constants.tenderTypeLabels[tenderType]) + " " + getTransactionTypeName();
        receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Transaction_Type_Colon), trxnTypeStr, lineLength));

        receiptLines.addElement("\n");

        if ( responseMessage != null
                && (responseMessage.contains("DUPLICATE") || responseMessage.contains("DECLINED")) ) {
            receiptLines.add("\n\n");
        }

        if ( !html ) {
            addTotals(receiptLines, lineLength, html, false);
        } else {
            addExtraFields(receiptLines, lineLength, false);
        }
    }


    public void addTotals(Vector<String> receiptLines, int lineLength, boolean html, boolean doPrintExtra) {
        Resources r = appContext.getResources();

        String lineItem = null;
        if ( html ) {
            receiptLines.addElement(PosUtils.htmlRow(r.getString(R.string.Subtotal_Colon),
                    AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(approvedAmount)));
        } else {
            receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Subtotal_Colon),
                    AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(approvedAmount),
                    lineLength));
        }

        if ( items != null && !items.isEmpty() ) {
            for ( TaxLine tax : items ) {
                if ( html ) {
                    receiptLines.addElement(PosUtils.htmlRow(TaxLine.formatTaxLabel(tax.getTitle()),
                            AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(tax.getTaxAmount())));
                } else {
                    receiptLines.addElement(PosUtils.formatColumns(TaxLine.formatTaxLabel(tax.getTitle()),
                            AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(tax.getTaxAmount()),
                            lineLength));
                }
            }
        }

        if ( tipAmount > 0 ) {
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(r.getString(R.string.Tip_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(tipAmount)));
            } else {
                receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Tip_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(tipAmount),
                        lineLength));
            }
        }

        if ( cashBack > 0 ) {
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(r.getString(R.string.Cash_Back_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(cashBack)));
            } else {
                receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Cash_Back_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(cashBack),
                        lineLength));
            }
        }

        if ( requestedAmount > 0 ) {
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(
                        getSwipeFeeLabel(),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(requestedAmount)));
            } else {
                lineItem = PosUtils.formatColumns(getSwipeFeeLabel(),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(requestedAmount),
                        lineLength);
                receiptLines.add(lineItem);
            }
        }

        if ( isSale() && hasResponse() ) {
            receiptLines
                    .addElement(PosUtils.formatColumns(
                            r.getString(R.string.Total_Colon),
                            AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(transactionTime),
                            lineLength));
        } else if ( transactionType.equals("Reversal")
                || transactionType.equals("Void") ) {
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(r
                                .getString(R.string.Total_Colon), "("
                        + AppConfig.getCurrencySymbol(appContext)
                        + PosUtils.formatAmount(getSequence()) + ")"));
            } else {
                receiptLines
                        .addElement(PosUtils.formatColumns(
                                r.getString(R.string.Total_Colon),
                                "("
                                        + AppConfig.getCurrencySymbol(appContext)
                                        + PosUtils.formatAmount(getSequence())
                                        + ")", lineLength));
            }
        } else if ( !transactionType.equals("BalanceInquiry") ) {
            String totalString;

            if ( transactionType.equals("Sale") || transactionType.equals("Charge") ) {
                totalString = AppConfig.getCurrencySymbol(appContext)
                        + PosUtils.formatAmount(adjustedAmount);
            } else {
                totalString = "("
                        + AppConfig.getCurrencySymbol(appContext)
                        + (transactionType.equals("Return") || transactionType.equals("Refund") ? PosUtils
                        .formatAmount(adjustedAmount) : PosUtils
                        .formatAmount(amount)) + ")";
            }
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(
                        r.getString(R.string.Total_Colon), totalString));
            } else {
                receiptLines.addElement(PosUtils.formatColumns(
                        r.getString(R.string.Total_Colon), totalString,
                        lineLength));
            }
        }

        if ( html ) {
            receiptLines.addElement(PosUtils.htmlSpacer());
        } else {
            receiptLines.addElement("\n");
        }
        if ( doPrintExtra ) {
            addExtraFields(receiptLines, lineLength, html);
        }
    }


    public void addReceiptField(Vector<String> receiptLines, String label, String value, int lineLength, boolean html) {
        if ( html ) {
            receiptLines.addElement(("<tr>"
                    + ("<td>" + label + "</td><td align=right>" + value + "</td>")
                    + "</tr>"));
        } else {
            receiptLines.addElement(PosUtils.formatColumns(label, value, lineLength));
        }
    }

    public void printDeclinedCopies(boolean validPayment) {
        if ( !DeviceManager.isPrimaryReady() || isCancelled() || !hasResponse() || (isGiftCard() || isBalanceInquiry()) && !authorizationCode.contains("51") || Session.getIntSetting(appContext, "DeclinedCopiesIndex") == 0 ) {
            return;
        }

        Resources r = appContext.getResources();
        int copies = Session.getIntSetting(appContext, "DeclinedCopiesIndex") == 3 ? 2 : 1;
        int lineLength = DeviceManager.getPrimaryPeripheral().getBufferSize();

        for (; copies > 0; --copies) {

            Vector<String> receiptLines = new Vector();

            // Print Header Lines
            PosUtils.printMerchantLogo(appContext, 0);
            if ( Session.getSetting(appContext, "HeaderLine1").length() > 0 ) {
                receiptLines.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine1"),
                        lineLength) + "\n");
            }
            if ( Session.getSetting(appContext, "HeaderLine2").length() > 0 ) {
                receiptLines.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine2"),
                        lineLength) + "\n");
            }
            if ( Session.getSetting(appContext, "HeaderLine3").length() > 0 ) {
                receiptLines.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine3"),
                        lineLength) + "\n");
            }
            if ( Session.getSetting(appContext, "HeaderLine4").length() > 0 ) {
                receiptLines.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine4"),
                        lineLength) + "\n");
            }
            if ( Session.getSetting(appContext, "HeaderLine5").length() > 0 ) {
                receiptLines.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine5"),
                        lineLength) + "\n");
            }

            // Print gateway name
            receiptLines.addElement(PosUtils.centerText(bCode, lineLength));
            receiptLines.addElement("\n\n");
            if ( !isOtherTender() ) {
                printSection(receiptLines, lineLength, false);
            }

            // Device name
            receiptLines.add(PosUtils.formatColumns(Session.getSetting(appContext, "DeviceName"),
                    deviceName, lineLength));

            // Invoice number
            if ( customerId != null && !customerId.isEmpty() ) {
                receiptLines.add(PosUtils.formatColumns(r.getString(R.string.Order_Number_Colon),
                        customerId, lineLength));
            }

            // Customer Name
            if ( keySerialNumber != null && keySerialNumber.length() > 0 ) {
                Customer customer = Session.findRecord(appContext, keySerialNumber);
                if ( customer != null ) {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.Customer_Colon),
                            customer.getReferenceName(), lineLength));
                } else {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.Customer_Colon),
                            keySerialNumber, lineLength));
                }
            }

            receiptLines.addElement("\n");
            receiptLines.add(PosUtils.centerText(
                    r.getString(R.string.DECLINED_STARS), lineLength) + "\n");

            // Processor Reference Number
            if ( !processorReferenceNumber.equals("") ) {
                receiptLines
                        .addElement(PosUtils.formatColumns(
                                r.getString(R.string.Processor_Reference_Number_Colon),
                                processorReferenceNumber, lineLength));
            }

            // gateway transaction ID
            receiptLines.addElement(PosUtils.formatColumns(
                    r.getString(R.string.Trans_Id_Colon), transactionId,
                    lineLength));

            // Batch Number
            if (AppConfig.showBatchNumber(appContext)) {
                if (batchNumber.length() != 0) {
                    receiptLines
                            .addElement(PosUtils.formatColumns(
                                    r.getString(R.string.Batch_Number_Colon),
                                    batchNumber, lineLength));
                }
            }

            // Check or Card
            if ( isCardPayment() ) {
                receiptLines
                        .addElement(PosUtils.formatColumns(
                                r.getString(R.string.Entry_Mode_Colon),
                                PosUtils.getEntryModeName(appContext, entryMode,
                                        entryModeCode.equals("1")), lineLength));
                // card type and masked card number
                receiptLines.addElement(PosUtils.formatColumns(
                        PosUtils.getCardTypeName(appContext, cardLabel, tenderType),
                        getMaskedAccountNumber(), lineLength));
            } else if ( isCheck() ) {
                receiptLines.addElement(PosUtils.formatColumns(
                        r.getString(R.string.Check_Number_Colon), maskedPan,
                        lineLength));
            } else if ( isCash() ) {
                receiptLines.addElement(PosUtils.formatColumns(
                        r.getString(R.string.Tender_Type_Colon),
                        r.getString(Constants.tenderTypeLabels[tenderType]),
                        lineLength));
            }

            if ( responseMessage != null && responseMessage.length() > 0 ) {
                receiptLines.addElement(PosUtils.formatColumns(
                        r.getString(R.string.Response_Colon), responseMessage,
                        lineLength));
            }

            // This is the actual function of the transaction - receipt line
            String trxnTypeStr = r.getString(Constants.tenderTypeLabels[tenderType]) + " " + getTransactionTypeName();
            receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Transaction_Type_Colon), trxnTypeStr, lineLength));

            if ( hasBillingInfo() ) {
                if ( getAvsResponse() != 0 ) {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.AVS_Response_Colon), "" + getFormattedTipNumber(appContext), lineLength));
                    if ( hasAddress() ) {
                        receiptLines.add(PosUtils.formatColumns(r.getString(R.string.AVS_Addr_Colon), getAvsAddress(), lineLength));
                    }
                    if ( hasZip() ) {
                        receiptLines.add(PosUtils.formatColumns(r.getString(R.string.AVS_Zip_Colon), getAuthResponse(), lineLength));
                    }
                }
            }

            if ( hasValidResponseFlag() ) {
                if ( getCardEntryType() != 0 ) {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.CVV_Response_Colon), "" + getCvvResponseDescription(appContext), lineLength));
                }
            }

            // Add totals
            receiptLines.add("\n\n");
            addTotals(receiptLines, lineLength, false, copies == 1);
            addReceiptLines(receiptLines, lineLength, false, validPayment);
            receiptLines.add("\n\n\n");

            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < receiptLines.size(); i++ ) {
                sb.append(receiptLines.elementAt(i));
            }

            PosUtils.printLine(appContext, sb.toString());

            // Add for formatting
            PosUtils.printLineWithBreak(appContext, "");
        }

    }

    public String getCustomerAddress() {
        return applicationLabel;
    }

    public String getCustomerZip() {
        return cryptogram;
    }

    public String getTicketNumber() {
        return verificationResults;
    }

    public String getReferenceId2() {
        return statusInformation;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getCheckRef() {
        return operatorId;
    }

    public String getAuthId() {
        return stationId;
    }

    public ArrayList<TaxLine> getLineItems() {
        return items;
    }

    public long getAuthorizedAmount() {
        return surchargeAmount;
    }

    public long getApprovedAmount() {
        return settlementTime;
    }

    public long getGrossAmount() {
        return balanceAmount;
    }

    public int getEntryMode() {
        return entryMode;
    }

    public String getReceiptReference() {
        return extraInfo;
    }

    public boolean isCardPayment() {
        return isCredit() || isDebit() || isGiftCard() || isOtherTender();
    }

    public boolean isCash() {
        return tenderType == Transaction.CASH;
    }

    public boolean isCheck() {
        return tenderType == Transaction.CHECK;
    }

    public boolean isCredit() {
        return tenderType == Transaction.CREDIT;
    }

    public boolean isDebit() {
        return tenderType == Transaction.DEBIT;
    }

    public boolean isGiftCard() {
        return tenderType == Transaction.GIFT
                || tenderType == Transaction.OTHER;
    }

    public boolean isOtherTender() {
        return tenderType == 5;
    }

    public boolean hasErrorCode() {
        return transactionType.equals("Reversal");
    }

    public boolean isVoid() {
        return transactionType.equals("Void");
    }

    public boolean isCancelled() {
        return isReturn() || hasErrorCode() || isVoid();
    }

    public boolean isReturn() {
        return transactionType.equals("Return") || transactionType.equals("Refund");
    }

    public boolean isBalanceInquiry() {
        return transactionType != null ? transactionType.equalsIgnoreCase(CardCodes.getTransactionName(2)) : false;
    }

    public long getSequence() {
        return subtotal;
    }

    public void setAuthId(String s) {
        stationId = s;
    }

    public long getTotalAmount() {
        return adjustedAmount;
    }

    public void setClerkId(String s) {
        clerkId = s;
    }

    public long getSubtotal() {
        return approvedAmount;
    }

    public void setReceiptReference(String s) {
        extraInfo = s;
    }

    public long getSurcharge() {
        return requestedAmount;
    }

    // Restores the fields from a record whose values are separated by \u0003
    public void parseRecord(String s) {

        String vals[] = PosUtils.splitString(s, "\u0003");
        if ( vals.length >= 89 ) {
            currencyCode = vals[0].trim();
            approvalCode = vals[1].trim();
            settlementTime = PosUtils.parseLongOrZero(vals[2]);
            avsCode = vals[3].charAt(0);
            customerCode = vals[4].trim();
            taxExempt = vals[5].equals(String.valueOf(true));
            employeeId = vals[6].trim();
            cardLabel = vals[7].trim();
            cashBack = PosUtils.parseLongOrZero(vals[8]);
            maskedPan = vals[9].trim();
            trackData = vals[10].trim();
            deviceName = vals[11].trim();
            keySerialNumber = vals[12].trim();
            cardFlags = Byte.parseByte(vals[13]);
            rawResponse = vals[14].trim();
            cvvCode = vals[15].charAt(0);
            locationText = vals[16].trim();
            bCode = vals[17].trim();
            expirationDate = vals[18].trim();
            invoiceNumber = vals[19].trim();
            transactionTime = PosUtils.parseLongOrZero(vals[20]);
            customerId = vals[21].trim();
            clerkId = vals[22].trim();
            orderNumber = vals[23].trim();
            purchaseOrderNumber = vals[24].trim();
            notes = vals[25].trim();
            authorizationId = vals[26].trim();
            amount = PosUtils.parseLongOrZero(vals[27]);
            referenceNumber = vals[28].trim();
            serverId = vals[29].trim();
            tableNumber = vals[30].trim();
            customerName = vals[31].trim();
            billingAddress= vals[32].trim();
            retryCount = PosUtils.parseIntOrZero(vals[33]);
            billingZip = vals[34].trim();
            responseMessage = vals[35].trim();
            cardToken = vals[36].trim();
            subtotal = PosUtils.parseLongOrZero(vals[37]);
            adjustedAmount = PosUtils.parseLongOrZero(vals[38]);
            signatureData = vals[39].trim();
            approvedAmount = PosUtils.parseLongOrZero(vals[40]);
            requestedAmount = PosUtils.parseLongOrZero(vals[41]);
            convenienceFee = PosUtils.parseLongOrZero(vals[42]);
            shippingAmount = PosUtils.parseLongOrZero(vals[43]);
            dutyAmount = PosUtils.parseLongOrZero(vals[44]);
            settled = vals[45].equals(String.valueOf(true));
            freightAmount = PosUtils.parseLongOrZero(vals[46]);
            tenderType = PosUtils.parseIntOrZero(vals[47]);
            checkNumber = vals[48].trim();
            tipAmount = PosUtils.parseLongOrZero(vals[49]);
            gratuityAmount = PosUtils.parseLongOrZero(vals[50]);
            routingNumber = vals[51].trim();
            avsZipCode = vals[52].trim();
            checkAccountNumber = vals[53].trim();
            transactionId = vals[54].trim();
            transactionType = vals[55].trim();
            originalTransactionId = vals[56].trim();
            authorizationSource = vals[57].trim();
            languageCode = PosUtils.parseIntOrZero(vals[58]);
            customerPhone = vals[59].trim();
            terminalId = vals[60].trim();
            accountNumber = vals[61].trim();
            cardHolderName = vals[62].trim();
            entryModeCode = vals[63].trim();
            receiptCount = PosUtils.parseIntOrZero(vals[64]);
            entryMode = PosUtils.parseIntOrZero(vals[65]);
            batchTime = PosUtils.parseLongOrZero(vals[66]);
            signatureType = PosUtils.parseIntOrZero(vals[67]);
            taxAmount = PosUtils.parseLongOrZero(vals[68]);
            balanceAmount = PosUtils.parseLongOrZero(vals[69]);
            surchargeAmount = PosUtils.parseLongOrZero(vals[70]);
            feeAmount = PosUtils.parseLongOrZero(vals[71]);
            discountAmount = PosUtils.parseLongOrZero(vals[72]);

            receiptEmail = vals[73].trim();
            status = PosUtils.parseIntOrZero(vals[74]);
            voided = vals[75].equals(String.valueOf(true));
            statusInformation = vals[76].trim();
            issuerData = vals[77].trim();
            verificationResults = vals[78].trim();
            applicationId = vals[79].trim();
            applicationLabel = vals[80].trim();
            cryptogram = vals[81].trim();
            batchNumber = vals[82].trim();
            operatorId = vals[83].trim();
            stationId = vals[84].trim();
            setItems(vals[85].trim());
            customerEmail = vals[86].trim();
            processorReferenceNumber = vals[87].trim();
            authorizationCode = vals[88].trim();
            // older records may lack the last fields
            if ( vals.length > 89 ) {
                itemCount = PosUtils.parseIntOrZero(vals[89]);
            }
            if ( vals.length > 90 ) {
                extraInfo = vals[90].trim();
            }
            if ( vals.length > 108 ) {
                offline = vals[91].equals(String.valueOf(true));
                receiptPrinted = vals[92].equals(String.valueOf(true));
                identification = vals[93].trim();
                shiftId = vals[94].trim();
                version = vals[95].trim();
                posDevId = vals[96].trim();
                longitude = vals[97].trim();
                cvvData = vals[98].trim();
                originalApprovalCode = vals[99].trim();
                inquiryType = vals[100].trim();
                transactionRef = vals[101].trim();
                purchaseCode = vals[102].trim();
                encryptedTrack = vals[103].trim();
                statusFlag = vals[104].equals(String.valueOf(true));
                settlementAmount = PosUtils.parseLongOrZero(vals[105]);
                emvFinished = vals[106].equals(String.valueOf(true));
                complete = vals[107].equals(String.valueOf(true));
                direction = PosUtils.parseIntOrZero(vals[108]);
            }
        }
    }

    public long getDiscount() {
        return shippingAmount;
    }

    public void parseLineItems( String lineItemsData ) {
        String pattern = "(<TB>.*?</TB>)";
        Pattern p = Pattern.compile( pattern );
        Matcher m = p.matcher( lineItemsData );

        items = new ArrayList();

        while( m.find() ) {
            String data = m.group( 0 );
            TaxLine line = new TaxLine( data );
            items.add( line );
        }
    }

    public long getFee() {
        return dutyAmount;
    }

    public boolean isSwiped() {
        return settled;
    }

    public long getBalance() {
        return freightAmount;
    }

    public int getTenderType() {
        return tenderType;
    }

    public String getReceiptNumber() {
        return checkNumber;
    }

    public long getTip() {
        return tipAmount;
    }

    public String getAuthMethod() {
        return routingNumber;
    }

    public String getAvsZipCode() {
        return avsZipCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    /**
     * Maps the stored type string to a localized label. Any unmatched type gives "", and
     * transactionType must be non-null. "L-Void" returns fixed English text rather than a
     * resource.
     */
    public String getTransactionTypeName() {
        Resources res = appContext.getResources();

        String tName = "";

        if (transactionType.equals("Sale"))
            tName = res.getString(R.string.Sale);
        else if (transactionType.equals("Return"))
            tName = res.getString(R.string.Return);
        else if (transactionType.equals("CashAdvance"))
            tName = res.getString(R.string.Cash_Advance);
        else if (transactionType.equals("Auth Only"))
            tName = res.getString(R.string.Auth_Only);
        else if (transactionType.equals("Force"))
            tName = res.getString(R.string.Force);
        else if (transactionType.equals("Void"))
            tName = res.getString(R.string.Void);
        else if (transactionType.equals("Reversal"))
            tName = res.getString(R.string.Reversal);
        else if (transactionType.equals("Retry"))
            tName = res.getString(R.string.Retry);
        else if (transactionType.equals("L-Void"))
            tName = "Local Void";
        else if (transactionType.equals("Inquiry")) {
            // For "Inquiry", a null or empty descriptor gives the inquiry label, "R" gives
            // reversal and "V" gives void. Any other descriptor leaves the label empty.
            if (inquiryType == null || inquiryType.equals(""))
                tName = res.getString(R.string.Inquiry);
            else if (inquiryType.equals("R"))
                tName = res.getString(R.string.Reversal);
            else if (inquiryType.equals("V"))
                tName = res.getString(R.string.Void);
        } else if (transactionType.equals("Charge"))
            tName = res.getString(R.string.Charge);
        else if (transactionType.equals("Refund"))
            tName = res.getString(R.string.Refund);
        else if (transactionType.equals("BalanceInquiry"))
            tName = res.getString(R.string.Balance_Inquiry);
        else if (transactionType.equals("Activate"))
            tName = res.getString(R.string.Activate);
        else if (transactionType.equals("AddValue"))
            tName = res.getString(R.string.Add_Value);
        else if (transactionType.equals("Deactivate"))
            tName = res.getString(R.string.Deactivate);

        return tName;
    }

    public String getAuthSource() {
        return originalTransactionId;
    }

    public String getAuthResponse() {
        return authorizationSource;
    }

    public long getNetworkMessageCode() {
        return batchTime;
    }

    public int getNetworkStatus() {
        return signatureType;
    }

    public long getSettlementAmount() {
        return discountAmount;
    }

    public int getRetryCount() {
        return languageCode;
    }

    public String getReceiptLabel() {
        return verificationResults;
    }

    public String getOrderNote() {
        return statusInformation;
    }

    /**
     * Sections are appended in this order: transaction XML, order info, then payment info. 1024 is
     * only the starting capacity.
     */
    public String buildXml() {
        StringBuffer buffer = new StringBuffer(1024);
        appendXml(buffer);
        appendOrderInfo(buffer);
        appendPaymentInfoXml(buffer);
        return buffer.toString();
    }

    public String getCvvResponseDescription(Context context) {
        return getCvvMatchText(context, getCardEntryType());
    }

    public void setCvvResponseCode(char code) {
        cvvCode = code;
    }

    /**
     * Print signature line, if needed, based on the transaction information
     *
     * @param columns number of columns to print
     */
    public void printSignature(int columns) {
        // The signature line is only printed for credit, debit and gift card
        // transactions
        if (isCredit() || isDebit() || isGiftCard()) {
            Resources res = appContext.getResources();

            final Vector<String> outputRcptStrings = new Vector<String>();

            outputRcptStrings.add("\n"); // Output a line feed above the
            // agreement text.

            outputRcptStrings.add(getAgreementText(columns));

            outputRcptStrings.add("\n"); // Output a line feed after the
            // agreement text.

            PosUtils.printVector(appContext, outputRcptStrings);

            // When no primary peripheral is ready, the model is "none" and the type is 0, which
            // matches neither image branch, so only text is printed.
            String modelName = DeviceManager.isPrimaryReady() ? PeripheralDevice.deviceNames[DeviceManager.getPrimaryPeripheral().getDeviceType()]: "none";
            int deviceType = DeviceManager.isPrimaryReady() ? DeviceManager.getPrimaryPeripheral().getDeviceType() : 0;

            boolean signatureUrnPrinted = false;

            // Any exception while printing the image is swallowed, so printing still goes on to
            // the spacing and signature line below.
            try {

                // Print the stored signature image on devices that support it
                if (("320m".equalsIgnoreCase(modelName) ||
                        3==deviceType ||
                        7==deviceType ||
                        11==deviceType ||
                        12==deviceType ||
                        32 == deviceType ||
                        deviceType == 36)) {
                    // A null file name skips the image, and the blank lines below are printed
                    // instead.
                    String signatureFileName = SignatureUtils.readSignatureFile(checkAccountNumber);

                    if (signatureFileName != null) {
                        // renderSignatureForDevice fills this Point with the raster width and
                        // height that printRaster needs.
                        Point signatureImgSizePoint = new Point();
                        byte[] imageData = SignatureUtils.renderSignatureForDevice(signatureFileName, modelName, signatureImgSizePoint);
                        PosUtils.printRaster(appContext, imageData, signatureImgSizePoint.x, signatureImgSizePoint.y);
                        signatureUrnPrinted = true;
                    }
                }


                if (deviceType==29) {
                    // The bitmap is read from the "CA" folder on external storage, named after
                    // signatureId, and printed with 0 as both dimensions.
                    String fileNameBMP = checkAccountNumber + ".bmp";
                    byte[] imageData = null;
                    String _path = Environment.getExternalStorageDirectory().getPath();
                    final  File fileBmp = new File(_path + File.separator + "CA", fileNameBMP);
                    try {

                        InputStream ims = new FileInputStream(fileBmp);
                        // available() is used as the file length, and the file is read with one
                        // read call.
                        try {
                            imageData = new byte[ims.available()];
                            ims.read(imageData);
                        } finally {
                            ims.close();
                        }
                        // An empty bitmap file returns from printSignature altogether, so no
                        // spacing, signature line or "no signature" text is printed.
                        if(imageData.length == 0) {
                            return;
                        }
                    }  catch(Exception firstExp) {


                    }
                    if(imageData!=null) {
                        PosUtils.printRaster(appContext, imageData, 0, 0);
                        signatureUrnPrinted = true;
                    }

                }

            } catch (Exception e) {
            }

            // The blank lines are printed only when no image was printed, so the image stands in
            // for that space.
            if (!signatureUrnPrinted) {
                PosUtils.printLine(appContext, "\n" + "\n"); // two linefeeds
                // before print
                // the
                // Signature
                // line or
                // name
            }

            // If neither flag holds, no signature line and no "no signature" text is printed.
            // cardHolderName must be non-null on this path.
            if (voided == false && offline == true) {
                // Signature line is only present if signature flag is
                // set.
                PosUtils.printLine(appContext, PosUtils.centerText(
                        "X_______________________", columns) + "\n");
                if (invoiceNumber.length() > 0) {
                    PosUtils.printLine(appContext, PosUtils.centerText(
                            invoiceNumber, columns)
                            + "\n" + "\n"); // the card
                    // holder
                    // name is
                    // printed
                    // below the
                    // signature
                    // line
                } else {
                    // print the label to show where the cardholder name
                    // should go
                    PosUtils.printLine(appContext, PosUtils
                            .centerText(
                                    res
                                            .getString(R.string.Card_Holder_Name),
                                    columns)
                            + "\n" + "\n"); // two
                    // linefeeds
                }
            } else if (voided) {
                PosUtils.printLine(appContext, PosUtils
                        .centerText(
                                res
                                        .getString(R.string.No_signature_required),
                                columns)
                        + "\n" + "\n"); // two linefeeds
            }
        }

    }

    public void setBaseAmount(long base) {
        cashBack = base;
    }


    /**
     * Each tag's text overwrites its field only when non-empty after trimming, so a tag that is
     * absent or blank leaves the earlier value in place. <BS>, <BY>, <BI>, <DD>, <BX>, <BZ> and
     * <TA> are tested before any trim, so for them a whitespace-only value counts as present.
     */
    public void parseResponse(Context context, String result) {
        String tmp;
        // parse the response string and store the transaction info
        tmp = PosUtils.substringBetween(result, "<C>", "</C>").trim(); // Transaction
        // Type
        if (tmp.length() > 0)
            transactionType = tmp;

        tmp = PosUtils.substringBetween(result, "<BS>", "</BS>"); // Check
        // Number
        if (tmp.length() > 0) {
            maskedPan = tmp.trim();
            // A check number of "0" is stored as empty.
            if (maskedPan.equals("0"))
                maskedPan = "";
        }
        // This must stay after the <BS> block, because the tender type is mapped using the check
        // number just parsed.
        tmp = PosUtils.substringBetween(result, "<BY>", "</BY>");
        if (tmp.length() > 0) {
            tenderType = Constants.mapStatusCodeForValue(PosUtils
                    .parseIntOrZero(tmp), maskedPan);
        }

        tmp = PosUtils.substringBetween(result, "<BI>", "</BI>");
        if (tmp.length() > 0) {
            billingZip = tmp;
        }
        tmp = PosUtils.substringBetween(result, "<AP>", "</AP>").trim();

        if (tmp.length() > 0) {
            customerName = tmp;
        }
        tmp = PosUtils.substringBetween(result, "<BC>", "</BC>").trim();
        if (tmp.length() > 0)
            checkNumber = tmp;

        tmp = PosUtils.substringBetween(result, "<BB>", "</BB>").trim();

        if (tmp.length() > 0) {
            notes = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<A>", "</A>").trim();
        if (tmp.length() > 0) {
            transactionId = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<B>", "</B>").trim();
        if (tmp.length() > 0) {
            bCode = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<F>", "</F>").trim();
        if (tmp.length() > 0) {
            customerCode = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<D>", "</D>").trim();
        if (tmp.length() > 0) {
            routingNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AJ>", "</AJ>").trim();
        if (tmp.length() > 0) {
            avsZipCode = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AI>", "</AI>").trim();
        if (tmp.length() > 0)
            if (tmp.equals("1")) {
                taxExempt = true;
            } else {
                taxExempt = false;
            }

        tmp = PosUtils.substringBetween(result, "<G>", "</G>").trim();
        if (tmp.length() > 0) {
            expirationDate = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<E>", "</E>").trim();
        if (tmp.length() > 0) {
            invoiceNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<H>", "</H>").trim();
        if (tmp.length() > 0) {
            currencyCode = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<I>", "</I>").trim();
        if (tmp.length() > 0) {
            authorizationSource = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<T>", "</T>").trim();

        if (tmp.length() > 0) {
            subtotal = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<AQ>", "</AQ>").trim();

        if (tmp.length() > 0) {
            cashBack = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<U>", "</U>").trim();

        if (tmp.length() > 0) {
            convenienceFee = PosUtils.parseAmountToCents(tmp);
        }

        // parse subtotal
        tmp = PosUtils.substringBetween(result, "<V>", "</V>").trim();

        if (tmp.length() > 0) {
            approvedAmount = PosUtils.parseAmountToCents(tmp);
        }

        // parse balance due
        tmp = PosUtils.substringBetween(result, "<W>", "</W>").trim();

        if (tmp.length() > 0) {
            tipAmount = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<Z>", "</Z>").trim();

        if (tmp.length() > 0) {
            transactionTime = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<AR>", "</AR>").trim();

        if (tmp.length() > 0) {
            locationText = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AS>", "</AS>").trim();

        if (tmp.length() > 0) {
            originalTransactionId = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AK>", "</AK>").trim();

        if (tmp.length() > 0) {
            referenceNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AG>", "</AG>").trim();

        if (tmp.length() > 0) {
            authorizationId = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AH>", "</AH>").trim();

        if (tmp.length() > 0) {
            amount = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<AL>", "</AL>").trim();

        if (tmp.length() > 0) {
            serverId = tmp;
        }

        // <CB> is read after <BI> and overwrites bankInfo whenever both tags are present.
        tmp = PosUtils.substringBetween(result, "<CB>", "</CB>").trim();
        if (tmp.length() > 0)
            billingZip = tmp;

        tmp = PosUtils.substringBetween(result, "<AN>", "</AN>").trim();
        if (tmp.length() > 0)
            tableNumber = tmp;

        tmp = PosUtils.substringBetween(result, "<AO>", "</AO>").trim();
        if (tmp.length() > 0)
            clerkId = tmp;

        tmp = PosUtils.substringBetween(result, "<BA>", "</BA>").trim();
        if (tmp.length() > 0)
            employeeId = tmp;

        tmp = PosUtils.substringBetween(result, "<AW>", "</AW>").trim();
        // Integer.parseInt is not guarded here, so non-numeric text throws out of parseResponse
        // and leaves every later field unparsed.
        if (tmp.length() > 0)
            retryCount = Integer.parseInt(tmp);

        tmp = PosUtils.substringBetween(result, "<AX>", "</AX>").trim();
        if (tmp.length() > 0)
            billingAddress = tmp;

        tmp = PosUtils.substringBetween(result, "<BJ>", "</BJ>").trim();
        if (tmp.length() > 0) {
            if (tmp.equals("1")) {
                settled = true;
            } else {
                settled = false;
            }
        }

        // The long tag name wins and the one-letter tag is only a fallback, so a response carrying
        // both keeps the long-tag value.
        tmp = PosUtils.substringBetween(result, "<CustomerNumber>",
                "</CustomerNumber>").trim();
        if (tmp.length() == 0) {
            tmp = PosUtils.substringBetween(result, "<J>", "</J>").trim();
        }
        if (tmp.length() > 0) {
            keySerialNumber = tmp;
        }

        tmp = PosUtils
                .substringBetween(result, "<ClerkNumber>", "</ClerkNumber>")
                .trim();
        if (tmp.length() == 0) {
            tmp = PosUtils.substringBetween(result, "<K>", "</K>").trim();
        }
        if (tmp.length() > 0) {
            deviceName = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<InvoiceNumber>",
                "</InvoiceNumber>").trim();
        if (tmp.length() == 0) {
            tmp = PosUtils.substringBetween(result, "<M>", "</M>").trim();
        }
        if (tmp.length() > 0) {
            customerId = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<BU>", "</BU>").trim();
        if (tmp.length() > 0) {
            purchaseOrderNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<BV>", "</BV>").trim();
        if (tmp.length() > 0) {
            orderNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<CC>", "</CC>")
                .trim();

        if (tmp.length() > 0) {
            checkAccountNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AF>", "</AF>").trim();

        if (tmp.length() > 0) {
            approvalCode = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AC>", "</AC>").trim();

        if (tmp.length() > 0) {
            cardToken = tmp;
        }

        // responseCode must already be non-null here, from this response or an earlier one. A code
        // of "000" always uses the localized approval text and ignores <AD>.
        if (cardToken.equals("000")) {
            responseMessage = context.getString(R.string.Approved);
        } else {
            tmp = PosUtils.substringBetween(result, "<AD>", "</AD>").trim();
            if (tmp.length() > 0) {
                responseMessage = tmp;
            }
        }

        tmp = PosUtils.substringBetween(result, "<CK>", "</CK>").trim();

        if (tmp.length() > 0) {
            requestedAmount = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<DD>", "</DD>");
        if (tmp.length() > 0) {
            entryMode = PosUtils
                    .parseIntOrZero(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<BX>", "</BX>");
        // A card label is taken only when it parses to a number above 0, then padded with '0' to
        // two characters, so "5" becomes "05". A padding failure and a never-set label both end as
        // "00".
        if (tmp.length() > 0 && PosUtils.parseIntOrZero(tmp) > 0) {
            try {
                cardLabel = tmp;
                cardLabel = PosUtils.padString(cardLabel,
                        '0', 2, false);
            } catch (Exception e) {
                cardLabel = "00";
                ErrorReporter.report(e);
            }
        }
        if (cardLabel == null || cardLabel.isEmpty()) {
            cardLabel = "00";
        }

        tmp = PosUtils.substringBetween(result, "<BZ>", "</BZ>");
        if (tmp.length() > 0) {
            settlementTime = PosUtils
                    .parseAmountToCents(tmp);
        }
        // adjustedAmount is always copied from amount2, even when <BZ> is absent; in that case it
        // takes the previous amount2.
        adjustedAmount = settlementTime;

        tmp = PosUtils
                .substringBetween(result, "<NM>", "</NM>").trim();
        // These four numeric tags reset to 0 when absent or unparsable, unlike the other fields,
        // which keep their prior value. <NM> and <NS> are amounts read as cents. For <NN> and
        // <Offline>, Integer.valueOf also rejects values outside the int range, so those become 0
        // as well.
        if (tmp.length() > 0) {
            try {
                batchTime = PosUtils.parseAmountToCents(tmp);
            } catch (Exception e) {
                batchTime = 0L;
            }
        } else {
            batchTime = 0L;
        }

        tmp = PosUtils
                .substringBetween(result, "<NS>", "</NS>").trim();
        if (tmp.length() > 0) {
            try {
                taxAmount = PosUtils.parseAmountToCents(tmp);
            } catch (Exception e) {
                taxAmount = 0L;
            }
        } else {
            taxAmount = 0L;
        }

        tmp = PosUtils
                .substringBetween(result, "<NN>", "</NN>").trim();
        if (tmp.length() > 0) {
            try {
                signatureType = Integer.valueOf(tmp);
            } catch (Exception e) {
                signatureType = 0;
            }
        } else {
            signatureType = 0;
        }

        tmp = PosUtils.substringBetween(result, "<Offline>", "</Offline>")
                .trim();
        if (tmp.length() > 0) {
            try {
                status = Integer.valueOf(tmp);
            } catch (Exception e) {
                status = 0;
            }
        } else {
            status = 0;
        }

        // The host's EMV response for the chip, as parseFromXml takes it.
        tmp = PosUtils.substringBetween(result, "<DE>", "</DE>").trim();
        if (tmp.length() > 0) {
            cardHolderName = tmp;
        }

        // The reply's extra fields ("key=value&..."), the text addExtraFields and getExtraData read,
        // as parseFromXml takes them from <DJ>.
        tmp = PosUtils.substringBetween(result, "<DJ>", "</DJ>").trim();
        if (tmp.length() > 0) {
            stationId = String.valueOf(Html.fromHtml(tmp));
        }

        // line item list
        tmp = PosUtils.substringBetween(result, "<TA>", "</TA>");
        // The <TA> content is passed even when empty or untrimmed.
        parseLineItems(tmp);


    }

    /**
     * The merchant id is read from the merchant setting and the terminal id from the device
     * setting. Both are looked up by their upper-case key, and an empty value adds no line.
     */
    public void addProcessorInfo2(Context context, Vector<String> lines, int width, boolean forPrinting) {
        String raw1 = Session.getSetting(context, "MerchantProcessorInfo");
        String raw2 = Session.getSetting(context, "DeviceProcessorInfo");

        Hashtable<String, String> info1 = parseKeyValues(raw1);
        Hashtable<String, String> info2 = parseKeyValues(raw2);

        final String merchantIdLabel = "MerchantId".toUpperCase();
        if (info1.containsKey(merchantIdLabel)) {
            String value = info1.get(merchantIdLabel);
            if (value != null && !value.equals("")) {
                String label = context.getString(R.string.C_UNICO_Colon);
                addReceiptField(lines, label, value, width, forPrinting);
            }
        }

        final String terminalIdLabel = "TerminalId".toUpperCase();
        if (info2.containsKey(terminalIdLabel)) {
            String value = info2.get(terminalIdLabel);
            if (value != null && !value.equals("")) {
                String label = context.getString(R.string.TERMINAL_Colon);
                addReceiptField(lines, label, value, width, forPrinting);
            }
        }
    }

    public void setHeaderText(String headerText) {
        this.currencyCode = headerText;
    }

    /**
     * A force transaction appends nothing. Otherwise extraInfo is appended unchanged, and a cash
     * advance adds the current ShiftId setting.
     */
    public void appendOrderInfo(StringBuffer buffer) {
        if (!isForce()) {
            if (extraInfo != null && !extraInfo.isEmpty()) {
                buffer.append(extraInfo);
            }
            if (isCashAdvance()) {
                buffer.append("<OrderInfo>");
                buffer.append("<ShiftId>");
                buffer.append(Session.getSetting(appContext, "ShiftId"));
                buffer.append("</ShiftId>");
                buffer.append("</OrderInfo>");
            }
        }
    }


    /**
     * Each of the five configured header lines is skipped when empty. bCode, applicationLabel, the
     * device name and the version line then always follow, each on its own line.
     */
    public void addReceiptHeader(Vector<String> lines, int width) {
        Resources res = appContext.getResources();

        // Add common lines to all receipts
        String line;

        line = Session.getSetting(appContext, "HeaderLine1");
        if (line.length() > 0) {

            lines.addElement(PosUtils.centerText(Session.getSetting(appContext,
                    "HeaderLine1"), width)
                    + "\n");
        }
        line = Session.getSetting(appContext, "HeaderLine2");
        if (line.length() > 0) {
            lines.addElement(PosUtils.centerText(Session.getSetting(appContext,
                    "HeaderLine2"), width)
                    + "\n");
        }
        line = Session.getSetting(appContext, "HeaderLine3");
        if (line.length() > 0) {
            lines.addElement(PosUtils.centerText(Session.getSetting(appContext,
                    "HeaderLine3"), width)
                    + "\n");
        }
        line = Session.getSetting(appContext, "HeaderLine4");
        if (line.length() > 0) {
            lines.addElement(PosUtils.centerText(Session.getSetting(appContext,
                    "HeaderLine4"), width)
                    + "\n");
        }
        line = Session.getSetting(appContext, "HeaderLine5");
        if (line.length() > 0) {
            lines.addElement(PosUtils.centerText(Session.getSetting(appContext,
                    "HeaderLine5"), width)
                    + "\n");
        }

        lines.addElement("\n");

        lines.addElement(PosUtils.centerText(bCode, width));
        lines.addElement("\n");
        lines.addElement(PosUtils.centerText(customerName, width));
        lines.addElement("\n");
        lines.addElement(PosUtils.centerText(Session.getSetting(appContext,
                "DeviceName"), width));
        lines.addElement("\n");
        lines.addElement(PosUtils.centerText(res
                .getString(R.string.App_Version_Colon)+ " " + "1.5.0.27", width));

        lines.addElement("\n\n");
    }

    public void addExtraFields(Vector<String> lines, int width,
                               boolean asHtml) {
        // Extra fields appear for approved or offline-declined transactions, and for gift cards
        // whose brand contains "51". cardBrand must be non-null when that test is reached.
        if (isApproved() || isOfflineDeclined() || (isGiftCard() && authorizationCode.contains("51"))) {
            // authId is split as a query string. A key with an empty value is shown alone, wrapped
            // to the given width, instead of as a label and value pair.
            Map<String, String> vals = PosUtils.parseQueryString(stationId);

            for (Map.Entry<String, String> item : vals.entrySet()) {
                if (!item.getValue().equals("")) {
                    if (asHtml) {
                        lines.addElement(PosUtils.htmlRow(
                                item.getKey() + ":", item.getValue()));
                    } else {
                        lines.addElement(PosUtils.formatColumns(
                                item.getKey() + ":", item.getValue(), width));
                    }
                } else {
                    if (asHtml) {
                        lines.addElement(PosUtils.htmlCenteredRow(PosUtils
                                .wrapText(item.getKey(), width, false)));
                    } else {
                        lines.addElement(PosUtils.wrapText(item.getKey(), width,
                                false));
                    }
                }
            }
        }
    }
    
    // appends the EMV tag lines to a receipt
    public void addReceiptLines(Vector<String> receiptData, int length, boolean useHtml, boolean skipTrailingEmv)
    {
        // The chip data in authCode is parsed once here for the summary lines. The full tag dump
        // further down parses it again, because it needs every tag and not just these few.
        Dictionary amounts = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(accountNumber));        
        String app = PosUtils.getHexValue(amounts, "50");
        String aid = PosUtils.getHexValue(amounts, "9F06");
        
        String arqc = PosUtils.getHexValue(amounts, "9F26");
        String tvr = PosUtils.getHexValue(amounts, "95");
        
        String iad = PosUtils.getHexValue(amounts, "9F10");
        
        String tsi = PosUtils.getHexValue(amounts, "9B");
        
        Dictionary hostAmounts = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(cardHolderName));    
        // The arc value is taken from the host's data first.
        String arc  = PosUtils.hexToString(PosUtils.getHexValue(hostAmounts, "8A")); 
        
        // When the host sent no 8A tag, fall back to the 8A tag in the card-side data, so the ARC
        // line can still print.
        if (arc.length() == 0)
        {
            arc  = PosUtils.hexToString(PosUtils.getHexValue(PosUtils.parseTlvDictionary(PosUtils.hexToBytes(accountNumber)), "8A")); 
        }
        
        // The Issuer/Card mode line is skipped for cash (2), check (3), tender type 1 and every
        // Evertec receipt. Only card tenders on other processors get it.
        if ( ((tenderType == 2)
                || (tenderType == 3) 
                || (tenderType == 1)
                || AppConfig.isEvertec(appContext)) == false)
        {
            // A non-empty cardBrand picks the Issuer label, and an empty one picks the Card label.
            // Both rows leave the value column empty. cardBrand must not be null.
            if (authorizationCode.length() > 0)
            {
                if (useHtml)
                {
	                receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.Mode_Colon_Issuer), ""));
                } else
                {
	                receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.Mode_Colon_Issuer), "", length));
                }
            } else
            {
                if (useHtml)
                {
                    receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.Mode_Colon_Card), ""));
                } else
                {
                    receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.Mode_Colon_Card), "", length));
                }
            }
            
            if (useHtml)
            {
                receiptData.addElement(PosUtils.htmlSpacer());
            } else
            {	
                receiptData.addElement("\n");
            }
        }
        
        // Tag 50 arrives as hex and is turned into text before printing. An empty result prints no
        // AP line.
        String appStr = PosUtils.hexToString(app);
        
        if (appStr.length() > 0)
        {
            if (useHtml)
            {
        		receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.AP_Label_Colon) + " " + appStr, ""));
            } else
            {
                receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.AP_Label_Colon) + " " + appStr, "", length));
            }
        }
        
        if (aid.length() > 0)
        {
            if (useHtml)
            {
                receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.AID_Colon) + " " + aid, ""));
            } else
            {
                receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.AID_Colon) + " " + aid, "", length));
            }
        }
        
        // Processor 6 never shows the ARQC line.
        if (AppConfig.isProcessor6(appContext) == false)
        {
            if (arqc.length() > 0)
            {
                if (useHtml)
                {
                    receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.ARQC_Colon) + " " + arqc, ""));
                } else
                {
                    receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.ARQC_Colon) + " " + arqc, "", length));
                }
            }
        }

        if (tvr.length() > 0)
        {
            if (useHtml)
            {
                receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TVR_Colon) + " " + tvr, ""));
            } else
            {
            receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TVR_Colon) + " " + tvr, "", length));
            }
        }
        
        // The IAD line shows only on processors 24 and 6.
        if (AppConfig.isProcessor24(appContext) || AppConfig.isProcessor6(appContext))
        {
            if (iad.length() > 0)
            {
                if (useHtml)
                {
                    receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.IAD_Colon) + " " + iad, ""));
                } else
                {
                    receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.IAD_Colon) + " " + iad, "", length));
                }
            }
        }
        
        if (tsi.length() > 0)
        {
            if (useHtml)
            {
                receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TSI_Colon) + " " + tsi, ""));
            } else
            {
	            receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TSI_Colon) + " " + tsi, "", length));
	        }
        }
        
        // The ARC line shows only on processor 24, and only when either data set supplied an 8A
        // tag.
        if ((AppConfig.isProcessor24(appContext)) && (arc.length() > 0)) 
        {
            if (useHtml)
            {
	            receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.ARC_Colon) + " " + arc, ""));
            } else
            {
                receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.ARC_Colon) + " " + arc, "", length));
            }
        }
        
        // The full tag dump prints only for responses other than approved ("000") and
        // offline-declined ("010"). It is also skipped for an "APRVD-OFFLNE" message, on processor
        // 24, and when the caller asks to skip it. responseCode and responseMessage must not be
        // null here.
        if (skipTrailingEmv || cardToken.equals("000") || cardToken.equals("010") || responseMessage.equals("APRVD-OFFLNE") || AppConfig.isProcessor24(appContext))
        {
            return;
        } 

	    if (useHtml)
        {
	        receiptData.addElement(PosUtils.htmlSpacer());
	    } else
        {
	        receiptData.addElement("\n");
	    }
        
        // An empty authCode skips the card-side dump. The host-side dump below still runs on its
        // own.
        if (accountNumber.equals("") == false)
        {
            if (useHtml)
            {
                receiptData.addElement(PosUtils.htmlCenteredRow(appContext.getString(R.string.EMV_Offline_Data)));
            } else
            {
                receiptData.addElement(PosUtils.centerText(PosUtils.padString(appContext.getString(R.string.EMV_Offline_Data), ' ', length, true), length));
            }
            
            Dictionary things = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(accountNumber));
            ArrayList<String> keyVector = Collections.list(things.keys());
            // Keys are sorted as plain strings, so the order is by character, not by tag value.
            // For example, "50" comes before "8A", which comes before "9F06", which comes before
            // "FF0D".
            Collections.sort(keyVector);
            
            for (String key : keyVector)
            {
                // Each value is stored as a byte[] by the TLV parse and shown again as hex.
                String value = PosUtils.bytesToHexString((byte[]) things.get(key));
                
                // Tags 8A and 50 hold text, so they print decoded rather than as hex.
                if (key.equals("8A") || key.equals("50"))
                {
                    value = PosUtils.hexToString(value);
                } 
                
                // FF0D, FF0E and FF0F print under their TAC labels instead of as "Tag key: value".
                // Any other key prints generically.
                if (key.equals("FF0E") == false && key.equals("FF0F") == false && key.equals("FF0D") == false)
                {
                    if (useHtml)
                    {
                        receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.Tag) + " " + key + ": " + value, ""));
                    } else
                    {
	                    receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.Tag) + " " + key + ": " + value, "", length));
	                }
                } else
                {
                    if (key.equals("FF0D"))
                    {
                        if (useHtml)
                        {
                            receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TAC_Default_Colon) + " " + value, ""));
                        } else
                        {
	                        receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TAC_Default_Colon) + " " + value, "", length));
	                    }
                        
                    } else if (key.equals("FF0E"))
                    {
                        if (useHtml)
                        {
	                        receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TAC_Denial_Colon) + " " + value, ""));
                        } else
                        {
	                        receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TAC_Denial_Colon) + " " + value, "", length));
	                    }
                    } else
                    {
                        if (useHtml)
                        {
	                        receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TAC_Online_Colon) + " " + value, ""));
                        } else
                        {
	                        receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TAC_Online_Colon) + " " + value, "", length));
	                    }
                    }
                }
            }
        }
        
        // This block repeats the card-side dump for the host's data. A tag present in both sets
        // prints twice, once from each.
        if (cardHolderName.equals("") == false)
        {
            Dictionary things = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(cardHolderName));
	        ArrayList<String> keyVector = Collections.list(things.keys());
	        Collections.sort(keyVector);
	        
	        for (String key : keyVector)
	        {
	            String value = PosUtils.bytesToHexString((byte[]) things.get(key));
                
                if (key.equals("8A") || key.equals("50"))
                {
                    value = PosUtils.hexToString(value);
                } 
                
                if (key.equals("FF0E") == false && key.equals("FF0F") == false && key.equals("FF0D") == false)
                {
                    if (useHtml)
                    {
                        receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.Tag) + " " + key + ": " + value, ""));
                    } else
                    {
	                    receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.Tag) + " " + key + ": " + value, "", length));
	                }
                } else
                {
                    if (key.equals("FF0D"))
                    {
                        if (useHtml)
                        {
	                        receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TAC_Default_Colon) + " " + value, ""));
                        } else
                        {
	                        receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TAC_Default_Colon) + " " + value, "", length));
	                    }
                        
                    } else if (key.equals("FF0E"))
                    {
                        if (useHtml)
                        {
	                        receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TAC_Denial_Colon) + " " + value, ""));
                        } else
                        {
                            receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TAC_Denial_Colon) + " " + value, "", length));
                        }
                        
                    } else
                    {
                        if (useHtml)
                        {
	                        receiptData.addElement(PosUtils.htmlRow(appContext.getString(R.string.TAC_Online_Colon) + " " + value, ""));
                        } else
                        {
                            receiptData.addElement(PosUtils.formatColumns(appContext.getString(R.string.TAC_Online_Colon) + " " + value, "", length));
                        }
                    }
                }
            }
        }
    }
    
	public boolean mergeFrom(Transaction other)
    {
        // both transactions must qualify and still be pending online
        if ((this.isCash() == false) || this.isOnlinePending() == false
                || (other.isCash() == false) || other.isOnlinePending() == false)
        {
            return false;
        }
        
        // make this transaction represent both of them..
        this.transactionTime += other.transactionTime;
        this.approvedAmount += other.approvedAmount;
        this.subtotal += other.subtotal;
        this.batchTime += other.batchTime;
        this.dutyAmount += other.dutyAmount;
        
        // When this has no items, it takes other's list object itself. Both transactions then hold
        // the same list, so later changes to one show in the other.
        if (other.items != null && this.items == null)
        {
            this.items = other.items;
        } else if (other.items != null)
        {
            for (TaxLine item1 : other.items)
            {
                boolean found = false;
                
                for (TaxLine item2 : this.items)
                {
                    // Items are matched by item id. A match is folded into this transaction's item
                    // by merge. An item with no match is appended as the same object other holds.
                    if (item1.getTitle().equals(item2.getTitle()))
                    {
                        item2.accumulate(item1);
                        found = true;
                        break;
                    }
                }
                
                if (found == false)
                {
                    this.items.add(item1);
                }
            }
        }
        
        // The merged transaction takes the later one's time, so merge order matters.
        this.balanceAmount = other.balanceAmount;
        return true;
    }
    
    public boolean isMastercard()
    {
        return PosUtils.getCardTypeName(appContext, cardLabel, tenderType).equalsIgnoreCase("MASTERCARD");
    }
    
    public boolean isAmex()
    {
	    // Both spellings of the brand name count as Amex.
	    return PosUtils.getCardTypeName(appContext, cardLabel, tenderType).equalsIgnoreCase("AMEX") 
	             || PosUtils.getCardTypeName(appContext, cardLabel, tenderType).equalsIgnoreCase("AMERICAN EXPRESS");
    }
    
    public boolean isDiscover()
    {
	    return PosUtils.getCardTypeName(appContext, cardLabel, tenderType).equalsIgnoreCase("DISCOVER");
    }
    
    public boolean isOfflineDeclined()
    {
        // This comparison is written constant-first, so a null responseCode gives false instead of
        // throwing.
        return "010".equalsIgnoreCase(cardToken);
    }
    
    public String getTenderTypeName()
    {
        // Tender codes not listed below, including 1, show the Unknown label.
        String ret = appContext.getString(R.string.Unknown);
        
        switch (tenderType)
        {
            case 2 :
            {
                ret = appContext.getString(R.string.Cash);
                break;
            }
            
            case 3 :
            {
                ret = appContext.getString(R.string.Check);
                break;
            }
            
            case 4 :
            {
                ret = appContext.getString(R.string.Credit);
                break;
            }
            
            case 5 :
            {
                ret = appContext.getString(R.string.Gift);
                break;
            }
            
            case 6 :
            {
                ret = appContext.getString(R.string.Debit);
                break;
            }
            
            case 7 :
            {
                ret = appContext.getString(R.string.EBT_Cash);
                break;
            }
            
            case 8 :
            {
                ret = appContext.getString(R.string.EBT_Food_Stamp);
                break;
            }
        }
        
        return ret;
    }
    
	public boolean isSale()
	{
		// For gift tender (5), "Charge" also counts as a sale. Every other tender accepts only
		// "Sale".
		return this.tenderType != 5 ? transactionType.equals("Sale") :
        transactionType.equals("Charge") || transactionType.equals("Sale");
	}
    
	public boolean isForce()
	{
		return transactionType.equals("Force");
	}
    
    public boolean isCashAdvance()
    {
        return transactionType.equals("CashAdvance");
    }
    
	public boolean isInquiry()
	{
		return transactionType.equals("Inquiry");
	}
    
    public boolean hasTip()
    {
        return tipAmount > 0;
    }
    
    public boolean hasCashBack()
    {
        return cashBack > 0;
    }
    
    public void convertToForce()
    {
        // The original type and amount are recorded before transactionType is overwritten.
        // Reversing this order would store "Force" as the original type.
        setDeviceTerminalId(transactionType);
        setOriginalAmount(transactionTime);
        transactionType = "Force";
    }
    
    /** @return true if the response code equals "EE0". */
    public boolean isEE0Response()
    {
	    return cardToken.equals("EE0");
    }
    
    public boolean isApproved()
    {
        return cardToken.equals("000");
    }
    
    public boolean isTimeoutResponse()
    {
    	return cardToken.equals("094");
    }
        
	public boolean hasResponse()
    {
        // The null and empty checks come first because every later check calls
        // responseCode.equals. The result is true only for codes other than pending (FE3/FE4),
        // approved (000), offline-declined (010) and timeout (094).
        return this.cardToken != null && this.cardToken.isEmpty() == false
            && isOnlinePending() == false && isApproved() == false && isOfflineDeclined() == false && isTimeoutResponse() == false;
    }
    
	public boolean isOnlinePending()
	{
		return cardToken.equals("FE3") || cardToken.equals("FE4");
	}
    
	public boolean hasBillingInfo()
	{
		return hasAddress() || hasZip();
	}

	public boolean hasAddress()
	{
		return currencyCode != null && currencyCode.length() > 0;
	}
    
	public boolean hasZip()
	{
		return this.authorizationSource != null && this.authorizationSource.length() > 0;
	}
    
	public boolean hasValidResponseFlag()
	{
		// All three values (0x33, -1 and 0) are treated as having no valid flag.
		return cardFlags != 0x33 && cardFlags != -1 && cardFlags != 0;
	}

	public boolean needsSignature()
    {
        // approvalCode (the reply's <AF>) must not be null. An empty one alone rules out a signature.
        // signatureRequired must also be set for any of the other tests to matter.
        return approvalCode.isEmpty() == false
            && isVoid() == false
            && hasErrorCode() == false
            && (isReturn() == false
               // returns on these processors need no signature, on Evertec only when flagged
                || (AppConfig.isRbm(appContext) == false
                    && AppConfig.isProcessor22(appContext) == false
                    && AppConfig.isProcessor24(appContext) == false
                    && AppConfig.isProcessor7(appContext) == false
                    && AppConfig.isProcessor20(appContext) == false
                    && (AppConfig.isEvertec(appContext) == false || isVoided())))
            && receiptPrinted;
    }

	/** Returns true if the transaction can be reversed.
     *
     * @return true if the transaction can be reversed
     */
	public boolean isReversible()
	{
	    // Voids, reversals and both kinds of inquiry cannot be reversed again.
	    return transactionType.equals("Void") == false
	        && transactionType.equals("Reversal") == false
	        && isInquiry() == false
	        && isBalanceInquiry() == false;
	}

	public void buildReversal()
	{
        // The original fields are copied first, since the type and amounts are overwritten further
        // down.
        setDeviceTerminalId(transactionType);
        setOriginalTransactionId(transactionId);

        // An offline-declined sale records adjustedAmount as its original amount, instead of the
        // grand total.
        if (isOfflineDeclined())
        {
            setOriginalAmount(adjustedAmount);
        } else
        {
            setOriginalAmount(transactionTime);
        }

        // When no auth method is recorded, the approval index is reset to 0. This is always the
        // case after clearSensitiveData, which blanks authMethod.
        if (checkAccountNumber == null || checkAccountNumber.isEmpty())
        {
            setApprovalIndex(0);
        }

        // A reversal carries zero amounts of its own. The value being reversed lives only in the
        // original amount.
        setSubtotal(0L);
        setTip(0L);
        setSurchargeAmount(0L);
        setAmount(0L);
        setOriginalApprovalCode(approvalCode);

        setTransactionType("Reversal");
	}

    public void buildVoid()
    {
        // This follows the same order as buildReversal: originals first, type last.
        setDeviceTerminalId(transactionType);
        setOriginalTransactionId(transactionId);

        if (isOfflineDeclined())
        {
            setOriginalAmount(adjustedAmount);
            // The subtotal is rebuilt from adjustedAmount minus tax. For example, 1080 adjusted
            // with 80 tax gives a subtotal of 1000 and an amount of 1080.
            setSubtotal(adjustedAmount - dutyAmount);
            setAmount(adjustedAmount);
        } else
        {
            // Other voids keep their amounts unchanged. Only the original amount is recorded.
            setOriginalAmount(transactionTime);
        }

        if (checkAccountNumber == null || checkAccountNumber.isEmpty())
        {
            setApprovalIndex(0);
        }

        setTransactionType("Void");
        setOriginalApprovalCode(approvalCode);
    }
    
    public void clearSensitiveData()
    {
        avsZipCode = "";
        checkAccountNumber = "";
        rawResponse = "";
        tableNumber = "";
        authorizationId = "";
        // The card number is masked, not cleared, so receipts and the detail view can still show
        // the masked form.
        customerCode = PosUtils.maskCardNumber(customerCode);
    }

    // label and value pairs for the transaction detail view
    public ArrayList<String[]> getDisplayRows()
    {
        ArrayList<String[]> rows = new ArrayList<>();
        Resources resources = appContext.getResources();
        rows.add(new String[] {resources.getString(R.string.Reference_Number_Colon), billingZip});
        rows.add(new String[] {resources.getString(R.string.Tender_Type_Colon), getTenderTypeName()});
        // balanceAmount is the time (ms) the order stamps on the transaction (setPOSD), kept in its row.
        rows.add(new String[] {resources.getString(R.string.Date_Time_Colon), PosUtils.formatTimestamp(new java.util.Date(balanceAmount))});
        rows.add(new String[] {resources.getString(R.string.Transaction_Id_Colon), transactionId});
        rows.add(new String[] {resources.getString(R.string.Transaction_Type_Colon), getTransactionTypeName()});
        
        // checkNumber, avsAddress, avsZip and entryModeCode must be non-null. Empty values just
        // drop their rows.
        if (maskedPan.isEmpty() == false)
        {
            rows.add(new String[] {resources.getString(R.string.Check_Number_Colon), maskedPan});
        }
        
        if (isCardPayment())
        {
            rows.add(new String[] {resources.getString(R.string.Card_Present_Colon),
                    taxExempt ? resources.getString(R.string.Yes) : resources.getString(R.string.No)});
            rows.add(new String[] {resources.getString(R.string.Card_Number_Colon), PosUtils.maskCardNumber(customerCode)});
            
            // The card type row needs more than four digits in accountNumber. A number already
            // reduced to four or fewer digits shows no type.
            if (customerCode.length() > 4)
            {
                rows.add(new String[] {resources.getString(R.string.Card_Type_Colon),
                        PosUtils.getCardTypeName(appContext, cardLabel, tenderType)});
            }
            
            rows.add(new String[] {resources.getString(R.string.Entry_Mode_Colon),
                    PosUtils.getEntryModeName(appContext, entryMode, entryModeCode.equals("1"))});
            
            if (currencyCode.isEmpty() == false)
            {
                rows.add(new String[] {resources.getString(R.string.Address_Colon), currencyCode});
            }
            
            if (authorizationSource.isEmpty() == false)
            {
                rows.add(new String[] {resources.getString(R.string.Zipcode_Colon), authorizationSource});
            }
            
            // The purchase code shows only at purchase level 2.
            if (retryCount == 2)
            {
                rows.add(new String[] {resources.getString(R.string.Purchase_Code_Colon), billingAddress});
            }
        }
        
        // A cash advance shows no subtotal, tax, tip, cash back, surcharge, AVS or CVV rows. It
        // shows only the grand total and response rows.
        if (isCashAdvance() == false)
        {
            rows.add(new String[] {resources.getString(R.string.Subtotal_Colon),
                    AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(approvedAmount)});
            
            // A tax-exempt sale shows the Exempt label in place of any tax figure.
            if (settled)
            {
                rows.add(new String[] {resources.getString(R.string.Tax_Colon), resources.getString(R.string.Exempt)});
            } else
            {
                rows.add(new String[] {resources.getString(R.string.Tax_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(dutyAmount)});
            }
            
            if (tipAmount > 0L)
            {
                rows.add(new String[] {resources.getString(R.string.Tip_Amount_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(tipAmount)});
            }
            
            if (cashBack > 0L)
            {
                rows.add(new String[] {resources.getString(R.string.Cash_Back_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(cashBack)});
            }
            
            if (requestedAmount > 0L)
            {
                rows.add(new String[] {getSwipeFeeLabel(),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(requestedAmount)});
            }
        }
        
        rows.add(new String[] {resources.getString(R.string.Grand_Total_Colon),
                AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(transactionTime)});
        
        if (isCardPayment())
        {
            if (isCashAdvance() == false)
            {
                rows.add(new String[] {resources.getString(R.string.AVS_Response_Colon), getAvsResponseText(appContext, getAvsResponse())});
                rows.add(new String[] {resources.getString(R.string.CVV_Response_Colon),
                        getCvvMatchText(appContext, cvvCode)});
            }
            
            rows.add(new String[] {resources.getString(R.string.Response_Code_Colon), cardToken});
            rows.add(new String[] {resources.getString(R.string.Response_Text_Colon), responseMessage});
            rows.add(new String[] {resources.getString(R.string.Approval_Code_Colon), approvalCode});
        }
        
        return rows;
    }

    public String[] getIssuerAgreementLines()
    {
        Resources resources = appContext.getResources();
        String agreement = resources.getString(R.string.Issuer_Agreement);
        String[] words = (voided ? resources.getString(R.string.Issuer_Agreement_Pin) : agreement).split(" ");
        // There are four output lines of eight words each, so the agreement text may hold at most
        // 32 words. Word 33 would index lines[4] and throw.
        String[] lines = {"", "", "", ""};
        
        for (int i = 0; i < words.length; i++)
        {
            if (words[i] != null)
            {
                // eight words per line
                int line = i / 8;
                lines[line] = lines[line] + words[i] + " ";
            }
        }
        
        return lines;
    }

    public boolean isVisa()
    {
        return PosUtils.getCardTypeName(appContext, cardLabel, tenderType).equalsIgnoreCase("VISA");
    }

    public int compareStartTime(Transaction other)
    {
        // This compares rather than subtracts, so large long differences cannot overflow or be cut
        // when cast to an int.
        return feeAmount < other.feeAmount ? -1 : feeAmount > other.feeAmount ? 1 : 0;
    }

    public String getItemsXml()
    {
        String xml = "<TA>";
        
        // items must not be null here. An empty list gives "<TA></TA>".
        for (TaxLine item : items)
        {
            xml = xml + item.toXml();
        }
        
        return xml + "</TA>";
    }

    public void setPurchaseLevel(int purchaseLevel)
    {
        this.retryCount = purchaseLevel;
    }

    public void setAmount(long amount)
    {
        this.transactionTime = amount;
    }

    public void addProcessorInfoLines(Context context, Vector<String> receiptData, int length, boolean useHtml)
    {
        String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
        String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
        Hashtable<String, String> merchantValues = parseKeyValues(merchantInfo);
        Hashtable<String, String> deviceValues = parseKeyValues(deviceInfo);
        
        // Keys are looked up in upper case ("MERCHANTID", "TERMINALID"), so the parsed tables must
        // store upper-case keys. Otherwise nothing prints.
        if (merchantValues.containsKey("MerchantId".toUpperCase()))
        {
            String merchantId = merchantValues.get("MerchantId".toUpperCase());
            
            // A missing or empty ID prints no line, rather than a label with a blank value.
            if (merchantId != null && merchantId.equals("") == false)
            {
                addReceiptField(receiptData, context.getString(R.string.C_UNICO_Colon), merchantId, length, useHtml);
            }
        }
        
        if (deviceValues.containsKey("TerminalId".toUpperCase()))
        {
            String terminalId = deviceValues.get("TerminalId".toUpperCase());
            
            if (terminalId != null && terminalId.equals("") == false)
            {
                addReceiptField(receiptData, context.getString(R.string.TERMINAL_Colon), terminalId, length, useHtml);
            }
        }
    }

    public void setApprovalCode(String approvalCode)
    {
        this.approvalCode = approvalCode;
    }

    // also closes the <AB> element opened by the caller
    public void appendPaymentInfoXml(StringBuffer buffer)
    {
        buffer.append("<PaymentInfo>");
        
        // Each amount element appears only when the value is above zero. A zero tax leaves no
        // TaxAmount element at all.
        if (subtotal > 0L)
        {
            buffer.append("<AmountOfSale>");
            buffer.append(PosUtils.formatAmount(subtotal));
            buffer.append("</AmountOfSale>");
        }
        
        if (dutyAmount > 0L)
        {
            buffer.append("<TaxAmount>");
            buffer.append(PosUtils.formatAmount(dutyAmount));
            buffer.append("</TaxAmount>");
        }
        
        if (transactionTime > 0L)
        {
            buffer.append("<GrandTotal>");
            buffer.append(PosUtils.formatAmount(transactionTime));
            buffer.append("</GrandTotal>");
        }
        
        buffer.append("</PaymentInfo>");
        buffer.append("</AB>");
    }

    public void addResponseSlip(Vector<String> receiptData, int length)
    {
        // The response message is printed both above and below the amount and card lines.
        receiptData.add(PosUtils.centerText("** " + responseMessage + " **", length) + "\n");
        receiptData.add(PosUtils.formatColumns(getTransactionTypeName() + ":",
                AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(transactionTime), length));
        receiptData.add(PosUtils.formatColumns(appContext.getString(R.string.Card_Number_Colon),
                PosUtils.maskCardNumber(customerCode), length));
        receiptData.add(PosUtils.centerText("** " + responseMessage + " **", length) + "\n");
        // This passes true to skip the full EMV tag dump. Only the summary tag lines go on this
        // slip.
        addReceiptLines(receiptData, length, false, true);
        // Blank lines are added after the slip's last line.
        receiptData.add("\n\n\n\n\n");
    }

    // Adds the processor-specific merchant and terminal lines
    public void printSection(Vector<String> lines, int width, boolean isReprint)
    {
    	switch (AppConfig.getProcessor(appContext))
    	{
    		case 1:
    			addRetailerLines(appContext, lines, width, isReprint);
    			break;
    		case 2:
    			addMerchantLines(appContext, lines, width, isReprint);
    			break;
    		case 3:
    			addMerchantAndTerminalIds2(appContext, lines, width, isReprint);
    			break;
    		case 4:
    			printMerchantAndTerminalNumbers(appContext, lines, width, isReprint);
    			break;
    		case 5:
    			printUnicoAndTerminalIds(appContext, lines, width, isReprint);
    			break;
    		case 6:
    			printClientAndTerminalNumbers(appContext, lines, width, isReprint);
    			break;
    		case 7:
    			printMerchantAndTerminalNumbersSecond(appContext, lines, width, isReprint);
    			break;
    		case 8:
    			printMerchantAndTerminalNumbersThird(appContext, lines, width, isReprint);
    			break;
    		case 9:
    			printMerchantIdAndTerminalNumber(appContext, lines, width, isReprint);
    			break;
    		case 10:
    			printMerchantIdAndTerminalNumberSecond(appContext, lines, width, isReprint);
    			break;
    		case 11:
    			printMerchantIdAndTerminalNumberThird(appContext, lines, width, isReprint);
    			break;
    		case 12:
    			printMerchantAndTerminalNumbersFourth(appContext, lines, width, isReprint);
    			break;
    		case 13:
    			printStoreIdAndTerminalNumber(appContext, lines, width, isReprint);
    			break;
    		case 14:
    			addProcessorInfo2(appContext, lines, width, isReprint);
    			break;
    		case 15:
    			addProcessorInfoLines(appContext, lines, width, isReprint);
    			break;
    		case 16:
    			appendStoreIdLine(appContext, lines, width, isReprint);
    			break;
    		case 17:
    			appendStoreNumberLine(appContext, lines, width, isReprint);
    			break;
    		case 18:
    			appendMerchantIdLine(appContext, lines, width, isReprint);
    			break;
    		case 19:
    			appendMerchantIdAndTerminalLine(appContext, lines, width, isReprint);
    			break;
    		case 20:
    			appendMerchantAndTerminalLine(appContext, lines, width, isReprint);
    			break;
    		case 21:
    			appendMerchantNumberLine(appContext, lines, width, isReprint);
    			break;
    		case 22:
    			appendMerchantIdTerminalNumberLine(appContext, lines, width, isReprint);
    			break;
    		case 23:
    			appendMerchantIdAndTerminalNumberLine(appContext, lines, width, isReprint);
    			break;
    		case 24:
    			appendUnicoTerminalLine(appContext, lines, width, isReprint);
    			break;
    		case 25:
    			appendMerchantIdTerminalIdLine(appContext, lines, width, isReprint);
    			break;
    		case 26:
    			appendMerchantIdTerminalLine(appContext, lines, width, isReprint);
    			break;
    		case 27:
    			appendTerminalIdLine(appContext, lines, width, isReprint);
    			break;
    		case 28:
    			appendTerminalIdOnlyLine(appContext, lines, width, isReprint);
    			break;
    		default:
    			break;
    	}
    }

    public void setVoided(boolean flag)
    {
		this.taxExempt = flag;
	}

    @Override
    public int compareTo(Object another)
    {
    	return this.compareStartTime((Transaction)another);
    }

    // Item entries are separated by \u0002
    public String serializeItems()
    {
    	String result = "";
    	for (TaxLine item : items)
    	{
    		result = result + item.toString() + "\u0002";
    	}
    	return result;
    }

    public void setTenderType(int value)
    {
    	this.tenderType = value;
    }

    public void setSurchargeAmount(long value)
    {
    	this.approvedAmount = value;
    }

    public void printMerchantAndTerminalNumbers(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	String lTemp;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

    	//Parse K,V pairs to a hash table
    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String merchant = null;
    	String terminal = null;

    	//Merchant number should be in the merchant
    	if(mMerInfo.containsKey("MerchantNumber".toUpperCase()))
    		merchant = mMerInfo.get("MerchantNumber".toUpperCase());

    	//Terminal number should be found in the device.
    	if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
    		terminal = mDevInfo.get("TerminalNumber".toUpperCase());

    	// Print Merchant number
    	if(merchant != null && !merchant.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Merchant_Number_Colon);
    		addReceiptField(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setPinVerified(boolean value)
    {
    	this.voided = value;
    }

    public void setEntryIndex(int value)
    {
    	this.signatureType = value;
    }

    public void setFeeAmount(long value)
    {
    	this.dutyAmount = value;
    }

    public void printUnicoAndTerminalIds(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	String lTemp;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

    	//Parse K,V pairs to a hash table
    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String merchant = null;
    	String terminal = null;

    	//Merchant ID should be in the merchant
    	if(mMerInfo.containsKey("MerchantId".toUpperCase()))
    		merchant = mMerInfo.get("MerchantId".toUpperCase());

    	//Terminal ID should be found in the device.
    	if(mDevInfo.containsKey("TerminalId".toUpperCase()))
    		terminal = mDevInfo.get("TerminalId".toUpperCase());

    	// Print Merchant ID
    	if(merchant != null && !merchant.equals(""))
    	{
    		lTemp = appContext.getString(R.string.C_UNICO_Colon);
    		addReceiptField(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal ID
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.TERMINAL_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setCustomerName2(String name)
    {
    	this.employeeId = name;
	}

    public void setPrintable(boolean value)
    {
    	this.offline = value;
    }

    // Splits the issuer agreement into lines of eight words
    public String[] getIssuerAgreementLines2()
    {
        Resources resx = appContext.getResources();

        String agreement = resx.getString(R.string.Issuer_Agreement);
        if(voided)
            agreement = resx.getString(R.string.Issuer_Agreement_Pin);

        String[] words = agreement.split(" ");

        String[] lines = {"","","",""};
        for (int i = 0; i<words.length; i++)
        {
            String word = words[i];
            if (word != null)
            {
                int wNum = i / 8;
                lines[wNum] = lines[wNum] + word + " ";
            }
        }
        return lines;
    }

	public String getHash()
    {
    	return checkAccountNumber;
    }

    public void setApprovalIndex(int index)
    {
    	this.languageCode = index;
    }

    public void setTaxAmount(long value)
    {
    	this.subtotal = value;
    }

    public void printClientAndTerminalNumbers(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	String lTemp;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

    	//Parse K,V pairs to a hash table
    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String client = null;
    	String terminal = null;

    	//Client number should be in the merchant
    	if(mMerInfo.containsKey("ClientNumber".toUpperCase()))
    		client = mMerInfo.get("ClientNumber".toUpperCase());

    	//Terminal number should be found in the device.
    	if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
    		terminal = mDevInfo.get("TerminalNumber".toUpperCase());

    	// Print Client number
    	if(client != null && !client.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Client_Number_Colon);
    		addReceiptField(v, lTemp, client, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setCardLabel(String value)
    {
    	this.cardLabel = value;
    }

    public void setOfflineFlag(boolean value)
    {
    	this.settled = value;
    }

    // Fills the hash once from the transaction id, B code, amount, device id and transaction type
    public void computeHash()
    {
    	if (this.checkAccountNumber == null || this.checkAccountNumber.length() <= 0)
    	{
    		String tmp  = "";
    		tmp += transactionId;
    		tmp += bCode;
    		tmp += transactionTime;
    		tmp += AppConfig.getDeviceId(appContext);
    		tmp += transactionType;

    		byte[] d = new byte[20];
    		org.bouncycastle.crypto.digests.SHA1Digest lda = new org.bouncycastle.crypto.digests.SHA1Digest();
    		lda.reset();
    		lda.update(tmp.getBytes(), 0, tmp.length());
    		lda.doFinal(d, 0);
    		this.checkAccountNumber = PosUtils.bytesToHex(d);
    	}
    }

    public void setEntryModeIndex(int index)
    {
    	this.entryMode = index;
    }

    public void setBaseAmount2(long value)
    {
    	this.subtotal = value;
    }

    public void printMerchantAndTerminalNumbersSecond(Context appContext, Vector<String> lines, int width, boolean isReprint)
    {
        String dProcessor = null, mProcessor = null;
        mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
        dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

        Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
        Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

        String merchant = null;
        String terminal = null;
        String lTemp = "";

        //Merchant number should be in the merchant
        if(mMerInfo.containsKey("MerchantNumber".toUpperCase()))
            merchant = mMerInfo.get("MerchantNumber".toUpperCase());

        //Terminal number should be found in the device.
        if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
            terminal = mDevInfo.get("TerminalNumber".toUpperCase());

        // Print Merchant number
        if(merchant != null && !merchant.equals(""))
        {
            lTemp = appContext.getString(R.string.Merchant_Number_Colon);
            addReceiptField(lines, lTemp, merchant, width, isReprint);
        }

        // Print Terminal number
        if(terminal != null && !terminal.equals(""))
        {
            lTemp = appContext.getString(R.string.Terminal_Number_Colon);
            addReceiptField(lines, lTemp, terminal, width, isReprint);
        }
    }

    public void setCheckNumber(String value)
    {
    	this.maskedPan = value;
    }

    public void setDeclined(boolean value)
    {
    	this.receiptPrinted = value;
    }

    public String buildReceiptText(boolean isReprint)
    {
    	Resources res = appContext.getResources();
    	Vector<String> receipt = new Vector<>();
        receipt.add(PosUtils.htmlHeader());
        receipt.add(PosUtils.htmlTableOpen());

        if(isReprint)
        {
        	receipt.add(PosUtils.htmlCenteredRow(res.getString(R.string.Reprint)));
        	receipt.add(PosUtils.htmlSpacers(2));
        }

        addHeaderLines(receipt);
        receipt.add(PosUtils.htmlSpacers(3));

        receipt.addAll(buildReceiptLines(false));
        receipt.add(PosUtils.htmlSpacers(2));

        for(String one : getIssuerAgreementLines())
        {
        	if (one != null && !one.isEmpty())
        	{
        		receipt.addElement(PosUtils.htmlCenteredRow(one));
        	}
        }
        if(voided)
        {
            receipt.add(PosUtils.htmlSpacers(2));
            receipt.add(PosUtils.htmlCenteredRow(res.getString(R.string.No_signature_required)));
            receipt.add(PosUtils.htmlSpacers(2));
        }

        PosUtils.addTrailerLines(appContext, receipt);

        receipt.add(PosUtils.htmlSpacers(2));
        receipt.add(PosUtils.htmlCenteredRow(res.getString(R.string.Customer_Copy)));
        receipt.add(PosUtils.htmlSpacers(3));

        receipt.add(PosUtils.htmlTableClose());
        receipt.add(PosUtils.htmlFooter());

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i<receipt.size(); i++)
        {
        	sb.append(receipt.elementAt(i));
        }

        return sb.toString();
    }

    public void setSignatureStatus(int status)
    {
    	this.itemCount = status;
    }

    public void setCashbackAmount(long value)
    {
    	this.adjustedAmount = value;
    }

    public void printMerchantAndTerminalNumbersThird(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String merchant = null;
    	String terminal = null;
    	String lTemp = "";

    	//Merchant number should be in the merchant
    	if(mMerInfo.containsKey("MerchantNumber".toUpperCase()))
    		merchant = mMerInfo.get("MerchantNumber".toUpperCase());

    	//Terminal number should be found in the device.
    	if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
    		terminal = mDevInfo.get("TerminalNumber".toUpperCase());

    	// Print Merchant number
    	if(merchant != null && !merchant.equals("")) {
    		lTemp = appContext.getString(R.string.Merchant_Number_Colon);
    		addReceiptField(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals("")) {
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setDeviceName(String name)
    {
   		this.deviceName = name;
    }

    public boolean canCaptureSignature()
    {
    	return  (isCredit() && !(voided) &&
    		     (Session.isSettingOne(appContext, "SignatureCapture")));
    }

    public String getAvsAddress()
    {
    	return currencyCode;
    }

    public Vector<String> buildReceiptLines(boolean omitExtraFields)
    {
    	Vector<String> v = new Vector<>(46);

    	Resources res = appContext.getResources();

    	if ((processorReferenceNumber != null) && (!processorReferenceNumber.isEmpty())) {
    		v.add(PosUtils.htmlRow(res.getString(R.string.Processor_Reference_Number_Colon), processorReferenceNumber));
    	}
    	if ((transactionId != null) && (!transactionId.isEmpty())) {
    		v.add(PosUtils.htmlRow(res.getString(R.string.Transaction_Id_Colon), transactionId));
    	}
    	if ((batchNumber != null) && (!batchNumber.isEmpty())) {
    		v.add(PosUtils.htmlRow(res.getString(R.string.Batch_Number_Colon), batchNumber));
    	}
    	if (isCardPayment())
    	{
    		v.add(PosUtils.htmlRow(res.getString(R.string.Entry_Mode_Colon), PosUtils.getEntryModeName(appContext, entryMode, entryModeCode.equals("1"))));
            v.addElement(PosUtils.htmlRow(PosUtils.getCardTypeName(appContext, cardLabel, tenderType), getMaskedAccountNumber()));
    	}
    	else if (isCheck())
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.Check_Number_Colon), maskedPan));
    	}
		else if (isCash())
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.Tender_Type_Colon),
   		    	res.getString(Constants.tenderTypeLabels[tenderType])));
    	}
    	if (getAprvCode().length() > 0)
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.Aprv_Code_Colon), getAprvCode()));
    	}
    	if (responseMessage != null && responseMessage.length() > 0)
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.Response_Colon), responseMessage));
    	}
    	if (hasBillingInfo() && getAvsResponse() != '\0')
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.AVS_Response_Colon), "" + getAvsResponseText(appContext, getAvsResponse())));
    		if (hasAddress())
    			v.addElement(PosUtils.htmlRow(res.getString(R.string.AVS_Addr_Colon), getAvsAddress()));
    		if (hasZip())
    			v.addElement(PosUtils.htmlRow(res.getString(R.string.AVS_Zip_Colon), getAuthResponse()));
    	}

    	if (hasValidResponseFlag() && this.getCardEntryType() != '\0')
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.CVV_Response_Colon), "" + getCvvResponseDescription(appContext)));
    	}
    	String type = getTransactionTypeName();
        if (type.equals(appContext.getString(R.string.Cash_Advance)))
        {
            int index = type.indexOf("/");
            if (index > 0)
                type = type.substring(0,index);
        }
    	String sTransactionType = isCashAdvance() || isBalanceInquiry() ? type : (res.getString(Constants.tenderTypeLabels[tenderType]) + " " + type);
    	v.addElement(PosUtils.htmlRow(res.getString(R.string.Transaction_Type_Colon), sTransactionType));
    	if (isCashAdvance())
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.Total_Colon), AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(transactionTime)));
    	}
    	v.addElement(PosUtils.htmlSpacers(2));
    	if(!omitExtraFields)
    	{
    		this.addExtraFields(v, 0, true);
    	}
    	return v;
    }

    // A copies setting of 0 means the configured "ApprovedCopiesIndex" decides
    public void printReceipt(int copiesSetting)
    {
    	if( !this.isApproved() ||
            false == DeviceManager.isPrimaryReady() )
            return;

    	int copies = 1;
    	int iPrinterWidth = 0;

    	if(copiesSetting==0)
    	{
    		copiesSetting = Session.getIntSetting(appContext, "ApprovedCopiesIndex");

    		if(copiesSetting==0 &&
    		   !this.isBalanceInquiry() )
    		{
    			// No printing requested
    			return;
    		}
    		else if(copiesSetting==3)
    		{
    			// Print two
    			copies = 2;
    		}

    		if(this.isBalanceInquiry())
    		{
    			copies = 1;
    		}
    	}

        iPrinterWidth = DeviceManager.getPrimaryPeripheral().getBufferSize();

        for(; copies > 0; --copies)
        {
        	Vector<String> toPrint = new Vector<>();

        	if( Session.getSetting(appContext, "HeaderLine1").length()>0 )
        	{
        		toPrint.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine1"), iPrinterWidth) + "\n");
        	}

        	if( Session.getSetting(appContext, "HeaderLine2").length()>0 )
        	{
        		toPrint.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine2"), iPrinterWidth) + "\n");
        	}

        	if( Session.getSetting(appContext, "HeaderLine3").length()>0 )
        	{
        		toPrint.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine3"), iPrinterWidth) + "\n");
        	}

        	if( Session.getSetting(appContext, "HeaderLine4").length()>0 )
        	{
        		toPrint.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine4"), iPrinterWidth) + "\n");
        	}

        	if( Session.getSetting(appContext, "HeaderLine5").length()>0 )
        	{
        		toPrint.add(PosUtils.centerText(Session.getSetting(appContext, "HeaderLine5"), iPrinterWidth) + "\n");
        	}

        	// Print blank line between header and body of B code and txn type
        	toPrint.addElement("\n");

            String sCenterProperty_BCode = PosUtils.centerText(bCode,iPrinterWidth);
            toPrint.addElement(sCenterProperty_BCode);
            toPrint.addElement("\n\n");

        	printSection(toPrint, iPrinterWidth, false);

        	String sFormatColumnsProperty_DeviceName = PosUtils.formatColumns(Session.getSetting(appContext, "DeviceName"), deviceName, iPrinterWidth);
        	toPrint.add(sFormatColumnsProperty_DeviceName);
        	toPrint.addElement("\n");

        	if(copiesSetting == 3)
        	{
        		this.addTransactionLines(toPrint, iPrinterWidth, copies==1 );
        	}
        	else if(!this.isBalanceInquiry() && copiesSetting == 1 )
        	{
        		this.addTransactionLines(toPrint, iPrinterWidth, false);
        	}
        	else
        	{
        		this.addTransactionLines(toPrint,iPrinterWidth, true);
        	}

        	// Print blank line between transaction section and footer
        	toPrint.addElement("\n\n");

            StringBuffer printText = new StringBuffer();

            int size = toPrint.size();
            for(int i = 0; i < size; ++i)
            {
            	printText.append(toPrint.elementAt(i));
            }

            PosUtils.printLine(appContext, printText.toString());

            if(isCashAdvance())
            {
            	this.printSignature(iPrinterWidth);

            	if(copies == 2 || copiesSetting == 1)
            		this.printCopy(iPrinterWidth, true);

            	else
            		this.printCopy(iPrinterWidth, false);
            }
            else
            {
            	this.printCopy(iPrinterWidth, false);
            }

            PosUtils.printLineWithBreak(appContext, "");
        }
    }

    public void setApprovedAmount(long value)
    {
    	this.freightAmount = value;
    }

    public void printMerchantIdAndTerminalNumber(Context appContext, Vector<String> lines, int width, boolean isReprint)
    {
        String dProcessor = null, mProcessor = null;
        mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
        dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

        Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
        Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

        String merchant = null;
        String terminal = null;
        String lTemp = "";

        //Merchant ID should be in the merchant
        if(mMerInfo.containsKey("MerchantId".toUpperCase()))
            merchant = mMerInfo.get("MerchantId".toUpperCase());

        //Terminal number should be found in the device.
        if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
            terminal = mDevInfo.get("TerminalNumber".toUpperCase());

        // Print Merchant ID
        if(merchant != null && !merchant.equals(""))
        {
            lTemp = appContext.getString(R.string.Merchant_Id_Colon);
            addReceiptField(lines, lTemp, merchant, width, isReprint);
        }

        // Print Terminal number
        if(terminal != null && !terminal.equals(""))
        {
            lTemp = appContext.getString(R.string.Terminal_Number_Colon);
            addReceiptField(lines, lTemp, terminal, width, isReprint);
        }
    }

    public void setAvsAddressCode(String code)
    {
    	this.keySerialNumber = code;
    }

    public String getAprvCode()
    {
    	return approvalCode;
    }

    public void setAuthorizedAmount(long value)
    {
    	this.convenienceFee = value;
    }

    public void printMerchantIdAndTerminalNumberSecond(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	String lTemp;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");
    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String merchant = null;
    	String terminal = null;

    	//Merchant ID should be in the merchant
    	if(mMerInfo.containsKey("MerchantId".toUpperCase()))
    		merchant = mMerInfo.get("MerchantId".toUpperCase());
    	//Terminal number should be found in the device.
    	if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
    		terminal = mDevInfo.get("TerminalNumber".toUpperCase());

    	// Print Merchant ID
    	if(merchant != null && !merchant.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Merchant_Id_Colon);
    		addReceiptField(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setMerchantName(String value)
    {
    	this.rawResponse = value;
    }

    public long getSequenceNumber()
    {
    	return this.settlementTime;
    }

    public void setBalanceAmount(long value)
    {
    	this.shippingAmount = value;
    }

    public void printMerchantIdAndTerminalNumberThird(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	String lTemp;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

    	//Parse K,V pairs to a hash table
    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String merchant = null;
    	String terminal = null;

    	//Merchant ID should be in the merchant
    	if(mMerInfo.containsKey("MerchantId".toUpperCase()))
    		merchant = mMerInfo.get("MerchantId".toUpperCase());

    	//Terminal number should be found in the device.
    	if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
    		terminal = mDevInfo.get("TerminalNumber".toUpperCase());

    	// Print Merchant ID
    	if(merchant != null && !merchant.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Merchant_Id_Colon);
    		addReceiptField(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setLaneNumber(String num)
    {
    	this.locationText = num;
    }

    public char getAvsResponse()
    {
    	return avsCode;
    }

    public void setOriginalAmount(long value)
    {
    	this.gratuityAmount = value;
    }

    public void printMerchantAndTerminalNumbersFourth(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	String lTemp;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

    	//Parse K,V pairs to a hash table
    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String merchant = null;
    	String terminal = null;

    	//Merchant number should be in the merchant
    	if(mMerInfo.containsKey("MerchantNumber".toUpperCase()))
    		merchant = mMerInfo.get("MerchantNumber".toUpperCase());

    	//Terminal number should be found in the device.
    	if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
    		terminal = mDevInfo.get("TerminalNumber".toUpperCase());

    	// Print Merchant number
    	if(merchant != null && !merchant.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Merchant_Number_Colon);
    		addReceiptField(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setBCode(String value)
    {
    	this.bCode = value;
    }

    public void setDueAmount(long value)
    {
    	this.batchTime = value;
    }

    public void printStoreIdAndTerminalNumber(Context appContext, Vector<String> v, int width, boolean isReprint)
    {
    	String dProcessor = null, mProcessor = null;
    	String lTemp;
    	mProcessor = Session.getSetting(appContext,"MerchantProcessorInfo");
    	dProcessor = Session.getSetting(appContext,"DeviceProcessorInfo");

    	//Parse K,V pairs to a hash table
    	Hashtable<String, String> mMerInfo  = parseKeyValues(mProcessor);
    	Hashtable<String, String> mDevInfo  = parseKeyValues(dProcessor);

    	String store = null;
    	String terminal = null;

    	//Store ID should be in the merchant
    	if(mMerInfo.containsKey("StoreId".toUpperCase()))
    		store = mMerInfo.get("StoreId".toUpperCase());

    	//Terminal number should be found in the device.
    	if(mDevInfo.containsKey("TerminalNumber".toUpperCase()))
    		terminal = mDevInfo.get("TerminalNumber".toUpperCase());

    	// Print Store ID
    	if(store != null && !store.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Store_Id_Colon);
    		addReceiptField(v, lTemp, store, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addReceiptField(v, lTemp, terminal, width, isReprint);
    	}
    }

	public void setCashback(String v) {
		accountNumber = v;
	}

	// Masks every character of the account number except the last four.
	public String getMaskedAccountNumber() {
		String masked;
		if (customerCode == null) {
			masked = "";
		} else if (customerCode.length() > 4) {
			int hiddenCount = customerCode.length() - 4;
			int remainder = hiddenCount % 4;
			int groups = hiddenCount / 4;
			String prefix = "";
			if (remainder > 0) {
				for (int i = 0; i < remainder; i++) {
					prefix = prefix + "x";
				}
			}
			for (int i = 0; i < groups; i++) {
				prefix = prefix + "xxxx";
			}
			masked = prefix + customerCode.substring(customerCode.length() - 4);
		} else {
			masked = customerCode.length() == 4 ? "x" + customerCode : customerCode;
		}
		return masked;
	}

	public void appendStoreIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String storeId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("StoreId".toUpperCase())) {
			storeId = merchantData.get("StoreId".toUpperCase());
			if (storeId != null) {
				if (!storeId.equals("")) {
					addReceiptField(v, context.getString(R.string.Store_Id_Colon), storeId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setCC(String v) {
		cardHolderName = v;
	}

	public void setCTLS(long v) {
		discountAmount = v;
	}

	public void appendStoreNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String storeNumber = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("StoreNumber".toUpperCase())) {
			storeNumber = merchantData.get("StoreNumber".toUpperCase());
			if (storeNumber != null) {
				if (!storeNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Store_Number_Colon), storeNumber, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setSurcharge(String v) {
		entryModeCode = v;
	}

	public boolean isOptedIn() {
		return taxExempt;
	}

	public String getAttributeValue() {
		return employeeId;
	}

	public void setSubtotal(long v) {
		approvedAmount = v;
	}

	public void appendMerchantIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setCheckRef(String v) {
		expirationDate = v;
	}

	public String getMerchantIdentifier() {
		return cardLabel;
	}

	public void setDiscountAmount(long v) {
		surchargeAmount = v;
	}

	public void appendMerchantIdAndTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setStoreNumber(String v) {
		entryModeCode = v;
	}

	public void setPOSD(long v) {
		balanceAmount = v;
	}

	public void appendMerchantAndTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setLC(String v) {
		customerId = v;
	}

	public String getTerminalIdentifier() {
		return maskedPan;
	}

	public void appendMerchantNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantNumber = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantNumber".toUpperCase())) {
			merchantNumber = merchantData.get("MerchantNumber".toUpperCase());
			if (merchantNumber != null) {
				if (!merchantNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Number_Colon), merchantNumber, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setMerchantNumber(String v) {
		clerkId = v;
	}

	public String getDescriptor() {
		return deviceName;
	}

	public void appendMerchantIdTerminalNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setKValue(String v) {
		orderNumber = v;
	}

	// Serializes the record as fields separated by the ETX (0x03) character.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(4096);
		builder.append(currencyCode.length() > 0 ? currencyCode : " ").append("\u0003").append(approvalCode.length() > 0 ? approvalCode : " ").append("\u0003")
				.append(settlementTime).append("\u0003").append(avsCode).append("\u0003").append(customerCode.length() > 0 ? customerCode : " ")
				.append("\u0003").append(taxExempt).append("\u0003").append(employeeId.length() > 0 ? employeeId : " ").append("\u0003")
				.append(cardLabel.length() > 0 ? cardLabel : " ").append("\u0003").append(cashBack).append("\u0003")
				.append(maskedPan.length() > 0 ? maskedPan : " ").append("\u0003").append(trackData.length() > 0 ? trackData : " ")
				.append("\u0003").append(deviceName.length() > 0 ? deviceName : " ").append("\u0003").append(keySerialNumber.length() > 0 ? keySerialNumber : " ")
				.append("\u0003").append(cardFlags).append("\u0003").append(rawResponse.length() > 0 ? rawResponse : " ").append("\u0003").append(cvvCode)
				.append("\u0003").append(locationText.length() > 0 ? locationText : " ").append("\u0003").append(bCode.length() > 0 ? bCode : " ")
				.append("\u0003").append(expirationDate.length() > 0 ? expirationDate : " ").append("\u0003").append(invoiceNumber.length() > 0 ? invoiceNumber : " ")
				.append("\u0003").append(transactionTime).append("\u0003").append(customerId.length() > 0 ? customerId : " ").append("\u0003")
				.append(clerkId.length() > 0 ? clerkId : " ").append("\u0003").append(orderNumber.length() > 0 ? orderNumber : " ").append("\u0003")
				.append(purchaseOrderNumber.length() > 0 ? purchaseOrderNumber : " ").append("\u0003").append(notes.length() > 0 ? notes : " ").append("\u0003")
				.append(authorizationId.length() > 0 ? authorizationId : " ").append("\u0003").append(amount).append("\u0003")
				.append(referenceNumber.length() > 0 ? referenceNumber : " ").append("\u0003").append(serverId.length() > 0 ? serverId : " ").append("\u0003")
				.append(tableNumber.length() > 0 ? tableNumber : " ").append("\u0003").append(customerName.length() > 0 ? customerName : " ").append("\u0003")
				.append(billingAddress.length() > 0 ? billingAddress : " ").append("\u0003").append(retryCount).append("\u0003")
				.append(billingZip.length() > 0 ? billingZip : " ").append("\u0003").append(responseMessage.length() > 0 ? responseMessage : " ").append("\u0003")
				.append(cardToken.length() > 0 ? cardToken : " ").append("\u0003").append(subtotal).append("\u0003").append(adjustedAmount)
				.append("\u0003").append(signatureData.length() > 0 ? signatureData : " ").append("\u0003").append(approvedAmount).append("\u0003")
				.append(requestedAmount).append("\u0003").append(convenienceFee).append("\u0003").append(shippingAmount).append("\u0003").append(dutyAmount)
				.append("\u0003").append(settled).append("\u0003").append(freightAmount).append("\u0003").append(tenderType).append("\u0003")
				.append(checkNumber.length() > 0 ? checkNumber : " ").append("\u0003").append(tipAmount).append("\u0003").append(gratuityAmount)
				.append("\u0003").append(routingNumber.length() > 0 ? routingNumber : " ").append("\u0003").append(avsZipCode.length() > 0 ? avsZipCode : " ")
				.append("\u0003").append(checkAccountNumber.length() > 0 ? checkAccountNumber : " ").append("\u0003").append(transactionId.length() > 0 ? transactionId : " ")
				.append("\u0003").append(transactionType.length() > 0 ? transactionType : " ").append("\u0003").append(originalTransactionId.length() > 0 ? originalTransactionId : " ")
				.append("\u0003").append(authorizationSource.length() > 0 ? authorizationSource : " ").append("\u0003").append(languageCode).append("\u0003")
				.append(customerPhone.length() > 0 ? customerPhone : " ").append("\u0003").append(terminalId.length() > 0 ? terminalId : " ").append("\u0003")
				.append(accountNumber.length() > 0 ? accountNumber : " ").append("\u0003").append(cardHolderName.length() > 0 ? cardHolderName : " ").append("\u0003")
				.append(entryModeCode.length() > 0 ? entryModeCode : " ").append("\u0003").append(receiptCount).append("\u0003").append(entryMode).append("\u0003")
				.append(batchTime).append("\u0003").append(signatureType).append("\u0003").append(taxAmount).append("\u0003").append(balanceAmount)
				.append("\u0003").append(surchargeAmount).append("\u0003").append(feeAmount).append("\u0003").append(discountAmount).append("\u0003")
				.append(receiptEmail.length() > 0 ? receiptEmail : " ").append("\u0003").append(status).append("\u0003").append(voided)
				.append("\u0003").append(statusInformation).append("\u0003").append(issuerData).append("\u0003").append(verificationResults).append("\u0003")
				.append(applicationId).append("\u0003").append(applicationLabel).append("\u0003").append(cryptogram).append("\u0003").append(batchNumber)
				.append("\u0003").append(operatorId).append("\u0003").append(stationId).append("\u0003")
				.append(serializeItems().length() > 0 ? serializeItems() : " ").append("\u0003").append(customerEmail).append("\u0003").append(processorReferenceNumber)
				.append("\u0003").append(authorizationCode).append("\u0003").append(itemCount).append("\u0003").append(extraInfo).append("\u0003");
		// The fields after extraInfo, which parseRecord reads back when the record has them.
		builder.append(offline).append("\u0003").append(receiptPrinted).append("\u0003");
		for (String v : new String[] {identification, shiftId, version, posDevId, longitude, cvvData, originalApprovalCode, inquiryType,
				transactionRef, purchaseCode, encryptedTrack}) {
			builder.append(v != null && v.length() > 0 ? v : " ").append("\u0003");
		}
		builder.append(statusFlag).append("\u0003").append(settlementAmount).append("\u0003").append(emvFinished).append("\u0003")
				.append(complete).append("\u0003").append(direction).append("\u0003");
		return builder.toString();
	}

	public String getExtraInfo() {
		return keySerialNumber;
	}

	public void appendMerchantIdAndTerminalNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setStoreId(String v) {
		bCode = v;
	}

	public byte getAttributeType() {
		return cardFlags;
	}

	public void appendUnicoTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalId = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.C_UNICO_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null) {
				if (!terminalId.equals("")) {
					addReceiptField(v, context.getString(R.string.TERMINAL_Colon), terminalId, leftPadding, peerLayout);
				}
			}
		}
	}

	public String getCustomerCode() {
		return rawResponse;
	}

	public void appendMerchantIdTerminalIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalId = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null) {
				if (!terminalId.equals("")) {
					addReceiptField(v, context.getString(R.string.Terminal_Id_Colon), terminalId, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setStoreName(String v) {
		authorizationId = v;
	}

	public char getCardEntryType() {
		return cvvCode;
	}

	public void appendMerchantIdTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = Session.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = Session.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalId = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addReceiptField(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null) {
				if (!terminalId.equals("")) {
					addReceiptField(v, context.getString(R.string.TERMINAL_Colon), terminalId, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setAuthMessage(String v) {
		referenceNumber = v;
	}

	public String getCardLabel() {
		return locationText;
	}

	public void appendTerminalIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		Hashtable<String, String> deviceData = parseKeyValues(Session.getSetting(context, "DeviceProcessorInfo"));
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			String terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null && !terminalId.equals("")) {
				addReceiptField(v, context.getString(R.string.Terminal_Id_Colon), terminalId, leftPadding, peerLayout);
			}
		}
	}

	public void setDeviceTerminalId(String v) {
		serverId = v;
	}

	public String getApplicationLabel() {
		return bCode;
	}

	public void appendTerminalIdOnlyLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		Hashtable<String, String> deviceData = parseKeyValues(Session.getSetting(context, "DeviceProcessorInfo"));
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			String terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null && !terminalId.equals("")) {
				addReceiptField(v, context.getString(R.string.Terminal_Id_Colon), terminalId, leftPadding, peerLayout);
			}
		}
	}

	public void setDeviceTerminalNumber(String v) {
		tableNumber = v;
	}

    public boolean needsErrorPosition() {
        return languageCode != 0;
    }

    public String getCvvResponse() {
        return longitude;
    }

    public void setLongitude(String value) {
        longitude = value;
    }

    public void setOriginalApprovalCode(String value) {
        originalApprovalCode = value;
    }

    public String getBatchLabel() {
        return originalApprovalCode;
    }

    public void setEntryLabel(String value) {
        rawResponse = value;
    }

    public String getTransactionDate() {
        return maskedPan;
    }

    public void setCardType(String value) {
        customerCode = value;
    }

    public String getCardType2() {
        return customerCode;
    }

    /**
     * The tendered amount: sent as the requested amount (<Z>), and read back through getTotalAmount by
     * Order.fillTransaction and the order totals until the host's approved amount (<BZ>) replaces it.
     */
    public void setAdjustedAmount(long value) {
        amount = value;
        adjustedAmount = value;
        transactionTime = value;
    }

    public void setAttributeValue(String value) {
        cvvData = value;
    }

    public String getCardToken() {
        return cvvData;
    }

    public void setDefaultMode(int value) {
        retryCount = value;
    }

    public void setAuthCode(String value) {
        accountNumber = value;
    }

    public String getProcessorName() {
        return accountNumber;
    }

    /** The host's EMV response (<DE> of the reply), which startEmvChip hands back to the chip. */
    public String getEmvRequestData() {
        return cardHolderName;
    }

    public void setMerchantKey(String value) {
        customerId = value;
    }

    public String getAuthCode() {
        return customerId;
    }

    public String getProcessorName2() {
        return version;
    }

    public void setVersion(String value) {
        version = value;
    }

    public void setProcessorName(String value) {
        posDevId = value;
    }

    public String getPosDevId() {
        return posDevId;
    }

    public void setFieldI(String value) {
        checkNumber = value;
    }

    public void setE2eKsn(String value) {
        verificationResults = value;
    }

    public void setReceiptSequence(long value) {
        settlementTime = value;
    }

    public void setFieldQ(String value) {
        inquiryType = value;
    }

    public String getInquiryType() {
        return inquiryType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setFieldD(String value) {
        transactionRef = value;
    }

    public String getTransactionRef() {
        return transactionRef;
    }

    public void setCashbackAmount2(long value) {
        feeAmount = value;
    }

    public long getCashbackAmount2() {
        return feeAmount;
    }

    public void setIdentification(String value) {
        identification = value;
    }

    public String getIdentification() {
        return identification;
    }

    public void setTaxExempt(boolean value) {
        taxExempt = value;
    }

    public void setTip(long value) {
        tipAmount = value;
    }

    public long getCashBack() {
        return cashBack;
    }

    public void setItemCount(int value) {
        itemCount = value;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setShiftId(String value) {
        shiftId = value;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setState(int value) {
        status = value;
    }

    public void setOffline(boolean value) {
        status = value ? 1 : 0;
    }

    public boolean isOnlineOnly() {
        return status == 0;
    }

    public void setSettlementAmount(long value) {
        settlementAmount = value;
    }

    public long getChangeAmount() {
        return settlementAmount;
    }

    public void setPromotionValue(long value) {
        taxAmount = value;
    }

    public void incrementSequenceNumber() {
        languageCode++;
    }

    /** The reply's extra fields, shown as "key: value" lines like addExtraFields prints them. */
    public String getExtraData() {
        return stationId;
    }

    public boolean isWalletTransfer() {
        return tenderType == 9;
    }

    public boolean isIssuerGiftCard() {
        return authorizationCode.contains("51");
    }

    public void setInvoiceNumber(String value) {
        customerId = value;
    }

    public void setResponseCode(String value) {
        cardToken = value;
    }

    public String getAvsDescription(Context context) {
        return getAvsResponseText(context, getAvsResponse());
    }

    public long getOriginalAmount() {
        return gratuityAmount;
    }

    public void setRequestedAmount(long value) {
        transactionTime = value;
    }

    public void setVoidType(String value) {
        inquiryType = value;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public void setStatusFlag(boolean value) {
        statusFlag = value;
    }

    /** CardPaymentFragment hands its pinless flag here: a card verified without a PIN is signed for (needsSignature). */
    public void setPartialApproval(boolean value) {
        receiptPrinted = value;
    }

    public boolean isSignatureRequired() {
        return receiptPrinted;
    }

    public void setEncryptedTrack(String value) {
        encryptedTrack = value;
    }

    public void setPurchaseCode(String value) {
        purchaseCode = value;
    }

    public boolean isOfflineApproved() {
        return responseMessage.equals("APRVD-OFFLNE");
    }

    public boolean isPartiallyApproved() {
        return "010".equalsIgnoreCase(cardToken) || responseMessage.contains("PARTIAL");
    }

    public boolean isEmvDeclined() {
        return cardToken.equals("FFF");
    }

    public boolean isNoResponse() {
        return cardToken.equals("FE4");
    }

    public boolean isHostUnavailable() {
        return cardToken.equals("FE3");
    }

    /** A chip (EMV) transaction: the host's answer goes back to the card before the payment completes. */
    public boolean needsRetry() {
        return isEmv() && isChip();
    }

    public void markOfflineDeclined() {
        status = 1;
    }

    public void markEmvFinished() {
        emvFinished = true;
    }

    public boolean isSent() {
        return emvFinished;
    }

    public boolean isEmv() {
        return accountNumber.length() > 0;
    }

    public boolean isChip() {
        return !settled;
    }

    public void markComplete() {
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isDeleted() {
        return transactionType.equals("L-Void");
    }

    /** An inquiry tenders nothing, so an order does not keep it among its payments. */
    public boolean isTemporary() {
        return isInquiry() || isBalanceInquiry();
    }

    public boolean requiresSignature() {
        return needsSignature() && canCaptureSignature();
    }

    public boolean isSignatureWaived() {
        return !needsSignature();
    }

    public boolean hasDisclaimer() {
        return isCardPayment() && (isApproved() || isPartiallyApproved());
    }

    public void printMerchantSection(int width) {
        Vector<String> lines = new Vector<String>();
        printSection(lines, width, false);
        PosUtils.printVector(appContext, lines);
    }

    public void setSurcharge(long value) {
        requestedAmount = value;
    }

    public void addReceiptHeader(Vector<String> lines, int width, boolean html) {
        addReceiptHeader(lines, width);
    }

    public void addDetailLines(Vector<String> lines, int width, boolean extended) {
        addTransactionLines(lines, width, extended);
    }
}
