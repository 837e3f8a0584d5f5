package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import com.belberen.cashregister.R;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.MiuraDevice;
import com.belberen.deviceutils.PeripheralDevice;
import com.logging.errors.ErrorLog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Encapsulates a payment request and response. Serializes the request to the
 * gateway's XML format and populates itself from the gateway's response.
 */
public class Transaction implements Comparable {

	public static String transactionClassName = "TransactionClass";

	private String authCode;

	private String detailCode;

	private String detailCode2;

	private String accountNumber;

	private String authResponseText;

	private long amount;

	private String invoiceNumber;

	private String customerAddress;

	private String customerCode2;

	private String customerNumber;

	private String batchId;

	private int offlineFlag;

	private String agencyCode;

	private long agencyAmount;

	private String signatureData;

	private String entryModeCode;

	private String accountName;

	private boolean pinPrompt;

	private String applicationLabel;

	private String transactionId;

	private String processorReferenceNumber;

	private String cardBrand;

	private String acquirerName;

	private int cardEntryCode;

	private String bankInfo;

	private String responseMessage;

	private int cardEntryIndex;

	private long lastIndex;

	private long offlineLimit;

	private int acquirerType;

	private String fieldAE;

	private String customerCode;

	private long authorizedAmount;

	private long approvedAmount;

	private String terminalSerialNumber;

	private String terminalFirmwareVersion;

	private String customerZip;

	private String cardHolder;

	private String cardIssuer;

	private String clerkId2;

	private String batchNumber;

	private String checkRef;

	private String authId;

	private int errorPosition;

	private long dateTime;

	// list to store tax line item
	private ArrayList<TaxLine> items;

	private String extraInfo;

	private String responseCode;

	private long taxAmount;

	private long adjustedAmount;

	private String additionalData;

	private long subtotal;

	private long surcharge;

	private long balanceAmount;

	private long balanceAmount2;

	private long authorizedAmount2;

	private boolean offlineFlag2;

	private long approvedAmount2;

	private int tenderType;

	private String bankCode;

	private long balanceDue;

	private long availableCredit;

	private String authMethod;

	private String avsZip;

	private String avsAddress;

	private String tapId;

	private String transactionType;

	private String authSource;

	private String authResponse;

	private String accountType;

	private String fieldAy;

	private long maxTip;

	private String avsAddress2;

	private String approvalCode;

	private long amount2;

	private char avsResponse;

	private String accountNumber3;

	private int defaultMode;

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

	private String bCode;

	private final String identifier;

	private int initialMode;

	private int reservedValue;

	private int entryMode;

	private boolean pendingCardAccess;

	private Context appContext;

	public String getSecondaryValue() {
		return acquirerName;
	}

	public void setTerminalFlag(String authMethod) {
		this.customerZip = authMethod;
	}

