package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import com.belberen.cashregister.R;
import com.belberen.deviceutils.DeviceManager;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Transaction implements Comparable {
    static final int CREDIT = 4;
    static final int DEBIT = 6;
    static final int GIFT = 7;
    static final int OTHER = 8;
    public static String transactionClassName = "TransactionClass";
    private static final int CASH = 2;
    private static final int CHECK = 3;
    private String cardHolder;
    private String cardIssuer;
    private String entryModeCode;
    private String accountNumber;
    private String entryModeCode2;
    private long amount;
    private String invoiceNumber;
    private String approvalOutput;
    private String avsAddressResponse;
    private String bankUnit;
    private String customerCodeValue;
    private int offlineMode;
    private String agencyCode;
    private long agencyAmount;
    private String signatureData;
    private String accountNumber2;
    private String accountName;
    private boolean responseFlag;
    private String applicationLabel;
    private String gatewayReference;
    private String processorReferenceNumber;
    private String cardBrand;
    private String acquirerName;
    private int cardEntryCode;
    private String bankInfo;
    private String responseMessage;
    private int cardEntryIndex;
    private long maxTip;
    private long lastIndex;
    private int errorPosition;
    private String entryIndicator;
    private String descriptor;
    private long authorizedAmount;
    private long approvedAmount;
    private String customerName;
    private String customerAddress;
    private String customerZip;
    private String ticketNumber;
    private String referenceId2;
    private String clerkId;
    private String batchNumber;
    private String checkRef;
    private String authId;
    private int acquirerType;
    private long grossAmount;
    private ArrayList<TaxLine> items;
    private String receiptReference;
    private String responseCode;
    private long sequence;
    private long totalAmount;
    private boolean swipedFlag;
    private String additionalData;
    private long subtotal;
    private long surcharge;
    private long balanceAmount;
    private long discount;
    private long fee;
    private boolean swiped;
    private long balance;
    private int tenderType;
    private String receiptNumber;
    private long tip;
    private long availableCredit;
    private String authMethod;
    private String avsZipCode;
    private String avsAddress;
    private String transactionId;
    private String transactionType;
    private String authSource;
    private String authResponse;
    private String authResponseText;
    private long discountAmount;
    private String avsAddress2;
    private String approvalCode;
    private long amount2;
    private char avsResponse;
    private String accountNumber3;
    private int keyType;
    private boolean approvalFlag;
    private String authMethod2;
    private String cardLabel;
    private long cashBack;
    private String checkNumber;
    private String authorizationCode;
    private String deviceName;
    private String customerId;
    private byte attributeType;
    private String attributeValue;
    private char cardEntryType;
    private String accountName2;
    private String gatewayName;
    private final String label;
    private int index;
    private int count;
    private int entryMode;
    private boolean selected;
    private Context appContext;

    public void setLineItems( ArrayList<TaxLine> lineItems ) {
        items = lineItems;
    }

    // HtmlRow
    public void addPaymentDetails(Vector<String> tokens, int i) {
        Resources r = appContext.getResources();
        tokens.addElement(PosUtils.htmlRow(r.getString(R.string.Payment) + " "
                        + i + ":",
                AppConfig.getCurrencySymbol(appContext)
                        + PosUtils.formatAmount(amount)));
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
                    r.getString(R.string.Check_Number_Colon), checkNumber));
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
                AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(amount), width));
        if ( isCardPayment() ) {
            tokens.addElement(PosUtils.formatColumns(r.getString(R.string.Entry_Mode_Colon),
                    PosUtils.getEntryModeName(appContext, entryMode, entryModeCode.equals("1")), width));

            // card type and masked card number
            tokens.addElement(PosUtils.formatColumns(PosUtils.getCardTypeName(appContext, cardLabel, tenderType), getMaskedAccountNumber(), width));
        } else if ( isCheck() ) {
            tokens.addElement(PosUtils.formatColumns(r.getString(R.string.Check_Number_Colon), checkNumber, width));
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
                    checkNumber, lineLength));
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
                            getAvsZipCode2(), lineLength));
                }
            }
        }

        if ( hasValidResponseFlag() ) {
            if ( getCardEntryType() != 0 ) {
                receiptLines.add(PosUtils.formatColumns(r.getString(R.string.CVV_Response_Colon),
                        "" + getCvvResponseText(appContext), lineLength));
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
                    AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(subtotal)));
        } else {
            receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Subtotal_Colon),
                    AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(subtotal),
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

        if ( tip > 0 ) {
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(r.getString(R.string.Tip_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(tip)));
            } else {
                receiptLines.addElement(PosUtils.formatColumns(r.getString(R.string.Tip_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(tip),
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

        if ( surcharge > 0 ) {
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(
                        getSwipeFeeLabel(),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(surcharge)));
            } else {
                lineItem = PosUtils.formatColumns(getSwipeFeeLabel(),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(surcharge),
                        lineLength);
                receiptLines.add(lineItem);
            }
        }

        if ( isSale() && hasResponse() ) {
            receiptLines
                    .addElement(PosUtils.formatColumns(
                            r.getString(R.string.Total_Colon),
                            AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(amount),
                            lineLength));
        } else if ( transactionType.equals("Reversal")
                || transactionType.equals("Void") ) {
            if ( html ) {
                receiptLines.addElement(PosUtils.htmlRow(r
                                .getString(R.string.Total_Colon), "("
                        + AppConfig.getCurrencySymbol(appContext)
                        + PosUtils.formatAmount(getTaxAmount()) + ")"));
            } else {
                receiptLines
                        .addElement(PosUtils.formatColumns(
                                r.getString(R.string.Total_Colon),
                                "("
                                        + AppConfig.getCurrencySymbol(appContext)
                                        + PosUtils.formatAmount(getTaxAmount())
                                        + ")", lineLength));
            }
        } else if ( !transactionType.equals("BalanceInquiry") ) {
            String totalString;

            if ( transactionType.equals("Sale") || transactionType.equals("Charge") ) {
                totalString = AppConfig.getCurrencySymbol(appContext)
                        + PosUtils.formatAmount(totalAmount);
            } else {
                totalString = "("
                        + AppConfig.getCurrencySymbol(appContext)
                        + (transactionType.equals("Return") || transactionType.equals("Refund") ? PosUtils
                        .formatAmount(totalAmount) : PosUtils
                        .formatAmount(agencyAmount)) + ")";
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


    public void addLabelValue(Vector<String> receiptLines, String label, String value, int lineLength, boolean html) {
        if ( html ) {
            receiptLines.addElement(("<tr>"
                    + ("<td>" + label + "</td><td align=right>" + value + "</td>")
                    + "</tr>"));
        } else {
            receiptLines.addElement(PosUtils.formatColumns(label, value, lineLength));
        }
    }

    public void printDeclinedCopies(boolean validPayment) {
        if ( !DeviceManager.isPrimaryReady() || isCancelled() || !hasResponse() || (isGiftCard() || isBalanceInquiry()) && !cardBrand.contains("51") || Session.getIntSetting(appContext, "DeclinedCopiesIndex") == 0 ) {
            return;
        }

        Resources r = appContext.getResources();
        int copies = Session.getIntSetting(appContext, "DeclinedCopiesIndex") == 3 ? 2 : 1;
        int lineLength = DeviceManager.getPrimaryPeripheral().getLineWidth();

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
            receiptLines.addElement(PosUtils.centerText(gatewayName, lineLength));
            receiptLines.addElement("\n\n");
            if ( !isOtherTender() ) {
                printSection(receiptLines, lineLength, false);
            }

            // Device name
            receiptLines.add(PosUtils.formatColumns(Session.getSetting(appContext, "DeviceName"),
                    deviceName, lineLength));

            // Invoice number
            if ( invoiceNumber != null && !invoiceNumber.isEmpty() ) {
                receiptLines.add(PosUtils.formatColumns(r.getString(R.string.Order_Number_Colon),
                        invoiceNumber, lineLength));
            }

            // Customer Name
            if ( customerId != null && customerId.length() > 0 ) {
                Customer customer = Session.findRecord(appContext, customerId);
                if ( customer != null ) {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.Customer_Colon),
                            customer.getReferenceName(), lineLength));
                } else {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.Customer_Colon),
                            customerId, lineLength));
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
                        r.getString(R.string.Check_Number_Colon), checkNumber,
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
                        receiptLines.add(PosUtils.formatColumns(r.getString(R.string.AVS_Zip_Colon), getAvsZipCode2(), lineLength));
                    }
                }
            }

            if ( hasValidResponseFlag() ) {
                if ( getCardEntryType() != 0 ) {
                    receiptLines.add(PosUtils.formatColumns(r.getString(R.string.CVV_Response_Colon), "" + getCvvResponseText(appContext), lineLength));
                }
            }

            // Add totals
            receiptLines.add("\n\n");
            addTotals(receiptLines, lineLength, false, copies == 1);
            addFooterLines(receiptLines, lineLength, false, validPayment);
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
        return customerAddress;
    }

    public String getCustomerZip() {
        return customerZip;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getReferenceId2() {
        return referenceId2;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getCheckRef() {
        return checkRef;
    }

    public String getAuthId() {
        return authId;
    }

    public ArrayList<TaxLine> getLineItems() {
        return items;
    }

    public long getAuthorizedAmount() {
        return authorizedAmount;
    }

    public long getApprovedAmount() {
        return approvedAmount;
    }

    public long getGrossAmount() {
        return grossAmount;
    }

    public int getEntryMode() {
        return entryMode;
    }

    public String getClerkId() {
        return clerkId;
    }

    public String getReceiptReference() {
        return receiptReference;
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
        return transactionType != null ? transactionType.equalsIgnoreCase(TransactionTypes.getName(2)) : false;
    }

    public long getSequence() {
        return sequence;
    }

    public void setAuthId(String s) {
        authId = s;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public void setClerkId(String s) {
        clerkId = s;
    }

    public long getSubtotal() {
        return subtotal;
    }

    public void setReceiptReference(String s) {
        receiptReference = s;
    }

    public long getSurcharge() {
        return surcharge;
    }

    // Restores the fields from a record whose values are separated by \u0003
    public void parseRecord(String s) {

        String vals[] = PosUtils.splitString(s, "\u0003");
        if ( vals.length >= 89 ) {
            avsAddress2 = vals[0].trim();
            approvalCode = vals[1].trim();
            amount2 = PosUtils.parseLongOrZero(vals[2]);
            avsResponse = vals[3].charAt(0);
            accountNumber3 = vals[4].trim();
            approvalFlag = vals[5].equals(String.valueOf(true));
            authMethod2 = vals[6].trim();
            cardLabel = vals[7].trim();
            cashBack = PosUtils.parseLongOrZero(vals[8]);
            checkNumber = vals[9].trim();
            authorizationCode = vals[10].trim();
            deviceName = vals[11].trim();
            customerId = vals[12].trim();
            attributeType = Byte.parseByte(vals[13]);
            attributeValue = vals[14].trim();
            cardEntryType = vals[15].charAt(0);
            accountName2 = vals[16].trim();
            gatewayName = vals[17].trim();
            accountNumber = vals[18].trim();
            entryModeCode2 = vals[19].trim();
            amount = PosUtils.parseLongOrZero(vals[20]);
            invoiceNumber = vals[21].trim();
            approvalOutput = vals[22].trim();
            avsAddressResponse = vals[23].trim();
            bankUnit = vals[24].trim();
            customerCodeValue = vals[25].trim();
            agencyCode = vals[26].trim();
            agencyAmount = PosUtils.parseLongOrZero(vals[27]);
            signatureData = vals[28].trim();
            accountNumber2 = vals[29].trim();
            accountName = vals[30].trim();
            applicationLabel = vals[31].trim();
            acquirerName= vals[32].trim();
            cardEntryCode = PosUtils.parseIntOrZero(vals[33]);
            bankInfo = vals[34].trim();
            responseMessage = vals[35].trim();
            responseCode = vals[36].trim();
            sequence = PosUtils.parseLongOrZero(vals[37]);
            totalAmount = PosUtils.parseLongOrZero(vals[38]);
            additionalData = vals[39].trim();
            subtotal = PosUtils.parseLongOrZero(vals[40]);
            surcharge = PosUtils.parseLongOrZero(vals[41]);
            balanceAmount = PosUtils.parseLongOrZero(vals[42]);
            discount = PosUtils.parseLongOrZero(vals[43]);
            fee = PosUtils.parseLongOrZero(vals[44]);
            swiped = vals[45].equals(String.valueOf(true));
            balance = PosUtils.parseLongOrZero(vals[46]);
            tenderType = PosUtils.parseIntOrZero(vals[47]);
            receiptNumber = vals[48].trim();
            tip = PosUtils.parseLongOrZero(vals[49]);
            availableCredit = PosUtils.parseLongOrZero(vals[50]);
            authMethod = vals[51].trim();
            avsZipCode = vals[52].trim();
            avsAddress = vals[53].trim();
            transactionId = vals[54].trim();
            transactionType = vals[55].trim();
            authSource = vals[56].trim();
            authResponse = vals[57].trim();
            errorPosition = PosUtils.parseIntOrZero(vals[58]);
            entryIndicator = vals[59].trim();
            authResponseText = vals[60].trim();
            cardHolder = vals[61].trim();
            cardIssuer = vals[62].trim();
            entryModeCode = vals[63].trim();
            keyType = PosUtils.parseIntOrZero(vals[64]);
            entryMode = PosUtils.parseIntOrZero(vals[65]);
            discountAmount = PosUtils.parseLongOrZero(vals[66]);
            cardEntryIndex = PosUtils.parseIntOrZero(vals[67]);
            maxTip = PosUtils.parseLongOrZero(vals[68]);
            grossAmount = PosUtils.parseLongOrZero(vals[69]);
            authorizedAmount = PosUtils.parseLongOrZero(vals[70]);
            approvedAmount = PosUtils.parseLongOrZero(vals[71]);
            lastIndex = PosUtils.parseLongOrZero(vals[72]);

            descriptor = vals[73].trim();
            offlineMode = PosUtils.parseIntOrZero(vals[74]);
            responseFlag = vals[75].equals(String.valueOf(true));
            referenceId2 = vals[76].trim();
            clerkId = vals[77].trim();
            ticketNumber = vals[78].trim();
            customerName = vals[79].trim();
            customerAddress = vals[80].trim();
            customerZip = vals[81].trim();
            batchNumber = vals[82].trim();
            checkRef = vals[83].trim();
            authId = vals[84].trim();
            setItems(vals[85].trim());
            gatewayReference = vals[86].trim();
            processorReferenceNumber = vals[87].trim();
            cardBrand = vals[88].trim();
            // older records may lack the last fields
            if ( vals.length > 89 ) {
                acquirerType = PosUtils.parseIntOrZero(vals[89]);
            }
            if ( vals.length > 90 ) {
                receiptReference = vals[90].trim();
            }
        }
    }

    public long getDiscount() {
        return discount;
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
        return fee;
    }

    public boolean isSwiped() {
        return swiped;
    }

    public long getBalance() {
        return balance;
    }

    public int getTenderType() {
        return tenderType;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public long getTip() {
        return tip;
    }

    public String getAuthMethod() {
        return authMethod;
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
}
