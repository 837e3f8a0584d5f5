/*
 * Shows the four peripheral slots of the register (printer, swiper, scanner and kitchen printer,
 * handled as device types 1 to 4) and lets the user add, remove and test each one. Tapping an
 * empty slot leads through a connection-type menu into selectDevice. That either points the slot
 * at a peripheral another slot in DeviceManager already holds, or passes the request to
 * listener.connectPeripheral. Each change applied here directly ends with saveAllPeripherals and
 * refreshStatus, which posts one shared Runnable to the main handler to redraw names, addresses
 * and colored indicators from the saved settings. The swiper and scanner tests open a dialog kept
 * in cardDialog, and onCardRead, onEmvCardInserted and onScanResult fill it in on the main thread.
 */
package com.belberen.cashregister;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceListAdapter;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.CardDataParser;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.AppConfig;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.ArrayList;

/**
 * This fragment presents a view allowing users to configure external peripheral devices.
 * It also provides callbacks for peripheral events such as card reads and scanner results.
 */
public class PeripheralDevicesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The four slot rows, bound in onCreateView. onClick compares the tapped view against these to
     * decide which device type is meant.
     */
    private LinearLayout printerLayout;
    private LinearLayout swiperLayout;
    private LinearLayout scannerLayout;
    private LinearLayout kitchenPrinterLayout;
    /**
     * Device type (1 to 4) of the slot last tapped while empty. The Bluetooth-enable callback in
     * showDeviceTypeDialog reads this field, not its own argument, once the adapter turns on.
     */
    private int pendingDeviceType;
    /**
     * Name and address labels for each slot, written only by refreshRunnable. onClick reads the
     * name labels back: the None text means the slot is empty and a tap adds a device, while any
     * other text means a tap removes it.
     */
    private TextView printerAddressView;
    private TextView printerNameView;
    private TextView swiperNameView;
    private TextView swiperAddressView;
    private TextView scannerNameView;
    private TextView scannerAddressView;
    private TextView kitchenPrinterAddressView;
    private TextView kitchenPrinterNameView;
    /**
     * Colored status dots for each slot, recolored by applyStatusColor through updateIndicators.
     */
    private View printerIndicator;
    private View swiperIndicator;
    private View scannerIndicator;
    private View kitchenPrinterIndicator;
    /**
     * Opens the test menu. refreshRunnable hides it when none of the four address settings holds a
     * value.
     */
    private View testButton;
    /**
     * The dialog of the swiper or scanner test, whichever was opened last. The card and scan
     * callbacks write into it only while it is showing.
     */
    private Dialog cardDialog;
    private View backButton;
    /**
     * One shared Runnable, so refreshStatus can post the same redraw from any thread without
     * building a new object each time.
     */
    private Runnable refreshRunnable;

    {
        // Built in an instance initializer so the Runnable exists before onCreateView first calls
        // refreshStatus. It touches the bound views, so it must only run after onCreateView has
        // set them, which posting to the main handler ensures for that first call.
        refreshRunnable = new Runnable() {

            @Override
            public void run()
            {
                try {
                    // All eight settings are read fresh on each run, so the labels always mirror
                    // what saveAllPeripherals last stored, not what the user last tapped.
                    String printerAddress = Session.getSetting(PeripheralDevicesFragment.this.context, "PrinterAddress");
                    String printerName = Session.getSetting(PeripheralDevicesFragment.this.context, "PrinterName");
                    String swiperAddress = Session.getSetting(PeripheralDevicesFragment.this.context, "SwiperAddress");
                    String swiperName = Session.getSetting(PeripheralDevicesFragment.this.context, "SwiperName");
                    String scannerAddress = Session.getSetting(PeripheralDevicesFragment.this.context, "ScannerAddress");
                    String scannerName = Session.getSetting(PeripheralDevicesFragment.this.context, "ScannerName");
                    String kitchenPrinterAddress = Session.getSetting(PeripheralDevicesFragment.this.context, "KitchenPrinterAddress");
                    String kitchenPrinterName = Session.getSetting(PeripheralDevicesFragment.this.context, "KitchenPrinterName");

                    PeripheralDevicesFragment.this.printerAddressView.setText(printerAddress);
                    // An empty name shows the None text, and onClick treats that as the sign that
                    // the slot is free.
                    PeripheralDevicesFragment.this.printerNameView.setText((printerName.equals("")) ? PeripheralDevicesFragment.this.getString(R.string.None) : printerName);
                    // When another slot stores the same non-empty address as the printer, it
                    // shares the printer device. Its address is then blanked and its name shows
                    // Same_As_Printer. For example, printer and swiper both stored as "AA" gives a
                    // blank swiper address and that label. Because this label is not None, tapping
                    // such a slot offers removal. An empty printer address never triggers the
                    // shared display, even if the swiper address is also empty.
                    if (!printerAddress.equals("") && swiperAddress.equals(printerAddress)) {
                        PeripheralDevicesFragment.this.swiperAddressView.setText("");
                        PeripheralDevicesFragment.this.swiperNameView.setText(PeripheralDevicesFragment.this.getString(R.string.Same_As_Printer));
                    } else {
                        PeripheralDevicesFragment.this.swiperAddressView.setText(swiperAddress);
                        PeripheralDevicesFragment.this.swiperNameView.setText((swiperName.equals("")) ? PeripheralDevicesFragment.this.getString(R.string.None) : swiperName);
                    }
                    // Same shared-printer display rule as the swiper, applied to the scanner.
                    if (!printerAddress.equals("") && scannerAddress.equals(printerAddress)) {
                        PeripheralDevicesFragment.this.scannerAddressView.setText("");
                        PeripheralDevicesFragment.this.scannerNameView.setText(PeripheralDevicesFragment.this.getString(R.string.Same_As_Printer));
                    } else {
                        PeripheralDevicesFragment.this.scannerAddressView.setText(scannerAddress);
                        PeripheralDevicesFragment.this.scannerNameView.setText((scannerName.equals("")) ? PeripheralDevicesFragment.this.getString(R.string.None) : scannerName);
                    }
                    // Same shared-printer display rule, applied to the kitchen printer.
                    if (!printerAddress.equals("") && kitchenPrinterAddress.equals(printerAddress)) {
                        PeripheralDevicesFragment.this.kitchenPrinterAddressView.setText("");
                        PeripheralDevicesFragment.this.kitchenPrinterNameView.setText(PeripheralDevicesFragment.this.getString(R.string.Same_As_Printer));
                    } else {
                        PeripheralDevicesFragment.this.kitchenPrinterAddressView.setText(kitchenPrinterAddress);
                        PeripheralDevicesFragment.this.kitchenPrinterNameView.setText((kitchenPrinterName.equals("")) ? PeripheralDevicesFragment.this.getString(R.string.None) : kitchenPrinterName);
                    }

                    // The test button is shown as soon as at least one slot has a stored address,
                    // whether or not that device is connected.
                    if (printerAddress.isEmpty() && swiperAddress.isEmpty() && scannerAddress.isEmpty() &&
                            kitchenPrinterAddress.isEmpty()) {
                        testButton.setVisibility(View.GONE);
                    } else {
                        testButton.setVisibility(View.VISIBLE);
                    }

                    // Indicators are recolored last, after the labels, using the live
                    // DeviceManager peripherals and not only the settings.
                    updateIndicators();
                } catch (Exception e) {
                    // Any failure, such as a view or setting being unavailable, is printed and the
                    // redraw is abandoned part-way. Labels already set keep their new text.
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Plain factory with no arguments. The fragment reads all of its state from Session and
     * DeviceManager when its view is created.
     */
    public static PeripheralDevicesFragment newInstance() {
        return new PeripheralDevicesFragment();
    }

    /**
     * Sets the appropriate color to the indicator view in the UI. The indicator colors are:
     * 1. Transparent - device not configured
     * 2. Yellow - device configured but not connected
     * 3. Green - device configured and connected
     * @param indicator the indicator view
     * @param device the peripheral device
     * @param isConfigured whether or not the device is configured
     */
    private void applyStatusColor(View indicator, PeripheralDevice device, boolean isConfigured)
    {
        // Only the indicator's existing background drawable is recolored, so the layout must give
        // each indicator a shape, gradient or color background.
        Drawable background = indicator.getBackground();
        int colorToSet;
        // Transparent only when there is neither a live peripheral nor a stored address. Green
        // needs a live peripheral that reports connected. Every other mix is yellow, including a
        // stored address whose peripheral is null and a live peripheral with no stored address.
        if (device == null && !isConfigured) {
            colorToSet = ContextCompat.getColor(context, R.color.transparent);
        } else {
            if (device != null && device.isConnected()) {
                colorToSet = ContextCompat.getColor(context, R.color.green);
            } else {
                colorToSet = ContextCompat.getColor(context, R.color.yellow);
            }
        }

        // Each drawable type exposes its color differently, so the three known kinds are matched
        // one by one. Any other background type is left with its old color.
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(colorToSet);
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(colorToSet);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(colorToSet);
        }
    }

    /**
     * Returns whether or not the provided device is compatible for the specified device type.
     * Only the first known device name found in the device's name is considered.
     * @param deviceAddress the Bluetooth address of the device
     * @param deviceType the device type
     * @return true if the device can be used for the device type, false otherwise
     */
    private boolean matchesDevice(String deviceAddress, int deviceType)
    {
        // The name comes from the system Bluetooth adapter's record for the bonded address. The
        // adapter must therefore exist, and the address must be a valid Bluetooth address string.
        String deviceName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress).getName();
        if (deviceName == null) {
            // A device that reports no name cannot be matched against any pattern, so it is
            // refused for every type.
            return false;
        }
        boolean isAccepted;

        // Scanning starts at index 1, so deviceNames[0] is never tested. The first
        // pattern found in the lower-cased name decides the result, and later patterns are not
        // consulted. Because the name is lower-cased first, only lower-case patterns can match.
        for (int i = 1; i < PeripheralDevice.deviceNames.length; i++) {
            if (deviceName.toLowerCase().contains(PeripheralDevice.deviceNames[i])) {
                // These model rules come before the type mask. A name holding "POSzle" (checked
                // case-sensitively) is refused as a swiper. A name holding "miura" in any case,
                // without "POSzle", is refused as a printer or kitchen printer. Every other match
                // falls through to isTypeSupported with the matching pattern's index.
                if (deviceName.contains("POSzle") && deviceType == 2) {
                    isAccepted = false;
                } else if (deviceName.toLowerCase().contains("miura") && !deviceName.contains("POSzle") &&
                        (deviceType == 1 || deviceType == 4)) {
                    isAccepted = false;
                } else {
                    isAccepted = isTypeSupported(i, deviceType);
                }
                return isAccepted;
            }
        }

        // No pattern matched the name, so the device is not offered for any type.
        isAccepted = false;
        return isAccepted;
    }

    /**
     * Shows a list of the configured peripheral devices that can be tested.
     */
    private void showTestMenu()
    {
        // Only slots with a stored address get an entry, so the menu order is always printer,
        // swiper, scanner, kitchen printer, minus any slots that are empty.
        final ArrayList<String> items = new ArrayList<>();

        if (!Session.getSetting(context, "PrinterAddress").isEmpty()) {
            items.add("Test Printer");
        }

        if (!Session.getSetting(context, "SwiperAddress").isEmpty()) {
            items.add("Test Swiper");
        }

        if (!Session.getSetting(context, "ScannerAddress").isEmpty()) {
            items.add("Test Scanner");
        }

        if (!Session.getSetting(context, "KitchenPrinterAddress").isEmpty()) {
            items.add("Test Kitchen Printer");
        }

        // With no configured slot, no dialog is shown. The test button is normally hidden in that
        // case anyway.
        if (!items.isEmpty()) {
            listener.createDialogBuilder()
                    .setTitle("Test Peripheral Devices")
                    .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The pick is resolved by the label text at the chosen position,
                            // because the position of each entry shifts with which slots are
                            // configured.
                            switch (items.get(which)) {
                                case "Test Printer":
                                    testPrinter();
                                    break;
                                case "Test Swiper":
                                    testSwiper();
                                    break;
                                case "Test Scanner":
                                    testScanner();
                                    break;
                                case "Test Kitchen Printer":
                                    testKitchenPrinter();
                                    break;
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Provides the functionality to test the I/O of a printer.
     */
    private void testPrinter()
    {
        // Printing only starts when DeviceManager reports the primary device ready. Otherwise the
        // user is offered a reconnect instead.
        if (DeviceManager.isPrimaryReady()) {
            // The text is centered across the printer's buffer size, used here as the line width.
            // The four trailing newlines add blank lines after the title.
            String text = PosUtils.centerText("Test Print", DeviceManager.getPrimaryPeripheral().getBufferSize()) + "\n\n\n\n";
            PosUtils.printLine(context, text);
            // An empty line with a break follows the centered text, closing the test print.
            PosUtils.printLineWithBreak(context, "");
        } else {
            listener.createDialogBuilder()
                    .setTitle(getString(R.string.Printer))
                    .setMessage("Printer is not connected")
                    .setPositiveButton(R.string.Reconnect, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reconnect is handed to the listener with false. The dialog closes,
                            // and the result only shows on a later refreshStatus.
                            listener.reconnect(false);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }
    }

    /**
     * Provides the functionality to test the I/O of a kitchen printer.
     */
    private void testKitchenPrinter()
    {
        // Same flow as testPrinter, but checks and prints through the kitchen peripheral and its
        // own buffer size.
        if (DeviceManager.isKitchenReady()) {
            String text = PosUtils.centerText("Test Print", DeviceManager.getKitchenPeripheral().getBufferSize()) + "\n\n\n\n";
            PosUtils.printKitchenLine(context, text);
            PosUtils.printKitchenLines(context, "");
        } else {
            listener.createDialogBuilder()
                    .setTitle(getString(R.string.Kitchen_Printer))
                    .setMessage("Kitchen printer is not connected")
                    .setPositiveButton(R.string.Reconnect, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reconnect goes through the same listener.reconnect(false) call as
                            // for the main printer.
                            listener.reconnect(false);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }
    }

    /**
     * Provides the functionality to test a swiper.
     */
    private void testSwiper()
    {
        // The swiper is armed through startCardRead before the dialog is built. A card read that
        // arrives meanwhile is dropped by onCardRead until cardDialog is showing.
        if (DeviceManager.isSwiperReady()) {
            startCardRead();
            View dialogView = LayoutInflater.from(context).inflate(R.layout.input_dialog_view, null);
            final CurrencyEditText editText = (CurrencyEditText) dialogView.findViewById(R.id.editText);
            // The edit field is set up for a card number, so onCardRead can place the read number
            // there.
            editText.setCardNumberInput();
            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            textView.setText(R.string.Please_Insert_Swipe_Card);

            // The dialog is kept in cardDialog so the card callbacks can find its message and edit
            // views by id.
            cardDialog = listener.createDialogBuilder()
                    .setTitle(R.string.Swiper)
                    .setView(dialogView)
                    .setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PosUtils.hideKeyboard(context, editText);
                            // Closing stops the pending read. Because the dialog cannot be
                            // cancelled, this button is the only way out, and the read is always
                            // stopped when it closes.
                            stopCardRead();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            listener.createDialogBuilder()
                    .setTitle(getString(R.string.Swiper))
                    .setMessage("Swiper is not connected")
                    .setPositiveButton(R.string.Reconnect, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            listener.reconnect(false);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }
    }

    /**
     * Cancels the current card read attempt.
     */
    private void stopCardRead()
    {
        // Does nothing when no swiper is assigned.
        final PeripheralDevice device = DeviceManager.getSwiperPeripheral();
        if (device != null) {
            // The device calls run on a background thread, keeping them off the main thread.
            AsyncTask.execute(new Runnable() {

                public void run()
                {
                    try {
                        // onDetach then onPause, in that order. Any exception is swallowed, so a
                        // failed stop leaves no trace.
                        device.onDetach();
                        device.onPause();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Provides the functionality to test a scanner.
     */
    private void testScanner()
    {
        if (DeviceManager.isScannerReady()) {
            // The listener is marked busy for the whole time the scan dialog is open, and cleared
            // only by its Close button.
            listener.setBusyFlags(true, true);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.input_dialog_view, null);
            final CurrencyEditText editText = (CurrencyEditText) dialogView.findViewById(R.id.editText);
            editText.setTextInput();
            // The multi-line flag is set, then maxLines limits the field to one visible line.
            editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMaxLines(1);
            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            textView.setText(R.string.Find_Order_Dialog_Message);

            // Built with create and not show, so the show listener below can be attached before
            // the dialog first appears.
            cardDialog = listener.createDialogBuilder()
                    .setTitle(R.string.Scanner)
                    .setView(dialogView)
                    .setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PosUtils.hideKeyboard(context, editText);
                            listener.setBusyFlags(false, false);
                        }
                    })
                    .setCancelable(false)
                    .create();
            // The keyboard is hidden once the dialog is on screen, so the field can take scanner
            // input without the soft keyboard covering the dialog.
            cardDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog)
                {
                    PosUtils.hideKeyboard(context, editText);
                }
            });
            // The same cardDialog field is reused, so onScanResult writes into this dialog while
            // it is showing.
            cardDialog.show();
        } else {
            listener.createDialogBuilder()
                    .setTitle(getString(R.string.Scanner))
                    .setMessage("Scanner is not connected")
                    .setPositiveButton(R.string.Reconnect, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            listener.reconnect(false);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }
    }

    /**
     * Update the color indicator for all peripheral devices.
     */
    private void updateIndicators()
    {
        // Each slot pairs its live DeviceManager peripheral with whether its address setting is
        // non-empty. applyStatusColor needs both to tell transparent, yellow and green apart.
        applyStatusColor(printerIndicator, DeviceManager.getPrimaryPeripheral(), !Session.getSetting(context, "PrinterAddress").isEmpty());
        applyStatusColor(swiperIndicator, DeviceManager.getSwiperPeripheral(), !Session.getSetting(context, "SwiperAddress").isEmpty());
        applyStatusColor(scannerIndicator, DeviceManager.getScannerPeripheral(), !Session.getSetting(context, "ScannerAddress").isEmpty());
        applyStatusColor(kitchenPrinterIndicator, DeviceManager.getKitchenPeripheral(), !Session.getSetting(context, "KitchenPrinterAddress").isEmpty());
    }

    /**
     * Present a dialog for the user to provide an IP address for the peripheral device.
     * @param deviceType the peripheral device
     * @param printerModel the model of the printer (if applicable)
     */
    private void showIpAddressDialog(final int deviceType, final int printerModel)
    {
        // Reuses the generic input dialog layout, switched to numeric entry for an IP address.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.input_dialog_view, null);

        final CurrencyEditText editText = (CurrencyEditText) dialogView.findViewById(R.id.editText);
        editText.setNumericInput();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Only digits and dots can be typed, so the field accepts dotted addresses without letters
        // or colons. The format of the address is not checked beyond being non-empty.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        TextView textView = (TextView) dialogView.findViewById(R.id.message);
        // Any deviceType other than 1 gets the kitchen printer title, since only types 1 and 4
        // reach this dialog through showNetworkPrinterDialog.
        textView.setText(R.string.Enter_IP_Address);

        listener.createDialogBuilder()
                .setTitle(deviceType == 1 ? R.string.Printer : R.string.Kitchen_Printer)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Surrounding spaces are trimmed before the empty check and before the
                        // address is compared or used.
                        String inputIP = editText.getText().toString().trim();
                        if (inputIP.isEmpty()) {
                            Toast.makeText(context, R.string.Please_Enter_A_Valid_IP_Address, Toast.LENGTH_LONG).show();
                            // An empty entry shows a toast and opens a fresh copy of the dialog
                            // with the same type and model. This repeats until a value is entered
                            // or Cancel is pressed.
                            showIpAddressDialog(deviceType, printerModel);
                        } else {
                            PosUtils.hideKeyboard(context, editText);

                            if (deviceType == 4 &&
                                    DeviceManager.getPrimaryPeripheral() != null && Session.getSetting(context, "PrinterAddress").replace("TCP:", "").equals(inputIP)) {
                                DeviceManager.setKitchenPeripheral(DeviceManager.getPrimaryPeripheral());
                                DeviceManager.saveAllPeripherals(context);
                                refreshStatus();
                            } else if (deviceType == 1 &&
                                    DeviceManager.getKitchenPeripheral() != null && Session.getSetting(context, "KitchenPrinterAddress").replace("TCP:", "").equals(inputIP)) {
                                DeviceManager.setPrimaryPeripheral(DeviceManager.getKitchenPeripheral());
                                DeviceManager.saveAllPeripherals(context);
                                refreshStatus();
                            } else {
                                // Any other address is handed to the listener with connection type
                                // 4 (network) and the model index chosen in
                                // showNetworkPrinterDialog.
                                listener.connectPeripheral(deviceType, 4, inputIP, printerModel);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel only hides the keyboard, and the slot stays empty.
                        PosUtils.hideKeyboard(context, editText);
                    }
                })
                .show();
    }

    /**
     * Determines if a known peripheral model supports the given device type.
     * @param peripheralIndex the internal index for the peripheral
     * @param deviceType the device type
     * @return true if this device type is supported, false otherwise
     */
    private boolean isTypeSupported(int peripheralIndex, int deviceType)
    {
        // deviceTypeCodes[peripheralIndex] is a bit mask. Bit 1 allows printer and kitchen
        // printer (types 1 and 4), bit 2 allows swiper (type 2), and bit 4 allows scanner (type
        // 3). For example, a mask of 5 accepts types 1, 3 and 4 and refuses 2. Any other
        // deviceType is refused.
        return ((deviceType == 1 || deviceType == 4) &&
                (PeripheralDevice.deviceTypeCodes[peripheralIndex] & 1) > 0) ||
                (deviceType == 2 &&
                (PeripheralDevice.deviceTypeCodes[peripheralIndex] & 2) > 0) ||
                (deviceType == 3 &&
                (PeripheralDevice.deviceTypeCodes[peripheralIndex] & 4) > 0);
    }

    /**
     * Keeps the bonded addresses that matchesDevice accepts for this type, in the order they were
     * returned. The result is empty, not null, when none match.
     */
    private ArrayList<String> findDevices(int deviceType)
    {
        ArrayList<String> devices = PosUtils.getBondedDeviceAddresses();
        ArrayList<String> results = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            if (matchesDevice(devices.get(i), deviceType)) {
                results.add(devices.get(i));
            }
        }

        return results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_peripheral_devices, container, false);
        // The title is set in code on the branded title view rather than taken from the layout.
        final BrandedTextView titleView = (BrandedTextView) rootView.findViewById(R.id.title);
        titleView.setText(getString(R.string.Peripheral_Devices));
        // Each slot row is clickable as a whole, and onClick routes it by identity against these
        // fields.
        printerLayout = (LinearLayout) rootView.findViewById(R.id.printerDeviceLayout);
        printerLayout.setOnClickListener(this);
        swiperLayout = (LinearLayout) rootView.findViewById(R.id.swiperDeviceLayout);
        swiperLayout.setOnClickListener(this);
        scannerLayout = (LinearLayout) rootView.findViewById(R.id.scannerDeviceLayout);
        scannerLayout.setOnClickListener(this);
        printerAddressView = (TextView) rootView.findViewById(R.id.printerAddress);
        printerNameView = (TextView) rootView.findViewById(R.id.printerName);
        swiperAddressView = (TextView) rootView.findViewById(R.id.swiperAddress);
        swiperNameView = (TextView) rootView.findViewById(R.id.swiperName);
        scannerAddressView = (TextView) rootView.findViewById(R.id.scannerAddress);
        scannerNameView = (TextView) rootView.findViewById(R.id.scannerName);
        kitchenPrinterLayout = (LinearLayout) rootView.findViewById(R.id.kitchenPrinterDeviceLayout);
        kitchenPrinterLayout.setOnClickListener(this);
        kitchenPrinterAddressView = (TextView) rootView.findViewById(R.id.kitchenPrinterAddress);
        kitchenPrinterNameView = (TextView) rootView.findViewById(R.id.kitchenPrinterName);

        // Indicators are plain views whose background drawable is recolored in place.
        printerIndicator = rootView.findViewById(R.id.printerIndicator);
        swiperIndicator = rootView.findViewById(R.id.swiperIndicator);
        scannerIndicator = rootView.findViewById(R.id.scannerIndicator);
        kitchenPrinterIndicator = rootView.findViewById(R.id.kitchenPrinterIndicator);

        backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        testButton = rootView.findViewById(R.id.button_test);
        testButton.setOnClickListener(this);

        // The first redraw is posted, not run directly, so it runs on the main thread after
        // onCreateView has returned and every view field above is bound.
        refreshStatus();

        return rootView;
    }

    /**
     * Called when a card has been read. The swiper is stopped at once on a background thread, and
     * the result is then shown through the main handler because the dialog may only be touched on
     * the main thread.
     */
    public void onCardRead(final CardDataParser.PaymentCardData cardData)
    {
        stopCardRead();
        AppConfig.mainHandler.post(new Runnable() {

            @Override
            public void run()
            {
                // A null result, or a dialog that is closed or was never opened, is ignored. A
                // card number that is empty counts as a bad read and the user may swipe again,
                // while any other number is shown in the edit field.
                if (cardDialog != null && cardDialog.isShowing() && cardData != null) {
                    if (cardData.cardNumber.isEmpty()) {
                        TextView message = (TextView) cardDialog.findViewById(R.id.message);
                        message.setText("Bad Card Read. Try again");
                    } else {
                        EditText editText = (EditText) cardDialog.findViewById(R.id.editText);
                        editText.setText(cardData.cardNumber);
                        TextView message = (TextView) cardDialog.findViewById(R.id.message);
                        message.setText("Card read successful");
                    }
                }
            }
        });
    }

    /**
     * Safe to call from any thread, since the work is posted to the main handler. Several calls in
     * a row simply redraw several times.
     */
    public void refreshStatus()
    {
        AppConfig.mainHandler.post(refreshRunnable);
    }

    /**
     * Readies the swiper peripheral for the next card on a background thread. It runs onDetach and
     * onPause, then sets the device's address to the waiting text. Exceptions are swallowed, and
     * nothing happens when no swiper is assigned.
     */
    public void startCardRead()
    {
        final PeripheralDevice device = DeviceManager.getSwiperPeripheral();
        if (device != null) {
            AsyncTask.execute(new Runnable() {

                public void run()
                {
                    try {
                        device.onDetach();
                        device.onPause();
                        device.setAddress(getString(R.string.Waiting_For_Card));
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * A chip card does not supply a number here. The read is stopped, the number field is hidden
     * and the message changes, and only while the test dialog is showing.
     */
    public void onEmvCardInserted()
    {
        stopCardRead();
        AppConfig.mainHandler.post(new Runnable() {

            @Override
            public void run()
            {
                if (cardDialog != null && cardDialog.isShowing()) {
                    EditText editText = (EditText) cardDialog.findViewById(R.id.editText);
                    editText.setVisibility(View.GONE);
                    TextView message = (TextView) cardDialog.findViewById(R.id.message);
                    message.setText("EMV Card Inserted");
                }
            }
        });
    }

    /**
     * Connection types used here: 1 local, 3 Bluetooth, 4 network, 5 USB. Device types are 1
     * printer, 2 swiper, 3 scanner, 4 kitchen printer. Any combination without a case, such as a
     * swiper with type 1, does nothing.
     */
    public void selectDevice(final int deviceType, final int connectionType)
    {
        switch (connectionType) {
            case 1:
                switch (deviceType) {
                    case 1:
                        // Local printer: a scanner, swiper or kitchen peripheral with model code 1
                        // is reused first, tried in that order, and connected. Only when none
                        // qualifies is a new USB peripheral created on "localhost".
                        if (DeviceManager.getScannerPeripheral() != null && DeviceManager.getScannerPeripheral().getModelCode() == 1) {
                            DeviceManager.setPrimaryPeripheral(DeviceManager.getScannerPeripheral());
                            DeviceManager.getPrimaryPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else if (DeviceManager.getSwiperPeripheral() != null && DeviceManager.getSwiperPeripheral().getModelCode() == 1) {
                            DeviceManager.setPrimaryPeripheral(DeviceManager.getSwiperPeripheral());
                            DeviceManager.getPrimaryPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else if (DeviceManager.getKitchenPeripheral() != null && DeviceManager.getKitchenPeripheral().getModelCode() == 1) {
                            DeviceManager.setPrimaryPeripheral(DeviceManager.getKitchenPeripheral());
                            DeviceManager.getPrimaryPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else {
                            // createUsbPeripheral may yield null, so connect is guarded. The null
                            // result is still saved and the view redrawn.
                            DeviceManager.setPrimaryPeripheral(DeviceManager.createUsbPeripheral(context, "localhost", listener.getDeviceSettings(), false));
                            if (DeviceManager.getPrimaryPeripheral() != null) {
                                DeviceManager.getPrimaryPeripheral().connect();
                            }
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        }
                        break;

                    case 3:
                        // Local scanner follows the same reuse order rule, trying primary, swiper,
                        // then kitchen peripheral before creating a new one.
                        if (DeviceManager.getPrimaryPeripheral() != null && DeviceManager.getPrimaryPeripheral().getModelCode() == 1) {
                            DeviceManager.setScannerPeripheral(DeviceManager.getPrimaryPeripheral());
                            DeviceManager.getScannerPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else if (DeviceManager.getSwiperPeripheral() != null && DeviceManager.getSwiperPeripheral().getModelCode() == 1) {
                            DeviceManager.setScannerPeripheral(DeviceManager.getSwiperPeripheral());
                            DeviceManager.getScannerPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else if (DeviceManager.getKitchenPeripheral() != null && DeviceManager.getKitchenPeripheral().getModelCode() == 1) {
                            DeviceManager.setScannerPeripheral(DeviceManager.getKitchenPeripheral());
                            DeviceManager.getScannerPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else {
                            DeviceManager.setScannerPeripheral(DeviceManager.createUsbPeripheral(context, "localhost", listener.getDeviceSettings(), false));
                            if (DeviceManager.getScannerPeripheral() != null) {
                                DeviceManager.getScannerPeripheral().connect();
                            }
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        }
                        break;

                    case 4:
                        // Local kitchen printer tries primary, swiper, then scanner peripheral in
                        // turn before creating a new one.
                        if (DeviceManager.getPrimaryPeripheral() != null && DeviceManager.getPrimaryPeripheral().getModelCode() == 1) {
                            DeviceManager.setKitchenPeripheral(DeviceManager.getPrimaryPeripheral());
                            DeviceManager.getKitchenPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else if (DeviceManager.getSwiperPeripheral() != null && DeviceManager.getSwiperPeripheral().getModelCode() == 1) {
                            DeviceManager.setKitchenPeripheral(DeviceManager.getSwiperPeripheral());
                            DeviceManager.getKitchenPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else if (DeviceManager.getScannerPeripheral() != null && DeviceManager.getScannerPeripheral().getModelCode() == 1) {
                            DeviceManager.setKitchenPeripheral(DeviceManager.getScannerPeripheral());
                            DeviceManager.getKitchenPeripheral().connect();
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else {
                            DeviceManager.setKitchenPeripheral(DeviceManager.createUsbPeripheral(context, "localhost", listener.getDeviceSettings(), false));
                            if (DeviceManager.getKitchenPeripheral() != null) {
                                DeviceManager.getKitchenPeripheral().connect();
                            }
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        }
                        break;
                }
                break;

            case 3:
                // Bluetooth lists only bonded devices whose name fits this type. When none fit, a
                // notice is shown and no picker appears.
                final ArrayList<String> devices = findDevices(deviceType);
                if (devices == null || devices.isEmpty()) {
                    listener.createDialogBuilder()
                            .setMessage(R.string.No_Bluetooth_devices_found)
                            .setPositiveButton(R.string.OK, null)
                            .show();
                    return;
                }

                // Stored addresses are read once here and captured by the picker callback. Changes
                // made while the picker is open are not seen.
                final String printerAddress = Session.getSetting(context, "PrinterAddress");
                final String swiperAddress = Session.getSetting(context, "SwiperAddress");
                final String kitchenPrinterAddress = Session.getSetting(context, "KitchenPrinterAddress");
                // Any deviceType outside 1 to 4 leaves the type name empty, and the title is just
                // the "Add New" text.
                String typeName = "";
                switch (deviceType) {
                    case 1:
                        typeName = getString(R.string.Printer);
                        break;
                    case 2:
                        typeName = getString(R.string.Swiper);
                        break;
                    case 3:
                        typeName = getString(R.string.Scanner);
                        break;
                    case 4:
                        typeName = getString(R.string.Kitchen_Printer);
                        break;
                }

                String dialogTitle = getString(R.string.Add_New) + " " + typeName;
                listener.createDialogBuilder()
                        .setTitle(dialogTitle)
                        .setAdapter(new DeviceListAdapter(context, devices), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String deviceAddress = devices.get(which) == null ? "" :
                                        (String) devices.get(which);
                                // An address already used by another slot makes this slot share
                                // that slot's peripheral instead of opening a second link. Pairs
                                // handled: printer from swiper, swiper from printer, kitchen from
                                // printer, printer from kitchen, kitchen from swiper. The first
                                // pair that matches wins, and the scanner never shares.
                                if (deviceType == 1 && deviceAddress.equals(swiperAddress)) {
                                    DeviceManager.setPrimaryPeripheral(DeviceManager.getSwiperPeripheral());
                                    DeviceManager.saveAllPeripherals(context);
                                    refreshStatus();
                                } else if (deviceType == 2 && deviceAddress.equals(printerAddress)) {
                                    DeviceManager.setSwiperPeripheral(DeviceManager.getPrimaryPeripheral());
                                    DeviceManager.saveAllPeripherals(context);
                                    refreshStatus();
                                } else if (deviceType == 4 && deviceAddress.equals(printerAddress)) {
                                    DeviceManager.setKitchenPeripheral(DeviceManager.getPrimaryPeripheral());
                                    DeviceManager.saveAllPeripherals(context);
                                    refreshStatus();
                                } else if (deviceType == 1 && deviceAddress.equals(kitchenPrinterAddress)) {
                                    DeviceManager.setPrimaryPeripheral(DeviceManager.getKitchenPeripheral());
                                    DeviceManager.saveAllPeripherals(context);
                                    refreshStatus();
                                } else if (deviceType == 4 && deviceAddress.equals(swiperAddress)) {
                                    DeviceManager.setKitchenPeripheral(DeviceManager.getSwiperPeripheral());
                                    DeviceManager.saveAllPeripherals(context);
                                    refreshStatus();
                                } else {
                                    // A new Bluetooth device is handed to the listener with model
                                    // -1, since no model is chosen for Bluetooth.
                                    listener.connectPeripheral(deviceType, connectionType, (String) devices.get(which), -1);
                                }
                            }
                        })
                        .show();
                break;

            case 4:
                // Network asks for a printer model first, and the IP address only after that.
                showNetworkPrinterDialog(deviceType);
                break;

            case 5:
                switch (deviceType) {
                    case 1:
                        // USB printer: a kitchen peripheral with model code 5 is shared, and
                        // connected only if the kitchen device is not already ready. Otherwise the
                        // listener connects a new USB device.
                        if (DeviceManager.getKitchenPeripheral() != null && DeviceManager.getKitchenPeripheral().getModelCode() == 5) {
                            DeviceManager.setPrimaryPeripheral(DeviceManager.getKitchenPeripheral());
                            if (!DeviceManager.isKitchenReady()) {
                                DeviceManager.getPrimaryPeripheral().connect();
                            }
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else {
                            listener.connectPeripheral(deviceType, connectionType, "", -1);
                        }
                        break;

                    case 3:
                        // A USB scanner is always new, with no sharing check.
                        listener.connectPeripheral(deviceType, connectionType, "", -1);
                        break;

                    case 4:
                        // USB kitchen printer mirrors the printer case, sharing a primary device
                        // with model code 5 and connecting it only when the primary is not ready.
                        if (DeviceManager.getPrimaryPeripheral() != null && DeviceManager.getPrimaryPeripheral().getModelCode() == 5) {
                            DeviceManager.setKitchenPeripheral(DeviceManager.getPrimaryPeripheral());
                            if (!DeviceManager.isPrimaryReady()) {
                                DeviceManager.getKitchenPeripheral().connect();
                            }
                            DeviceManager.saveAllPeripherals(context);
                            refreshStatus();
                        } else {
                            listener.connectPeripheral(deviceType, connectionType, "", -1);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Called with a scanner result. It is posted to the main thread and written into whichever
     * test dialog is in cardDialog, only while that dialog is showing.
     */
    public void onScanResult(final String result)
    {
        AppConfig.mainHandler.post(new Runnable() {

            @Override
            public void run()
            {
                if (cardDialog != null && cardDialog.isShowing()) {
                    EditText textEdit = (EditText) cardDialog.findViewById(R.id.editText);
                    textEdit.setText(result);
                    TextView message = (TextView) cardDialog.findViewById(R.id.message);
                    message.setText("Scan successful");
                }
            }
        });
    }

    public void showDeviceTypeDialog(final int deviceType)
    {
        // Options are built per type: Bluetooth when the device-model check passes, Audio Jack for
        // the swiper only when available, USB for all but the swiper, Network only for the
        // printers, and Local for printers and scanner on a special device. For example, a swiper
        // on such a model with an audio jack gets Bluetooth and Audio Jack. A printer gets
        // Bluetooth, USB and Network.
        final ArrayList<String> deviceOptions = new ArrayList<>();

        if (DeviceModel.isNotCasio()) {
            deviceOptions.add(getString(R.string.Bluetooth));
        }

        if (deviceType == 2 && DeviceManager.isAudioJackAvailable()) {
            deviceOptions.add(getString(R.string.Audio_Jack));
        }

        if (deviceType != 2) {
            deviceOptions.add(getString(R.string.USB));
        }

        if (deviceType != 2 && deviceType != 3) {
            deviceOptions.add(getString(R.string.Network));
        }

        // The && binds tighter than ||, so this reads as types 1, 4 or 3, each only on a special
        // device.
        if ((deviceType == 1 || deviceType == 4) &&
                DeviceModel.isSpecialDevice() || deviceType == 3 && DeviceModel.isSpecialDevice()) {
            deviceOptions.add(getString(R.string.Local));
        }

        final String[] names = deviceOptions.toArray(new String[deviceOptions.size()]);
        listener.createDialogBuilder()
                .setTitle(R.string.Choose_Device_Type)
                .setItems(names, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The chosen row is matched by its label text. The order of the else-if
                        // chain does not need to match the order of the list.
                        if (names[which].equals(getString(R.string.Bluetooth))) {
                            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                selectDevice(deviceType, 3);
                            } else {
                                // With Bluetooth off, a loading dialog is shown and a one-shot
                                // listener is registered before enable is called, so the state
                                // change cannot be missed.
                                final LoadingDialog loadingDialog = listener.createLoadingDialog();
                                loadingDialog.setMessage(getString(R.string.Enabling_Bluetooth));
                                loadingDialog.show();
                                listener.getBluetoothListener().setSecondaryListener(new BluetoothStateListener() {

                                    @Override
                                    public void onBluetoothStateChanged()
                                    {
                                        // Intermediate states are ignored. Only the on state
                                        // clears the listener, so that it fires once, and posts to
                                        // the main thread to dismiss the loading dialog and open
                                        // the Bluetooth picker.
                                        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                                            listener.getBluetoothListener().setSecondaryListener(null);
                                            AppConfig.mainHandler.post(new Runnable() {

                                                public void run()
                                                {
                                                    loadingDialog.dismiss();
                                                    // Uses the pendingDeviceType field. When the dialog
                                                    // came from onClick, this equals the deviceType
                                                    // passed in.
                                                    selectDevice(pendingDeviceType, 3);
                                                }
                                            });
                                        }
                                    }
                                });
                                BluetoothAdapter.getDefaultAdapter().enable();
                            }
                        } else if (names[which].equals(getString(R.string.USB))) {
                            selectDevice(deviceType, 5);
                        } else if (names[which].equals(getString(R.string.Audio_Jack))) {
                            // The audio jack bypasses selectDevice and connects straight through
                            // the listener with connection type 2.
                            listener.connectPeripheral(deviceType, 2, "AudioJack", -1);
                        } else if (names[which].equals(getString(R.string.Network))) {
                            selectDevice(deviceType, 4);
                        } else if (names[which].equals(getString(R.string.Serial_port))) {
                            selectDevice(deviceType, 7);
                        } else if (names[which].equals(getString(R.string.Local))) {
                            selectDevice(deviceType, 1);
                        }
                    }
                })
                .show();
    }

    /**
     * The position of the chosen row (0 or 1) is passed on as the printer model, so the order of
     * this array is what each model index refers to.
     */
    public void showNetworkPrinterDialog(final int deviceType)
    {
        final String[] names = new String[] {"Star Micronics", "AZT"};
        listener.createDialogBuilder()
                .setTitle("Network Printer")
                .setItems(names, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showIpAddressDialog(deviceType, which);
                    }
                })
                .show();
    }

    public void removeDevice(final int deviceType)
    {
        // Type 1 and any value outside 2 to 4 keep the printer title.
        String dialogTitle = getString(R.string.Remove_Printer);
        if (deviceType == 2) {
            dialogTitle = getString(R.string.Remove_Swiper);
        } else if (deviceType == 3) {
            dialogTitle = getString(R.string.Remove_Scanner);
        } else if (deviceType == 4) {
            dialogTitle = getString(R.string.Remove_Kitchen_Printer);
        }

        listener.createDialogBuilder()
                .setTitle(dialogTitle)
                .setMessage(R.string.Remove_This_Device)
                .setPositiveButton(R.string.Remove, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The device name is logged before release, while the peripheral still
                        // exists. Only the tapped slot is released. Another slot that shares the
                        // same peripheral keeps its own reference.
                        if (deviceType == 1) {
                            if (DeviceManager.getPrimaryPeripheral() != null) {
                                Session.logUser(context, "Removing Printer: " + DeviceManager.getPrimaryPeripheral().getDeviceName());
                            }
                            DeviceManager.releasePrimaryPeripheral();
                        } else if (deviceType == 2) {
                            if (DeviceManager.getSwiperPeripheral() != null) {
                                Session.logUser(context, "Removing Swiper: " + DeviceManager.getSwiperPeripheral().getDeviceName());
                            }
                            DeviceManager.releaseSwiperPeripheral();
                        } else if (deviceType == 3) {
                            if (DeviceManager.getScannerPeripheral() != null) {
                                Session.logUser(context, "Removing Scanner: " + DeviceManager.getScannerPeripheral().getDeviceName());
                            }
                            DeviceManager.releaseScannerPeripheral();
                        } else if (deviceType == 4) {
                            if (DeviceManager.getKitchenPeripheral() != null) {
                                Session.logUser(context, "Removing Kitchen Printer: " + DeviceManager.getKitchenPeripheral().getDeviceName());
                            }
                            DeviceManager.releaseKitchenPeripheral();
                        }

                        // Saving and redrawing happen after any branch, even when deviceType
                        // matches no slot.
                        DeviceManager.saveAllPeripherals(context);
                        refreshStatus();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are ignored until a listener is attached, since every action below goes through
        // it.
        if (listener == null) return;

        if (view.equals(backButton)) {
            listener.showOptions();
        }

        if (view.equals(printerLayout)) {
            // The slot is read as empty when its name label shows the None text written by
            // refreshRunnable. pendingDeviceType is set before the dialog opens, so the
            // Bluetooth-enable callback can find it later.
            if (printerNameView.getText().toString().equals(getString(R.string.None))) {
                pendingDeviceType = 1;
                showDeviceTypeDialog(pendingDeviceType);
            } else {
                removeDevice(1);
            }
        } else if (view.equals(swiperLayout)) {
            if (swiperNameView.getText().toString().equals(getString(R.string.None))) {
                pendingDeviceType = 2;
                showDeviceTypeDialog(pendingDeviceType);
            } else {
                removeDevice(2);
            }
        } else if (view.equals(scannerLayout)) {
            if (scannerNameView.getText().toString().equals(getString(R.string.None))) {
                pendingDeviceType = 3;
                showDeviceTypeDialog(pendingDeviceType);
            } else {
                removeDevice(3);
            }
        } else if (view.equals(kitchenPrinterLayout)) {
            if (kitchenPrinterNameView.getText().toString().equals(getString(R.string.None))) {
                pendingDeviceType = 4;
                showDeviceTypeDialog(pendingDeviceType);
            } else {
                removeDevice(4);
            }
        } else if (view.equals(testButton)) {
            showTestMenu();
        }
    }
}
