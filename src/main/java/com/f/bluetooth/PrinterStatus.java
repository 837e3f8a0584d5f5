package com.f.bluetooth;

/**
 * Printer status as read by a port and decoded by StatusParser. rawStatus holds the status bytes
 * read, rawLength how many of them are valid.
 */
public class PrinterStatus implements Cloneable {
    public byte[] rawStatus = new byte[64];
    public int rawLength;
    public int statusVersion;
    public boolean offline;
    public boolean coverOpen;
    public boolean paperEmpty;
    public boolean cashDrawer;
    public boolean statusVersionAtLeast9;
    public int byte7Value;
    public int byte8Value;
    public boolean byte3Bit2;
    public boolean byte3Bit2Second;
    public boolean byte3Bit3;
    public boolean byte3Bit5;
    public boolean byte3Bit6;
    public boolean byte4Bit1;
    public boolean byte4Bit1Second;
    public boolean byte4Bit2;
    public boolean byte4Bit3;
    public boolean byte4Bit5;
    public boolean byte4Bit6;
    public boolean byte5Bit1;
    public boolean byte5Bit2;
    public boolean byte5Bit5;
    public boolean byte6Bit1;
    public boolean byte6Bit1Second;
    public boolean byte6Bit1Third;
    public boolean byte6Bit1Clear;
    public boolean byte6Bit2Clear;
    public boolean byte6Bit3Clear;
    public boolean byte6Bit6Clear;
    public boolean byte6Bit6Only;

    @Override
    public Object clone() {
        try {
            PrinterStatus copy = (PrinterStatus) super.clone();
            copy.rawStatus = rawStatus.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
