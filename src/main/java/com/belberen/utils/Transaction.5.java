package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import com.belberen.cashregister.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one payment and builds its receipt lines, detail rows and XML fragments. Most methods call
 * equals or isEmpty on responseCode, transactionType, authCode and similar strings, so those
 * fields must not be null.
 */
public class Transaction implements Comparable
{
    public static String transactionClassName = "TransactionClass";

    // EMV tag data, hex encoded
    private String authCode;
    // EMV tag data returned by the host, hex encoded
    private String detailCode;
    private String entryModeCode;
    // grand total in cents
    private long amount;
    private String securityCode;
    private long sequenceNumber;
    private String pinBlock;
    private boolean pinVerified;
    private String clerkId;
    private String cardBrand;
    private String purchaseCode;
    private int purchaseLevel;
    private String referenceNumber;
    private String responseMessage;
    private long startTime;
    private String approvalOutput;
    private String batchNumber;
    private long dateTime;
    private ArrayList<LineItem> items;
    private String bankInfo;
    private String responseCode;
    private long saleAmount;
    private long adjustedAmount;
    private long subtotal;
    private long surcharge;
    private long taxAmount;
    private boolean taxExempt;
    private int tenderType;
    private long tipAmount;
    private String track1;
    private String authMethod;
    private String transactionId;
    private String transactionType;
    private String avsZip;
    private long discountAmount;
    private String avsAddress;
    private String approvalCode;
    // card number
    private String accountNumber;
    private boolean cardPresent;
    private String cardLabel;
    private long cashBack;
    private String checkNumber;
    private byte attributeType;
    private String track2;
    private char cvvMatchStatus;
    private String originalTransactionType;
    private String dateTimeText;
    private final String uniqueId;
    private int attempts;
    private int status;
    private int encryptionMode;
    private int transactionClassId;
    private int entryMode;
    private boolean signatureRequired;
    private Context appContext;
    
    // appends the EMV tag lines to a receipt
    public void addReceiptLines(Vector<String> receiptData, int length, boolean useHtml, boolean skipTrailingEmv)
    {
        // The chip data in authCode is parsed once here for the summary lines. The full tag dump
        // further down parses it again, because it needs every tag and not just these few.
        Dictionary amounts = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(authCode));        
        String app = PosUtils.getHexValue(amounts, "50");
        String aid = PosUtils.getHexValue(amounts, "9F06");
        
        String arqc = PosUtils.getHexValue(amounts, "9F26");
        String tvr = PosUtils.getHexValue(amounts, "95");
        
        String iad = PosUtils.getHexValue(amounts, "9F10");
        
        String tsi = PosUtils.getHexValue(amounts, "9B");
        
