/*
 * Keeps one process-wide manager built for a platform and creates the device adapters that
 * platform gets. getInstance rebuilds the singleton whenever the requested platform differs from
 * the cached one. Each setup routine fills the five API fields. The routines that depend on
 * peripherals first build a PeripheralInventory, which itself asks ProductInfo for the current
 * product. The getters only hand back what setup stored, including null for devices a platform
 * does not get.
 */
package com.c.platform;

import android.content.Context;

import com.c.a.api.BarcodeReaderApi;
import com.c.a.api.CashDrawerApi;
import com.c.a.api.CustomerDisplayApi;
import com.c.a.api.DeviceMarkerApi;
import com.c.a.api.PrinterApi;
import com.c.a.barcode.UsbBarcodeReaderImpl;
import com.c.a.device.StubBarcodeReader;
import com.c.a.device.UsbBarcodeReader;
import com.c.a.hardware.BarcodeReaderAdapter;
import com.c.a.hardware.CashDrawerAdapter;
import com.c.a.hardware.CustomerDisplayAdapter;
import com.c.a.hardware.ExternalDeviceAdapter;
import com.c.a.hardware.PrinterAdapter;
import com.c.a.status.Platform;
import com.c.platform.error.PlatformException;
import com.c.platform.peripheral.PeripheralInventory;

public class PlatformManager {
    private Context context;
    private BarcodeReaderApi printer;
    private CashDrawerApi display;
    private CustomerDisplayApi reader;
    private PrinterApi channel;
    private DeviceMarkerApi sensor;
    /**
     * The singleton and the platform it was built for are both static, so every caller shares
     * them, and getInstance replaces them together.
     */
    private static PlatformManager instance = null;
    private static Platform platform = null;

    private PlatformManager(Context context) {
        this.context = context;
    }

    /**
     * A call with the cached platform returns the existing instance unchanged, whatever context is
     * passed. A different platform builds a new one. PAYPOINT_1 and AECM throw before the cache is
     * touched, so the previous instance and platform stay.
     */
    public static PlatformManager getInstance(Platform newPlatform, Context context) throws PlatformException {
        if (instance == null || platform != newPlatform) {
            // The singleton outlives its callers, so it keeps the application context rather than
            // the one passed in.
            context = context.getApplicationContext();
            switch (newPlatform) {
                case PAYPOINT_REFRESH:
                    instance = new PlatformManager(context);
                    instance.setupPayPointRefresh();
                    break;
                case PAYPOINT_2:
                    instance = new PlatformManager(context);
                    instance.setupPayPoint2();
                    break;
                case I_SERIES_1:
                case I_SERIES_2:
                case PUCK:
                    instance = new PlatformManager(context);
                    instance.setupDevices(context);
                    break;
                case PAYPOINT_1:
                case AECM:
                    throw new PlatformException("Unsupported Elo Platform", newPlatform);
                default:
                    return null;
            }

            // This is set only after setup returns. If setup throws, the next call with this
            // platform builds again.
            platform = newPlatform;
        }

        return instance;
    }

    public static ProductInfo getProductInfo() {
        return ProductInfo.getCurrent();
    }

    /**
     * Chooses the printer field's implementation from the inventory's printer type: NUMA gets
     * BarcodeReaderAdapter and HONEYWELL_N3680 gets UsbBarcodeReaderImpl. The other four fields
     * are filled every time.
     */
    private void setupPayPointRefresh() {
        PeripheralInventory peripheralInventory = createInventory(this.context);
        switch (peripheralInventory.getPrinterType()) {
            case NUMA:
                this.printer = new BarcodeReaderAdapter(this.context);
                break;
            case HONEYWELL_N3680:
                this.printer = new UsbBarcodeReaderImpl(this.context);
                break;
        }

        this.display = new CashDrawerAdapter(this.context);
        this.reader = new CustomerDisplayAdapter(this.context);
        this.sensor = new ExternalDeviceAdapter(this.context);
        this.channel = new PrinterAdapter(this.context);
    }

    /**
     * Needs no inventory: the printer field always gets the USB implementation and the channel is
     * null.
     */
    private void setupPayPoint2() {
        this.printer = new UsbBarcodeReaderImpl(this.context);
        this.display = new CashDrawerAdapter(this.context);
        this.reader = new CustomerDisplayAdapter(this.context);
        this.sensor = new ExternalDeviceAdapter(this.context);
        this.channel = null;
    }

    /**
     * Used for I_SERIES_1, I_SERIES_2 and PUCK. Printer and display depend on what the inventory
     * found, reader and channel are always null, and sensor is always created.
     */
    private void setupDevices(Context context) {
        final PeripheralInventory inventory = createInventory(context);

        // Here NUMA maps to StubBarcodeReader, not BarcodeReaderAdapter. A detected printer always
        // has a type, so this switch never sees null.
        if (inventory.hasPrinter()) {
            switch (inventory.getPrinterType()) {
                case NUMA:
                    this.printer = new StubBarcodeReader(this.context);
                    break;

                case HONEYWELL_N3680:
                    this.printer = new UsbBarcodeReader(this.context);
                    break;
            }
        } else {
            this.printer = null;
        }

        // On these platforms the channel detector sets no channel itself. A channel, and so a
        // display, appears only when a printer brand with a port count above zero was found.
        if (inventory.hasChannel()) {
            this.display = new CashDrawerAdapter(this.context);
        } else {
            this.display = null;
        }

        this.reader = null;

        this.sensor = new ExternalDeviceAdapter(this.context);

        this.channel = null;
    }

    public BarcodeReaderApi getPrinter() {
        return this.printer;
    }

    public CashDrawerApi getDisplay() {
        return this.display;
    }

    public CustomerDisplayApi getReader() {
        return this.reader;
    }

    public DeviceMarkerApi getSensor() {
        return this.sensor;
    }

    public PrinterApi getChannel() {
        return this.channel;
    }

    /**
     * Each call builds a new inventory, whose constructor runs refresh straight away.
     */
    public static PeripheralInventory createInventory(Context context) {
        return new PeripheralInventory(context);
    }
}
