// Stand-in for the EMV card reader SDK's controller (com.bbpos.convert.a_2) with its listener
// interface b_2 and the enums BbposEmvController uses; the SDK is not in the repo. No hardware is
// driven: each request is recorded in "calls" (name and arguments); the device-info request is
// answered at once, and swipe() sends what the reader reports for a swiped card. insert() plays a
// chip card going in: the EMV start i() then asks for the amount and the final confirm and sends the
// online request built from the card and the amount; the online response m() ends the transaction
// with the response code (tag 8A) it carries. typePin() answers the PIN request h() with a PIN
// block made from the PIN and the card's number (ISO 9564 format 0, unencrypted: the stand-in holds
// no key) and a key serial number that counts up.
package com.bbpos.convert;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class a_2 {

    public interface b_2 {
        void a(int i, boolean b);
        void p_();
        void q_();
        void r_();
        void a(BluetoothDevice arg0);
        void A_();
        void a(a_2.a_3 arg0, int arg1);
        void s_();
        void a(a_2.ac arg0);
        void a(a_2.ab textType, String text);
        void a(a_2.ac result, String data);
        void a(a_2.ad result);
        void a(a_2.ag arg0, Hashtable<String, Object> arg1);
        void a(a_2.c_2 arg0);
        void a(a_2.e_2 checkMode);
        void a(a_2.m displayText);
        void a(a_2.f_2 cardType, Hashtable<String, String> decodeData);
        void a(a_2.j arg0);
        void a(a_2.k arg0);
        void a(a_2.s walkerError, String message);
        void a(a_2.u arg0, Hashtable<String, Object> arg1);
        void a(a_2.w arg0, String arg1);
        void a(a_2.x result, Hashtable<String, String> data);
        void a(a_2.y event);
        void a(a_2.z arg0);
        void a(com.bbpos.b.b_2 capkDetail);
        void b(List<com.bbpos.b.b_2> capkList);
        void b(boolean flag);
        void b(boolean flag, String returnText);
        void a(String tlv);
        void d(String emvReport);
        void d(Hashtable<String, Object> arg0);
        void d(boolean flag);
        void a(ArrayList<String> appList);
        void d(boolean arg0, Hashtable<String, Object> arg1);
        void a(Hashtable<String, String> info);
        void a(List<BluetoothDevice> arg0);
        void e(boolean arg0, Hashtable<String, String> arg1);
        void b(String tlv);
        void b(Hashtable<String, String> tags);
        void a(boolean isSuccess);
        void b(boolean arg0, Hashtable<String, a_2.ac> arg1);
        void b_(int arg0);
        void c(String arg0);
        void c(Hashtable<String, a_2.ac> arg0);
        void c(boolean arg0);
        void c(boolean arg0, String arg1);
        void c(boolean arg0, Hashtable<String, Object> arg1);
        void e(String tlv);
        void e(boolean isSuccess);
        void e(Hashtable<String, String> emvReportList);
        void f(boolean arg0);
        void f(boolean cardRead, Hashtable<String, String> data);
        void g(boolean arg0);
        void g(boolean arg0, Hashtable<String, String> arg1);
        void h(boolean arg0);
        void h(boolean arg0, Hashtable<String, Object> arg1);
        void i(boolean arg0);
        void i(boolean arg0, Hashtable<String, String> arg1);
        void a(boolean isSuccess, String result);
        void a(boolean isSuccess, String ksn, String atr, int atrLen);
        void a(boolean isSuccess, Hashtable<String, a_2.ac> settings);
        void k_();
        void l_();
        void onInit();
        void t_();
        void onBatteryOk();
        void u_();
        void onRequestDisplay();
        void v_();
        void B_();
        void onRequestPin();
        void w_();
        void x_();
        void y_();
        void n_();
        void o_();
        void onPowerSave();
        void z_();
    }

    public enum a_3 {}
    public enum ab {}
    public enum ac {}
    public enum ad { APPROVED, CANCELED, CARD_BLOCKED, DECLINED, ICC_CARD_REMOVED, NOT_ICC, TERMINATED }
    public enum ae { GOODS, CASHBACK, REFUND }
    public enum ag {}
    public enum c_2 {}
    public enum e_2 { SWIPE_OR_INSERT }
    public enum f_2 { MSR, INSERTED_CARD, NOT_ICC }
    public enum g { AUDIO, BLUETOOTH, SERIAL }
    public enum j {}
    public enum k {}
    public enum m {}
    public enum s { DEVICE_BUSY }
    public enum u {}
    public enum w {}
    public enum x { ENTERED, TIMEOUT, CANCEL }
    public enum y {}
    public enum z {}

    /** The controller built last, and the requests it was sent. */
    public static a_2 last;
    public final b_2 listener;
    public final List<String> calls = new ArrayList<String>();
    /** What Z() (connected to the reader?) answers. */
    public static boolean present = true;

    private a_2(b_2 listener) {
        this.listener = listener;
    }

    public static a_2 a(Context context, b_2 listener) {
        last = new a_2(listener);
        return last;
    }

    public static void p(boolean debug) {
    }

    private void call(String name) {
        calls.add(name);
    }

    public void T() { call("T"); }
    /** Device info request: answered with the reader's serial number. */
    public void U() {
        call("U");
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("serialNumber", "STANDIN000001");
        listener.a(info);
    }

    private int swipes;

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(java.nio.charset.StandardCharsets.US_ASCII)) out.append(String.format("%02X", b));
        return out.toString();
    }

    /** A card swiped on the reader: the decoded (masked) data the reader reports. */
    public void swipe(String maskedPan, String expiryYYMM, String cardholderName) {
        swipe(maskedPan, maskedPan, expiryYYMM, cardholderName);
    }

    private void swipe(String maskedPan, String trackPan, String expiryYYMM, String cardholderName) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("formatID", "38");
        data.put("maskedPAN", maskedPan);
        data.put("PAN", "");
        data.put("expiryDate", expiryYYMM);
        data.put("cardholderName", cardholderName);
        // The key serial number counts up with each swipe, as a reader's does; the track blocks are the tracks built
        // from the swiped data, hex-encoded (the stand-in holds no encryption key).
        data.put("ksn", String.format("FFFF9876543210E%05X", ++swipes));
        data.put("serviceCode", "101");
        data.put("encTrack1", hex("B" + trackPan + "^" + cardholderName + "^" + expiryYYMM + "101"));
        data.put("encTrack2", hex(trackPan + "=" + expiryYYMM + "101"));
        listener.a(f_2.MSR, data);
    }

    /** The card in or on the reader: its full number (for the PIN block), expiry YYMM and name. */
    private String pan = "", expiry = "", name = "";
    /** The application the inserted chip card selects; null without a chip card in. */
    private String aid;
    private long emvAmount, emvCashback;
    private boolean pinRequested;
    private int pinEntries;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    private static String mask(String pan) {
        StringBuilder out = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) out.append('*');
        return out.append(pan.substring(pan.length() - 4)).toString();
    }

    /** A card with this full number swiped: the reader reports it masked, as swipe() does. */
    public void swipeCard(String fullPan, String expiryYYMM, String cardholderName) {
        pan = fullPan;
        swipe(mask(fullPan), fullPan, expiryYYMM, cardholderName);
    }

    /** A chip card inserted, with the application (AID) it selects. */
    public void insert(String fullPan, String expiryYYMM, String cardholderName, String aid) {
        pan = fullPan;
        expiry = expiryYYMM;
        name = cardholderName;
        this.aid = aid;
        listener.a(f_2.INSERTED_CARD, new Hashtable<String, String>());
    }

    /** The PIN typed on the reader's keypad, answering the pending PIN request. */
    public void typePin(String pin) {
        if (!pinRequested) throw new IllegalStateException("no PIN requested");
        pinRequested = false;
        Hashtable<String, String> data = new Hashtable<String, String>();
        if (pin == null) {
            listener.a(x.CANCEL, data);
            return;
        }
        // Format 0: 0, the PIN length, the PIN, F padding; XOR 0000 and the 12 digits left of the check digit.
        String block = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF".substring(0, 14 - pin.length());
        String account = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        StringBuilder epb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            epb.append(Integer.toHexString(Character.digit(block.charAt(i), 16) ^ Character.digit(account.charAt(i), 16)).toUpperCase());
        }
        data.put("epb", epb.toString());
        data.put("ksn", String.format("FFFF9876543210D%05X", ++pinEntries));
        listener.a(x.ENTERED, data);
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static String bcd(long value, int digits) {
        return String.format("%0" + digits + "d", value);
    }

    /** The ICC data of the online request: card, amounts and a cryptogram computed from them. */
    private String onlineRequest() {
        String cardHex = mask(pan).replace('*', 'F') + (pan.length() % 2 == 1 ? "F" : "");
        String amounts = bcd(emvAmount, 12) + bcd(emvCashback, 12);
        String arqc;
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((pan + "|" + expiry + "|" + amounts + "|" + aid + "|" + (++atc)).getBytes("US-ASCII"));
            arqc = String.format("%064X", new java.math.BigInteger(1, d)).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return tlv("C4", cardHex) + tlv("C7", String.format("FFFF9876543210C%05X", atc)) + tlv("C8", hex(pan + "=" + expiry))
                + tlv("5F20", hex(name)) + tlv("5F24", expiry + "31") + tlv("9F06", aid) + tlv("84", aid)
                + tlv("9F02", amounts.substring(0, 12)) + tlv("9F03", amounts.substring(12)) + tlv("9C", emvCashback > 0 ? "09" : "00")
                + tlv("9F26", arqc) + tlv("9F27", "80") + tlv("9F36", String.format("%04X", atc)) + tlv("95", "0000008000");
    }

    private int atc;
    public void W() { call("W"); }
    public void X() { call("X"); }
    public void Y() { call("Y"); }
    public boolean Z() { call("Z"); return present; }
    public void ad() { call("ad"); }
    public void ae() { call("ae"); }
    public void af() { call("af"); }
    public void ag() { call("ag"); }
    public void c(BluetoothDevice device) { call("c"); }
    public void g(Hashtable<String, Object> data) { call("g " + data); }
    /** PIN entry request: waits for typePin(). */
    public void h(Hashtable<String, Object> data) {
        call("h " + data);
        pinRequested = true;
    }

    /** EMV start: with a chip card in, asks for the amount, then the final confirm, then goes online. */
    public void i(Hashtable<String, Object> data) {
        call("i " + data);
        if (aid == null) {
            return;
        }
        main.post(new Runnable() {
            public void run() {
                listener.t_();
            }
        });
    }

    /** Online response: approved when its response code (8A) is "00"; none (null) ends the transaction. */
    public void m(String tlv) {
        call("m " + tlv);
        if (aid == null) {
            return;
        }
        final ad result;
        if (tlv == null) {
            result = ad.TERMINATED;
        } else {
            java.util.Dictionary<String, byte[]> tags = com.belberen.utils.PosUtils.parseTlvDictionary(com.belberen.utils.PosUtils.hexToBytes(tlv));
            result = tags.get("8A") != null && new String(tags.get("8A")).equals("00") ? ad.APPROVED : ad.DECLINED;
        }
        main.post(new Runnable() {
            public void run() {
                listener.a(result);
            }
        });
    }

    /** Final confirm: a confirmed transaction sends its online request. */
    public void n(boolean on) {
        call("n " + on);
        if (on && aid != null) {
            final String request = onlineRequest();
            main.post(new Runnable() {
                public void run() {
                    listener.e(request);
                }
            });
        }
    }
    public void o(boolean on) { call("o " + on); }
    public boolean a(String amount, String cashback, String currency, ae kind, Object unused) {
        call("a " + amount + " " + cashback + " " + currency + " " + kind);
        emvAmount = Math.round(Double.parseDouble(amount.replaceAll("[^0-9.]", "")) * 100);
        emvCashback = Math.round(Double.parseDouble(cashback.replaceAll("[^0-9.]", "")) * 100);
        if (aid != null) {
            main.post(new Runnable() {
                public void run() {
                    listener.u_();
                }
            });
        }
        return true;
    }
}
