package com.belberen.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PeripheralDevice;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Turns reader output into PaymentCardData objects. It handles raw swipe text, STX-separated
 * fields, binary packets, FS-separated fields and 'D'-separated track 2. Most parsers return null
 * when no track is found.
 */
public class CardDataParser
{    
    /**
     * Card and reader data for one read. String fields start as empty strings rather than null.
     * The class is Parcelable, so writeToParcel and the Parcel constructor must keep the same
     * field order.
     */
    public static class PaymentCardData implements Parcelable, Serializable
    {
    	public String  track1 = "";
    	public String  track2 = "";
    	public String  cardNumber = "";
    	public String  expirationDate = "";
    	public String  serviceCode = "";
    	public String  cardholderName = "";
    	public String  encryptedTrack;
        public String  last4;
    	public String  sessionId = "";
		public String  reference = "";
    	public boolean emv = false;
    	public boolean contactless = false;
        public boolean swiped = false;

    	public String  serial = "";
    	public String  model = "";
    	public String  firmware = "";
    	public String  macAddress = "";
    	public String  hardwareId = "";
    	public String  sdkVersion = "";
    	public boolean encrypted = false;
    	public boolean valid = false;
    	public int     status = 0;
    	/**
    	 * -1 is the starting error code until setErrorCode is called.
    	 */
    	public int     errorCode = -1;
    	public double  amount = 0.0;

        // =====================================================================
        // Construction        

    	public PaymentCardData() {
            encryptedTrack = "";
            last4 = "";

            // Device fields come from the current swiper peripheral. With no peripheral they stay
            // empty, except firmware, which becomes "0".
            PeripheralDevice device = DeviceManager.getSwiperPeripheral();
            serial = device == null ? "" : device.getDeviceInfo();
            model = device == null ? "" : device.getDeviceId();
            firmware = device == null ? "0" : device.getVersion();
            macAddress = device == null ? "" : device.getSerialNumber();
            hardwareId = device == null ? "" : device.getFirmwareVersion();
            sdkVersion = device == null ? "" : device.getProductName();
    	}
    	
    	/**
    	 * The argument called name is stored in cardNumber and the one called PAN in
    	 * cardholderName. Callers below pass the account number as name and the text between the
    	 * '^' separators as PAN. encryptedTrack and last4 are not set here and stay null.
    	 */
    	public PaymentCardData(String track1, String track2, String name, String date, String code, String PAN) {
            this.track1 = track1;
            this.track2 = track2;
            cardNumber = name;
            expirationDate = date;
            serviceCode = code;
            cardholderName = PAN;
    		
            sessionId = "";
            reference = "";

            emv = false;
            contactless = false;
            swiped = false;

            PeripheralDevice device = DeviceManager.getSwiperPeripheral();
            serial = device == null ? "" : device.getDeviceInfo();
            model = device == null ? "" : device.getDeviceId();
            firmware = device == null ? "0" : device.getVersion();
            macAddress = device == null ? "" : device.getSerialNumber();
            hardwareId = device == null ? "" : device.getFirmwareVersion();
            sdkVersion = device == null ? "" : device.getProductName();
    	}

    	/**
    	 * Same argument placement as the six-argument form, plus the encrypted block, last four
    	 * digits and EMV flag. contactless and swiped always start false.
    	 */
    	public PaymentCardData(String track1, String track2, String name, String date, String code, String PAN, 
    	                       String encryptedTrack, String last4, boolean isEMV ) {
            this.track1 = track1;
            this.track2 = track2;
            cardNumber = name;
            expirationDate = date;
            cardholderName = PAN;
            serviceCode = code;
            this.encryptedTrack = encryptedTrack;
            this.last4 = last4;
            emv = isEMV;

            contactless = false;
            swiped = false;
            sessionId = "";
            reference = "";

            PeripheralDevice device = DeviceManager.getSwiperPeripheral();
            serial = device == null ? "" : device.getDeviceInfo();
            model = device == null ? "" : device.getDeviceId();
            firmware = device == null ? "0" : device.getVersion();
            macAddress = device == null ? "" : device.getSerialNumber();
            hardwareId = device == null ? "" : device.getFirmwareVersion();
            sdkVersion = device == null ? "" : device.getProductName();
    	}

    	public PaymentCardData(String track1, String track2, String name, String date, String code, String PAN, 
                String encryptedTrack, String last4, boolean isEMV, String sessionID) {
            // Delegates so the peripheral fields are read in one place, then replaces the empty
            // session id.
            this( track1, track2, name, date, code, PAN, encryptedTrack, last4, isEMV );
            sessionId = sessionID;
        }

        // Constructor from Parcel
        public PaymentCardData(Parcel parcel) {
            // Deserialize the String fields first
            String[] rawVals = new String[17 + 1];
            // The array length must equal the 18 strings writeToParcel writes, because
            // Parcel.readStringArray into a given array requires a matching length. Reads follow
            // the write order: the string array, then emv, contactless, swiped, status, errorCode
            // and amount.
            parcel.readStringArray(rawVals);
            track1 = rawVals[0];
            track2 = rawVals[1];
            cardNumber = rawVals[2];
            expirationDate = rawVals[3];
            cardholderName = rawVals[4];
            serviceCode = rawVals[5];
            encryptedTrack = rawVals[6];
            last4 = rawVals[7];
            sessionId = rawVals[8];
            reference = rawVals[9];
            emv = (parcel.readInt() == 1);
            contactless = (parcel.readInt() == 1);
            swiped = (parcel.readInt() == 1);
            serial = rawVals[10];
            model = rawVals[11];
            firmware = rawVals[12];
            macAddress = rawVals[13];
            hardwareId = rawVals[14];
            sdkVersion = rawVals[15];
            // encrypted and valid travel as "1"/"0" strings inside the array rather than as ints.
            encrypted = rawVals[16].equals("1");
            valid = rawVals[17].equals("1");
            status = parcel.readInt();
            errorCode = parcel.readInt();
            amount = parcel.readDouble();

            // Only the first ten strings are replaced with "" when the parcel held null. The
            // device strings keep whatever was read.
            if (track1 == null) track1 = "";
            if (track2 == null) track2 = "";
            if (cardNumber == null) cardNumber = "";
            if (expirationDate == null) expirationDate = "";
            if (cardholderName == null) cardholderName = "";
            if (serviceCode == null) serviceCode = "";
            if (encryptedTrack == null) encryptedTrack = "";
            if (last4 == null) last4 = "";
            if (sessionId == null) sessionId = "";
            if (reference == null) reference = "";
        }

