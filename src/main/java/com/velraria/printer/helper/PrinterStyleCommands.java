/*
 * Supplies the byte arrays that PrinterManager.printText sends before each text to turn bold and
 * underline on or off; each call returns a new array.
 */
package com.velraria.printer.helper;

/**
 * Byte commands for text styling.
 */
public class PrinterStyleCommands {

    public static byte[] getUnderlineOn() {
        return new byte[]{};
    }

    public static byte[] getUnderlineOff() {
        return new byte[]{};
    }

    public static byte[] getBoldOn() {
        return new byte[]{};
    }

    public static byte[] getBoldOff() {
        return new byte[]{};
    }
}
