/*
 * Maps printer and port values to the single bytes or byte arrays used for them. Enums with
 * fromCode find a constant by scanning values() for a matching getCode() and return null when none
 * matches; the rest offer no lookup, and some expose no getter for their code.
 */
package com.cyrilin.sdk.lib.api.printer;

/**
 * Status codes and other constants
 */
public class PrinterConstants {

    /**
     * Codes run 0 to 7 in declaration order, so each code equals the constant's ordinal.
     */
    public enum PrinterResult {
        SUCCESSFUL((byte) 0),
        ERROR_HEAD_UP((byte) 1),
        ERROR_OUT_OF_PAPER((byte) 2),
        ERROR_VOLTAGE((byte) 3),
        ERROR_THERMAL_MOTOR((byte) 4),
        ERROR_HARDWARE((byte) 5),
        ERROR_RECEIVING_DATA((byte) 6),
        READY((byte) 7);

        private byte code;

        PrinterResult(byte code) {
            this.code = code;
        }
    }

    public enum PrintOrientation {
        PRIMARY((byte) 0),
        ROTATED((byte) 1);
        
        private byte code;
        
        PrintOrientation(byte code) {
        	this.code = code;
        }
        
        /**
         * Linear search over both constants; fromCode((byte) 1) returns ROTATED and any byte other
         * than 0 or 1 returns null.
         */
        public static PrintOrientation fromCode( byte code ) {
	        for( PrintOrientation value : values() ) {
	        	if( value.getCode() == code ) {
	        		return value;
	        	}
	        }
	        return null;
        }
        
        public byte getCode() {
        	return code;
        }
    }

    /**
     * Codes do not follow declaration order: CLOSED is 1 and OPEN is 0, so ordinal() cannot stand
     * in for the code.
     */
    public enum LidState {
        CLOSED((byte) 1),
        OPEN((byte) 0);
        
        private byte code;
        
        LidState(byte code) {
        	this.code = code;
        }
        
        /**
         * fromCode((byte) 0) returns OPEN; any byte other than 0 or 1 returns null.
         */
        public static LidState fromCode( byte code ) {
	        for( LidState value : values() ) {
	        	if( value.getCode() == code ) {
	        		return value;
	        	}
	        }
	        return null;
        }
        
        public byte getCode() {
        	return code;
        }
    }

    /**
     * SUCCESSFUL is 1 and ERROR is 0, the reverse of PrinterResult, where 0 means SUCCESSFUL.
     */
    public enum CommandResult {
        SUCCESSFUL((byte) 1),
        ERROR((byte) 0);
        
        private byte code;
        
        CommandResult(byte code) {
        	this.code = code;
        }
    }

    /**
     * Numbered ports count down, with FTDI_1 at 9 and FTDI_2 at 8. The port enums use disjoint
     * ranges (USB 4–6, FTDI 7–9, HID 10–12), so a byte matches in at most one of their fromCode
     * methods.
     */
    public enum FtdiPort {
        FTDI_INTERNAL((byte) 7),
        FTDI_1((byte) 9),
        FTDI_2((byte) 8);
  
        private byte code;
        
        FtdiPort(byte code) {
        	this.code = code;
        }
        
        /**
         * Returns null for any byte outside 7–9.
         */
        public static FtdiPort fromCode( byte code ) {
	        for( FtdiPort value : values() ) {
	        	if( value.getCode() == code ) {
	        		return value;
	        	}
	        }
	        return null;
        }
        
        public byte getCode() {
        	return code;
        }
    }

    /**
     * As with FtdiPort, the numbered ports count down: HID_1 is 12 and HID_2 is 11.
     */
    public enum HidPort {
        HID_INTERNAL((byte) 10),
        HID_1((byte) 12),
        HID_2((byte) 11);

        private byte code;

        HidPort(byte code) {
            this.code = code;
        }