        // =====================================================================
        // Public

    	/**
    	 * Returns the device serial number for the device that received this card.
    	 * 
    	 * @return String - The device serial number for the device that received this card.
    	 */
    	public String getSerial() {
    		return serial;
    	}
    	
    	/**
    	 * Sets the transaction amount.
    	 * 
    	 * @param amount double - The transaction amount.
    	 * @hide
    	 */
    	public void setAmount(double amount) {
    		this.amount = amount;
    	}
    	
    	/**
    	 * Sets the transaction status.
    	 * 
    	 * @param status int - the transaction status.
    	 * @hide
    	 */
    	public void setStatus(int status) {
    		this.status = status;
    	}
    	
    	
    	/** 
    	 * Parses the specified track data string and populates the card data fields 
    	 * accordingly. 
    	 * 
    	 * @param track - String - The track data embedded in this string will be parsed and
    	 * 		  fields inside the card data will be populated accordingly
    	 */
    	public void loadTrack(String track)
        {
    		// Track 1 is the text between '%' and '?'. Track 2 is searched from the first ';', so
    		// the '?' that ends track 1 is not taken as part of it.
    		String track1 = PosUtils.substringBetween(track, "%", "?");

            // Set starting position of track 2 
            int track2Start = track.indexOf(";") == -1 ? 0 : track.indexOf(";");
            
            String track2 = PosUtils.substringBetween(track.substring(track2Start),";","?");
            
            // With neither track found, the method returns and leaves every field as it was.
            if(track1.equals("") && track2.equals(""))
                return;
            
            // Fields not found in the tracks keep their current values
            String name = cardNumber;
            String date = expirationDate;
            String code = serviceCode;
            String PAN = cardholderName;
            
            if(!track1.equals("")) {
                int start_idx = 0;
                int end_idx = 0;
                // Track 1 body is one leading character, account number, '^', name, '^', then four
                // date digits and three code digits. For "B4111111111111111^DOE/JOHN^2512101" this
                // gives cardNumber "4111111111111111", cardholderName "DOE/JOHN", date "2512" and
                // code "101". Fewer than seven characters after the second '^' makes substring
                // throw StringIndexOutOfBoundsException.
                start_idx = track1.indexOf("^", start_idx);
                end_idx = track1.indexOf("^", start_idx + 1);
                // The track text is stored even when the '^' separators are missing and no fields
                // are parsed.
                this.track1 = track1;
                
                if(start_idx != -1 && end_idx != -1) {
            		name = track1.substring(1, start_idx);
            		name = PosUtils.removeChar(name, ' ');
            		PAN = track1.substring(start_idx + 1, end_idx);
            		
            		date = track1.substring(end_idx + 1, (end_idx + 1) + 4);
            		code = track1.substring((end_idx + 1) + 4, ((end_idx + 1) + 4) + 3);
            	}
            }
            // Track 2 is read after track 1, so when both are present its account number, date and
            // code win. cardholderName comes only from track 1. "4111111111111111=2512101" gives
            // the same account number, date "2512" and code "101".
            if(!track2.equals("")) {
                int start_idx = 0;
                start_idx = track2.indexOf("=", start_idx);
                this.track2 = track2;
                
                if(start_idx != -1) {
            		name = track2.substring(0, start_idx);
            		name = PosUtils.removeChar(name, ' ');
            		
            		date = track2.substring(start_idx + 1, (start_idx + 1) + 4);
            		code = track2.substring((start_idx + 1) + 4, ((start_idx + 1) + 4) + 3);
            	}
            }
            
            // Reorder YYMM as MMYY
            if(date.length() == 4)
                date = date.substring(2, 4) + date.substring(0, 2);
            
            // After the swap above, "2512" read from the track is stored as "1225". A date of any
            // other length, including an empty one, is stored unchanged.
            cardNumber = name;
            expirationDate = date;
            serviceCode = code;
            cardholderName = PAN;
            
            // last4 is refreshed only for account numbers longer than four characters; otherwise
            // the previous value stays.
            if(cardNumber.length() > 4)
                last4 = cardNumber.substring(cardNumber.length() - 4);
        }
    	
    	/**
    	 * Sets whether this card was read as EMV data.
    	 * 
    	 * @param emv
    	 * @hide
    	 */
    	public void setEmvFlag(boolean emv) {
    		this.emv = emv;
    	}
    	
    	/** 
    	 * Returns the model of the card reader that received this card.
    	 * 
    	 * @return String - the model of the card reader that received this card.
    	 */
    	public String getModel() {
    		return model;
    	}
    	
    	/**
    	 * Sets the transaction error code as an integer.
    	 * 
    	 * @param errorCode
    	 * @hide
    	 */
    	public void setErrorCode(int errorCode) {
    		this.errorCode = errorCode;
    	}
    	
