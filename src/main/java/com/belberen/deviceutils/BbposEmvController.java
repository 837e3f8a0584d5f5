/*
 * Runs a BBPOS card reader through a state machine held in walkerState, and turns the reader's
 * calls into PaymentResult and listener events. connect and onPause obtain the reader from a_2.a
 * over audio, serial or Bluetooth. a(Hashtable) records product details and then calls
 * resumeListening, which arms card detection. A swiped card is decoded directly in a(f_2,
 * Hashtable). For a chip card, onKeyEventDetailed starts EMV with the amount, and t_,
 * a(ArrayList), u_ and e(String) step through the amount, application list, confirmation and
 * online request; handleEvent then passes the host reply back. onDetach marks late aborts, which
 * those steps then refuse, and many results return to IDLE and re-arm detection.
 */
package com.belberen.deviceutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.bbpos.convert.a_2;
import com.belberen.base.SignatureCaptureActivity;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CardDataParser.PaymentCardData;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.PaymentResult.Outcome;
import com.belberen.utils.PosUtils;
import com.belberen.utils.StringPair;
import com.belberen.utils.TlvMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements a_2.b_2 and passes itself to a_2.a when the reader is built, so its overrides receive
 * that object's calls; overrides with empty bodies drop them.
 */
public class BbposEmvController extends PeripheralDevice implements a_2.b_2 {


    private String logTag = "walkerLog-charge";
    /**
     * Timeout string for the next card-detect request. Paths that set "1" get exactly one short
     * request, because resumeListening restores "30" right after reading it.
     */
    private String checkCardTimeout = "30";
    /**
     * Set once a chip read has sent the listener toward fallback (onConnectFailed or
     * PERFORM_FALLBACK), so later NOT_ICC results or retry prompts don't fire it again in the same
     * transaction; only onDetach and disconnect clear it.
     */
    private boolean fallbackTriggered = false;
    /**
     * True while a chip card counts as inserted. onKeyEventDetailed won't start EMV without it,
     * and isPinPending reports it.
     */
    private boolean iccInserted = false;
    /**
     * Saved by onKeyEventDetailed and formatted by t_ when the reader asks for the amount.
     */
    private long amount = 0;
    private long cashbackAmount = 0;
    /**
     * Filtered TLV string from buildTagString, sent with later approval and decline results. It
     * holds whatever the last e(String) or a(String) call produced.
     */
    private String cleanedTags = "";
    private String currencyCode;
    /**
     * Static, so every instance shares it; it is sent with both card-detect requests and the EMV
     * start.
     */
    private static a_2.e_2 checkCardMode = a_2.e_2.SWIPE_OR_INSERT;
    private PaymentCardData cardResult;
    private a_2.ae transactionKind;
    /**
     * List of offered applications, kept from the last a(ArrayList) call that was not aborted.
     */
    private ArrayList<String> appList;
    /**
     * Raw transaction code from onKeyEventDetailed, mapped to transactionKind there.
     */
    private byte transactionCode;
    protected a_2 reader;
    /**
     * Gates every step. Callbacks check it to decide whether to continue, deny or re-arm, and
     * resumeListening arms detection only from IDLE.
     */
    private WalkerState walkerState;
    private a_2.g connectionType;
    /**
     * True only after startListening passes its checks. A DECLINE prompt restarts listening only
     * while this holds.
     */
    private boolean listening;

    /**
     * Steps of the reader flow kept in walkerState; getStateName maps each one to a log label.
     */
    enum WalkerState {
        IDLE, ENABLING_MSR, WAITING_FOR_CARD, CARD_SWIPED_INSERTED, EMV_STARTED, EARLY_SUBMISSION,
        WAITING_FOR_AMOUNT, AMOUNT_SUBMITTED, FINAL_CONFIRMED, SELECTING_APPLICATION, APPLICATION_SELECTED,
        AWAITING_ONLINE_RESPONSE, ONLINE_RESPONSE_RETURNED, ABORTED, RETRIEVING_DEVICE_INFO, VOLUME_WARNING_ERROR_STATE


    }

    /**
     * Tag list passed under the encOnlineMessageTags, encBatchDataTags and encReversalDataTags
     * keys of the EMV start.
     */
    private static final String[] encryptedTags = {"9F09"};

    @Override
    public void a(int i, boolean b) {

    }

    /**
     * Starts chip processing. l is the amount, b the transaction code and l1 the cashback. With no
     * chip inserted it reports USER_CANCELLED and sends nothing to the reader.
     */
    @Override
    public void onKeyEventDetailed(long l, byte b, long l1) {
        if (!iccInserted) {
            if (listener != null) {
                notifyTransaction(new PaymentResult("", null, null, Outcome.USER_CANCELLED, false, false));
            }
            return;
        }

        // Terminal time is twelve digits: two each for year, month, day, hour, minute and second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String terminalTime = sdf.format(Calendar.getInstance().getTime());

        Hashtable<String, Object> emvData = new Hashtable<String, Object>();
        emvData.put("terminalTime", terminalTime);
        // Every stage timeout in this EMV run is "120", unlike the "30" values sent by
        // handleCardData.
        emvData.put("checkCardTimeout", "120");
        emvData.put("setAmountTimeout", "120");
        emvData.put("selectApplicationTimeout", "120");
        emvData.put("finalConfirmTimeout", "120");
        emvData.put("onlineProcessTimeout", "120");
        emvData.put("pinEntryTimeout", "120");
        emvData.put("emvOption", "START");
        emvData.put("checkCardMode", checkCardMode);
        emvData.put("encOnlineMessageTags", encryptedTags);
        emvData.put("encBatchDataTags", encryptedTags);
        emvData.put("encReversalDataTags", encryptedTags);
        // The state and the amount fields are set before reader.i. t_ needs EMV_STARTED and reads
        // amount, cashbackAmount and transactionKind, so it must find them already in place.
        walkerState = WalkerState.EMV_STARTED;

        amount = l;
        cashbackAmount = l1;
        transactionCode = b;
        // Kind defaults to GOODS. Code 0x00 with non-zero cashback gives CASHBACK, and 0x20 gives
        // REFUND. Any other code keeps GOODS. For example, b=0x00 with l1=500 gives CASHBACK, and
        // b=0x00 with l1=0 stays GOODS.
        transactionKind = a_2.ae.GOODS;
        if (transactionCode == 0x00) {
            if (cashbackAmount == 0L) {
                transactionKind = a_2.ae.GOODS;
            } else {
                transactionKind = a_2.ae.CASHBACK;
            }
        }

        if (transactionCode == 0x20) {
            transactionKind = a_2.ae.REFUND;
        }

        reader.i(emvData);
    }