        /**
         * Returns null for any byte outside 10–12.
         */
        public static HidPort fromCode( byte code ) {
            for( HidPort value : values() ) {
                if( value.getCode() == code ) {
                    return value;
                }
            }
            return null;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Codes 0 and 1, with no getter or lookup.
     */
    public enum InputDevice {
        KEYBOARD((byte) 0),
        MOUSE((byte) 1);  
        
        private byte code;
        
        InputDevice(byte code) {
        	this.code = code;
        }
        
    }

    /**
     * USBCOM_1 is 6 and USBCOM_2 is 5, again descending.
     */
    public enum UsbPort {
        USB_INTERNAL((byte) 4),
        USBCOM_1((byte) 6),
        USBCOM_2((byte) 5);
        
        private byte code;
        
        UsbPort(byte code) {
        	this.code = code;
        }
        
        /**
         * Returns null for any byte outside 4–6.
         */
        public static UsbPort fromCode( byte code ) {
	        for( UsbPort value : values() ) {
	        	if( value.getCode() == code ) {
	        		return value;
	        	}
	        }
	        return null;
        }
        
        public byte getCode() {
        	return code;
        }
    }

    /**
     * Codes start at 1; no constant has code 0.
     */
    public enum UpdateError {
        INVALID_IMAGE((byte) 1),
        UPDATE_NOT_ALLOWED((byte) 2);
        
        private byte code;
        
        UpdateError(byte code) {
        	this.code = code;
        }
    }

    /**
     * Each constant is built with an empty array, so getBytes returns zero bytes for every code
     * page.
     */
    public enum CodePage {
        CP_USA(new byte[]{}),
        CP_FRENCH(new byte[]{}),
        CP_GERMAN(new byte[]{}),
        CP_UK(new byte[]{}),
        CP_DENMARK(new byte[]{}),
        CP_SWEDEN(new byte[]{}),
        CP_ITALY(new byte[]{}),
        CP_SPAIN(new byte[]{}),
        CP_JAPAN(new byte[]{}),
        CP_NORWAY(new byte[]{}),
        CP_DENMARK2(new byte[]{}),
        CP_SPAIN2(new byte[]{}),
        CP_LATIN_AMERICA(new byte[]{}),
        CP_JAPAN2(new byte[]{}),
        CP_DEFAULT(new byte[]{}),
        CP_ADDITIONAL(new byte[]{}),
        CP_KANJI(new byte[]{});
        
        private byte bytes[];

        CodePage(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    /**
     * Like CodePage, every barcode type carries an empty array.
     */
    public enum BarcodeType {
        UPC_A(new byte[]{}),
        UPC_E(new byte[]{}),
        JAN_EAN_13(new byte[]{}),
        JAN_EAN_8(new byte[]{}),
        CODE_39(new byte[]{}),
        ITF(new byte[]{}),
        CODE_128_CODE_A(new byte[]{}),
        CODE_128_CODE_B(new byte[]{});
        
        private byte bytes[];

        BarcodeType(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    /**
     * Codes are not contiguous: 0x60, then 0x73 to 0x75.
     */
    public enum BeepSpeed {
        SPEED_FAST((byte) 0x60),
        SPEED_MEDIUM((byte) 0x73),
        SPEED_SLOW((byte) 0x74),
        AUTOMATIC((byte) 0x75);
        
        private byte code;
        
        BeepSpeed(byte code) {
        	this.code = code;
        }

        /** Same as getCode. */
        public byte getValue() {
        	return code;
        }
        
        public byte getCode() {
        	return code;
        }
    }

    /**
     * Codes run 0x00 to 0x19 in declaration order, so each code equals its ordinal. 0x00–0x09 are
     * short beeps and 0x0A–0x13 long beeps, each group five high then five low; 0x14–0x19 are the
     * warble and mixed patterns.
     */
    public enum BeepPattern {
        SHORT_1_BEEP_HIGH((byte) 0x00),
        SHORT_2_BEEP_HIGH((byte) 0x01),
        SHORT_3_BEEP_HIGH((byte) 0x02),
        SHORT_4_BEEP_HIGH((byte) 0x03),
        SHORT_5_BEEP_HIGH((byte) 0x04),
        SHORT_1_BEEP_LOW((byte) 0x05),
        SHORT_2_BEEP_LOW((byte) 0x06),
        SHORT_3_BEEP_LOW((byte) 0x07),
        SHORT_4_BEEP_LOW((byte) 0x08),
        SHORT_5_BEEP_LOW((byte) 0x09),
        LONG_1_BEEP_HIGH((byte) 0x0A),
        LONG_2_BEEP_HIGH((byte) 0x0B),
        LONG_3_BEEP_HIGH((byte) 0x0C),
        LONG_4_BEEP_HIGH((byte) 0x0D),
        LONG_5_BEEP_HIGH((byte) 0x0E),
        LONG_1_BEEP_LOW((byte) 0x0F),
        LONG_2_BEEP_LOW((byte) 0x10),
        LONG_3_BEEP_LOW((byte) 0x11),
        LONG_4_BEEP_LOW((byte) 0x12),
        LONG_5_BEEP_LOW((byte) 0x13),
        FAST_WARBLE_BEEP_4_HI_LO_HI_LO((byte) 0x14),
        SLOW_WARBLE_BEEP_4_HI_LO_HI_LO((byte) 0x15),
        MIX_1_BEEP_2_HI_LO((byte) 0x16),
        MIX_2_BEEP_2_LO_HI((byte) 0x17),
        MIX_3_BEEP_3_HI_LO_HI((byte) 0x18),
        MIX_4_BEEP_3_LO_HI_LO((byte) 0x19);  
        
        private byte code;
        
        BeepPattern(byte code) {
        	this.code = code;
        }
        
        public byte getCode() {
        	return code;
        }
    }
    
}
