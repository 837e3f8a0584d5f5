package com.belberen.utils;

import android.content.Context;
import com.belberen.cashregister.R;
import java.util.Hashtable;
import java.util.Vector;

public class Transaction implements Comparable {

	public static String transactionClassName = "TransactionClass";
	private String cashback;
	private String cc;
	private String surcharge;
	private String checkRef;
	private String storeNumber;
	private long secondaryAmount;
	private String lc;
	private String merchantNumber;
	private String kValue;
	private String storeId;
	private String bCode;
	private int lineCount;
	private String storeName;
	private long beginBalance;
	private String authMessage;
	private String deviceTerminalId;
	private String deviceTerminalNumber;
	private boolean approved;
	private String refNumber;
	private String responseCode;
	private String responseMessage;
	private String total;
	private String authNumber;
	private int ttlrb;
	private String creditCardTransaction;
	private String lastReceipt;
	private int detailState;
	private long taxAmount;
	private long ctls;
	private int rpn;
	private String dt;
	private String receiptData;
	private long subtotal;
	private long discountAmount;
	private String basicData;
	private String additionalData2;
	private String totRlcn;
	private String tcqp;
	private String networkCode;
	private String networkData;
	private String cvmRequired;
	private String authResponse;
	private String userCost;
	private int totRtls;
	private long posd;
	private String tcc;
	private String kerc;
	private long surc;
	private long rtn;
	private String ahrc;
	private long hcrc;
	private long iterc;
	private long transactionValue;
	private long totsl;
	private long cctns;
	private boolean voided;
	private long totrt;
	private int turc;
	private String olf;
	private long vmls;
	private long vmrd;
	private String vmvlw;
	private String vmvlc;
	private String vmvind;
	private String pln;
	private String rtln;
	private String pmt;
	private String sn;
	private String rsa;
	private long cashbackAmount;
	private String recordId;
	private String recordType;
	private long recordTime;
	private char entryCode;
	private String accountNumber;
	private int offlineFlag;
	private boolean optedIn;
	private String attributeValue;
	private String merchantIdentifier;
	private long amount;
	private String terminalIdentifier;
	private String terminalNumber;
	private String descriptor;
	private String extraInfo;
	private byte attributeType;
	private String customerCode;
	private char cardEntryType;
	private String cardLabel;
	private String applicationLabel;
	private int sequenceNumber;
	private int retryCount;

	public void setCashback(String v) {
		cashback = v;
	}

	// Masks every character of the account number except the last four.
	public String getMaskedAccountNumber() {
		String masked;
		if (accountNumber == null) {
			masked = "";
		} else if (accountNumber.length() > 4) {
			int hiddenCount = accountNumber.length() - 4;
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
			masked = prefix + accountNumber.substring(accountNumber.length() - 4);
		} else {
			masked = accountNumber.length() == 4 ? "x" + accountNumber : accountNumber;
		}
		return masked;
	}

	public void setTaxAmount(long v) {
		taxAmount = v;
	}