    /**
     * Marks the device disconnected and tells the listener if one is set.
     */
    @Override
    public void p_() {
        Log.d(logTag, "BT Disconnected");
        connected = false;
        if (listener != null) {
            listener.onConnectionChanged(this, false);
        }
    }

    @Override
    public void q_() {

    }

    /**
     * Marks the serial link connected and reports it to the listener.
     */
    @Override
    public void r_() {
        Log.d(logTag, "Serial connected");
        connected = true;
        listener.onConnectionChanged(this, true);
    }

    /**
     * Marks the Bluetooth link connected and reports it to the listener.
     */
    @Override
    public void a(BluetoothDevice arg0) {
        Log.d(logTag, "BT connected");
        connected = true;
        listener.onConnectionChanged(this, true);
    }

    @Override
    public void A_() {

    }

    @Override
    public void a(a_2.a_3 arg0, int arg1) {

    }

    /**
     * Marks the serial link disconnected and reports it to the listener.
     */
    @Override
    public void s_() {
        Log.d(logTag, "Serial Disconnected");
        connected = false;
        listener.onConnectionChanged(this, false);
    }

    @Override
    public void a(a_2.ac arg0) {
        Log.d(logTag, "onReturnUpdateTerminalSettingResult");
    }

    @Override
    public void a(a_2.ab textType, String text) {

    }

    @Override
    public void a(a_2.ac result, String data) {
        Log.d(logTag, "onReturnReadTerminalSettingResult");
    }


    /**
     * Maps the reader's transaction result onto state and listener events, and the branch order
     * matters. A NOT_ICC result goes to onConnectFailed only on the first try during EMV_STARTED
     * with a listener. Without those conditions but before fallback, it reports USER_CANCELLED and
     * re-arms. Once fallback has fired, it falls through to the last branch and only re-arms.
     */
    @Override
    public void a(a_2.ad result) {
        Log.d(logTag, "onReturnTransactionResult: " + result);
        if (listener != null && result == a_2.ad.ICC_CARD_REMOVED) {
            // Card removal resets to IDLE with a one-shot timeout and signals onPinCompleted. It
            // does not re-arm detection itself.
            checkCardTimeout = "1";
            walkerState = WalkerState.IDLE;
            listener.onPinCompleted();
        } else if (listener != null && result == a_2.ad.NOT_ICC && walkerState == WalkerState.EMV_STARTED && !fallbackTriggered) {
            fallbackTriggered = true;
            walkerState = WalkerState.IDLE;
            listener.onConnectFailed();
            Log.d(logTag, "Walker State = IDLE");
        } else if (result == a_2.ad.NOT_ICC && !fallbackTriggered) {
            iccInserted = false;
            notifyTransaction(new PaymentResult("", null, null, Outcome.USER_CANCELLED, false, false));
            walkerState = WalkerState.IDLE;
            Log.d(logTag, "Walker State = IDLE");

            Log.d(logTag, "Enable MSR not ICC Result");
            checkCardTimeout = "1";
            resumeListening();
        } else if (result == a_2.ad.DECLINED) {
            // Reports the decline with cleanedTags and cardResult from the last online or batch
            // data. Detection is re-armed only when the transaction had already been aborted.
            notifyTransaction(new PaymentResult(cleanedTags.toUpperCase(), cardResult, null, Outcome.DECLINE, false, false));
            if (walkerState == WalkerState.ABORTED) {
                walkerState = WalkerState.IDLE;
                Log.d(logTag, "Enable MSR, declinded result");
                checkCardTimeout = "1";
                resumeListening();
            } else {
                walkerState = WalkerState.IDLE;
            }
        } else if (result == a_2.ad.CANCELED) {
            walkerState = WalkerState.IDLE;
            Log.d(logTag, "Enable MSR, CANCELED result");
            checkCardTimeout = "1";
            resumeListening();

        } else if (result == a_2.ad.TERMINATED || result == a_2.ad.CARD_BLOCKED) {
            // Reported as APPLICATION_BLOCKED unless the transaction was aborted. Both paths go to
            // IDLE and re-arm with a one-shot timeout.
            if (walkerState != WalkerState.ABORTED) {
                notifyTransaction(new PaymentResult("", null, null, Outcome.APPLICATION_BLOCKED, false, false));
                Log.d(logTag, "Enable MSR, terminated/cardblocked");
                walkerState = WalkerState.IDLE;
                checkCardTimeout = "1";
                resumeListening();
            } else {
                walkerState = WalkerState.IDLE;
                Log.d(logTag, "Walker State = IDLE");

                Log.d(logTag, "Enable MSR, terminated/cardblocked");
                checkCardTimeout = "1";
                resumeListening();
            }

        } else if (result == a_2.ad.APPROVED) {

            // Approval leaves the state at ONLINE_RESPONSE_RETURNED and does not re-arm; onDetach
            // or y_ move it on later.
            notifyTransaction(new PaymentResult(cleanedTags.toUpperCase(), cardResult, null, Outcome.APPROVAL, true, false));
            walkerState = WalkerState.ONLINE_RESPONSE_RETURNED;

        } else {
            // Any other result re-arms without setting a one-shot timeout, so the request uses
            // "30" unless a one-shot value is already pending.
            walkerState = WalkerState.IDLE;
            Log.d(logTag, "Walker State = IDLE");
            Log.d(logTag, "Enable MSR, trans result undefined");
            resumeListening();
        }
    }

    @Override
    public void a(a_2.ag arg0, Hashtable<String, Object> arg1) {

    }

    @Override
    public void a(a_2.c_2 arg0) {
        Log.d(logTag, "onBatteryLow");
        showLowBattery();
    }

    /**
     * Accepts the reader's waiting notice only right after this controller armed detection
     * (ENABLING_MSR). In any other state it calls X on the reader, queues a one-shot timeout and
     * signals onPinCompleted.
     */
    @Override
    public void a(a_2.e_2 checkMode) {
        Log.d(logTag, "onWaitingForCard In");
        Log.d(logTag, this.getStateName());
        if (walkerState != WalkerState.ENABLING_MSR) {
            reader.X();
            checkCardTimeout = "1";
            if (listener != null) {
                listener.onPinCompleted();
            }
        } else {
            walkerState = WalkerState.WAITING_FOR_CARD;
            Log.d(logTag, this.getStateName());
            Log.d(logTag, "onWaitingForCard Out");
        }
    }

