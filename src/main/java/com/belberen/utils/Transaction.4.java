package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Environment;

import com.bugreport.agent.ErrorReporter;
import com.belberen.cashregister.R;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PeripheralDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Holds one transaction parsed from a tagged response string. It builds the receipt lines, request
 * XML, header and signature printout for that transaction.
 */
public class Transaction implements Comparable {
    public static String TAG = "TransactionClass";
    private String entryModeCode;
    private String accountNumber;
    private String cardHolderName;
    private long amount;
    private String invoiceNumber;
    private String approvalOutput;
    private String avsAddressResponse;
    private String bankUnit;
    private String batchId;
    private int offlineFlag;
    private String agencyCode;
    private long agencyAmount;
    private String signatureData;
    private String accountNumber2;
    private String accountName;
    private boolean noSignatureRequired;
    private String applicationLabel;
    private String processorReferenceNumber;
    private String cardBrand;
    private String acquirerName;
    private int cardEntryCode;
    private String bankInfo;
    private String responseMessage;
    private int networkStatus;
    private long sequenceNumber;
    private long settlementAmount;
    private int retryCount;
    private String receiptLabel;
    private String orderNote;
    private String optionalNote;
    private String batchNumber;
    private String additionalData;
    private String authId;
    private int auxiliaryCount;
    private long auxiliaryValue;
    private String extraInfo;
    private String responseCode;
    private long taxAmount;
    private long adjustedAmount;
    private boolean printSignatureLine;
    private String extendedData;
    private long subtotal;
    private long surcharge;
    private long balanceAmount;
    private boolean offlineFlag2;
    private int tenderType;
    private String bankCode;
    private long balanceDue;
    private String authMethod;
    private String avsZip;
    private String signatureId;
    private String transactionId;
    private String transactionType;
    private String authSource;
    private String authResponse;
    private String supplementalInfo;
    private String descriptor;
    private long networkMessageCode;
    private String headerText;
    private String approvalCode;
    private long amount2;
    private String accountNumber3;
    private boolean approvalFlag;
    private String authMethod2;
    private String cardLabel;
    private long baseAmount;
    private String checkNumber;
    private String clerkNumber;
    private String customerId;
    private char cvvResponseCode;
    private String accountName2;
    private String bCode;
    private final String recordKey;
    private int status;
    private int subStatus;
    private int entryMode;
    private Context appContext;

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
            if (descriptor == null || descriptor.equals(""))
                tName = res.getString(R.string.Inquiry);
            else if (descriptor.equals("R"))
                tName = res.getString(R.string.Reversal);
            else if (descriptor.equals("V"))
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
        return authSource;
    }

    public String getAuthResponse() {
        return authResponse;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public long getNetworkMessageCode() {
        return networkMessageCode;
    }

    public int getNetworkStatus() {
        return networkStatus;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public long getSettlementAmount() {
        return settlementAmount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getReceiptLabel() {
        return receiptLabel;
    }

    public String getOrderNote() {
        return orderNote;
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

    public String getCvvResponseText(Context context) {
        return getCvvMatchText(context, getCvvResponseCode());
    }

    /**
     * Build a vector of strings containing the transaction information for the
     * transaction in a format that can be printed or displayed.
     *
     * @param forPrinting if false, the extra fields are appended as HTML rows
     * @return A vector of type String containing the receipt lines.
     */
    public Vector<String> buildReceiptLines(boolean forPrinting) {
        // 46 is only the initial capacity, and the vector grows as needed.
        Vector<String> lines = new Vector<String>(46);

        Resources r = appContext.getResources();

        if (processorReferenceNumber != null && !processorReferenceNumber.isEmpty())
            lines.add(PosUtils.htmlRow(r
                    .getString(R.string.Processor_Reference_Number_Colon), processorReferenceNumber));

        if (transactionId != null && !transactionId.isEmpty())
            lines.add(PosUtils.htmlRow(r.getString(R.string.Transaction_Id_Colon),
                    transactionId));

        if (batchNumber != null && !batchNumber.isEmpty()) {
            lines.add(PosUtils.htmlRow(r.getString(R.string.Batch_Number_Colon),
                    batchNumber));
        }

        // entryModeCode must be non-null for card payments, and only "1" marks PIN entry.
        if (isCardPayment()) {
            boolean hasPin = entryModeCode.equals("1");
            lines.add(PosUtils.htmlRow(r.getString(R.string.Entry_Mode_Colon),
                    PosUtils.getEntryModeName(appContext, entryMode, hasPin)));

            lines.addElement(PosUtils.htmlRow(PosUtils.getCardTypeName(appContext, cardLabel, tenderType),
                    getMaskedAccountNumber()));

        } else if (isCheck()) {
            // for checks, add the check number
            lines.addElement(PosUtils.htmlRow(r.getString(R.string.Check_Number_Colon),
                    checkNumber));
        } else if (isCash()) {
            // for cash, print a tendertype line
            lines.addElement(PosUtils.htmlRow(r.getString(R.string.Tender_Type_Colon),
                    r.getString(Constants.tenderTypeLabels[tenderType])));
        }

        // approvalCode must be non-null here, because only emptiness is tested.
        if (approvalCode.length() > 0)
            lines.addElement(PosUtils.htmlRow(r.getString(R.string.Aprv_Code_Colon),
                    approvalCode));

        if (responseMessage != null && responseMessage.length() > 0) {
            lines.addElement(PosUtils.htmlRow(r.getString(R.string.Response_Colon),
                    responseMessage));
        }

        // AVS response line
        if (hasBillingInfo()) {
            // A code of 0 means no AVS response, and then the address and zip rows are skipped
            // too.
            char avsCode = getAvsResponse();
            if (avsCode != 0) {
                lines.addElement(PosUtils.htmlRow(r
                        .getString(R.string.AVS_Response_Colon), "" + getAvsResponseText(appContext)));
                if (hasAddress()) {
                    // AVS address line
                    lines.addElement(PosUtils.htmlRow(r
                            .getString(R.string.AVS_Addr_Colon), getAvsAddress()));
                }
                if (hasZip()) {
                    // AVS Zip line
                    lines.addElement(PosUtils.htmlRow(r
                            .getString(R.string.AVS_Zip_Colon), getAuthResponse()));
                }
            }
        }

        // CVV response line
        if (hasValidResponseFlag()) {
            char cvvCode = getCvvResponseCode();
            if (cvvCode != 0) {
                lines.addElement(PosUtils.htmlRow(
                        r.getString(R.string.CVV_Response_Colon),
                        "" + getCvvResponseText(appContext)));
            }
        }

        String ttype = getTransactionTypeName();

        // Only text before the first '/' is kept, so a label "A/B" becomes "A". A slash at
        // position 0 is left as is.
        if (ttype.equals(appContext.getString(R.string.Cash_Advance))) {
            int slashPos = ttype.indexOf("/");

            if (slashPos > 0) {
                ttype = ttype.substring(0, slashPos);
            }
        }

        // the tender type label is only prefixed for other transaction kinds
        if (isCashAdvance() || isBalanceInquiry()) {
            lines.addElement(PosUtils.htmlRow(r
                    .getString(R.string.Transaction_Type_Colon), ttype));
        } else {
            lines.addElement(PosUtils.htmlRow(r.getString(R.string.Transaction_Type_Colon),
                    r.getString(Constants.tenderTypeLabels[tenderType]) + " " + ttype));
        }

        // For cash advance transactions only:
        // "Total" goes below the "Transaction Type:" line in the same format.
        if (isCashAdvance()) {
            lines.addElement(PosUtils.htmlRow(r.getString(R.string.Total_Colon), AppConfig
                    .getCurrencySymbol(appContext) + amount));
        }
        lines.addElement(PosUtils.htmlSpacers(2));

        // For display, the extra fields are appended as HTML rows with a width of 0.
        if (forPrinting == false) {
            addExtraFields(lines, 0, true);
        }

        return lines;
    }

    public void setCvvResponseCode(char code) {
        cvvResponseCode = code;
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
                    String signatureFileName = SignatureUtils.readSignatureFile(signatureId);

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
                    String fileNameBMP = signatureId + ".bmp";
                    byte[] imageData = null;
                    String _path = Environment.getExternalStorageDirectory().getPath();
                    final  File fileBmp = new File(_path + File.separator + "CA", fileNameBMP);
                    try {

                        InputStream ims = new FileInputStream(fileBmp);
                        // available() is used as the file length, and the file is read with one
                        // read call.
                        imageData = new byte[ims.available()];
                        ims.read(imageData);
                        ims.close();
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
            if (noSignatureRequired == false && printSignatureLine == true) {
                // Signature line is only present if signature flag is
                // set.
                PosUtils.printLine(appContext, PosUtils.centerText(
                        "X_______________________", columns) + "\n");
                if (cardHolderName.length() > 0) {
                    PosUtils.printLine(appContext, PosUtils.centerText(
                            cardHolderName, columns)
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
            } else if (noSignatureRequired) {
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
        baseAmount = base;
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
            checkNumber = tmp.trim();
            // A check number of "0" is stored as empty.
            if (checkNumber.equals("0"))
                checkNumber = "";
        }
        // This must stay after the <BS> block, because the tender type is mapped using the check
        // number just parsed.
        tmp = PosUtils.substringBetween(result, "<BY>", "</BY>");
        if (tmp.length() > 0) {
            tenderType = Constants.mapStatusCodeForValue(PosUtils
                    .parseIntOrZero(tmp), checkNumber);
        }

        tmp = PosUtils.substringBetween(result, "<BI>", "</BI>");
        if (tmp.length() > 0) {
            bankInfo = tmp;
        }
        tmp = PosUtils.substringBetween(result, "<AP>", "</AP>").trim();

        if (tmp.length() > 0) {
            applicationLabel = tmp;
        }
        tmp = PosUtils.substringBetween(result, "<BC>", "</BC>").trim();
        if (tmp.length() > 0)
            bankCode = tmp;

        tmp = PosUtils.substringBetween(result, "<BB>", "</BB>").trim();

        if (tmp.length() > 0) {
            batchId = tmp;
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
            accountNumber3 = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<D>", "</D>").trim();
        if (tmp.length() > 0) {
            authMethod = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AJ>", "</AJ>").trim();
        if (tmp.length() > 0) {
            avsZip = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AI>", "</AI>").trim();
        if (tmp.length() > 0)
            if (tmp.equals("1")) {
                approvalFlag = true;
            } else {
                approvalFlag = false;
            }

        tmp = PosUtils.substringBetween(result, "<G>", "</G>").trim();
        if (tmp.length() > 0) {
            accountNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<E>", "</E>").trim();
        if (tmp.length() > 0) {
            cardHolderName = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<H>", "</H>").trim();
        if (tmp.length() > 0) {
            headerText = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<I>", "</I>").trim();
        if (tmp.length() > 0) {
            authResponse = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<T>", "</T>").trim();

        if (tmp.length() > 0) {
            taxAmount = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<AQ>", "</AQ>").trim();

        if (tmp.length() > 0) {
            baseAmount = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<U>", "</U>").trim();

        if (tmp.length() > 0) {
            balanceAmount = PosUtils.parseAmountToCents(tmp);
        }

        // parse subtotal
        tmp = PosUtils.substringBetween(result, "<V>", "</V>").trim();

        if (tmp.length() > 0) {
            subtotal = PosUtils.parseAmountToCents(tmp);
        }

        // parse balance due
        tmp = PosUtils.substringBetween(result, "<W>", "</W>").trim();

        if (tmp.length() > 0) {
            balanceDue = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<Z>", "</Z>").trim();

        if (tmp.length() > 0) {
            amount = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<AR>", "</AR>").trim();

        if (tmp.length() > 0) {
            accountName2 = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AS>", "</AS>").trim();

        if (tmp.length() > 0) {
            authSource = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AK>", "</AK>").trim();

        if (tmp.length() > 0) {
            signatureData = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AG>", "</AG>").trim();

        if (tmp.length() > 0) {
            agencyCode = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AH>", "</AH>").trim();

        if (tmp.length() > 0) {
            agencyAmount = PosUtils.parseAmountToCents(tmp);
        }

        tmp = PosUtils.substringBetween(result, "<AL>", "</AL>").trim();

        if (tmp.length() > 0) {
            accountNumber2 = tmp;
        }

        // <CB> is read after <BI> and overwrites bankInfo whenever both tags are present.
        tmp = PosUtils.substringBetween(result, "<CB>", "</CB>").trim();
        if (tmp.length() > 0)
            bankInfo = tmp;

        tmp = PosUtils.substringBetween(result, "<AN>", "</AN>").trim();
        if (tmp.length() > 0)
            accountName = tmp;

        tmp = PosUtils.substringBetween(result, "<AO>", "</AO>").trim();
        if (tmp.length() > 0)
            approvalOutput = tmp;

        tmp = PosUtils.substringBetween(result, "<BA>", "</BA>").trim();
        if (tmp.length() > 0)
            authMethod2 = tmp;

        tmp = PosUtils.substringBetween(result, "<AW>", "</AW>").trim();
        // Integer.parseInt is not guarded here, so non-numeric text throws out of parseResponse
        // and leaves every later field unparsed.
        if (tmp.length() > 0)
            cardEntryCode = Integer.parseInt(tmp);

        tmp = PosUtils.substringBetween(result, "<AX>", "</AX>").trim();
        if (tmp.length() > 0)
            acquirerName = tmp;

        tmp = PosUtils.substringBetween(result, "<BJ>", "</BJ>").trim();
        if (tmp.length() > 0) {
            if (tmp.equals("1")) {
                offlineFlag2 = true;
            } else {
                offlineFlag2 = false;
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
            customerId = tmp;
        }

        tmp = PosUtils
                .substringBetween(result, "<ClerkNumber>", "</ClerkNumber>")
                .trim();
        if (tmp.length() == 0) {
            tmp = PosUtils.substringBetween(result, "<K>", "</K>").trim();
        }
        if (tmp.length() > 0) {
            clerkNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<InvoiceNumber>",
                "</InvoiceNumber>").trim();
        if (tmp.length() == 0) {
            tmp = PosUtils.substringBetween(result, "<M>", "</M>").trim();
        }
        if (tmp.length() > 0) {
            invoiceNumber = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<BU>", "</BU>").trim();
        if (tmp.length() > 0) {
            bankUnit = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<BV>", "</BV>").trim();
        if (tmp.length() > 0) {
            avsAddressResponse = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<CC>", "</CC>")
                .trim();

        if (tmp.length() > 0) {
            signatureId = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AF>", "</AF>").trim();

        if (tmp.length() > 0) {
            approvalCode = tmp;
        }

        tmp = PosUtils.substringBetween(result, "<AC>", "</AC>").trim();

        if (tmp.length() > 0) {
            responseCode = tmp;
        }

        // responseCode must already be non-null here, from this response or an earlier one. A code
        // of "000" always uses the localized approval text and ignores <AD>.
        if (responseCode.equals("000")) {
            responseMessage = context.getString(R.string.Approved);
        } else {
            tmp = PosUtils.substringBetween(result, "<AD>", "</AD>").trim();
            if (tmp.length() > 0) {
                responseMessage = tmp;
            }
        }

        tmp = PosUtils.substringBetween(result, "<CK>", "</CK>").trim();

        if (tmp.length() > 0) {
            surcharge = PosUtils.parseAmountToCents(tmp);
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
                ErrorReporter.logException(e);
            }
        }
        if (cardLabel == null || cardLabel.isEmpty()) {
            cardLabel = "00";
        }

        tmp = PosUtils.substringBetween(result, "<BZ>", "</BZ>");
        if (tmp.length() > 0) {
            amount2 = PosUtils
                    .parseAmountToCents(tmp);
        }
        // adjustedAmount is always copied from amount2, even when <BZ> is absent; in that case it
        // takes the previous amount2.
        adjustedAmount = amount2;

        tmp = PosUtils
                .substringBetween(result, "<NM>", "</NM>").trim();
        // These four numeric tags reset to 0 when absent or unparsable, unlike the other fields,
        // which keep their prior value. Integer.valueOf also rejects values outside the int range,
        // so those become 0 as well.
        if (tmp.length() > 0) {
            try {
                networkMessageCode = Integer.valueOf(tmp).intValue();
            } catch (Exception e) {
                networkMessageCode = 0L;
            }
        } else {
            networkMessageCode = 0L;
        }

        tmp = PosUtils
                .substringBetween(result, "<NS>", "</NS>").trim();
        if (tmp.length() > 0) {
            try {
                sequenceNumber = new Integer(tmp).intValue();
            } catch (Exception e) {
                sequenceNumber = 0L;
            }
        } else {
            sequenceNumber = 0L;
        }

        tmp = PosUtils
                .substringBetween(result, "<NN>", "</NN>").trim();
        if (tmp.length() > 0) {
            try {
                networkStatus = Integer.valueOf(tmp);
            } catch (Exception e) {
                networkStatus = 0;
            }
        } else {
            networkStatus = 0;
        }

        tmp = PosUtils.substringBetween(result, "<Offline>", "</Offline>")
                .trim();
        if (tmp.length() > 0) {
            try {
                offlineFlag = Integer.valueOf(tmp);
            } catch (Exception e) {
                offlineFlag = 0;
            }
        } else {
            offlineFlag = 0;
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
                addLabelValue(lines, label, value, width, forPrinting);
            }
        }

        final String terminalIdLabel = "TerminalId".toUpperCase();
        if (info2.containsKey(terminalIdLabel)) {
            String value = info2.get(terminalIdLabel);
            if (value != null && !value.equals("")) {
                String label = context.getString(R.string.TERMINAL_Colon);
                addLabelValue(lines, label, value, width, forPrinting);
            }
        }
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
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
        lines.addElement(PosUtils.centerText(applicationLabel, width));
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
        if (isApproved() || isOfflineDeclined() || (isGiftCard() && cardBrand.contains("51"))) {
            // authId is split as a query string. A key with an empty value is shown alone, wrapped
            // to the given width, instead of as a label and value pair.
            Map<String, String> vals = PosUtils.parseQueryString(authId);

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

}
