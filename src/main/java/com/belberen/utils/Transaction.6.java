package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import com.belberen.cashregister.R;
import com.belberen.deviceutils.DeviceManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class Transaction implements java.lang.Comparable
{
	public static String transactionClassName = "TransactionClass";

    private String startTime;
    private String ticketNumber;
    private String entryModeCode;
    private long amount;
    private long surchargeAmount;
    private boolean pinVerified;
    private String processorReferenceNumber;
    private String responseMessage;
    private int entryIndex;
    private int approvalIndex;
    private String errorCode;
    private String batchNumber;
    private String cardType;
    private String attributeValue;
    private int signatureStatus;
    private ArrayList<TaxLine> items;
    private long feeAmount;
    private long taxAmount;
    private boolean printable;
    private long baseAmount2;
    private long cashbackAmount;
    private long approvedAmount;
    private long authorizedAmount;
    private boolean offlineFlag;
    private long balanceAmount;
    private int tenderType;
    private long originalAmount;
    private String avsZip;
    private String hash;
    private String transactionId;
    private String transactionType;
    private long dueAmount;
    private String avsAddress;
    private String approvalCode;
    private long sequenceNumber;
    private char avsResponse;
    private String clerkId;
    private int languageCode;
    private boolean voided;
    private String customerName;
    private String cardLabel;
    private long cashAdvanceFee;
    private String checkNumber;
    private String deviceName;
    private String avsAddressCode;
    private byte attributeType;
    private String merchantName;
    private char cardEntryType;
    private String laneNumber;
    private String bCode;
	private final String label;
    private int encryptionType;
    private int keyType;
    private int defaultMode;
    private int attempts;
    private int entryMode;
    private boolean declined;
    private Context appContext;

    // Adds the processor-specific merchant and terminal lines
    public void printSection(Vector<String> lines, int width, boolean isReprint)
    {
    	switch (AppConfig.getProcessorType(appContext))
    	{
    		case 1:
    			printProcessor1Section(appContext, lines, width, isReprint);
    			break;
    		case 2:
    			printProcessor2Section(appContext, lines, width, isReprint);
    			break;
    		case 3:
    			printProcessor3Section(appContext, lines, width, isReprint);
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
    			printProcessor14Section(appContext, lines, width, isReprint);
    			break;
    		case 15:
    			printProcessor15Section(appContext, lines, width, isReprint);
    			break;
    		case 16:
    			printProcessor16Section(appContext, lines, width, isReprint);
    			break;
    		case 17:
    			printProcessor17Section(appContext, lines, width, isReprint);
    			break;
    		case 18:
    			printProcessor18Section(appContext, lines, width, isReprint);
    			break;
    		case 19:
    			printProcessor19Section(appContext, lines, width, isReprint);
    			break;
    		case 20:
    			printProcessor20Section(appContext, lines, width, isReprint);
    			break;
    		case 21:
    			printProcessor21Section(appContext, lines, width, isReprint);
    			break;
    		case 22:
    			printProcessor22Section(appContext, lines, width, isReprint);
    			break;
    		case 23:
    			printProcessor23Section(appContext, lines, width, isReprint);
    			break;
    		case 24:
    			printProcessor24Section(appContext, lines, width, isReprint);
    			break;
    		case 25:
    			printProcessor25Section(appContext, lines, width, isReprint);
    			break;
    		case 26:
    			printProcessor26Section(appContext, lines, width, isReprint);
    			break;
    		case 27:
    			printProcessor27Section(appContext, lines, width, isReprint);
    			break;
    		case 28:
    			printProcessor28Section(appContext, lines, width, isReprint);
    			break;
    		default:
    			break;
    	}
    }

    public void setVoided(boolean flag)
    {
		this.voided = flag;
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
    	this.surchargeAmount = value;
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
    		addLabelValue(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setClerkId(String clerkId)
    {
    	this.clerkId = clerkId;
    }

    public void setPinVerified(boolean value)
    {
    	this.pinVerified = value;
    }

    public void setEntryIndex(int value)
    {
    	this.entryIndex = value;
    }

    public void setFeeAmount(long value)
    {
    	this.feeAmount = value;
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
    		addLabelValue(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal ID
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.TERMINAL_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setCustomerName(String name)
    {
    	this.customerName = name;
	}

    public void setPrintable(boolean value)
    {
    	this.printable = value;
    }

    // Splits the issuer agreement into lines of eight words
    public String[] getIssuerAgreementLines2()
    {
        Resources resx = appContext.getResources();

        String agreement = resx.getString(R.string.Issuer_Agreement);
        if(pinVerified)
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
    	return hash;
    }

    public void setApprovalIndex(int index)
    {
    	this.approvalIndex = index;
    }

    public void setTaxAmount(long value)
    {
    	this.taxAmount = value;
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
    		addLabelValue(v, lTemp, client, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setCardLabel(String value)
    {
    	this.cardLabel = value;
    }

    public void setOfflineFlag(boolean value)
    {
    	this.offlineFlag = value;
    }

    // Fills the hash once from the transaction id, B code, amount, device id and transaction type
    public void computeHash()
    {
    	if (this.hash == null || this.hash.length() <= 0)
    	{
    		String tmp  = "";
    		tmp += transactionId;
    		tmp += bCode;
    		tmp += amount;
    		tmp += AppConfig.getDeviceId(appContext);
    		tmp += transactionType;

    		byte[] d = new byte[20];
    		org.a.a.a.b_2 lda = new org.a.a.a.b_2();
    		lda.b();
    		lda.a(tmp.getBytes(), 0, tmp.length());
    		lda.b(d, 0);
    		this.hash = PosUtils.bytesToHex(d);
    	}
    }

    public void setEntryModeIndex(int index)
    {
    	this.entryMode = index;
    }

    public void setBaseAmount2(long value)
    {
    	this.baseAmount2 = value;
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
            addLabelValue(lines, lTemp, merchant, width, isReprint);
        }

        // Print Terminal number
        if(terminal != null && !terminal.equals(""))
        {
            lTemp = appContext.getString(R.string.Terminal_Number_Colon);
            addLabelValue(lines, lTemp, terminal, width, isReprint);
        }
    }

    public void setCheckNumber(String value)
    {
    	this.checkNumber = value;
    }

    public void setDeclined(boolean value)
    {
    	this.declined = value;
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
        if(pinVerified)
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
    	this.signatureStatus = status;
    }

    public void setCashbackAmount(long value)
    {
    	this.cashbackAmount = value;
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
    		addLabelValue(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals("")) {
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setDeviceName(String name)
    {
   		this.deviceName = name;
    }

    public boolean canCaptureSignature()
    {
    	return  (isCredit() && !(pinVerified) &&
    		     (Session.isSettingZero(appContext, "SignatureCapture")));
    }

    public String getAvsAddress()
    {
    	return avsAddress;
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
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.Check_Number_Colon), checkNumber));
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
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.AVS_Response_Colon), "" + getAvsResponseText(appContext)));
    		if (hasAddress())
    			v.addElement(PosUtils.htmlRow(res.getString(R.string.AVS_Addr_Colon), getAvsAddress()));
    		if (hasZip())
    			v.addElement(PosUtils.htmlRow(res.getString(R.string.AVS_Zip_Colon), getAvsZip()));
    	}

    	if (hasValidResponseFlag() && this.getCvvResponse() != '\0')
    	{
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.CVV_Response_Colon), "" + getCvvResponseText(appContext)));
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
    		v.addElement(PosUtils.htmlRow(res.getString(R.string.Total_Colon), AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(amount)));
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

        iPrinterWidth = DeviceManager.getPrimaryPeripheral().getPrinterWidth();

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
    	this.approvedAmount = value;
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
            addLabelValue(lines, lTemp, merchant, width, isReprint);
        }

        // Print Terminal number
        if(terminal != null && !terminal.equals(""))
        {
            lTemp = appContext.getString(R.string.Terminal_Number_Colon);
            addLabelValue(lines, lTemp, terminal, width, isReprint);
        }
    }

    public void setAvsAddressCode(String code)
    {
    	this.avsAddressCode = code;
    }

    public String getAprvCode()
    {
    	return approvalCode;
    }

    public void setAuthorizedAmount(long value)
    {
    	this.authorizedAmount = value;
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
    		addLabelValue(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setMerchantName(String value)
    {
    	this.merchantName = value;
    }

    public long getSequenceNumber()
    {
    	return this.sequenceNumber;
    }

    public void setBalanceAmount(long value)
    {
    	this.balanceAmount = value;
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
    		addLabelValue(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setLaneNumber(String num)
    {
    	this.laneNumber = num;
    }

    public char getAvsResponse()
    {
    	return avsResponse;
    }

    public void setOriginalAmount(long value)
    {
    	this.originalAmount = value;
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
    		addLabelValue(v, lTemp, merchant, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }

    public void setBCode(String value)
    {
    	this.bCode = value;
    }

    public String getClerkId()
    {
    	return clerkId;
    }

    public void setDueAmount(long value)
    {
    	this.dueAmount = value;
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
    		addLabelValue(v, lTemp, store, width, isReprint);
    	}

    	// Print Terminal number
    	if(terminal != null && !terminal.equals(""))
    	{
    		lTemp = appContext.getString(R.string.Terminal_Number_Colon);
    		addLabelValue(v, lTemp, terminal, width, isReprint);
    	}
    }
}