    	/**
    	 * Sets the first track as a String
    	 * @param track1
    	 * @hide
    	 */
    	public void setTrack1(String track1) {
    		this.track1 = track1;
    	}
        
    	/**
    	 * Returns true if this card was last seen by contactless chip, false otherwise.
    	 * 
    	 * @return boolean - true if this card was last seen by contactless chip, false otherwise.
    	 */
    	public boolean isContactless() {
    		return contactless;
    	}
    	
    	/** 
    	 * Sets whether the contactless chip was used to obtain this card's information.
    	 * @param contactless
    	 * @hide
    	 */
    	public void setContactless(boolean contactless) {
    		this.contactless = contactless;
    	}
    	
    	/**
    	 * Returns the card reader's firmware version.
    	 * 
    	 * @return String - the card reader's firmware version.
    	 */
    	public String getFirmware() {
    		return firmware;
    	}
    	
    	/**
    	 * Sets the second track as a String
    	 * @param track2
    	 * @hide
    	 */
    	public void setTrack2(String track2) {
    		this.track2 = track2;
    	}
    	
    	/** 
    	 * Sets whether the magstripe was used to obtain this card's information. 
    	 * @param swiped
    	 * @hide
    	 */
    	public void setSwiped(boolean swiped) {
    		this.swiped = swiped;
    	}
    	
    	/**
    	 * Returns the MAC address of the device that received this card.
    	 * 
    	 * @return String - the MAC address of the device that received this card.
    	 */
    	public String getMacAddress() {
    		return macAddress;
    	}
    	
    	/**
    	 * @hide
    	 */
    	public void setEncryptedTrack(String encryptedTrack) {
    		this.encryptedTrack = encryptedTrack;
    	}
    	
    	/**
    	 * Sets whether this card data object's data is encrypted.
    	 * 
    	 * @param encrypted
    	 * @hide
    	 */
    	public void setEncrypted(boolean encrypted) {
    		this.encrypted = encrypted;
    	}
    	
        // Parcelable's interface method
        @Override
    	public int describeContents() {
    		return 0;
    	}
    	
    	/**
    	 * Returns the hardware ID of the device that received this card.
    	 * 
    	 * @return String - the hardware ID of the device that received this card.
    	 */
    	public String getHardwareId() {
    		return hardwareId;
    	}
    	
    	/**
    	 * Sets the device serial number
    	 * 
    	 * @param serial
    	 * @hide
    	 */
    	public void setSerial(String serial) {
    		this.serial = serial;
    	}
    	    	
    	/**
    	 * Sets whether this card data is valid.
    	 * 
    	 * @param valid
    	 * @hide
    	 */
    	public void setValid(boolean valid) {
    		this.valid = valid;
    	}
    	
    	/**
    	 * Returns the SDK version used to process this card.
    	 * 
    	 * @return String - the SDK version used to process this card.
    	 */
    	public String getSdkVersion() {
    		return sdkVersion;
    	}
    	
    	/**
    	 * Sets the model of the device that received this card.
    	 * 
    	 * @param model
    	 * @hide
    	 */
    	public void setModel(String model) {
    		this.model = model;
    	}
    	
    	/** 
    	 * Sets the firmware version of the device that received this card.
    	 * @param firmware
    	 * @hide
    	 */
    	public void setFirmware(String firmware) {
    		this.firmware = firmware;
    	}
    	
        /**
         * Returns the transaction reference number, if applicable.
         * @return String transaction reference number
         */
    	public String getReference() {
    		return reference;
    	}
    	
    	/** 
    	 * Sets the MAC address of the device that received this card.
    	 * @param MACAddress
    	 * @hide
    	 */
    	public void setMacAddress(String MACAddress) {
    		macAddress = MACAddress;
    	}
    	
    	/**
    	 * Returns whether this card data is valid.
    	 * 
    	 * @return boolean - whether this card data is valid.
    	 */
    	public boolean isValid() {
    		return valid;
    	}
    	
    	/**
    	 * Sets a hardware ID of the device that received this card.
    	 * 
    	 * @param hardwareID
    	 * @hide
    	 */
    	public void setHardwareId(String hardwareID) {
    		hardwareId = hardwareID;
    	}
    	
    	/** 
    	 * Returns the transaction status as an integer.
    	 * @return int - the transaction status as an integer.
    	 */
    	public int getStatus() {
    		return status;
    	}
    	
    	/**
    	 * Sets the SDK version used to process this card.
    	 * 
    	 * @param SDKVersion
    	 * @hide
    	 */
    	public void setSdkVersion(String SDKVersion) {
    		sdkVersion = SDKVersion;
    	}
    	
        /**
         * Returns the transaction error code.
         * @return int error code
         */
    	public int getErrorCode() {
    		return errorCode;
    	}
    	
        /**
         * Sets the session ID.
         * @hide
         */
    	public void setSessionId(String sessionId) {
    		this.sessionId = sessionId;
    	}
    	
    	/**
    	 * Sets the reference number for this transaction.
    	 * 
    	 * @param reference
    	 * @hide
    	 */
    	public void setReference(String reference) {
    		this.reference = reference;
    	}

