/*
 * Connects cash-register peripherals in the background and then decides which device fills each
 * role: printer, swiper, scanner or kitchen printer. A connector either reconnects every saved
 * peripheral (mode 0) or connects one device chosen by type, address and variant. In both cases it
 * shows a progress dialog and does the blocking connect in doInBackground. It then waits until
 * onDeviceReady has been called pendingCount times, or until a 30-second timer fires.
 * finishConnecting runs on the main thread: it judges the result, assigns roles through
 * DeviceManager, releases roles that are not ready and reports failures. The host supplies the
 * activity and listeners and gets onConnectFinished when finished is set.
 */
package com.belberen.cashregister.peripheral;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.bluetooth.BluetoothStateReceiver;
import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog;
import com.belberen.deviceutils.BbposEmvController;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.NetworkPrinter;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralListener;
import com.belberen.deviceutils.PowaPosPrinter;
import com.belberen.deviceutils.TcpPeripheral;
import com.belberen.utils.AppConfig;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class PeripheralConnector extends AsyncTask<Void, Void, Void> {

  // kind 1: device was added as printer, offer it as swiper too;
  // kind 2: device was added as swiper, offer it as printer too
  private void askSetAsDefault(final PeripheralDevice device, final int kind) {
    String msg = "";
    if (kind == 1)
      msg = getString2(R.string.Also_Set_Swiper_Prompt);
    else if (kind == 2)
      msg = getString2(R.string.Also_Set_Printer_Prompt);

    // Any kind other than 1 gets the "Printer" title, even though the message stays empty for
    // kinds other than 1 and 2.
    String title = getString2(R.string.Set_As) + " " + ((kind == 1) ? getString2(R.string.Swiper) : getString2(R.string.Printer));
    new StyledAlertDialog.StyledAlertDialogBuilder(host.getActivity()).setTitle(title).setMessage(msg)
        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (kind == 1) {
              PeripheralDevice sp = DeviceManager.getSwiperPeripheral();
              // The current swiper is released only when its address differs from the new device.
              // A device that already holds the role is not released just before it is assigned
              // again.
              if (sp != null) {
                if (!sp.getAddress().equals(device.getAddress())) {
                  DeviceManager.releaseSwiperPeripheral();
                }
              }
              DeviceManager.setSwiperPeripheral(device);
              // The roles are persisted and the host is told before USB is initialised, so the
              // saved settings already include the new role.
              DeviceManager.saveAllPeripherals(host.getActivity());
              host.onDevicesChanged();
              
            } else if (kind == 2) {
              PeripheralDevice pp = DeviceManager.getPrimaryPeripheral();
              if (pp != null) {
                if (!pp.getAddress().equals(device.getAddress())) {
                  DeviceManager.releasePrimaryPeripheral();
                }
              }
              DeviceManager.setPrimaryPeripheral(device);
              DeviceManager.saveAllPeripherals(host.getActivity());
              host.onDevicesChanged();
              
            }
            DeviceManager.initUsb(host.getActivity());
          }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // When the answer is No, USB is initialised only for kind 2 (a swiper was just added).
            // finishConnecting skipped its own initUsb call because deviceAdded was true.
            if (kind == 2)
              DeviceManager.initUsb(host.getActivity());
          }
        }).setCancelable(false).show();
  }

  /**
   * Callbacks that a screen provides to a connector. The activity is used for dialogs, settings
   * and strings, and getDeviceSettings is the listener handed to every device that is created. The
   * Retry button in the summary of failed devices calls reconnect(false).
   */
  public interface ConnectionHost {

    public Activity getActivity();

    public BluetoothStateReceiver getBluetoothListener();

    public PeripheralListener getDeviceSettings();

    public void onConnectFinished();

    public void onDevicesChanged();

    public void reconnect(boolean promptOnFail);

  }

  private String getString2(int resId) {
    return host.getActivity().getString(resId);
  }

  private void startConnecting(final boolean reconnect) {

    // Mode and the dialog must be set before execute, because onPreExecute reads both to choose
    // and show the progress message.
    progressDialog = new LoadingDialog(host.getActivity());
    this.mode = 0;

    this.reconnecting = reconnect;
    countDevices();
    this.execute();
  }

  /**
   * The four role addresses go into a set, so roles that share one address are expected to report
   * once. The empty string, meaning an unset role, is removed. Example: printer "A", swiper "A",
   * scanner "" and kitchen "B" give {A, B}, so pendingCount is 2.
   */
  private void countDevices() {

    HashSet<String> devices = new HashSet<String>();

    String primary = Session.getSetting(host.getActivity(), "PrinterAddress");
    String scanner = Session.getSetting(host.getActivity(), "ScannerAddress");
    devices.add(primary);
    devices.add(Session.getSetting(host.getActivity(), "SwiperAddress"));
    devices.add(scanner);
    devices.add(Session.getSetting(host.getActivity(), "KitchenPrinterAddress"));
    devices.remove("");

    pendingCount = devices.size();

    if (primary.equals("Powa") && scanner.equals("Powa")) {
      // Powa printer and scanner share one address but are counted separately
      pendingCount++;
    }
  }

  /**
   * Used only for deviceType 3 (resolved by DeviceManager) and deviceType 4 (network devices).
   */
  private String address;

  private boolean connectFailed;

  private PeripheralDevice device;

  private boolean deviceAdded;

  // 2 BBPOS, 3 by address, 4 network, 5 Powa
  private int deviceType;

  /**
   * Set once the result has been handled. The posted runnable in finishConnecting checks it, so a
   * timeout and a final onDeviceReady cannot both run the finishing steps.
   */
  private boolean finished = false;

  private ConnectionHost host;

  // 0 all peripherals, 1 printer, 2 swiper, 3 scanner, 4 kitchen printer
  private int mode;

  private LoadingDialog progressDialog;

  private boolean reconnecting;

  private TimerTask timeoutTask;

  private Timer timeoutTimer;

  /**
   * For deviceType 4: 0 creates a TcpPeripheral and 1 creates a NetworkPrinter. Any other value
   * leaves device null, which counts as a failed connect.
   */
  private int variant;

  // devices still to report back before connecting is finished
  private int pendingCount;

  /**
   * Single-device connector. Only one device reports back, so pendingCount is 1, and the task
   * starts at once.
   */
  public PeripheralConnector(ConnectionHost host, int mode, int deviceType, String address, int variant) {
    this.host = host;
    this.progressDialog = new LoadingDialog(host.getActivity());
    this.address = address;
    this.deviceType = deviceType;
    this.mode = mode;
    this.variant = variant;
    this.pendingCount = 1;
    this.execute();
  }

  public PeripheralConnector(final ConnectionHost host, final boolean connectNow) {
    this.host = host;
    // The four connection-type settings are summed. A sum of zero finishes straight away with no
    // background task and no dialog.
    int name = Session.getIntSetting(host.getActivity(), "PrinterConnectionType") + Session.getIntSetting(host.getActivity(), "SwiperConnectionType") + Session.getIntSetting(host.getActivity(), "ScannerConnectionType");
    name += Session.getIntSetting(host.getActivity(), "KitchenPrinterConnectionType");
    if (name > 0) {
      try {
        if (PosUtils.isAnyPeripheralConnected(host.getActivity())) {
          if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            final LoadingDialog dialog = new LoadingDialog(host.getActivity());
            dialog.setMessage(getString2(R.string.Enabling_Bluetooth));
            dialog.show();
            // While Bluetooth is being enabled, a secondary listener waits for STATE_ON. It clears
            // itself first so that later state changes do not start a second connect. It then
            // posts to the main handler, because the dialog and AsyncTask.execute have to run
            // there.
            host.getBluetoothListener().setSecondaryListener(new BluetoothStateListener() {
              @Override
              public void onBluetoothStateChanged() {
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                  host.getBluetoothListener().setSecondaryListener(null);
                  AppConfig.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      dialog.dismiss();
                      startConnecting(connectNow);
                    }
                  });
                }
              }
            });
            BluetoothAdapter.getDefaultAdapter().enable();
          } else {
            startConnecting(connectNow);
          }
        } else {
          startConnecting(connectNow);
        }
      } catch (Exception e) {
        e.getMessage();
        finished = true;
        host.onConnectFinished();
      }
    } else {
      finished = true;
      host.onConnectFinished();
    }
  }

  /**
   * Runs on the background thread. This method does not itself produce the outcome; the result is
   * judged later in finishConnecting, after onDeviceReady or the timeout.
   */
  protected Void connectDevice(Void... params) {
    if (mode == 0) {
      // A full connect that is not a reconnect first drops every connection and then waits 4000 ms
      // before reconnecting everything.
      if (!reconnecting) {
        DeviceManager.disconnectAll();
        PosUtils.sleepMillis(4000);
      }

      DeviceManager.connectAllPeripherals(host.getActivity(), host.getDeviceSettings(), false);

    } else {
      try {
        if (deviceType == 3) {
          device = DeviceManager.createPeripheral(host.getActivity().getApplicationContext(), address, host.getDeviceSettings(), false);
          if (device != null)
            device.connect();
        } else if (deviceType == 4) {
          if (variant == 0)
            device = new TcpPeripheral(host.getActivity().getApplicationContext(), address, host.getDeviceSettings(), false, 0);
          else if (variant == 1)
            device = new NetworkPrinter(host.getActivity().getApplicationContext(), address, host.getDeviceSettings(), false, 0);
          if (device != null)
            device.connect();
        } else if (deviceType == 5) {
          // The Powa device is a shared instance. The last argument is 2 when it is being added as
          // a scanner (mode 3) and 1 otherwise.
          device = PowaPosPrinter.getInstance(host.getActivity().getApplicationContext(), "Powa", host.getDeviceSettings(), false, (mode != 3) ? 1 : 2);
          device.connect();
        } else if (deviceType == 2) {
          device = new BbposEmvController(host.getActivity().getApplicationContext(), host.getDeviceSettings(), true);
          device.connect();
        }
        // An unmatched deviceType, or deviceType 3 when no peripheral could be created, leaves
        // device null and marks the attempt failed.
        if (device == null) {
          this.connectFailed = true;
        }
      } catch (Exception e) {

      }
    }
    return null;
  }

  private void finishConnecting() {
    // Posted to the main handler because the timeout calls this from the Timer's thread and it
    // touches dialogs and views. finished is checked inside the runnable, so only the first posted
    // run takes effect.
    AppConfig.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (finished)
          return;
        if (device != null) {
          // For a Powa device, success is the return value of closeOutputStream in scanner mode
          // and of closeInputStream in other modes, not isConnected.
          if (device instanceof PowaPosPrinter) {
            if (mode == 3)
              connectFailed = !((PowaPosPrinter)device).closeOutputStream();
            else
              connectFailed = !((PowaPosPrinter)device).closeInputStream();
          } else {
            connectFailed = !device.isConnected();
          }
          if (!connectFailed) {
            registerDevice();
          }
        } else {
          // In mode 0, connectAllPeripherals never sets device, so a null device is normal there.
          // It means failure only for a single-device connect.
          if (mode != 0) {
            connectFailed = true;
          }
        }
        progressDialog.dismiss();
        // Every role is tidied whatever the outcome. A ready swiper is attached and starts
        // listening, and a ready scanner starts listening. A swiper or scanner that is not ready
        // is released and cleared, while printer roles that are not ready are only released.
        if (DeviceManager.isSwiperReady()) {
          DeviceManager.getSwiperPeripheral().onAttach();
          DeviceManager.getSwiperPeripheral().startListening();
        } else {
          DeviceManager.releaseSwiperPeripheral();
          DeviceManager.setSwiperPeripheral(null);
        }
        if (DeviceManager.isScannerReady()) {
          DeviceManager.getScannerPeripheral().startListening();
        } else {
          DeviceManager.releaseScannerPeripheral();
          DeviceManager.setScannerPeripheral(null);
        }
        if (!DeviceManager.isPrimaryReady())
          DeviceManager.releasePrimaryPeripheral();
        if (!DeviceManager.isKitchenReady())
          DeviceManager.releaseKitchenPeripheral();
        if ((mode != 0 && !connectFailed) || (mode == 0 && DeviceManager.isAnyPeripheralReady())) {

          showNotification();
        }
        // At most one follow-up happens. A failure alert comes first. Otherwise a newly added
        // device is offered for its second role. Otherwise USB is initialised when a swiper is
        // ready after a full connect or a swiper connect.
        if (connectFailed) {
          new StyledAlertDialog.StyledAlertDialogBuilder(host.getActivity()).setMessage(R.string.Connect_Unsuccessful).setPositiveButton(R.string.OK, null).setCancelable(false).show();
        } else if (deviceAdded) {
          askSetAsDefault(device, mode);

        } else if (DeviceManager.isSwiperReady() && (mode == 0 || mode == 2)) {

          DeviceManager.initUsb(host.getActivity());
        }
        // After a full connect, each role whose saved address is set but whose device is not ready
        // is listed, except roles held by a Powa device. A non-empty list offers Retry.
        if (mode == 0) {
          String availDevices = "";
          if (!Session.getSetting(host.getActivity(), "SwiperAddress").isEmpty() && !DeviceManager.isSwiperReady() && !(DeviceManager.getSwiperPeripheral() instanceof PowaPosPrinter))
            availDevices += "Swiper did not connect successfully.\n";
          if (!Session.getSetting(host.getActivity(), "PrinterAddress").isEmpty() && !DeviceManager.isPrimaryReady() && !(DeviceManager.getPrimaryPeripheral() instanceof PowaPosPrinter))
            availDevices += "Printer did not connect successfully.\n";
          if (!Session.getSetting(host.getActivity(), "ScannerAddress").isEmpty() && !DeviceManager.isScannerReady() && !(DeviceManager.getScannerPeripheral() instanceof PowaPosPrinter))
            availDevices += "Scanner did not connect successfully.\n";
          if (!Session.getSetting(host.getActivity(), "KitchenPrinterAddress").isEmpty() && !DeviceManager.isKitchenReady() && !(DeviceManager.getKitchenPeripheral() instanceof PowaPosPrinter))
            availDevices += "Kitchen printer did not connect successfully.\n";

          if (!availDevices.isEmpty())
            new StyledAlertDialog.StyledAlertDialogBuilder(host.getActivity()).setTitle(R.string.Peripheral_Devices).setMessage(availDevices).setPositiveButton(R.string.OK, null).setNegativeButton(R.string.Retry, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                host.reconnect(false);
              }
            }).show();
        }
        // Set before the host is notified, so that isFinished already returns true inside
        // onConnectFinished.
        finished = true;
        host.onConnectFinished();

      }
     });
  }

  @Override
  protected Void doInBackground(Void... params) {
    return connectDevice(params);
  }

  public boolean isFinished() {
    return this.finished;
  }

  /**
   * Each report lowers the count. At zero the timeout is cancelled and the result handled;
   * cancelling the Timer also ends its thread.
   */
  public void onDeviceReady() {
    pendingCount--;
    if (pendingCount == 0) {
      if (timeoutTask != null) {
        timeoutTask.cancel();
      }
      if (timeoutTimer != null) {
        timeoutTimer.cancel();
      }
      finishConnecting();
    }
  }

  /**
   * Applies a single connected device to the role given by mode. Here supportsReconnect is the
   * printer capability check and supportsLog the swiper capability check. Setting device to null
   * afterwards means no set-as-default prompt follows.
   */
  private void registerDevice() {
    if (this.device != null) {
      Session.logUser(host.getActivity(), "Adding device " + device.getDeviceName());

      if (mode == 1) {
        if (!device.supportsReconnect()) {
          Toast.makeText(host.getActivity(), getString2(R.string.Device_Is_Not_Printer_Capable), Toast.LENGTH_SHORT).show();
          device.disconnect();
          device = null;
          connectFailed = true;
        }
        // When the device failed the check, this sets the primary role to null.
        DeviceManager.setPrimaryPeripheral(device);
        // A printer that also passes supportsLog sets deviceAdded, so finishConnecting offers it
        // as swiper too.
        if (device != null && device.supportsLog()) {
          DeviceManager.saveAllPeripherals(host.getActivity());
          host.onDevicesChanged();
          deviceAdded = true;

        } else {
          device = null;
          DeviceManager.saveAllPeripherals(host.getActivity());
          host.onDevicesChanged();
        }
      } else if (mode == 2) {
        if (!device.supportsLog()) {
          Toast.makeText(host.getActivity(), getString2(R.string.Device_Is_Not_A_Swiper), Toast.LENGTH_SHORT).show();
          device.disconnect();
          device = null;
        }
        if (device != null) {
          DeviceManager.setSwiperPeripheral(device);
          // A swiper that also passes supportsReconnect sets deviceAdded, so finishConnecting
          // offers it as printer too.
          if (device.supportsReconnect()) {
            DeviceManager.saveAllPeripherals(host.getActivity());
            host.onDevicesChanged();
            deviceAdded = true;

          } else {
            device = null;
            DeviceManager.saveAllPeripherals(host.getActivity());
            host.onDevicesChanged();
          }
        } else {
          connectFailed = true;
        }
      } else if (mode == 3) {
        // A scanner is always accepted: it listens automatically and reports to the host's device
        // listener.
        device.setAutoListen(true);
        device.setListener(host.getDeviceSettings());
        DeviceManager.setScannerPeripheral(device);
        device = null;
        DeviceManager.saveAllPeripherals(host.getActivity());
        host.onDevicesChanged();
      } else if (mode == 4) {
        if (!device.supportsReconnect()) {
          Toast.makeText(host.getActivity(), getString2(R.string.Device_Is_Not_Printer_Capable), Toast.LENGTH_SHORT).show();
          device.disconnect();
          device = null;
        }
        // When the kitchen and printer addresses match and a primary exists, the primary instance
        // is reused for the kitchen role. A separately connected object is disconnected, so one
        // address keeps one connection.
        if (DeviceManager.getPrimaryPeripheral() != null && Session.getSetting(host.getActivity(), "KitchenPrinterAddress").equals(Session.getSetting(host.getActivity(), "PrinterAddress"))) {
          if (device != null && device != DeviceManager.getPrimaryPeripheral())
            device.disconnect();
          DeviceManager.setKitchenPeripheral(DeviceManager.getPrimaryPeripheral());
        } else {
          DeviceManager.setKitchenPeripheral(device);
        }
        device = null;
        DeviceManager.saveAllPeripherals(host.getActivity());
        host.onDevicesChanged();
      }
    }
  }

  private void showNotification() {
    try {
      CharSequence contentTitle = getString2(R.string.app_name);
      Notification.Builder builder = null;
      Notification notification = null;
      // From API 21 the builder also sets the accent color; the rest of the notification is the
      // same.
      if (Build.VERSION.SDK_INT >= 21) {
        builder = new Notification.Builder(host.getActivity().getApplicationContext()).setContentTitle(contentTitle).setContentText(getString2(R.string.Peripheral_Connected)).setSmallIcon(R.drawable.notification)
            .setColor(ContextCompat.getColor(host.getActivity(), R.color.notification_color)).setOnlyAlertOnce(false).setWhen(System.currentTimeMillis()).setAutoCancel(false);
        notification = builder.getNotification();
      } else {
        builder = new Notification.Builder(host.getActivity().getApplicationContext()).setContentTitle(contentTitle).setContentText(getString2(R.string.Peripheral_Connected)).setSmallIcon(R.drawable.notification).setOnlyAlertOnce(false)
            .setWhen(System.currentTimeMillis()).setAutoCancel(false);
        notification = builder.getNotification();
      }

      notification.tickerText = getString2(R.string.Peripheral_Connected);
      // DEFAULT_ALL asks for the default sound, vibration and lights.
      notification.defaults = Notification.DEFAULT_ALL;

      NotificationManager nm = (NotificationManager) host.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        // The fixed id 1 makes each later successful connect replace the earlier notification
        // instead of adding another.
        nm.notify(1, notification);
      }

    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {
      e.fillInStackTrace();
      e.printStackTrace();
    }
  }

  @Override
  protected void onPreExecute() {
    // Fallback that finishes after 30000 ms even if some devices never called onDeviceReady. The
    // task cancels its own timer so the timer thread ends. If finishConnecting throws, only the
    // progress dialog is dismissed, and that is done on the main thread.
    timeoutTask = new TimerTask() {
      @Override
      public void run() {
        timeoutTimer.cancel();
        try {
          finishConnecting();
        } catch (Exception e) {
          AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
              if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            }

          });
        }
      }
    };
    timeoutTimer = new Timer();
    timeoutTimer.schedule(timeoutTask, 30000);
    String msg = (mode == 0) ? getString2(R.string.Connecting_Peripherals) : getString2(R.string.Connecting_Device);
    progressDialog.setMessage(msg);
    progressDialog.show();
  }
}
