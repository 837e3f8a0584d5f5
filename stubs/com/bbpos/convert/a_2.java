// Stand-in for the EMV card reader SDK's controller (com.bbpos.convert.a_2) with its listener
// interface b_2 and the enums BbposEmvController uses; the SDK is not in the repo. No hardware is
// driven: each request is recorded in "calls" (name and arguments); the device-info request is
// answered at once, and swipe() sends what the reader reports for a swiped card.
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
        data.put("encTrack1", hex("B" + maskedPan + "^" + cardholderName + "^" + expiryYYMM + "101"));
        data.put("encTrack2", hex(maskedPan + "=" + expiryYYMM + "101"));
        listener.a(f_2.MSR, data);
    }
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
    public void h(Hashtable<String, Object> data) { call("h " + data); }
    public void i(Hashtable<String, Object> data) { call("i " + data); }
    public void m(String tlv) { call("m " + tlv); }
    public void n(boolean on) { call("n " + on); }
    public void o(boolean on) { call("o " + on); }
    public boolean a(String amount, String cashback, String currency, ae kind, Object unused) {
        call("a " + amount + " " + cashback + " " + currency + " " + kind);
        return true;
    }
}
