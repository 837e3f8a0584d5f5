/*
 * Keeps one static on/off flag per named scan option, written through public setters and read
 * directly by code in the same package. The state is shared across the whole process and lasts
 * until a setter changes it.
 */
package com.obmeren.core;

/**
 * Symbologies the scan screen looks for, as set from its launching intent.
 */
public final class Order {
    /**
     * These fields are package-private with no getters, so only classes in com.obmeren.core can
     * read them. Each starts false until its setter runs.
     */
    static boolean upce;
    static boolean ean8;
    static boolean ean13;
    static boolean qrCode;
    static boolean code128;
    static boolean code39;
    static boolean code93;
    static boolean dataMatrix;
    static boolean itf;
    static boolean rss14;
    static boolean sticky;
    static boolean codabar;

    /**
     * The private constructor means the class is used only through its static members.
     */
    private Order() {
    }

    /**
     * Each setter overwrites its flag without validation or synchronization, so the last call
     * wins.
     */
    public static void setUpce(boolean on) { upce = on; }
    public static void setEan8(boolean on) { ean8 = on; }
    public static void setEan13(boolean on) { ean13 = on; }
    public static void setQrCode(boolean on) { qrCode = on; }
    public static void setCode128(boolean on) { code128 = on; }
    public static void setCode39(boolean on) { code39 = on; }
    public static void setCode93(boolean on) { code93 = on; }
    public static void setDataMatrix(boolean on) { dataMatrix = on; }
    public static void setItf(boolean on) { itf = on; }
    public static void setRss14(boolean on) { rss14 = on; }
    public static void setSticky(boolean on) { sticky = on; }
    public static void setCodabar(boolean on) { codabar = on; }
}
