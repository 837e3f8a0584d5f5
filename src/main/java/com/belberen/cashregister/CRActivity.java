/*
 * Runs the main register screen. A product list, an order list and a set of right-hand buttons all
 * listen to one current Order, while the left and middle frame holders swap in fragments for
 * payments, promotions, customers, logs, item editing and menus. Those layouts and fragments call
 * back into the activity through RegisterCallbacks, and peripherals report card reads, scans and
 * connection changes through PeripheralListener and two broadcast receivers. A payment goes to
 * processTransaction, which adds it to the order and runs ProcessTransactionTask against the
 * server. addPayment then archives it and, once the order is settled, opens the drawer, prints,
 * resets the order and shows the change due. currentScreen records which left fragment is showing
 * so that clearScreen can remove it, and the same activity also closes shifts with a drawer count
 * and Z-report, syncs data on background threads and requests storage and location permissions.
 */
package com.belberen.cashregister;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.base.EmailReceiptActivity;
import com.belberen.base.SignatureCaptureActivity;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.bluetooth.BluetoothStateReceiver;
import com.belberen.cashregister.peripheral.ManagerOverride;
import com.belberen.cashregister.peripheral.PeripheralConnector;
import com.belberen.cashregister.peripheral.Promotion;
import com.belberen.cashregister.peripheral.RegisterCallbacks;
import com.belberen.cashregister.peripheral.RegisterPermissions;
import com.belberen.cashregister.peripheral.RegisterSettings;
import com.belberen.cashregister.peripheral.RegisterUtils;
import com.belberen.cashregister.peripheral.ReportBuilder;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.GpsLocator;
import com.belberen.deviceutils.PayPointPrinter;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralListener;
import com.belberen.utils.AppConfig;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CardDataParser.PaymentCardData;
import com.belberen.utils.CartItem;
import com.belberen.utils.CashDrawerDialog;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Customer;
import com.belberen.utils.StringPair;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.Order;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.Transaction;
import com.belberen.utils.TransactionMode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as the listener for everything it creates: onCreate hands this instance to the three main
 * layouts, and getDeviceSettings, getScannerListener and getActivity all return it, so device
 * callbacks below run on this object.
 */
@SuppressWarnings("deprecation")
public class CRActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, BluetoothStateListener, PeripheralConnector.ConnectionHost, RegisterCallbacks, PeripheralListener {

    /**
     * Transaction whose signature screen is already open. addPayment sets it before starting
     * SignatureCaptureActivity with request code 1, and onActivityResult passes it back to
     * addPayment; because it is non-null on that second call, addPayment skips capture and clears
     * it.
     */
    public static Transaction pendingSignatureOrder;
    /**
     * Settled order that should get an emailed receipt; addPayment sets it only when the
     * EmailCustomerReceipt setting is one and the order is not cancelled, just before starting
     * EmailReceiptActivity.
     */
    public static Order pendingEmailOrder;
    /**
     * Balance inquiry or cash advance for which addPayment starts EmailReceiptActivity when the
     * EmailCustomerReceipt setting is one.
     */
    public static Transaction pendingEmailReceipt;
    private final int modeFirst = 0;
    private final int modeSecond = 1;
    private final int modeThird = 2;
    private ProductListLayout productListLayout;
    /**
     * leftFragmentHolder takes the task screens (payments, promotions, customers, logs, item
     * editing) while productListLayout is hidden; middleFragmentHolder takes settings, options,
     * peripherals, maintenance and the EBT and gift screens, and showCashRegister empties it.
     */
    private FrameLayout leftFragmentHolder, middleFragmentHolder;
    /**
     * Receives ReportsFragment over mainLayout; closeReports empties it and shows mainLayout
     * again.
     */
    private FrameLayout reportsHolder;
    private View scannerButton, cashDrawerButton, exitButton, logsButton, reportsButton, cameraButton, optionsButton, reconnectButton;
    /**
     * Z-report lines built by ShiftCloseCallback after a shift closes; each press of Print
     * Z-Report in showZReportDialog prints them again.
     */
    private ArrayList<String[]> zReportLines;
    /**
     * Cache of unlinked transactions that LoadOrdersTask fills only while it is null;
     * processTransaction sets it back to null for balance inquiries and cash advances, so the next
     * load reads the store again.
     */
    private ArrayList<Transaction> heldTransactions;
    /**
     * Cache of the current clerk's orders that LoadOrdersTask fills only while it is null;
     * resetCurrentOrder drops it, so any load after an order reset rereads the store.
     */
    private ArrayList<Order> heldOrders;
    /**
     * Host name read once in onCreate; every ProcessTransactionTask URL is built from it, whereas
     * postDrawerAmount asks Session for the host name on each call.
     */
    private String serverHost;
    /**
     * Kept so that a second Bluetooth-off event does not stack another dialog, and so that the
     * dialog can be dismissed once the adapter reports STATE_ON.
     */
    private Dialog bluetoothDialog;
    private RightSideButtonsLayout rightSideButtons;
    /**
     * The order list, product list and right-hand buttons, in that order; each Order this activity
     * creates or adopts is given this list so that all three redraw when it changes.
     */
    private ArrayList<Order.OrderListener> orderListeners;
    private OrderListLayout orderListLayout;
    /**
     * Line item that the open item screen works on; getSelectedItem hands it to those screens and
     * removeSelectedItem deletes it from the order.
     */
    private CartItem selectedLine;
    /**
     * The PeripheralConnector now connecting. connectDevices and connectPeripheral start a new one
     * only when this is null or finished, and onConnectFinished sets it back to null.
     */
    private PeripheralConnector activeDialog;
    /**
     * Transaction chosen in the logs, returned by getSelectedTransaction to the details screen
     * that addPaymentAt opens.
     */
    private Transaction pendingTransaction;
    /**
     * Order chosen in the logs, returned by getSelectedOrder to the details screen that
     * addTenderAt opens.
     */
    private Order returnedOrder;
    private Context appContext;
    private android.support.v4.app.FragmentManager fragmentManager;
    private View leftPaneShade, middlePaneShade, rightPaneShade, mainLayout, middleMenu;
    /**
     * The order on screen. onCreate creates it through resetCurrentOrder before any callback can
     * run. After that it is only replaced, by resetCurrentOrder or by an order handed in for
     * checkout, refund or recall, which is why most methods use it without a null check.
     */
    private Order currentOrder;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Created anew by each registerReceivers call and returned by getBluetoothListener.
     */
    private BluetoothStateReceiver bluetoothReceiver;
    private PromotionFragment promotionFragment;
    private CustomerFragment customerFragment;
    private OrderLogsFragment refundFragment;
    private TransactionDetailsFragment confirmFragment;
    private EditItemFragment discountFragment;
    private ItemSplitFragment splitFragment;
    private ProductDetailsFragment productDetailsFragment;
    private PeripheralDevicesFragment peripheralFragment;
    private NewCustomerFragment newCustomerFragment;
    private ComboFragment emailFragment;
    /**
     * Set by the cancel button on the UI thread and read by the sync thread between the steps of
     * syncAll.
     */
    private boolean syncCancelled;
    /**
     * Newline-separated failure messages gathered by syncAll; an empty string means every step
     * succeeded.
     */
    private String syncErrors;
    /**
     * True while a storage or location permission request is pending, so onResume, which runs
     * again when the permission dialog closes, does not ask a second time.
     */
    private boolean permissionRequested;
    /**
     * Card payment screen used for screens 4 to 8 (credit, gift, debit, manual entry, loyalty);
     * card reads, PIN results and EMV events are forwarded to it only while it is non-null.
     */
    private CardPaymentFragment orderFragment;
    /**
     * Cash payment screen, current screen 2.
     */
    private CashFragment tenderFragment;
    /**
     * Check payment screen, current screen 3.
     */
    private CheckFragment payFragment;
    /**
     * On an ACL disconnect, the device address is compared with the printer, pinpad, scanner and
     * kitchen printer in that order. Only the first match is closed and told it disconnected. An
     * intent without a device leaves the address null, so nothing matches. The peripheral list
     * refreshes in every case.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PeripheralDevice device = null;
            String disconnectedAddress = null;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null) {
                    disconnectedAddress = bluetoothDevice.getAddress();
                }
            }
            // registerReceivers subscribes this receiver to ACL disconnects only, so this test
            // passes for each intent it receives.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (DeviceManager.getPrimaryPeripheral() != null && DeviceManager.getPrimaryPeripheral().getAddress().equals(disconnectedAddress)) {
                    device = DeviceManager.getPrimaryPeripheral();
                } else if (DeviceManager.getSwiperPeripheral() != null && DeviceManager.getSwiperPeripheral().getAddress().equals(disconnectedAddress)) {
                    device = DeviceManager.getSwiperPeripheral();
                } else if (DeviceManager.getScannerPeripheral() != null && DeviceManager.getScannerPeripheral().getAddress().equals(disconnectedAddress)) {
                    device = DeviceManager.getScannerPeripheral();
                } else if (DeviceManager.getKitchenPeripheral() != null && DeviceManager.getKitchenPeripheral().getAddress().equals(disconnectedAddress)) {
                    device = DeviceManager.getKitchenPeripheral();
                }
                if (device != null) {
                    device.onClose();
                    device.onDisconnected();
                }
                if (peripheralFragment != null) {
                    peripheralFragment.refreshStatus();
                }
            }
        }
    };
    /**
     * Names the fragment in leftFragmentHolder so that clearScreen knows which one to remove: 2
     * cash, 3 check, 4 to 8 card screens, 101 promotions, 102 customers, 103 new customer, 104
     * logs, 105 transaction details, 106 edit item, 107 split, 108 product details, 109 combo, and
     * -1 when the product list shows.
     */
    private int currentScreen = 0;

    @Override
    public void showSettings() {
        // Puts the settings screen in the middle pane; commitAllowingStateLoss, used for every
        // fragment change in this class, does not throw when the activity state has already been
        // saved.
        fragmentManager.beginTransaction().replace(middleFragmentHolder.getId(), new SettingsFragment()).commitAllowingStateLoss();
    }

    @Override
    public void addLineItem(CartItem cartItem) {
        // Starts an order on demand so that the first item added always has an order to go into.
        if (currentOrder == null) {
            resetCurrentOrder();
        }
        currentOrder.addOrUpdateItem(cartItem);
    }

