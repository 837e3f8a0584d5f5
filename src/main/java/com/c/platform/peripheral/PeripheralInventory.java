/*
 * Gathers, for the current product, which card reader, printer, printer brand, channel and line
 * mode are present, using five detectors that share one cycle. Construction takes the product from
 * PlatformManager and calls refresh at once. Refresh resets every detector and gives each one the
 * platform. It then feeds every USB device from UsbManager to all five and finally passes a
 * detected brand's port count to the channel detector. The public queries only read detector
 * state.
 */
package com.c.platform.peripheral;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.c.a.status.ControlMode;
import com.c.platform.PlatformManager;
import com.c.platform.ProductInfo;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Snapshot of attached peripherals for the current product. Only supported platforms scan; on
 * others every query reports no peripheral.
 */
public class PeripheralInventory {

    private Context context;
    private ProductInfo productInfo;
    private CardReaderDetector cardReader;
    private PrinterDetector printer;
    private PrinterBrandDetector printerBrand;
    private GenericChannelDetector channel;
    private LineModeDetector lineMode;

    /**
     * The detectors get the caller's context while the inventory keeps the application context.
     * productInfo is null on an unknown device, and isSupportedPlatform checks for that before
     * anything reads its platform.
     */
    public PeripheralInventory(Context context) {
        this.context = context.getApplicationContext();
        this.productInfo = PlatformManager.getProductInfo();

        this.cardReader = new CardReaderDetector(context);
        this.printer = new PrinterDetector(context);
        this.printerBrand = new PrinterBrandDetector(context);
        this.channel = new GenericChannelDetector(context);
        this.lineMode = new LineModeDetector(context);

        this.refresh();
    }

    /**
     * Runs after reset and before the scan, so presets such as the RONGTA brand are in place and a
     * matching USB device can replace them.
     */
    private void applyPlatform() {
        this.cardReader.configureForPlatform(this.productInfo.platform);
        this.printer.setPlatform(this.productInfo.platform);
        this.printerBrand.configureForPlatform(this.productInfo.platform);
        this.channel.configureForPlatform(this.productInfo.platform);
        this.lineMode.configureForPlatform(this.productInfo.platform);
    }

    /**
     * Each device goes to all five detectors in the map's iteration order. For detectors that
     * record matches, the last matching device stays.
     */
    private void scanDevices() {
        UsbManager usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> devices = deviceList.values().iterator();

        while (devices.hasNext()) {
            UsbDevice device = devices.next();

            Log.d("Inventory", "Collecting device " + device.getDeviceName() + ", VendorId = " +
                    device.getVendorId() + ", ProductId = " + device.getProductId());
            this.cardReader.onDeviceAttached(device);
            this.printer.onDeviceAttached(device);
            this.printerBrand.onDeviceAttached(device);
            this.channel.onDeviceAttached(device);
            this.lineMode.onDeviceAttached(device);
        }
    }

    /**
     * Six of the seven platforms are listed, AECM being the missing one, and a null productInfo
     * also gives false.
     */
    public boolean isSupportedPlatform() {
        boolean isSupportedPlatform = false;

        if (this.productInfo != null) {
            switch (this.productInfo.platform) {
                case I_SERIES_1:
                case I_SERIES_2:
                case PUCK:
                case PAYPOINT_1:
                case PAYPOINT_REFRESH:
                case PAYPOINT_2:
                    isSupportedPlatform = true;
            }
        }

        return isSupportedPlatform;
    }

    public ProductInfo getProductInfo() {
        return this.productInfo;
    }

    /**
     * Order matters. reset clears the previous scan, applyPlatform presets defaults and GPIO mode,
     * the scan overrides them, and only then is the port count applied. Unknown products and AECM
     * skip the scan.
     */
    public void refresh() {
        if (!this.isSupportedPlatform()) {
            return;
        }
        this.cardReader.reset();
        this.printer.reset();
        this.printerBrand.reset();
        this.channel.reset();
        this.lineMode.reset();
        this.applyPlatform();
        this.scanDevices();

        // On PAYPOINT_1 and PAYPOINT_REFRESH, the preset RONGTA brand counts as detected but
        // reports 0 ports, so the channel keeps its GPIO setup. A STAR or EPSON device replaces
        // the brand, which moves the channel to the printer route with one pulse.
        if (this.printerBrand.isDetected()) {
            int portCount = this.printerBrand.getPortCount();

            if (portCount > 0) {
                this.channel.configurePrinter(portCount);
            }
        }
    }

    public boolean hasCardReader() {
        return this.cardReader.isDetected();
    }

    public boolean hasPrinter() {
        return this.printer.isDetected();
    }

    public PrinterType getPrinterType() {
        return this.printer.getPrinterType();
    }

    public boolean hasFullPrinterControl() {
        return this.printer.hasFullControl();
    }

    /**
     * Depends on the platform given in applyPlatform: a NUMA printer reports TOGGLE on PAYPOINT_1
     * and NONE on PAYPOINT_2.
     */
    public ControlMode getControlMode() {
        return this.printer.getControlMode();
    }

    public boolean hasChannel() {
        return this.channel.hasChannel();
    }

    public boolean hasPrinterBrand() {
        return this.printerBrand.isDetected();
    }

    /**
     * Null when no brand is set. On PAYPOINT_1 and PAYPOINT_REFRESH this is RONGTA even with no
     * printer attached.
     */
    public PrinterMaker getPrinterMaker() {
        return this.printerBrand.getMaker();
    }

}
