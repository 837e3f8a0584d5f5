/*
 * Keeps a random 32-byte AES key for text fields, stored in shared preferences only in wrapped
 * form: it is encrypted under a master key that mixBytes derives from a 4-byte mask file and a
 * 1024-byte entropy file in the app's private "secure" directory. initKey unwraps the stored key,
 * or on first use builds one with buildNewKey, wraps it with computeKey and saves it, and loadKey
 * puts the result in key. encrypt and decrypt then turn strings into Base64 ciphertext and back,
 * padding with spaces to whole 16-byte blocks. verifyStoredKey re-wraps the same key under a fresh
 * mask and entropy.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class CryptoStore {
	private static final String TAG = CryptoStore.class.getName();
	public final int blockSize = 260;
	public final short version = 1;
	public final int bufferSize = (int) 4096;
	public final int magicValue = 270532608;
	
	/**
	 * Pending SHA-1 shared by digestBytes between calls; null means the next call starts a new
	 * hash, so digestBytes calls on one instance must not interleave.
	 */
	org.bouncycastle.crypto.digests.SHA1Digest digest = null;
	/**
	 * Raw data key used by encrypt and decrypt, set by the constructor or loadKey; null after
	 * loadKey if initKey failed.
	 */
	private byte[] key;
	
	public CryptoStore(byte[] a_key) {
		key = a_key;
	}

	/**
	 * Formats local time as MM/dd/yy HH:mm:ss with every field padded to two digits; the year is
	 * taken mod 100 and one is added to Calendar's 0-based month, so January gives 01.
	 */
	public static String currentTimestamp() {
		StringBuilder a_ts = new StringBuilder();
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		String year = String.valueOf(cal.get(Calendar.YEAR)%100);
		if (year.length() < 2) {
			String zeroes = "0";
			year = zeroes + year;
		}
		String month = String.valueOf(cal.get(Calendar.MONTH)+1);
		if (month.length() < 2) {
			String zeroes = "0";
			month = zeroes + month;
		}
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		if (day.length() < 2) {
			String zeroes = "0";
			day = zeroes + day;
		}
		String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		if (hour.length() < 2) {
			String zeroes = "0";
			hour = zeroes + hour;
		}
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		if (minute.length() < 2) {
			String zeroes = "0";
			minute = zeroes + minute;
		}
		String second = String.valueOf(cal.get(Calendar.SECOND));
		if (second.length() < 2) {
			String zeroes = "0";
			second = zeroes + second;
		}
		a_ts.append(month);
		a_ts.append("/");
		a_ts.append(day);
		a_ts.append("/");
		a_ts.append(year);
		a_ts.append(" ");
		a_ts.append(hour);
		a_ts.append(":");
		a_ts.append(minute);
		a_ts.append(":");
		a_ts.append(second);

		return a_ts.toString();
	}
	
	public static void saveDataKey(Context a_context,String key)
	{
		SharedPreferences mSharedPreferences;
		SharedPreferences.Editor mSharedPreferencesEditor;
		
		mSharedPreferences = a_context.getSharedPreferences("ca_encryptionprefs", Context.MODE_PRIVATE);
		mSharedPreferencesEditor = mSharedPreferences.edit();
		
		mSharedPreferencesEditor.putString("ca_encryptionprefs.datakey",key);

		mSharedPreferencesEditor.commit();		
	}

	private void readSecureFile(Context a_context, String a_filename,byte[] a_data) throws Exception{
		File f = null;
		InputStream is = null;

		String dirname = a_context.getDir("secure", Context.MODE_PRIVATE).getAbsolutePath();
		f = new File(dirname,a_filename); 

		try {
			is = new FileInputStream(f);
			// One read must fill all of a_data; a short read, as from a file smaller than the
			// array, throws instead of leaving the buffer partly filled.
			if (is.read(a_data) != a_data.length)
				throw new Exception("Read size does not match data size");
		} catch (Exception e) {
			throw e;
		} finally {
			if (is != null)
			{
				try {
					is.close();
				} catch (IOException e)
				{
					
				}
			}
		}
	}
	
	/**
	 * Writes a data key with its mask and entropy back as one set; file errors are swallowed, so
	 * the caller cannot tell whether the files were rewritten.
	 */
	private void storeKeyMaterial(Context a_context,String a_dataKey,byte[] a_mask,byte[] a_entropy)
	{
		saveDataKey(a_context,a_dataKey);

		try 
		{
			writeSecureFile(a_context,"mask",a_mask);
			writeSecureFile(a_context,"entropy",a_entropy);
		}
		catch (Exception ex) {}
	}

	private void fillRandom(byte[] a_data)
	{
		SecureRandom m_random = new SecureRandom();

		m_random.nextBytes(a_data);
	}
	
	/**
	 * Operation 1 only feeds a_data into the shared digest; 0 and 2 also return the 20-byte SHA-1
	 * and clear the field so the next call starts fresh.
	 */
	private byte[] digestBytes(byte[] a_data,int a_operation)
	{
		// 0 - add bytes and finish the digest
		// 1 - add bytes only
		// 2 - add bytes and finish the digest
		byte[] a_result = null;

		if (digest == null)
			digest = new org.bouncycastle.crypto.digests.SHA1Digest(); 

		digest.update(a_data,0,a_data.length);

		if ((a_operation == 0)||(a_operation == 2))
		{
			a_result = new byte[digest.getDigestSize()];
			digest.doFinal(a_result,0);
			digest = null;
		}

		return a_result;
		
	}