        /**
         * Write order must match the Parcel constructor: 18 strings first, with encrypted and
         * valid as "1"/"0" at the end, then three flags, status, errorCode and amount. A new field
         * needs both sides and the array size there changed together.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Serialize the String fields first
            parcel.writeStringArray(new String[]{track1, track2, cardNumber, expirationDate, cardholderName, serviceCode,
                    encryptedTrack, last4, sessionId, reference, serial, model, firmware, macAddress, hardwareId,
                    sdkVersion, encrypted?"1":"0", valid?"1":"0"});

            parcel.writeInt(emv ? 1 : 0);
            parcel.writeInt(contactless ? 1 : 0);
            parcel.writeInt(swiped ? 1 : 0);
            parcel.writeInt(status);
            parcel.writeInt(errorCode);
            parcel.writeDouble(amount);
        }

        /**
         * Android finds the Parcelable factory through a public static field named CREATOR, which
         * rebuilds objects through the Parcel constructor.
         */
        public static final Parcelable.Creator<PaymentCardData> CREATOR = new Parcelable.Creator<PaymentCardData>() {

            @Override
            public PaymentCardData createFromParcel(Parcel parcel) {
                return new PaymentCardData(parcel);
            }

            @Override
            public PaymentCardData[] newArray(int size) {
                return new PaymentCardData[size];
            }
        };

        // Contactless type:
        public static String contactlessTypeName(int cless) {
        	// Codes 1 to 4 map to scheme names. Any other value, including 0, gives "None".
        	switch(cless) {
        		case 1:
        			return "PayPass";
        		case 2:
        			return "PayWave";
        		case 3:
        			return "ExpressPay";
        		case 4:
        			return "Dpas";
        		default:
        			return "None";
        	}
        }
        
        // Entry Mode:
        public static String entryModeName(int mode) {
        	// Here 0 is a real mode, "MagStripe". Only values outside 0 to 3 give "None".
        	switch(mode) {
        		case 1:
        			return "EMV";
        		case 0:
        			return "MagStripe";
        		case 2:
        			return "Mobile MagStripe";
        		case 3:
        			return "Mobile EMV";
        		default:
        			return "None";
        	}
        }
    }

    // Parser functions
    // ====================================================================
    
    /**
     * Splits the string into the fields that follow each delimiter.
     * 
     * @param value - The <code>String</code> data.
     * @param splitHere - The <code>String</code> identifying where the the <code>String</code> should be split.
     * @return the fields following each delimiter; text before the first delimiter is skipped
     */
    public static String[] split(String value, String splitHere) {      
        // split("a|b|c", "|") gives ["b", "c"], "a||b" gives ["", "b"], "|" alone gives [""], and
        // a string without the delimiter gives an empty array.
        int current = 0;

        Vector strings = new Vector();

        for (int prev = 0; (current = value.indexOf(splitHere, prev)) != -1; ) {
            // prev becomes the start of the next delimiter, so each field runs from just after one
            // delimiter up to the next.
            prev = value.indexOf(splitHere, current + splitHere.length());

            // The last field runs to the end of the string
            if (prev == -1) {
                strings.addElement(value.substring(current + splitHere.length()));
                break;
            }

            strings.addElement(value.substring(current + splitHere.length(), prev));
        }

        String[]d = new String[strings.size()];

        current = 0;

        Enumeration enumeration = strings.elements();

        while (enumeration.hasMoreElements())
            d[current++] = (String)enumeration.nextElement();

        return d;
    }

    /**
     * Picks the parser from the connected swiper. No peripheral means the text is parsed as raw
     * swipe data. Model codes 2, 5 and 7 always use the STX field format. For other models the
     * device type decides, and an unlisted type returns null. An E2EMode setting of "1" makes the
     * field parser refuse clear data.
     */
    public PaymentCardData parseCardData(Context context, String cardData)
    {
        PaymentCardData data;
        PeripheralDevice peripheral = DeviceManager.getSwiperPeripheral();
        
        if(peripheral == null) {
            // Raw data
            data = parseRawTrack(cardData);
        } else if (peripheral.getModelCode() != 5 && peripheral.getModelCode() != 7 && peripheral.getModelCode() != 2) {
            // Get device and parse the data accordingly
            switch(peripheral.getDeviceType()) {
            case 1:
            case 2:
                // Tracks are delimited
                data = parseDelimitedTracks(cardData);
                break;
            case 3:
                data = parseTrackFields(cardData, Session.getSetting(context, "E2EMode").equals("1"));
                break;
            case 4:
            case 8:
                data = parseTrackFields(cardData, Session.getSetting(context, "E2EMode").equals("1"));
                break;
            case 7:
            case 10:
            case 16:
                // Raw data
                data = parseRawTrack(cardData);
                break;
            default:
                data = null;
                break;
            }
        } else {
            // These models deliver delimited track fields
            data = parseTrackFields(cardData, Session.getSetting(context, "E2EMode").equals("1"));
        }

        return data;
    }
    
    /**
     * Parses the data as raw track data.
     *  
     * @param rawData
     * @return the raw track as a PaymentCardData object
     */
    public PaymentCardData parseRawTrack(String rawData) {
    	// The no-argument constructor fills the device fields before the tracks are loaded. If no
    	// track is found, an object with empty card fields is returned rather than null.
    	PaymentCardData carddata = new PaymentCardData();
        carddata.loadTrack(rawData);
        
        return carddata;
    }
    
