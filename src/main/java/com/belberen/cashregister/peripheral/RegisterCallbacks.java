package com.belberen.cashregister.peripheral;

import com.belberen.bluetooth.BluetoothStateReceiver;
import com.belberen.cashregister.CRActivity;
import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.StyledAlertDialog;
import com.belberen.deviceutils.PeripheralListener;
import com.belberen.utils.CartItem;
import com.belberen.utils.CustomerInfo;
import com.belberen.utils.Order;
import com.belberen.utils.Transaction;

/**
 * Operations the register screen offers to its parts: cart lines, tenders and payments, screens
 * and dialogs, and peripheral connection.
 */
public interface RegisterCallbacks {

  public void addDiscount(Promotion promo);

  public void addLineItem(CartItem item);

  public void addLineItemQuietly(CartItem item, boolean updateScreen);

  public void addPayment(Transaction paytran);
  
  public void addPaymentAt(Transaction paytran, int index);

  public void addTender(Order tender);

  public void addTenderAt(Order tender, int index);

  public void clearCart();

  public void clearScreen();

  /**
   * Same parameter order as PeripheralConnector's single-device constructor. There, mode picks the
   * role (1 printer, 2 swiper, 3 scanner, 4 kitchen printer) and type the kind of device (2 BBPOS,
   * 3 by address, 4 network, 5 Powa).
   */
  public void connectPeripheral(int mode, int type, String address, int variant);

  public void finishSale();

  public StyledAlertDialog.StyledAlertDialogBuilder getAlertBuilder();

  public BluetoothStateReceiver getBluetoothListener();

  /**
   * Returns the same listener type that ConnectionHost.getDeviceSettings hands to connected
   * devices.
   */
  public PeripheralListener getDeviceHost();

  public CartItem getCurrentLineItem();

  public Order getCurrentTender();

  public Transaction getCurrentPayment();
  
  public Order getDefaultTender();

  public LoadingDialog getProgressDialog();

  public void hideHistory();

  public void hideKeypad();

  public void hideMenu();

  public boolean isReady();

  public void lockRegister();

  public void openDrawer();

  /**
   * Matches ConnectionHost.reconnect, which the Retry button after an incomplete connect calls
   * with false.
   */
  public void reconnect(boolean promptOnFail);

  public void refreshTotals();

  public void refreshView();

  public void removeListener(CRActivity.OrderLoadCallback callback);

  public void removeLineItem(CartItem item);

  public void removePayment(Transaction paytran);

  public void removeTender(Order tender);

  public void reloadData();

  public void resetSale();

  public void saveSale();

  public void setBusy(boolean b);

  public void setBusyFlags(boolean b, boolean c);

  public void setCustomer(CustomerInfo customer);

  public void setEnabledFlag(boolean enabled);

  public void setHighlight(boolean hl);

  public void setListener(CRActivity.OrderLoadCallback callback);

  public void setLocked(boolean locked);

  public void setMode(int mode);

  public void setOnline(boolean b);

  public void setScanning(boolean scan);

  public void setStatusText(String string);

  public void setTabIndex(int index);

  public void setVisibleFlag(boolean b);

  public void showLogin();

  public void showLogout();
  
  public void showLogout2();

  public void showHistory();

  public void showInventory();

  public void showMenu();

  public void showMessage(String title, String body);

  public void showPayment();

  public void showPrinterStatus();

  public void showPromotions();

  public void showReceipt();

  public void showReports();

  public void showSignature();

  public void showTip();

  public void startSale();

  public void unlockRegister();

  public void updateCustomer();

  public void updateLineItem(CartItem item);

  public void showHelp();

  public void showSettings();

  public void updateStatus();

  public void updateTender(Order tender);

  public void deleteLineItem(CartItem item);

  public void deleteTender(Order tender);

  public void voidTender(Order tender);

  public void refundTender(Order tender);

  public void showTaxes();
}
