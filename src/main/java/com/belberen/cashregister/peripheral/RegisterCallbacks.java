/*
 * Contract between the register screen and its helpers: the cart and line items, payments and
 * tenders, orders and refunds, promotions, the many screens and dialogs, and peripheral events.
 * getBluetoothListener, getDeviceSettings and reconnect have the same signatures as in
 * PeripheralConnector.ConnectionHost, so one implementation can serve both. The two default
 * methods route their events into other members of this interface.
 */
package com.belberen.cashregister.peripheral;

import com.belberen.bluetooth.BluetoothStateReceiver;
import com.belberen.cashregister.CRActivity;
import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.StyledAlertDialog;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralListener;
import com.belberen.utils.CardDataParser.PaymentCardData;
import com.belberen.utils.CartItem;
import com.belberen.utils.Customer;
import com.belberen.utils.Order;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.Transaction;

public interface RegisterCallbacks {


  public void addLineItem(CartItem item);

  /**
   * Like addLineItem, but updateScreen lets the caller skip the screen refresh.
   */
  public void addLineItemQuietly(CartItem item, boolean updateScreen);

  public void addPayment(Transaction paytran);
  
  /**
   * index is the position in the order's payment list at which paytran is placed.
   */
  public void addPaymentAt(Transaction paytran, int index);


  public void addTenderAt(Order tender, int index);


  public void clearScreen();

  /**
   * Takes the same arguments in the same order as PeripheralConnector's single-device constructor:
   * mode, device type, address and variant.
   */
  public void connectPeripheral(int mode, int type, String address, int variant);



  public BluetoothStateReceiver getBluetoothListener();

  public PeripheralListener getDeviceSettings();



  








  /**
   * Same signature as the host callback that PeripheralConnector's Retry button calls with false.
   */
  public void reconnect(boolean promptOnFail);




  public void removeLineItem(CartItem item);






  public void setBusy(boolean b);

  public void setBusyFlags(boolean b, boolean c);

  public void setCustomer(Customer customer);






  public void setOnline(boolean b);






  







  public void showPromotions();










  public void showSettings();

  public void addTender(Promotion promotion);

  public void applyAllPromotions();

  public void applySelectedPromotion();

  public void applyPromotion();

  public void checkout();

  public void checkoutOrder(Order order);

  public void checkoutSavedOrder(Order order);

  public void chooseProductLayout();

  public void closeComboFragment();

  public void closeProductDetails();

  public void closeReports();

  public void confirmAbandonOrder();

  public void confirmStartNewOrder();

  public StyledAlertDialog.StyledAlertDialogBuilder createDialogBuilder();

  public LoadingDialog createLoadingDialog();

  public void editLineItem(CartItem item);

  public Order getCurrentOrder();

  public PeripheralListener getScannerListener();

  public CartItem getSelectedItem();

  public Order getSelectedOrder();

  public Transaction getSelectedTransaction();

  public void holdOrRecallOrder();

  public boolean inDiscountMode();

  public void loadOrderForRefund(Order order);

  public void loadOrders(CRActivity.OrderLoadCallback callback);

  public void loadTransactions(CRActivity.OrderLoadCallback callback);

  public void onCardInserted();

  public void onCardRemoved();

  public void openEbt();

  public void openGiftLoyalty();

  public void processPaymentDirectly();

  public void processTransaction(Transaction transaction);

  public void processTransactionData(String message);

  public void refundHeldOrder(Order order);

  public void refundSavedOrder(Order order);

  public void removePromotion();

  public void removeSelectedItem();

  public void showCashBackDialog();

  public void showCashPayment(boolean startSignatureCapture);

  public void showCashRegister();

  public void showCheckPayment();

  public void showCreditPayment(boolean startSignatureCapture);

  public void showCustomers();

  public void showDebitPayment(boolean startSignatureCapture);

  public void showGiftCardActivation();

  public void showGiftCardPayment(boolean startSignatureCapture);

  public void showLoyaltyPayment(boolean startSignatureCapture);

  public void showMaintenance();

  public void showManualEntryPayment();

  public void showNewCustomer();

  public void showOptions();

  public void showOrderLogs(int type);

  public void showPeripheralDevices();

  public void showProductAlert(String productName, String message);

  public void showSessionExpired();

  public void showTipDialog();

  public void showTransactionLogs(int type);

  public void splitLineItem(CartItem item);

  public void startOrderRefund(Order order);

  public void startRefund();

  public void sync();

  public void updateProductList();

  public void connectDevices(boolean firstConnect);

  /**
   * The reporting device is passed along with the data, so the handler can tell which peripheral
   * read the card.
   */
  public void onCardData(PaymentCardData cardData, PeripheralDevice device);

  public boolean onScanResult2(String data, PeripheralDevice device);

  public void updateDeviceButtons();

  /** A partial payment was added to the order. */
  default void onPaymentAdded(boolean refund) {
    // The default passes the refund flag unchanged to setOnline. Implementations that need other
    // behaviour override this method.
    setOnline(refund);
  }

  /** A split payment was completed: its last tender is processed as an exact payment. */
  default void onSplitPaymentComplete(com.belberen.utils.SplitPayment payment) {
    // The default passes whatever getLastTender returns to processTransaction, so an override of
    // processTransaction also changes this path.
    processTransaction(payment.getLastTender());
  }
}
