/*
 * Device details that BluetoothScanner fills in by name through setFieldValue.
 */
package com.e.a.a.a.b.model;

import java.lang.reflect.Field;

public class PrinterInfo {
    public String deviceName;

    /**
     * An unknown name or a value of the wrong type throws inside the try and is swallowed, so the
     * object stays unchanged.
     */
    public void setFieldValue(String name, Object value) {
        Field field;
        try {
            field = PrinterInfo.class.getDeclaredField(name);
            field.set(this, value);
        } catch (Exception ignore) {
        }
    }
}