    /**
     * Parses track data delivered as STX-delimited fields.
     * 
     * @param rawData
     * @param encrypted
     * @return the parsed card data, or null if both tracks are empty
     */
    public PaymentCardData parseTrackFields(String rawData, boolean encrypted) { 
        // Fields are separated by STX (0x02). The layout is: 0 entry flag ("1" for EMV), 1
        // encrypted block, 2 track 1, 3 track 2, 5 last four digits, 6 the value stored as
        // cardholderName, 7 date, 8 service code. Field 9 (account number) and field 10 (session
        // id) are optional. The -1 limit keeps trailing empty fields, so the field count does not
        // shrink.
        PaymentCardData carddata = null;
        
        // Delimited temp[] array
        String temp[] = rawData.split(String.format("%c", 2), -1);

        // Any other count is not this format. When encryption is required, the result carries
        // "ENCRYPT_REQUIRED" in cardholderName and empty card fields. Otherwise the whole input is
        // retried as raw swipe text.
        if (temp.length != 9 && temp.length != 10 && temp.length != 11) {
            if (encrypted) {    // Return encryption required status
            	return new PaymentCardData("", "", "", "", "", "ENCRYPT_REQUIRED"); 
            } else { // Parse as a raw track if data is non-encrypted!
            	return parseRawTrack(rawData); 
            }
        }

        boolean emv = false;
        // temp[0] must be an integer; other text throws NumberFormatException.
        if (Integer.parseInt(temp[0]) == 1) {
            emv = true;
        }
        String encryptedData = temp[1];
        String aTrack1       = temp[2];
        String aTrack2       = temp[3];
        String last4         = temp[5];
        String PAN           = temp[6];
        String date          = temp[7];
        String code          = temp[8];
        String sessionId     = "";

        // Card number field; the 9-field format falls back to the sixth field
        String name = last4;
        if (temp.length >= 10) {
            name = temp[9];
        }
        
        if (temp.length >= 11) {
            sessionId = temp[10];
        }
        
        // Both tracks empty returns null, even for EMV reads.
        if (aTrack1.equals("") && aTrack2.equals("")) {
            return null;
        }
            
        // EMV reads keep the reader's fields as sent, including a date that is not reordered.
        // Non-EMV reads are parsed below, or answered with "ENCRYPT_REQUIRED" when encryption is
        // required.
        if (!emv) {
            if (encrypted) {	// For all encrypted track data with non-EMV entry mode, return encryption required status
                return new PaymentCardData("", "", "", "", "", "ENCRYPT_REQUIRED");
            }
            
            // Track1 (non-EMV)
            if (!aTrack1.equals("")) {
                // Remove start and end sentinels, if present
                if(aTrack1.startsWith("%")) {
                    aTrack1 = aTrack1.substring(1, aTrack1.length());
                }

                if(aTrack1.endsWith("?")) {
                    aTrack1 = aTrack1.substring(0, aTrack1.length() - 1);
                }

                int start_idx = 0;
                int end_idx = 0;
                start_idx = aTrack1.indexOf("^", start_idx);
                end_idx = aTrack1.indexOf("^", start_idx + 1);

                if(start_idx != -1 && end_idx != -1) {
                    // The first character is skipped. The reader's values are replaced only when
                    // both '^' are found.
                    name = aTrack1.substring(1, start_idx);
                    name = PosUtils.removeChar(name, ' ');
                    PAN = aTrack1.substring(start_idx + 1, end_idx);

                    date = aTrack1.substring(end_idx + 1, (end_idx + 1) + 4);
                    code = aTrack1.substring((end_idx + 1) + 4, ((end_idx + 1) + 4) + 3);
                }
            }

            // Track2 (non-EMV)
            if (!aTrack2.equals("")) {
                // Remove start and end sentinels, if present
                if(aTrack2.startsWith(";")) {
                    aTrack2 = aTrack2.substring(1, aTrack2.length());
                }

                if(aTrack2.endsWith("?")) {
                    aTrack2 = aTrack2.substring(0, aTrack2.length() - 1);
                }

                int start_idx = 0;
                start_idx = aTrack2.indexOf("=", start_idx);

                if(start_idx != -1) {
                    // Track 2 values replace any taken from track 1.
                    name = aTrack2.substring(0, start_idx);
                    name = PosUtils.removeChar(name, ' ');
                    date = aTrack2.substring(start_idx + 1, (start_idx + 1) + 4);
                    code = aTrack2.substring((start_idx + 1) + 4, ((start_idx + 1) + 4) + 3);
                }
            }

            // Reorder YYMM as MMYY
            if (date.length() == 4) {
                date = date.substring(2, 4) + date.substring(0, 2);
            }
        }
        
        // Tracks are passed on without sentinels on the non-EMV path and exactly as received on
        // the EMV path.
        carddata = new PaymentCardData(aTrack1, aTrack2, name, date, code, PAN, encryptedData, last4, emv, sessionId);
        
        return carddata;
    }
    
