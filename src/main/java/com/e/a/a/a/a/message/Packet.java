/*
 * Builds and reads the five-byte header that Command puts in front of each chunk. Bytes 0 and 1
 * hold the length, low byte first. Byte 2 holds a device code, byte 3 a packet type and byte 4 a
 * sequence number. Per-device send and receive counters live in two static maps shared by every
 * packet and command. Command.sendNext stamps the receive counter into byte 4. Command.onAck
 * advances the send counter and steps both counters back when a sequence reset reply arrives.
 */
package com.e.a.a.a.a.message;

import java.util.HashMap;
import java.util.Map;

public class Packet {
	
	/**
	 * Created on first use by the getters below, keyed by Device code byte.
	 */
	static volatile Map<Byte, Integer> txSequences = null;
	static volatile Map<Byte, Integer> rxSequences = null;
	
	/**
	 * All zero until set, which reads back as device MCU and type DATA.
	 */
	byte[] bytes = new byte[5];


	/**
	 * Puts every Device code in the map, so the get calls that unbox the Integer never meet a
	 * missing key for a known device.
	 */
	private static void fillSequences(Map<Byte, Integer> sequences, int value) {
		for (Device device : Device.values()) {
			sequences.put(device.getCode(), value);
		}
	}
	
	public static Map<Byte, Integer> getTxSequences() {
		if (txSequences == null) {
			txSequences = new HashMap<Byte, Integer>();
			fillSequences(txSequences,  0);
		}
		return txSequences;
	}
	
	public static Map<Byte, Integer> getRxSequences() {
		if (rxSequences == null) {
			rxSequences = new HashMap<Byte, Integer>();
			fillSequences(rxSequences, 0);
		}
		return rxSequences;
	}
	
    /**
     * Codes do not follow declaration order: USBCOM_1 is 0x06 and USBCOM_2 is 0x05, and the FTDI
     * pair is swapped the same way.
     */
    public enum Device
    {
        MCU((byte) 0x00 ),//Main controller
        PRINTER((byte) 0x01 ),
        CASH_DRAWER((byte) 0x02 ),
        ROTATION_SENSOR((byte) 0x03 ),
        USBCOM_INTERNAL((byte) 0x04 ),
        USBCOM_1((byte) 0x06 ),
        USBCOM_2((byte) 0x05 ),
        FTDI_INTERNAL((byte) 0x07 ),
        FTDI_1((byte) 0x09 ),
        FTDI_2((byte) 0x08 ),
        HID_INTERNAL((byte) 0x0A ),
        HID_1((byte) 0x0B ),
        HID_2((byte) 0x0C ),
        SCANNER_MCU((byte) 0x30 ),
        SCANNER_SSI((byte) 0x31 ),
        SCANNER_BARCODE((byte) 0x32);
    	
		private Device(byte code) {
			this.code = code;
		}
		
		/**
		 * Linear scan that returns null for an unknown code, so getDevice can return null.
		 */
		public static Device fromCode(byte code) {
			for (Device d : Device.values()) {
				if (Byte.compare(d.getCode(), code) == 0) {
					return d;
				}
			}
			return null;
		}
		
		public byte getCode() {
			return code;
		}
		
		private byte code;
    }
	
    public enum Type
    {
        DATA ((byte) 0x00),
        ACKNOWLEDGEMENT ((byte) 0x01),
        EVENT ((byte)  0x02);
    	
		private byte code;
		private Type(byte code) {
			this.code = code;
		}

		/**
		 * Returns null for any byte other than 0, 1 or 2.
		 */
		public static Type fromCode(byte code) {
			for (Type t : Type.values()) {
				if (t.getCode() == code) {
					return t;
				}
			}
			return null;
		}

		public byte getCode() {
			return code;
		}
    }

    public Packet() {
    	
    }
    
    /**
     * Copies only the header; an input shorter than five bytes leaves the header all zero instead
     * of failing.
     */
    public Packet(byte[] b) {
    	this();
    	if (b.length >= 5) {
    		for (int i = 0; i < 5; i++) {
    			bytes[i] = b[i];
    		}
    	}
    }
    
    public static void setRxSequence(Device device, int value) {
    	getRxSequences().put(device.getCode(), value);
    }

    public static void setTxSequence(Device device, int value) {
    	getTxSequences().put(device.getCode(), value);
    }

    public static void resetSequences() {
    	fillSequences(getTxSequences(),0);
    	fillSequences(getRxSequences(), 0);
    }
    
