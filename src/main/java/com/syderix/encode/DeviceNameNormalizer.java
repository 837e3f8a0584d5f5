package com.syderix.encode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Names a USB printer the way sysfs does ("bus-port", e.g. "1-5") and reads the sysfs attributes
 * of the device a "usb:" address names ("usb:1-5" or "usb:sn:SERIAL").
 */
class DeviceNameNormalizer {
    private static final String SYS_USB_DEVICES = "/sys/bus/usb/devices/";
    private final File deviceDir;

    DeviceNameNormalizer(String address) {
        this.deviceDir = findDevice(address);
    }

    /** "/dev/bus/usb/001/005" gives "1-5"; any other path gives "". */
    static String normalize(String devPath) {
        if (devPath == null || !devPath.startsWith("/dev/bus/usb/")) {
            return "";
        }
        String[] parts = devPath.substring("/dev/bus/usb/".length()).split("/");
        if (parts.length < 2) {
            return "";
        }
        return parts[0].replaceFirst("^0+", "") + "-" + parts[1].replaceFirst("^0+", "");
    }

    /** The attribute's text, "" when the device or attribute is not there. */
    String getValue(String key) {
        if (deviceDir == null) {
            return "";
        }
        return readFile(new File(deviceDir, key));
    }

    private static File findDevice(String address) {
        if (address == null || !address.toLowerCase().startsWith("usb:")) {
            return null;
        }
        String name = address.substring("usb:".length());
        File[] devices = new File(SYS_USB_DEVICES).listFiles();
        if (devices == null) {
            return null;
        }
        for (File device : devices) {
            if (name.toLowerCase().startsWith("sn:")) {
                if (name.substring("sn:".length()).equals(readFile(new File(device, "serial")))) {
                    return device;
                }
            } else if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    private static String readFile(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }
}