    /**
     * Parses binary card data received from the reader.
     *  
     * @param data
     * @param encrypted
     * @return the card data, or null if the packet format is unknown
     */
    public PaymentCardData parseBinaryData(byte[] data, boolean encrypted)
    {
        // STX-framed packets (first byte 0x02) carry a format byte at offset 3. 0x80 and 0x00 are
        // parsed, and any other value returns null. Block reads are checked with inBounds, so a
        // short packet returns null rather than throwing.
        StringBuffer hexString = new StringBuffer();
        PaymentCardData carddata = new PaymentCardData();
        String aTrack1 = "";
        String aTrack2 = "";
        int index = 3;

        if(data.length > 0 && data[0] == 2)
        {
            if(data.length <= index)
            {
                return null;
            }

            if(data[index] == (byte)0x80)
            {
                // Header bytes 3 to 9 must exist: format byte, a flag byte, three block lengths
                // and two presence masks.
                if(!inBounds(data, index, 7))
                {
                    return null;
                }

                if((data[index + 1] & 0x04) != 0)
                {
                }

                // Block lengths are padded to a multiple of 8
                int ksnLen = data[index + 2];
                // Each length is rounded up to a multiple of 8: 10 becomes 16, and 16 stays 16.
                if(ksnLen % 8 != 0)
                {
                    ksnLen = ksnLen + (8 - (ksnLen % 8));
                }

                int encryptedPanLen = data[index + 3];
                if(encryptedPanLen % 8 != 0)
                {
                    encryptedPanLen = encryptedPanLen + (8 - (encryptedPanLen % 8));
                }

                int lrcLen = data[index + 4];
                if(lrcLen % 8 != 0)
                {
                    lrcLen = lrcLen + (8 - (lrcLen % 8));
                }

                byte expected_tags1 = data[index + 5];
                boolean hasTrack1 = ((expected_tags1 & 0x01) != 0);
                boolean hasTrack2 = ((expected_tags1 & 0x02) != 0);
                boolean hasTrack3 = ((expected_tags1 & 0x04) != 0);
                boolean hasExpTags = ((expected_tags1 & 0x80) != 0);

                byte extra_tags = data[index + 6];
                boolean hasIpek = ((extra_tags & 0x01) != 0);
                boolean hasKsn2 = ((extra_tags & 0x02) != 0);
                boolean hasMagStripeTags = ((extra_tags & 0x04) != 0);
                boolean hasAttackDetecTags = ((extra_tags & 0x08) != 0);
                boolean hasEncryptedCCNum = ((extra_tags & 0x10) != 0);
                boolean hasEncryptedWrappedKey = ((extra_tags & 0x20) != 0);
                boolean hasClearPAN = ((extra_tags & 0x40) != 0);
                boolean hasErrorTags = ((extra_tags & 0x80) != 0);

                int tlv_len = 10;

                // Clear tracks start at the fixed offset 10, right after the header, in the order
                // 1, 2, 3. With no '?' a track takes the rest of the packet. A '?' in the last
                // byte leaves no room for the extra byte, so the method returns null.
                if(hasTrack1)
                {
                    int track1Len = 0;

                    // Track runs up to its end sentinel '?' plus the following byte
                    while(10 + track1Len < data.length)
                    {
                        if(data[10 + track1Len] == 0x3f)
                        {
                            track1Len += 2;
                            break;
                        }
                        track1Len++;
                    }
                    if(!inBounds(data, 10, track1Len))
                    {
                        return null;
                    }
                    byte[] track1 = new byte[track1Len];
                    System.arraycopy(data, 10, track1, 0, track1Len);
                    aTrack1 = new String(track1);
                    tlv_len += track1Len;
                }

                if(hasTrack2)
                {
                    int track2Len = 0;

                    while(tlv_len + track2Len < data.length)
                    {
                        if(data[tlv_len + track2Len] == 0x3f)
                        {
                            track2Len += 2;
                            break;
                        }
                        track2Len++;
                    }
                    if(!inBounds(data, tlv_len, track2Len))
                    {
                        return null;
                    }
                    byte[] track2 = new byte[track2Len];

                    System.arraycopy(data, tlv_len, track2, 0, track2Len);
                    aTrack2 = new String(track2);
                    tlv_len += track2Len;
                }

                if(hasTrack3)
                {
                    int track3Len = 0;

                    while(tlv_len + track3Len < data.length)
                    {
                        if(data[tlv_len + track3Len] == 0x3f)
                        {
                            track3Len += 2;
                            break;
                        }
                        track3Len++;
                    }
                    if(!inBounds(data, tlv_len, track3Len))
                    {
                        return null;
                    }
                    byte[] track3 = new byte[track3Len];
                    System.arraycopy(data, tlv_len, track3, 0, track3Len);
                    new String(track3);
                    tlv_len += track3Len;
                }

                // Optional blocks must be consumed in this fixed order because each advances
                // tlv_len. The block flagged by bit 0x01 of the extra mask is hex-encoded into the
                // result's track1, and the one flagged by 0x02 into track2. Both are sized by the
                // padded header lengths.
                String track1 = "";
                if(hasIpek)
                {
                    if(!inBounds(data, tlv_len, ksnLen))
                    {
                        return null;
                    }
                    byte[] ipek = new byte[ksnLen];
                    System.arraycopy(data, tlv_len, ipek, 0, ksnLen);
                    track1 = HexDump.bytesToHex(ksnLen, ipek);
                    tlv_len += ksnLen;
                }

                String track2 = "";
                if(hasKsn2)
                {
                    if(!inBounds(data, tlv_len, encryptedPanLen))
                    {
                        return null;
                    }
                    byte[] ksn2 = new byte[encryptedPanLen];
                    System.arraycopy(data, tlv_len, ksn2, 0, encryptedPanLen);
                    track2 = HexDump.bytesToHex(encryptedPanLen, ksn2);
                    tlv_len += encryptedPanLen;
                }

                if(hasMagStripeTags)
                {
                    if(!inBounds(data, tlv_len, lrcLen))
                    {
                        return null;
                    }
                    byte[] magstripeEncrypt = new byte[lrcLen];
                    System.arraycopy(data, tlv_len, magstripeEncrypt, 0, lrcLen);
                    HexDump.bytesToHex(lrcLen, magstripeEncrypt);
                    tlv_len += lrcLen;
                }

                if(hasClearPAN)
                {
                    if(!inBounds(data, tlv_len, 8))
                    {
                        return null;
                    }
                    byte[] organicClearPan = new byte[8];
                    System.arraycopy(data, tlv_len, organicClearPan, 0, 8);
                    HexDump.bytesToHex(8, organicClearPan);
                    tlv_len += 8;
                }

                if(hasAttackDetecTags)
                {
                    if(!inBounds(data, tlv_len, 20))
                    {
                        return null;
                    }
                    byte[] error_a = new byte[20];
                    System.arraycopy(data, tlv_len, error_a, 0, 20);
                    HexDump.bytesToHex(20, error_a);
                    tlv_len += 20;
                }

                if(hasEncryptedCCNum)
                {
                    if(!inBounds(data, tlv_len, 20))
                    {
                        return null;
                    }
                    byte[] enCc = new byte[20];
                    System.arraycopy(data, tlv_len, enCc, 0, 20);
                    HexDump.bytesToHex(20, enCc);
                    tlv_len += 20;
                }

                if(hasEncryptedWrappedKey)
                {
                    if(!inBounds(data, tlv_len, 20))
                    {
                        return null;
                    }
                    byte[] error_b = new byte[20];
                    System.arraycopy(data, tlv_len, error_b, 0, 20);
                    HexDump.bytesToHex(20, error_b);
                    tlv_len += 20;
                }

                // This 10-byte skip has no bounds check of its own; the next inBounds call covers
                // it.
                if(hasExpTags)
                {
                    tlv_len += 10;
                }

                String encryptedTrack = "";
                // When the top bit of the extra mask is set, its 10-byte block becomes
                // encryptedTrack.
                if(hasErrorTags)
                {
                    if(!inBounds(data, tlv_len, 10))
                    {
                        return null;
                    }
                    byte[] critical_error = new byte[10];
                    System.arraycopy(data, tlv_len, critical_error, 0, 10);
                    encryptedTrack = HexDump.bytesToHex(10, critical_error);
                    tlv_len += 10;
                }

                // Three trailing bytes, the status and two indexes, must follow the blocks;
                // otherwise the method returns null.
                if(!inBounds(data, tlv_len, 3))
                {
                    return null;
                }

                int status           = data[tlv_len];
                int cardIndexId      = data[tlv_len + 1];
                int transactionIndexId   = data[tlv_len + 2];

                // Packaging and final update to carddata object
                carddata.setEmvFlag(true);
                carddata.setEncryptedTrack(encryptedTrack);
                carddata.loadTrack(aTrack1 + aTrack2);
                carddata.setTrack1(track1);
                carddata.setTrack2(track2);
                carddata.setSessionId(aTrack2);

            }
            else if(data[index] == 0x00)
            {
                if((data[index + 1] & 0x04) != 0)
                {
                }

                // Header bytes 3 to 7 must exist: format byte, flag byte, then three lengths.
                if(!inBounds(data, index, 5))
                {
                    return null;
                }

                // Clear blocks start at offset 8 in length order. The first and second become
                // aTrack1 and aTrack2, and the third is only stepped over. A length byte of 0x80
                // or above is negative in Java, so its block is treated as absent.
                int trackLen = data[index + 2];
                byte track1_len = data[index + 3];
                byte track2_len = data[index + 4];

                int offset = 8;
                if(trackLen > 0)
                {
                    if(!inBounds(data, offset, trackLen))
                    {
                        return null;
                    }
                    byte[] track = new byte[trackLen];
                    System.arraycopy(data, offset, track, 0, trackLen);
                    aTrack1 = new String(track);
                    offset += trackLen;
                }

                if(track1_len > 0)
                {
                    if(!inBounds(data, offset, track1_len))
                    {
                        return null;
                    }
                    byte[] temp = new byte[track1_len];
                    System.arraycopy(data, offset, temp, 0, track1_len);
                    aTrack2 = new String(temp);
                    offset += track1_len;
                }

                if(track2_len > 0)
                {
                    if(!inBounds(data, offset, track2_len))
                    {
                        return null;
                    }
                    byte[] temp = new byte[track2_len];
                    System.arraycopy(data, offset, temp, 0, track2_len);
                    new String(temp);
                    offset += track2_len;
                }

                // Encrypted block of the first two tracks, padded to a multiple of 8
                String aGoodName = "";
                // Lengths 50 and 20 give a 70-byte block, padded to 72.
                if((trackLen + track1_len) > 0)
                {
                    int len = (trackLen + track1_len);

                    if(len % 8 != 0)
                    {
                        len = len + (8 - (len % 8));
                    }
                    if(!inBounds(data, offset, len))
                    {
                        return null;
                    }
                    byte[] temp = new byte[len];
                    System.arraycopy(data, offset, temp, 0, len);
                    aGoodName = HexDump.bytesToHex(len, temp);
                    offset += len;
                }

                // One 20-byte block follows for each of the first two clear tracks that is
                // present.
                if(trackLen > 0)
                {
                    if(!inBounds(data, offset, 20))
                    {
                        return null;
                    }
                    byte[] temp = new byte[20];
                    System.arraycopy(data, offset, temp, 0, 20);
                    HexDump.bytesToHex(20, temp);
                    offset += 20;
                }

                if(track1_len > 0)
                {
                    if(!inBounds(data, offset, 20))
                    {
                        return null;
                    }
                    byte[] temp = new byte[20];
                    System.arraycopy(data, offset, temp, 0, 20);
                    HexDump.bytesToHex(20, temp);
                    offset += 20;
                }

                // The packet ends with a 10-byte block, hex-encoded into encryptedTrack, and three
                // single bytes, so 13 bytes must remain.
                if(!inBounds(data, offset, 13))
                {
                    return null;
                }

                byte[] ksn = new byte[10];
                System.arraycopy(data, offset, ksn, 0, 10);
                String strKsn = HexDump.bytesToHex(10, ksn);
                offset += 10;

                byte magstripeByte = data[offset];
                offset += 1;
                byte attackDetectionByte = data[offset];
                offset += 1;
                byte errorByte = data[offset];
                offset += 1;

                carddata.setEmvFlag(true);
                carddata.setEncryptedTrack(strKsn);
                carddata.loadTrack(aTrack1 + aTrack2);
                // Both tracks receive the same hex block, each only when its clear length was
                // positive. As in the 0x80 branch, the setters run after loadTrack so the hex
                // values are what stay stored.
                carddata.setTrack1(trackLen > 0 ? aGoodName : "");
                carddata.setTrack2(track1_len <= 0 ? "" : aGoodName);
                carddata.setSessionId(aTrack2);
            }
            else
            {
                // An unknown format byte gives null, not an empty object.
                carddata = null;
            }

        }
        else
        {
            // Not an STX-framed packet
            if(encrypted){
                // Without STX framing, encrypted data is not parsed: the object keeps empty card
                // fields and is only marked contactless. Clear data, including an empty array, is
                // decoded with the platform default charset and parsed as raw swipe text.
                carddata.setContactless(true);
            } else {
                carddata.setEmvFlag(false);
                carddata.loadTrack(new String(data));
            }
        }

        return carddata;
    }

