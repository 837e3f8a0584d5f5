package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import com.belberen.cashregister.R;
import com.crash.reporting.ErrorReporter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Transaction implements Comparable {
    public static String transactionClassName = "TransactionClass";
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
    private ArrayList<LineItem> items;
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
        return Transaction.getIndexedCharLabel(context, PosUtils.getCardIndex(cardName), code);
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
            return Session.getSetting(this.appContext, label);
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
                vector.add(PosUtils.formatColumns(resources.getString(R.string.AVS_Zip_Colon), this.getAvsZipCode2(), width));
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
        return invoiceNumber;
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

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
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
        return referenceNumber;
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
}
