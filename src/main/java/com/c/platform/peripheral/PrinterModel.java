/*
 * Printer models keyed by USB vendor ID, each with a printer type and its own control-mode rules.
 * NUMA gives TOGGLE only on PAYPOINT_1 and PAYPOINT_REFRESH and NONE elsewhere. HONEYWELL reports
 * FULL control on every platform. PrinterDetector finds a model through fromVendorId and then
 * queries it.
 */
package com.c.platform.peripheral;

import com.c.a.status.ControlMode;
import com.c.a.status.Platform;

enum PrinterModel {
    NUMA(1155, PrinterType.NUMA) {
        @Override
        ControlMode controlModeFor(Platform platform) {
            ControlMode result;

            // PAYPOINT_2 and every other platform fall to NONE.
            switch (platform) {
                case PAYPOINT_1:
                case PAYPOINT_REFRESH:
                    result = ControlMode.TOGGLE;
                    break;

                default:
                    result = ControlMode.NONE;
                    break;
            }

            return result;
        }

        @Override
        boolean hasFullControl() {
            return false;
        }
    },

    HONEYWELL(3118, PrinterType.HONEYWELL_N3680) {
        @Override
        ControlMode controlModeFor(Platform platform) {
            return ControlMode.FULL;
        }

        @Override
        boolean hasFullControl() {
            return true;
        }
    };

    private int vendorId;
    private int productId;
    private PrinterType printerType;

    abstract ControlMode controlModeFor(Platform platform);
    abstract boolean hasFullControl();

    PrinterModel(int vendorId, int productId, PrinterType printerType) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.printerType = printerType;
    }

    PrinterModel(int vendorId, PrinterType printerType) {
        this(vendorId, -1, printerType);
    }

    /**
     * Returns the first model with the device's vendor ID, or null. The product ID field, -1 when
     * not given, plays no part in the match.
     */
    static PrinterModel fromVendorId(int vendorId) {
        for (PrinterModel printer : PrinterModel.values()) {
            if (printer.vendorId == vendorId) {
                return printer;
            }
        }
        return null;
    }

    PrinterType getPrinterType() {
      return this.printerType;
    }
}