    private static boolean inBounds(byte[] data, int offset, int length)
    {
        // Written as offset <= data.length - length so the check cannot overflow int. For a
        // 20-byte array, offset 12 with length 8 passes and offset 13 fails. Negative offsets or
        // lengths always fail.
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }
    
    /**
     * Parses a bare track 2 that uses 'D' as its field separator.
     * 
     * @param rawData
     * @return the CardData, or null if parsing failed
     */
    public PaymentCardData parseFormattedTrack(String rawData) {
    	PaymentCardData carddata = null;
    	
        try {
            // Every 'D' becomes '=' and the sentinels are added so loadTrack sees a track 2.
            // "4111111111111111D2512101" becomes ";4111111111111111=2512101?". Any exception
            // yields null.
            StringBuffer data = new StringBuffer(rawData.replace('D', '='));
            data.append('?');
            data.insert(0, ';');
            
            carddata = parseRawTrack(data.toString());
        } catch (Exception e) {
            carddata = null;
        }
        
        return carddata;
    }
    
    /**
     * Parses the delimited tracks.
     * 
     * @param rawData
     * @return parsed the first track (track1) and the second track (track2)
     */
    public PaymentCardData parseDelimitedTracks(String rawData) {
    	// Extract the first and second tracks
        String track1 = PosUtils.substringBetween(rawData, "%", "?");
        
        // Set starting position of track 2 
        int track2Start = rawData.indexOf("?", 1) == -1 ? 0 : rawData.indexOf("?", 1);
        
        // Track 2 is the text between the first '?' at index 1 or later and the next '?'. Without
        // such a '?', the search starts at index 0.
        String track2 = PosUtils.substringBetween(rawData.substring(track2Start), "?", "?");
        
        // A long numeric first segment is track 2 data
        if(track1.length() > 10 && track1.charAt(0) != 'B' && track1.charAt(0) >= '0' && track1.charAt(0) <= '9'){
            track2 = track1;
            track1 = "";
        }

        // Null here, whereas loadTrack leaves the fields untouched in the same case.
        if(track1.equals("") && track2.equals(""))
            return null;
        
        // Fields start empty, so a track without separators yields empty strings. The six-argument
        // constructor leaves encryptedTrack and last4 null.
        String name = "";
        String date = "";
        String code = "";
        String PAN = "";
        
        if(!track1.equals("")) {
            int start_idx = 0;
            int end_idx = 0;
            start_idx = track1.indexOf("^", start_idx);
            end_idx = track1.indexOf("^", start_idx + 1);
            
            if(start_idx != -1 && end_idx != -1) {
        		name = track1.substring(1, start_idx);
        		name = PosUtils.removeChar(name, ' ');
        		PAN = track1.substring(start_idx + 1, end_idx);
        		
        		date = track1.substring(end_idx + 1, (end_idx + 1) + 4);
        		code = track1.substring((end_idx + 1) + 4, ((end_idx + 1) + 4) + 3);
        	}
        }
        if(!track2.equals("")) {
            int start_idx = 0;
            start_idx = track2.indexOf("=", start_idx);
            
            if(start_idx != -1) {
        		name = track2.substring(0, start_idx);
        		name = PosUtils.removeChar(name, ' ');
        		
        		date = track2.substring(start_idx + 1, (start_idx + 1) + 4);
        		code = track2.substring((start_idx + 1) + 4, ((start_idx + 1) + 4) + 3);
        	}
        }
        
        // Reorder YYMM as MMYY
        if(date.length() == 4) {
            date = date.substring(2, 4) + date.substring(0, 2);
        }
        
        return new PaymentCardData(track1, track2, name, date, code, PAN);
    }
    