	public int getStatusCode() {
		return this.cardEntryCode;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public String getBankInfo() {
		return bankInfo;
	}

	public void setCardIssuer(String cardIssuer) {
		this.cardIssuer = cardIssuer;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setDateTime(String dateTime) {
		this.batchNumber = dateTime;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setDateString(String checkRef2) {
		this.checkRef = checkRef2;
	}

	public String getAgreementText(int width) {

		String text;
		Resources res = appContext.getResources();
		text = res.getString(R.string.Issuer_Agreement);
		if (this.pinPrompt) {
			text = res.getString(R.string.Issuer_Agreement_Pin);
		}
		return PosUtils.wrapText(text, width, true);
	}

	public String getFormattedTipNumber(Context context) {
		return formatField(context, cardLabel, this.getAvsResponse());
	}

	public void reset() {
		avsAddress2 = "";
		approvalCode = "";
		accountType = "1.5.0.27";
		amount2 = 0L;
		avsResponse = '\0';
		accountNumber3 = "";
		defaultMode = initialMode;
		approvalFlag = true;
		authMethod2 = "0";
		cardLabel = "";
		cashBack = 0L;
		checkNumber = "";
		authorizationCode = "";
		deviceName = "";
		customerId = "";
		attributeType = 51;
		attributeValue = "";
		cardEntryType = '\0';
		accountName2 = "02";
		bCode = "";
		authCode = "";
		detailCode = "";
		detailCode2 = "";
		accountNumber = "";
		maxTip = 0L;
		cardEntryIndex = 0;
		lastIndex = 0L;
		offlineFlag = 0;
		authResponseText = "";
		amount = 0L;
		fieldAy = "";
		invoiceNumber = "";
		customerAddress = "";
		customerCode2 = "";
		customerNumber = "";
		batchId = "";
		agencyCode = "";
		agencyAmount = 0L;
		signatureData = "";
		entryModeCode = "";
		accountName = "";
		pinPrompt = false;
		applicationLabel = "";
		acquirerName = "";
		cardEntryCode = 1;
		bankInfo = "";
		responseMessage = "No Response From Server";
		responseCode = "FE4";
		taxAmount = 0L;
		adjustedAmount = 0L;
		additionalData = "";
		subtotal = 0L;
		surcharge = 0L;
		balanceAmount = 0L;
		balanceAmount2 = 0L;
		authorizedAmount2 = 0L;
		offlineFlag2 = false;
		approvedAmount2 = 0L;
		tenderType = 0;
		bankCode = "";
		balanceDue = 0L;
		availableCredit = 0L;
		authMethod = "";
		avsZip = "";
		avsAddress = "";
		tapId = "";
		transactionType = "";
		authSource = "2.6";
		authResponse = "";
		acquirerType = 0;
		fieldAE = "";
		cardIssuer = "";
		clerkId2 = "";
		cardHolder = "";
		terminalSerialNumber = "";
		terminalFirmwareVersion = "";
		customerZip = "";
		batchNumber = "";
		checkRef = "";
		authId = "";
		items = new ArrayList<TaxLine>();
		extraInfo = "";
		dateTime = 0L;
		authorizedAmount = -1L;
		offlineLimit = -1L;
		approvedAmount = -1L;
		customerCode = "UNKNOWN";
		transactionId = "";
		processorReferenceNumber = "";
		cardBrand = "";
	}

	public void setAttributeType(byte attributeType2) {
		this.attributeType = attributeType2;
	}

	public void setEntryCode(char entryCode) {

		this.avsResponse = entryCode;
	}

	public void setAmount(long amount) {
		this.amount2 = amount;
	}

	/**
	 * Populates the response fields from the gateway's XML response.
	 */
	public void parseResponse(Context context, String s) {
		invoiceNumber = PosUtils.substringBetween(s, "<InvoiceNumber>", "</InvoiceNumber>").trim();
		if (invoiceNumber.length() == 0) {
			invoiceNumber = PosUtils.substringBetween(s, "<M>", "</M>").trim();
		}

		approvalCode = PosUtils.substringBetween(s, "<AF>", "</AF>").trim();

		responseMessage = PosUtils.substringBetween(s, "<AD>", "</AD>").trim();
		responseCode = PosUtils.substringBetween(s, "<AC>", "</AC>").trim();
		String avsText = PosUtils.substringBetween(s, "<AE>", "</AE>").trim();
		detailCode = PosUtils.substringBetween(s, "<DE>", "</DE>").trim();
		transactionId = PosUtils.substringBetween(s, "<DX>", "</DX>").trim();
		processorReferenceNumber = PosUtils.substringBetween(s, "<DQ>", "</DQ>").trim();
		cardBrand = PosUtils.substringBetween(s, "<AY>", "</AY>").trim();
		if (cardBrand.equals("107") && responseMessage.equals("REFERRAL")) {
			responseMessage = "CALL ISSUER";
		}

		if (avsText.length() > 0) {
			setEntryCode(avsText.charAt(0));
		}
		String entryText = PosUtils.substringBetween(s, "<AV>", "</AV>").trim();
		if (entryText.length() > 0) {
			cardEntryType = entryText.charAt(0);
		}
		bankInfo = PosUtils.substringBetween(s, "<BI>", "</BI>").trim();
		if (getRetryCount() == 1 && (!authMethod.equals("") || !avsZip.equals(""))
				&& (responseCode.equals("000") || responseCode.equals("094")
						|| responseCode.equals("010") || responseCode.equals("FFE"))
				&& PosUtils.parseIntOrZero(PosUtils.substringBetween(s, "<BX>", "</BX>").trim()) > 0) {
			try {
				cardLabel = PosUtils.substringBetween(s, "<BX>", "</BX>").trim();
				cardLabel = PosUtils.padString(cardLabel, '0', 2, false);
			} catch (Exception e) {
				cardLabel = "00";
				ErrorLog.record(e);
			}
		}
		if (cardLabel == null || cardLabel.isEmpty()) {
			cardLabel = "00";
		}

		amount2 = PosUtils.parseAmountToCents(PosUtils.substringBetween(s, "<BZ>", "</BZ>").trim());

		batchNumber = PosUtils.substringBetween(s, "<DH>", "</DH>").trim();
		if (AppConfig.isEvertec(appContext)) {
			batchNumber = PosUtils.substringBetween(s, "<DV>", "</DV>").trim();
		}
		checkRef = PosUtils.substringBetween(s, "<DI>", "</DI>").trim();
		authId = PosUtils.substringBetween(s, "<DJ>", "</DJ>").trim();
		authId = String.valueOf(Html.fromHtml(authId));

		if (!isCardPayment() && responseCode.equals("000")) {
			amount2 = amount;
		}

		adjustedAmount = amount2;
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
				addLabelValue(lines, context.getString(R.string.Merchant_Id_Colon), mid, bold,
						receipt);
			}

		}
		if (dpiDict.containsKey(tKey)) {
			String tid = dpiDict.get(tKey);
			if (tid != null && !tid.equals("")) {
				addLabelValue(lines, context.getString(R.string.TERMINAL_Colon), tid, bold, receipt);
			}
		}
	}

	public void copyFrom(Transaction txn) {
		avsAddress2 = txn.avsAddress2;
		approvalCode = txn.approvalCode;
		amount2 = txn.amount2;
		avsResponse = txn.avsResponse;
		accountNumber3 = txn.accountNumber3;
		approvalFlag = txn.approvalFlag;
		authMethod2 = txn.authMethod2;
		cardLabel = txn.cardLabel;
		cashBack = txn.cashBack;
		checkNumber = txn.checkNumber;
		authorizationCode = txn.authorizationCode;
		deviceName = txn.deviceName;
		customerId = txn.customerId;
		attributeType = txn.attributeType;
		attributeValue = txn.attributeValue;
		cardEntryType = txn.cardEntryType;
		accountName2 = txn.accountName2;
		bCode = txn.bCode;
		accountNumber = txn.accountNumber;
		authResponseText = txn.authResponseText;
		amount = txn.amount;
		invoiceNumber = txn.invoiceNumber;
		customerAddress = txn.customerAddress;
		customerCode2 = txn.customerCode2;
		customerNumber = txn.customerNumber;
		batchId = txn.batchId;
		agencyCode = txn.agencyCode;
		agencyAmount = txn.agencyAmount;
		signatureData = txn.signatureData;
		entryModeCode = txn.entryModeCode;
		accountName = txn.accountName;
		applicationLabel = txn.applicationLabel;
		acquirerName = txn.acquirerName;
		cardEntryCode = txn.cardEntryCode;
		bankInfo = txn.bankInfo;
		responseMessage = txn.responseMessage;
		responseCode = txn.responseCode;
		taxAmount = txn.taxAmount;
		adjustedAmount = txn.adjustedAmount;
		additionalData = txn.additionalData;
		subtotal = txn.subtotal;
		surcharge = txn.surcharge;
		balanceAmount = txn.balanceAmount;
		balanceAmount2 = txn.balanceAmount2;
		authorizedAmount2 = txn.authorizedAmount2;
		offlineFlag2 = txn.offlineFlag2;
		approvedAmount2 = txn.approvedAmount2;
		tenderType = txn.tenderType;
		bankCode = txn.bankCode;
		balanceDue = txn.balanceDue;
		availableCredit = txn.availableCredit;
		authMethod = txn.authMethod;
		avsZip = txn.avsZip;
		avsAddress = txn.avsAddress;
		tapId = txn.tapId;
		transactionType = txn.transactionType;
		authSource = txn.authSource;
		authResponse = txn.authResponse;
		acquirerType = txn.acquirerType;
		fieldAE = txn.fieldAE;
		fieldAy = txn.fieldAy;
		authCode = txn.authCode;
		detailCode = txn.detailCode;
		detailCode2 = txn.detailCode2;
		defaultMode = txn.defaultMode;
		entryMode = txn.entryMode;
		maxTip = txn.maxTip;
		cardEntryIndex = txn.cardEntryIndex;
		lastIndex = txn.lastIndex;
		dateTime = txn.dateTime;
		extraInfo = txn.extraInfo;
		authorizedAmount = txn.authorizedAmount;
		approvedAmount = txn.approvedAmount;
		offlineLimit = txn.offlineLimit;
		customerCode = txn.customerCode;
		offlineFlag = txn.offlineFlag;
		pinPrompt = txn.pinPrompt;
		cardIssuer = txn.cardIssuer;
		clerkId2 = txn.clerkId2;
		cardHolder = txn.cardHolder;
		terminalSerialNumber = txn.terminalSerialNumber;
		terminalFirmwareVersion = txn.terminalFirmwareVersion;
		customerZip = txn.customerZip;
		batchNumber = txn.batchNumber;
		checkRef = txn.checkRef;
		authId = txn.authId;
		items = txn.items;
		transactionId = txn.transactionId;
		processorReferenceNumber = txn.processorReferenceNumber;
		cardBrand = txn.cardBrand;
		pendingCardAccess = txn.pendingCardAccess;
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

		buffer.append("<CA>").append(accountType).append("</CA>");

		buffer.append("<Offline>").append(offlineFlag).append("</Offline>");

		if (isOtherTender() || (!AppConfig.isEvertec(appContext) && tenderType != 4)) {
			buffer.append("<0>").append(CardCodes.getPeriodCode(tenderType)).append("</0>");
			buffer.append("<1>").append(CardCodes.getShortPeriodCode(tenderType)).append("</1>");
			buffer.append("<2>").append(CardCodes.getFullPeriodCode(tenderType)).append("</2>");
		}

		PeripheralDevice swiper = DeviceManager.getSwiperPeripheral();
		if (swiper != null) {
			buffer.append("<DO>").append(swiper.getChannelCount()).append("</DO>");
		}

		if (applicationLabel.length() > 0) {
			buffer.append("<AP>").append(applicationLabel).append("</AP>");
		}

		if (bankCode.length() > 0) {
			buffer.append("<BC>").append(bankCode).append("</BC>");
		}

		if (batchId.length() > 0) {
			buffer.append("<BB>").append(batchId).append("</BB>");
		}

		String licenseKey = Session.getSetting(appContext, "LicenseKey");

		buffer.append("<EH>").append(licenseKey).append("</EH>");
		buffer.append("<EI>").append(AppConfig.manufacturer).append("</EI>");
		buffer.append("<EJ>").append(AppConfig.model).append("</EJ>");
		buffer.append("<EK>").append(AppConfig.getDeviceId(appContext)).append("</EK>");

		if (tapId.length() > 0) {
			buffer.append("<A>").append(tapId).append("</A>");
		}
		if (bCode.length() > 0) {
			buffer.append("<B>").append(bCode).append("</B>");
		}
		buffer.append("<BY>").append(Constants.mapStatusCode(this.tenderType)).append("</BY>");

		if (transactionType.length() > 0) {
			buffer.append("<C>").append(transactionType).append("</C>");
		}
		if (fieldAy.length() > 0) {
			buffer.append("<IF>").append(fieldAy).append("</IF>");
		}
		if (accountNumber3.length() > 0) {
			buffer.append("<F>").append(accountNumber3).append("</F>");
		}
		if (authMethod.length() > 0) {
			buffer.append("<D>").append(authMethod).append("</D>");
		}
		if (avsZip.length() > 0) {
			buffer.append("<AJ>").append(avsZip).append("</AJ>");
		}
		if (swiper != null) {
			buffer.append("<EL>").append(swiper.getSerialNumber()).append("</EL>");
			buffer.append("<EM>").append(swiper.getFirmwareVersion()).append("</EM>");
			buffer.append("<CF>").append(swiper.getProductName()).append("</CF>");
		} else {
			buffer.append("<EL>").append(terminalSerialNumber).append("</EL>");
			buffer.append("<EM>").append(terminalFirmwareVersion).append("</EM>");
			buffer.append("<CF>").append(customerZip).append("</CF>");
		}

		if (acquirerType != 0) {
			buffer.append("<CD>").append(acquirerType).append("</CD>");
			buffer.append("<CE>").append(fieldAE).append("</CE>");
			if (!cardHolder.equals("") && !cardHolder.equals(" ") && !cardIssuer.equals("")
					&& !cardIssuer.equals(" ")) {
				buffer.append("<CG>").append("0").append("</CG>");
				buffer.append("<CH>").append(cardHolder).append("</CH>");
				buffer.append("<CI>").append(cardIssuer).append("</CI>");
				buffer.append("<EG>").append(clerkId2).append("</EG>");
			} else if (swiper != null) {
				buffer.append("<CG>").append("0").append("</CG>");
				buffer.append("<CH>").append(swiper.getDeviceInfo()).append("</CH>");
				buffer.append("<CI>").append(swiper.getDeviceId()).append("</CI>");
				buffer.append("<EG>").append(swiper.getVersion()).append("</EG>");
			}
		}

		if (!"Void".equals(transactionType) && !"Reversal".equals(transactionType))
			buffer.append("<AI>").append(approvalFlag ? "1" : "0").append("</AI>");

		if (accountNumber.length() > 0) {
			buffer.append("<G>").append(accountNumber).append("</G>");
		}

		if (authResponseText.length() > 0) {
			buffer.append("<E>").append(authResponseText).append("</E>");
		}
		if (avsAddress2.length() > 0) {
			buffer.append("<H>").append(avsAddress2).append("</H>");
		}
		if (authResponse.length() > 0) {
			buffer.append("<I>").append(authResponse).append("</I>");
		}
		buffer.append("<NR>");
		{
			buffer.append("<NM>").append(PosUtils.formatAmount(maxTip)).append("</NM>");
			buffer.append("<NN>").append(String.valueOf(cardEntryIndex)).append("</NN>");
			buffer.append("<NS>").append(PosUtils.formatAmount(lastIndex)).append("</NS>");

			if (authorizationCode.length() > 0 || additionalData.length() > 0) {
				String vEmpty = "";
				String first = vEmpty;
				String second = first;

				if (authResponseText.length() > 0) {
					// at most two space-separated parts are sent
					String[] authResponseParts = authResponseText.split(" ");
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

				if (avsAddress2.length() > 0) {
					buffer.append("<MD>").append(avsAddress2).append("</MD>");
				}
				if (authResponse.length() > 0) {
					buffer.append("<MH>").append(authResponse).append("</MH>");
				}

				if (authorizationCode.length() > 0) {
					buffer.append("<ME>").append(authorizationCode).append("</ME>");
				}
				if (additionalData.length() > 0) {
					buffer.append("<MF>").append(additionalData).append("</MF>");
				}
			}
		}
		buffer.append("</NR>");

		if (attributeValue.length() > 0) {
			buffer.append("<AT>").append(attributeType).append("</AT>");
			buffer.append("<AU>").append(attributeValue).append("</AU>");
		}
		else if(attributeType != 51){
			buffer.append("<AT>").append(attributeType).append("</AT>");
		}

		if (taxAmount > 0) {
			buffer.append("<T>").append(PosUtils.formatAmount(taxAmount)).append("</T>");
		}
		if (cashBack > 0) {
			buffer.append("<AQ>").append(PosUtils.formatAmount(cashBack)).append("</AQ>");
		}

		if (offlineFlag2 == false) {
			buffer.append("<U>").append(PosUtils.formatAmount(balanceAmount2)).append("</U>");
			if (AppConfig.isRbm(appContext)) {
				buffer.append("<CJ>").append(PosUtils.formatAmount(authorizedAmount2))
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
		buffer.append("<V>").append(PosUtils.formatAmount(subtotal)).append("</V>");
		if (balanceDue > 0) {
			buffer.append("<W>").append(PosUtils.formatAmount(balanceDue)).append("</W>");
		}

		if (amount > 0) {
			buffer.append("<Z>").append(PosUtils.formatAmount(amount)).append("</Z>");
		}
		if (surcharge > 0) {
			buffer.append("<CK>").append(PosUtils.formatAmount(surcharge)).append("</CK>");
		}

		if (accountName2.length() > 0) {
			buffer.append("<AR>").append(accountName2).append("</AR>");
		}

		if (authCode.length() > 0) {
			if (!transactionType.equals("Return") || !AppConfig.isRbm(appContext))
				buffer.append("<DE>").append(authCode).append("</DE>");
		}

		if (detailCode2.length() > 0) {
			buffer.append("<DF>").append(detailCode2).append("</DF>");
		}

		if (authSource.length() > 0) {
			buffer.append("<AS>").append(authSource).append("</AS>");
		}

		if (signatureData.length() > 0) {
			buffer.append("<AK>").append(signatureData).append("</AK>");
		}

		if (agencyCode.length() > 0) {
			buffer.append("<AG>").append(agencyCode).append("</AG>");
		}
		if (agencyAmount > 0) {
			buffer.append("<AH>").append(PosUtils.formatAmount(agencyAmount)).append("</AH>");
		}

		if (entryModeCode.length() > 0) {
			buffer.append("<AL>").append(entryModeCode).append("</AL>");
		}

		if (bankInfo.length() > 0) {
			buffer.append("<CB>").append(bankInfo).append("</CB>");
		}

		if (accountName.length() > 0) {
			buffer.append("<AN>").append(accountName).append("</AN>");
		}

		if (customerAddress.length() > 0) {
			buffer.append("<AO>").append(customerAddress).append("</AO>");
		}

		buffer.append("<BA>").append(authMethod2).append("</BA>");
		buffer.append("<DD>").append(entryMode).append("</DD>");
		buffer.append("<AW>").append(cardEntryCode).append("</AW>");

		if (cardEntryCode == 2) {
			buffer.append("<AX>").append(acquirerName).append("</AX>");
			buffer.append("<BJ>").append(offlineFlag2 ? "1" : "0").append("</BJ>");
		}

		if (customerId.length() > 0) {
			buffer.append("<J>").append(customerId).append("</J>");
		}

		if (deviceName.length() > 0) {
			buffer.append("<K>").append(deviceName).append("</K>");
		}

		if (AppConfig.isRbm(appContext) && (invoiceNumber == null || invoiceNumber.length() == 0)) {
			// fall back to an invoice number built from the current time (HHmmss)
			Calendar cal = Calendar.getInstance();
			invoiceNumber = String.format("%02d%02d%02d", cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		}
		buffer.append("<M>").append(invoiceNumber).append("</M>");

		if (customerNumber.length() > 0) {
			buffer.append("<BU>").append(customerNumber).append("</BU>");
		}
		if (customerCode2.length() > 0) {
			buffer.append("<BV>").append(customerCode2).append("</BV>");
		}
		if (avsAddress.length() > 0) {
			buffer.append("<CC>").append(avsAddress).append("</CC>");
		}
		if (checkNumber.length() > 0) {
			buffer.append("<BS>").append(checkNumber).append("</BS>");
		}

		if (errorPosition > 0 && (isInquiry() || needsErrorPosition())) {
			buffer.append("<EP>").append(Integer.toString(errorPosition)).append("</EP>");
		}

		buffer.append("<EN>").append(3).append("</EN>");

		if (DeviceManager.getSwiperPeripheral() instanceof MiuraDevice) {
			buffer.append("<EO>")
					.append(((MiuraDevice) DeviceManager.getSwiperPeripheral()).getRkiProfile())
					.append("</EO>");
		}
	}

}