    public static int getRxSequence(Device device) {
    	return getRxSequences().get(device.getCode());
    }

    public static int getTxSequence(Device device) {
    	return getTxSequences().get(device.getCode());
    }

    public static void incrementRxSequence(Device device) {
    	// Wraps modulo 256, so 255 becomes 0.
    	setRxSequence(device, (getRxSequence(device) + 1) % 256);
    }

    public static void incrementTxSequence(Device device) {
    	setTxSequence(device, (getTxSequence(device) + 1) % 256);
    }

    public static void decrementRxSequence(Device device) {
        int value = getRxSequence(device) - 1;
        if (value < 0)
        {
        	// Wraps at 0: 0 becomes 255.
        	value = 255;
        }
        setRxSequence(device, value);
    }

    public static void decrementTxSequence(Device device) {
    	int value = getTxSequence(device) - 1;
    	if (value < 0) {
    		value = 255;
    	}
        setTxSequence(device, value);
    }

	//check sum
	//last byte, only for sequence
    public void setChecksum(int value) {
    	// Keeps only the low eight bits; Command passes the device's receive counter here.
    	bytes[4] = (byte) value;
    }

    /**
     * Stores a 16-bit length, low byte first: 300 gives byte 0 = 44 and byte 1 = 1. Values above
     * 65535 keep only their low 16 bits.
     */
    public void setLength(long length) {
    	bytes[0] = (byte)(length & 255);
    	//  1111 1111
    	bytes[1] = (byte)((length >> 8) & 255);
    }
    
    public void setType(Type value) {
    	bytes[3] = value.getCode();
    }
    
    public void setDevice(Device value) {
    	bytes[2] = value.getCode();
    }
    
    /**
     * Writes into dest itself and returns that same array; Command.slice leaves the first five
     * bytes free for this. Arrays shorter than five come back unchanged.
     */
    public byte[] copyTo(byte[] dest) {
		byte[] result = dest;
		if (dest.length >= 5) {
			for (int i = 0; i < 5; i++) {
				result[i] = bytes[i];
			}
		}
		return result;
    }

	//длинна пакета
    public int getLength() {
		// Masks each byte so values 128 to 255 do not turn negative; bytes 44 and 1 give 300.
		return (((int) bytes[1] & 0xff) << 8) | ((int) bytes[0] & 0xff);
    }
    
    public Device getDevice() {
    	return Device.fromCode(bytes[2]);
    }
    
    public Type getType() {
    	return Type.fromCode(bytes[3]);
    }
    

	/** Device values under the printer module's names (ApiTypes, Target, Source). */
	public static class ApiTypes {
		/**
		 * Seven of the sixteen Device constants; the rest are reached through Device directly.
		 */
		public static final Device MCU = Device.MCU;
		public static final Device PRINTER = Device.PRINTER;
		public static final Device CASH_DRAWER = Device.CASH_DRAWER;
		public static final Device ROTATION_SENSOR = Device.ROTATION_SENSOR;
		public static final Device HID_INTERNAL = Device.HID_INTERNAL;
		public static final Device HID_1 = Device.HID_1;
		public static final Device HID_2 = Device.HID_2;

		public static Device fromCode(byte code) {
			return Device.fromCode(code);
		}
	}

	/**
	 * Target and Source add nothing and expose the same constants as ApiTypes.
	 */
	public static class Target extends ApiTypes {
	}

	public static class Source extends ApiTypes {
	}

	/** Type values under the printer module's name. */
	public static class PacketType {
		/**
		 * EVENT has no alias here.
		 */
		public static final Type DATA = Type.DATA;
		public static final Type ACKNOWLEDGEMENT = Type.ACKNOWLEDGEMENT;
	}

	/** Same as getDevice. */
	public Device getApiType() {
		return getDevice();
	}

	/** Same as getType. */
	public Type getPacketType() {
		return getType();
	}

	/** Same as setDevice. */
	public void setTarget(Device value) {
		setDevice(value);
	}

	/** Same as setDevice. */
	public void setApiType(Device value) {
		setDevice(value);
	}

	/** Same as resetSequences. */
	public static void reset() {
		// Sets every device's send and receive counters back to 0; because they are static, this
		// affects all packets and commands at once.
		resetSequences();
	}

	/** The sequence byte (byte 4). */
	public int getId() {
		// Masked to 0 to 255, the same range the counters wrap within.
		return bytes[4] & 0xff;
	}

	/** Sequences here are counted per device, not held per id, so there is nothing to release. */
	public static void releaseId(int id) {
	}
}