        Dictionary hostAmounts = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(detailCode));    
        // The arc value is taken from the host's data first.
        String arc  = PosUtils.hexToString(PosUtils.getHexValue(hostAmounts, "8A")); 
        
        // When the host sent no 8A tag, fall back to the 8A tag in the card-side data, so the ARC
        // line can still print.
        if (arc.length() == 0)
        {
            arc  = PosUtils.hexToString(PosUtils.getHexValue(PosUtils.parseTlvDictionary(PosUtils.hexToBytes(authCode)), "8A")); 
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
            if (cardBrand.length() > 0)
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
        if (skipTrailingEmv || responseCode.equals("000") || responseCode.equals("010") || responseMessage.equals("APRVD-OFFLNE") || AppConfig.isProcessor24(appContext))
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
        if (authCode.equals("") == false)
        {
            if (useHtml)
            {
                receiptData.addElement(PosUtils.htmlCenteredRow(appContext.getString(R.string.EMV_Offline_Data)));
            } else
            {
                receiptData.addElement(PosUtils.centerText(PosUtils.padString(appContext.getString(R.string.EMV_Offline_Data), ' ', length, true), length));
            }
            
            Dictionary things = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(authCode));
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
        if (detailCode.equals("") == false)
        {
            Dictionary things = PosUtils.parseTlvDictionary(PosUtils.hexToBytes(detailCode));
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
        this.amount += other.amount;
        this.subtotal += other.subtotal;
        this.saleAmount += other.saleAmount;
        this.discountAmount += other.discountAmount;
        this.taxAmount += other.taxAmount;
        
        // When this has no items, it takes other's list object itself. Both transactions then hold
        // the same list, so later changes to one show in the other.
        if (other.items != null && this.items == null)
        {
            this.items = other.items;
        } else if (other.items != null)
        {
            for (LineItem item1 : other.items)
            {
                boolean found = false;
                
                for (LineItem item2 : this.items)
                {
                    // Items are matched by item id. A match is folded into this transaction's item
                    // by merge. An item with no match is appended as the same object other holds.
                    if (item1.getItemId().equals(item2.getItemId()))
                    {
                        item2.merge(item1);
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
        this.dateTime = other.dateTime;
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
        return "010".equalsIgnoreCase(responseCode);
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
        setOriginalTransactionType(transactionType);
        setOriginalAmount(amount);
        transactionType = "Force";
    }
    
    /** @return true if the response code equals "EE0". */
    public boolean isEE0Response()
    {
	    return responseCode.equals("EE0");
    }
    
    public boolean isApproved()
    {
        return responseCode.equals("000");
    }
    
    public boolean isTimeoutResponse()
    {
    	return responseCode.equals("094");
    }
        
	public boolean hasResponse()
    {
        // The null and empty checks come first because every later check calls
        // responseCode.equals. The result is true only for codes other than pending (FE3/FE4),
        // approved (000), offline-declined (010) and timeout (094).
        return this.responseCode != null && this.responseCode.isEmpty() == false
            && isOnlinePending() == false && isApproved() == false && isOfflineDeclined() == false && isTimeoutResponse() == false;
    }
    
	public boolean isOnlinePending()
	{
		return responseCode.equals("FE3") || responseCode.equals("FE4");
	}
    
	public boolean hasBillingInfo()
	{
		return hasAddress() || hasZip();
	}

	public boolean hasAddress()
	{
		return avsAddress != null && avsAddress.length() > 0;
	}
    
	public boolean hasZip()
	{
		return this.avsZip != null && this.avsZip.length() > 0;
	}
    
	public boolean hasValidResponseFlag()
	{
		// All three values (0x33, -1 and 0) are treated as having no valid flag.
		return attributeType != 0x33 && attributeType != -1 && attributeType != 0;
	}

	public boolean needsSignature()
    {
        // authCode must not be null. An empty authCode alone rules out a signature.
        // signatureRequired must also be set for any of the other tests to matter.
        return authCode.isEmpty() == false
            && isVoid() == false
            && hasErrorCode() == false
            && (isReturn() == false
               // returns on these processors need no signature, on Evertec only when flagged
                || (AppConfig.isRbm(appContext) == false
                    && AppConfig.isProcessor22(appContext) == false
                    && AppConfig.isProcessor24(appContext) == false
                    && AppConfig.isProcessor7(appContext) == false
                    && AppConfig.isProcessor20(appContext) == false
                    && (AppConfig.isEvertec(appContext) == false || isFlagged())))
            && signatureRequired;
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
        setOriginalTransactionType(transactionType);
        setOriginalTransactionId(transactionId);

        // An offline-declined sale records adjustedAmount as its original amount, instead of the
        // grand total.
        if (isOfflineDeclined())
        {
            setOriginalAmount(adjustedAmount);
        } else
        {
            setOriginalAmount(amount);
        }

        // When no auth method is recorded, the approval index is reset to 0. This is always the
        // case after clearSensitiveData, which blanks authMethod.
        if (authMethod == null || authMethod.isEmpty())
        {
            setApprovalIndex(0);
        }

        // A reversal carries zero amounts of its own. The value being reversed lives only in the
        // original amount.
        setSubtotal(0L);
        setTipAmount(0L);
        setSurchargeAmount(0L);
        setAmount(0L);
        setOriginalApprovalCode(approvalCode);

        setTransactionType("Reversal");
	}

    public void buildVoid()
    {
        // This follows the same order as buildReversal: originals first, type last.
        setOriginalTransactionType(transactionType);
        setOriginalTransactionId(transactionId);

        if (isOfflineDeclined())
        {
            setOriginalAmount(adjustedAmount);
            // The subtotal is rebuilt from adjustedAmount minus tax. For example, 1080 adjusted
            // with 80 tax gives a subtotal of 1000 and an amount of 1080.
            setSubtotal(adjustedAmount - taxAmount);
            setAmount(adjustedAmount);
        } else
        {
            // Other voids keep their amounts unchanged. Only the original amount is recorded.
            setOriginalAmount(amount);
        }

        if (authMethod == null || authMethod.isEmpty())
        {
            setApprovalIndex(0);
        }

        setTransactionType("Void");
        setOriginalApprovalCode(approvalCode);
    }
    
    public void clearSensitiveData()
    {
        track1 = "";
        authMethod = "";
        track2 = "";
        pinBlock = "";
        securityCode = "";
        // The card number is masked, not cleared, so receipts and the detail view can still show
        // the masked form.
        accountNumber = PosUtils.maskCardNumber(accountNumber);
    }

    // label and value pairs for the transaction detail view
    public ArrayList<String[]> getDisplayRows()
    {
        ArrayList<String[]> rows = new ArrayList<>();
        Resources resources = appContext.getResources();
        rows.add(new String[] {resources.getString(R.string.Reference_Number_Colon), referenceNumber});
        rows.add(new String[] {resources.getString(R.string.Tender_Type_Colon), getTenderTypeName()});
        rows.add(new String[] {resources.getString(R.string.Date_Time_Colon), dateTimeText});
        rows.add(new String[] {resources.getString(R.string.Transaction_Id_Colon), transactionId});
        rows.add(new String[] {resources.getString(R.string.Transaction_Type_Colon), getTransactionTypeName()});
        
        // checkNumber, avsAddress, avsZip and entryModeCode must be non-null. Empty values just
        // drop their rows.
        if (checkNumber.isEmpty() == false)
        {
            rows.add(new String[] {resources.getString(R.string.Check_Number_Colon), checkNumber});
        }
        
        if (isCardTender())
        {
            rows.add(new String[] {resources.getString(R.string.Card_Present_Colon),
                    cardPresent ? resources.getString(R.string.Yes) : resources.getString(R.string.No)});
            rows.add(new String[] {resources.getString(R.string.Card_Number_Colon), PosUtils.maskCardNumber(accountNumber)});
            
            // The card type row needs more than four digits in accountNumber. A number already
            // reduced to four or fewer digits shows no type.
            if (accountNumber.length() > 4)
            {
                rows.add(new String[] {resources.getString(R.string.Card_Type_Colon),
                        PosUtils.getCardTypeName(appContext, cardLabel, tenderType)});
            }
            
            rows.add(new String[] {resources.getString(R.string.Entry_Mode_Colon),
                    PosUtils.getEntryModeName(appContext, entryMode, entryModeCode.equals("1"))});
            
            if (avsAddress.isEmpty() == false)
            {
                rows.add(new String[] {resources.getString(R.string.Address_Colon), avsAddress});
            }
            
            if (avsZip.isEmpty() == false)
            {
                rows.add(new String[] {resources.getString(R.string.Zipcode_Colon), avsZip});
            }
            
            // The purchase code shows only at purchase level 2.
            if (purchaseLevel == 2)
            {
                rows.add(new String[] {resources.getString(R.string.Purchase_Code_Colon), purchaseCode});
            }
        }
        
        // A cash advance shows no subtotal, tax, tip, cash back, surcharge, AVS or CVV rows. It
        // shows only the grand total and response rows.
        if (isCashAdvance() == false)
        {
            rows.add(new String[] {resources.getString(R.string.Subtotal_Colon),
                    AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(subtotal)});
            
            // A tax-exempt sale shows the Exempt label in place of any tax figure.
            if (taxExempt)
            {
                rows.add(new String[] {resources.getString(R.string.Tax_Colon), resources.getString(R.string.Exempt)});
            } else
            {
                rows.add(new String[] {resources.getString(R.string.Tax_Colon),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(taxAmount)});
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
            
            if (surcharge > 0L)
            {
                rows.add(new String[] {getSurchargeLabel(),
                        AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(surcharge)});
            }
        }
        
        rows.add(new String[] {resources.getString(R.string.Grand_Total_Colon),
                AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(amount)});
        
        if (isCardTender())
        {
            if (isCashAdvance() == false)
            {
                rows.add(new String[] {resources.getString(R.string.AVS_Response_Colon), getAvsResponseText(appContext)});
                rows.add(new String[] {resources.getString(R.string.CVV_Response_Colon),
                        getCvvResponseText(appContext, cvvMatchStatus)});
            }
            
            rows.add(new String[] {resources.getString(R.string.Response_Code_Colon), responseCode});
            rows.add(new String[] {resources.getString(R.string.Response_Text_Colon), responseMessage});
            rows.add(new String[] {resources.getString(R.string.Approval_Code_Colon), approvalCode});
        }
        
        return rows;
    }

    public String[] getIssuerAgreementLines()
    {
        Resources resources = appContext.getResources();
        String agreement = resources.getString(R.string.Issuer_Agreement);
        String[] words = (pinVerified ? resources.getString(R.string.Issuer_Agreement_Pin) : agreement).split(" ");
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
        return startTime < other.startTime ? -1 : startTime > other.startTime ? 1 : 0;
    }

    public String getItemsXml()
    {
        String xml = "<TA>";
        
        // items must not be null here. An empty list gives "<TA></TA>".
        for (LineItem item : items)
        {
            xml = xml + item.toXml();
        }
        
        return xml + "</TA>";
    }

    public void setPurchaseLevel(int purchaseLevel)
    {
        this.purchaseLevel = purchaseLevel;
    }

    public void setAmount(long amount)
    {
        this.amount = amount;
    }

    public void addProcessorInfoLines(Context context, Vector<String> receiptData, int length, boolean useHtml)
    {
        String merchantInfo = SettingsStore.getString(context, "MerchantProcessorInfo");
        String deviceInfo = SettingsStore.getString(context, "DeviceProcessorInfo");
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
                addLabeledLine(receiptData, context.getString(R.string.C_UNICO_Colon), merchantId, length, useHtml);
            }
        }
        
        if (deviceValues.containsKey("TerminalId".toUpperCase()))
        {
            String terminalId = deviceValues.get("TerminalId".toUpperCase());
            
            if (terminalId != null && terminalId.equals("") == false)
            {
                addLabeledLine(receiptData, context.getString(R.string.TERMINAL_Colon), terminalId, length, useHtml);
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
        if (saleAmount > 0L)
        {
            buffer.append("<AmountOfSale>");
            buffer.append(PosUtils.formatAmount(saleAmount));
            buffer.append("</AmountOfSale>");
        }
        
        if (taxAmount > 0L)
        {
            buffer.append("<TaxAmount>");
            buffer.append(PosUtils.formatAmount(taxAmount));
            buffer.append("</TaxAmount>");
        }
        
        if (amount > 0L)
        {
            buffer.append("<GrandTotal>");
            buffer.append(PosUtils.formatAmount(amount));
            buffer.append("</GrandTotal>");
        }
        
        buffer.append("</PaymentInfo>");
        buffer.append("</AB>");
    }

    public void addResponseSlip(Vector<String> receiptData, int length)
    {
        // The response message is printed both above and below the amount and card lines.
        receiptData.add(PosUtils.centerText("** " + responseMessage + " **", length) + "\n");
        receiptData.add(PosUtils.formatColumns(getTypeLabel() + ":",
                AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(amount), length));
        receiptData.add(PosUtils.formatColumns(appContext.getString(R.string.Card_Number_Colon),
                PosUtils.maskCardNumber(accountNumber), length));
        receiptData.add(PosUtils.centerText("** " + responseMessage + " **", length) + "\n");
        // This passes true to skip the full EMV tag dump. Only the summary tag lines go on this
        // slip.
        addReceiptLines(receiptData, length, false, true);
        // Blank lines are added after the slip's last line.
        receiptData.add("\n\n\n\n\n");
    }
}
