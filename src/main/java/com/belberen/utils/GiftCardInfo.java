package com.belberen.utils;

import android.util.Log;

import com.belberen.deviceutils.PeripheralDevice;

public class GiftCardInfo {
    
    private String cardNumber = "";
    private String track2 = "";
    private boolean e2eMode = false;
    private String ksn = "";
    private boolean hasE2e = false;
    private String e2eScheme = "";
    private String tranKeyScheme = "";
    private String e2eAlgorithm = "";
    
    public static GiftCardInfo fromXml(String logText) {
        GiftCardInfo info = null;
        if ((logText != null) && (logText.trim().length() >= 1)) {
            info = new GiftCardInfo();
            info.parseXml(logText);
        }
        return info;
    }
    
    public static GiftCardInfo fromDelimited(String logText) {
        GiftCardInfo info = null;
        if ((logText != null) && (logText.trim().length() >= 1)) {
            info = new GiftCardInfo();
            info.parseDelimited(logText);
        }
        return info;
    }

    public GiftCardInfo() {
        clear();
        clearE2e();
    }

    public GiftCardInfo(CardDataParser.PaymentCardData card) {
        this(card, null);
    }

    public GiftCardInfo(CardDataParser.PaymentCardData card, PeripheralDevice device) {
        copyFromCard(card);
        copyFromDevice(device);
    }

    private boolean parseFlag(String flag) {
        return (flag != null) && flag.equals("1");
    }

    public void clear() {
        cardNumber = "";
        track2 = "";
        e2eMode = false;
        ksn = "";
    }

    public void copyFromDevice(PeripheralDevice device) {
        if (device == null) {
            clearE2e();
        } else {
            hasE2e = true;
            e2eScheme = "0";
            tranKeyScheme = device.getDeviceInfo();
            e2eAlgorithm = device.getDeviceId();
        }
    }

    public void copyFromCard(CardDataParser.PaymentCardData card) {
        if (card == null) {
            clear();
        } else {
            cardNumber = card.cardNumber;
            track2 = card.track2;
            e2eMode = card.encrypted;
            ksn = card.encryptedTrack;
        }
    }

    public void clearE2e() {
        hasE2e = false;
        e2eScheme = "";
        tranKeyScheme = "";
        e2eAlgorithm = "";
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer(1024);

        sb.append("<GiftCardData>");
        sb.append("<GiftCardTrack2>");
        sb.append(track2);
        sb.append("</GiftCardTrack2>");

        sb.append("<GiftCardNumber>");
        sb.append(cardNumber);
        sb.append("</GiftCardNumber>");

        sb.append("<GiftCardE2EMode>");
        sb.append(e2eMode ? "1" : "0");
        sb.append("</GiftCardE2EMode>");

        sb.append("<GiftCardKSN>");
        sb.append(ksn);
        sb.append("</GiftCardKSN>");

        if (hasE2e) {
            sb.append("<GiftCardE2EScheme>");
            sb.append(e2eScheme);
            sb.append("</GiftCardE2EScheme>");

            sb.append("<GiftCardE2ETranKeyScheme>");
            sb.append(tranKeyScheme);
            sb.append("</GiftCardE2ETranKeyScheme>");

            sb.append("<GiftCardE2EAlgorithm>");
            sb.append(e2eAlgorithm);
            sb.append("</GiftCardE2EAlgorithm>");
        }
        
        sb.append("</GiftCardData>");
        return sb.toString();
    }
    
    public void parseXml(String logText) {
        track2 = PosUtils.substringBetween(logText, "<GiftCardTrack2>", "</GiftCardTrack2>").trim();
        cardNumber = PosUtils.substringBetween(logText, "<GiftCardNumber>", "</GiftCardNumber>").trim();
        e2eMode = parseFlag(PosUtils.substringBetween(logText, "<GiftCardE2EMode>", "</GiftCardE2EMode>").trim());
        ksn = PosUtils.substringBetween(logText, "<GiftCardKSN>", "</GiftCardKSN>").trim();
        e2eScheme = PosUtils.substringBetween(logText, "<GiftCardE2EScheme>", "</GiftCardE2EScheme>").trim();
        tranKeyScheme = PosUtils.substringBetween(logText, "<GiftCardE2ETranKeyScheme>", "</GiftCardE2ETranKeyScheme>").trim();
        e2eAlgorithm = PosUtils.substringBetween(logText, "<GiftCardE2EAlgorithm>", "</GiftCardE2EAlgorithm>").trim();

        if (e2eMode || (!e2eScheme.equals("")) || (!tranKeyScheme.equals("")) || (!e2eAlgorithm.equals(""))) {
            hasE2e = true;
        } else {
            hasE2e = false;
        }
    }

    public String maskedNumber() {
        return "xxxx" + cardNumber.substring(cardNumber.length() - 4);
    }
    
    public void parseDelimited(String logText) {
        String[] params = PosUtils.splitString(logText, "\u0007\u0007");
        try {
            cardNumber = params[0].trim();
            track2 = params[1].trim();
            e2eMode = parseFlag(params[2].trim());
            ksn = params[3].trim();
            hasE2e = parseFlag(params[4].trim());
            e2eScheme = params[5].trim();
            tranKeyScheme = params[6].trim();
            e2eAlgorithm = params[7].trim();
        } catch(Exception ex) {
            Log.e("GiftCardInfo", "Failed to load from steing: " + logText);
            Log.e("GiftCardInfo", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public String getCardNumber() {
    	return cardNumber;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append(cardNumber + " \u0007\u0007");
        sb.append(track2 + " \u0007\u0007");
        sb.append((e2eMode ? "1" : "0") + " \u0007\u0007");
        sb.append(ksn + " \u0007\u0007");
        sb.append((hasE2e ? "1" : "0") + " \u0007\u0007");
        sb.append(e2eScheme + " \u0007\u0007");
        sb.append(tranKeyScheme + " \u0007\u0007");
        sb.append(e2eAlgorithm + " \u0007\u0007");
        return sb.toString();
    }

}