    /**
     * Acts on prompts by their string names. INSERT_CARD clears the chip flag, while the two
     * fallback prompts set it and the fallback flag.
     */
    @Override
    public void a(a_2.m displayText) {
        Log.d(logTag, "onRequestDisplayText: " + displayText);

        if (displayText.toString().equals("INSERT_CARD")) {
            iccInserted = false;
        }
        // NO_EMV_APPS reports PERFORM_FALLBACK every time it arrives, whatever fallbackTriggered
        // already holds.
        if (displayText.toString().equals("NO_EMV_APPS")) {
            iccInserted = true;
            fallbackTriggered = true;
            walkerState = WalkerState.IDLE;
            checkCardTimeout = "1";
            notifyTransaction(new PaymentResult("", null, null, Outcome.PERFORM_FALLBACK, false, false));
        }

        // This prompt calls onConnectFailed only on its first arrival in a transaction and only
        // with a listener set.
        if (displayText.toString().equals("INSERT_SWIPE_OR_TRY_ANOTHER_CARD")) {
            iccInserted = true;
            if (listener != null && !fallbackTriggered) {

                fallbackTriggered = true;
                walkerState = WalkerState.IDLE;
                checkCardTimeout = "1";
                listener.onConnectFailed();
            }
        }

        // Matches any prompt containing DECLINE. It restarts listening only when listening is on
        // and the flow is IDLE, ABORTED or ENABLING_MSR.
        if (displayText.toString().contains("DECLINE") && (walkerState == WalkerState.ABORTED || walkerState == WalkerState.IDLE || walkerState == WalkerState.ENABLING_MSR) && listening) {
            walkerState = WalkerState.IDLE;
            startListening();
        }

    }