    @Override
    public void removeLineItem(CartItem cartItem) {
        // An open combo screen is removed and its reference dropped before the product details
        // screen takes the same left holder.
        if (emailFragment != null) {
            fragmentManager.beginTransaction().remove(emailFragment).commitAllowingStateLoss();
            emailFragment = null;
        }
        // Opens the product details screen (108) for the item, covering the middle and right panes
        // and hiding the product list; closeProductDetails undoes each of these steps.
        selectedLine = cartItem;
        setPaneVisible(1, true);
        setPaneVisible(2, true);
        currentScreen = 108;
        productDetailsFragment = new ProductDetailsFragment();
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), productDetailsFragment).commitAllowingStateLoss();
    }

    @Override
    public void addLineItemQuietly(CartItem cartItem, boolean quiet) {
        // A null item is ignored. With quiet set, the middle and right panes stay uncovered and
        // the combo screen (109) is told that it runs quietly.
        if (cartItem != null) {
            selectedLine = cartItem;
            if (!quiet) {
                setPaneVisible(1, true);
                setPaneVisible(2, true);
            }
            currentScreen = 109;
            emailFragment = ComboFragment.newInstance(quiet);
            productListLayout.setVisibility(View.GONE);
            fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), emailFragment).commitAllowingStateLoss();
            // The edit item reference is dropped because the combo screen now holds the left
            // holder in its place.
            discountFragment = null;
        }
    }

    @Override
    public void closeProductDetails() {
        // Removes the product details fragment and restores the product list with the middle and
        // right panes uncovered; it expects productDetailsFragment to be set, as removeLineItem
        // leaves it.
        selectedLine = null;
        fragmentManager.beginTransaction().remove(productDetailsFragment).commitAllowingStateLoss();
        productDetailsFragment = null;
        currentScreen = -1;
        productListLayout.setVisibility(View.VISIBLE);
        setPaneVisible(1, false);
        setPaneVisible(2, false);
    }

    @Override
    public void closeComboFragment() {
        // Same teardown as closeProductDetails for the combo screen that addLineItemQuietly
        // opened.
        selectedLine = null;
        fragmentManager.beginTransaction().remove(emailFragment).commitAllowingStateLoss();
        emailFragment = null;
        currentScreen = -1;
        productListLayout.setVisibility(View.VISIBLE);
        setPaneVisible(1, false);
        setPaneVisible(2, false);
    }

    @Override
    public void editLineItem(CartItem cartItem) {
        // Also makes the item current in the order, switches the right buttons to the edit layout,
        // covers only the middle pane and uncovers the left one, then shows the edit screen (106).
        // The combo reference is dropped because that screen is replaced.
        if (cartItem != null) {
            selectedLine = cartItem;
            currentOrder.setCurrentItem(cartItem);
            rightSideButtons.showEditItemLayout();
            setPaneVisible(1, true);
            setPaneVisible(0, false);
            currentScreen = 106;
            discountFragment = new EditItemFragment();
            productListLayout.setVisibility(View.GONE);
            fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), discountFragment).commitAllowingStateLoss();
            emailFragment = null;
        }
    }

    @Override
    public void splitLineItem(CartItem cartItem) {
        // Shows the split screen (107) for the item with the middle and right panes covered;
        // clearScreen removes it later.
        selectedLine = cartItem;
        setPaneVisible(1, true);
        setPaneVisible(2, true);
        currentScreen = 107;
        splitFragment = new ItemSplitFragment();
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), splitFragment).commitAllowingStateLoss();
    }

    /**
     * Pane 0 is the left shade, 1 the middle one, and any other number the right one; true shows
     * the shade over that pane, and false removes the shade from the layout.
     */
    private void setPaneVisible(int pane, boolean visible) {
        View shade = pane == 0 ? leftPaneShade : pane == 1 ? middlePaneShade : rightPaneShade;
        shade.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Show popup to enter cash drawer amount during close shift
     */
    private void showClosingBalanceDialog() {
        // Builds the count entry dialog; the length filter caps the typed amount at 13 characters.
        View layout = LayoutInflater.from(appContext).inflate(R.layout.input_dialog_view, null);
        final CurrencyEditText input = (CurrencyEditText) layout.findViewById(R.id.editText);
        InputFilter[] enterClosingFilters = new InputFilter[1];
        enterClosingFilters[0] = new InputFilter.LengthFilter(13);
        input.setFilters(enterClosingFilters);
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(R.string.Enter_Closing_Balance);
        createDialogBuilder().setView(layout).setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PosUtils.hideKeyboard(appContext, (View) input);
                // A positive difference means the drawer holds less than the recorded cash total,
                // and a negative one means more. For example, a cash total of 10000 with 9500
                // entered gives 500, which is reported as short. Only an exact match skips the
                // out-of-balance dialog.
                final long amountEntered = input.getRawValue();
                final long amount = AppConfig.getDataStore(appContext).getCashTotal() - amountEntered;
                if (amount != 0) {
                    showOutOfBalanceDialog(amount, amountEntered);
                } else {
                    // Even on an exact match, a default-access user needs a manager when
                    // CashDrawerBalanceManagerApproval is one; a refused override leaves the shift
                    // open.
                    if (RegisterSettings.isAccessLevelDefault(appContext) && Session.isSettingOne(appContext, "CashDrawerBalanceManagerApproval")) {
                        ManagerOverride.showManagerList(CRActivity.this, "1", new ManagerOverride.OverrideCallback() {

                            @Override
                            public void onOverrideResult(String managerOverrideId, boolean authorized) {
                                if (authorized) {
                                    closeShiftWithBalance(amountEntered);
                                }
                            }
                        });
                    } else {
                        closeShiftWithBalance(amountEntered);
                    }
                }

            }
        }).setNeutralButton(R.string.Use_Counter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The counter dialog returns its total as text, which is parsed to cents and
                // compared with the cash total in the same way as a typed amount.
                CashDrawerDialog cddialog = new CashDrawerDialog();
                cddialog.createDialog(CRActivity.this, new CashDrawerDialog.CashDrawListener() {
                    @Override
                    public void onAmountConfirmed(String draw) {
                        long amountEntered = PosUtils.parseAmountToCents(draw);
                        long amount = AppConfig.getDataStore(appContext).getCashTotal() - amountEntered;
                        if (amount != 0) {
                            showOutOfBalanceDialog(amount, amountEntered);
                        } else {
                            closeShiftWithBalance(amountEntered);
                        }
                    }
                }).show();
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only hides the keyboard; the shift stays open.
                PosUtils.hideKeyboard(appContext, (View) input);
            }
        }).setCancelable(false).show();
    }

    /**
     * Reports the difference found by showClosingBalanceDialog: a negative amount is worded as
     * over and a positive one as short, both shown as an absolute value. Closing with the
     * difference still records the counted amount, not the expected one, and Back returns to the
     * entry dialog.
     */
    private void showOutOfBalanceDialog(final long amount, final long enteredAmount) {
        String message;
        if (amount < 0) {
            message = getString(R.string.You_are_over_by) + " " + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(Math.abs(amount));
        } else {
            message = getString(R.string.You_are_short_by) + " " + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(Math.abs(amount));
        }
        createDialogBuilder().setTitle(R.string.Cash_Drawer_Out_of_Balance).setMessage(message).setIcon(R.drawable.icon_alert_off).setCancelable(false).setPositiveButton(R.string.CloseWithDifference, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A manager override is needed when either CloseShiftsManagerApproval or
                // CashDrawerBalanceManagerApproval is one for a default-access user.
                if (RegisterSettings.isAccessLevelDefault(appContext) && (Session.isSettingOne(appContext, "CloseShiftsManagerApproval") || Session.isSettingOne(appContext, "CashDrawerBalanceManagerApproval"))) {
                    ManagerOverride.showManagerList(CRActivity.this, "2", new ManagerOverride.OverrideCallback() {

                        @Override
                        public void onOverrideResult(String managerOverrideId, boolean authorized) {
                            if (authorized) {
                                closeShiftWithBalance(enteredAmount);
                            }
                        }
                    });
                } else {
                    closeShiftWithBalance(enteredAmount);
                }

            }
        }).setNegativeButton(R.string.Back, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showClosingBalanceDialog();
            }
        }).show();
    }

    /**
     * @param balance of shift
     */
    public void closeShiftWithBalance(final long balance) {
        // The progress dialog stays up while the network post runs on a plain thread, and both
        // outcomes are posted back through AppConfig.handler before they touch any views.
        final LoadingDialog progress = new LoadingDialog(this);
        progress.setMessage(getString(R.string.Closing));
        progress.show();
        new Thread() {

            public void run() {
                // The report date and the server timestamp come from two separate clock reads. The
                // amount goes to the server as formatted text, with the flag argument "0".
                final Date closeDate = Calendar.getInstance().getTime();
                final String dateAndTime = PosUtils.formatTimestamp(Calendar.getInstance().getTime());
                final String shiftEndDate = PosUtils.formatDate(closeDate);
                final String amount = PosUtils.formatAmount(balance);
                final boolean result = postDrawerAmount(AppConfig.getCurrentUser(appContext), amount, "0", dateAndTime);
                if (result) {
                    AppConfig.handler.post(new Runnable() {
                        public void run() {
                            progress.dismiss();
                            // On success the clerk's orders load, then ShiftCloseCallback loads
                            // transactions, builds the Z-report and offers to print it.
                            loadOrders(new ShiftCloseCallback(balance, shiftEndDate));
                        }
                    });
                } else {
                    AppConfig.handler.post(new Runnable() {
                        public void run() {
                            progress.dismiss();
                            createDialogBuilder().setTitle(R.string.Error).setMessage(R.string.Close_Shift_Error).setPositiveButton(R.string.OK, null).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Card insertion starts the EMV payment on the open card screen; with no card screen open,
     * this event and the three below are dropped.
     */
    @Override
    public void onCardInserted() {
        if (orderFragment != null) {
            orderFragment.startPayment();
        }
    }

    /**
     * Removing the card cancels the screen's EMV wait.
     */
    @Override
    public void onCardRemoved() {
        if (orderFragment != null) {
            orderFragment.cancelEmvWait();
        }
    }

    /**
     * Lets the card screen decide whether to show its PIN prompt.
     */
    @Override
    public void onPinRequested() {
        if (orderFragment != null) {
            orderFragment.showPinPromptIfNeeded();
        }
    }

    /**
     * Finishing PIN entry on the device ends the same EMV wait that card removal ends.
     */
    @Override
    public void onPinCompleted() {
        if (orderFragment != null) {
            orderFragment.cancelEmvWait();
        }
    }

    /**
     * Only the primary peripheral can open the drawer; without one the request is ignored.
     */
    private void openCashDrawer() {
        if (DeviceManager.getPrimaryPeripheral() != null) {
            DeviceManager.getPrimaryPeripheral().openCashDrawer();
        }
    }

    /**
     * Drops the in-progress transaction and decides how to leave the order. With no payments
     * taken, the order is simply reset. A sale paid only in cash shows the cash to hand back; for
     * example, a pending 1500 fills Return_in_cash with formatAmount(1500). With cashless
     * payments, the clerk may refund them now. A refund order is reset without asking.
     */
    private void abandonOrder() {
        long returnedCash = 0;
        // The amount is read before the current transaction is cleared, because it is the cash to
        // return.
        if (currentOrder.getCurrentTransaction() != null) {
            returnedCash = currentOrder.getCurrentTransaction().getAmount();
        }
        currentOrder.setCurrentTransaction((Transaction) null);
        if (currentOrder.hasNoPayments()) {
            resetCurrentOrder();
            clearScreen();
        } else if (!currentOrder.isRefund()) {
            // Without cashless payments there is nothing to reverse, so the dialog only reports
            // any cash to return and then resets.
            if (!currentOrder.hasCashlessPayments()) {
                String message = "";
                if (returnedCash != 0) {
                    message = String.format(getString(R.string.Return_in_cash), PosUtils.formatAmount(returnedCash));
                }
                createDialogBuilder().setTitle(R.string.Order_Abandoned).setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        resetCurrentOrder();
                        clearScreen();
                    }
                }).setCancelable(false).show();
            } else {
                String message = "";
                if (returnedCash != 0) {
                    message = String.format(getString(R.string.Return_in_cash), PosUtils.formatAmount(returnedCash));
                }
                message += getString(R.string.Do_you_want_to_refund_cashless_payments_now);
                createDialogBuilder().setTitle(R.string.Order_Abandoned).setMessage(message).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Yes keeps the order and sends it into refundOrder so that the cashless
                        // payments can be refunded; No discards it.
                        clearScreen();
                        refundOrder();
                    }
                }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        resetCurrentOrder();
                        clearScreen();
                    }
                }).setCancelable(false).show();

            }
        } else {
            // An order already in refund mode is discarded without a dialog.
            resetCurrentOrder();
            clearScreen();
        }
    }

    /**
     * Turns the current order into a refund. A recalled order prepares its transactions with true;
     * otherwise an order for which hasTransactionType(true) holds is marked cancelled. A zero
     * total goes through the free order dialog. Otherwise, when the right buttons accept refund
     * payment mode, the order is saved with type 0, the middle pane is covered and the left one
     * uncovered.
     */
    private void refundOrder() {
        if (currentOrder.isRecalled()) {
            currentOrder.prepareTransactions(true);
        } else if (currentOrder.hasTransactionType(true)) {
            currentOrder.setCancelled(true);
        }
        if (currentOrder.getTotal() == 0) {//free order
            showFreeOrderDialog(true);
        } else if (rightSideButtons.showPaymentButtons(true)) {
            currentOrder.setType(0);
            AppConfig.getDataStore(appContext).saveOrder(currentOrder);
            setPaneVisible(1, true);
            setPaneVisible(0, false);
        }
    }

    @Override
    public void updateProductList() {
        // Only the favorites part of the product list is refreshed.
        productListLayout.refreshFavorites();
    }

    /**
     * Before another payment screen takes the left holder, forgets the reference of the payment
     * screen now showing without removing it; the next replace in the left holder swaps it out.
     * Screens outside 2 to 8 keep their references.
     */
    private void clearActiveFragment() {
        switch (currentScreen) {
            case 2:
                tenderFragment = null;
                break;
            case 3:
                payFragment = null;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                orderFragment = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void clearScreen() {
        // The pinpad idle screen is shown on a background thread, and any exception from the
        // device is ignored, so clearing the screen neither waits for the device nor fails with
        // it.
        if (DeviceManager.isSwiperReady()) {
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        DeviceManager.getSwiperPeripheral().showIdleScreen();
                    } catch (Exception e) {
                    }

                }
            });
        }
        PosUtils.hideKeyboard(appContext, productListLayout);
        selectedLine = null;
        rightSideButtons.refreshLayout();
        // All shades are cleared, then a refund order gets its left shade back.
        setPaneShades(false);
        if (currentOrder.isRefund()) {
            setPaneVisible(0, true);
        }
        // A recalled order leaves this screen without its invoice number and with recall id -1.
        if (currentOrder.isRecalled()) {
            currentOrder.setInvoiceNumber("");
            currentOrder.setRecallId(-1L);
        }
        // Deactivates the scanner when a PayPoint printer is the scanner peripheral.
        setBusyFlags(false, false);
        productListLayout.setVisibility(View.VISIBLE);
        // Removes the fragment that currentScreen names and forgets it; values without a case
        // remove nothing.
        switch (currentScreen) {
            case 2:
                fragmentManager.beginTransaction().remove(tenderFragment).commitAllowingStateLoss();
                tenderFragment = null;
                break;
            case 3:
                fragmentManager.beginTransaction().remove(payFragment).commitAllowingStateLoss();
                payFragment = null;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                fragmentManager.beginTransaction().remove(orderFragment).commitAllowingStateLoss();
                orderFragment = null;
                break;
            case 101:
                fragmentManager.beginTransaction().remove(promotionFragment).commitAllowingStateLoss();
                promotionFragment = null;
                break;
            case 102:
                fragmentManager.beginTransaction().remove(customerFragment).commitAllowingStateLoss();
                customerFragment = null;
                break;
            case 103:
                fragmentManager.beginTransaction().remove(newCustomerFragment).commitAllowingStateLoss();
                newCustomerFragment = null;
                break;
            case 104:
                fragmentManager.beginTransaction().remove(refundFragment).commitAllowingStateLoss();
                refundFragment = null;
                break;
            case 105:
                fragmentManager.beginTransaction().remove(confirmFragment).commitAllowingStateLoss();
                confirmFragment = null;
                break;
            case 106:
                fragmentManager.beginTransaction().remove(discountFragment).commitAllowingStateLoss();
                discountFragment = null;
                break;
            case 107:
                fragmentManager.beginTransaction().remove(splitFragment).commitAllowingStateLoss();
                splitFragment = null;
                break;
            case 109:
                fragmentManager.beginTransaction().remove(emailFragment).commitAllowingStateLoss();
                emailFragment = null;
                break;
            default:
                break;
        }
        currentScreen = -1;
    }

    /**
     * @param isRefund true if the zero total order is a refund
     */
    private void showFreeOrderDialog(final boolean isRefund) {
        createDialogBuilder().setMessage(R.string.FreeOrderMessage).setTitle(R.string.FreeOrderTitle).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming saves the order with type 0, builds a transaction for the zero total
                // and processes it, going through a manager override first when
                // RegisterPermissions refuses it; No leaves the order untouched.
                currentOrder.setType(0);
                AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                final Transaction transaction = currentOrder.createTransaction(isRefund);
                if (RegisterPermissions.isTransactionAllowed(appContext, transaction)) {
                    processTransaction(transaction);
                } else {
                    ManagerOverride.promptManagerOverride(CRActivity.this, transaction, new ManagerOverride.OverrideCallback() {

                        @Override
                        public void onOverrideResult(String managerOverrideId, boolean authorized) {
                            if (authorized) {
                                processTransaction(transaction);
                            }
                        }
                    });
                }
            }
        }).setNegativeButton(R.string.No, null).show();
    }

    /**
     * Saves the current order with type 4, the same type holdCurrentOrder uses, before starting a
     * fresh one, so the old order stays in the store.
     */
    @Override
    public void confirmStartNewOrder() {
        createDialogBuilder().setMessage(R.string.Start_new_order_message).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentOrder.setType(4);
                AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                resetCurrentOrder();
                clearScreen();
            }
        }).setNegativeButton(R.string.No, null).show();
    }

    @Override
    public StyledAlertDialog.StyledAlertDialogBuilder createDialogBuilder() {
        return new StyledAlertDialog.StyledAlertDialogBuilder(this);
    }

    @Override
    public LoadingDialog createLoadingDialog() {
        return new LoadingDialog(this);
    }

    /**
     * Reports whether the right-hand buttons show payment choices.
     */
    @Override
    public boolean inDiscountMode() {
        return rightSideButtons.isPaymentShown();
    }

    /**
     * Negative totals and empty orders are refused with a toast. A recalled order prepares its
     * transactions with false; otherwise an order for which hasTransactionType(false) holds is
     * marked cancelled. A zero total goes to the free order dialog.
     */
    @Override
    public void checkout() {
        if (currentOrder.getTotal() < 0) {
            Toast.makeText(appContext, "Order cannot have a negative amount. Please remove a discount to continue.", Toast.LENGTH_LONG).show();
        } else if (currentOrder.hasNoItems()) {
            Toast.makeText(appContext, R.string.Please_add_items, Toast.LENGTH_SHORT).show();
        } else {
            if (currentOrder.isRecalled()) {
                currentOrder.prepareTransactions(false);
            } else if (currentOrder.hasTransactionType(false)) {
                currentOrder.setCancelled(true);
            }
            if (currentOrder.getTotal() == 0) {//free order
                showFreeOrderDialog(false);
            } else {
                // The below-cost warning appears only while the belowCostWarningDisplayed setting
                // is zero; ticking the box sets it to one, so later checkouts skip the warning.
                if (Session.isSettingZero(appContext, "belowCostWarningDisplayed")) {
                    final ArrayList<CartItem> underCost = new ArrayList<>();
                    for (CartItem item : currentOrder.getItems()) {
                        if (item.isSoldBelowCost(false)) {
                            underCost.add(item);
                        }
                    }
                    if (!underCost.isEmpty()) {
                        View dialogView = LayoutInflater.from(appContext).inflate(R.layout.dialog_preference, null);
                        TextView message = (TextView) dialogView.findViewById(R.id.message);
                        StringBuilder builder = new StringBuilder();
                        builder.append("The following products are being sold below cost. Do you want to continue?\n\n");
                        for (CartItem item : underCost) {
                            builder.append(item.getTitle()).append("\n");
                        }
                        message.setText(builder.toString());
                        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);
                        createDialogBuilder().setView(dialogView).setTitle("Warning").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (checkBox.isChecked()) {
                                    Session.setSetting(appContext, "belowCostWarningDisplayed", 1L);
                                }
                                for (CartItem item : underCost) {
                                    // Accepting blocks further discounts on each item sold below
                                    // cost before the payment buttons show.
                                    item.setDiscountBlocked(true);
                                }
                                if (rightSideButtons.showPaymentButtons(false)) {
                                    currentOrder.setType(0);
                                    AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                                    setPaneVisible(1, true);
                                }
                            }
                        }).setNegativeButton(R.string.Cancel, null).show();
                        // Returns here because the dialog's OK shows the payment buttons; Cancel
                        // leaves the order unpaid and editable.
                        return;
                    }
                }
                // When the right buttons accept sale payment mode, the order is saved with type 0
                // and the middle pane is covered while paying.
                if (rightSideButtons.showPaymentButtons(false)) {
                    currentOrder.setType(0);
                    AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                    setPaneVisible(1, true);
                }
            }
        }
    }

    /**
     * Refunds are refused for negative totals and for orders containing a gift card return. An
     * empty order opens the order logs so that a past order can be looked up; a sale asks for
     * confirmation first; an order already in refund mode goes straight to refundOrder.
     */
    @Override
    public void startRefund() {
        if (currentOrder.getTotal() < 0) {
            Toast.makeText(appContext, "Order cannot have a negative amount. Please remove a discount to continue.", Toast.LENGTH_LONG).show();
        } else if (currentOrder.hasGiftCardReturn()) {
            Toast.makeText(appContext, R.string.GiftCardReturnMessage, Toast.LENGTH_LONG).show();
        } else if (currentOrder.hasNoItems()) {
            showOrderLogs(0);
            // The search field is focused half a second later, after the logs fragment commit has
            // had time to run; any exception from that call is ignored.
            AppConfig.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        refundFragment.focusSearch();
                    } catch (Exception e) {
                    }
                }
            }, 500);
        } else if (!currentOrder.isRefund()) {
            createDialogBuilder().setMessage(R.string.REFUND_this_order).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    refundOrder();
                }
            }).setNegativeButton(R.string.No, null).show();
        } else {
            refundOrder();
        }
    }

    /**
     * Pays the whole order in cash without the cash screen. Unlike checkout, it always prepares
     * transactions for sale. After the same negative, empty, free-order and below-cost checks, it
     * saves the order with type 0 and processes one cash transaction for the amount due, asking
     * for a manager override when the transaction is not allowed.
     */
    @Override
    public void processPaymentDirectly() {
        if (currentOrder.getTotal() < 0) {
            Toast.makeText(appContext, "Order cannot have a negative amount. Please remove a discount to continue.", Toast.LENGTH_LONG).show();
        } else if (currentOrder.hasNoItems()) {
            Toast.makeText(appContext, R.string.Please_add_items, Toast.LENGTH_SHORT).show();
        } else {
            currentOrder.prepareTransactions(false);
            if (currentOrder.getTotal() == 0) {//free order
                showFreeOrderDialog(false);
            } else {
                if (Session.isSettingZero(appContext, "belowCostWarningDisplayed")) {
                    final ArrayList<CartItem> underCost = new ArrayList<>();
                    for (CartItem item : currentOrder.getItems()) {
                        if (item.isSoldBelowCost(false)) {
                            underCost.add(item);
                        }
                    }
                    if (!underCost.isEmpty()) {
                        View dialogView = LayoutInflater.from(appContext).inflate(R.layout.dialog_preference, null);
                        TextView message = (TextView) dialogView.findViewById(R.id.message);
                        StringBuilder builder = new StringBuilder();
                        builder.append("The following products are being sold below cost. Do you want to continue?\n\n");
                        for (CartItem item : underCost) {
                            builder.append(item.getTitle()).append("\n");
                        }
                        message.setText(builder.toString());
                        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);
                        createDialogBuilder().setView(dialogView).setTitle("Warning").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (checkBox.isChecked()) {
                                    Session.setSetting(appContext, "belowCostWarningDisplayed", 1L);
                                }
                                for (CartItem item : underCost) {
                                    item.setDiscountBlocked(true);
                                }
                                currentOrder.setType(0);
                                AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                                final Transaction transaction = currentOrder.createTransaction(false);
                                transaction.setTenderType(2); // quick cash pays the whole order in cash
                                transaction.setAdjustedAmount(currentOrder.getAmountDue()); // the amount the cash screen would accept
                                if (RegisterPermissions.isTransactionAllowed(appContext, transaction)) {
                                    processTransaction(transaction);
                                } else {
                                    ManagerOverride.promptManagerOverride(CRActivity.this, transaction, new ManagerOverride.OverrideCallback() {
                                        @Override
                                        public void onOverrideResult(String managerOverrideId, boolean authorized) {
                                            if (authorized) {
                                                processTransaction(transaction);
                                            }
                                        }
                                    });
                                }
                            }
                        }).setNegativeButton(R.string.Cancel, null).show();
                        return;
                    }
                }
                // The same steps as the warning dialog's OK, taken directly when no warning is
                // needed.
                currentOrder.setType(0);
                AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                final Transaction transaction = currentOrder.createTransaction(false);
                transaction.setTenderType(2); // quick cash pays the whole order in cash
                transaction.setAdjustedAmount(currentOrder.getAmountDue()); // the amount the cash screen would accept
                if (RegisterPermissions.isTransactionAllowed(appContext, transaction)) {
                    processTransaction(transaction);
                } else {
                    ManagerOverride.promptManagerOverride(CRActivity.this, transaction, new ManagerOverride.OverrideCallback() {

                        @Override
                        public void onOverrideResult(String managerOverrideId, boolean authorized) {
                            if (authorized) {
                                processTransaction(transaction);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void showCheckPayment() {
        // Each payment screen first forgets the previous payment screen through setCurrentScreen,
        // then locks the order against edits before it shows.
        setCurrentScreen(3);
        currentOrder.setEditable(false);
        payFragment = CheckFragment.newInstance();
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), payFragment).commitAllowingStateLoss();
    }

    @Override
    public void showManualEntryPayment() {
        // Manual card entry is card screen 7, opened with false as its second argument.
        setCurrentScreen(7);
        currentOrder.setEditable(false);
        orderFragment = CardPaymentFragment.newInstance(7, false);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), orderFragment).commitAllowingStateLoss();
    }

    @Override
    public void showTipDialog() {
        // Refused while a card or check screen has a pending amount.
        if ((orderFragment != null && orderFragment.pending) || (payFragment != null && payFragment.pending)) {
            Toast.makeText(appContext, "Set pay amount before editing pay", Toast.LENGTH_LONG).show();
        } else {
            // Tip percentages apply to the total without cash back, current tip, surcharge and
            // swipe fee, so reopening the dialog does not compound them. For example, a total of
            // 2300 that includes a tip of 300 gives 2000, and the 15% button gives Math.round(2000
            // * .15f) = 300.
            final long total = currentOrder.getTotal() - currentOrder.getCashBack() - currentOrder.getTip() - currentOrder.getSurcharge() - currentOrder.getSwipeFee();
            View view = LayoutInflater.from(appContext).inflate(R.layout.tip_cashback_dialog, null);
            final CurrencyEditText tipText = (CurrencyEditText) view.findViewById(R.id.tipAmount);
            final View other = view.findViewById(R.id.other);
            final View tip1 = view.findViewById(R.id.amount1);
            final View tip2 = view.findViewById(R.id.amount2);
            final View tip3 = view.findViewById(R.id.amount3);
            final View tip4 = view.findViewById(R.id.amount4);
            // Each preset shows its percentage and the tip it gives (the same amounts the clicks below set).
            String currency = AppConfig.getCurrencySymbol(appContext);
            ((TextView) tip1).setText("5%\n" + currency + PosUtils.formatAmount(Math.round(total * .05f)));
            ((TextView) tip2).setText("10%\n" + currency + PosUtils.formatAmount(Math.round(total * .1f)));
            ((TextView) tip3).setText("15%\n" + currency + PosUtils.formatAmount(Math.round(total * .15f)));
            ((TextView) tip4).setText("20%\n" + currency + PosUtils.formatAmount(Math.round(total * .20f)));

            // Each button activates itself and deactivates the rest. Other clears the field and
            // enables typing; a percentage button writes its amount and locks the field. Clicking
            // the button that is already active does nothing.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.equals(other)) {
                        if (!other.isActivated()) {
                            other.setActivated(true);
                            tip1.setActivated(false);
                            tip2.setActivated(false);
                            tip3.setActivated(false);
                            tip4.setActivated(false);
                            tipText.setValue(0);
                            tipText.setEnabled(true);
                            tipText.setFocusableInTouchMode(true);
                            tipText.setFocusable(true);
                            PosUtils.showKeyboard(appContext, tipText);
                        }
                    } else if (v.equals(tip1)) {
                        if (!tip1.isActivated()) {
                            other.setActivated(false);
                            tip1.setActivated(true);
                            tip2.setActivated(false);
                            tip3.setActivated(false);
                            tip4.setActivated(false);
                            long tip = Math.round(total * .05f);
                            tipText.setValue(tip);
                            tipText.clearFocus();
                            tipText.setEnabled(false);
                            tipText.setFocusableInTouchMode(false);
                            tipText.setFocusable(false);
                            PosUtils.hideKeyboard(appContext, (View) tipText);
                        }
                    } else if (v.equals(tip2)) {
                        if (!tip2.isActivated()) {
                            other.setActivated(false);
                            tip1.setActivated(false);
                            tip2.setActivated(true);
                            tip3.setActivated(false);
                            tip4.setActivated(false);
                            long tip = Math.round(total * .1f);
                            tipText.setValue(tip);
                            tipText.clearFocus();
                            tipText.setEnabled(false);
                            tipText.setFocusableInTouchMode(false);
                            tipText.setFocusable(false);
                            PosUtils.hideKeyboard(appContext, (View) tipText);
                        }
                    } else if (v.equals(tip3)) {
                        if (!tip3.isActivated()) {
                            other.setActivated(false);
                            tip1.setActivated(false);
                            tip2.setActivated(false);
                            tip3.setActivated(true);
                            tip4.setActivated(false);
                            long tip = Math.round(total * .15f);
                            tipText.setValue(tip);
                            tipText.clearFocus();
                            tipText.setEnabled(false);
                            tipText.setFocusableInTouchMode(false);
                            tipText.setFocusable(false);
                            PosUtils.hideKeyboard(appContext, (View) tipText);
                        }
                    } else if (v.equals(tip4)) {
                        if (!tip4.isActivated()) {
                            other.setActivated(false);
                            tip1.setActivated(false);
                            tip2.setActivated(false);
                            tip3.setActivated(false);
                            tip4.setActivated(true);
                            long tip = Math.round(total * .20f);
                            tipText.setValue(tip);
                            tipText.clearFocus();
                            tipText.setEnabled(false);
                            tipText.setFocusableInTouchMode(false);
                            tipText.setFocusable(false);
                            PosUtils.hideKeyboard(appContext, (View) tipText);
                        }
                    }
                }
            };
            other.setOnClickListener(listener);
            tip1.setOnClickListener(listener);
            tip2.setOnClickListener(listener);
            tip3.setOnClickListener(listener);
            tip4.setOnClickListener(listener);
            // The button whose amount equals the saved tip is preselected; a positive tip that
            // matches none selects Other, and zero selects nothing. The field is then set to the
            // saved tip, which also restores it after Other cleared it.
            long tip = currentOrder.getTip();
            if (tip == Math.round(total * .05f)) {
                tip1.performClick();
            } else if (tip == Math.round(total * .1f)) {
                tip2.performClick();
            } else if (tip == Math.round(total * .15f)) {
                tip3.performClick();
            } else if (tip == Math.round(total * .20f)) {
                tip4.performClick();
            } else if (tip > 0) {
                other.performClick();
            }
            tipText.setValue(currentOrder.getTip());
            // OK stores the field's amount as the tip, No Tip stores zero, and Cancel keeps the
            // old tip.
            final Dialog dialog = createDialogBuilder().setView(view).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    PosUtils.hideKeyboard(appContext, (View) tipText);
                    currentOrder.setTip(tipText.getRawValue());
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    PosUtils.hideKeyboard(appContext, (View) tipText);
                }
            }).setNeutralButton(R.string.No_Tip, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    PosUtils.hideKeyboard(appContext, (View) tipText);
                    currentOrder.setTip(0L);
                }
            }).create();
            // The dialog is widened to half the screen width once it is shown; a failure to resize
            // is ignored.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface arg0) {
                    try {
                        dialog.getWindow().setLayout(AppConfig.getScreenWidth(appContext) * 5 / 10, LinearLayout.LayoutParams.WRAP_CONTENT);
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds the cash back dialog inside a handler post. Up to four preset amounts come from
     * settings, and a zero amount hides its button. The Other button is made invisible, keeping
     * its space, when custom cash back is not enabled.
     */
    @Override
    public void showCashBackDialog() {
        AppConfig.handler.post(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(appContext).inflate(R.layout.tip_cashback_dialog, null);
                ((ImageView) view.findViewById(R.id.imageView)).setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_cashback_16));
                ((TextView) view.findViewById(R.id.title)).setText(R.string.Cash_Back);
                boolean customAllowed = RegisterPermissions.isCashBackOtherEnabled(appContext);
                int amount1 = Session.getIntSetting(appContext, "CashBackAmount1");
                int amount2 = Session.getIntSetting(appContext, "CashBackAmount2");
                int amount3 = Session.getIntSetting(appContext, "CashBackAmount3");
                int amount4 = Session.getIntSetting(appContext, "CashBackAmount4");
                final int maxAmount = Session.getIntSetting(appContext, "CashBackMax");
                final int minAmount = Session.getIntSetting(appContext, "CashBackMin");
                final CurrencyEditText cashBackText = (CurrencyEditText) view.findViewById(R.id.tipAmount);
                // Amounts in this dialog are whole units; the chosen value is multiplied by 100
                // when it is stored.
                cashBackText.disableDecimals();
                final BrandedTextView other = (BrandedTextView) view.findViewById(R.id.other);
                if (!customAllowed) {
                    other.setVisibility(View.INVISIBLE);
                }
                final BrandedTextView option1 = (BrandedTextView) view.findViewById(R.id.amount1);
                if (amount1 == 0) {
                    option1.setVisibility(View.GONE);
                } else {
                    option1.setText(AppConfig.getCurrencySymbol(appContext) + amount1);
                }
                final BrandedTextView option2 = (BrandedTextView) view.findViewById(R.id.amount2);
                if (amount2 == 0) {
                    option2.setVisibility(View.GONE);
                } else {
                    option2.setText(AppConfig.getCurrencySymbol(appContext) + amount2);
                }
                final BrandedTextView option3 = (BrandedTextView) view.findViewById(R.id.amount3);
                if (amount3 == 0) {
                    option3.setVisibility(View.GONE);
                } else {
                    option3.setText(AppConfig.getCurrencySymbol(appContext) + amount3);
                }
                final BrandedTextView option4 = (BrandedTextView) view.findViewById(R.id.amount4);
                if (amount4 == 0) {
                    option4.setVisibility(View.GONE);
                } else {
                    option4.setText(AppConfig.getCurrencySymbol(appContext) + amount4);
                }
                // Other comes first; the loop below gives all five buttons the same listener.
                final View[] options = {other, option1, option2, option3, option4};
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.equals(other)) {
                            if (!other.isActivated()) {
                                other.setActivated(true);
                                option1.setActivated(false);
                                option2.setActivated(false);
                                option3.setActivated(false);
                                option4.setActivated(false);
                                cashBackText.setValue(0L);
                                cashBackText.setEnabled(true);
                                cashBackText.setFocusableInTouchMode(true);
                                cashBackText.setFocusable(true);
                                PosUtils.showKeyboard(appContext, cashBackText);
                            }
                        } else if (!v.isActivated()) {
                            PosUtils.hideKeyboard(appContext, (View) cashBackText);
                            for (View option : options) {
                                if (v.equals(option)) {
                                    option.setActivated(true);
                                } else {
                                    option.setActivated(false);
                                }
                            }
                            // preset buttons show the currency symbol followed by the amount
                            long value = PosUtils.parseLongOrZero(((BrandedTextView) v).getText().toString().substring(1));
                            cashBackText.setValue(value);
                        }
                    }
                };
                for (View option : options) {
                    option.setOnClickListener(listener);
                }
                final Dialog dialog = createDialogBuilder().setView(view).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only a custom amount is checked. Zero, an amount below a positive
                        // CashBackMin, or one above a positive CashBackMax shows a toast and opens
                        // a fresh dialog; a limit of zero means no limit.
                        if (other.isActivated()) {
                            long rawValue = cashBackText.getRawValue();
                            if (rawValue == 0L) {
                                Toast.makeText(appContext, R.string.Invalid_Cash_Back_Amount, Toast.LENGTH_LONG).show();
                                showCashBackDialog();
                                return;
                            }
                            if (minAmount > 0 && rawValue < minAmount) {
                                Toast.makeText(appContext, getString(R.string.Amount_must_be_greater_than_or_equal_to) + " " + AppConfig.getCurrencySymbol(appContext) + minAmount, Toast.LENGTH_LONG).show();
                                showCashBackDialog();
                                return;
                            }
                            if (maxAmount > 0 && rawValue > maxAmount) {
                                Toast.makeText(appContext, getString(R.string.Amount_cannot_exceed) + " " + AppConfig.getCurrencySymbol(appContext) + maxAmount, Toast.LENGTH_LONG).show();
                                showCashBackDialog();
                                return;
                            }
                        }
                        PosUtils.hideKeyboard(appContext, (View) cashBackText);
                        // Math.round(Math.pow(10.0, 2.0)) is 100, so choosing 20 stores 2000, and
                        // applyCashBack then updates the order.
                        currentOrder.setCashBack(cashBackText.getRawValue() * Math.round(Math.pow(10.0, 2.0)));
                        currentOrder.applyCashBack();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        PosUtils.hideKeyboard(appContext, (View) cashBackText);
                        // Cancel also resets the card screen's transaction, if a card screen is
                        // open.
                        if (orderFragment != null) {
                            orderFragment.resetTransaction();
                        }
                    }
                }).setNeutralButton(R.string.No_Cash_Back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        PosUtils.hideKeyboard(appContext, (View) cashBackText);
                        currentOrder.setCashBack(0L);
                        currentOrder.applyCashBack();
                    }
                }).setCancelable(false).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        try {
                            dialog.getWindow().setLayout(AppConfig.getScreenWidth(appContext) * 5 / 10, LinearLayout.LayoutParams.WRAP_CONTENT);
                        } catch (Exception e) {
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void confirmAbandonOrder() {
        // Abandoning needs a second confirmation, and the dialog cannot be dismissed without a
        // choice.
        createDialogBuilder().setMessage(R.string.Are_You_Sure).setTitle(R.string.Abandon_order).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                abandonOrder();
            }
        }).setNegativeButton(R.string.No, null).setCancelable(false).show();
    }

    /**
     * Removes the selected line and recalculates. In a refund, the left pane is covered and the
     * other two uncovered, and removing the last refund item resets to a new order; clearScreen
     * then closes the item screen.
     */
    @Override
    public void removeSelectedItem() {
        currentOrder.getItems().remove(selectedLine);
        currentOrder.refresh();
        if (currentOrder.isRefund()) {
            setPaneVisible(0, true);
            setPaneVisible(1, false);
            setPaneVisible(2, false);
            if (currentOrder.hasNoItems()) {
                resetCurrentOrder();
            }
        }
        clearScreen();
    }

    @Override
    public void showSessionExpired() {
        // Acknowledging the expired session deletes the clerk's saved orders and logs out, first
        // sending any stored pending transaction when online.
        createDialogBuilder().setTitle(R.string.Error).setMessage(R.string.response99Message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppConfig.getDataStore(appContext).deleteOrdersForClerk(AppConfig.getCurrentUser(appContext));
                logoutAndExit(false);
            }
        }).setCancelable(false).show();
    }

    /**
     * Ignored while another connector is still running.
     */
    @Override
    public void connectPeripheral(int port1, int port2, String macAddress, int baudRate) {
        if (activeDialog == null || activeDialog.isFinished()) {
            activeDialog = new PeripheralConnector(this, port1, port2, macAddress, baudRate);
        }
    }

    @Override
    public void onStateChanged(PeripheralDevice.ReadyState state) {
    }

    /**
     * Both methods load through LoadOrdersTask and reuse the cached list when present; the flag
     * chooses transactions over orders.
     */
    @Override
    public void loadOrders(OrderLoadCallback callback) {
        new LoadOrdersTask(callback, false).execute();
    }

    @Override
    public void loadTransactions(OrderLoadCallback callback) {
        new LoadOrdersTask(callback, true).execute();
    }

    /**
     * Sets the promotion on the order and closes the promotions screen.
     */
    @Override
    public void addTender(Promotion promotion) {
        currentOrder.setPromotion(promotion);
        Toast.makeText(appContext, "Promotion applied", Toast.LENGTH_SHORT).show();
        clearScreen();
    }

    /**
     * A running connector is told that a device became ready; only without one does the
     * peripherals screen refresh.
     */
    @Override
    public void onConnectionChanged(PeripheralDevice device, boolean removed) {
        if (activeDialog != null) {
            activeDialog.onDeviceReady();
        } else if (peripheralFragment != null) {
            peripheralFragment.refreshStatus();
        }
    }

    /**
     * Accepts a processed transaction. An approved, partially approved or offline-approved result
     * that was not EMV-declined may first detour through signature capture. It then either
     * finishes a balance inquiry or cash advance, or joins the order. Any other result just
     * unlocks the open payment screens for another try.
     */
    @Override
    public void addPayment(Transaction transaction) {
        if ((transaction.isApproved() || transaction.isPartiallyApproved() || transaction.isOfflineApproved()) && !transaction.isEmvDeclined()) {
            // Capture starts only once per transaction: the result handler calls addPayment again
            // with pendingSignatureOrder, which is then non-null and is cleared in the branch
            // below, whatever the signature activity returned.
            if (transaction.requiresSignature() && pendingSignatureOrder == null) {
                pendingSignatureOrder = transaction;
                startActivityForResult(new Intent(this, SignatureCaptureActivity.class), 1);
            } else {
                pendingSignatureOrder = null;
                // Balance inquiries (gift or EBT) and cash advances are never added to the order, so
                // they finish here without touching currentOrder. A cash advance opens the drawer and
                // shows its amount as change due.
                if (transaction.isBalanceInquiry() || transaction.isCashAdvance()) {
                    // Cash advances also open the drawer and, after the screen clears, show their
                    // amount as change due; the email activity starts last.
                    boolean asked = false;
                    if (Session.isSettingOne(appContext, "EmailCustomerReceipt")) {
                        asked = true;
                        pendingEmailReceipt = transaction;
                    }
                    if (transaction.isCashAdvance()) {
                        openCashDrawer();
                    }
                    transaction.setState(0);
                    final long amountDue = transaction.getAmount();
                    clearScreen();
                    if (transaction.isCashAdvance()) {
                        orderListLayout.setChangeDue(amountDue);
                    }
                    if (asked) {
                        startActivity(new Intent(this, EmailReceiptActivity.class));
                    }
                } else {
                    // Whether the order was a return is read now, because resetCurrentOrder below
                    // replaces currentOrder before change due is shown.
                    boolean wasReturn = currentOrder.isRefund();
                    // Only the order's current transaction is archived; a transaction that is no
                    // longer current is left as it is.
                    if (transaction == currentOrder.getCurrentTransaction()) {
                        currentOrder.archiveCurrentTransaction();
                    }
                    if (orderFragment != null) {
                        orderFragment.resetInputLock();
                    }
                    currentOrder.recalculate();
                    AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                    // A settled order that still has a current transaction has it updated and
                    // processed too. Otherwise the sale finishes: the receipt email is queued, the
                    // drawer opens for cash, inventory updates for sales only, and approved copies
                    // print unless the order is cancelled.
                    if (currentOrder.isSettled()) {
                        if (currentOrder.getCurrentTransaction() != null) {
                            currentOrder.updateCurrentTransaction();
                            processTransaction(currentOrder.getCurrentTransaction());
                        } else {
                            boolean askEmail = false;
                            if (Session.isSettingOne(appContext, "EmailCustomerReceipt") && !currentOrder.isCancelled()) {
                                pendingEmailOrder = currentOrder;
                                askEmail = true;
                            }
                            if (currentOrder.hasCashPayment()) {
                                openCashDrawer();
                            }
                            if (!currentOrder.isCancelled()) {
                                if (!currentOrder.isRefund()) {
                                    currentOrder.updateInventory();
                                }
                                currentOrder.printApprovedCopies();
                            }
                            // Change due and cash back are summed before the reset; for example,
                            // 250 change plus 2000 cash back shows 2250. Returns show no change.
                            final long amountDue = currentOrder.getChangeDue() + currentOrder.getCashBack();
                            resetCurrentOrder();
                            clearScreen();
                            if (!wasReturn) {
                                orderListLayout.setChangeDue(amountDue);
                            }
                            if (askEmail) {
                                startActivity(new Intent(this, EmailReceiptActivity.class));
                            }
                        }
                    } else {//partial payment
                        // A partial payment shows the remaining balance, worded for a refund when
                        // this transaction is a return.
                        setOnline(transaction.isReturn());
                    }
                }
            }
        } else {//failed
            if (orderFragment != null) {
                orderFragment.resetInputLock();
            }
            if (payFragment != null) {
                payFragment.resetInputLock();
            }
            if (tenderFragment != null) {
                tenderFragment.resetInputLock();
            }
        }

    }

    @Override
    public void addPaymentAt(Transaction transaction, int position) {
        // Opens the transaction details screen (105) for a transaction picked in the logs; the
        // logs reference is dropped because that screen is replaced.
        pendingTransaction = transaction;
        confirmFragment = TransactionDetailsFragment.newInstance(true, position);
        currentScreen = 105;
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), confirmFragment).commitAllowingStateLoss();
        refundFragment = null;
    }

    @Override
    public void setCustomer(Customer customer) {
        // Replacing the customer also clears any typed customer name.
        currentOrder.setCustomer(customer);
        currentOrder.setCustomerName("");
        clearScreen();
    }

    @Override
    public void onTransactionResult(PaymentResult data) {
        if (orderFragment != null) {
            orderFragment.onEmvResult(data);
        }
    }

    @Override
    public void loadOrderForRefund(Order order) {
        // A current order with items is saved with type 4 before the refund order replaces it; the
        // left pane is then covered, customer options are hidden and the new order gets the shared
        // listeners.
        if (!this.currentOrder.hasNoItems()) {
            currentOrder.setType(4);
            AppConfig.getDataStore(appContext).saveOrder(currentOrder);
        }
        clearScreen();
        currentOrder = order;
        setPaneVisible(0, true);
        rightSideButtons.hideCustomerOptions();
        currentOrder.setListeners(orderListeners);
    }

    @Override
    public void addTenderAt(Order order, int position) {
        // Same as addPaymentAt but for an order: the details screen (105) opens with false, and
        // getSelectedOrder returns this order.
        returnedOrder = order;
        confirmFragment = TransactionDetailsFragment.newInstance(false, position);
        currentScreen = 105;
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), confirmFragment).commitAllowingStateLoss();
        refundFragment = null;
    }

    /**
     * Card data is forwarded only while the card payment screen is open.
     */
    @Override
    public void onCardData(PaymentCardData cardData, PeripheralDevice entryMode) {
        if (orderFragment != null) {
            orderFragment.handleCardRead(cardData, entryMode);
        }
    }

    @Override
    public void onCardData(String event) {
        Toast.makeText(appContext, event, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProductAlert(String productName, String message) {
        // A product alert is sent by email, with the product name in the subject.
        PosUtils.sendEmail(this, getString(R.string.ProductAlert) + " - " + productName, message);
    }

    /**
     * Leaves any middle-pane menu, covers the middle and right panes and opens card screen 7,
     * passing 2 when busy and 1 otherwise.
     */
    @Override
    public void setBusy(boolean busy) {
        showCashRegister();
        setPaneVisible(1, true);
        setPaneVisible(2, true);
        setCurrentScreen(7);
        currentOrder.setEditable(false);
        orderFragment = CardPaymentFragment.newInstance(7, busy ? 2 : 1);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), orderFragment).commitAllowingStateLoss();
    }

    @Override
    public void setBusyFlags(final boolean busy, final boolean searchBox) {
        // Runs in a handler post and only for a PayPoint scanner. Activation happens when the
        // scanner is not already scanning, or always on a device that is not a PayPoint1.
        // Deactivation happens when it is scanning, or always on a device that is not a PayPoint1.
        // The scanner button's activated state follows.
        AppConfig.handler.post(new Runnable() {

            @Override
            public void run() {
                if (DeviceManager.getScannerPeripheral() instanceof PayPointPrinter) {
                    if (busy) {
                        if (!PayPointPrinter.scanning || !((PayPointPrinter) DeviceManager.getScannerPeripheral()).isPayPoint1()) {
                            scannerButton.setActivated(true);
                            ((PayPointPrinter) DeviceManager.getScannerPeripheral()).activate(searchBox);
                            // With the product list showing, focus goes to its search field.
                            if (productListLayout.isShown()) {
                                productListLayout.getSearchEditText().requestFocus();
                            }
                        }
                    } else {
                        if (PayPointPrinter.scanning || !((PayPointPrinter) DeviceManager.getScannerPeripheral()).isPayPoint1()) {
                            scannerButton.setActivated(false);
                            ((PayPointPrinter) DeviceManager.getScannerPeripheral()).deactivate(searchBox);
                        }
                    }
                }
            }
        });
    }

    /**
     * Scanner scanned a barcode
     */
    @Override
    public boolean onScanResult2(final String data, PeripheralDevice device) {
        // A scan that arrives while the card screen is open and the window has focus is handled
        // like any scanned text. Without window focus, the pinpad resumes scanning 400 ms later
        // and the scan is dropped.
        if (orderFragment != null && hasWindowFocus()) {
            onAddressSelected(data, device);
        } else if (orderFragment != null) {
            AppConfig.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        DeviceManager.getSwiperPeripheral().resumeScanning();
                    } catch (Exception e) {
                    }
                }
            }, 400);
        } else if (productDetailsFragment != null) {
            onAddressSelected(data, device);
        } else if (peripheralFragment != null) {
            peripheralFragment.onScanResult(data);
        }
        // The result is true in every case, whether or not a screen used the scan.
        return true;
    }

    /**
     * @return false if no screen could use the scanned text
     */
    @Override
    public boolean onAddressSelected(final String text, PeripheralDevice device) {
        // Requires a ready scanner. Candidates are checked in this order: the focused product
        // list, the asset number dialog of the logs screen, the promotions screen, then the
        // peripherals screen; the first match takes the text.
        if (DeviceManager.isScannerReady()) {
            if (productListLayout.isShown() && productListLayout.hasWindowFocus()) {//main list is showing
                AppConfig.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        productListLayout.lookupBarcode(text);
                    }
                });
                return true;
            }
            if (refundFragment != null && refundFragment.getAssetDialog() != null && refundFragment.getAssetDialog().isShowing()) {//asset number dialog showing
                AppConfig.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PosUtils.hideKeyboard(appContext, (View) refundFragment.getAssetDialog().findViewById(R.id.editText));
                        refundFragment.getAssetDialog().dismiss();
                        if (DeviceManager.getScannerPeripheral() instanceof PayPointPrinter && ((PayPointPrinter) DeviceManager.getScannerPeripheral()).keepsLastCharacter()) {
                            // Scanners that keep their last character pass the text unchanged; for
                            // the others the last character is cut, e.g. 12345X becomes 12345.
                            refundFragment.searchFor(text);
                        } else {
                            refundFragment.searchFor(text.substring(0, text.length() - 1));//drop the trailing character
                        }
                    }
                });
                return true;
            }
            if (promotionFragment != null) {
                AppConfig.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceManager.getScannerPeripheral() instanceof PayPointPrinter && ((PayPointPrinter) DeviceManager.getScannerPeripheral()).keepsLastCharacter()) {
                            promotionFragment.applyPromoCode(text);
                        } else {
                            promotionFragment.applyPromoCode(text.substring(0, text.length() - 1));//drop the trailing character
                        }
                    }
                });
                return true;
            }
            if (peripheralFragment != null) {
                peripheralFragment.onScanResult(text);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public PeripheralListener getDeviceSettings() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public PeripheralListener getScannerListener() {
        return this;
    }

    /**
     * Shows the cash drawer button only with a ready primary peripheral, and the scanner button
     * only with a ready PayPoint scanner; an open peripherals screen refreshes first.
     */
    @Override
    public void updateDeviceButtons() {
        if (peripheralFragment != null) {
            peripheralFragment.refreshStatus();
        }
        if (!DeviceManager.isPrimaryReady()) {
            cashDrawerButton.setVisibility(View.GONE);
        } else {
            cashDrawerButton.setVisibility(View.VISIBLE);
        }
        if (!DeviceManager.isScannerReady()) {
            scannerButton.setVisibility(View.GONE);
        } else if (DeviceManager.getScannerPeripheral() instanceof PayPointPrinter) {
            scannerButton.setVisibility(View.VISIBLE);
        } else {
            scannerButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectFinished() {
        // Clearing the connector lets the next connectDevices start a new one; the card screen
        // then refreshes its pinpad state.
        activeDialog = null;
        updateDeviceButtons();
        if (orderFragment != null) {
            orderFragment.refreshPinpad();
        }
    }

    @Override
    public BluetoothStateReceiver getBluetoothListener() {
        return bluetoothReceiver;
    }

    @Override
    public void onPaperOut() {
        // The card screen refreshes only when it is open and the window has focus; otherwise an
        // open peripherals screen refreshes.
        if (orderFragment != null && hasWindowFocus()) {
            orderFragment.refreshPinpad();
        } else if (peripheralFragment != null) {
            peripheralFragment.refreshStatus();
        }
    }

    @Override
    public void onErrorCode(int progress) {
    }

    // PeripheralListener: the callbacks of every connected device.
    @Override
    public void onCardResult(StringPair pinData, PeripheralDevice.SwipeResult result) {
        if (orderFragment != null) {
            orderFragment.onPinResult(pinData, result);
        }
    }

    /**
     * A card read goes to the open card payment screen, or to the gift card entry of the price
     * screen. False when neither is open.
     */
    @Override
    public boolean onDeviceSelected(PaymentCardData data, PeripheralDevice chosen) {
        if (orderFragment != null) {
            onCardData(data, chosen);
            return true;
        } else if (splitFragment != null) {
            splitFragment.onGiftCardCaptured(data);
            return true;
        }
        return false;
    }

    @Override
    public void onDisconnected() {
        // Disconnects and failed connections both just redraw the device buttons.
        updateDeviceButtons();
    }

    @Override
    public void onConnectFailed() {
        updateDeviceButtons();
    }

    // PeripheralConnector.ConnectionHost: a changed device list redraws the device buttons.
    @Override
    public void onDevicesChanged() {
        updateDeviceButtons();
    }

    @Override
    public void reconnect(boolean firstConnect) {
        // Reconnecting goes through connectDevices, so it is ignored while a connector is running.
        connectDevices(firstConnect);
    }

    /**
     * Entry point for sending a payment. Ordinary transactions join the order first; balance
     * inquiries and cash advances stay outside it and drop the cached transaction list. With a
     * network, the task is posted to the handler. Offline, a transaction that was not EMV-declined
     * is marked EE0 and is then either sent back to the chip screen when it needs a retry, or
     * saved, reported and passed to addPayment.
     */
    @Override
    public void processTransaction(final Transaction transaction) {
        if (!transaction.isBalanceInquiry() && !transaction.isCashAdvance()) {
            currentOrder.addTransaction(transaction);
        } else {
            heldTransactions = null;
        }
        if (PosUtils.isNetworkConnected(appContext)) {
            AppConfig.handler.post(new Runnable() {
                @Override
                public void run() {
                    new ProcessTransactionTask(transaction).execute();
                }
            });
        } else if (!transaction.isEmvDeclined()) {
            transaction.setResponseMessage("Network Not Available");
            transaction.setResponseCode("EE0");
            if (transaction.needsRetry()) {
                orderFragment.startEmvChip(transaction);
            } else {
                AppConfig.getDataStore(appContext).saveTransaction(transaction);
                createDialogBuilder().setMessage(getString(R.string.No_Response)).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                addPayment(transaction);
            }
        } else {
            addPayment(transaction);
        }
    }

    /**
     * Lets the clerk pick which items of a past order to refund, and how many. A current order
     * with items is first saved with type 4 and replaced. Each item records its quantity as its
     * original quantity and gets a row 64dp high with 16dp side margins and 8dp vertical margins.
     */
    @Override
    public void startOrderRefund(final Order order) {
        if (!currentOrder.hasNoItems()) {
            currentOrder.setType(4);
            AppConfig.getDataStore(appContext).saveOrder(currentOrder);
            resetCurrentOrder();
        }
        final LinearLayout itemList = new LinearLayout(appContext);
        itemList.setOrientation(LinearLayout.VERTICAL);
        for (CartItem item : order.getItems()) {
            item.setOriginalQuantity(item.getQuantity());
            RefundLineItemView itemView = new RefundLineItemView(this, item);
            itemList.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PosUtils.dpToPx(appContext, 64.0f)));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            int horizontalMargin = PosUtils.dpToPx(appContext, 16.0f);
            int verticalMargin = PosUtils.dpToPx(appContext, 8.0f);
            layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        }
        createDialogBuilder().setTitle(R.string.Refund).setView(itemList).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PosUtils.hideKeyboard(appContext, (View) productListLayout.getSearchEditText());
                // A checked row with a positive quantity sets that quantity on its item; every
                // other row's item is removed from the order. If nothing remains, the refund is
                // refused; otherwise the order is recalculated and becomes the current order, with
                // the left pane covered.
                for (int index = 0; index < itemList.getChildCount(); index++) {
                    RefundLineItemView child = (RefundLineItemView) itemList.getChildAt(index);
                    if (child.isChecked() && child.getQty() > 0) {
                        child.getProduct().setQuantity(child.getQty());
                    } else {
                        order.getItems().remove(child.getProduct());
                    }
                }
                if (order.getItems().isEmpty()) {
                    Toast.makeText(appContext, R.string.Nothing_to_refund, Toast.LENGTH_LONG).show();
                } else {
                    clearScreen();
                    order.recalculate();
                    currentOrder = order;
                    setPaneVisible(0, true);
                    rightSideButtons.hideCustomerOptions();
                    currentOrder.setListeners(orderListeners);
                }
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden after 250 ms, once the dialog has gone.
                AppConfig.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PosUtils.hideKeyboard(appContext, (View) productListLayout.getSearchEditText());
                    }
                }, 250);
            }
        }).show();
    }

    /**
     * Sends text to a ready pinpad through setAddress; ProcessTransactionTask uses it for status
     * lines such as Processing.
     */
    public void sendToDevice(String text) {
        if (DeviceManager.isSwiperReady()) {
            DeviceManager.getSwiperPeripheral().setAddress(text);
        }
    }

    /**
     * Shows the remaining balance of a partially paid order
     */
    @Override
    public void setOnline(final boolean result) {
        // Posted through AppConfig.handler like the other UI work here. A ready pinpad shows the
        // remaining amount, the dialog's second line is worded for a refund when result is true,
        // and OK brings back the payment buttons.
        AppConfig.handler.post(new Runnable() {

            @Override
            public void run() {
                if (DeviceManager.isSwiperReady()) {
                    String text = getString(R.string.Remaining_colon) + " " + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(currentOrder.getAmountDue());
                    DeviceManager.getSwiperPeripheral().setAddress(text);
                }
                String message;
                if (result) {
                    message = getString(R.string.Remaining_Balance_First_Line) + " " + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(currentOrder.getAmountDue()) + ".\n" + getString(R.string.Remaining_Balance_Second_Line_Refund);
                } else {
                    message = getString(R.string.Remaining_Balance_First_Line) + " " + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(currentOrder.getAmountDue()) + ".\n" + getString(R.string.Remaining_Balance_Second_Line);
                }
                createDialogBuilder().setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rightSideButtons.showPaymentButtons();
                    }
                }).setCancelable(false).show();
            }
        });
    }

    /**
     * BluetoothStateReceiver fired
     */
    @Override
    public void onBluetoothStateChanged() {
        // STATE_ON dismisses the off dialog and reconnects devices. STATE_OFF shows at most one
        // dialog offering to turn Bluetooth back on, and only when a configured device uses
        // Bluetooth. Other states are ignored.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
                bluetoothDialog.dismiss();
            }
            connectDevices(false);
        } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF && PosUtils.usesBluetooth(appContext) && (bluetoothDialog == null || !bluetoothDialog.isShowing())) {
            if (peripheralFragment != null) {
                peripheralFragment.refreshStatus();
            }
            bluetoothDialog = createDialogBuilder().setTitle("Bluetooth Off").setMessage("Bluetooth is currently turned off. At least one peripheral device uses Bluetooth. Would you like to turn Bluetooth back on.").setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bluetoothAdapter.enable();
                }
            }).setNegativeButton(R.string.No, null).setCancelable(false).show();
        }
    }

    @Override
    public void showOrderLogs(int type) {
        // Opens the order logs (104) with list kind 0 and the given type, hiding the product list
        // while keeping its space; any details screen reference is dropped because the logs
        // replace that screen.
        setPaneVisible(1, true);
        setPaneVisible(2, true);
        productListLayout.setVisibility(View.INVISIBLE);
        refundFragment = OrderLogsFragment.newInstance(0, type);
        currentScreen = 104;
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), refundFragment).commitAllowingStateLoss();
        if (confirmFragment != null) {
            confirmFragment = null;
        }
    }

    @Override
    public void showTransactionLogs(int type) {
        // Same screen with list kind 2; the product list's visibility is left as it is.
        setPaneVisible(1, true);
        setPaneVisible(2, true);
        refundFragment = OrderLogsFragment.newInstance(2, type);
        currentScreen = 104;
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), refundFragment).commitAllowingStateLoss();
        if (confirmFragment != null) {
            confirmFragment = null;
        }
    }

    /**
     * A current order with items is saved with type 4, then the given order replaces it and goes
     * through checkout with all of its guards.
     */
    @Override
    public void checkoutOrder(Order order) {
        if (!this.currentOrder.hasNoItems()) {
            currentOrder.setType(4);
            AppConfig.getDataStore(appContext).saveOrder(currentOrder);
        }
        clearScreen();
        currentOrder = order;
        currentOrder.setListeners(orderListeners);
        checkout();
    }

    /**
     * Same steps as checkoutOrder.
     */
    @Override
    public void checkoutSavedOrder(Order order) {
        if (!this.currentOrder.hasNoItems()) {
            currentOrder.setType(4);
            AppConfig.getDataStore(appContext).saveOrder(currentOrder);
        }
        clearScreen();
        currentOrder = order;
        currentOrder.setListeners(orderListeners);
        checkout();
    }

    /**
     * Opens up held order for refund
     */
    @Override
    public void refundHeldOrder(Order order) {
        // Same save-and-swap as checkoutOrder, but the adopted order goes through refundOrder.
        if (!this.currentOrder.hasNoItems()) {
            currentOrder.setType(4);
            AppConfig.getDataStore(appContext).saveOrder(currentOrder);
        }
        clearScreen();
        currentOrder = order;
        currentOrder.setListeners(orderListeners);
        refundOrder();
    }

    @Override
    public void refundSavedOrder(Order order) {
        // Same steps as refundHeldOrder.
        if (!this.currentOrder.hasNoItems()) {
            currentOrder.setType(4);
            AppConfig.getDataStore(appContext).saveOrder(currentOrder);
        }
        clearScreen();
        currentOrder = order;
        currentOrder.setListeners(orderListeners);
        refundOrder();
    }

    /**
     * A task built from a message sends no new transaction: it only retries the stored pending
     * transaction and then shows the message.
     */
    @Override
    public void processTransactionData(final String message) {
        AppConfig.handler.post(new Runnable() {

            @Override
            public void run() {
                new ProcessTransactionTask(message).execute();
            }
        });
    }

    /**
     * Cash screen 2; the argument is passed to CashFragment.newInstanceWithRefund.
     */
    @Override
    public void showCashPayment(boolean startSignatureCapture) {
        setCurrentScreen(2);
        currentOrder.setEditable(false);
        tenderFragment = CashFragment.newInstanceWithRefund(startSignatureCapture);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), tenderFragment).commitAllowingStateLoss();
    }

    @Override
    public void showCreditPayment(boolean startSignatureCapture) {
        // Credit, debit, gift and loyalty screens are all CardPaymentFragment, told apart by the
        // screen number they receive: 4, 6, 5 and 8.
        setCurrentScreen(4);
        currentOrder.setEditable(false);
        orderFragment = CardPaymentFragment.newInstance(4, startSignatureCapture);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), orderFragment).commitAllowingStateLoss();
    }

    @Override
    public void showDebitPayment(boolean startSignatureCapture) {
        setCurrentScreen(6);
        currentOrder.setEditable(false);
        orderFragment = CardPaymentFragment.newInstance(6, startSignatureCapture);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), orderFragment).commitAllowingStateLoss();
    }

    @Override
    public void showGiftCardPayment(boolean startSignatureCapture) {
        setCurrentScreen(5);
        currentOrder.setEditable(false);
        orderFragment = CardPaymentFragment.newInstance(5, startSignatureCapture);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), orderFragment).commitAllowingStateLoss();
    }

    @Override
    public void showLoyaltyPayment(boolean startSignatureCapture) {
        setCurrentScreen(8);
        currentOrder.setEditable(false);
        orderFragment = CardPaymentFragment.newInstance(8, startSignatureCapture);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), orderFragment).commitAllowingStateLoss();
    }

    /**
     * The previous payment screen must be forgotten before currentScreen changes, because
     * clearActiveFragment reads the old value.
     */
    public void setCurrentScreen(int screen) {
        clearActiveFragment();
        currentScreen = screen;
    }

    @Override
    public void connectDevices(boolean firstConnect) {
        // Starts a full connection pass unless one is still running; firstConnect is passed on.
        if (activeDialog == null || activeDialog.isFinished()) {
            activeDialog = new PeripheralConnector(this, firstConnect);
        }
    }

    @Override
    public Order getSelectedOrder() {
        return returnedOrder;
    }

    @Override
    public Transaction getSelectedTransaction() {
        return pendingTransaction;
    }

    @Override
    public CartItem getSelectedItem() {
        return selectedLine;
    }

    @Override
    public Order getCurrentOrder() {
        return currentOrder;
    }

    @Override
    public void applySelectedPromotion() {
        // Prints the receipt of the selected promotion, or warns when none is selected; nothing
        // happens without the promotions screen.
        if (promotionFragment != null) {
            if (promotionFragment.getSelectedPromotion() != null) {
                promotionFragment.getSelectedPromotion().printReceipt(appContext);
            } else {
                Toast.makeText(appContext, "No promotion selected", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void applyPromotion() {
        // The right-hand Apply does what the promotions screen's own Apply does.
        if (promotionFragment != null && promotionFragment.getView() != null) {
            promotionFragment.getView().findViewById(R.id.applyPromo).performClick();
        }
    }

    @Override
    public void showPromotions() {
        // Promotions screen (101), with the matching right buttons and the middle pane covered.
        rightSideButtons.showPromotionLayout();
        setPaneVisible(1, true);
        currentScreen = 101;
        promotionFragment = PromotionFragment.newInstance();
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), promotionFragment).commitAllowingStateLoss();
    }

    @Override
    public void removePromotion() {
        currentOrder.setPromotion((Promotion) null);
        Toast.makeText(appContext, "Promotion removed", Toast.LENGTH_SHORT).show();
        clearScreen();
    }

    @Override
    public void applyAllPromotions() {
        // Prints each promotion's receipt in list order and stops at the first one whose
        // printReceipt returns false.
        if (promotionFragment != null) {
            Iterator<Promotion> iterator = promotionFragment.getPromotions().iterator();
            while (iterator.hasNext() && iterator.next().printReceipt(appContext)) {
            }
        }
    }

    @Override
    public void showCustomers() {
        // Customers screen (102); the new customer reference is dropped because this screen
        // replaces it.
        rightSideButtons.showCustomerLayout();
        setPaneVisible(1, true);
        currentScreen = 102;
        customerFragment = CustomerFragment.newInstance();
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), customerFragment).commitAllowingStateLoss();
        newCustomerFragment = null;
    }

    @Override
    public void showNewCustomer() {
        // The new customer screen (103) replaces the customers screen in the same holder, without
        // changing panes.
        currentScreen = 103;
        newCustomerFragment = NewCustomerFragment.newInstance();
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), newCustomerFragment).commitAllowingStateLoss();
        customerFragment = null;
    }

    /**
     * An empty order shows the saved standard orders to recall; an order with items is held under
     * a name instead.
     */
    @Override
    public void holdOrRecallOrder() {
        if (currentOrder.hasNoItems()) {
            final ArrayList<Order> savedOrders = AppConfig.getDataStore(appContext).getStandardOrders();
            if (savedOrders.isEmpty()) {
                Toast.makeText(appContext, R.string.No_held_orders, Toast.LENGTH_SHORT).show();
            } else {
                String[] items = new String[savedOrders.size()];
                for (int index = 0; index < savedOrders.size(); index++) {
                    Order heldOrder = savedOrders.get(index);
                    // Each row shows the note, formatted total and order datetime, separated by
                    // dashes.
                    items[index] = heldOrder.getNote() + "  -  " + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(heldOrder.getTotal()) + "  -  " + heldOrder.getOrderDatetime();
                }
                createDialogBuilder().setTitle(R.string.Held_Orders).setSingleChoiceItems(items, 0, null).setCancelable(true).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        // The first row is checked by default, so OK always recalls an order. The
                        // recalled order is deleted from the store by its timestamp, so it exists
                        // only in memory until it is saved again, and its recall id becomes -1.
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        currentOrder = savedOrders.get(position);
                        currentOrder.setListeners(orderListeners);
                        AppConfig.getDataStore(appContext).deleteOrderWithItems(currentOrder.getTimestamp());
                        currentOrder.setRecallId(-1L);
                    }
                }).show();
            }
        } else {
            showHoldOrderDialog();
        }
    }

    @Override
    public void showOptions() {
        // Options replace the middle pane with the left and right panes covered; the peripherals
        // reference is dropped because its screen is being replaced.
        peripheralFragment = null;
        setPaneVisible(0, true);
        setPaneVisible(2, true);
        fragmentManager.beginTransaction().replace(middleFragmentHolder.getId(), OptionsFragment2.newInstance()).commitAllowingStateLoss();
        orderListLayout.setVisibility(View.INVISIBLE);
        middleMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns from the middle pane menus to the order view
     */
    @Override
    public void showCashRegister() {
        // Leaves the middle-pane menus: device buttons refresh, the order list and menu return,
        // and the middle holder is emptied. A refund keeps its left and middle shades and only
        // uncovers the right pane; otherwise all shades are cleared.
        updateDeviceButtons();
        orderListLayout.setVisibility(View.VISIBLE);
        middleMenu.setVisibility(View.VISIBLE);
        middleFragmentHolder.removeAllViews();
        if (currentOrder.isRefund()) {
            setPaneVisible(2, false);
        } else {
            setPaneShades(false);
        }
    }

    @Override
    public void showPeripheralDevices() {
        // Peripherals screen in the middle pane; scans and status refreshes reach it while this
        // reference is set.
        peripheralFragment = PeripheralDevicesFragment.newInstance();
        fragmentManager.beginTransaction().replace(middleFragmentHolder.getId(), peripheralFragment).commitAllowingStateLoss();
    }

    @Override
    public void sync() {
        // An order with items is held, with type 4, once the clerk agrees; an empty order is just
        // reset. The sync menu then opens.
        if (!currentOrder.hasNoItems()) {
            createDialogBuilder().setTitle(R.string.Sync).setMessage(R.string.Syncing_Will_Clear_Current_Order).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CRActivity.this.holdCurrentOrder();
                    CRActivity.this.showSyncMenu();
                }
            }).setNegativeButton(R.string.Cancel, null).show();
        } else {
            resetCurrentOrder();
            showSyncMenu();
        }
    }

    @Override
    public void openGiftLoyalty() {
        // Gift and loyalty work needs an empty order, so an order with items is held after
        // confirmation; showGiftLoyalty puts EbtFragment in the middle pane.
        if (currentOrder.hasNoItems()) {
            showGiftLoyalty();
        } else {
            createDialogBuilder().setTitle(R.string.Gift_Loyalty).setMessage(R.string.This_feature_will_clear_current_order).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    holdCurrentOrder();
                    showGiftLoyalty();
                }
            }).setNegativeButton(R.string.Cancel, null).show();
        }
    }

    @Override
    public void openEbt() {
        // Needs a ready swiper that supports EBT. Otherwise a message explains the requirement,
        // with a Reconnect button only when a swiper address is saved.
        if (DeviceManager.getSwiperPeripheral() != null && DeviceManager.getSwiperPeripheral().supportsEbt() && DeviceManager.isSwiperReady()) {
            if (currentOrder.hasNoItems()) {
                showEbt();
            } else {
                createDialogBuilder().setTitle(R.string.EBT_Transactions).setMessage(R.string.This_feature_will_clear_current_order).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        holdCurrentOrder();
                        showEbt();
                    }
                }).setNegativeButton(R.string.Cancel, null).show();
            }
        } else {
            AlertDialog.Builder builder = createDialogBuilder().setMessage(R.string.EBT_requires_Pinpad_message).setCancelable(false).setPositiveButton(R.string.OK, null);
            String value = Session.getSetting(appContext, "SwiperAddress");
            if (!value.isEmpty()) {
                builder.setNeutralButton(R.string.Reconnect, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectDevices(false);
                    }
                });
            }
            builder.show();
        }
    }

    @Override
    public void showGiftCardActivation() {
        // Opens card screen 5 in mode 1 from the middle-pane menus, covering the middle and right
        // panes.
        showCashRegister();
        setPaneVisible(1, true);
        setPaneVisible(2, true);
        setCurrentScreen(5);
        currentOrder.setEditable(false);
        orderFragment = CardPaymentFragment.newInstance(5, 1);
        productListLayout.setVisibility(View.GONE);
        fragmentManager.beginTransaction().replace(leftFragmentHolder.getId(), orderFragment).commitAllowingStateLoss();
    }

    public void showEbt() {
        // Puts OptionsFragment in the middle pane.
        fragmentManager.beginTransaction().replace(middleFragmentHolder.getId(), new OptionsFragment()).commitAllowingStateLoss();
    }

    @Override
    public void showMaintenance() {
        fragmentManager.beginTransaction().replace(middleFragmentHolder.getId(), new MaintenanceFragment()).commitAllowingStateLoss();
    }

    @Override
    public void chooseProductLayout() {
        // Index 0 is grid, 1 is two columns and 2 is list; the saved choice is preselected, and
        // the product list reloads with the new choice.
        createDialogBuilder().setTitle(R.string.Product_Layout).setSingleChoiceItems(new String[]{getString(R.string.Grid), "2 columns", getString(R.string.List)}, Session.getIntSetting(appContext, "productLayout"), null).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Session.setSetting(appContext, "productLayout", ((AlertDialog) dialog).getListView().getCheckedItemPosition());
                productListLayout.reloadLayout();
            }
        }).show();
    }

    public void disconnectAll() {
        // Each shutdown step has its own try block, so a failure while stopping devices still lets
        // the disconnect run; the current user is cleared in both Session and AppConfig.
        try {
            DeviceManager.sendToPrimaryPeripheral("", "");
            DeviceManager.stopAll();
        } catch (Exception e) {
        }
        try {
            DeviceManager.disconnectAll();
        } catch (Exception e) {
        }
        Session.setSetting(appContext, "CurrentUser", "");
        AppConfig.clearCurrentUser(appContext);
    }

    @Override
    public void closeReports() {
        mainLayout.setVisibility(View.VISIBLE);
        reportsHolder.removeAllViews();
    }

    private void showReports() {
        // Reports slide in from the top on Lollipop and later; the main layout is hidden one
        // second later, after the transition has had time to cover it.
        ReportsFragment fragment = new ReportsFragment();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            fragment.setEnterTransition(new Slide(Gravity.TOP));
        }
        fragmentManager.beginTransaction().add(reportsHolder.getId(), fragment, "reports").commitAllowingStateLoss();
        AppConfig.handler.postDelayed(new Runnable() {
            public void run() {
                mainLayout.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    private void closeShift() {
        // An opening balance above -1 means one was recorded, so the drawer must be counted;
        // otherwise the shift closes with a balance of 0.
        if (AppConfig.getDataStore(appContext).getOpeningBalance() > -1L) {
            showClosingBalanceDialog();
        } else {
            closeShiftWithBalance(0L);
        }
    }

    /**
     * Submits cash drawer amount to server
     *
     * @param username             of current user
     * @param amount               to be submitted
     * @param entryAmountCheckFlag flag sent with the amount
     * @param deviceTimestamp      to be included with transaction
     */
    private boolean postDrawerAmount(String username, String amount, String entryAmountCheckFlag, String deviceTimestamp) {
        // The identification values come from Session, the username is URL-encoded, and the amount
        // and timestamp go in as given.
        String urlParameters = "MerchantId=" + Session.getSetting(appContext, "MerchantId") + "&TerminalId=" + Session.getSetting(appContext, "TerminalId") + "&Identification=" + Session.getSetting(appContext, "Identification") + "&Username=" + Uri.encode(username) + "&Amount=" + amount + "&CRTimestamp=" + deviceTimestamp + "&Flag=" + entryAmountCheckFlag;
        String url = "https://" + Session.getHostName(appContext) + "/cashregister/CRWS/CR.asmx/DrawerAmount2?" + urlParameters;
        String hostResponse = PosUtils.postFormDefaultTimeout(appContext, url);
        try {
            // Escaped angle brackets in the reply are restored and CRLFs removed, then only the
            // text inside CRWSResponse is kept, and success means it contains ResponseCode=0. A
            // reply without those tags, or a null reply, throws inside the try and yields false.
            hostResponse = hostResponse.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("\r\n", "");
            int index1 = hostResponse.indexOf("<CRWSResponse>");
            int index2 = hostResponse.indexOf("</CRWSResponse>");
            hostResponse = hostResponse.substring(index1 + "<CRWSResponse>".length(), index2);
            PosUtils.logDebug((Object) this, "hostResponse=" + hostResponse);
            if (hostResponse.contains("ResponseCode=0")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showZReportDialog() {
        // Print Z-Report prints the lines and reopens this dialog, so they can be printed any
        // number of times; OK logs out and skips the pending transaction check.
        createDialogBuilder().setMessage(R.string.Shift_Closed_Successfully).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logoutAndExit(true);
            }
        }).setNegativeButton("Print Z-Report", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PosUtils.printKitchenLines(appContext, zReportLines);
                showZReportDialog();
            }
        }).setCancelable(false).show();
    }

    /**
     * Must pair with registerReceivers; onDestroy calls it.
     */
    public void unregisterReceivers() {
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(disconnectReceiver);
    }

    /**
     * The state receiver hears adapter state changes and reports them to this activity;
     * disconnectReceiver hears ACL disconnects.
     */
    public void registerReceivers() {
        bluetoothReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
        bluetoothReceiver.setPrimaryListener(this);
        IntentFilter disconnectFilter = new IntentFilter();
        disconnectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(disconnectReceiver, disconnectFilter);
    }

    private void setPaneShades(boolean visible) {
        // Shows or hides all three shades together, where setPaneVisible changes only one.
        if (visible) {
            leftPaneShade.setVisibility(View.VISIBLE);
            middlePaneShade.setVisibility(View.VISIBLE);
            rightPaneShade.setVisibility(View.VISIBLE);
        } else {
            leftPaneShade.setVisibility(View.GONE);
            middlePaneShade.setVisibility(View.GONE);
            rightPaneShade.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a new empty order and drops the cached shift orders
     */
    private void resetCurrentOrder() {
        currentOrder = new Order(appContext, orderListeners);
        heldOrders = null;
    }

    private void holdCurrentOrder() {
        // Holding saves the order with type 4 and starts a new empty order, with no name or
        // prompt.
        currentOrder.setType(4);
        AppConfig.getDataStore(appContext).saveOrder(currentOrder);
        resetCurrentOrder();
    }

    private void showGiftLoyalty() {
        fragmentManager.beginTransaction().replace(middleFragmentHolder.getId(), new EbtFragment()).commitAllowingStateLoss();
    }

    private void showSyncMenu() {
        // The chosen label is matched against the same strings, so the branches do not depend on
        // list positions.
        final String[] options = new String[]{getString(R.string.SyncAll), getString(R.string.SyncDeviceSettings), getString(R.string.SyncCategories), getString(R.string.SyncProducts), getString(R.string.SyncCustomerDatabase), getString(R.string.SyncPromotions), getString(R.string.SyncUserPermissions)};
        createDialogBuilder().setTitle(R.string.Sync).setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String option = options[which];
                if (option.equals(getString(R.string.SyncAll))) {
                    syncAll();
                } else if (option.equals(getString(R.string.SyncProducts))) {
                    syncProducts();
                } else if (option.equals(getString(R.string.SyncCategories))) {
                    syncCategories();
                } else if (option.equals(getString(R.string.SyncDeviceSettings))) {
                    syncDeviceSettings();
                } else if (option.equals(getString(R.string.SyncCustomerDatabase))) {
                    syncCustomers();
                } else if (option.equals(getString(R.string.SyncPromotions))) {
                    syncPromotions();
                } else if (option.equals(getString(R.string.SyncUserPermissions))) {
                    syncUserPermissions();
                }
            }
        }).show();
    }

    private void syncAll() {
        // Resets the cancel flag and error text, then runs six steps on one thread in a fixed
        // order: device settings, categories, products, customers, promotions and permissions.
        syncCancelled = false;
        final LoadingDialog loading = createLoadingDialog();
        loading.setButton(getString(R.string.Cancel), new View.OnClickListener() {
            public void onClick(View arg0) {
                syncCancelled = true;
                loading.setButton("Canceling...", null);
            }
        });
        loading.show();
        syncErrors = "";
        new Thread() {

            public void run() {
                // once cancelled, every remaining step is reported as failed
                if (syncCancelled || RegisterUtils.syncDeviceSettings(appContext, loading) != 0) {//0 == no errors
                    syncErrors += getString(R.string.Syncing_Device_Settings_Failed) + "\n";
                }
                // Because of the ||, once the sync is cancelled the remaining sync calls are not
                // made at all.
                if (syncCancelled || !RegisterUtils.syncCategories(appContext, false, loading)) {
                    syncErrors += getString(R.string.Syncing_Categories_Failed) + "\n";
                }
                if (syncCancelled || !RegisterUtils.syncProducts(appContext, loading)) {
                    syncErrors += getString(R.string.Syncing_Products_Failed) + "\n";
                }
                if (syncCancelled || !RegisterUtils.syncCustomers(appContext, loading)) {
                    syncErrors += getString(R.string.Syncing_Customer_Database_Failed) + "\n";
                }
                if (syncCancelled || !RegisterUtils.syncPromotions(appContext, loading)) {
                    syncErrors += getString(R.string.Syncing_Promotions_Failed) + "\n";
                }
                if (syncCancelled || RegisterUtils.syncUserPermissions(appContext, loading) != 0) {
                    syncErrors += getString(R.string.Syncing_User_Permissions_Failed) + "\n";
                }
                final String summary = getString(R.string.Sync_Completed) + " " + (syncErrors.isEmpty() ? "" : getString(R.string.With_Errors));
                // Afterwards the product list reloads and the swipe fee is recalculated even when
                // steps failed; the dialog lists the failures or simply reports completion.
                AppConfig.handler.post(new Runnable() {

                    public void run() {
                        productListLayout.reloadLayout();
                        currentOrder.recalculateSwipeFee();
                        loading.dismiss();
                        if (!syncErrors.isEmpty()) {
                            createDialogBuilder().setTitle(summary).setMessage(syncErrors).setCancelable(false).setPositiveButton(R.string.OK, null).show();
                        } else {
                            createDialogBuilder().setTitle(R.string.Sync).setMessage(summary).setCancelable(false).setPositiveButton(R.string.OK, null).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Each single sync follows one pattern: a loading dialog, the work on a new thread, and the
     * result posted back. Device settings succeed on 0 and then recalculate the swipe fee.
     */
    private void syncDeviceSettings() {
        final LoadingDialog loading = createLoadingDialog();
        loading.show();
        new Thread() {

            public void run() {
                if (RegisterUtils.syncDeviceSettings(appContext, loading) == 0) {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Sync_Completed).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                            currentOrder.recalculateSwipeFee();
                        }
                    });
                } else {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Syncing_Device_Settings_Failed).setPositiveButton(R.string.OK, null).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * A product sync reloads the product list on success.
     */
    private void syncProducts() {
        final LoadingDialog loading = createLoadingDialog();
        loading.show();
        new Thread() {

            public void run() {
                if (RegisterUtils.syncProducts(appContext, loading)) {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Sync_Completed).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                            productListLayout.reloadLayout();
                        }
                    });
                } else {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Syncing_Products_Failed).setPositiveButton(R.string.OK, null).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Categories pass true here, whereas syncAll passes false.
     */
    private void syncCategories() {
        final LoadingDialog loading = createLoadingDialog();
        loading.show();
        new Thread() {

            public void run() {
                if (RegisterUtils.syncCategories(appContext, true, loading)) {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Sync_Completed).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                            productListLayout.reloadLayout();
                        }
                    });
                } else {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Syncing_Categories_Failed).setPositiveButton(R.string.OK, null).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Customer sync only reports its result.
     */
    private void syncCustomers() {
        final LoadingDialog loading = createLoadingDialog();
        loading.show();
        new Thread() {

            public void run() {
                if (RegisterUtils.syncCustomers(appContext, loading)) {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Sync_Completed).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                        }
                    });
                } else {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Syncing_Customer_Database_Failed).setPositiveButton(R.string.OK, null).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Promotion sync only reports its result.
     */
    private void syncPromotions() {
        final LoadingDialog loading = createLoadingDialog();
        loading.show();
        new Thread() {

            public void run() {
                if (RegisterUtils.syncPromotions(appContext, loading)) {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Sync_Completed).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                        }
                    });
                } else {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Syncing_Promotions_Failed).setPositiveButton(R.string.OK, null).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * User permission sync succeeds on 0, like device settings.
     */
    private void syncUserPermissions() {
        final LoadingDialog loading = createLoadingDialog();
        loading.show();
        new Thread() {

            public void run() {
                if (RegisterUtils.syncUserPermissions(appContext, loading) == 0) {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Sync_Completed).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                        }
                    });
                } else {
                    AppConfig.handler.post(new Runnable() {

                        public void run() {
                            loading.dismiss();
                            createDialogBuilder().setMessage(R.string.Syncing_User_Permissions_Failed).setPositiveButton(R.string.OK, null).show();
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Closing a shift first sends a stored pending transaction; that task calls back here with
     * pendingHandled true. Then the clerk's orders load, and the first abandoned one stops the
     * close with a choice: open the logs, passing that order's index, or close anyway.
     */
    private void startCloseShift(boolean pendingHandled) {
        if (Session.loadPendingTransaction(appContext) != null && !pendingHandled) {//send the pending transaction first
            new ProcessTransactionTask(true).execute();
        } else {
            new LoadOrdersTask(new OrderLoadCallback() {

                @Override
                public void onOrdersLoaded(ArrayList<Order> orders) {
                    for (int position = 0; position < orders.size(); position++) {
                        if (orders.get(position).isAbandoned()) {
                            final int abandonedPosition = position;
                            createDialogBuilder().setTitle(R.string.Close_Shift).setMessage(R.string.There_are_abandoned_orders).setPositiveButton(R.string.Review, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showOrderLogs(abandonedPosition);
                                }
                            }).setNegativeButton(R.string.Close_Shift, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeShift();
                                }
                            }).show();
                            return;
                        }
                    }
                    // Without abandoned orders, the close is posted to the handler and goes ahead.
                    AppConfig.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeShift();
                        }
                    });
                }

                @Override
                public void onTransactionsLoaded(ArrayList<Transaction> transactions) {
                }
            }, false).execute();
        }
    }

    /**
     * Logging out first sends a stored pending transaction when online; the task then calls back
     * with pendingHandled true. After that, devices disconnect, the user is cleared, the login
     * screen starts and this activity finishes.
     */
    private void logoutAndExit(boolean pendingHandled) {
        if (Session.loadPendingTransaction(appContext) != null && !pendingHandled && PosUtils.isNetworkConnected(appContext)) {
            new ProcessTransactionTask(false).execute();
        } else {
            disconnectAll();
            startActivity(new Intent(this, UserLoginActivity.class));
            finish();
        }
    }

    private void showHoldOrderDialog() {
        // Text mode, prefilled with the order's current note.
        View layout = LayoutInflater.from(appContext).inflate(R.layout.input_dialog_view, null);
        final CurrencyEditText input = (CurrencyEditText) layout.findViewById(R.id.editText);
        input.setTextInput();
        input.setText(currentOrder.getNote());
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(R.string.Save_order_as);
        InputFilter filter = new InputFilter() {

            // Rejects the whole inserted text, by returning an empty string, when any character is
            // not a letter, digit, underscore or hyphen; null accepts the text unchanged. For
            // example, typing A-1 is kept, but pasting A 1 is dropped.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {//allow letters, numbers, underscores and hyphens
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals("_") && !Character.toString(source.charAt(i)).equals("-")) {
                        return "";
                    }
                }
                return null;
            }
        };
        input.setFilters(new InputFilter[]{filter});
        createDialogBuilder().setTitle(R.string.HoldOrder).setView(layout).setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank name reopens the dialog. Otherwise the order is saved with type 2 under
                // the name; a -1 from saveOrder restores type 0 and an empty note and reopens the
                // dialog, and success starts a new order.
                if (input.getText().toString().trim().isEmpty()) {//empty
                    Toast.makeText(appContext, R.string.Invalid_Name, Toast.LENGTH_LONG).show();
                    showHoldOrderDialog();
                } else {
                    PosUtils.hideKeyboard(appContext, (View) input);
                    currentOrder.setType(2);
                    currentOrder.setNote(input.getText().toString());
                    if (AppConfig.getDataStore(appContext).saveOrder(currentOrder) == -1L) {//duplicate
                        Toast.makeText(appContext, R.string.HeldOrderDuplicateNameError, Toast.LENGTH_LONG).show();
                        currentOrder.setType(0);
                        currentOrder.setNote("");
                        showHoldOrderDialog();
                    } else {
                        Toast.makeText(appContext, R.string.Order_saved, Toast.LENGTH_LONG).show();
                        resetCurrentOrder();
                    }
                }
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PosUtils.hideKeyboard(appContext, (View) input);
            }
        }).setCancelable(false).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate; PayPoint hardware whose device name
        // contains paypoint runs in reverse landscape.
        if (DeviceModel.isPayPointTerminal() && AppConfig.deviceName.toLowerCase().contains("paypoint")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_cr);
        appContext = getApplicationContext();
        if (AppConfig.isDedicatedDevice(appContext)) {
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(appContext, R.color.black));
        }
        // Session.testMode and Session.forceOffline are set from these two settings, each true
        // when its setting is 0.
        Session.testMode = Session.getIntSetting(this, "pinKeyInjectionEnabled") == 0;
        Session.forceOffline = Session.getIntSetting(this, "sredKeyInjectionEnabled") == 0;
        leftFragmentHolder = (FrameLayout) findViewById(R.id.leftFragmentHolder);
        middleFragmentHolder = (FrameLayout) findViewById(R.id.middleFragmentHolder);
        leftPaneShade = findViewById(R.id.left_pane_shade);
        middlePaneShade = findViewById(R.id.middle_pane_shade);
        rightPaneShade = findViewById(R.id.right_pane_shade);
        reportsHolder = (FrameLayout) findViewById(R.id.reportsHolder);
        mainLayout = findViewById(R.id.mainLayout);
        middleMenu = findViewById(R.id.middleMenu);
        optionsButton = findViewById(R.id.optionsButton);
        optionsButton.setOnClickListener(this);
        reconnectButton = findViewById(R.id.button_reconnect);
        reconnectButton.setOnClickListener(this);
        scannerButton = findViewById(R.id.button_scanner);
        scannerButton.setOnClickListener(this);
        // The scanner button starts hidden except on PayPoint terminals; updateDeviceButtons later
        // sets its visibility from the scanner state.
        if (!DeviceModel.isPayPointTerminal()) {
            scannerButton.setVisibility(View.GONE);
        }
        cashDrawerButton = findViewById(R.id.button_CashDrawer);
        cashDrawerButton.setOnClickListener(this);
        cameraButton = findViewById(R.id.button_Camera);
        cameraButton.setOnClickListener(this);
        cameraButton.setVisibility(View.GONE);
        logsButton = findViewById(R.id.button_logs);
        logsButton.setOnClickListener(this);
        exitButton = findViewById(R.id.button_exit);
        exitButton.setOnClickListener(this);
        reportsButton = findViewById(R.id.button_reports);
        reportsButton.setOnClickListener(this);
        productListLayout = (ProductListLayout) findViewById(R.id.productListLayout);
        productListLayout.setFragmentListener(this);
        rightSideButtons = (RightSideButtonsLayout) findViewById(R.id.right_side_buttons);
        rightSideButtons.setFragmentListener(this);
        orderListLayout = (OrderListLayout) findViewById(R.id.orderListLayout);
        orderListLayout.setFragmentListener(this);
        fragmentManager = getSupportFragmentManager();
        // The listener list must exist before resetCurrentOrder, which hands it to the new order.
        orderListeners = new ArrayList<>();
        orderListeners.add(orderListLayout);
        orderListeners.add(productListLayout);
        orderListeners.add(rightSideButtons);
        resetCurrentOrder();
        serverHost = Session.getHostName(appContext);
        // Receivers are registered before the first connection pass starts.
        registerReceivers();
        connectDevices(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 701, Session.demoMode is set, then bit 2 of the result code chooses between
        // reconnecting and only re-registering this activity as the peripheral listener. Results
        // 1024 and 4096 reconnect all peripherals. Any other result except 2048 shows an update
        // message on the swiper when Session.tipEnabled, signatureEnabled, nfcEnabled and debugLog
        // are all true, and a not-configured error otherwise.
        if (requestCode == 701) {
            Session.demoMode = true;
            PeripheralDevice device = DeviceManager.getSwiperPeripheral();
            if ((resultCode & 2) != 0) {
                connectDevices(false);
            } else {
                DeviceManager.setPeripheralListener((PeripheralListener) this);
            }
            if (resultCode == 1024 || resultCode == 4096) {
                DeviceManager.disconnectAll();
                DeviceManager.connectAllPeripherals(appContext, this, false);
            } else if (resultCode != 2048) {
                if (Session.tipEnabled && Session.signatureEnabled && Session.nfcEnabled && Session.debugLog) {
                    if (device != null) {
                        device.setAddress(getResources().getString(R.string.Update_Successful));
                    }
                } else {
                    Session.demoMode = false;
                    if (device != null) {
                        device.setAddress(getString(R.string.Peripheral_Device_Not_Configured));
                        // A device that can be reconfigured offers Retry, which checks for
                        // peripheral updates again; otherwise a plain error appears.
                        if (device.canReconfigure()) {
                            createDialogBuilder().setTitle(R.string.Error).setMessage(R.string.Peripheral_Device_Not_Configured).setCancelable(false).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DeviceManager.checkPeripheralUpdates((Activity) CRActivity.this);
                                }
                            }).setNegativeButton(R.string.Cancel, null).show();
                            return;
                        }
                    }
                    createDialogBuilder().setTitle(R.string.Error).setMessage(R.string.Peripheral_Device_Not_Configured).setCancelable(false).setPositiveButton(R.string.OK, null).show();
                }
            }
        } else if (requestCode == 1) {//signature captured continue
            // Request 1 is the signature screen; the stored transaction continues through
            // addPayment whatever the result code.
            addPayment(pendingSignatureOrder);
        } else if (requestCode == 2 && resultCode == android.app.Activity.RESULT_OK) {
            // Request 2 finishes this activity only on RESULT_OK.
            finish();
        }
    }

    /**
     * Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        if (view.equals(optionsButton)) {
            showOptions();
        } else if (view.equals(reconnectButton)) {
            connectDevices(false);
        } else if (view.equals(scannerButton)) {
            // Toggles scanning: an inactive button activates the scanner with the search box, and
            // an active one deactivates it.
            if (DeviceManager.getScannerPeripheral() != null) {
                if (!view.isActivated()) {
                    setBusyFlags(true, true);
                } else {
                    setBusyFlags(false, true);
                }
            }
        } else if (view.equals(cashDrawerButton)) {
            openCashDrawer();
        } else if (view.equals(exitButton)) {
            // Exit offers to close the shift or just log out.
            createDialogBuilder().setTitle(R.string.Exit_App).setMessage(R.string.Close_Shift_Question).setPositiveButton(R.string.Close_Shift, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startCloseShift(false);
                }
            }).setNegativeButton(R.string.Just_Exit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logoutAndExit(false);
                }
            }).show();
        } else if (view.equals(logsButton)) {
            // Logs are refused while a previous order is being refunded.
            if (currentOrder.isRefund()) {
                Toast.makeText(appContext, "Logs disabled while refunding previous order", Toast.LENGTH_LONG).show();
            } else {
                showOrderLogs(0);
            }
        } else if (view.equals(reportsButton)) {
            showReports();
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered and the data store closed after the superclass teardown.
        super.onDestroy();
        unregisterReceivers();
        AppConfig.getDataStore(appContext).close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage permission: if refused, it is asked for again, first through an explaining
        // dialog when Android says a rationale should be shown. Once granted, location is
        // requested next when GPS is required on Android M and later. Otherwise the pending flag
        // clears, and control continues into the else branch below, which may start the GPS
        // locator.
        if (requestCode == 1002) {//asked for external storage permission
            if (!PosUtils.hasStoragePermission(this)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    createDialogBuilder().setTitle(getString(R.string.Security_Alert)).setCancelable(false).setMessage("To ensure proper security protocols, this application requires access to files on your device.").setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                        }
                    }).show();
                    return;
                }
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                return;
            }
            if (Session.isSettingOne(appContext, "Gps") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PosUtils.hasLocationPermission(this)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                return;
            }
            permissionRequested = false;
        }
        // Location permission: a refusal asks again, with the rationale dialog when appropriate; a
        // grant clears the pending flag and starts the GPS locator once.
        if (requestCode == 1001) {//asked for fine location permission
            if (!PosUtils.hasLocationPermission(this)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    createDialogBuilder().setTitle(getString(R.string.GPS)).setCancelable(false).setMessage("Location is a required feature based on this register's administrative settings.").setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                        }
                    }).show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                }
            } else {
                permissionRequested = false;
                if (Session.deviceInfo == null) {
                    Session.deviceInfo = new GpsLocator(appContext);
                }
            }
        } else {
            permissionRequested = false;
            if (Session.isSettingOne(appContext, "Gps") && PosUtils.hasLocationPermission(this) && Session.deviceInfo == null) {
                Session.deviceInfo = new GpsLocator(appContext);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for storage first and, once it is held, for location when GPS is required; with
        // permissions already granted, the GPS locator is created once. Each request sets the flag
        // that stops repeats until the result arrives.
        if (!permissionRequested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PosUtils.hasStoragePermission(this)) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            } else if (Session.isSettingOne(appContext, "Gps")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PosUtils.hasLocationPermission(this)) {
                    permissionRequested = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                } else if (Session.deviceInfo == null) {
                    Session.deviceInfo = new GpsLocator(appContext);
                }
            }
        }
    }

    /**
     * Background task that sends payment data to the server. The Transaction constructor sends
     * that transaction after settling any stored pending one. The String constructor only retries
     * the pending one and then shows the message. The boolean constructor only retries it and then
     * continues closing the shift or logging out.
     */
    private class ProcessTransactionTask extends AsyncTask<Void, Void, Void> {

        /**
         * Pending transaction that retryPending loads from Session and keeps between calls, so a
         * recursive retry does not rebuild it.
         */
        private Transaction pendingOrder;
        /**
         * Set when the server answers ResponseCode=99; finishTransaction then shows the session
         * expired dialog.
         */
        private boolean response99;
        private LoadingDialog progressDialog;
        /**
         * Transaction sent by this task, or null in the retry-only modes.
         */
        private Transaction order;
        /**
         * Text for the result dialog and the pinpad.
         */
        private String message;
        /**
         * Chooses what a retry-only run with no message does next: continue the shift close when
         * true, log out when false.
         */
        private boolean closeShiftAfter;

        public ProcessTransactionTask(Transaction order) {
            this.progressDialog = new LoadingDialog(CRActivity.this);
            this.order = order;
        }

        public ProcessTransactionTask(String message) {
            this.progressDialog = new LoadingDialog(CRActivity.this);
            this.message = message;
        }

        public ProcessTransactionTask(boolean closeShift) {
            this.closeShiftAfter = closeShift;
            this.progressDialog = new LoadingDialog(CRActivity.this);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before sending: the pinpad shows Processing and the progress
            // dialog appears.
            sendToDevice(getString(R.string.Processing));
            progressDialog.setMessage(getString(R.string.Processing_transaction));
            progressDialog.show();
        }

        /**
         * Builds the request URL. The transaction XML is URL-encoded as UTF-8, or used raw if that
         * encoding is unsupported. Cash advances go to ProcessCashAdvance without a Flag
         * parameter; everything else goes to ProcessTransaction with Flag=0.
         */
        private String buildRequestUrl(Transaction transaction) {
            String transactionData;
            try {
                transactionData = URLEncoder.encode(transaction.buildXml(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                transactionData = transaction.buildXml();
            }
            String urlParameters = "MerchantId=" + transaction.getApplicationLabel() + "&TerminalId=" + transaction.getTerminalId() + "&Identification=" + Session.getSetting(appContext, "Identification") + "&TransactionData=" + transactionData + (transaction.isCashAdvance() ? "" : ("&Flag=" + "0"));
            String serviceUrl = transaction.isCashAdvance() ? "/cashregister/CRWS/CR.asmx/ProcessCashAdvance?" : "/cashregister/CRWS/CR.asmx/ProcessTransaction?";
            return "https://" + serverHost + serviceUrl + urlParameters;
        }

        /**
         * Sends the transaction through comsgate.asp with its XML unencoded in the query, after a
         * new timestamp, a cleared message and an incremented sequence number. An empty reply
         * becomes a synthetic FE4 No Response From Server reply, the CRWSResponse body is
         * extracted when both tags are present, and only the text after XML= is kept. A failed
         * post leaves the reply empty.
         */
        private void sendComsgate() {
            order.setPOSD(PosUtils.getTimestamp());
            order.setResponseMessage("");
            order.incrementSequenceNumber();
            String transactionData = "TransactionData=" + order.buildXml();
            String sendTransResponse = "";
            String url = "https://" + serverHost + "/comsgate.asp?" + transactionData;
            try {
                sendTransResponse = PosUtils.postFormDefaultTimeout(appContext, url);
                if (sendTransResponse.equals("")) {
                    sendTransResponse = "<AC>FE4</AC>" + "<AD>No Response From Server</AD>" + "<AF></AF>";
                }
                try {
                    sendTransResponse = sendTransResponse.replaceAll("&lt;", "<");
                    sendTransResponse = sendTransResponse.replaceAll("&gt;", ">");
                    sendTransResponse = sendTransResponse.replaceAll("\r\n", "");
                    int start = sendTransResponse.indexOf("<CRWSResponse>");
                    int end = sendTransResponse.indexOf("</CRWSResponse>");
                    if (start > -1 && end > -1) {
                        sendTransResponse = sendTransResponse.substring(start + "<CRWSResponse>".length(), end);
                    }
                } catch (Exception e) {
                    Log.d("CRActivity", sendTransResponse);
                    e.printStackTrace();
                    sendTransResponse = "<AC>FE4</AC>" + "<AD>No Response From Server</AD>" + "<AF></AF>";
                }
                if (sendTransResponse.indexOf("XML=") > -1) {
                    sendTransResponse = sendTransResponse.substring(sendTransResponse.indexOf("XML=") + "XML=".length());
                }
            } catch (Exception e) {
                Session.logUser(appContext, e.toString());
                e.printStackTrace();
            }
            handleResponse(sendTransResponse, true);
        }

        /**
         * The comsgate flag selects between the two reply formats. For comsgate, an FE2 reply
         * resends with a corrected id. Otherwise the reply is parsed unless the card was
         * EMV-declined, the message is taken from the transaction, the offline flag is cleared on
         * devices that are not dedicated or for online-only transactions, and the stored sequence
         * number rises by one.
         */
        private void handleResponse(String transResponse, boolean comsgate) {
            if (comsgate) {
                if (!transResponse.equals("")) {
                    if (PosUtils.substringBetween(transResponse, "<AC>", "</AC>").equals("FE2")) {//sequence number error
                        String sequenceNumber = PosUtils.substringBetween(transResponse, "<AF>", "</AF>");
                        Session.setSetting(appContext, "SequenceNumber", sequenceNumber);
                        String previousID = order.getTransactionId();
                        // The last three characters of the id are replaced by the server's
                        // sequence number padded to three digits; for example, ABCDE007 with
                        // sequence 42 becomes ABCDE042.
                        String uniqueID = previousID.substring(0, previousID.length() - 3) + PosUtils.leftPad(3, '0', sequenceNumber);
                        order.setTransactionId(uniqueID);
                        sendComsgate();
                        return;
                    }
                    if (!order.isEmvDeclined()) {
                        order.parseResponse(appContext, transResponse);
                    }
                    if (order.isGiftCard() && order.isApproved()) {
                        message = order.getResponseMessage();
                    }
                }
                // Gift cards take their message above only when approved; every other case takes
                // it here, even after an empty reply.
                if (!order.isGiftCard() || !order.isApproved()) {
                    message = order.getResponseMessage();
                }
                if ((!AppConfig.isDedicatedDevice(appContext) || order.isOnlineOnly()) && !order.isEmvDeclined()) {
                    order.setOffline(false);
                }
                Session.setSetting(appContext, "SequenceNumber", "" + (Session.getIntSetting(appContext, "SequenceNumber") + 1));
            } else {
                // For the web service format, a non-empty reply is parsed; an empty one becomes
                // No_Response with FE4.
                if (transResponse != null && !transResponse.isEmpty()) {
                    String AC = PosUtils.substringBetween(transResponse, "<AC>", "</AC>");
                    String invoiceNumber = PosUtils.substringBetween(transResponse, "<InvoiceNumber>", "</InvoiceNumber>");
                    // Only the first transaction that returns an invoice number sets it on the
                    // order, tested by the order's invoice number still being empty. Balance
                    // inquiries and cash advances never set it. The order is saved right away.
                    if (!order.isCashAdvance() && !order.isBalanceInquiry() && currentOrder != null && currentOrder.getInvoiceNumber().isEmpty()) {//only for first transaction on order
                        currentOrder.setInvoiceNumber(invoiceNumber);
                        AppConfig.getDataStore(appContext).saveOrder(currentOrder);
                    }
                    // On FE2, the invoice number and corrected id are set, CTLS takes the current
                    // order's timestamp, and the stored pending transaction is cleared.
                    // sendTransaction then runs again, which stores it anew if reversible and
                    // increments the sequence number once more.
                    if (AC.equals("FE2")) {//sequence number error
                        String sequenceNumber = PosUtils.substringBetween(transResponse, "<AF>", "</AF>");
                        Session.setSetting(CRActivity.this, "SequenceNumber", sequenceNumber);
                        String previousID = order.getTransactionId();
                        String uniqueID = previousID.substring(0, previousID.length() - 3) + PosUtils.leftPad(3, '0', sequenceNumber);
                        order.setInvoiceNumber(invoiceNumber);
                        order.setTransactionId(uniqueID);
                        order.setCTLS(currentOrder.getTimestamp());
                        Session.clearPendingTransaction(appContext);
                        sendTransaction();
                        return;
                    }
                    order.parseResponse(appContext, transResponse);
                    message = order.getResponseMessage();
                    // For response code 010, the message gains a space, For, a space, the currency
                    // symbol and the formatted approved amount; an empty message then falls back
                    // to the AY element's text.
                    message = message + ("010".equalsIgnoreCase(order.getResponseCode()) ? getString(R.string.space) + getString(R.string.For) + getString(R.string.space) + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(order.getApprovedAmount()) : "");
                    if (message.equals("")) {
                        message = PosUtils.substringBetween(transResponse, "<AY>", "</AY>");
                    }
                    // Approval or duplicate codes add the approval code after a colon. With a
                    // valid response flag, AVS and CVV descriptions are added on new lines when
                    // those fields are not the zero char.
                    if (order.getResponseCode().equals("000") || order.getResponseCode().equals("094")) {//approved or duplicate
                        message += ": " + order.getAprvCode();
                    }
                    if (order.hasValidResponseFlag() && order.getAvsResponse() != '\0') {
                        message += "\n" + getString(R.string.AVS_Response_Colon) + " " + order.getAvsDescription(appContext);
                    }
                    if (order.hasValidResponseFlag() && order.getCardEntryType() != '\0') {
                        message += "\n" + getString(R.string.CVV_Response_Colon) + " " + order.getCvvResponseDescription(appContext);
                    }
                    // Each parsed reply moves the stored sequence number up by one.
                    Session.setSetting(CRActivity.this, "SequenceNumber", "" + (Session.getIntSetting(CRActivity.this, "SequenceNumber") + 1));
                } else {
                    message = getString(R.string.No_Response);
                    order.setResponseCode("FE4");
                    order.setResponseMessage("No Response From Server");
                }
                if (message.equals("")) {
                    message = getString(R.string.No_Response);
                }
                // An empty message becomes No_Response, and a reply containing DOESNOT_EXIST is
                // replaced with the merchant account message.
                if (message.contains("DOESNOT_EXIST")) {
                    message = getString(R.string.This_card_cannot_be_used_with_this_merchant_account);
                }
                // An approved gift card replaces the message with its extra data, one key: value
                // line per entry; keys with empty values are added bare, without a newline. The
                // message stays as it was if the extra data yields no entries.
                if (order.isGiftCard() && order.isApproved()) {
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> entry : PosUtils.parseQueryString(order.getExtraData()).entrySet()) {
                        if (!entry.getValue().equals("")) {
                            builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                            continue;
                        }
                        builder.append(entry.getKey());
                    }
                    if (builder.length() > 0) {
                        message = builder.toString();
                    }
                }
                // An approved cash advance adds the amount due to the customer.
                if (order.isCashAdvance() && order.isApproved()) {
                    message = message + "\n" + getString(R.string.Amount_due_to_customer_colon) + " " + AppConfig.getCurrencySymbol(appContext) + PosUtils.formatAmount(order.getAmount());
                }
                // When no retry is needed, the transaction is marked complete and saved unless
                // EMV-declined. Stored pending data is cleared for anything but a wallet transfer;
                // for a wallet transfer, retryPending(true) sends the stored transaction, which is
                // cleared only if that call returns true. A transaction that still needs a retry
                // is stored as pending when approved or offline approved.
                if (!order.needsRetry()) {
                    order.markComplete();
                    if (!order.isEmvDeclined()) {
                        AppConfig.getDataStore(appContext).saveTransaction(order);
                    }
                    if (!order.isWalletTransfer()) {
                        Session.clearPendingTransaction(appContext);
                    } else if (retryPending(true)) {
                        Session.clearPendingTransaction(appContext);
                        pendingOrder = null;
                    }
                } else if (order.isApproved() || order.isOfflineApproved()) {
                    Session.savePendingTransaction(appContext, order);
                }
            }
        }

        /**
         * Sends the stored pending transaction, if any.
         *
         * @return false if the pending transaction still could not be completed
         */
        private boolean retryPending(boolean cachable) {
            // Stays true when nothing is pending.
            boolean result = true;
            boolean alreadyLoaded;
            if (pendingOrder == null) {
                pendingOrder = Session.loadPendingTransaction(appContext);
                alreadyLoaded = false;
            } else {
                alreadyLoaded = true;
            }
            if (pendingOrder != null) {
                // storedForEmv marks an unsent EMV chip transaction on a dedicated device. In the
                // non-cachable call from runTransaction it is discarded without sending, and the
                // result stays true.
                boolean storedForEmv = AppConfig.isDedicatedDevice(appContext) && !pendingOrder.isSent() && pendingOrder.isEmv() && pendingOrder.isChip();
                if (!cachable && storedForEmv) {
                    Session.clearPendingTransaction(appContext);
                    pendingOrder = null;
                } else {
                    // A freshly loaded transaction is turned into its undo request once. A wallet
                    // transfer becomes an Inquiry carrying its original and authorized amounts,
                    // with void type R when reversals are used and V otherwise (left unset for
                    // storedForEmv), and direction 1. Anything else becomes a reversal or a void
                    // with direction 2. Recursive calls reuse the built request.
                    if (!alreadyLoaded) {
                        if (pendingOrder.isWalletTransfer()) {
                            pendingOrder.setRequestedAmount(pendingOrder.getOriginalAmount());
                            pendingOrder.setAuthorizedAmount(pendingOrder.getAmount());
                            pendingOrder.setTransactionType("Inquiry");
                            if (!storedForEmv) {
                                pendingOrder.setVoidType(TransactionMode.useReversal(appContext) ? "R" : "V");
                            }
                            pendingOrder.setDirection(1);
                        } else {
                            if (TransactionMode.useReversal(appContext)) {
                                pendingOrder.buildReversal();
                            } else {
                                pendingOrder.buildVoid();
                            }
                            pendingOrder.setDirection(2);
                        }
                        pendingOrder.setPOSD(PosUtils.getTimestamp());
                    }
                    // Posting errors are logged and leave the reply empty; parsing errors keep the
                    // raw reply.
                    String sendTransResponse = "";
                    try {
                        sendTransResponse = PosUtils.postFormDefaultTimeout(appContext, buildRequestUrl(pendingOrder));
                        try {
                            sendTransResponse = sendTransResponse.replaceAll("&lt;", "<");
                            sendTransResponse = sendTransResponse.replaceAll("&gt;", ">");
                            sendTransResponse = sendTransResponse.replaceAll("\r\n", "");
                            int start = sendTransResponse.indexOf("<CRWSResponse>");
                            int end = sendTransResponse.indexOf("</CRWSResponse>");
                            if (start > -1 && end > -1) {
                                sendTransResponse = sendTransResponse.substring(start + "<CRWSResponse>".length(), end);
                            }
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        Session.logUser(appContext, e.toString());
                        e.printStackTrace();
                    }
                    if (!sendTransResponse.equals("")) {
                        // FE2 corrects the id and retries recursively, returning that call's
                        // result.
                        if (PosUtils.substringBetween(sendTransResponse, "<AC>", "</AC>").equals("FE2")) {//sequence number error
                            String sequenceNumber = PosUtils.substringBetween(sendTransResponse, "<AF>", "</AF>");
                            Session.setSetting(appContext, "SequenceNumber", sequenceNumber);
                            String previousID = pendingOrder.getTransactionId();
                            String uniqueID = previousID.substring(0, previousID.length() - 3) + PosUtils.leftPad(3, '0', sequenceNumber);
                            pendingOrder.setTransactionId(uniqueID);
                            result = retryPending(cachable);
                        } else if (storedForEmv) {
                            order.parseResponse(appContext, sendTransResponse);
                            if (!order.isApproved()) {
                                message = getString(R.string.No_Response);
                                order.setResponseCode("FE4");
                                order.setResponseMessage("No Response From Server");
                            }
                            AppConfig.getDataStore(appContext).saveTransaction(order);
                        } else {
                            // Otherwise the reply goes into the pending transaction; a wallet
                            // transfer reports false, so it stays stored.
                            pendingOrder.parseResponse(appContext, sendTransResponse);
                            if (pendingOrder.isWalletTransfer()) {
                                result = false;
                            }
                        }
                    } else {
                        // No reply means failure, and a storedForEmv transaction is discarded all
                        // the same.
                        if (storedForEmv) {
                            Session.clearPendingTransaction(appContext);
                            pendingOrder = null;
                        }
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * EMV-declined transactions and issuer gift cards go through sendComsgate; the rest go to
         * the web service. Before posting, the transaction gets a new timestamp and an incremented
         * sequence number, is stored in Session as pending when reversible so that a later
         * retryPending can undo an unanswered request, and is saved locally.
         */
        private void sendTransaction() {
            if (!order.isEmvDeclined() && (!order.isIssuerGiftCard() || !order.isGiftCard())) {
                order.setPOSD(PosUtils.getTimestamp());
                order.setResponseMessage("");
                order.incrementSequenceNumber();
                String sendTransResponse = "";
                if (order.isReversible()) {
                    Session.savePendingTransaction(appContext, order);
                }
                AppConfig.getDataStore(appContext).saveTransaction(order);
                try {
                    sendTransResponse = PosUtils.postFormDefaultTimeout(appContext, buildRequestUrl(order));
                    // A null or empty reply becomes the synthetic FE4 reply, so handleResponse
                    // still records a failure.
                    if (sendTransResponse == null || sendTransResponse.isEmpty()) {
                        sendTransResponse = "<AC>FE4</AC>" + "<AD>No Response From Server</AD>" + "<AF></AF>";
                    }
                    try {
                        sendTransResponse = sendTransResponse.replaceAll("&lt;", "<");
                        sendTransResponse = sendTransResponse.replaceAll("&gt;", ">");
                        sendTransResponse = sendTransResponse.replaceAll("\r\n", "");
                        int start = sendTransResponse.indexOf("<CRWSResponse>");
                        int end = sendTransResponse.indexOf("</CRWSResponse>");
                        if (start > -1 && end > -1) {
                            sendTransResponse = sendTransResponse.substring(start + "<CRWSResponse>".length(), end);
                        }
                        // ResponseCode=99 stops here with response99 set; 97 clears the pending
                        // copy and records the refund refusal; a reply starting with
                        // ResponseCode=98 shows the text after XML= as the message. All three
                        // return without calling handleResponse.
                        if (sendTransResponse.contains("ResponseCode=99")) {
                            response99 = true;
                            return;
                        }
                        if (sendTransResponse.contains("ResponseCode=97")) {//refunded this transaction already
                            Session.clearPendingTransaction(appContext);
                            order.setResponseMessage("Original sale already refunded");
                            order.setResponseCode("FE4");
                            message = "The original sale has already been refunded and cannot be refunded again";
                            return;
                        }
                        if (sendTransResponse.startsWith("ResponseCode=98")) {
                            if (sendTransResponse.indexOf("XML=") > -1) {
                                sendTransResponse = sendTransResponse.substring(sendTransResponse.indexOf("XML=") + "XML=".length());
                            }
                            message = sendTransResponse;
                            return;
                        }
                    } catch (Exception e) {
                        Log.d("sendTransResponse=", "" + sendTransResponse);
                        sendTransResponse = "<AC>FE4</AC>" + "<AD>No Response From Server</AD>" + "<AF></AF>";
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Session.logUser(appContext, e.toString());
                    e.printStackTrace();
                }
                if (!response99) {
                    handleResponse(sendTransResponse, false);
                }
            } else {
                sendComsgate();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runTransaction(params);
        }

        /**
         * A stored pending transaction is settled before a new one goes out. Retry-only tasks
         * clear it on success. A task with a transaction sends it only once the pending one is
         * resolved; otherwise the new transaction is saved as unanswered (FE4) without being sent.
         */
        protected Void runTransaction(Void... params) {
            if (order == null) {
                if (retryPending(false)) {
                    Session.clearPendingTransaction(appContext);
                    pendingOrder = null;
                }
            } else {
                if (retryPending(false)) {
                    Session.clearPendingTransaction(appContext);
                    pendingOrder = null;
                    sendTransaction();
                } else {
                    message = getString(R.string.No_Response);
                    order.setResponseCode("FE4");
                    order.setResponseMessage("No Response From Server");
                    AppConfig.getDataStore(appContext).saveTransaction(order);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishTransaction(aVoid);
        }

        /**
         * Runs on the UI thread and checks outcomes in this order: expired session; retry-only
         * tasks, which show their message, continue the shift close or log out; an EMV decline,
         * shown on pinpad and screen; a retry, which goes back to the open card screen; an
         * approved ordinary transaction, which goes to addPayment; and anything else, which shows
         * the message and reaches addPayment on OK.
         */
        protected void finishTransaction(final Void aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (response99) {
                showSessionExpired();
            } else if (order == null) {
                if (message != null) {
                    createDialogBuilder().setMessage(message).setPositiveButton(R.string.OK, null).setCancelable(false).show();
                } else if (closeShiftAfter) {
                    startCloseShift(true);
                } else {
                    logoutAndExit(true);
                }
            } else if (order.isEmvDeclined()) {
                sendToDevice(getString(R.string.EMV_Card_Declined));
                createDialogBuilder().setMessage(R.string.EMV_Card_Declined).setPositiveButton(R.string.OK, null).show();
            } else if (order.needsRetry() && orderFragment != null) {
                orderFragment.startEmvChip(order);
            } else if (order.isApproved() && !order.isBalanceInquiry() && !order.isCashAdvance()) {
                addPayment(order);
            } else {
                sendToDevice(message);
                createDialogBuilder().setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addPayment(order);
                    }
                }).setCancelable(false).show();
            }
        }
    }

    /**
     * Chains the two loads for the Z-report: after the orders load, it requests transactions with
     * itself as callback, then builds the report from the cached heldOrders and heldTransactions,
     * deletes the clerk's orders and shows the Z-report dialog.
     */
    private class ShiftCloseCallback implements OrderLoadCallback {

        private long amount;
        private String dateString;

        public ShiftCloseCallback(long amount, String dateString) {
            this.amount = amount;
            this.dateString = dateString;
        }

        @Override
        public void onOrdersLoaded(ArrayList<Order> orders) {
            loadTransactions(this);
        }

        @Override
        public void onTransactionsLoaded(ArrayList<Transaction> transactions) {
            ReportBuilder.ReportData reportData = new ReportBuilder.ReportData(appContext, heldOrders, heldTransactions);
            zReportLines = reportData.getZReport(amount, dateString);
            AppConfig.getDataStore(appContext).deleteOrdersForClerk(AppConfig.getCurrentUser(appContext));
            showZReportDialog();
        }
    }

    /**
     * Loads orders or transactions off the UI thread behind a wait dialog. Each list is read from
     * the store only while its cache is null, so repeated loads reuse it, and the callback
     * receives the cached list on the UI thread.
     */
    private class LoadOrdersTask extends AsyncTask<Void, Void, Void> {

        private OrderLoadCallback callback;
        private LoadingDialog progressDialog;
        private boolean includeHeld;

        public LoadOrdersTask(OrderLoadCallback callback, boolean includeHeld) {
            this.callback = callback;
            progressDialog = new LoadingDialog(CRActivity.this);
            progressDialog.setMessage(getString(R.string.Please_Wait));
            this.includeHeld = includeHeld;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (includeHeld) {
                if (heldTransactions == null) {
                    heldTransactions = AppConfig.getDataStore(appContext).getUnlinkedTransactions();
                }
            } else {
                if (heldOrders == null) {
                    // Asks the store for the current clerk's orders with type -1.
                    heldOrders = AppConfig.getDataStore(appContext).getOrdersByClerkAndType(AppConfig.getCurrentUser(appContext), -1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (includeHeld) {
                callback.onTransactionsLoaded(heldTransactions);
            } else {
                callback.onOrdersLoaded(heldOrders);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Receives the list that a LoadOrdersTask loaded; each task calls one of the two methods,
     * chosen by its flag.
     */
    public interface OrderLoadCallback {

        void onOrdersLoaded(ArrayList<Order> heldOrders);

        void onTransactionsLoaded(ArrayList<Transaction> heldTransactions);
    }
}
