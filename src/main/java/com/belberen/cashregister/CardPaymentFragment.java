/*
 * Runs one card tender inside a register order: it shows the pay amount and card fields, accepts a
 * swiped, chip-inserted, tapped or keyed card, checks the input, gathers a PIN or cash back where
 * the tender needs one, and hands a built Transaction to the hosting listener. onCreate reads the
 * tender and transaction kind from the arguments. onCreateView builds the screen, applies any
 * swipe fee, sets keyed or card-only mode and arms the reader. Reader callbacks (handleCardRead,
 * startPayment, onEmvResult, onPinResult, startEmvChip) then move the shared state fields forward
 * until isInputValid passes and submitTransaction runs. resetTransaction returns every per-attempt
 * field to its start value so that the next card starts clean.
 */
package com.belberen.cashregister;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.cashregister.peripheral.ManagerOverride;
import com.belberen.cashregister.peripheral.RegisterPermissions;
import com.belberen.deviceutils.BbposEmvController;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CardDataParser.PaymentCardData;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.PosUtils;
import com.belberen.utils.ProcessorRecord;
import com.belberen.utils.Session;
import com.belberen.utils.StringPair;
import com.belberen.utils.TaxLine;
import com.belberen.utils.TlvMessage;
import com.belberen.utils.Transaction;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Fragment for one card payment attempt. It also listens to the EBT family and tax-exempt check
 * boxes through onCheckedChanged.
 */