    /**
     * Parses separated fields.
     *  
     * @param rawData
     * @return parsed fields
     */
    public PaymentCardData parseSeparatedFields(String rawData) {
        // Fields are split on the ASCII file separator (octal 34, 0x1C). Text before the first
        // separator is dropped by split.
        String carddata[] = split(rawData, "\34");
        
        String track2Data = "";
        String track1Data = "";
        
        for(int i = 0; i < carddata.length; i++) {
            if(carddata[i].length() == 0)
                continue;
            // Only fields of exactly 76 or 37 characters count as track 1 and track 2. If several
            // fields match, the last one wins.
            if(carddata[i].length() == 76)
                track1Data = carddata[i];
            if(carddata[i].length() == 37)
                track2Data = carddata[i];
            }
        
        if(track1Data.equals("") && track2Data.equals("")) {
            return null;
        }
        
        PaymentCardData d = new PaymentCardData();
        
        StringBuffer temp = new StringBuffer();
        // The tracks are rewrapped with their sentinels so loadTrack can find them.
        if(!track1Data.equals("")) {
        	temp.append("%");
        	temp.append(track1Data);
        	temp.append("?");
        }
        if(!track2Data.equals("")) {
        	temp.append(";");
        	temp.append(track2Data);
        	temp.append("?");
        }
        
        d.loadTrack(temp.toString());
        return d;
    }
}
