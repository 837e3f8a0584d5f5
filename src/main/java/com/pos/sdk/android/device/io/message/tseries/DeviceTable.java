/*
 * Static lookup tables that UsbScanner matches attached USB hardware against. One table holds
 * device descriptors keyed by vendor, product, class, subclass and protocol, and the other holds
 * accessory entries keyed by manufacturer. Both lists are filled once in static initializers and
 * stay public and mutable.
 */
package com.pos.sdk.android.device.io.message.tseries;

import java.util.ArrayList;

public class DeviceTable {

    public static class DeviceDescriptor {
        /**
         * productIds may hold several ids, but UsbScanner compares only element 0, so each entry
         * needs at least one.
         */
        public int vendorId, productIds[], deviceClass, deviceSubclass, deviceProtocol;
        public  DeviceDescriptor(int vendorId, int productIds[],  int Class, int Subclass, int Protocol){
            this.vendorId = vendorId;
            this.productIds =productIds;
            this.deviceClass= Class;
            this.deviceSubclass=Subclass;
            this.deviceProtocol= Protocol;
        }
    }
    // vendor id, product ids, device class, subclass, protocol
    public static final ArrayList<DeviceDescriptor> devices= new ArrayList<>();
    static {
        devices.add(new DeviceDescriptor(0x04D8, new int[]{0x204}, 0x00, 0x00, 0x00));
        devices.add(new DeviceDescriptor(0x2AC0, new int[]{0x5425}, 0x00, 0x00, 0x00));
        devices.add(new DeviceDescriptor(0x0483, new int[]{0x5731}, 0x00, 0x00, 0x00));
    }

    public static class AccessoryInfo {
        /**
         * model is copied into the scan result bundle; only manufacturer takes part in matching.
         */
        public String manufacturer, model;
        public AccessoryInfo(String manufacturer, String model){
            this.manufacturer = manufacturer;
            this.model = model;
        }
    }

    public static final ArrayList<AccessoryInfo> accessories= new ArrayList<>();
    static {
        accessories.add(new AccessoryInfo("Powa", "mcu"));
    }

}