/**
 * Bytes 0-19 are SHA-1 of a_data, each XORed with m_bytes[i % 4], and bytes 20-31 are the first 12
 * bytes of SHA-1 of those 20, XORed the same way. The loops assume a 4-byte mask as getMask
 * returns; a null mask or entropy, which getMask and getEntropy return on I/O failure, makes this
 * throw.
 */
private byte[] mixBytes(byte[] m_bytes, byte[] a_data) {
		
		byte[] a_result = new byte[32];
		org.bouncycastle.crypto.digests.SHA1Digest a_digest = new org.bouncycastle.crypto.digests.SHA1Digest();
		
		// digest for first 20 bytes
		a_digest.update(a_data,0,a_data.length);
		a_digest.doFinal(a_result,0);
		
		// XOR 1st 20 bytes
		for (int i = 0; i < 20; i+=m_bytes.length)
		{
			a_result[i+0] ^= m_bytes[0];
			a_result[i+1] ^= m_bytes[1];
			a_result[i+2] ^= m_bytes[2];
			a_result[i+3] ^= m_bytes[3];
		}
		
		// digest for last 12 bytes
		byte[] dig_out = new byte[20];
		a_digest.update(a_result,0,20);
		a_digest.doFinal(dig_out,0);

		// XOR last 12 bytes
		for (int i = 0; i < 20; i+=m_bytes.length)
		{
			dig_out[i+0] ^= m_bytes[0];
			dig_out[i+1] ^= m_bytes[1];
			dig_out[i+2] ^= m_bytes[2];
			dig_out[i+3] ^= m_bytes[3];
		}
		
		System.arraycopy(dig_out,0,a_result,20,12);

		return a_result;
	}

	private boolean secureFileExists(Context a_context, String fileName)
	{

		String dirname = a_context.getDir("secure", Context.MODE_PRIVATE).getAbsolutePath();
		File f = new File(dirname,fileName);
		return f.exists();

	}

	private boolean writeSecureFile(Context a_context, String a_filename, byte[] a_data) throws IOException {
		File f = null;
		OutputStream os = null;
		String dirname = a_context.getDir("secure", Context.MODE_PRIVATE).getAbsolutePath();
		f = new File(dirname,a_filename); 

		try {
			os = new FileOutputStream(f);
			os.write(a_data);
			os.flush();
			Session.logUser(a_context, String.format("Creating File: %s", f.getName()));
		} catch (Exception e) {
			throw e;
		} finally {
			if (os != null)
			{
				try {
					os.close();
				} catch (IOException e)
				{
					
				}
			}
		}

		return true;
	}

	/**
	 * Raw 32-byte key: a random long's decimal text, padded with '0' characters to 20 bytes and
	 * hashed with SHA-1, then mixed with one more byte and the timestamp by combineKey.
	 */
	private byte[] buildNewKey()
	{
		byte[] m_ticket = new byte[20];
		byte[] m_ran = new byte[1];
		byte[] m_timestamp = null;

		try {
			m_timestamp = currentTimestamp().getBytes();
			Random r = new SecureRandom();
			String ran1 = "" + r.nextLong();
			// A long prints as at most 20 characters, so the copy fits; a 9-digit value leaves
			// bytes 9-19 for the padding loop.
			System.arraycopy(ran1.getBytes(),0,m_ticket,0,ran1.length());
			int paddedSize = ran1.length();
			// pad the key with 0's
			for (int ix = paddedSize; ix < 20; ix++)
				m_ticket[ix] = '0';
			String ran2 = "" + r.nextLong();
			System.arraycopy(ran2.getBytes(),0,m_ran,0,1);
			m_ran[0] = (byte) (m_ran[0] % 127);
			m_ticket = digestBytes(m_ticket, 0);
		}
		catch (Exception ex) { ex.printStackTrace(); }

		return combineKey(m_timestamp,m_ticket,m_ran);
	}

	/**
	 * Bytes 0-19 are SHA-1 of ticket, key and time fed in that order, and bytes 20-31 are the
	 * first 12 bytes of SHA-1 of that hash; no other digestBytes call may run between these three.
	 */
	private byte[] combineKey(byte[]a_time,byte[] a_ticket,byte[] a_key)
	{
		byte[] a_retVal = new byte[32];

		try
		{
			// digest ticket
			digestBytes(a_ticket, 1);

			// digest key
			digestBytes(a_key, 1);

			// digest timestamp and finish
			byte[] dig_out = digestBytes(a_time, 2);
			System.arraycopy(dig_out,0,a_retVal,0,20);
			System.arraycopy(digestBytes(dig_out, 0),0,a_retVal,20,12);
		}
		catch (Exception ex) { ex.printStackTrace(); }

		return a_retVal;
	}

	/**
	 * Returns the Base64 wrapped key, or an empty string when none is saved, which initKey treats
	 * as first use.
	 */
	public static String getDataKey(Context a_context)
	{
		SharedPreferences mSharedPreferences;
		String a_key;
		
		mSharedPreferences = a_context.getSharedPreferences("ca_encryptionprefs", Context.MODE_PRIVATE);
		a_key = mSharedPreferences.getString("ca_encryptionprefs.datakey","");
		
		return a_key;		
	}

	private byte[] getMasterKey(Context a_context) {
		byte[] m_mixedBytes = null;

		m_mixedBytes = mixBytes(getMask(a_context), getEntropy(a_context));

		return m_mixedBytes;
	}

	/**
	 * The first call saves 4 random bytes; later calls read the same bytes back, which keeps the
	 * master key stable across runs. Returns null if the write or read fails.
	 */
	private byte[] getMask(Context a_context)
	{
		byte[] m_maskBytes = new byte[4];

		if (secureFileExists(a_context, "mask") == false)
		{
			fillRandom(m_maskBytes);
			try {
				writeSecureFile(a_context, "mask", m_maskBytes);
			} catch (Exception e) {
				return null;
			}
		}
		else
		{
			try {
				readSecureFile(a_context, "mask", m_maskBytes);
			} catch (Exception e) {
				return null;
			}
		}

		return m_maskBytes;
	}

	/**
	 * Same scheme as getMask with 1024 bytes; a shorter file makes the read throw and null is
	 * returned.
	 */
	private byte[] getEntropy(Context a_context)
	{
		byte[] m_entBytes = new byte[1024];

		if (secureFileExists(a_context, "entropy") == false)
		{
			fillRandom(m_entBytes);
			try {
				writeSecureFile(a_context, "entropy", m_entBytes);
			} catch (Exception e) {
				return null;
			}
		}
		else
		{
			try {
				readSecureFile(a_context, "entropy", m_entBytes);
			} catch (Exception e) {
				return null;
			}
		}

		return m_entBytes;
	}

	private byte[] initKey(Context a_context)
	{
		// the data key is stored as part of the settings -
		// it is the encrypted form of the key that is sent to low level functions
		//
		String dataKey = getDataKey(a_context);
		byte[] a_sendKey = null;
		byte[] a_dataKey = null;

		if (dataKey.equals(""))
		{
			// create and store transport key
			a_dataKey = computeKey(a_context);
			saveDataKey(a_context,new String(Base64.encode(a_dataKey)));
			Session.setSetting(a_context, "KeyRotationDate", 
					Long.toString(PosUtils.currentJulianDay()));
		}
		else
		{
			// send the transport key decoded
			a_dataKey = Base64.decodeString(dataKey);
		}

		byte[] a_masterKey = null;

		try {
			a_masterKey = getMasterKey(a_context);

			// decrypt the sendkey using the mastekey and the datakey
			a_sendKey = new byte[32];
			// Reverses computeKey, which encrypted the raw key under the master key, so this
			// yields the buildNewKey output; that holds only while the mask and entropy files
			// match those used when the key was wrapped.
			decryptBytes(a_masterKey,a_dataKey,a_sendKey);
		}
		catch (Exception ex) {ex.printStackTrace(); a_sendKey = null;}

		return a_sendKey;
	}

	/**
	 * Text becomes platform-charset bytes, space-padded to a multiple of 16: 5 bytes get 11 spaces
	 * and fill one block, 16 bytes get none. Returns null for null input or when encryption
	 * throws.
	 */
	public String encrypt(String a_input)
	{
		if (a_input == null)
			return null;

		String a_result = null;

		byte[] a_data = a_input.getBytes();

		// create space fill buffer
		byte[] a_tail;
		if (a_data.length % 16 > 0)
			a_tail = new byte[16-(a_data.length%16)];
		else
			a_tail = new byte[0];
		Arrays.fill(a_tail,(byte) 0x20);

		// combine
		byte[] a_all;

		try
		{
			a_all = new byte[a_tail.length+a_data.length];
			System.arraycopy(a_data,0,a_all,0,a_data.length);
			System.arraycopy(a_tail,0,a_all,a_data.length,a_tail.length);

			byte[] a_encrypted = new byte[a_all.length];
			encryptBytes(key,a_all,a_encrypted);

			a_result = new String(Base64.encode(a_encrypted));

		}
		catch (Exception ex) {ex.printStackTrace();}

		return a_result;
	}
	
	public void loadKey(Context a_context)
	{
		key = initKey(a_context);
	}
	
	/**
	 * Encrypts each non-empty field; the value from getAuthMethod goes to setRoutingNumber,
	 * getCardType2 to setCardType and getCardToken to setAttributeValue, the same pairs
	 * decryptFields uses. A null from any getter throws.
	 */
	public void encryptFields(Transaction a_trans)
	{
		if (a_trans.getAuthMethod().length() > 0)
		{
			a_trans.setRoutingNumber(encrypt(a_trans.getAuthMethod()));
		}

		if (a_trans.getAvsZipCode().length() > 0)
		{
			a_trans.setAvsZipCode(encrypt(a_trans.getAvsZipCode()));
		}

		if (a_trans.getCardType2().length() > 0)
		{
			a_trans.setCardType(encrypt(a_trans.getCardType2()));
		}
		
		if (a_trans.getCardToken().length() > 0)
		{
			a_trans.setAttributeValue(encrypt(a_trans.getCardToken()));
		}
	}
	
	/**
	 * Runs AES on each 16-byte block on its own, with no chaining; in.length must be a multiple of
	 * 16 and out at least as long.
	 */
	void cipher(boolean m_forEncryption, byte[] a_key,byte[] in, byte[] out)
	{			
		org.bouncycastle.crypto.engines.AESEngine a_cipher = new org.bouncycastle.crypto.engines.AESEngine();
		a_cipher.init(m_forEncryption, new org.bouncycastle.crypto.params.KeyParameter(a_key));
		int inOff = 0;
		int outOff = 0;
		
		while (inOff != in.length) 
		{
		    a_cipher.processBlock(in, inOff, out, outOff);
		    inOff += 16;
		    outOff += 16;
		}		
	}
	
	void encryptBytes(byte[] a_key,byte[] in, byte[] out)
	{
		cipher(true,a_key,in,out);		
	}

 	/**
 	 * a_data should be 16 or 32 bytes: with 16 the last half of out stays zero, and longer input
 	 * or a length not a multiple of 16 fails in cipher, so null is returned.
 	 */
 	public byte[] encryptForContext(Context a_context,byte[] a_data)
	{
		// returns an encrypted version of the data using the context's master key
		
		if (a_data != null)
		{
			// the output buffer is fixed at 32 bytes
			byte[] out = new byte[32];
			
			try {
				byte[] a_mk = getMasterKey(a_context);
				encryptBytes(a_mk,a_data,out);
				return out;
			}
			catch (Exception ex) {ex.printStackTrace();}
		}
		
		return null;
	}
	
	/**
	 * Base64-decodes, decrypts every block under key and trims, which drops the space padding and
	 * also any whitespace at either end of the original text. Returns null for null input or any
	 * failure, such as a decoded length not a multiple of 16.
	 */
	public String decrypt(String a_input)
	{

		if (a_input != null)
		{
			try {
				byte[] a_encrypted = Base64.decodeString(a_input);
				byte[] out = new byte[a_encrypted.length];
				decryptBytes(key,a_encrypted,out);
				return new String(out).trim();
			}
			catch (Exception ex) {ex.printStackTrace();}
		}
		
		return null;
	}
	
	public void decryptFields(Transaction trans)
	{
		if (trans.getAuthMethod().length() > 0)
		{
			trans.setRoutingNumber(decrypt(trans.getAuthMethod()));
		}

		if (trans.getAvsZipCode().length() > 0)
		{
			trans.setAvsZipCode(decrypt(trans.getAvsZipCode()));
		}
		
		if (trans.getCardType2().length() > 0)
		{
			trans.setCardType(decrypt(trans.getCardType2()));
		}
		
		if (trans.getCardToken().length() > 0)
		{
			trans.setAttributeValue(decrypt(trans.getCardToken()));
		}

	}

	
	void decryptBytes(byte[] a_key,byte[] in, byte[] out)
	{
		cipher(false,a_key,in,out);
	}

	/**
	 * Keeps the same raw key but wraps it under a new random mask and entropy. The new wrapped key
	 * is saved before the files are written; if a write throws, the old key, mask and entropy are
	 * put back so prefs and files still agree. Returns true only when both files were written.
	 */
	public boolean verifyStoredKey(Context a_context)
	{
		// re-encrypt the data key under a new mask and entropy
		boolean retval = false;
		byte[] a_save_mask = getMask(a_context);
		byte[] a_save_ent = getEntropy(a_context);
		byte[] a_mask = new byte[4];
		byte[] a_ent = new byte[1024];
		String dataKey;

		byte[] a_mk = getMasterKey(a_context);
		dataKey = getDataKey(a_context);
		byte[] a_encrypted = new byte[32];
		byte[] a_temp = new byte[32];
		if ((dataKey == null)||(dataKey.length()==0)) 
			return retval;

		decryptBytes(a_mk,Base64.decodeString(dataKey),a_temp);
		fillRandom(a_mask);
		fillRandom(a_ent);
		encryptBytes(mixBytes(a_mask,a_ent),a_temp,a_encrypted);
		saveDataKey(a_context,new String(Base64.encode(a_encrypted)));

		// store the random bits
		try 
		{
			writeSecureFile(a_context,"mask",a_mask);
			writeSecureFile(a_context,"entropy",a_ent);	
			retval = true;
		}
		catch (Exception ex) 
		{
			storeKeyMaterial(a_context,dataKey,a_save_mask,a_save_ent);
		}		

		return retval;
	}

	public byte[] generateKey()
	{
		return buildNewKey();
	}

	/**
	 * Wraps a fresh buildNewKey result under the current master key; returns null if anything
	 * throws, such as a null mask from getMask.
	 */
	public byte[] computeKey(Context a_context)
	{
		byte[] b_retVal = null;

		try
		{
			// get the master key
			byte[] m_mixBytes = getMasterKey(a_context);

			// get new ticket
			byte[] a_ticket = buildNewKey();

			// encrypt ticket with mixed keys
			b_retVal = new byte[32];
			encryptBytes(m_mixBytes,a_ticket,b_retVal);
		}
		catch (Exception ex) {ex.printStackTrace(); b_retVal = null;}

		return b_retVal;
	}
}