public class CardPaymentFragment extends KeypadFragment
        implements CompoundButton.OnCheckedChangeListener {
    private CurrencyEditText remainingAmountField;
    private CurrencyEditText cardNumberField;
    private CurrencyEditText expDateField;
    private CurrencyEditText cvvField;
    private CurrencyEditText zipField;
    private CurrencyEditText nameOnCardField;
    private CurrencyEditText addressField;
    private CurrencyEditText purchaseCodeField;
    private CurrencyEditText swipeFeeField;
    private BrandedTextView swipeFeeLabel;
    private View overageErrorView;
    private CheckBox ebtFamiliaCheckBox;
    private CheckBox taxExemptCheckBox;
    private KeypadLineItem payAmountLineItem;
    private KeypadLineItem remainingAmountLineItem;
    private KeypadLineItem cardNumberLineItem;
    private KeypadLineItem expDateLineItem;
    private KeypadLineItem cvvLineItem;
    private KeypadLineItem zipLineItem;
    private KeypadLineItem nameOnCardLineItem;
    private KeypadLineItem addressLineItem;
    private KeypadLineItem ebtFamiliaLineItem;
    private KeypadLineItem purchaseCodeLineItem;
    private KeypadLineItem taxExemptLineItem;
    private KeypadLineItem swipeFeeLineItem;
    private CurrencyEditText payAmountField;
    private PeripheralDevice pinpad;
    private LoadingDialog pinDialog;
    private LoadingDialog emvProcessingDialog;
    private LoadingDialog cardReadDialog;
    private Transaction transaction;
    private FragmentTitle titleBar;
    private View menuView;
    private View manualEntryView;
    private View reconnectView;
    private BrandedTextView splitPayButton;
    /**
     * Lifetime of the "processing EMV" dialog before it is treated as a failure: 120000 ms is two
     * minutes.
     */
    private final int emvTimeoutMs = 120000;
    /**
     * Lifetime of the cancelable processing dialog that startEmvChip shows: 15000 ms is fifteen
     * seconds.
     */
    private final int dialogTimeoutMs = 15000;
    /**
     * True when the card fields can be typed on the keypad. False means the card must come from
     * the reader and the fields stay locked.
     */
    private boolean onlineMode = true;
    private PaymentCardData cardReadResult;
    /**
     * Entry code and mode written into the transaction. A swipe with no current peripheral gives
     * "1"/2, a swipe with one gives "0"/1, a chip result gives "0"/3, and contactless gives "1"
     * with 4 or 2.
     */
    private String entryModeCode = "";
    private int entryMode = 0;
    private String track1Data = "";
    private String track2Data = "";
    /**
     * Stays null until the PIN pad returns PIN data. While it is null, isInputValid starts PIN
     * entry for debit and EBT.
     */
    private StringPair pinResult = null;
    private String emvData = null;
    /**
     * Taken from PaymentResult.isApproved and written by buildTransaction through
     * setPartialApproval.
     */
    private boolean pinless = true;
    /**
     * A pair that records the last two EMV outcomes. onEmvResult moves authResult into
     * previousAuthResult before it stores the new outcome, so APPROVAL after ONLINE_AUTH_REQUIRED
     * means the card accepted a host approval, while APPROVAL alone is refused.
     */
    private PaymentResult.Outcome previousAuthResult = PaymentResult.Outcome.NONE;
    private PaymentResult.Outcome authResult = PaymentResult.Outcome.NONE;
    /**
     * Set only by processOfflineTransaction. When an EMV attempt is under way, it makes
     * buildTransaction stamp the declined message and code "FFF".
     */
    private boolean emvDeclined = false;
    private boolean forceOnline = false;
    private boolean debitTender = false;
    private boolean ebtTender = false;
    private boolean ebtFamiliaTender = false;
    private boolean ebtFamiliaDefault = false;
    private boolean giftTender = false;
    /**
     * True while a chip or contactless EMV flow runs. It changes what onClosed resumes and lets
     * isInputValid skip the supported-card check.
     */
    private boolean emvInProgress = false;
    private boolean cashAdvance = false;
    private boolean balanceInquiry = false;
    private boolean fallbackPerformed = false;
    /**
     * CVM code sent as the store number: "0" by default, "1" after fallbackToSwipe, and possibly
     * changed in buildTransaction when it is "2".
     */
    private String cvmCode = "0";
    /**
     * Gate for handleCardRead and startPayment. refreshPinpad sets it, suspendCardReading clears
     * it, and showBadRead pauses it while the banner shows.
     */
    private boolean cardReadActive = false;
    /**
     * Set while a PIN prompt or the cash-back dialog is open. onInputChanged then leaves the
     * swiper display alone so the prompt on it is not overwritten.
     */
    private boolean pinPending = false;
    /**
     * The current tender can change from credit to debit (6) when the chip reports a debit AID.
     * initialTenderType keeps the starting value so that resetTransaction can restore it.
     */
    private int tenderType = 4;
    private int initialTenderType = 4;
    /**
     * Amount text sent to the customer-facing displays. onInputChanged rebuilds it and
     * refreshPinpad reuses it.
     */
    private String amountLabel = "";
    /**
     * Swipe fee setup. When swipeFeeIsPercent is set, swipeFeeAmount is in basis points; otherwise
     * it is a fixed amount. swipeFeeCap is recomputed on each percentage application.
     */
    private boolean swipeFeeIsPercent = true;
    private long swipeFeeAmount = 0;
    private long swipeFeeCap = 0;
    private boolean swipeFeeEnabled = true;
    /**
     * Copied into the transaction. It becomes true when startPayment begins a chip sale and false
     * after certain refund declines or a reset.
     */
    private boolean printable = false;
    /**
     * Set once the cashier has typed the matching last four digits, so that isInputValid asks for
     * them only once per attempt.
     */
    private boolean lastFourVerified = false;

    /**
     * Builds the fragment for a sale or refund with the given tender type. The refund flag is
     * stored under REFUND_ARG.
     */
    public static CardPaymentFragment newInstance(
            int tenderType, boolean refund) {

        Bundle args = new Bundle();
        args.putInt("tenderType", tenderType);
        args.putBoolean(REFUND_ARG, refund);

        CardPaymentFragment fragment = new CardPaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment for a special transaction kind. onCreate reads transactionType 1 as a
     * balance inquiry and 2 as a cash advance.
     */
    public static CardPaymentFragment newInstance(
            int tenderType, int transactionType) {

        Bundle args = new Bundle();
        args.putInt("tenderType", tenderType);
        args.putInt("transactionType", transactionType);

        CardPaymentFragment fragment = new CardPaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, the defaults stay: tender type 4 and no debit, EBT, gift or
        // special-transaction flags.
        Bundle args = getArguments();
        if (args != null) {
            initialTenderType = args.getInt("tenderType");
            tenderType = initialTenderType;

            // Tender 5 sets the gift flag and 6 the debit flag. 7 and 8 both set EBT: 7 also marks
            // the tender as EBT family, and 8 makes setOnlineMode pre-check and lock the family
            // box. Any other value leaves every flag false.
            switch (tenderType) {
                case 5:
                    giftTender = true;
                    break;
                case 6:
                    debitTender = true;
                    break;
                case 7:
                    ebtTender = true;
                    ebtFamiliaTender = true;
                    break;
                case 8:
                    ebtTender = true;
                    ebtFamiliaDefault = true;
                    break;
            }

            // A missing transactionType reads as 0, so fragments made by the refund overload are
            // neither inquiries nor advances.
            int luAction = args.getInt("transactionType", 0);

            if (luAction == 1) {
                balanceInquiry = true;
            }

            if (luAction == 2) {
                cashAdvance = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card, container, false);

        titleBar = (FragmentTitle) v.findViewById(R.id.fragment_title);

        // Balance inquiries and cash advances have no order tender to show, so the title comes
        // from the EBT flag and the advance flag instead.
        if (cashAdvance || balanceInquiry) {
            titleBar.setEbtOrGift(ebtTender, cashAdvance);
        } else {
            titleBar.setTransaction(order, tenderType, refund);
        }

        titleBar.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuView.isShown()) {
                    menuView.setVisibility(View.GONE);
                } else {
                    menuView.setVisibility(View.VISIBLE);
                }
            }
        });

        menuView = v.findViewById(R.id.menu);
        manualEntryView = v.findViewById(R.id.manualEntry);
        // Switching to keyed entry needs a manager override, under function "12" for refunds and
        // "10" otherwise. Only a granted override turns on online mode.
        manualEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuView.setVisibility(View.GONE);
                String type = refund ? "12" : "10";
                ManagerOverride.showManagerList(getActivity(),
                        type, new ManagerOverride.OverrideCallback() {

                            @Override
                            public void onOverrideResult(String function,
                                                         boolean result) {
                                if (result) {
                                    setOnlineMode(true);
                                }
                            }
                        });
            }
        });

        reconnectView = v.findViewById(R.id.reconnect);
        reconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuView.setVisibility(View.GONE);
                listener.reconnect(false);
            }
        });

        // Debit and EBT always start card-only. Gift and credit start keyed only when the matching
        // refund or sale manual-entry permission allows it.
        if (debitTender || ebtTender) {
            onlineMode = false;
        } else if (giftTender) {
            onlineMode = order.isRefund() ?
                    RegisterPermissions.isGiftRefundManualAllowed(context)
                    : RegisterPermissions.isGiftChargeManualAllowed(context);
        } else {
            onlineMode = order.isRefund() ?
                    RegisterPermissions.isCreditReturnManualAllowed(context)
                    : RegisterPermissions.isCreditSaleManualAllowed(context);
        }

        overageErrorView = v.findViewById(R.id.overageError);

        payAmountLineItem = (KeypadLineItem) v.
                findViewById(R.id.payAmountLineItem);
        splitPayButton = payAmountLineItem.getMainButton();
        splitPayButton.setOnClickListener(this);
        payAmountField = payAmountLineItem.getField();
        remainingAmountLineItem = (KeypadLineItem) v.
                findViewById(R.id.remainingAmountLineItem);
        remainingAmountField = remainingAmountLineItem.getField();
        // The watcher is attached before the first value is set, so that each later change to the
        // pay amount reruns onInputChanged, including swipe fee and display updates.
        payAmountField.addTextChangedListener(amountWatcher);
        // The pay amount starts at the amount due held in orderId.
        payAmountField.setValue(orderId);


        cardNumberLineItem = (KeypadLineItem) v.
                findViewById(R.id.cardNumberLineItem);
        cardNumberLineItem.setOnClickListener(this);
        cardNumberField = cardNumberLineItem.getField();
        expDateLineItem = (KeypadLineItem) v.
                findViewById(R.id.expDateLineItem);
        expDateLineItem.setOnClickListener(this);
        expDateField = expDateLineItem.getField();
        cvvLineItem = (KeypadLineItem) v.
                findViewById(R.id.cvvLineItem);
        cvvLineItem.setOnClickListener(this);
        cvvField = cvvLineItem.getField();
        zipLineItem = (KeypadLineItem) v.
                findViewById(R.id.zipLineItem);
        zipLineItem.setOnClickListener(this);
        zipField = zipLineItem.getField();
        nameOnCardLineItem = (KeypadLineItem) v.
                findViewById(R.id.nameOnCardLineItem);
        nameOnCardLineItem.setOnClickListener(this);
        nameOnCardField = nameOnCardLineItem.getField();
        addressLineItem = (KeypadLineItem) v.
                findViewById(R.id.addressLineItem);
        addressLineItem.setOnClickListener(this);
        addressField = addressLineItem.getField();
        ebtFamiliaLineItem = (KeypadLineItem) v.
                findViewById(R.id.ebtFamiliaLine);
        ebtFamiliaCheckBox = ebtFamiliaLineItem.getCheckBox();
        ebtFamiliaCheckBox.setOnCheckedChangeListener(this);
        taxExemptLineItem = (KeypadLineItem) v.
                findViewById(R.id.taxExemptLine);
        taxExemptCheckBox = taxExemptLineItem.getCheckBox();
        taxExemptCheckBox.setOnCheckedChangeListener(this);
        purchaseCodeLineItem = (KeypadLineItem) v.
                findViewById(R.id.purchaseCodeLine);
        purchaseCodeField = purchaseCodeLineItem.getField();
        purchaseCodeLineItem.setOnClickListener(this);
        swipeFeeLineItem = (KeypadLineItem) v.
                findViewById(R.id.swipeFeeLineItem);
        swipeFeeField = swipeFeeLineItem.getField();
        swipeFeeLabel = swipeFeeLineItem.getLabel();

        // Refunds and gift, EBT and debit tenders never carry a swipe fee. Otherwise a percentage
        // setting above zero wins over a fixed amount, and with neither setting the fee line is
        // hidden.
        if (refund || giftTender || ebtTender || debitTender) {
            swipeFeeAmount = 0;
            swipeFeeLineItem.setVisibility(View.GONE);
        } else if (Session.getIntSetting(context, "SwipeFeePercent") > 0) {
            swipeFeeIsPercent = true;
            swipeFeeAmount =
                    Session.getIntSetting(context, "SwipeFeePercent");
            swipeFeeLabel.setText(order.getSwipeFeeLabel());
        } else if (Session.getIntSetting(context, "SwipeFeeAmount") > 0) {
            swipeFeeIsPercent = false;
            swipeFeeAmount =
                    Session.getIntSetting(context, "SwipeFeeAmount");
            swipeFeeLabel.setText(order.getSwipeFeeLabel());
        } else {
            swipeFeeAmount = 0;
            swipeFeeLineItem.setVisibility(View.GONE);
        }

        // Pushes the chosen fee onto the order before the first display update.
        applySwipeFee();

        keypad = (Keypad) v.findViewById(R.id.keypad);

        // The reconnect menu entry is shown only when a swiper address is configured.
        if (Session.getSetting(context, "SwiperAddress").isEmpty()) {
            reconnectView.setVisibility(View.GONE);
        } else {
            titleBar.showMenuButton();
        }

        // Runs after the keypad is assigned, because setOnlineMode installs payment lines and
        // action buttons on it.
        setOnlineMode(onlineMode);

        // A cash advance edits only the amount, so splitting is hidden and the amount line is the
        // keypad's only line.
        if (cashAdvance) {
            splitPayButton.setVisibility(View.GONE);
            keypad.setPaymentLines(new KeypadLineItem[]{payAmountLineItem});
        }

        // Arms card reading and pushes the amount prompt to the reader.
        refreshPinpad();

        return v;
    }

    /**
     * Puts the swipe fee on the order and returns whatever order.setSurcharge reports. It returns
     * false when fees are disabled, when there is no fee, or when a fixed fee is dropped because
     * the order already has one; onInputChanged refreshes the displays only on false.
     */
    public boolean applySwipeFee() {
        boolean applied = false;

        if (swipeFeeEnabled && swipeFeeAmount > 0) {
            if (!swipeFeeIsPercent) {
                // A fixed fee is added only when the order has no swipe fee yet. If one already
                // exists, the surcharge is cleared and the line hidden, so the fee is not charged
                // twice.
                if (order.getSwipeFee() == 0) {
                    applied = order.setSurcharge(swipeFeeAmount);
                } else {
                    order.setSurcharge(0);
                    swipeFeeLineItem.setVisibility(View.GONE);
                }
            } else {
                // Example: a pay amount of 10000 at 300 basis points gives 10000 × 300 × 0.0001 =
                // 300. If the order's cap for 300 basis points were 250, then 250 is applied.
                swipeFeeCap = order.calculateSwipeFeeCap(swipeFeeAmount);
                // Percentage fee is stored in basis points.
                long feeAmount = Math.round(
                        payAmountField.getRawValue() * swipeFeeAmount * .0001f);

                if (feeAmount > swipeFeeCap) {
                    feeAmount = swipeFeeCap;
                }

                applied = order.setSurcharge(feeAmount);
            }
        }

        return applied;
    }

    public void setSwipeFeeEnabled(boolean enabled) {
        swipeFeeEnabled = enabled;
    }

    /**
     * Sets which fields are visible, locked and editable for keyed versus card-only entry, and
     * which action buttons the keypad offers.
     */
    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;

        // CVV is asked only on keyed, non-gift entry, and only when CVVIndex is 0.
        if (onlineMode
                && !giftTender
                && Session.getIntSetting(context, "CVVIndex") == 0) {
            cvvLineItem.setVisibility(View.VISIBLE);
        } else {
            cvvLineItem.setVisibility(View.GONE);
        }

        // ZIP shows for non-gift tenders when AVSIndex is 0, or when AVSIndex is 1 and the card is
        // keyed. Any other index hides it.
        if (!giftTender && (
                Session.getIntSetting(context, "AVSIndex") == 0
                        || (onlineMode && Session.getIntSetting(context, "AVSIndex") == 1))) {
            zipLineItem.setVisibility(View.VISIBLE);
        } else {
            zipLineItem.setVisibility(View.GONE);
        }

        if (onlineMode) {
            manualEntryView.setVisibility(View.GONE);

            // In keyed mode the menu offers nothing but reconnect, so the menu button stays only
            // when reconnect is visible.
            if (reconnectView.getVisibility() != View.VISIBLE) {
                titleBar.hideMenuButton();
            }

            cardNumberLineItem.setLocked(false);
            nameOnCardLineItem.setVisibility(View.GONE);
            addressLineItem.setVisibility(View.GONE);

            if (!giftTender) {
                expDateLineItem.setLocked(false);
            } else {
                expDateLineItem.setVisibility(View.GONE);

                if (balanceInquiry) {
                    payAmountLineItem.setVisibility(View.GONE);
                    remainingAmountLineItem.setVisibility(View.GONE);
                }
            }

            // Purchase-card support is on when the setting reads as zero. It shows both the
            // purchase code and the tax-exempt lines.
            if (Session.isSettingZero(context, "PurchaseCardSupport")) {
                purchaseCodeLineItem.setVisibility(View.VISIBLE);
                taxExemptLineItem.setVisibility(View.VISIBLE);
            } else {
                purchaseCodeLineItem.setVisibility(View.GONE);
                taxExemptLineItem.setVisibility(View.GONE);
            }

            ebtFamiliaLineItem.setVisibility(View.GONE);

            if (!giftTender) {
                keypad.setPaymentLines(new KeypadLineItem[]{cardNumberLineItem, expDateLineItem,
                        cvvLineItem, zipLineItem});

                // Keyed credit entry submits from the keypad button after full validation.
                keypad.setActionButtons(getString(R.string.Submit), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isInputValid()) {
                            submitTransaction();
                        }
                    }
                });
            } else {
                keypad.setPaymentLines(new KeypadLineItem[]{cardNumberLineItem});

                // A gift card needs only its number. For balance inquiries a Cancel button is
                // added, and the handler tells the two buttons apart by comparing against the
                // positive button.
                keypad.setActionButtons(getString(R.string.Submit),
                        balanceInquiry ? getString(R.string.Cancel) : null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.equals(keypad.getPositiveButton())) {
                                    if (isInputValid()) {
                                        submitTransaction();
                                    }
                                } else {
                                    listener.clearScreen();
                                }
                            }
                        });
            }
        } else {
            // In card-only mode, the manual-entry menu option is offered only to credit and gift,
            // since debit and EBT need a PIN pad read.
            if (!debitTender && !ebtTender) {
                manualEntryView.setVisibility(View.VISIBLE);
                titleBar.showMenuButton();
            } else {
                manualEntryView.setVisibility(View.GONE);
            }

            cardNumberLineItem.setLocked(true);
            expDateLineItem.setLocked(true);
            nameOnCardLineItem.setVisibility(View.GONE);
            addressLineItem.setVisibility(View.GONE);
            // An empty line list leaves nothing to type, so submission comes from card read
            // callbacks instead of the keypad.
            keypad.setPaymentLines(new KeypadLineItem[0]);

            if (ebtTender) {
                ebtFamiliaLineItem.setVisibility(View.VISIBLE);

                taxExemptCheckBox.setEnabled(false);
                taxExemptLineItem.setVisibility(View.GONE);

                purchaseCodeLineItem.setVisibility(View.GONE);

                // Tender type 8 forces EBT family on, and the box cannot be unchecked.
                if (ebtFamiliaDefault) {
                    ebtFamiliaCheckBox.setChecked(true);
                    ebtFamiliaCheckBox.setEnabled(false);
                }
            } else {
                ebtFamiliaLineItem.setVisibility(View.GONE);

                if (Session.isSettingZero(context, "PurchaseCardSupport")) {
                    purchaseCodeLineItem.setVisibility(View.VISIBLE);
                    taxExemptLineItem.setVisibility(View.VISIBLE);
                } else {
                    purchaseCodeLineItem.setVisibility(View.GONE);
                    taxExemptLineItem.setVisibility(View.GONE);
                }
            }

            if (giftTender) {
                expDateLineItem.setVisibility(View.GONE);
            }

            // Inquiries and advances offer only Cancel, because the reader callbacks carry the
            // rest of the flow. Inquiries also hide the amount.
            if (balanceInquiry || cashAdvance) {
                keypad.setActionButtons(null, getString(R.string.Cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.clearScreen();
                    }
                });

                remainingAmountLineItem.setVisibility(View.GONE);
                ebtFamiliaLineItem.setVisibility(View.GONE);

                if (balanceInquiry) {
                    payAmountLineItem.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a red "bad read" banner in the card number field for 1250 ms, then puts the field
     * back. Card reads are ignored while the banner shows, because cardReadActive is false until
     * the restore runs.
     */
    public void showBadRead() {
        if (cardReadActive) {
            cardReadActive = false;
            // The field's filters, background, gravity and colors are captured before the banner
            // changes them, so the delayed restore can put back the exact look.
            final InputFilter[] filters = cardNumberField.getFilters();
            final Drawable background = cardNumberField.getBackground();
            final int gravity = cardNumberField.getGravity();
            final ColorStateList textColors = cardNumberField.getTextColors();

            AppConfig.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A length-100 filter replaces the field's own filters so that the banner text
                    // is not cut short by them.
                    cardNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    cardNumberField.setBackgroundResource(R.drawable.round_red_rec);
                    cardNumberField.setTextColor(Color.WHITE);
                    cardNumberField.setGravity(Gravity.CENTER);
                    cardNumberField.setText(getString(R.string.Bad_Read));

                    // Restore the previous display after a while.
                    AppConfig.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cardReadActive = true;
                                cardNumberField.setText("");
                                cardNumberField.setFilters(filters);
                                cardNumberField.setBackground(background);
                                cardNumberField.setTextColor(textColors);
                                cardNumberField.setGravity(gravity);
                            } catch (Exception ex) {
                            }
                        }
                    }, 1250);
                }
            });
        }
    }

    /**
     * Passes the host's EMV response from transaction t back to the chip reader.
     * handleHostApproval and handleHostDecline later read the transaction stored here. If there is
     * no EMV-capable reader, the attempt goes straight to handleHostDecline.
     */
    public void startEmvChip(Transaction t) {
        transaction = t;

        if (pinpad != null && pinpad.supportsEmv()) {
            showOnlineProcessing();

            // Source 1 marks host-supplied data, and source 0 marks that the host returned none.
            String dol = t.getEmvRequestData();
            byte[] dolData;
            byte source = 1;

            if (dol.equals("")) {
                source = 0;

                if (DeviceManager.getSwiperPeripheral() != null
                        && DeviceManager.getSwiperPeripheral() instanceof BbposEmvController) {
                    // No host data: report response code "Z3" (tag 8A) to the reader.
                    dol = "8A025A33";
                }
            }

            dolData = PosUtils.hexToBytes(dol);

            TlvMessage message = new TlvMessage(source, dolData);

            pinpad.handleEvent(message);
        } else {
            handleHostDecline();
        }
    }

    /**
     * Accepts a swipe from the reader and returns true only when the card data was taken. Status
     * reports such as connection changes are not cards and return false. Follow-up work is posted
     * to the main thread, because it opens dialogs and touches views.
     */
    public boolean handleCardRead(PaymentCardData card,
                                  final PeripheralDevice currentPeripheral) {
        boolean handled = false;

        if (cardReadActive) {
            final PeripheralDevice swiper = DeviceManager.getSwiperPeripheral();

            if (swiper != null) {
                // Debit and EBT need PIN entry, so a reader without a PIN pad is refused before
                // any card data is kept.
                if ((debitTender || ebtTender) && !swiper.hasPinPad()) {
                    showPinpadRequired();
                    return handled;
                }

                // Reader identity goes into the card data through these setters exactly as
                // written; buildTransaction later copies it into the transaction.
                card.setSerial(swiper.getDeviceInfo());
                card.setModel(swiper.getDeviceId());
                card.setFirmware(swiper.getVersion());
                card.setMacAddress(swiper.getSerialNumber());
                card.setHardwareId(swiper.getFirmwareVersion());
                card.setSdkVersion(swiper.getProductName());
            }

            if (!card.getReference().equals("CONNECTED")
                    && !card.getReference().equals("DISCONNECTED")
                    && !card.getReference().equals("CONNECTING")
                    && !card.getReference().equals("MSR_ENABLED")) {
                // A null current peripheral gives entry code "1" and mode 2. Any current
                // peripheral gives "0" and mode 1.
                if (currentPeripheral == null) {
                    entryModeCode = Integer.toString(1);
                    entryMode = 2;
                } else {
                    entryModeCode = Integer.toString(0);
                    entryMode = 1;
                }

                handled = applyCardData(card);
            }

            if (handled) {
                AppConfig.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Service codes 2xx and 6xx mark chip cards.
                        if (!fallbackPerformed
                                && swiper != null
                                && swiper.hasChipReader()
                                && cardReadResult.serviceCode.length() > 0
                                && (cardReadResult.serviceCode.charAt(0) == '2'
                                || cardReadResult.serviceCode.charAt(0) == '6')
                                && swiper.requiresChipFirst()) {

                            showPinpadMessage(getString(R.string.Chip_Card_Use_Swiper));
                            listener.createDialogBuilder().setMessage(R.string.Chip_Card_Use_Swiper)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.OK,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    resetTransaction();
                                                }
                                            }).show();
                        } else {
                            displayCardData();

                            if (isAmountValid()) {
                                // Cash back is offered only for debit, or for EBT family sales
                                // that are neither advances nor inquiries. The sale must not be a
                                // refund or partly paid, and if host reporting is on there must be
                                // no tip. Every other valid read is validated and submitted at
                                // once.
                                if (RegisterPermissions.isCashBackEnabled(context)
                                        && (debitTender
                                        || (ebtFamiliaTender
                                        && !cashAdvance
                                        && !balanceInquiry))
                                        && !refund
                                        && !order.isPartlyPaid()
                                        && (!AppConfig.isHostReportingEnabled(context)
                                        || order.getTip() == 0)) {
                                    requestCashback();
                                } else {
                                    if (isInputValid()) {
                                        submitTransaction();
                                    }
                                }
                            } else {
                                showErrorDialog(getString(R.string.Invalid_Amount),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                resetTransaction();
                                            }
                                        },
                                        false);
                            }
                        }
                    }
                });
            }
        }

        return handled;
    }

    /**
     * Explains why a PIN-less reader cannot be used: the debit text for debit tenders and the EBT
     * text otherwise.
     */
    public void showPinpadRequired() {
        String message = debitTender
                ? getString(R.string.Debit_requires_Pinpad_message)
                : getString(R.string.EBT_requires_Pinpad_message);

        listener.createDialogBuilder()
                .setTitle(R.string.No_PINpad_available)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * Looks up the swiper again on each call, so a reconnected device is used. Restarting the
     * listener and the display runs on a background thread, and exceptions there are ignored.
     */
    public void refreshPinpad() {
        pinpad = DeviceManager.getSwiperPeripheral();

        if (pinpad != null && pinpad.isConnected()) {
            if ((debitTender || ebtTender) && !pinpad.hasPinPad()) {
                showPinpadRequired();
            }

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        pinpad.onDetach();
                        pinpad.startListening();
                        pinpad.setAddress(amountLabel
                                + "\n" + getString(R.string.Waiting_For_Card));
                    } catch (Exception ex) {
                    }
                }
            });
        }

        // Card reading is armed even when no reader is connected, so that a later read is
        // accepted.
        cardReadActive = true;
    }

    /**
     * Stops the reader from listening and shows "please wait", for example while the split amount
     * is being entered. Reads are refused until refreshPinpad runs again.
     */
    public void suspendCardReading() {
        pinpad = DeviceManager.getSwiperPeripheral();

        if (pinpad != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        pinpad.onDetach();
                        pinpad.setAddress(getString(R.string.Please_Wait));
                    } catch (Exception ex) {
                    }
                }
            });
        }

        cardReadActive = false;
    }

    /**
     * Clears everything from the current attempt: card, tracks, PIN, EMV state, cash back and
     * surcharge. It then re-arms the reader, so the same screen can take another card. Keyed text
     * is cleared only when a card had been read.
     */
    public void resetTransaction() {
        PosUtils.hideKeyboard(context, cardNumberField);
        inputLocked = false;
        hidePinPrompt();
        lastFourVerified = false;
        swipeFeeEnabled = true;
        printable = false;

        if (cardReadResult != null) {
            cardNumberField.setText("");
            expDateField.setText("");
        }

        tenderType = initialTenderType;
        track1Data = "";
        track2Data = "";
        entryModeCode = "";
        entryMode = 0;
        cardReadResult = null;
        pinResult = null;

        // Cash back is removed only when it belongs to this unpaid order. An order already partly
        // paid keeps it.
        if (order.getCashBack() > 0 && !order.isPartlyPaid()) {
            order.setCashBack(0);
        }

        // The surcharge is zeroed here. Because swipeFeeEnabled is set back to true above, the
        // next applySwipeFee can add it again.
        order.setSurcharge(0);
        refreshPinpad();
        emvInProgress = false;
        emvDeclined = false;
        emvData = null;
        pinless = true;
        fallbackPerformed = false;
        cvmCode = "0";
        previousAuthResult = PaymentResult.Outcome.NONE;
        authResult = PaymentResult.Outcome.NONE;
        transaction = null;
        forceOnline = false;
    }

    /**
     * Follows changes to the order's amount due. The update is skipped once the order is settled
     * or a submission has locked input.
     */
    @Override
    public void refreshLabels() {
        if (!order.isSettled() && !inputLocked) {
            titleBar.setTransaction(order, tenderType, refund);
            // Checks whether the cashier moved the pay amount away from the old due amount. If
            // not, the field follows the new due, for example 5000 to 4500. A split amount such as
            // 2000 is kept, and only the derived displays are refreshed.
            boolean changed = payAmountField.getRawValue() != orderId;
            orderId = order.getAmountDue();
            swipeFeeField.setValue(order.getSurcharge());

            if (!changed) {
                payAmountField.setValue(orderId);
            } else {
                onInputChanged();
            }
        }
    }

    /**
     * Recomputes the overage warning, the remaining amount and the amount text on the customer
     * display and swiper. This runs only when applySwipeFee did not apply a fee.
     */
    @Override
    public void onInputChanged() {
        if (!applySwipeFee()) {
            final String scanMessage = getString(R.string.Waiting_For_Card);

            // Advances show "Advance:" with the amount, and inquiries show a fixed label. Neither
            // has a remaining balance or an overage.
            if (balanceInquiry || cashAdvance) {
                if (cashAdvance) {
                    amountLabel = "Advance: "
                            + AppConfig.getCurrencySymbol(context)
                            + PosUtils.formatAmount(payAmountField.getRawValue());
                    // While the pay amount is being edited (pending), the "waiting for card" line
                    // is left off. While a PIN or cash-back prompt is up, the swiper text is not
                    // touched.
                    if (DeviceManager.isPrimaryReady()) {
                        DeviceManager.getPrimaryPeripheral().onTextEvent(amountLabel,
                                pending ? "" : scanMessage);
                    }
                    if (DeviceManager.isSwiperReady() && !pinPending) {
                        DeviceManager.getSwiperPeripheral().setAddress(amountLabel
                                + (pending ? "" : "\n" + scanMessage));
                    }
                } else {
                    amountLabel = getString(R.string.Balance_Inquiry);
                    if (DeviceManager.isPrimaryReady()) {
                        DeviceManager.getPrimaryPeripheral().onTextEvent(amountLabel,
                                pending ? "" : scanMessage);
                    }
                    if (DeviceManager.isSwiperReady() && !pinPending) {
                        DeviceManager.getSwiperPeripheral().setAddress(amountLabel
                                + (pending ? "" : "\n" + scanMessage));
                    }
                }
            } else {
                long amount = payAmountField.getRawValue();

                // Paying more than the amount due shows the overage warning but does not stop the
                // update.
                if (amount > orderId) {
                    overageErrorView.setVisibility(View.VISIBLE);
                } else {
                    overageErrorView.setVisibility(View.GONE);
                }

                remainingAmountField.setValue(order.amountRemaining(amount));

                if (remainingAmountField.getRawValue() == 0) {
                    remainingAmountLineItem.setVisibility(View.GONE);
                } else {
                    remainingAmountLineItem.setVisibility(View.VISIBLE);
                }

                if (refund) {
                    amountLabel =
                            getString(R.string.Refund_colon) + " "
                                    + AppConfig.getCurrencySymbol(context)
                                    + PosUtils.formatAmount(amount);

                    if (DeviceManager.isPrimaryReady()) {
                        DeviceManager.getPrimaryPeripheral()
                                .onTextEvent(amountLabel, pending ? "" : scanMessage);
                    }

                    if (DeviceManager.isSwiperReady() && !pinPending) {
                        DeviceManager.getSwiperPeripheral().setAddress(
                                amountLabel + (pending ? "" : "\n" + scanMessage));
                    }
                } else {
                    amountLabel =
                            getString(R.string.Pay_Colon) + " "
                                    + AppConfig.getCurrencySymbol(context)
                                    + PosUtils.formatAmount(amount);

                    if (DeviceManager.isPrimaryReady()) {
                        DeviceManager.getPrimaryPeripheral()
                                .onTextEvent(amountLabel, pending ? "" : scanMessage);
                    }

                    if (DeviceManager.isSwiperReady() && !pinPending) {
                        DeviceManager.getSwiperPeripheral().setAddress(
                                amountLabel + (pending ? "" : "\n" + scanMessage));
                    }
                }
            }
        }
    }

    /**
     * Normal payments need 0 < amount ≤ due, and the amount must exceed the surcharge. For
     * example, with 5000 due and a surcharge of 150, an amount of 100 fails. Advances need only a
     * positive amount, and inquiries always pass.
     */
    public boolean isAmountValid() {
        long amount = payAmountField.getRawValue();

        return (amount > 0
                && amount <= orderId
                && amount > order.getSurcharge())
                || (cashAdvance && amount > 0)
                || balanceInquiry;
    }

    @Override
    protected void cancelPayment() {
        super.cancelPayment();
        resetTransaction();
    }

    /**
     * Starts a chip payment when a card is inserted. Debit and EBT need a PIN pad, and the call
     * does nothing but prompt removal when card reading is not armed. Inquiries and advances are
     * not run on the chip and get a fallback request.
     */
    public void startPayment() {
        if ((!debitTender && !ebtTender) || pinpad.hasPinPad()) {
            if (cardReadActive) {
                if (!balanceInquiry && !cashAdvance) {
                    emvInProgress = true;
                    printable = true;

                    if (isAmountValid()) {
                        // A debit sale paying the full amount due asks for cash back first. Any
                        // other valid amount starts the EMV kernel straight away.
                        if (debitTender
                                && RegisterPermissions.isCashBackEnabled(context)
                                && !refund
                                && !order.isPartlyPaid()
                                && payAmountField.getRawValue() == orderId) {
                            requestCashback();
                        } else {
                            startEmvPayment();
                        }
                    } else {
                        showErrorDialog(getString(R.string.Invalid_Amount),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        resetTransaction();
                                    }
                                },
                                false);

                        showPinpadMessage(getString(R.string.Please_Remove_Card));
                    }
                } else {
                    requestFallback();
                }
            } else {
                showPinpadMessage(getString(R.string.Please_Remove_Card));
            }
        } else {
            showPinpadRequired();
        }
    }

    /**
     * Closes a PIN prompt that was opened during an EMV flow.
     */
    public void cancelEmvWait() {
        if (emvInProgress && pinPending) {
            hidePinPrompt();
        }
    }

    /**
     * Resumes after the hosting screen reports a close: an EMV flow restarts the kernel with the
     * current amount and cash back, and a swipe or keyed entry goes through validation and
     * submission.
     */
    @Override
    public void onClosed() {
        if (emvInProgress) {
            startEmvPayment();
        } else if (isInputValid()) {
            submitTransaction();
        }
    }

    /**
     * Handles every outcome the EMV kernel reports. It stores the result fields, shifts authResult
     * into previousAuthResult, and acts on the pair on the main thread. The card data carried by
     * the result takes over from any earlier read.
     */
    public void onEmvResult(PaymentResult emvResult) {
        Session.getIntSetting(context, "Processor");
        hideEmvProcessing();
        hideOnlineProcessing();
        hidePinPrompt();

        if (emvResult != null) {
            showPinpadMessage(emvResult.getMessage());
            // The card the reader read for this EMV result (an inserted card is not swiped first).
            if (emvResult.getCardData() != null) {
                cardReadResult = emvResult.getCardData();
            }
            String cardNumber = "";

            if (cardReadResult != null) {
                cardNumber = cardReadResult.cardNumber;
            }

            if (cardReadResult != null) {
                entryModeCode = Integer.toString(0);
                entryMode = 3;
            }

            // The AID (tag 9F06) is parsed from the result's TLV hex string.
            String aid =
                    PosUtils.parseTlvFields(
                            PosUtils.hexToBytes(emvResult.getMessage())).get("9F06");

            // A refund whose AID is not supported skips EMV handling and continues as a read card
            // number through applyReadCardNumber.
            if (!refund || Transaction.isSupportedAid(context, aid)) {
                emvData = emvResult.getMessage();

                try {
                    // A debit AID on a non-debit tender switches the tender to debit, turns off
                    // the swipe fee and clears the surcharge. Exceptions during this check are
                    // ignored.
                    if (PosUtils.isDebitAid(aid)
                            && tenderType != 6) {
                        tenderType = 6;
                        swipeFeeEnabled = false;
                        order.setSurcharge(0);
                    }
                } catch (Exception ex) {
                }

                // These fields are filled from the result's accessors exactly as named, and
                // buildTransaction consumes them.
                pinless = emvResult.isApproved();
                forceOnline = emvResult.isVoided();
                pinResult = emvResult.getReceipt();
                previousAuthResult = authResult;
                authResult = emvResult.getOutcome();
                final String cardNumberCopy = cardNumber;

                AppConfig.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cardNumberCopy.isEmpty()) {
                            // 'F' padding in the card number is shown as '0'.
                            cardNumberField.setText(cardNumberCopy.replace('F', '0'));
                            cardNumberField.setFullCardNumber(cardNumberCopy.replace('F', '0'));
                        }

                        // When the first outcome of a refund is a decline, processor values 23, 24
                        // and 27 turn it into a non-printable online authorization, so the refund
                        // still reaches the host.
                        if (refund
                                && previousAuthResult == PaymentResult.Outcome.NONE
                                && authResult == PaymentResult.Outcome.DECLINE) {
                            int brand = AppConfig.getProcessor(context);

                            switch (brand) {
                                case 23:
                                case 24:
                                case 27:
                                    printable = false;
                                    authResult = PaymentResult.Outcome.ONLINE_AUTH_REQUIRED;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A card approval counts only as acceptance of an earlier online request.
                        // An approval without one is shown as declined and the payment is
                        // cancelled.
                        if (authResult == PaymentResult.Outcome.APPROVAL) {
                            if (previousAuthResult
                                    == PaymentResult.Outcome.ONLINE_AUTH_REQUIRED) {
                                handleHostApproval();
                            } else {
                                showPinpadMessage(getString(R.string.EMV_Card_Declined));
                                listener.createDialogBuilder().setCancelable(false)
                                        .setMessage(R.string.EMV_Card_Declined)
                                        .setPositiveButton(R.string.OK,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        cancelPayment();
                                                    }
                                                }).show();
                            }
                        } else if (authResult == PaymentResult.Outcome.ONLINE_AUTH_REQUIRED) {
                            handleOnlineAuthRequired();
                        } else if (authResult == PaymentResult.Outcome.DECLINE) {
                            // A decline after an online request is a host-side decline. A decline
                            // without one is an offline decline: it increments the
                            // "EMVOfflineDeclines" counter and records the declined transaction.
                            if (previousAuthResult
                                    == PaymentResult.Outcome.ONLINE_AUTH_REQUIRED) {
                                handleHostDecline();
                            } else {
                                int attempts = Session.getIntSetting(
                                        context, "EMVOfflineDeclines") + 1;
                                Session.setSetting(context,
                                        "EMVOfflineDeclines", "" + attempts);
                                processOfflineTransaction(cardNumberCopy);
                            }
                        } else if (authResult == PaymentResult.Outcome.PERFORM_FALLBACK) {
                            requestFallback();
                        } else if (authResult == PaymentResult.Outcome.USER_CANCELLED) {
                            showUserCancelled();
                        } else if (authResult == PaymentResult.Outcome.ERROR_CARD_NOT_IN_SLOT) {
                            handleEmvFailure();
                        } else if (authResult == PaymentResult.Outcome.ERROR_OCCURRED) {
                            handleEmvFailure();
                        } else if (authResult == PaymentResult.Outcome.APPLICATION_BLOCKED) {
                            String message = getString(R.string.EMV_Card_Blocked) + "\n"
                                    + getString(R.string.Please_Remove_Card);
                            showErrorDialog(message,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            resetTransaction();
                                        }
                                    }, true);
                        }
                    }
                });
            } else {
                applyReadCardNumber(cardNumber);
            }
        } else {
            showErrorDialog("EMV Data NULL",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            resetTransaction();
                        }
                    }, false);
        }
    }

    /**
     * Records a card-side decline as a declined transaction on the order, in the data store and in
     * the session's decline record. emvDeclined is set first, so that buildTransaction stamps the
     * declined message and code "FFF".
     */
    private void processOfflineTransaction(String cardNumber) {
        emvDeclined = true;
        Transaction transaction = buildTransaction();
        transaction.setCardType(cardNumber.replace('F', '0'));
        order.addTransaction(transaction);
        AppConfig.getDataStore(context).saveTransaction(transaction);
        Session.saveDeclineTransaction(context, transaction);
        String responseMessage = transaction.getResponseMessage();
        showPinpadMessage(responseMessage);
        transaction.setStatusFlag(false);

        // With host reporting on, a marked copy is sent through normal processing. Otherwise the
        // decline is only shown, and OK resets the attempt.
        if (AppConfig.isHostReportingEnabled(context)) {
            Transaction clone = new Transaction(context, transaction);

            clone.markOfflineDeclined();

            listener.processTransaction(clone);
        } else {
            showErrorDialog(responseMessage, cancelListener, false);
        }
    }

    /**
     * Continues a refund whose chip AID is not supported as a keyed-style entry. "****" fills the
     * expiry so that its four-character length check passes, and clearing emvInProgress brings
     * back the supported-card check.
     */
    private void applyReadCardNumber(final String cardNumber) {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cardNumberField.setText(cardNumber.replace('F', '0'));
                cardNumberField.setFullCardNumber(cardNumber.replace('F', '0'));

                expDateField.setText("****");
                emvInProgress = false;

                if (isInputValid()) {
                    submitTransaction();
                }
            }
        });
    }

    /**
     * Asks for the last four digits of the card and reopens itself in red on a mismatch, for
     * example "1234" typed against a number ending "1111". A match sets lastFourVerified and
     * reruns validation, and Cancel resets the attempt.
     */
    private void showLastFourDialog(
            final String cardNumber,
            boolean retry) {

        View v = LayoutInflater.from(context)
                .inflate(R.layout.input_dialog_view, null);

        final CurrencyEditText input =
                (CurrencyEditText) v.findViewById(R.id.editText);

        input.setNumericInput();

        TextView message = (TextView) v.findViewById(R.id.message);

        if (retry) {
            message.setText(R.string.Last_4_Digits_Do_Not_Match);
            message.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            message.setText(R.string.Enter_Last_Four_Colon);
        }

        listener.createDialogBuilder()
                .setTitle(R.string.Enter_Last_4_Digits)
                .setView(v)
                .setPositiveButton(R.string.Submit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                PosUtils.hideKeyboard(context, input);

                                String lastFour = cardNumber.substring(
                                        cardNumber.length() - 4, cardNumber.length());

                                if (!input.getText().toString().equals(lastFour)) {
                                    showLastFourDialog(cardNumber, true);
                                } else {
                                    lastFourVerified = true;

                                    if (isInputValid()) {
                                        submitTransaction();
                                    }
                                }
                            }
                        })
                .setNegativeButton(R.string.Cancel, cancelListener)
                .show();
    }

    /**
     * Keeps a swiped card only when it has a track: track 2 is preferred, and track 1 is read only
     * when track 2 is empty. A null card or two empty tracks shows the bad read banner and returns
     * false.
     */
    private boolean applyCardData(PaymentCardData card) {
        boolean valid = false;

        if (card == null) {
            showBadRead();
        } else {
            track2Data = card.track2;

            if (track2Data.isEmpty()) {
                track1Data = card.track1;

                if (track1Data.isEmpty()) {
                    showBadRead();

                    return valid;
                }
            }

            cardReadResult = card;
            valid = true;
        }

        return valid;
    }

    /**
     * Marks the next read as a fallback swipe with CVM code "1". requestFallback keeps that code
     * across its reset.
     */
    public void fallbackToSwipe() {
        previousAuthResult = authResult;

        cvmCode = "1";
        requestFallback();
    }

    /**
     * Runs the checks in a fixed order and returns false at the first failure, showing a dialog
     * for it. The last-four and PIN steps also return false, but they start their own prompt, and
     * that prompt calls this method again on success. A full pass therefore means every prompt has
     * been answered.
     */
    private boolean isInputValid() {
        boolean valid;

        if (!isAmountValid()) {
            showErrorDialog(getString(R.string.Invalid_Amount),
                    cancelListener, false);

            valid = false;
        } else if (order.getTip() > 0
                && !order.isPartlyPaid()
                && payAmountField.getRawValue() < order.getTip()) {
            showErrorDialog(getString(R.string.Pay_Amount_Must_Be_Greater_Than_Tip),
                    cancelListener, false);

            valid = false;
        } else if (cardNumberField.getCardNumber().trim().length() < 13) {
            showErrorDialog(getString(R.string.Invalid_Card_Number),
                    cancelListener, false);

            valid = false;
        } else if (giftTender
                && !PosUtils.isHouseCard(context,
                cardNumberField.getCardNumber().trim())) {
            showErrorDialog(getString(R.string.Invalid_Card_Number),
                    cancelListener, false);

            valid = false;
        } else {
            // The read card's full number is checked when one exists; otherwise the number typed
            // in the field is used.
            final boolean noCardRead = cardReadResult == null;
            final String cardNumber = !noCardRead
                    ? cardReadResult.cardNumber
                    : cardNumberField.getCardNumber();

            if (PosUtils.findBinRange(context, cardNumber, giftTender) == null) {
                showUseDifferentCard();
                valid = false;
            } else if (!emvInProgress
                    && !ebtTender
                    && !debitTender
                    && !giftTender
                    && !PosUtils.isSupportedCard(context, cardNumber)) {
                if (!noCardRead) {
                    showUseDifferentCard();
                } else {
                    showErrorDialog(getString(R.string.Invalid_Card_Number), cancelListener, false);
                }

                valid = false;
            } else if (ebtTender
                    && !PosUtils.isEbtCard(context, cardNumber)) {
                showUseDifferentCard();
                valid = false;
            } else if (PosUtils.containsSpecialChars(nameOnCardField.getText().toString())) {
                showErrorDialog(getString(R.string.Invalid_Name_on_Card), null, false);
                valid = false;
            } else if (expDateField.length() != 4 && !giftTender) {
                showErrorDialog(getString(R.string.Invalid_Exp_Date),
                        cancelListener, false);

                valid = false;
            } else if (!(cardReadResult != null
                    && cardReadResult.encrypted)
                    && !giftTender
                    && !PosUtils.isValidExpiry(expDateField.getText().toString())) {
                showErrorDialog(getString(R.string.Invalid_Exp_Date),
                        cancelListener, false);

                valid = false;
            } else {
                int zipLength = zipField.length();

                // A ZIP is optional, but when given it must have 5 or 9 digits.
                if (zipLength != 0
                        && zipLength != 5
                        && zipLength != 9) {
                    showErrorDialog(getString(R.string.Zipcode_Colon),
                            cancelListener, false);

                    valid = false;
                } else if (taxExemptCheckBox.isChecked()
                        && !ebtTender
                        && purchaseCodeField.getText().toString().isEmpty()) {
                    showErrorDialog(getString(R.string.Purchase_Code_Must_Be_Entered),
                            cancelListener, false);

                    valid = false;
                } else if (!lastFourVerified
                        && Session.isSettingZero(getActivity(), "EnterLastFour")) {
                    showLastFourDialog(cardNumber, false);
                    valid = false;
                } else {
                    if (isDebitOrEbt() && pinResult == null) {
                        startPinEntry();
                        valid = false;
                    } else {
                        valid = true;
                    }
                }
            }
        }

        return valid;
    }

    private boolean isDebitOrEbt() {
        return debitTender || ebtTender;
    }

    /**
     * Shows the PIN prompt and sends the amount and read card number to the PIN pad. The result
     * comes back through onPinResult.
     */
    private void startPinEntry() {
        if (pinpad != null && pinpad.hasPinPad()) {
            showPinPrompt();
            pinpad.handleCardData(payAmountField.getRawValue(),
                    cardReadResult.cardNumber);
        } else {
            showErrorDialog(getString(R.string.No_PINpad_available),
                    cancelListener, false);
        }
    }

    /**
     * Opens the PIN prompt in place of the EMV processing dialog, unless a PIN prompt is already
     * showing.
     */
    public void showPinPromptIfNeeded() {
        if (pinDialog == null || !pinDialog.isShowing()) {
            hideEmvProcessing();
            showPinPrompt();
        }
    }

    private void showPinPrompt() {
        // The flag is set at once, before the dialog exists, so that display updates and PIN
        // results see the pending state straight away.
        pinPending = true;

        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pinDialog = listener.createLoadingDialog();
                pinDialog.setMessage(getString(R.string.Waiting_For_Pin));
                pinDialog.show();
            }
        });
    }

    /**
     * Takes PIN pad results only while a prompt is pending. PIN data reruns validation, which now
     * passes the PIN step and submits. Without data, the result code picks the error text, and an
     * unmatched code gives an empty message.
     */
    public void onPinResult(StringPair pinData,
                            PeripheralDevice.SwipeResult result) {
        if (pinPending) {
            hidePinPrompt();
            pinResult = pinData;

            if (pinData != null) {
                if (isInputValid()) {
                    submitTransaction();
                }
            } else {
                String message = "";

                if (result == PeripheralDevice.SwipeResult.PIN_ENTRY_SUCCESS) {
                    message = getString(R.string.PIN_Entered);
                } else if (result == PeripheralDevice.SwipeResult.PIN_ENTRY_FAILED) {
                    message = getString(R.string.PIN_Entry_Failed);
                } else if (result == PeripheralDevice.SwipeResult.PIN_ENTRY_CANCELLED_OR_TIMED_OUT) {
                    message = getString(R.string.PIN_Entry_Cancelled);
                }

                showErrorDialog(message, cancelListener, true);
            }
        }
    }

    private void hidePinPrompt() {
        pinPending = false;

        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pinDialog != null && pinDialog.isShowing()) {
                    pinDialog.dismiss();
                }
            }
        });
    }

    private void showUseDifferentCard() {
        showErrorDialog(getString(R.string.Please_Use_A_Different_Card),
                cancelListener, true);
    }

    /**
     * Counts a fallback in "EMVFallbackCounter" and asks for the card reader. On OK,
     * fallbackPerformed is set after the reset, so the chip-first check in handleCardRead lets the
     * next swipe through.
     */
    private void requestFallback() {
        int attempts = Session.getIntSetting(context, "EMVFallbackCounter") + 1;
        Session.setSetting(context, "EMVFallbackCounter", "" + attempts);

        showErrorDialog(getString(R.string.Use_Card_Reader),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reset clears the CVM code; keep it for the fallback read.
                        String savedCvmCode = cvmCode;
                        resetTransaction();
                        fallbackPerformed = true;
                        cvmCode = savedCvmCode;
                    }
                }, true);
    }

    private void showUserCancelled() {
        showErrorDialog(getString(R.string.User_Cancelled), cancelListener, true);
    }

    /**
     * Sends a card that needs online authorization to the host as a normal submission.
     * previousAuthResult is set to the current outcome, so the card's next answer is read as the
     * reply to this request.
     */
    private void handleOnlineAuthRequired() {
        if (cardReadResult != null && cardReadResult.cardNumber != null) {
            if (cardReadResult.isContactless()) {
                entryModeCode = Integer.toString(1);

                // A contactless read with error code 1 is treated as an EMV tap with mode 4. Any
                // other code is a plain contactless read with mode 2.
                if (cardReadResult.getErrorCode() == 1) {
                    entryMode = 4;
                    cardReadResult.setEmvFlag(true);
                    emvInProgress = true;
                } else {
                    entryMode = 2;
                }

                Toast.makeText(context,
                        String.format("Contactless Definition: %s "
                                        + "Contactless Transaction Mode: %s",
                                PaymentCardData.contactlessTypeName(cardReadResult.getStatus()),
                                PaymentCardData.entryModeName(cardReadResult.getErrorCode())),
                        Toast.LENGTH_LONG).show();
            } else {
                showPinpadMessage(getString(R.string.Please_Do_Not_Remove_Card));
            }

            previousAuthResult = authResult;
            // Chip reads carry no expiry here. "****" satisfies the four-character check in
            // isInputValid.
            expDateField.setText("****");

            if (isInputValid()) {
                submitTransaction();
            }
        } else {
            showErrorDialog(getString(R.string.Please_Remove_Card),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            resetTransaction();
                        }
                    }, true);
        }
    }

    /**
     * Finishes a chip sale the card accepted after host approval. The transaction is saved as
     * finished, the pending record is cleared, and the sequence number is incremented. A partial
     * approval shows its message before the payment is added; any other host result goes to
     * handleHostDecline.
     */
    private void handleHostApproval() {
        if (transaction.isApproved() || transaction.isPartiallyApproved()) {
            transaction.markEmvFinished();
            AppConfig.getDataStore(context).saveTransaction(transaction);
            // The card took the host's approval: the pending copy kept for a reversal is done with.
            Session.clearPendingTransaction(context);
            DeviceManager.sendSwiperData(getString(R.string.Please_Remove_Card));
            Session.setSetting(context, "SequenceNumber", "" + (Session.getIntSetting(context, "SequenceNumber") + 1));

            if (transaction.isPartiallyApproved()) {
                String message = transaction.getResponseMessage();

                // Only response code "010" adds the approved amount to the partial approval
                // message.
                if ("010".equalsIgnoreCase(transaction.getResponseCode())) {
                    message += getString(R.string.space) + getString(R.string.For)
                            + getString(R.string.space) + AppConfig.getCurrencySymbol(context) +
                            PosUtils.formatAmount(transaction.getApprovedAmount());
                }

                showPinpadMessage(message);

                listener.createDialogBuilder()
                        .setMessage(message)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int i) {
                                        listener.addPayment(transaction);
                                    }
                                })
                        .setCancelable(false)
                        .show();
            } else {
                listener.addPayment(transaction);
            }
        } else {
            handleHostDecline();
        }
    }

    /**
     * Ends a chip attempt that did not complete. No response and host unavailable both save the
     * transaction as finished: no response waits for OK before resetting, while host unavailable
     * notifies the listener and resets at once.
     */
    private void handleHostDecline() {
        boolean lockCard = false;

        if (transaction.isNoResponse()) {
            transaction.markEmvFinished();
            AppConfig.getDataStore(context).saveTransaction(transaction);
            showPinpadMessage(getString(R.string.No_Response)
                    + ". " + getString(R.string.Please_Remove_Card));
            listener.createDialogBuilder().setMessage(getString(R.string.No_Response))
                    .setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    resetTransaction();
                                }
                            }).setCancelable(false).show();
            transaction.setStatusFlag(false);
        } else if (transaction.isHostUnavailable()) {
            transaction.markEmvFinished();
            AppConfig.getDataStore(context).saveTransaction(transaction);
            showPinpadMessage(getString(R.string.No_Response)
                    + ". " + getString(R.string.Please_Remove_Card));
            listener.processTransactionData(getString(R.string.No_Response));
            resetTransaction();
        } else {
            // A host approval that reaches this branch was declined by the card. It is saved as a
            // finished "FFF" decline and reported, then the attempt resets.
            lockCard = transaction.isApproved() || transaction.isPartiallyApproved();
            transaction.setResponseMessage(getString(R.string.EMV_Card_Declined));
            transaction.setResponseCode("FFF");
            transaction.setStatusFlag(true);

            if (lockCard) {
                transaction.markEmvFinished();
                AppConfig.getDataStore(context).saveTransaction(transaction);
                DeviceManager.sendSwiperData(getString(R.string.Please_Remove_Card));
                listener.processTransactionData(getString(R.string.EMV_Card_Declined));
                resetTransaction();
            } else {
                showPinpadMessage(transaction.getResponseMessage());
                listener.createDialogBuilder().setMessage(transaction.getResponseMessage())
                        .setPositiveButton(R.string.OK, cancelListener).show();
                Session.setSetting(context, "SequenceNumber", "" + (Session.getIntSetting(context, "SequenceNumber") + 1));
            }
        }
    }

    /**
     * Sets pinPending so that the swiper text is left alone while the cash-back dialog is open.
     */
    private void requestCashback() {
        pinPending = true;
        listener.showCashBackDialog();
    }

    /**
     * Copies the read card into the fields and masks the number. Names containing "SUPPLIED/NOT"
     * are left out, and the number field is made non-focusable by touch, so a read number cannot
     * be retyped.
     */
    private void displayCardData() {
        if (cardReadResult != null) {
            if (!cardReadResult.cardholderName.toUpperCase().trim().contains("SUPPLIED/NOT")) {
                nameOnCardField.setText(cardReadResult.cardholderName.trim());
            }

            cardNumberField.setText(cardReadResult.cardNumber);
            cardNumberField.setFullCardNumber(cardReadResult.cardNumber);
            cardNumberField.setFocusableInTouchMode(false);
            cardNumberField.maskCardNumber();
            expDateField.setText(cardReadResult.expirationDate);
        }
    }

    /**
     * Handles chip errors and the dialog timeouts. It chooses among reversal notice, card-side
     * decline and plain cancellation according to whether an online request was outstanding.
     */
    private void handleEmvFailure() {
        // If reversal is supported and an online request was outstanding, the reader shows
        // "transaction reversed" when a pending record exists.
        if (AppConfig.isReversalSupported(context)
                && authResult == PaymentResult.Outcome.ONLINE_AUTH_REQUIRED) {
            if (Session.loadPendingTransaction(context) != null) {
                DeviceManager.sendSwiperData(getString(R.string.Transaction_Reversed));
            }

            previousAuthResult = authResult;
        } else if (transaction != null && authResult == PaymentResult.Outcome.ONLINE_AUTH_REQUIRED) {
            // If the host had already approved, the failure is handled as a card-side decline
            // through handleHostDecline, which saves and reports it.
            if (transaction.isApproved() || transaction.isPartiallyApproved()) {
                handleHostDecline();
            } else {
                previousAuthResult = authResult;
            }
        } else {
            showPinpadMessage(getString(R.string.Please_Remove_Card));
            showErrorDialog(getString(R.string.Transaction_Cancelled),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetTransaction();
                        }
                    }, false);
        }
    }

    /**
     * Starts the EMV kernel with the pay amount, the transaction type code and the order's cash
     * back. An EMV tap (mode 4) shows "please wait" rather than "do not remove card".
     */
    private void startEmvPayment() {
        showEmvProcessing();

        if (entryMode == 4) {
            showPinpadMessage(getString(R.string.Please_Wait));
        } else {
            showPinpadMessage(getString(R.string.Please_Do_Not_Remove_Card));
        }

        long amount = payAmountField.getRawValue();
        long cashback = order.getCashBack();
        // EMV transaction type: 0x20 refund, 0x00 purchase.
        int transactionTypeCode = refund ? 32 : 0;
        pinpad.onKeyEventDetailed(amount, (byte) transactionTypeCode, cashback);
        emvInProgress = true;
    }

    /**
     * Shows the EMV processing dialog. If it is still showing after emvTimeoutMs, it is dismissed
     * and handled as an EMV failure. An earlier hideEmvProcessing prevents the timeout from doing
     * anything.
     */
    private void showEmvProcessing() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                emvProcessingDialog = listener.createLoadingDialog();
                emvProcessingDialog.setMessage(getString(R.string.Processing_EMV_Transaction));
                emvProcessingDialog.show();

                AppConfig.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (emvProcessingDialog != null
                                    && emvProcessingDialog.isShowing()) {
                                emvProcessingDialog.dismiss();
                                handleEmvFailure();
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, emvTimeoutMs);
            }
        });
    }

    private void hideEmvProcessing() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (emvProcessingDialog != null && emvProcessingDialog.isShowing()) {
                    emvProcessingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows a processing dialog while the host reply goes to the card. Cancel treats the attempt
     * as a host decline, and a timeout after dialogTimeoutMs is handled as an EMV failure.
     */
    private void showOnlineProcessing() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cardReadDialog = listener.createLoadingDialog();
                cardReadDialog.setMessage(getString(R.string.Processing_EMV_Transaction));
                cardReadDialog.setButton(getString(R.string.Cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleHostDecline();
                        cardReadDialog.dismiss();
                    }
                });

                cardReadDialog.show();

                AppConfig.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (cardReadDialog != null
                                    && cardReadDialog.isShowing()) {
                                cardReadDialog.dismiss();
                                handleEmvFailure();
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, dialogTimeoutMs);
            }
        });
    }

    private void hideOnlineProcessing() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cardReadDialog != null && cardReadDialog.isShowing()) {
                    cardReadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Takes a snapshot of the current screen and attempt state as a new Transaction. The setters
     * are used exactly as named, and several carry values whose meaning is decided by the
     * processing code that receives them.
     */
    private Transaction buildTransaction() {
        Transaction transaction = new Transaction(context);
        transaction.setPrintable(printable);
        transaction.setTenderType(tenderType);
        transaction.setAdjustedAmount(payAmountField.getRawValue());
        transaction.setCC(nameOnCardField.getText().toString().trim());
        transaction.setCardType(cardNumberField.getCardNumber().trim());
        transaction.setCheckRef(expDateField.getText().toString().trim());
        transaction.setVoided(true);
        transaction.setPartialApproval(pinless);
        transaction.setEntryModeIndex(entryMode);
        transaction.setCustomerName(entryModeCode);
        transaction.setRoutingNumber(track1Data);
        transaction.setAvsZipCode(track2Data);

        // Read cards contribute encryption data and reader identity. Keyed cards contribute the
        // address and ZIP instead.
        if (cardReadResult != null) {
            if (cardReadResult.encrypted) {
                transaction.setApprovalIndex(1);
                transaction.setEncryptedTrack(cardReadResult.encryptedTrack);
            }

            transaction.setApplicationId(cardReadResult.getSerial());
            transaction.setTerminalFlag(cardReadResult.getModel());
            transaction.setTerminalFlag(cardReadResult.getFirmware());
            transaction.setCardHolder(cardReadResult.getMacAddress());
            transaction.setCardIssuer(cardReadResult.getHardwareId());
            transaction.setClerkId(cardReadResult.getSdkVersion());
        } else {
            transaction.setHeaderText(addressField.getText().toString().trim());
            transaction.setAuthorizationSource(zipField.getText().toString().trim());
        }

        // The card's range record supplies the entry label. A number with no matching range uses
        // "00".
        ProcessorRecord pr = PosUtils.findCardRangeStrict(context,
                cardNumberField.getCardNumber());

        if (pr == null) {
            transaction.setEntryLabel("00");
        } else {
            transaction.setEntryLabel(pr.transactionType);
        }

        // CVM code "2" can be rewritten for the processor flags checked here, depending on the
        // transaction's authorization code.
        if (cvmCode.equals("2")) {
            if ((AppConfig.isProcessor27(context) || AppConfig.isEvertecOnly(context))
                    && transaction.getAuthorizationCode().equals("04")) {
                cvmCode = "0";
            }

            if (AppConfig.isProcessor20(context)
                    && (transaction.getAuthorizationCode().equals("01")
                    || transaction.getAuthorizationCode().equals("04"))) {
                cvmCode = "1";
            }
        }

        transaction.setStoreNumber(cvmCode);

        // A CVV is sent only when its line is visible and filled in. Attribute type 1 marks that a
        // CVV is present, and 0 that there is none.
        if (cvvLineItem.isShown() && !cvvField.getText().toString().isEmpty()) {
            transaction.setAttributeType((byte) 1);
            transaction.setAttributeValue(cvvField.getText().toString());
        } else {
            transaction.setAttributeType((byte) 0);
        }

        if (purchaseCodeLineItem.isShown()) {
            String purchaseCode = purchaseCodeField.getText().toString();

            if (purchaseCode.length() > 0) {
                transaction.setDefaultMode(2);
                transaction.setPurchaseCode(purchaseCode);
            }
        }

        if (pinResult != null) {
            transaction.setMerchantNumber(pinResult.getSecond());
            transaction.setDeviceTerminalNumber(pinResult.getFirst());
            transaction.setPinVerified(true);
        }

        if (forceOnline) {
            transaction.setPinVerified(true);
        }

        // Cash back is carried only on a sale to an unpaid order.
        if (!order.isPartlyPaid() && order.getCashBack() > 0) {
            transaction.setBaseAmount(order.getCashBack());
        }

        if (emvInProgress) {
            transaction.setAuthCode(emvData);

            if (emvDeclined) {
                transaction.setResponseMessage(getString(R.string.EMV_Card_Declined));
                transaction.setResponseCode("FFF");
            }
        }

        // The fee is read before mergeSurcharge runs, so the transaction records the surcharge as
        // it was before the order folds it in.
        transaction.setFeeAmount(order.getSurcharge());
        order.mergeSurcharge();

        if (!balanceInquiry && !cashAdvance) {
            order.fillTransaction(transaction, refund);
        } else {
            fillTransactionFields(transaction, cashAdvance);
        }

        return transaction;
    }

    /**
     * Fills the fields the order would otherwise supply, for transactions with no order items. The
     * sequence number is left-padded to nine digits, for example "42" becomes "000000042".
     */
    private void fillTransactionFields(Transaction t, boolean cashAdvance) {
        if (ebtTender) {
            t.setTenderType(7);
        } else {
            t.setTenderType(5);
        }

        t.setCTLS(-2L);
        t.setReceiptReference("");
        t.setApplicationLabel(
                Session.getSetting(context, "ShiftId"));
        t.setMerchantKey("");
        t.setVersion("2.6");
        t.setBCode(Session.getSetting(context, "MerchantId"));
        t.setTerminalId(
                Session.getSetting(context, "TerminalId"));
        t.setProcessorName(
                Session.getSetting(context, "Identification"));
        t.setDeviceName(AppConfig.getCurrentUser(context));
        t.setMerchantName("");

        if (Session.isSettingOne(context, "Gps")
                && Session.deviceInfo != null) {
            t.setKValue(Session.deviceInfo.getLatitudeText());
            t.setLongitude(Session.deviceInfo.getLongitudeText());
        }

        t.setTransactionId(PosUtils.leftPad(9, '0',
                Session.getSetting(context, "SequenceNumber")));
        t.setTransactionType(cashAdvance ? "CashAdvance" : "BalanceInquiry");
        t.setOfflineFlag(taxExemptCheckBox.isChecked());
        t.setLineItems(new ArrayList<TaxLine>());
        t.setTaxAmount(t.getAmount());
        t.setSurchargeAmount(t.getAmount());
    }

    /**
     * Builds and submits the transaction. Input is locked first, so refreshLabels stops changing
     * amounts. When permissions deny the transaction, a manager override is requested, and
     * refusing it resets the attempt.
     */
    private void submitTransaction() {
        final Transaction test = buildTransaction();

        inputLocked = true;

        if (RegisterPermissions.isTransactionAllowed(context, test)) {
            listener.processTransaction(test);
        } else {
            ManagerOverride.promptManagerOverride(getActivity(), test,
                    new ManagerOverride.OverrideCallback() {
                        @Override
                        public void onOverrideResult(String username, boolean result) {
                            if (result) {
                                listener.processTransaction(test);
                            } else {
                                resetTransaction();
                            }

                        }
                    });
        }
    }

    /**
     * Card-only mode removes both buttons, because card callbacks drive submission. Keyed mode
     * gets the validating Submit button back.
     */
    private void setSubmitAction() {
        if (onlineMode) {
            keypad.setActionButtons(getString(R.string.Submit), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isInputValid()) {
                        submitTransaction();
                    }
                }
            });
        } else {
            keypad.setActionButtons(null, null, null);
        }
    }

    /**
     * Shows a blocking error dialog on the main thread. The PIN prompt is closed first so the two
     * do not overlap. The parameter named listener hides the field of the same name, so the field
     * is reached through CardPaymentFragment.this.
     */
    private void showErrorDialog(final String errorText,
                                 final DialogInterface.OnClickListener listener,
                                 boolean liveUpdate) {
        hidePinPrompt();
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CardPaymentFragment.this.listener.createDialogBuilder().setTitle(R.string.Error)
                        .setMessage(errorText)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, listener).show();
            }
        });

        if (liveUpdate) {
            showPinpadMessage(errorText);
        }
    }

    /**
     * Messages for the reader are dropped when it is absent or disconnected.
     */
    private void showPinpadMessage(String message) {
        if (pinpad != null && pinpad.isConnected()) {
            pinpad.setAddress(message);
        }
    }

    /**
     * Turns the keypad into a "set pay amount" editor. Cancel restores the saved amount. The entry
     * is accepted only if it covers any tip, lies between 1 and the amount due, and exceeds the
     * visible swipe fee. Accepting re-arms the reader and restores the previous line and buttons.
     */
    private void showSetPayAmountKeypad() {
        keypad.setActionButtons("Set Pay Amount", "Cancel",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.equals(keypad.findViewById(R.id.keypad_negative))) {
                            payAmountField.setValue(lastAmount);
                        } else if (order.getTip() > 0
                                && !order.isPartlyPaid()
                                && payAmountField.getRawValue() < order.getTip()) {
                            Toast.makeText(context,
                                    R.string.Pay_Amount_Must_Be_Greater_Than_Tip,
                                    Toast.LENGTH_SHORT).show();

                            return;
                        } else if (payAmountField.getRawValue() > orderId
                                || payAmountField.getRawValue() == 0) {
                            Toast.makeText(context, R.string.Invalid_Amount,
                                    Toast.LENGTH_SHORT).show();

                            return;
                        } else if (swipeFeeLineItem.isShown()
                                && payAmountField.getRawValue() <=
                                order.getSurcharge()) {
                            Toast.makeText(context,
                                    String.format(
                                            getString(R.string.Pay_amount_must_be_greater_than_swipe_fee),
                                            order.getSwipeFeeLabel()), Toast.LENGTH_SHORT).show();

                            return;
                        }

                        refreshPinpad();
                        pending = false;

                        // A partial amount turns the button into "Reset Pay", for example 2000 of
                        // 5000 due. Paying the full amount shows "Split Pay" again.
                        if (payAmountField.getRawValue() < orderId) {
                            splitPayButton.setText("Reset Pay");
                        } else {
                            splitPayButton.setText("Split Pay");
                        }

                        splitPayButton.setVisibility(View.VISIBLE);

                        if (selectedLineItem != null) {
                            keypad.setActiveLineItem(selectedLineItem);
                            selectedLineItem = null;
                        } else {
                            keypad.setActiveLineItem(null);
                        }

                        setSubmitAction();
                        if (reconnectView.getVisibility() == View.VISIBLE
                                || manualEntryView.getVisibility() == View.VISIBLE) {
                            titleBar.showMenuButton();
                        }
                    }
                }
        );
    }

    /**
     * Checking EBT family also checks tax exempt and shows its line, and unchecking clears and
     * hides it. The tax-exempt box sets the order's tax-exempt state either way.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        if (buttonView.equals(ebtFamiliaCheckBox)) {
            if (isChecked) {
                taxExemptCheckBox.setChecked(true);
                taxExemptLineItem.setVisibility(View.VISIBLE);
            } else {
                taxExemptCheckBox.setChecked(false);
                taxExemptLineItem.setVisibility(View.GONE);
            }
        } else if (buttonView.equals(taxExemptCheckBox)) {
            if (isChecked) {
                order.setTaxExempt(true);
            } else {
                order.setTaxExempt(false);
            }
        }
    }

    /**
     * A field line becomes the keypad's active line only in keyed mode and only when no split
     * amount is being edited. The split button either resets to the full due amount or starts
     * split entry.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof KeypadLineItem) {
            if (!pending && keypad != null) {
                if (onlineMode) {
                    keypad.setActiveLineItem((KeypadLineItem) view);
                }
            }
        } else if (view.equals(splitPayButton)) {
            if (splitPayButton.getText().equals("Reset Pay")) {
                payAmountField.setValue(orderId);
                splitPayButton.setText("Split Pay");
            } else {
                // Card reading stops while a split amount is typed, so that a card cannot be
                // charged the wrong amount. showSetPayAmountKeypad re-arms reading on accept.
                suspendCardReading();
                menuView.setVisibility(View.GONE);
                titleBar.hideMenuButton();
                pending = true;
                selectedLineItem = keypad.getActiveLineItem();
                keypad.setActiveLineItem(payAmountLineItem);
                lastAmount = payAmountField.getRawValue();
                payAmountField.setValue(0);
                splitPayButton.setVisibility(View.GONE);
                showSetPayAmountKeypad();
            }
        }
    }

    /**
     * Closes every open dialog before detaching. The surcharge is cleared last, so an order left
     * on this screen keeps no swipe fee.
     */
    @Override
    public void onDetach() {
        hideEmvProcessing();
        hideOnlineProcessing();
        hidePinPrompt();
        super.onDetach();
        order.setSurcharge(0L);
    }

    /**
     * Shared OK or Cancel handler for errors: it resets the attempt so a new card can be taken.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetTransaction();
        }
    };

    /**
     * Recomputes fees and displays after each change to the pay amount.
     */
    protected TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            onInputChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };
}