	public void appendStoreIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String storeId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("StoreId".toUpperCase())) {
			storeId = merchantData.get("StoreId".toUpperCase());
			if (storeId != null) {
				if (!storeId.equals("")) {
					addLabelValue(v, context.getString(R.string.Store_Id_Colon), storeId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setCC(String v) {
		cc = v;
	}

	public void setCTLS(long v) {
		ctls = v;
	}

	public void appendStoreNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String storeNumber = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("StoreNumber".toUpperCase())) {
			storeNumber = merchantData.get("StoreNumber".toUpperCase());
			if (storeNumber != null) {
				if (!storeNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Store_Number_Colon), storeNumber, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setSurcharge(String v) {
		surcharge = v;
	}

	public boolean isOptedIn() {
		return optedIn;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setSubtotal(long v) {
		subtotal = v;
	}

	public void appendMerchantIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setCheckRef(String v) {
		checkRef = v;
	}

	public String getMerchantIdentifier() {
		return merchantIdentifier;
	}

	public void setDiscountAmount(long v) {
		discountAmount = v;
	}

	public void appendMerchantIdAndTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setStoreNumber(String v) {
		storeNumber = v;
	}

	public long getAmount() {
		return amount;
	}

	public void setPOSD(long v) {
		posd = v;
	}

	public void appendMerchantAndTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setLC(String v) {
		lc = v;
	}

	public String getTerminalIdentifier() {
		return terminalIdentifier;
	}

	public void appendMerchantNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantNumber = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantNumber".toUpperCase())) {
			merchantNumber = merchantData.get("MerchantNumber".toUpperCase());
			if (merchantNumber != null) {
				if (!merchantNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Number_Colon), merchantNumber, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setMerchantNumber(String v) {
		merchantNumber = v;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void appendMerchantIdTerminalNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setKValue(String v) {
		kValue = v;
	}

	// Serializes the record as fields separated by the ETX (0x03) character.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(4096);
		builder.append(recordId.length() > 0 ? recordId : " ").append("\u0003").append(recordType.length() > 0 ? recordType : " ").append("\u0003")
				.append(recordTime).append("\u0003").append(entryCode).append("\u0003").append(accountNumber.length() > 0 ? accountNumber : " ")
				.append("\u0003").append(optedIn).append("\u0003").append(attributeValue.length() > 0 ? attributeValue : " ").append("\u0003")
				.append(merchantIdentifier.length() > 0 ? merchantIdentifier : " ").append("\u0003").append(amount).append("\u0003")
				.append(terminalIdentifier.length() > 0 ? terminalIdentifier : " ").append("\u0003").append(terminalNumber.length() > 0 ? terminalNumber : " ")
				.append("\u0003").append(descriptor.length() > 0 ? descriptor : " ").append("\u0003").append(extraInfo.length() > 0 ? extraInfo : " ")
				.append("\u0003").append(attributeType).append("\u0003").append(customerCode.length() > 0 ? customerCode : " ").append("\u0003").append(cardEntryType)
				.append("\u0003").append(cardLabel.length() > 0 ? cardLabel : " ").append("\u0003").append(applicationLabel.length() > 0 ? applicationLabel : " ")
				.append("\u0003").append(checkRef.length() > 0 ? checkRef : " ").append("\u0003").append(storeNumber.length() > 0 ? storeNumber : " ")
				.append("\u0003").append(secondaryAmount).append("\u0003").append(lc.length() > 0 ? lc : " ").append("\u0003")
				.append(merchantNumber.length() > 0 ? merchantNumber : " ").append("\u0003").append(kValue.length() > 0 ? kValue : " ").append("\u0003")
				.append(storeId.length() > 0 ? storeId : " ").append("\u0003").append(bCode.length() > 0 ? bCode : " ").append("\u0003")
				.append(storeName.length() > 0 ? storeName : " ").append("\u0003").append(beginBalance).append("\u0003")
				.append(authMessage.length() > 0 ? authMessage : " ").append("\u0003").append(deviceTerminalId.length() > 0 ? deviceTerminalId : " ").append("\u0003")
				.append(deviceTerminalNumber.length() > 0 ? deviceTerminalNumber : " ").append("\u0003").append(refNumber.length() > 0 ? refNumber : " ").append("\u0003")
				.append(authNumber.length() > 0 ? authNumber : " ").append("\u0003").append(ttlrb).append("\u0003")
				.append(creditCardTransaction.length() > 0 ? creditCardTransaction : " ").append("\u0003").append(lastReceipt.length() > 0 ? lastReceipt : " ").append("\u0003")
				.append(kerc.length() > 0 ? kerc : " ").append("\u0003").append(surc).append("\u0003").append(rtn)
				.append("\u0003").append(ahrc.length() > 0 ? ahrc : " ").append("\u0003").append(hcrc).append("\u0003")
				.append(iterc).append("\u0003").append(transactionValue).append("\u0003").append(totsl).append("\u0003").append(cctns)
				.append("\u0003").append(voided).append("\u0003").append(totrt).append("\u0003").append(turc).append("\u0003")
				.append(olf.length() > 0 ? olf : " ").append("\u0003").append(vmls).append("\u0003").append(vmrd)
				.append("\u0003").append(vmvlw.length() > 0 ? vmvlw : " ").append("\u0003").append(vmvlc.length() > 0 ? vmvlc : " ")
				.append("\u0003").append(vmvind.length() > 0 ? vmvind : " ").append("\u0003").append(pln.length() > 0 ? pln : " ")
				.append("\u0003").append(rtln.length() > 0 ? rtln : " ").append("\u0003").append(pmt.length() > 0 ? pmt : " ")
				.append("\u0003").append(sn.length() > 0 ? sn : " ").append("\u0003").append(rpn).append("\u0003")
				.append(dt.length() > 0 ? dt : " ").append("\u0003").append(rsa.length() > 0 ? rsa : " ").append("\u0003")
				.append(cashback.length() > 0 ? cashback : " ").append("\u0003").append(cc.length() > 0 ? cc : " ").append("\u0003")
				.append(surcharge.length() > 0 ? surcharge : " ").append("\u0003").append(offlineFlag).append("\u0003").append(retryCount).append("\u0003")
				.append(cashbackAmount).append("\u0003").append(detailState).append("\u0003").append(taxAmount).append("\u0003").append(posd)
				.append("\u0003").append(subtotal).append("\u0003").append(discountAmount).append("\u0003").append(ctls).append("\u0003")
				.append(receiptData.length() > 0 ? receiptData : " ").append("\u0003").append(lineCount).append("\u0003").append(approved)
				.append("\u0003").append(networkCode).append("\u0003").append(networkData).append("\u0003").append(tcqp).append("\u0003")
				.append(basicData).append("\u0003").append(additionalData2).append("\u0003").append(totRlcn).append("\u0003").append(cvmRequired)
				.append("\u0003").append(authResponse).append("\u0003").append(userCost).append("\u0003")
				.append(getNotes().length() > 0 ? getNotes() : " ").append("\u0003").append(responseCode).append("\u0003").append(responseMessage)
				.append("\u0003").append(total).append("\u0003").append(totRtls).append("\u0003").append(tcc).append("\u0003");
		return builder.toString();
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void appendMerchantIdAndTerminalNumberLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalNumber = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalNumber".toUpperCase())) {
			terminalNumber = deviceData.get("TerminalNumber".toUpperCase());
			if (terminalNumber != null) {
				if (!terminalNumber.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Number_Colon), terminalNumber, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setStoreId(String v) {
		storeId = v;
	}

	public byte getAttributeType() {
		return attributeType;
	}

	public void appendUnicoTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalId = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.C_UNICO_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null) {
				if (!terminalId.equals("")) {
					addLabelValue(v, context.getString(R.string.TERMINAL_Colon), terminalId, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setBCode(String v) {
		bCode = v;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void appendMerchantIdTerminalIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalId = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null) {
				if (!terminalId.equals("")) {
					addLabelValue(v, context.getString(R.string.Terminal_Id_Colon), terminalId, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setStoreName(String v) {
		storeName = v;
	}

	public char getCardEntryType() {
		return cardEntryType;
	}

	public void appendMerchantIdTerminalLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		String merchantInfo = AppLog.getSetting(context, "MerchantProcessorInfo");
		String deviceInfo = AppLog.getSetting(context, "DeviceProcessorInfo");
		String merchantId = null;
		String terminalId = null;
		Hashtable<String, String> merchantData = parseKeyValues(merchantInfo);
		Hashtable<String, String> deviceData = parseKeyValues(deviceInfo);
		if (merchantData.containsKey("MerchantId".toUpperCase())) {
			merchantId = merchantData.get("MerchantId".toUpperCase());
			if (merchantId != null) {
				if (!merchantId.equals("")) {
					addLabelValue(v, context.getString(R.string.Merchant_Id_Colon), merchantId, leftPadding, peerLayout);
				}
			}
		}
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null) {
				if (!terminalId.equals("")) {
					addLabelValue(v, context.getString(R.string.TERMINAL_Colon), terminalId, leftPadding, peerLayout);
				}
			}
		}
	}

	public void setAuthMessage(String v) {
		authMessage = v;
	}

	public String getCardLabel() {
		return cardLabel;
	}

	public void appendTerminalIdLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		Hashtable<String, String> deviceData = parseKeyValues(AppLog.getSetting(context, "DeviceProcessorInfo"));
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			String terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null && !terminalId.equals("")) {
				addLabelValue(v, context.getString(R.string.Terminal_Id_Colon), terminalId, leftPadding, peerLayout);
			}
		}
	}

	public void setDeviceTerminalId(String v) {
		deviceTerminalId = v;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void appendTerminalIdOnlyLine(Context context, Vector<String> v, int leftPadding, boolean peerLayout) {
		Hashtable<String, String> deviceData = parseKeyValues(AppLog.getSetting(context, "DeviceProcessorInfo"));
		if (deviceData.containsKey("TerminalId".toUpperCase())) {
			String terminalId = deviceData.get("TerminalId".toUpperCase());
			if (terminalId != null && !terminalId.equals("")) {
				addLabelValue(v, context.getString(R.string.Terminal_Id_Colon), terminalId, leftPadding, peerLayout);
			}
		}
	}

	public void setDeviceTerminalNumber(String v) {
		deviceTerminalNumber = v;
	}
}