    /**
     * Handles a detected card. MSR builds PaymentCardData from the decoded track fields,
     * INSERTED_CARD starts chip handling once, and NOT_ICC goes to fallback once. Any other type
     * calls X on the reader.
     */
    @Override
    public void a(a_2.f_2 cardType, Hashtable<String, String> decodeData) {

        // With no listener to take the card, it only returns to IDLE and re-arms.
        if (listener == null) {
            Log.d(logTag, "Re-Enabling Card PDL NULL");
            walkerState = WalkerState.IDLE;
            resumeListening();
        } else if (cardType == a_2.f_2.MSR) {
            iccInserted = false;
            String formatID = decodeData.get("formatID");
            String maskedPAN = decodeData.get("maskedPAN");
            String PAN = decodeData.get("PAN");
            String expiryDate = decodeData.get("expiryDate");
            // An empty expiry with a masked PAN starting "7000" becomes "0000". Otherwise the
            // first two characters move to the end, so "2512" becomes "1225". An expiry shorter
            // than two characters is kept as is.
            if (expiryDate.equals("") && maskedPAN.startsWith("7000")) {
                expiryDate = "0000";
            } else if (expiryDate.length() >= 2) {
                // swap YYMM to MMYY
                expiryDate = expiryDate.substring(2) + expiryDate.substring(0, 2);
            }
            String cardHolderName = decodeData.get("cardholderName");
            String ksn = decodeData.get("ksn");
            String serviceCode = decodeData.get("serviceCode");
            String track1Len = decodeData.get("track1Length");
            String track2Len = decodeData.get("track2Length");
            String track3Len = decodeData.get("track3Length");
            String encTracks = decodeData.get("encTracks");
            String encTrack1 = decodeData.get("encTrack1");
            String encTrack2 = decodeData.get("encTrack2");
            String encTrack3 = decodeData.get("encTrack3");
            String trackPartial = decodeData.get("partialTrack");
            String trackEncoding = decodeData.get("trackEncoding");
            String finalMessage = decodeData.get("finalMessage");
            String randomNumber = decodeData.get("randomNumber");
            String workingPin = decodeData.get("encWorkingKey");
            String workingKeyKSN = decodeData.get("mac");

            // Last four characters of the masked PAN. "0000" here triggers the encrypted path
            // below.
            String last4 = maskedPAN.substring(maskedPAN.length() - 4);

            try {
                // Any exception while building the card data, such as toUpperCase on a null
                // encTrack1 or ksn, goes to the catch. The catch reports USER_CANCELLED and
                // re-arms.
                PaymentCardData pcd = new PaymentCardData(encTrack1.toUpperCase(), encTrack2.toUpperCase(), maskedPAN, expiryDate, serviceCode, cardHolderName, ksn.toUpperCase(), last4, true);

                // A last4 of "0000" marks the data as encrypted. It also schedules onPause one
                // second later on a Handler bound to the current thread's looper, and onPause
                // rebuilds the reader connection.
                if (last4.equals("0000")) {
                    pcd.setEncrypted(true);
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                onPause();
                            } catch (Exception e) {
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
                // The state returns to IDLE only when onDeviceSelected returns true; otherwise it
                // is left as it was.
                if (listener == null || !listener.onDeviceSelected(pcd, this)) {
                    // Keep processing
                } else {
                    //Stop Processing
                    walkerState = WalkerState.IDLE;
                    Log.d(logTag, "Walker State = IDLE");
                }
            } catch (Exception e) {
                e.printStackTrace();
                walkerState = WalkerState.IDLE;
                notifyTransaction(new PaymentResult("", null, null, Outcome.USER_CANCELLED, false, false));
                resumeListening();
            }
        } else if (cardType == a_2.f_2.INSERTED_CARD) {
            // A second insert notice while iccInserted is already true only re-arms. The first one
            // sets the flag and calls onEmvStarted. When the processor takes no PIN, the state
            // returns to IDLE with a one-shot timeout.
            if (iccInserted) {
                walkerState = WalkerState.IDLE;
                checkCardTimeout = "1";
                resumeListening();
            } else {
                iccInserted = true;
                onEmvStarted();
                if (!this.needsPinEntry()) {
                    checkCardTimeout = "1";
                    walkerState = WalkerState.IDLE;
                }
                Log.d(logTag, this.getStateName());

            }
        } else if (cardType == a_2.f_2.NOT_ICC) {
            // Sends the first NOT_ICC in a transaction to onConnectFailed. Later ones, or any with
            // no listener, just re-arm with a one-shot timeout.
            iccInserted = true;
            if (listener != null && !fallbackTriggered) {
                fallbackTriggered = true;
                walkerState = WalkerState.IDLE;
                checkCardTimeout = "1";
                listener.onConnectFailed();
            } else {
                walkerState = WalkerState.IDLE;
                checkCardTimeout = "1";
                resumeListening();
            }
        } else {
            // Any other card type clears the chip flag and calls X on the reader.
            if (reader != null) {
                iccInserted = false;
                reader.X();
            }
        }
    }

    @Override
    public void a(a_2.j arg0) {

    }

    @Override
    public void a(a_2.k arg0) {

    }

    /**
     * Logs every error. Only DEVICE_BUSY during ENABLING_MSR and names containing VOLUME_WARNING
     * change state.
     */
    @Override
    public void a(a_2.s walkerError, String message) {
        Log.d(logTag, "WALKER ERROR:" + walkerError.toString() + message);

        if (walkerError == a_2.s.DEVICE_BUSY && walkerState == WalkerState.ENABLING_MSR) {
            // DEVICE_BUSY while enabling retries 5000 ms later on the main handler with a
            // one-shot timeout of "1".
            checkCardTimeout = "1";
            walkerState = WalkerState.IDLE;
            AppConfig.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeListening();
                }
            }, 5000);
        } else if (walkerError.toString().contains("VOLUME_WARNING")) {
            // This state makes onPause skip rebuilding the reader and wait 4000 ms instead of 2000
            // ms before re-arming.
            walkerState = WalkerState.VOLUME_WARNING_ERROR_STATE;
        }
    }

    @Override
    public void a(a_2.u arg0, Hashtable<String, Object> arg1) {

    }

    @Override
    public void a(a_2.w arg0, String arg1) {

    }

    /**
     * PIN result. ENTERED sends StringPair(ksn, pin block), both upper-cased, only when epb and
     * ksn are both present and non-empty; otherwise it sends nothing. TIMEOUT and CANCEL share one
     * outcome, and every other result reports PIN_ENTRY_FAILED.
     */
    @Override
    public void a(a_2.x result, Hashtable<String, String> data) {
        switch (result) {
            case ENTERED:
                String pinBlock = data.get("epb");
                String pinKSN = data.get("ksn");
                if (pinBlock != null && !pinBlock.equals("") && pinKSN != null && !pinKSN.equals("")) {
                    StringPair sp = new StringPair(pinKSN.toUpperCase(), pinBlock.toUpperCase());
                    if (listener != null) {
                        listener.onCardResult(sp, PeripheralDevice.SwipeResult.PIN_ENTRY_SUCCESS);
                    }
                }
                break;
            case TIMEOUT:
            case CANCEL:
                listener.onCardResult(null, PeripheralDevice.SwipeResult.PIN_ENTRY_CANCELLED_OR_TIMED_OUT);
                break;
            default:
                listener.onCardResult(null, PeripheralDevice.SwipeResult.PIN_ENTRY_FAILED);
                break;
        }
    }

    /**
     * Forwards the event to the listener as onPaperOut.
     */
    @Override
    public void a(a_2.y event) {
        if (listener != null) {
            listener.onPaperOut();
        }
    }

    @Override
    public void a(a_2.z arg0) {

    }

    @Override
    public void a(com.bbpos.b.b_2 capkDetail) {
        Log.d(logTag, "onReturnCAPKDetail");
    }

    @Override
    public void b(List<com.bbpos.b.b_2> capkList) {
        Log.d(logTag, "onReturnCAPKList");
    }

    @Override
    public void b(boolean flag) {

    }

    @Override
    public void b(boolean flag, String returnText) {

    }

    /**
     * Passes the host's reply to the reader: the TlvMessage is encoded, hex-encoded and sent
     * through reader.m. With a null reader the state is left unchanged.
     */
    @Override
    public void handleEvent(TlvMessage tlv) {
        Log.d(logTag, "continue EMV Transaction");
        String confirmMessage = PosUtils.bytesToHex(tlv.encode());
        if (reader != null) {
            reader.m(confirmMessage);
            walkerState = WalkerState.ONLINE_RESPONSE_RETURNED;
            Log.d(logTag, "Walker State = ONLINE RESPONSE RETURNED");
        }
    }

    /**
     * Builds cardResult and cleanedTags from hex TLV batch data the same way e(String) does, but
     * without a cardholder name and with an empty expiry.
     */
    @Override
    public void a(String tlv) {
        Log.d(logTag, "onReturnBatchData - " + this.getStateName());
        byte[] tlvByte = PosUtils.hexToBytes(tlv);
        Dictionary<String, byte[]> unpackedTags = PosUtils.parseTlvDictionary(tlvByte);
        cleanedTags = PosUtils.bytesToHexString(tlvByte).toUpperCase();
        String panHex = PosUtils.getHexValue(unpackedTags, "C4");
        // Trailing F padding is cut off and inner F digits become '*'. For example,
        // "4761FFFF1234F" becomes "4761****1234", giving last4 "1234".
        while (panHex.endsWith("F")) {
            panHex = panHex.substring(0, panHex.length() - 1);
        }
        String pan = panHex.replace('F', '*');
        String ccSeq = PosUtils.getHexValue(unpackedTags, "C8");
        String ucMessage = PosUtils.getHexValue(unpackedTags, "C7");
        String last4 = "";
        String expiryDate = "";
        if (pan.length() >= 4) {
            last4 =  pan.substring(pan.length() - 4);
        }

        // Replaces the full hex dump stored above with only the allowed tags from buildTagString.
        cleanedTags = this.buildTagString(unpackedTags);
        Log.d(logTag, "cleaned Tags: " +cleanedTags);
        cardResult = new PaymentCardData("", ccSeq.toUpperCase(), pan, expiryDate, "", "", ucMessage.toUpperCase(), last4, true, "");

    }

    @Override
    public void d(String emvReport) {
        Log.d(logTag, "onReturnEmvReport");
    }

    @Override
    public void d(Hashtable<String, Object> arg0) {

    }

    @Override
    public void d(boolean flag) {

    }

    /**
     * When aborted, it calls Y on the reader instead of offering the list. Otherwise it stores the
     * list and moves to SELECTING_APPLICATION. The broadcast carrying the list goes out only if
     * the amount had already been submitted.
     */
    @Override
    public void a(ArrayList<String> appList) {
        Log.d(logTag, "onRequestSelectApplication");
        if (walkerState == WalkerState.ABORTED) {
            if (reader != null) {
                reader.Y();
            }
        } else {

            this.appList = appList;

            if (walkerState == WalkerState.AMOUNT_SUBMITTED) {
                // Sent through LocalBroadcastManager, so only receivers registered in this app's
                // process get the list.
                Intent appListIntent = new Intent("com.belberen.walker.ACTION_SELECT_APPLICATION");
                appListIntent.putStringArrayListExtra("appList", appList);
                LocalBroadcastManager.getInstance(context).sendBroadcast(appListIntent);
            }
            walkerState = WalkerState.SELECTING_APPLICATION;
            Log.d(logTag, "Walker State = Selecting Application");
        }
    }

    @Override
    public void d(boolean arg0, Hashtable<String, Object> arg1) {

    }

    /**
     * Sets productName from serialNumber. If that is empty it falls back to pinKsn cut to 14
     * characters, and then to "NA". For example, a 20-character pinKsn keeps its first 14
     * characters.
     */
    @Override
    public void a(Hashtable<String, String> info) {

        productName = info.get("serialNumber");


        if (productName == null || productName.equals("")) {

            productName = info.get("pinKsn");
            if (productName == null || productName.equals("")) {
                productName = "NA";
            } else if (productName.length() > 14) {
                productName = productName.substring(0, 14);
            }
        }
        // The first five characters, lower-cased, pick firmwareVersion. For example, "WPC20..."
        // gives "wpisepad 2" and sets initialized; only the wpc20, wpp and wsc10 branches set
        // initialized.
        if (productName.length() >= 5) {
            String brand = productName.substring(0, 5);
            brand = brand.toLowerCase();
            if (brand.equals("chc10")) {
                firmwareVersion = "chipper";
            }
            if (brand.equals("chc13")) {
                firmwareVersion = "chipper ota";
            }
            if (brand.equals("chc2x")) {
                firmwareVersion = "chipper 2x";
            } else if (brand.equals("chb10")) {
                firmwareVersion = "chipper bt";
            } else if (brand.equals("wpc20")) {
                firmwareVersion = "wisepad 2";
                initialized = true;
            } else if (brand.startsWith("wpp")) {
                firmwareVersion = "wisepad 2 plus";
                initialized = true;
            } else if (brand.contains("wsc10")) {
                firmwareVersion = "wisepos";
                initialized = true;
            }

        }

        // The scanner is always marked ready, and printerReady follows whether isSupportedNfc
        // equals "true".
        scannerReady = true;

        String enablePrinter = info.get("isSupportedNfc");
        if (enablePrinter != null && enablePrinter.equals("true")) {
            printerReady = true;
        } else {
            printerReady = false;
        }

        Log.d(logTag, "Enable MSR after return device info");
        // productName is never empty at this point (at worst "NA"), so resumeListening arms
        // detection instead of requesting device info again.
        walkerState = WalkerState.IDLE;
        connected = true;
        resumeListening();
    }

    @Override
    public void a(List<BluetoothDevice> arg0) {

    }

    @Override
    public void e(boolean arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void b(String tlv) {
        Log.d(logTag, "onReturnReversalData");
    }

    @Override
    public void b(Hashtable<String, String> tags) {

    }

    /**
     * A successful cancel with a reader present returns to IDLE and re-arms.
     */
    @Override
    public void a(boolean isSuccess) {
        Log.d(logTag, "onReturnCancelCheckCardResult");
        if (isSuccess && reader != null) {
            walkerState = WalkerState.IDLE;
            Log.d(logTag, "Enabling MSR cancel check card result");
            resumeListening();
        }
    }

    @Override
    public void b(boolean arg0, Hashtable<String, a_2.ac> arg1) {

    }

    @Override
    public void b_(int arg0) {

    }

    @Override
    public void c(String arg0) {
        Log.d(logTag, "onReturnCAPKLocation");
    }

    @Override
    public void c(Hashtable<String, a_2.ac> arg0) {

    }

    @Override
    public void c(boolean arg0) {

    }

    @Override
    public void c(boolean arg0, String arg1) {

    }

    @Override
    public void c(boolean arg0, Hashtable<String, Object> arg1) {

    }

    /**
     * Online request. When aborted, it sends null through reader.m. Otherwise it parses the TLV
     * like a(String), adds the cardholder name from tag 5F20 decoded to text, and reports
     * ONLINE_AUTH_REQUIRED, with the listener's answer expected through handleEvent.
     */
    @Override
    public void e(String tlv) {
        Log.d(logTag, "onRequestOnlineProcess: " + tlv);
        if (walkerState == WalkerState.ABORTED) {
            if (reader != null) {
                reader.m(null);
            }
        } else {
            walkerState = WalkerState.AWAITING_ONLINE_RESPONSE;
            Log.d(logTag, "Walker state = Awaiting online response");
            byte[] tlvByte = PosUtils.hexToBytes(tlv);
            Dictionary<String, byte[]> unpackedTags = PosUtils.parseTlvDictionary(tlvByte);
            cleanedTags = PosUtils.bytesToHexString(tlvByte).toUpperCase();
            String panHex = PosUtils.getHexValue(unpackedTags, "C4");
            while (panHex.endsWith("F")) {
                panHex = panHex.substring(0, panHex.length() - 1);
            }
            String pan = panHex.replace('F', '*');
            String ccSeq = PosUtils.getHexValue(unpackedTags, "C8");
            String cardHolderName = PosUtils.hexToString(PosUtils.getHexValue(unpackedTags, "5F20")).trim();
            String ucMessage = PosUtils.getHexValue(unpackedTags, "C7");
            // A PAN shorter than four characters gives an empty last4.
            String last4 = pan.length() >= 4 ? pan.substring(pan.length() - 4) : "";

            cleanedTags = this.buildTagString(unpackedTags);
            Log.d(logTag, "cleaned Tags: " + cleanedTags);
            cardResult = new PaymentCardData("", ccSeq.toUpperCase(), pan, "", "", cardHolderName, ucMessage.toUpperCase(), last4, true, "");
            // The online message is the reader's encrypted data (the EMV start asks for encOnlineMessageTags).
            cardResult.setEncrypted(true);
            notifyTransaction(new PaymentResult(cleanedTags.toUpperCase(), cardResult, null, Outcome.ONLINE_AUTH_REQUIRED, true, false));
            Log.d(logTag, "fired EMV Data available");
        }
    }

    @Override
    public void e(boolean isSuccess) {
        Log.d(logTag, "onReturnUpdateCAPKResult");
    }

    @Override
    public void e(Hashtable<String, String> emvReportList) {
        Log.d(logTag, "onReturnEmvReportList");
    }

    @Override
    public void f(boolean arg0) {

    }

    @Override
    public void f(boolean cardRead, Hashtable<String, String> data) {
        Log.d(logTag, "onReturnEncryptDataResult");
    }

    @Override
    public void g(boolean arg0) {

    }

    @Override
    public void g(boolean arg0, Hashtable<String, String> arg1) {

    }


    @Override
    public void h(boolean arg0) {
        Log.d(logTag, "onReturnPowerOffIccResult");
    }

    @Override
    public void h(boolean arg0, Hashtable<String, Object> arg1) {

    }

    @Override
    public void i(boolean arg0) {
        Log.d(logTag, "onDeviceHere");
    }

    @Override
    public void i(boolean arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void a(boolean isSuccess, String result) {
        Log.d(logTag, "onReturnEmvCardDataResult");
    }

    @Override
    public void a(boolean isSuccess, String ksn, String atr, int atrLen) {
        Log.d(logTag, "onReturnPowerOffIccResult");
    }

    @Override
    public void a(boolean isSuccess, Hashtable<String, a_2.ac> settings) {

    }

    /**
     * A false audioDevice means serial: a_2.p(true) is called and initialized is set straight
     * away. The audio path leaves initialized for a(Hashtable) to set.
     */
    public BbposEmvController(Context context, PeripheralListener listener, boolean audioDevice) {

        // Replaces the calling thread's StrictMode policy with one that permits all operations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.context = context;
        this.listener = listener;
        Log.d(logTag, "emvSwipeController AJR initialized");

        if (audioDevice) {
            connectionType = a_2.g.AUDIO;
        } else {
            a_2.p(true);
            connectionType = a_2.g.SERIAL;
            initialized = true;
        }
        walkerState = WalkerState.IDLE;

        // Fixed starting identity strings; a(Hashtable) may later replace firmwareVersion.
        serialNumber = "bbpos";
        firmwareVersion = "chipper";
        deviceInfo = "1.1";
    }

    /**
     * Bluetooth constructor. The address is used by connect and onPause to look up the remote
     * device.
     */
    public BbposEmvController(Context context, String mBTAddress, PeripheralListener listener) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.context = context;
        address = mBTAddress;
        this.listener = listener;
        Log.d(logTag, "emvSwipeController BT initialized");
        connectionType = a_2.g.BLUETOOTH;
        walkerState = WalkerState.IDLE;

        serialNumber = "bbpos";
        firmwareVersion = "chipper";
        deviceInfo = "1.1";
    }

    /**
     * Joins tag, length and value for each allowed tag, in the order rawResponse.keys() returns
     * them; null or empty input gives "". Length is the value's byte count in two hex digits. For
     * example, 9F02 with value "000000001000" (6 bytes) gives "9F0206000000001000".
     */
    private String buildTagString(Dictionary<String, byte[]> rawResponse) {
        StringBuffer response = new StringBuffer();
        ArrayList<String> ignoreTagList = new ArrayList<String>(Arrays.asList("C0", "C1", "C2", "C3", "C4",
                "C5", "C6", "C7", "C8", "C9", "CA", "CB", "CC"));
        if (rawResponse == null || rawResponse.size() == 0) {
            String ret = "";
            return ret;
        }
        ArrayList<String> responseTags = Collections.list(rawResponse.keys());

        ArrayList<String> tagList = new ArrayList<String>(Arrays.asList("50", "5F20", "5F24", "5F2A",
                "5F2D", "5F30", "5F34", "82", "84", "95", "9A", "9B", "9C", "9F02", "9F03", "9F06", "9F09", "9F10", "9F12",
                "9F1A", "9F1C", "9F1E", "9F21", "9F26", "9F27",
                "9F33", "9F34", "9F35", "9F36", "9F37", "9F39", "9F40", "9F41", "9F45"));

        for (String tag : responseTags) {
            // Tags from C0 to CC are skipped, and any other tag is kept only if tagList contains
            // it.
            if (ignoreTagList.contains(tag)) {
                continue;
            }

            if (tagList.contains(tag)) {
                String value = PosUtils.bytesToHexString(rawResponse.get(tag));
                response.append(String.format("%s%02X%s", tag, value.length() / 2, value));
            }
        }

        String buildTagString = response.toString();
        return buildTagString;
    }

    /**
     * Acts only when connected with a reader. Without a productName it asks for device info
     * through U and sets RETRIEVING_DEVICE_INFO; a(Hashtable) later calls back here. From IDLE it
     * arms detection; every other state is ignored.
     */
    @Override
    protected synchronized boolean resumeListening() {

        if (connected && reader != null) {
            if (productName == null || productName.equals("")) {
                walkerState = WalkerState.RETRIEVING_DEVICE_INFO;
                reader.U();
                return false;
            } else if (walkerState == WalkerState.IDLE) {
                walkerState = WalkerState.ENABLING_MSR;
                Hashtable<String, Object> cardData = new Hashtable<String, Object>();
                // Uses up the pending one-shot timeout and resets it to "30" for the next request.
                cardData.put("checkCardTimeout", checkCardTimeout);
                checkCardTimeout = "30";

                cardData.put("checkCardMode", checkCardMode);

                reader.g(cardData);
                // For the audio model (code 2), the listener is also told through a
                // PaymentCardData whose reference is "MSR_ENABLED".
                if (listener != null && getModelCode() == 2) {
                    PaymentCardData pcd = new PaymentCardData();
                    pcd.setReference("MSR_ENABLED");
                    listener.onDeviceSelected(pcd, this);
                }

                return true;
            } else {
                Log.d(logTag, "enable MSR ignored");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only for processors 7, 16 and 24; the empty default leaves every other value false.
     */
    @Override
    public boolean needsPinEntry() {
        boolean processorSupportPIN = false;
        switch (AppConfig.getProcessor(context)) {
            case 7:
            case 16:
            case 24:
                processorSupportPIN = true;
            default:
        }
        return processorSupportPIN;
    }

    /** The reader reads chip cards and runs EMV. */
    @Override
    public boolean supportsEmv() {
        return true;
    }

    @Override
    public boolean hasChipReader() {
        return true;
    }

    /** PIN entry, and so debit and EBT, only for the processors that take a PIN. */
    @Override
    public boolean hasPinPad() {
        return needsPinEntry();
    }

    @Override
    public boolean supportsEbt() {
        return needsPinEntry();
    }

    /**
     * A PIN counts as pending while a chip card is marked inserted.
     */
    @Override
    public boolean isPinPending() {
        return iccInserted;
    }

    /**
     * Sends a fixed set of "30" stage timeouts through reader.h and always returns true. The
     * request does not depend on operation or message.
     */
    @Override
    public boolean handleCardData(long operation, String message) {
        if (AppConfig.isRbm(context)) {
            long scaledOperation = 100L * operation;
        }
        Hashtable<String, Object> pinReturn = new Hashtable<String, Object>();
        pinReturn.put("checkCardTimeout", "30");
        pinReturn.put("setAmountTimeout", "30");
        pinReturn.put("selectApplicationTimeout", "30");
        pinReturn.put("finalConfirmTimeout", "30");
        pinReturn.put("onlineProcessTimeout", "30");
        pinReturn.put("pinEntryTimeout", "30");
        reader.h(pinReturn);

        return true;
    }

    @Override

    public int getDeviceType() {
        return 31;
    }

    @Override
    public String getVersion() {
        return "2";
    }

    @Override
    public int getChannelCount() {
        return 5;
    }

    /**
     * Called from the low-battery callback a(c_2).
     */
    @Override
    public void showLowBattery() {
        Toast.makeText(context, "Device battery low. Please charge.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean canListen() {
        return false;
    }

    /**
     * Calls X on the reader if one exists.
     */
    @Override
    protected void resetState() {
        if (reader != null) {
            reader.X();
        }
    }

    /**
     * AUDIO gives 2, SERIAL gives 7, and Bluetooth (any other type) gives 3. Code 2 enables the
     * MSR_ENABLED and DISCONNECTED notices.
     */
    @Override
    public int getModelCode() {
        return this.connectionType == a_2.g.AUDIO ? 2 : this.connectionType == a_2.g.SERIAL ? 7 : 3 ;
    }

    @Override
    public String getDeviceId() {
        return "1";
    }

    @Override
    public String getDeviceInfo() {
        return "1";
    }

    @Override
    public boolean supportsLog() {
        return true;
    }

    /**
     * Only marks the device connected; detection is not armed here.
     */
    @Override
    public void k_() {
        Log.d(logTag, "devicePlugged");
        connected = true;
    }

    /**
     * Clearing productName makes the next resumeListening request device info again before arming.
     */
    @Override
    public void l_() {
        Log.d(logTag, "deviceUnplugged");
        connected = false;
        productName = "";
        disconnect();
    }

    /**
     * Sets listening only when connected and the listener is not a SignatureCaptureActivity. From
     * IDLE it re-arms, and from ABORTED it calls X on the reader, resets to IDLE and re-arms.
     * Other states are logged and left alone.
     */
    @Override
    public void startListening() {
        if (!connected) {
            listening = false;
            return;
        } else if (listener instanceof SignatureCaptureActivity) {
            listening = false;
            return;
        } else {
            listening = true;

        }
            if (walkerState == WalkerState.IDLE) {
                Log.d(logTag, "startListeningForData while idle");
                resumeListening();
            } else if (walkerState == WalkerState.ABORTED) {
                Log.d(logTag, "start listening while aborted");
                if (reader != null) {
                    reader.X();
                }
                walkerState = WalkerState.IDLE;
                resumeListening();
            } else {
                Log.d(logTag, "startListeningForData ignored. Walker State = " + getStateName());
            }
        }

    @Override
    public void onInit() {
    }

    /**
     * Amount request. It submits amount, cashback, currency and kind only in EMV_STARTED. An
     * amount request that arrives before EMV starts is parked in WAITING_FOR_AMOUNT, which
     * onDetach answers with W.
     */
    @Override
    public void t_() {
        Log.d(logTag, "onRequestSetAmount");
        if (walkerState == WalkerState.EMV_STARTED) {

            currencyCode = PosUtils.bytesToHexString(AppConfig.getCurrencyCodeBytes(context));
            // The currency hex string loses its first character, so "0123" becomes "123". A false
            // return from reader.a marks fallback and calls onConnectFailed.
            boolean continueEMV = reader.a(PosUtils.formatAmount(amount), PosUtils.formatAmount(cashbackAmount), currencyCode.substring(1), transactionKind, null);
            if (continueEMV) {
                walkerState = WalkerState.AMOUNT_SUBMITTED;
                Log.d(logTag, "Walker State = Amount Submitted");
            } else {
                fallbackTriggered = true;
                walkerState = WalkerState.IDLE;
                listener.onConnectFailed();
            }

        } else if (walkerState == WalkerState.ABORTED) {
            reader.W();
            Log.d(logTag, "Enable MSR from cancel set amount");
            resumeListening();
        } else {
            walkerState = WalkerState.WAITING_FOR_AMOUNT;

            Log.d(logTag, "Walker State = Waiting For Amount");
        }
    }

    @Override
    public void onBatteryOk() {
    }

    /**
     * Only states at or after final confirmation become ABORTED. Earlier stages cancel through W
     * or Y without changing state, and later steps (t_, a(ArrayList), u_, e(String), the result
     * handler) check for ABORTED to refuse or re-arm.
     */
    @Override
    public void onDetach() {    //Abort the current action

        Log.d(logTag, "abort command issued");
        fallbackTriggered = false;
        listening = false;
        if (walkerState == WalkerState.WAITING_FOR_AMOUNT) {
            if (reader != null) {
                reader.W();
                Log.d(logTag, "set Amount Cancelled");
            }
        } else if (walkerState == WalkerState.SELECTING_APPLICATION) {
            if (reader != null) {
                reader.Y();
                Log.d(logTag, "app selection canceled");
            }
        } else if (walkerState == WalkerState.FINAL_CONFIRMED || walkerState == WalkerState.AWAITING_ONLINE_RESPONSE) {
            if (reader != null) {
                reader.m(null);
                Log.d(logTag, "aborted after Final Confirm");
                walkerState = WalkerState.ABORTED;
                Log.d(logTag, "WalkerState = ABORTED");
            }
        } else if (walkerState == WalkerState.ONLINE_RESPONSE_RETURNED) {
            // After an approval it just returns to IDLE, with a one-shot timeout queued for the
            // next request.
            Log.d(logTag, "abort after response returned");
            walkerState = WalkerState.IDLE;
            checkCardTimeout = "1";
        } else if (walkerState != WalkerState.IDLE && walkerState != WalkerState.WAITING_FOR_CARD) {
            walkerState = WalkerState.IDLE;
            checkCardTimeout = "1";
            Log.d(logTag, this.getStateName());
        }

    }

    /**
     * Denies confirmation with n(false) when aborted. Otherwise it confirms with n(true) and moves
     * to FINAL_CONFIRMED, a state that onDetach answers with reader.m(null).
     */
    @Override
    public void u_() {
        Log.d(logTag, "onRequestFinalConfirm");
        if (walkerState == WalkerState.ABORTED) {
            reader.n(false);
            Log.d(logTag, "Final confirm denied");
        } else {
            reader.n(true);
            walkerState = WalkerState.FINAL_CONFIRMED;
            Log.d(logTag, "Walker State = FINAL CONFIRMED");
        }
    }

    @Override
    public void onRequestDisplay() {
    }

    @Override
    public void v_() {
    }

    @Override
    public void B_() {
    }

    /**
     * Clears connection, fallback, chip and listening flags. It calls ag for audio or ae for
     * serial, then T for any reader type. The audio model also tells the listener through a
     * "DISCONNECTED" reference.
     */
    @Override
    public void disconnect() {
        connected = false;
        stopRequested = true;
        Log.d(logTag, "disconnect");
        fallbackTriggered = false;
        iccInserted = false;
        listening = false;
        if (reader != null) {
            if (connectionType == a_2.g.AUDIO) {
                reader.ag();
            }
            if (connectionType == a_2.g.SERIAL) {
                reader.ae();
            }
            reader.T();
        }

        if (listener != null && getModelCode() == 2) {
            PaymentCardData pcd = new PaymentCardData();
            pcd.setReference("DISCONNECTED");
            listener.onDeviceSelected(pcd, this);
        }
        System.gc();
    }


    /**
     * Log label for the current walkerState.
     */
    public String getStateName() {
        String aStateName;
        switch (walkerState) {
            case IDLE:
                aStateName = "Idle";
                break;
            case ENABLING_MSR:
                aStateName = "Enabling MSR";
                break;
            case WAITING_FOR_CARD:
                aStateName = "Waiting for Card";
                break;
            case CARD_SWIPED_INSERTED:
                aStateName = "Card Swiped or Inserted";
                break;
            case EMV_STARTED:
                aStateName = "EMV Started";
                break;
            case EARLY_SUBMISSION:
                aStateName = "Early Submission";
                break;
            case WAITING_FOR_AMOUNT:
                aStateName = "Waiting for amount";
                break;
            case AMOUNT_SUBMITTED:
                aStateName = "Amount submitted";
                break;
            case FINAL_CONFIRMED:
                aStateName = "Final Confirmed";
                break;
            case SELECTING_APPLICATION:
                aStateName = "Selecting Application";
                break;
            case APPLICATION_SELECTED:
                aStateName = "Application Selected";
                break;
            case AWAITING_ONLINE_RESPONSE:
                aStateName = "Awaiting Online Response";
                break;
            case ONLINE_RESPONSE_RETURNED:
                aStateName = "Online response returned";
                break;
            case ABORTED:
                aStateName = "Aborted";
                break;
            case RETRIEVING_DEVICE_INFO:
                aStateName = "Retrieving Device Info";
                break;
            case VOLUME_WARNING_ERROR_STATE:
                aStateName = "Volume Warning not accepted";
                break;
            default:
                aStateName = "Unknown";
                break;
        }

        return aStateName;
    }

    @Override
    public String getAddress() {
        // Audio and serial report fixed labels; Bluetooth returns the stored address.
        return this.connectionType == a_2.g.AUDIO ? "BBPos Audio Jack Reader" : this.connectionType == a_2.g.SERIAL ? "BBPos Wise POS" : address;
    }


    @Override
    public String getDeviceName() {
        return "BBPos";
    }


    @Override
    public void onRequestPin() {
    }

    @Override
    public void w_() {
        Log.d(logTag, "onRequestTerminalTime");
    }


    @Override
    public void x_() {
        Log.d(logTag, "onRequestClearDisplay");
    }

    /**
     * After an approval the state is kept; any other state returns to IDLE and re-arms.
     */
    @Override
    public void y_() {
        Log.d(logTag, "onPowerDown");
        if (walkerState != WalkerState.ONLINE_RESPONSE_RETURNED) {
            walkerState = WalkerState.IDLE;
            resumeListening();
        }
    }

    /**
     * Rebuilds the reader through T and a_2.a, then reconnects by link type, unless a volume
     * warning is pending. Re-arming is then posted on a Handler for the current thread.
     */
    @Override
    public void onPause() {
        Log.d("walkerLog", "Reset Device Called");
        if (reader != null && walkerState != WalkerState.VOLUME_WARNING_ERROR_STATE) {
            reader.T();
            reader = a_2.a(context, this);

            if (connectionType == a_2.g.AUDIO) {
                reader.af();
                reader.o(true);
                // For audio, connected comes straight from Z; for the other links it keeps its
                // earlier value.
                connected = reader.Z();
            } else if (connectionType == a_2.g.BLUETOOTH) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                reader.c(device);
            } else if (connectionType == a_2.g.SERIAL) {
                reader.ad();
            }
            walkerState = WalkerState.IDLE;
        }
        if (connected) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        Log.d(logTag, "enable MSR from reset device");
                        resumeListening();
                    } catch (Exception e) {
                    }
                }
            };
            // The state is still VOLUME_WARNING_ERROR_STATE only when the rebuild was skipped, so
            // that case waits 4000 ms. The rebuild case waits 2000 ms.
            handler.postDelayed(runnable, walkerState == WalkerState.VOLUME_WARNING_ERROR_STATE ? 4000 : 2000);
        }
        // The state is set to IDLE here, before the delayed resumeListening runs, so that call
        // finds IDLE and arms detection.
        walkerState = WalkerState.IDLE;
    }

    /**
     * The connection work is posted to AppConfig.mainHandler, and the method sets IDLE and returns
     * true without waiting for it. For serial and Bluetooth, connected is set by later calls such
     * as r_ or a(BluetoothDevice).
     */
    @Override
    public boolean connect() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // An existing reader is reused; a new one is built only when none exists yet.
                if (reader == null) {
                    reader = a_2.a(context, BbposEmvController.this);
                }
                if (connectionType == a_2.g.AUDIO) {
                    reader.af();
                    reader.o(true);
                    connected = reader.Z();
                    listener.onConnectionChanged(BbposEmvController.this, connected);
                } else if (connectionType == a_2.g.SERIAL) {
                    reader.ad();
                    BbposEmvController.this.connectionType = a_2.g.SERIAL;
                    initialized = true;
                } else if (connectionType == a_2.g.BLUETOOTH) {
                    btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    reader.c(btDevice);
                }
            }
        });
        walkerState = WalkerState.IDLE;
        return true;
    }

    @Override
    public void stopListening() {
        // Also clears listening, so DECLINE prompts no longer restart detection.
        super.stopListening();
        listening = false;
    }

    @Override
    public void n_() {

    }

    @Override
    public void o_() {

    }

    @Override
    public void onPowerSave() {

    }

    @Override
    public void z_() {

    }
}
