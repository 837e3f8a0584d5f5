package com.belberen.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog.StyledAlertDialogBuilder;
import com.belberen.cashregister.settings.ReportRows;
import com.belberen.cashregister.peripheral.RegisterPermissions;
import com.belberen.deviceutils.AztPrinter;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PrintJobQueue;
import com.belberen.deviceutils.PrinterPeripheral;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class PosUtils
{
    /**
     * Shared encoder, used only by isAsciiEncodable to test whether text maps fully to US-ASCII.
     */
    static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
	/**
	 * Log tag for the error paths in writeExceptionReport and getBondedDeviceAddresses.
	 */
	private static final String className = PosUtils.class.getName();
	/**
	 * Gates logIfEnabled and so every logDebug call; while it is false those calls write nothing.
	 */
	public static boolean debugEnabled = false;
	/**
	 * Left shift in dots, rounded down to a multiple of 8, computed by the most recent call of
	 * bitmapToRasterData or bitmapToRasterLenient; each call overwrites it.
	 */
	private static int rasterOffset = 0;
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private PosUtils() {
		
	}
	
	/**
	 * Builds the request URL with each field URL-encoded, posts it on a new thread so the caller
	 * is never blocked by the network, and reports back on the UI thread. A reply of "1" in any
	 * case counts as sent; any other reply, including the empty string postData gives on failure,
	 * counts as failed.
	 */
	private static final void sendEmailAsync(final Activity activity, final String from, final String to, final String subject, final String body, final String prefix, final boolean showResult) {
		final String url = "https://" + Session.getHostName(activity) + "/scripts/email.aspx?from=" + urlEncode(from) + "&to=" + urlEncode(to) + "&subject=" + urlEncode(subject) + "&body=" + urlEncode(body);
		// The request wraps the same URL so a failed send can be stored and resent later without
		// rebuilding it.
		final EmailRequest request = new EmailRequest(url);
		Thread thread = new Thread() {
			public void run() {
				String response = PosUtils.postFormDefaultTimeout(activity, url);
				final boolean sent = "1".equalsIgnoreCase(response);
				String retry = " sent";
				if (!sent) {
					retry = " failed " + response;
				}
				// The request is stored for retry before the message is built, so a failed email
				// is queued whether or not showResult asks for feedback.
				if (!sent) {
					Session.saveAndStartRetry(activity.getApplicationContext(), request);
					retry += activity.getResources().getString(R.string.Will_Be_Resent);
				}
				final String message = prefix + retry;
				// Toasts and dialogs must be created on the UI thread, hence runOnUiThread; the
				// activity has to still be usable when this runs.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {	
						// With showResult false the outcome is silent; a failed send has still
						// been queued for retry above.
						if (showResult) {
							if (sent) {
						        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
							} else {
								new StyledAlertDialogBuilder(activity)
								.setTitle(null)
								.setMessage(activity.getResources().getString(R.string.Email_saved_offline))
								.setCancelable(false)
								.setPositiveButton(R.string.OK, null)
								.show();
							}
						}
					}
				});
			}
		};
		thread.start();
	}
	
	/**
	 * Encodes as UTF-8 form data, so "a b&c" becomes "a+b%26c"; null passes through as null. UTF-8
	 * is a charset every Java platform must support, so the fallback that returns the raw value is
	 * not expected to run.
	 */
	public static String urlEncode(String value) {
		try {
			return value == null ? null : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static final void hideSoftInput(Context caller, IBinder binder) {
		InputMethodManager imm = (InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binder, 0);
	}
	
	/**
	 * The keyboard is requested only when the field actually took focus, because the soft keyboard
	 * attaches to the focused view.
	 */
	public static final void showKeyboard(Context caller, EditText editText) {
		if (editText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * Reads a big-endian 16-bit value near the end of payload. With primary true the bytes at
	 * length-3 and length-2 are used, skipping the last byte; with primary false the last two
	 * bytes are used. Primary on {..., 0x12, 0x34, 0x56} gives 0x1234 = 4660. Null gives -1, as
	 * does a payload of no more than 2 bytes (primary) or 1 byte (otherwise).
	 */
	public static int readTrailingShort(byte[] payload, boolean primary) {
		int shift = primary ? 2 : 1;
		int offset = primary ? 3 : 2;
		int suffix = !primary ? 1 : 2;	
		if (payload != null && payload.length > shift) {
			return ((payload[payload.length - offset] & 0xff) << 8) | (payload[payload.length - suffix] & 0xff);
		} else {
			return -1;
		}
	}

	public static int readPrimaryTrailingShort(byte[] payload) {
		return readTrailingShort(payload, true);
	}

	/**
	 * Returns the text between the first startTag and the first endTag after it: "<a>x</a>" with
	 * "<a>" and "</a>" gives "x". Either tag missing gives ""; input must be non-null.
	 */
	public static String substringBetween(String input, String startTag, String endTag) {
		int startIndex = input.indexOf(startTag);
		if (startIndex == -1) {
			return "";
		}
		// The search for endTag starts past startTag, so an endTag equal to startTag cannot match
		// the start tag itself.
		int endIndex = input.indexOf(endTag, startIndex + startTag.length());
		String value = "";
		if (startIndex != -1 && endIndex != -1) {
			value = input.substring(startIndex + startTag.length(), endIndex);
		}
		return value;
	}
	
	/**
	 * Divides by the display density and truncates: 75 px at density 2.0 gives 37 dp.
	 */
	public static int pixelsToDp(Context context, float pixels) {
		float scale = context.getResources().getDisplayMetrics().density;
		int dp = (int) (pixels / scale);
		return dp;
	}
    
	/**
	 * Two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF". Masking
	 * before the shift keeps negative bytes from producing negative table indexes. An empty array
	 * gives "".
	 */
	public static String bytesToHex(byte[] in) {
	    char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	    		'A', 'B', 'C', 'D', 'E', 'F'};
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < in.length; i++) {
	    	sb.append(hex[(in[i] & 0xF0) >> 4]);
	    	sb.append(hex[in[i] & 0x0F]);
	    }
        return sb.toString();
	}

	private static boolean isAsciiDigit(char chr) {
	    return (chr >= '0') && (chr <= '9');
	}
	
	private static boolean isAsciiLetter(char chr) {
	    return ((chr >= 'a') && (chr <= 'z')) ||
	           ((chr >= 'A') && (chr <= 'Z'));
	}
	
	/**
	 * Needs at least 8 characters including an ASCII lowercase letter, an ASCII uppercase letter
	 * and an ASCII digit; other characters are allowed but count only toward the length.
	 * "Passw0rd" passes, "password1" fails for lack of an uppercase letter. A null password
	 * throws.
	 */
	public static boolean isStrongPassword(String password) {
		boolean valid = true;
		final int length = password.length();
		if (length < 8) {
			return false; 
		} else {
			boolean sizeLowChar = false, sizeUpperChar = false, isDigit = false, isAsciiLetter = false;
			for (int i = 0; i < length; i++) {
				char chr = password.charAt(i);
				if (PosUtils.isAsciiLetter(chr)) {
					isAsciiLetter = true;
					// test for lower case
					if (chr >= 'a' && chr <= 'z') {
						sizeLowChar = true;
					}
					if (chr >= 'A' && chr <= 'Z') {
						sizeUpperChar = true;
					}
				} else if (PosUtils.isAsciiDigit(chr)) {
					isDigit = true;
				}
			}
			valid = sizeLowChar && sizeUpperChar && isAsciiLetter && isDigit;
		}
		return valid;
	}

	/**
	 * Sends a product alert from the EmailFromDefault setting to the address in the ProductAlert
	 * setting, prefixes the result message with the ProductAlert string and shows the outcome.
	 */
	public static final void sendEmail(Activity ownerActivity, String subject, String body) {
		sendEmailAsync(ownerActivity, Session.getSetting(ownerActivity, "EmailFromDefault"), Session.getSetting(ownerActivity, "ProductAlert"), subject, body, ownerActivity.getString(R.string.ProductAlert), true);
	}
	
	/**
	 * Replaces all but the last four characters with 'x'. A 4-character input is taken as just the
	 * last four and gets twelve 'x' in front, giving 16 characters; longer than 10 keeps its
	 * length, so "4111111111111111" becomes twelve 'x' then "1111". Null and lengths 0 to 3 or 5
	 * to 10 come back unchanged.
	 */
	public static String maskCardNumber(String cardNumber) {
		int length = (cardNumber == null)? 0: cardNumber.length();
		if (length == 4) {
			cardNumber = repeatChar(12, 'x') + cardNumber;
		} else if (length > 10) {
			cardNumber = repeatChar(length - 4, 'x') + cardNumber.substring(length - 4);
		}
		return cardNumber;
	}
	
	/**
	 * Prints only when widthOffset is 0, DeviceManager.secondBuffer holds raster data and
	 * MerchantLogoWidth, the raster bytes per row written by downloadLogos, is non-zero. The
	 * primary printer then picks the buffer: sixthBuffer with zero size for device types 8 and 22,
	 * ninthBuffer with zero size for type 3, ninthBuffer at 100 by 100 for PrinterPeripheral or
	 * AztPrinter, and the secondBuffer raster itself for anything else.
	 */
	public static void printMerchantLogo(Context context, int widthOffset) {
		byte[] logo = DeviceManager.secondBuffer;
		if (widthOffset == 0) {
			if (logo != null) {
				int bytesPerRow = Session.getIntSetting(context, "MerchantLogoWidth");
				if (bytesPerRow != 0) {
					if (DeviceManager.getPrimaryPeripheral() != null && (8 == DeviceManager.getPrimaryPeripheral().getDeviceType() || 22 == DeviceManager.getPrimaryPeripheral().getDeviceType())) {
						logo = DeviceManager.sixthBuffer;
						printRaster(context, logo, 0, 0);
					}else if ((DeviceManager.getPrimaryPeripheral() != null) && (3 == DeviceManager.getPrimaryPeripheral().getDeviceType())) {
						logo = DeviceManager.ninthBuffer;
						printRaster(context, logo, 0, 0);
					}else if(DeviceManager.getPrimaryPeripheral() != null
							&& ((DeviceManager.getPrimaryPeripheral() instanceof PrinterPeripheral)
									|| (DeviceManager.getPrimaryPeripheral() instanceof AztPrinter))) {
						logo = DeviceManager.ninthBuffer;
						printRaster(context, logo, 100, 100);
					} else {
						// Rows are total bytes over bytes per row: 2960 bytes at 37 per row gives
						// 80 rows, which printRaster passes on as 79.
						printRaster(context, logo, bytesPerRow, logo.length / bytesPerRow);
					}
				}
			}
		}
	}
	
	/**
	 * True only when an active network exists and reports itself connected; with none,
	 * getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean isNetworkConnected(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
	
	/**
	 * Same check for any Context, such as a service or the application context.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
	
	/**
	 * True when any of the swiper, printer, scanner or kitchen-printer connection type settings
	 * equals 3; other values are not told apart here.
	 */
	public static boolean isAnyPeripheralConnected(Context context) {
		return Session.getIntSetting(context, "SwiperConnectionType") == 3 || Session.getIntSetting(context, "PrinterConnectionType") == 3 || Session.getIntSetting(context, "ScannerConnectionType") == 3 || Session.getIntSetting(context, "KitchenPrinterConnectionType") == 3;
	}
	
	/**
	 * Writes the bitmap as PNG to a private app file, replacing any file of that name; PNG is
	 * lossless, so the quality argument 100 has no effect. Returns false and logs description with
	 * the error text when writing fails.
	 */
	public static final boolean saveBitmapPng(Context context, Bitmap bitmap, String fileName, String description) {
		boolean saved = false;
		try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			saved = true;
		} catch (Exception e) {
			Session.logUser(context, description + " - " + e.getMessage());
			e.printStackTrace();
		}
		return saved;
	}
	
	/**
	 * Same contract as saveBitmapPng for raw bytes; a null array fails inside the try and returns
	 * false.
	 */
	public static final boolean saveBytes(Context context, byte[] bytes, String fileName, String description) {
		boolean saved = false;
		try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			fos.write(bytes);
			fos.flush();
			fos.close();
			saved = true;
		} catch (Exception e) {
			Session.logUser(context, description + " - " + e.getMessage());
			e.printStackTrace();
		}
		return saved;
	}
	
	/**
	 * Returns the whole contents of a file in the app's private files, or null when the file is
	 * missing, empty or unreadable; the array is sized from available(), which for a local file
	 * stream is the bytes left to read.
	 */
	public static final byte[] readFileBytes(Context context, String filePath, String description) {
		FileInputStream fis;
		byte[] fileContents = null;
		try {
			// files opened with openFileInput live in the app's private files directory
			if (context.getFileStreamPath(filePath).exists()) {
				fis = context.openFileInput(filePath);
				try {
					int available = fis.available();
					if (available > 0) {
						fileContents = new byte[available];
						fis.read(fileContents);
					}
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			Session.logUser(context, description + " - " + e.getMessage());
			e.printStackTrace();
		}
		return fileContents;
	}
	
	/**
	 * Today in the default time zone as "MM/dd/yy", the form that sameMonthYear and isSameDate
	 * compare.
	 */
	public static String currentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
		return sdf.format(new Date());
	}
	
	/**
	 * Both dates as currentDate writes them ("MM/dd/yy"): true when month and year match.
	 */
	public static boolean sameMonthYear(String date1, String date2) {
		// Input that does not split into exactly three parts on "/" gives false; the middle (day)
		// part is never compared.
		String[] first = date1.split("/");
		String[] second = date2.split("/");
		return first.length == 3 && second.length == 3 && first[0].equals(second[0]) && first[2].equals(second[2]);
	}

	/**
	 * Same time zone as currentDate, to the second; writeExceptionReport prefixes every line it
	 * writes with this value.
	 */
	public static String currentTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		return sdf.format(new Date());
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * True when any stored peripheral address is a Bluetooth MAC.
	 */
	public static boolean usesBluetooth(Context context) {
		// Checks the PrinterAddress, SwiperAddress, ScannerAddress and KitchenPrinterAddress
		// settings in that order and stops at the first valid one; checkBluetoothAddress accepts
		// only upper-case colon-separated addresses and returns false for null.
		for (String role : new String[] {"Printer", "Swiper", "Scanner", "KitchenPrinter"}) {
			if (android.bluetooth.BluetoothAdapter.checkBluetoothAddress(Session.getSetting(context, role + "Address"))) {
				return true;
			}
		}
		return false;
	}

	public static boolean fileExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
	}

	/**
	 * True only when the first record matching the number's range, length and check-digit rules is
	 * a special-type record, because findBinRange with isManualEntry true returns null for a
	 * non-special match.
	 */
	public static boolean hasCardRange(Context context, String cardNumber) {
		return PosUtils.findBinRange(context, cardNumber, true) != null;
	}
	
	/**
	 * Needs at least 12 characters and loaded card rules; the strict lookup must then give a
	 * defined card type whose key is not "07", "08" or "09". Shorter numbers return false with no
	 * lookup.
	 */
	public static boolean isSupportedCard(Context context, String cardNumber) {
		boolean supported = false;
		if (cardNumber.length() >= 12 && AppConfig.getCardRules(context) != null) {
			CardTypeInfo type = PosUtils.lookupCardType(context, cardNumber);
			if (type != Constants.undefinedCardType00 && !type.key.equals("07") && !type.key.equals("08") && !type.key.equals("09")) {
					supported = true;
			}
		}
		return supported;
	}

	/**
	 * Needs a non-null number of at least 19 characters and loaded card rules; the card type key
	 * from the strict lookup must then equal AppConfig.getHouseCardType.
	 */
	public static boolean isHouseCard(Context context, String cardNumber) {
		return cardNumber != null && cardNumber.length() >= 19 && AppConfig.getCardRules(context) != null ? PosUtils.lookupCardType(context, cardNumber).key.equals(AppConfig.getHouseCardType(context)) : false;
	}
	
	/**
	 * Passes isManualEntry false, so only a non-special record can come back.
	 */
	public static ProcessorRecord findCardRangeStrict(Context context, String cardNumber) {
		return PosUtils.findBinRange(context, cardNumber, false);
	}
	
	/**
	 * Luhn check: from the rightmost digit, positions 1, 3, 5 add as they are and positions 2, 4,
	 * 6 are doubled with their digits summed (7 doubled is 14, adding 1 + 4 = 5). The number
	 * passes when the total is a multiple of 10; "79927398713" totals 70 and passes. Any non-digit
	 * throws NumberFormatException, and an empty string totals 0 and passes.
	 */
	public static boolean isLuhnValid(String cardNumber) {
		int length = cardNumber.length();
		int total = 0;
		for (int i = 1; i <= length; ++i) {
			if ((i % 2) == 0) {
				int value = Integer.parseInt("" + cardNumber.charAt(length - i));
				value *= 2;
				total += (value / 10) + (value % 10);
			} else {
				total += Integer.parseInt("" + cardNumber.charAt(length - i));
			}
		}
		return total % 10 == 0;
	}

	/**
	 * Expects "MMYY". The year must not be before the current two-digit year, and within the
	 * current year the month must exceed Calendar.MONTH, which counts from 0; so in May (MONTH 4)
	 * "05" for this year passes and "04" fails, keeping a card valid through its expiry month.
	 * Non-digits or a length other than 4 give false.
	 */
	public static boolean isValidExpiry(String expiry) {
		boolean valid = false;
		if (expiry.length() == 4) {
			try {
				int month = Integer.parseInt(expiry.substring(0, 2));
				int year = Integer.parseInt(expiry.substring(2, 4));
				Calendar cal = Calendar.getInstance();
				int currentYear = cal.get(Calendar.YEAR) - 2000;
				int currentMonth = cal.get(Calendar.MONTH);
				valid = (month >= 1 && month <= 12 && year >= currentYear && (month > currentMonth || year > currentYear));
			} catch (NumberFormatException e) {}
		}
		return valid;
	}

	// compares two dates in MM/dd/yy form by month, day and year
	public static boolean isSameDate(String first, String second) {
		// Each string needs at least six characters; the year is compared as the whole rest of the
		// string, so a two-digit and a four-digit year never match.
		return first.substring(3, 5).equals(second.substring(3, 5)) && first.substring(0, 2).equals(second.substring(0, 2))
				&& first.substring(6).equals(second.substring(6));
	}
	
	/**
	 * Scans AppConfig.getCardRules in order; the rules must be loaded here. Each '*' is compared
	 * as '0' and also skips the check-digit test. The record's code length sets the prefix length,
	 * and the prefix matches when it lies lexically between record.code and record.description,
	 * e.g. "411111" between "400000" and "499999". A non-zero record.limit must equal the number's
	 * length, and record.requiresSignature demands isLuhnValid.
	 */
	public static ProcessorRecord findBinRange(Context context, String cardNumber, boolean isManualEntry) {
		if ((cardNumber == null) || (cardNumber.length() == 0)) {
			return null;
		}
		boolean containsWildcard = cardNumber.indexOf('*') >= 0;
		String number = cardNumber.replaceAll("\\*", "0");
		for (int i = 0; i < AppConfig.getCardRules(context).length; i++) {
			ProcessorRecord record = AppConfig.getCardRules(context)[i];
			final int length = record.code.length();
			String getCode;
			if (length > number.length()) {
				getCode = number;
			} else {
				getCode = number.substring(0, length);
			}
			if (getCode.compareTo(record.code) >= 0 && getCode.compareTo(record.description) <= 0) {
				if (record.limit == 0 || number.length() == record.limit) {
					if (containsWildcard || !record.requiresSignature || isLuhnValid(number)) {
						// The first record passing every test decides: it is returned only when
						// its isSpecialType() equals isManualEntry, otherwise null comes back
						// without trying later records.
						return isManualEntry != record.isSpecialType()? null: record;
					}
				}
			}
		}
		return null;
	}

	/** Status word of a reader response: the two bytes before its check byte; 0 for a response too short to hold one. */
	public static int readCheckValue(byte[] response) {
		if (response == null || response.length < 6) {
			return 0;
		}
		return ((response[response.length - 3] & 0xff) << 8) | (response[response.length - 2] & 0xff);
	}

	/**
	 * XOR of every byte, so XOR-ing the data with its LRC gives 0: {0x02, 0x31, 0x03} gives 0x30.
	 * An empty array gives 0.
	 */
	public static byte computeLrc(byte[] data) {
		byte lrc = 0x00;
		for (int i=0; i< data.length; i++) {
			lrc ^= data[i];
		}
		return lrc;
	}

	/**
	 * Returns a new array one byte longer with computeLrc(data) at the end; data itself is not
	 * changed.
	 */
	public static byte[] appendLrc(byte[] data) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(data, 0, data.length);
		stream.write(computeLrc(data));
		return stream.toByteArray();
	}
	
	/**
	 * Gives Constants.undefinedCardType00 when no rules are loaded or no non-special record
	 * matches; otherwise the record's transactionType is looked up in AppConfig.getCardRangeMap.
	 */
	public static CardTypeInfo lookupCardType(Context context, String cardNumber) {
		if (AppConfig.getCardRules(context) == null) {
			return Constants.undefinedCardType00;
		} else {
			ProcessorRecord type = PosUtils.findCardRangeStrict(context, cardNumber);
			return type == null? Constants.undefinedCardType00: (CardTypeInfo) AppConfig.getCardRangeMap(context).get(type.transactionType);
		}
	}
	
	/**
	 * True when the card range is the EBT type of the card tables (only the Evertec tables have one).
	 */
	public static boolean isEbtCard(Context context, String cardNumber) {
		String ebtCode = AppConfig.getEbtCode(context);
		// An empty EBT code short-circuits, so no card lookup is made.
		return !ebtCode.isEmpty() && PosUtils.lookupCardType(context, cardNumber).key.equals(ebtCode);
	}

	/**
	 * Codes 3, 2, 4 and 1 name chip, NFC, contactless chip and swipe; any other value, 0 included,
	 * names manual entry. hasFallback matters only for code 1.
	 */
	public static String getEntryModeName(Context context, int entryMode, boolean hasFallback) {
		return entryMode == 3 ? 
				context.getString(R.string.Chip) : 
				(entryMode == 2 ? 
						context.getString(R.string.NFC) : 
						(entryMode == 4 ? context.getString(R.string.Contactless_Chip) :
							(entryMode == 1 ? 
								(hasFallback ? context.getString(R.string.Chip_Swipe_Fallback) : context.getString(R.string.Swiped)) : 
								context.getString(R.string.Manual))));
	}

	public static String getDebitFlag(Context context) {
		return AppConfig.isDebitSupported(context) ? "1" : "0";
	}
	
	/**
	 * Parses a dollar string into cents without floating point. Any '-' makes the result negative
	 * and the first one is removed; text after a '$' is trimmed; the fraction is padded or cut to
	 * two digits before the point is dropped. "-$ 12.5" becomes "12.50", then "1250", then -1250;
	 * "3.999" gives 399 and "7" gives 700. Null gives 0, as does text that still fails to parse,
	 * such as "1,000.00".
	 */
	public static long parseAmountToCents(String amount) {
		long amountInCents = 0;
		amount = amount == null ? "" : amount;
		final int indexIsNegative = amount.indexOf("-");
		final int factor = indexIsNegative > -1 ? -1 : 1; 
		if ( indexIsNegative > -1 ) {
			StringBuffer buffio = new StringBuffer(amount);
			buffio = buffio.deleteCharAt(indexIsNegative);
			amount = new String(buffio);
		}
		final int indexOfDolar = amount.indexOf("$"); // test for "$ 1.00"
		if (indexOfDolar != -1) {
			amount = amount.substring(indexOfDolar + 1).trim();
		}
		String limitedTo2DecimalPlaces = null;
		int indexOfDecimalPoint = amount.indexOf(".");
		if ( -1 == indexOfDecimalPoint) {
			limitedTo2DecimalPlaces = amount + ".00";
			indexOfDecimalPoint = limitedTo2DecimalPlaces.indexOf(".");
		} else if (amount.substring(indexOfDecimalPoint).length() == 1) {
			limitedTo2DecimalPlaces = amount + "00";
		} else if (amount.substring(indexOfDecimalPoint).length() == 2) {
			limitedTo2DecimalPlaces = amount+ "0";
		} else {
			limitedTo2DecimalPlaces = amount.substring(0, indexOfDecimalPoint + 3);
		}
		StringBuffer buffio = new StringBuffer(limitedTo2DecimalPlaces);
		buffio = buffio.deleteCharAt(indexOfDecimalPoint);
		String amnt = new String(buffio);
		try {
			amountInCents = Long.parseLong(amnt);
		} catch (Exception e) {
		}
		return (amountInCents * factor);
	}
	
	/**
	 * Entry modes 7, 8 and 5 name the card before its type is looked at, and 6 names debit only
	 * when debit is supported. Otherwise the type code goes to the card range map, with "00" or an
	 * unknown code giving "Undefined"; cardType must be non-null when reached.
	 */
	public static String getCardTypeName(Context context, String cardType, int entryMode) {
		String name;
		if (entryMode == 7) {
			name = context.getString(R.string.EBT_Cash);
		} else if (entryMode == 8) {
			name = context.getString(R.string.EBT_Food_Stamp);
		} else if (entryMode == 5) {
			name = context.getString(R.string.Private);
		} else if (AppConfig.isDebitSupported(context) && entryMode == 6) {
			name = context.getString(R.string.Debit);
		} else if (cardType.equals("00")) {
			name = "Undefined";
		} else {
			CardTypeInfo item = (CardTypeInfo) AppConfig.getCardRangeMap(context).get(cardType);
			name = item != null ? item.label : "Undefined";
		}
		return name;
	}

	/**
	 * Maps VI, MC, AX, DI, DC and JC to 0 to 5 and any other code to 6; a null code throws, as any
	 * switch on a null String does.
	 */
	public static int getCardBrandIndex(String cardType) {
		int index = 0;
		switch (cardType) {
			case "VI":
				break;
			case "MC":
				index = 1;
				break;
			case "AX":
				index = 2;
				break;
			case "DI":
				index = 3;
				break;
			case "DC":
				index = 4;
				break;
			case "JC":
				index = 5;
				break;
			default:
				index = 6;
				break;
		}
		return index;
	}
	
	/**
	 * Calendar.MONTH counts from 0, hence the +1 to fit the 1-based month toJulianDay expects.
	 */
	public static long currentJulianDay() {
		Calendar cal = Calendar.getInstance();
		return toJulianDay(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
	}
	
	/**
	 * Integer day count in which a = 1 for January and February and 0 otherwise, so each counting
	 * year starts in March and any leap day falls at its end. For March m = 0 and the month term
	 * (2 + 153 * 0) / 5 adds nothing; for April m = 1 and (2 + 153) / 5 adds 31, the length of
	 * March.
	 */
	public static long toJulianDay(int month, int day, int year) {
		long a, m, y;
		a = (14 - month) / 12;
		y = (year + 4800 - a);
		m = month + 12 * a - 3;
		return day + (2 + 153 * m) / 5 + 365 * y + y / 4 - 32083;
	}
	
	/**
	 * A new formatter per call means no SimpleDateFormat instance, which holds mutable state, is
	 * shared between threads.
	 */
	public static String formatDate(Date date) {
		return (new SimpleDateFormat("MM/dd/yyyy")).format(date);
	}
	
	public static String formatDateTime(Date date) {
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
	}
	
	public static String formatTimestamp(Date date) {
		return (new SimpleDateFormat("MM/dd/yy HH:mm:ss")).format(date);
	}

	/**
	 * Puts a point two digits from the right and pads to at least "0.00": 5 gives "0.05" and
	 * -123456 gives "-1234.56". formatAmount2 does the same for int.
	 */
	public static String formatAmount(long amountInCents) {
		String isNegative = (amountInCents < 0) ? "-" : "";
		amountInCents = (amountInCents < 0) ? amountInCents * -1 : amountInCents;
		String amount = "" + amountInCents;
		String formattedAmount = amount;
		if (amount.length() <= 2) {
			formattedAmount = "0." + (amount.length() < 2 ? "0" + amount : amount);
		} else {
			formattedAmount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
		}
		return isNegative + formattedAmount; 
	}
	
	/**
	 * Each call creates its own player and releases it when playback completes, so overlapping
	 * beeps never share one player.
	 */
	public static void playScanBeep(Context context) {
	    final MediaPlayer player = MediaPlayer.create(context, R.raw.scanner_beep);
	    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        @Override
	        public void onCompletion(MediaPlayer mp) {
	            if (player != null) {
	                player.release();
	            }
	        }
	    });
	    player.start();
	}
	
	/**
	 * Java picks this overload for int arguments, so callers passing a long reach the long version
	 * above instead.
	 */
	public static String formatAmount(int amountInCents) {
		return formatAmount2(amountInCents);
	}
	
	/**
	 * Every static synchronized method here, postData included, shares the PosUtils class lock, so
	 * a print call waits while a post is in progress. With no ready printer the text is dropped
	 * and any pending print queue is cleared and logged.
	 */
	public static synchronized void printLine(Context context, String message) {
		if (DeviceManager.isPrimaryReady()) {
			PrintJobQueue.printText(context, message);
		} else {
			if (!PrintJobQueue.isPrinterQueueEmpty()) {
				Session.logUser(context, "No printer connected");
				PrintJobQueue.clearPrinterQueue();
			}
		}
	}

	/**
	 * Same readiness rule as printLine, but the text goes through
	 * PrintJobQueue.printKitchenTextWithFlag with the flag set.
	 */
	public static synchronized void printLineWithBreak(Context context, String message) {
		if (DeviceManager.isPrimaryReady()) {
			PrintJobQueue.printKitchenTextWithFlag(context, message, true);
		} else {
			if (!PrintJobQueue.isPrinterQueueEmpty()) {
				Session.logUser(context, "No printer connected");
				PrintJobQueue.clearPrinterQueue();
			}
		}
	}

	/**
	 * When the kitchen and main printer address settings are equal, kitchen text goes through
	 * printLine to the main printer. Otherwise the kitchen printer must be ready; if not, the miss
	 * is logged every time and only a non-empty kitchen queue is cleared. KitchenPrinterAddress
	 * must be non-null.
	 */
	public static synchronized void printKitchenLine(Context context, String message) {
		if (Session.getSetting(context, "KitchenPrinterAddress").equals(Session.getSetting(context, "PrinterAddress"))) {
			printLine(context, message);
		} else if (DeviceManager.isKitchenReady()) {
			PrintJobQueue.printKitchenText(context, message);
		} else {
			Session.logUser(context, "No kitchen printer connected");
			if (!PrintJobQueue.isKitchenQueueEmpty()) {
				PrintJobQueue.clearKitchenQueue();	
			}
		}
	}

	/**
	 * Same routing as printKitchenLine, but the shared-address case uses printLineWithBreak, the
	 * separate kitchen printer gets printKitchenTextWithCut, and the log line is written only when
	 * a queue had to be cleared.
	 */
	public static synchronized void printKitchenLines(Context context, String message) {
		if (Session.getSetting(context, "KitchenPrinterAddress").equals(Session.getSetting(context, "PrinterAddress"))) {
			printLineWithBreak(context, message);
		} else if (DeviceManager.isKitchenReady()) {
			PrintJobQueue.printKitchenTextWithCut(context, message, true);	
		}else {
			if (!PrintJobQueue.isKitchenQueueEmpty()) {
				Session.logUser(context, "No kitchen printer connected");
				PrintJobQueue.clearKitchenQueue();
			}
		}
	}

	public static synchronized void printPaddedText(Context context, String message) {
		if (DeviceManager.isPrimaryReady()) {
			// keep the last 12 characters, zero-padded on the left
			message = "000000000000" + message;
			// "123" prints as "000000000123", and a 15-character value keeps only its last 12.
			PrintJobQueue.printTextWithFlag(context, message.substring(message.length() - 12), true);	
		} else {
			if (!PrintJobQueue.isPrinterQueueEmpty()) {
				Session.logUser(context, "No printer connected");
				PrintJobQueue.clearPrinterQueue();
			}
		}
	}
	
	/**
	 * For non-negative length the result is always exactly length characters: length/2 minus
	 * message/2 spaces, the message, then trailing spaces. centerText("TOTAL", 10) gives 3 spaces,
	 * "TOTAL", 2 spaces. A longer message gets no leading spaces and is cut to length.
	 */
	public static String centerText(String message, int length) {
		StringBuffer buf = new StringBuffer();
		int mid = length / 2;
		mid -= (message.length() / 2);
		for (int i=0; i<mid; i++) {
			buf.append(" ");
		}
		if (message.length() > length) {
			buf.append(message.substring(0, length));
		} else {
			buf.append(message);
		}
		while (buf.length() < length) {
			buf.append(" ");
		}
		return buf.toString();
	}
	
	/**
	 * Right-aligns col2 within fullWidth. When both fit with a separating space it is one line:
	 * col1, a space, padding, col2, newline, so "Tax" and "1.50" at width 20 give 3 + 1 + 12 + 4 =
	 * 20 characters. Otherwise col1, a newline and col2 right-aligned on a second line with no
	 * trailing newline.
	 */
	public static String formatColumns(String col1, String col2, int fullWidth) {
		String buf = "";
		if (col1.length() + col2.length() > fullWidth - 1) {
			for (int i = col2.length(); i < fullWidth; i++) {
				buf += " ";
			}
			return col1 + "\n" + buf + col2;
		} else {
			final int twoColumnWidth = fullWidth - (col1.length() + 1);
			for (int i = col2.length(); i < twoColumnWidth; i++) {
				buf += " ";
			}
			return col1 + " " + buf + col2 + "\n";
		}
	}
	
	public static String formatAmount2(int amountCents) {
		String isNegative = (amountCents < 0) ? "-" : "";
		amountCents = (amountCents < 0) ? amountCents * -1 : amountCents;
		String amount = "" + amountCents;
		String formattedAmount = amount;
		if (amount.length() <= 2) {
			formattedAmount = "0." + (amount.length() < 2 ? "0" + amount : amount);
		} else {
			formattedAmount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
		}
		return isNegative + formattedAmount; 
	}
	
	/**
	 * Greedy wrap on single spaces, each output line ending in "\n"; width 0 means 24. A word
	 * joins the line while line plus a space plus the word stays under the width, and a word too
	 * long for an empty line goes out alone, uncut. At width 10 "one two three" gives "one
	 * two\nthree\n". Each line can be centered with centerText.
	 */
	public static String wrapText(String text, int columnWidth, boolean centerText) {
		columnWidth = (columnWidth == 0) ? 24 : columnWidth;
		StringTokenizer tokens = new StringTokenizer(text, " ");
		String line = "";
		String buf = "";
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if ((line.length() + 1 + token.length()) >= columnWidth) {
				if (line.length() == 0) {
					buf += (centerText ? centerText(token, columnWidth) : token) + "\n";
				} else {
					buf += (centerText ? centerText(line, columnWidth) : line) + "\n";
					line = token;
				}
			} else {
				line = line + (line.equals("") ? "" : " ") + token;
			}
		}
		if (line.length() != 0) {
			buf += (centerText ? centerText(line, columnWidth) : line) + "\n";
		}
		return buf;
	}

	/**
	 * Zero or negative length gives "".
	 */
	public static String repeatChar(int length, char chr) {
		if (length < 1) {
			return "";
		}
		char[] array = new char[length];
		Arrays.fill(array, chr);
		return new String(array);
	}

	/**
	 * Pads on the left up to length and returns longer values whole, uncut: leftPad(8, '0',
	 * "61620") gives "00061620".
	 */
	public static String leftPad(int length, char padChar, String value) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length - value.length(); i++) {
			buffer.append(padChar);
		}
		return buffer.append(value).toString();
	}

	public static String removeChar(String value, char chr) {
		int length = value.length();
		StringBuffer buffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			if (value.charAt(i) != chr) {
				buffer.append(value.charAt(i));
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Joins two non-empty arrays into a new one. When only one is non-empty that same array object
	 * comes back, not a copy; when both are null or empty the result is null, which is why
	 * longToTlv can start from null.
	 */
	public static byte[] concatBytes(byte[] a, byte[] b) {
		byte[] concat;
		if (a != null && b != null && a.length > 0 && b.length > 0) {
			concat = new byte[a.length + b.length];
			System.arraycopy(a, 0, concat, 0, a.length);
			System.arraycopy(b, 0, concat, a.length, b.length);
		} else {
			if (a != null && a.length > 0) {
				concat = a;
			} else if (b != null &&  b.length > 0) {
				concat = b; 
			} else {
				concat = null;
			}
		}
		return concat;
	}
	
	/**
	 * Builds tag, length and value. Lengths up to 0x7F take one byte, 0x80 to 0xFF take 0x81 plus
	 * one byte, larger ones 0x82 plus two big-endian bytes; tag 9F 02 with length 6 gives 9 bytes,
	 * 9F 02 06 and the value. value must not be longer than length (a shorter one leaves zero
	 * bytes at the end) and may be null only for length 0. A null or empty tag or negative length
	 * gives null.
	 */
	public static byte[] appendTlv(byte[] tag, int length, byte[] value) {
		if (tag != null && tag.length > 0 && length >= 0) {
			byte[] tlv;
			// One length byte plus value plus tag, with one more byte from 0x80 and another from
			// 0x100: length 128 needs tag + 2 + 128 bytes.
			int total = 1 + length + tag.length;
			if (length >= 0x80) {
				total++;
			}
			if (length > 0xff) {
				total++;
			}
			tlv = new byte[total];
			System.arraycopy(tag, 0, tlv, 0, tag.length);
			int offset = tag.length;
			if (length > 0x7f) {
				if (length <= 0xff) {
					tlv[offset] = (byte) 0x81;
					offset++;
					tlv[offset] = (byte) (length & 0xff);
				} else {
					tlv[offset] = (byte) 0x82;
					offset++;
					tlv[offset] = (byte) ((length >> 8) & 0xff);
					offset++;
					tlv[offset] = (byte) (length & 0xff);
				}
			} else {
				tlv[offset] = (byte) (length & 0xff);
			}
			offset++;
			if (length > 0) {
				System.arraycopy(value, 0, tlv, offset, value.length);
			}
			return tlv;
		}
		return null;
	}
	
	/**
	 * Concatenates five elements: tag 81 with the sum as 4 big-endian bytes, 9C with the single
	 * byte 09, 9F02 with the sum as 6-byte BCD, 9F03 with amt2 as BCD and 9F04 with amt2 as 4
	 * bytes. For amt1 = 1000 and amt2 = 0 the first element is 81 04 00 00 03 E8, and the whole
	 * result is 6 + 3 + 9 + 9 + 7 = 34 bytes.
	 */
	public static byte[] longToTlv(long amt1, long amt2) {
		byte[] tlv = null;
		byte[] tag = new byte[] {(byte) 0x81};
		byte[] value = PosUtils.toBigEndian4(amt1 + amt2);
		tlv = PosUtils.concatBytes(tlv, PosUtils.appendTlv(tag, value.length, value));
		tag = new byte[] {(byte) 0x9C};
		value = new byte[] {0x09};
		tlv = PosUtils.concatBytes(tlv, PosUtils.appendTlv(tag, value.length, value));
		tag = new byte[] {(byte) 0x9F, 0x02};
		value = PosUtils.toBcd6(amt1 + amt2);
		tlv = PosUtils.concatBytes(tlv, PosUtils.appendTlv(tag, 6, value));
		tag = new byte[] {(byte) 0x9F, 0x03};
		value = PosUtils.toBcd6(amt2);
		tlv = PosUtils.concatBytes(tlv, PosUtils.appendTlv(tag, 6, value));
		tag = new byte[] {(byte) 0x9F, 0x04};
		value = PosUtils.toBigEndian4(amt2);
		tlv = PosUtils.concatBytes(tlv, PosUtils.appendTlv(tag, value.length, value));
		return tlv;
	}
	
	/**
	 * Low 32 bits, most significant byte first: 1000 (0x3E8) gives 00 00 03 E8; higher bits are
	 * dropped.
	 */
	public static byte[] toBigEndian4(long value) {
		byte[] bytes = new byte[4];
		bytes[3] = (byte) (value & 0xFF);
		bytes[2] = (byte) ((value >> 8) & 0xFF);
		bytes[1] = (byte) ((value >> 16) & 0xFF);
		bytes[0] = (byte) ((value >> 24) & 0xFF);
		return bytes;
	}

	public static byte[] toBcd6(long value) {
		/* value has at most 12 digits. each bcd digit represents
		 * a decimal digit. therefore we need 6 bytes.
		 */
		byte[] bcd = new byte[6];
		// Fills from the last byte, two decimal digits per byte with the lower digit in the low
		// nibble: 12345 gives 00 00 00 01 23 45. Digits past the twelfth are dropped.
		for (int i=bcd.length-1; i>=0; i--) {
			bcd[i] = (byte) (value % 10);
			value /= 10;
			bcd[i] |= (byte) ((value % 10) << 4);
			value /= 10;
		}
		return bcd;
	}

	/**
	 * Encodes with the offset the primary peripheral's getPrinterStatus reports for this bitmap
	 * width, or 0 when there is no primary peripheral, and saves the result under path.
	 */
	public static byte[] bitmapToMonoBytes(Context context, Bitmap bitmap, String path) {
		return saveMonochromeBitmap(context, bitmap, path, DeviceManager.getPrimaryPeripheral() != null ? DeviceManager.getPrimaryPeripheral().getPrinterStatus(bitmap.getWidth()) : 0);
	}

	/**
	 * The encoded bytes are returned even when the file write fails; the failure is only logged.
	 */
	public static byte[] saveMonochromeBitmap(Context context, Bitmap bitmap, String path, int offset) {
		byte[] mono = BitmapConverter.encodeBitmap(bitmap, offset, false);
		try (FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE)) {
			fos.write(mono);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e("logoMonochromeBitmap", path + " " + e.getMessage());
		}
		return mono;
	}

	/**
	 * Opens an HTML 4.01 strict document declaring UTF-8; htmlFooter closes it.
	 */
	public static String htmlHeader() {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\"><html><head><meta charset=\"UTF-8\"></head><body>";
	}

	public static String htmlFooter() {
		return "</body></html>";
	}
	
	/**
	 * A spacer is a centered row holding one space; htmlSpacers repeats it rows times.
	 */
	public static String htmlSpacer() {
		return htmlCenteredRow(" ");
	}
	
	public static String htmlTableOpen() {
		return "<table>";
	}
	
	public static String htmlTableClose() {
		return "</table>";
	}
	
	public static String htmlElement(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}
	
	public static String htmlSpacers(int rows) {
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<rows; i++) {
			buffer.append(htmlSpacer());
		}
		return buffer.toString();
	}
	
	/**
	 * colspan 2 lets the centered cell span both columns of htmlRow, whose value cell is
	 * right-aligned. Labels and values are inserted as given, without escaping, so markup in them
	 * is rendered.
	 */
	public static String htmlCenteredRow(String value) {
		return "<tr><td align=center colspan='2'>" + value + "</td></tr>";
	}
	
	public static String htmlRow(String label, String value) {
		return "<tr><td>" + label + "</td><td align=right>" + value + "</td></tr>";
	}
	
	/**
	 * Converts to one bit per pixel, leftmost pixel in the top bit, with any pixel other than
	 * exact Color.WHITE, transparent ones included, becoming a set bit. The image is shifted right
	 * by (405 - width) / 2 rounded down to a multiple of 8, and each row is rounded up to whole
	 * bytes. Width 200 gives offset 102, then 96, a 296-dot row and 37 bytes per row; width 500
	 * gives offset 0, 504 dots and 63 bytes. Null gives null.
	 */
	public static byte[] bitmapToRasterData(Bitmap bitmap) {
		if (bitmap == null) return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		rasterOffset = (405 - width) / 2;
		int rasterWidth;
		if (rasterOffset < 0) {
			rasterOffset = 0;
			rasterWidth = width;
		} else {
			// A byte-aligned shift keeps each source pixel's bit position, 7 - (j % 8), the same
			// in the shifted row.
			while (rasterOffset % 8 != 0) {
				rasterOffset--;
			}
			rasterWidth = width + rasterOffset;
		}
		rasterWidth = (rasterWidth + 7) / 8 * 8;
		int[] pixels = new int[width];
		// New Java arrays start zeroed, so only set bits need to be written.
		byte[] raster = new byte[height * (rasterWidth / 8)];
		for (int i = 0; i < height; i++) {
			bitmap.getPixels(pixels, 0, width, 0, i, width, 1);
			for (int j = 0; j < rasterOffset / 8; j++) {
				raster[ (i * (rasterWidth/8)) + j ] = 0;
			}
			for (int j = 0; j < width; j++) {
				if (pixels[j] != Color.WHITE) {
					raster[ (i * (rasterWidth/8)) + ((j + rasterOffset) / 8) ] |= (1 << (7-(j % 8)));
				}
			}
		}
		return raster;
	}


	/**
	 * Same layout as bitmapToRasterData except the row width is not rounded up to whole bytes,
	 * pixels are tested against -0x80000000 instead of Color.WHITE, and any indexing exception is
	 * caught per pixel and that pixel skipped.
	 */
	public static byte[] bitmapToRasterLenient(Bitmap bitmap) {
		if (bitmap == null) return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		rasterOffset = (405 - width) / 2;
		int rasterWidth;
		if (rasterOffset < 0) {
			rasterOffset = 0;
			rasterWidth = width;
		} else {
			while (rasterOffset % 8 != 0) {
				rasterOffset --;
			}
			rasterWidth = width + rasterOffset;
		}
		int[] pixels = new int[width];
		byte[] raster = new byte[height * (rasterWidth/8) ];
		for (int i = 0; i < height; i++) {
			bitmap.getPixels(pixels, 0, width, 0, i, width, 1);
			for (int j = 0; j < (rasterOffset / 8); j++) {
				try {
					raster[ (i * (rasterWidth/8)) + j ] = 0;
				} catch (Exception e) {

				}
			}
			for (int j = 0; j < width; j++) {
				try {
					if (pixels[j] != -0x80000000) {
						raster[ (i * (rasterWidth/8)) + ((j + rasterOffset) / 8) ] |= (1 << (7-(j % 8)));
					}
				} catch (Exception e) {
						
				}
			}
		}
		return raster;
	}
	
	// joins the elements and prints them with printLine.
	public static void printVector(Context context, Vector elems) {
		StringBuffer buf = new StringBuffer();
		// Elements are appended with no separator, each through its string form, so a null element
		// appends "null".
		for (int i=0; i<elems.size(); i++) {
			buf.append(elems.elementAt(i));
		}
		printLine(context, buf.toString());
	}
	
	// joins the elements and prints them with printKitchenLine.
	public static void printVectorLines(Context context, Vector elems) {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<elems.size(); i++) {
			buf.append(elems.elementAt(i));
		}
		printKitchenLine(context, buf.toString());
	}
	
	// prints rows given as arrays: empty = blank line, 2 entries = centered
	// first entry, 3 entries = two columns.
	public static void printKitchenLines(Context context, ArrayList<String[]> list) {
		// Prints nothing unless the primary printer is ready, and uses its getBufferSize as the
		// column count. Rows with one or four or more entries are skipped and a third entry is
		// never printed, which fits the row shapes getRegisterSettingsReport builds. Two blank
		// lines end the text, then printLineWithBreak sends an empty message.
		if (DeviceManager.isPrimaryReady()) {
			int width = DeviceManager.getPrimaryPeripheral().getBufferSize();
			String buffio = "";
			for (String[] lines: list) {
				if (lines != null) {
					if (lines.length == 0) {
						buffio += "\n";
					} else if (lines.length == 2) {
						// center text
						buffio += PosUtils.centerText(lines[0], width) + "\n";
					} else if (lines.length == 3) {
						buffio += PosUtils.formatColumns(lines[0], lines[1], width);
					}
				}
			}
			PosUtils.printLine(context, buffio + "\n\n");
			PosUtils.printLineWithBreak(context, "");
		}
	}
    
    /**
     * Passes height - 1 on to printGraphic; with no ready printer any pending print queue is
     * cleared, as in printLine.
     */
    public static synchronized void printRaster(Context context, byte[] raster, int width, int height) {
		if (DeviceManager.isPrimaryReady()) {			
			PrintJobQueue.printGraphic(context, raster, width, height - 1);
		} else {
			if (!PrintJobQueue.isPrinterQueueEmpty()) {
				Session.logUser(context, "No printer connected");
				PrintJobQueue.clearPrinterQueue();
			}
		}
    }
	
	/**
	 * Runs four steps, each in its own try so one failure does not stop the rest: merchant logo,
	 * reseller logo, splash image and the bundled powered-by logo. Each of the two downloaded
	 * logos is kept as a PNG file and its bytes, a mono encoding and a raster, all placed in
	 * DeviceManager buffers, with the raster's bytes per row saved as a width setting. Returns
	 * true when any of the three downloads succeeded; the powered-by step never sets it. It blocks
	 * on up to three network downloads.
	 */
	public static boolean downloadLogos(final Context context, final String resellerid) {
		Boolean imageDownloaded = false;
		final String PL_PATH = "https://"+Session.getHostName(context)+"/RemoteFiles/downloads/privatelabel/Images/" + resellerid + "/Blackberry/";
		System.err.println(PL_PATH);
		try {
			// update merchant logo
			String merchantLogoSrc = PL_PATH + "merchantp.png";
			// The URL setting is written before the download and so changes even when the download
			// fails; PrintReceiptLogoUrl is written only on success.
			Session.setSetting(context, "MerchantLogoUrl", merchantLogoSrc);
			Bitmap stat = PosUtils.getBitmapFromUrl(context, merchantLogoSrc);
			if (stat != null) {
				Session.setSetting(context, "PrintReceiptLogoUrl", merchantLogoSrc);
				PosUtils.saveBitmapPng(context, stat, "merchantpBitmapBytes", "PRIVATE_LABEL_MERCHANT_BITMAP_BYTES_LOGO_NAME");
				// Reading the file back gives the PNG-encoded bytes; ninthBuffer is what
				// printMerchantLogo sends for device type 3 and for PrinterPeripheral or
				// AztPrinter printers.
				DeviceManager.ninthBuffer = PosUtils.readFileBytes(context, "merchantpBitmapBytes", "PRIVATE_LABEL_MERCHANT_BITMAP_BYTES_LOGO_NAME");
				DeviceManager.sixthBuffer = PosUtils.bitmapToMonoBytes(context, stat, "merchantpmonoc");
				byte[] bytes = PosUtils.bitmapToRasterData(stat);
				PosUtils.saveBytes(context, bytes, "merchantp", "PRIVATE_LABEL_MERCHANT_LOGO_NAME");
				DeviceManager.secondBuffer = bytes;
				// Bytes per row are raster length over height, so a 200-dot-wide logo stores 37;
				// printMerchantLogo prints only while this is non-zero.
				Session.setSetting(context, "MerchantLogoWidth", "" + (bytes.length / stat.getHeight()));
				imageDownloaded = true;
				// recycle frees the pixel memory at once, so stat must not be used after this
				// line.
				stat.recycle();
				System.gc();
			}
		} catch (Exception e) {
			Session.logUser(context, "Error retrieving merchant logo images - " + e.getMessage());
		}
		try {
			// update reseller logo
			String resellerLogoSrc = PL_PATH + "resellp.png";
			Session.setSetting(context, "ResellerLogoUrl", resellerLogoSrc);
			Bitmap stat = PosUtils.getBitmapFromUrl(context, resellerLogoSrc);
			if (stat != null) {
				PosUtils.saveBitmapPng(context, stat, "resellpBitmapBytes", "PRIVATE_LABEL_RESELLER_BITMAP_BYTES_LOGO_NAME");
				DeviceManager.eighthBuffer = PosUtils.readFileBytes(context, "resellpBitmapBytes", "PRIVATE_LABEL_RESELLER_BITMAP_BYTES_LOGO_NAME");
				DeviceManager.fifthBuffer = PosUtils.bitmapToMonoBytes(context, stat, "resellpmonoc");
				byte[] bytes = PosUtils.bitmapToRasterData(stat);
				PosUtils.saveBytes(context, bytes, "resellp", "PRIVATE_LABEL_RESELLER_LOGO_NAME");
				DeviceManager.firstBuffer = bytes;
				// 1bpp raster: bytes per row = total bytes / height
				Session.setSetting(context, "ResellerLogoWidth", "" + (bytes.length / stat.getHeight()));
				imageDownloaded = true;
				stat.recycle();
				System.gc();
			}
		} catch (Exception e) {
			Session.logUser(context, "Error retrieving reseller logo images - " + e.getMessage());
		}
		try {
			// update splash logo
			final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
 			// The smaller screen side picks the 480 or 320 variant; below 320 no file name is
 			// added and the URL names only the folder.
 			final int splashImageDimension = Math.min(display.getWidth(), display.getHeight());
 			String splashLogoSrc = "";
 			if (splashImageDimension >= 480) {
 				splashLogoSrc = "resellsp-480.png";
 			} else if (splashImageDimension >= 320) {
 				splashLogoSrc = "resellsp-320.png";
 			}
 			splashLogoSrc = PL_PATH + splashLogoSrc;
 			Bitmap stat = PosUtils.getBitmapFromUrl(context, splashLogoSrc);
 			if (stat != null) {
 				// Only the PNG is stored for the splash image; no buffer or width setting is set
 				// for it.
 				try (FileOutputStream fos = context.openFileOutput("resellsp", Context.MODE_PRIVATE)) {
 					stat.compress(Bitmap.CompressFormat.PNG, 100, fos);
 				}
 				imageDownloaded = true;
 				stat.recycle();
 				System.gc();
 			}
 		} catch (Exception e) {
 			Session.logUser(context, "Error retrieving splash logo images - " + e.getMessage());
 		}
 		try {
 			// powered by logo
 		   	BitmapFactory.Options options = new BitmapFactory.Options();
 		   	// inScaled false keeps the drawable at its stored pixel size instead of scaling it to
 		   	// the screen density, so the raster built below matches the image's own dimensions.
 		   	if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
 		   		options.inScaled = false;
 		   	}
 		   	// This logo comes from the app's resources, so this step needs no network.
 		   	Bitmap stat = BitmapFactory.decodeResource(context.getResources(), R.drawable.poweredbylogo, options);
 		   	PosUtils.saveBitmapPng(context, stat, "poweredbylogoBitmapBytes", "PRIVATE_LABEL_POWEREDBY_BITMAP_BYTES_LOGO_NAME");
 		   	DeviceManager.tenthBuffer = PosUtils.readFileBytes(context, "poweredbylogoBitmapBytes", "PRIVATE_LABEL_POWEREDBY_BITMAP_BYTES_LOGO_NAME");
 		   	DeviceManager.seventhBuffer = PosUtils.bitmapToMonoBytes(context, stat, "poweredbylogomonoc");
 		   	byte[] bytes = PosUtils.bitmapToRasterData(stat);
 		   	PosUtils.saveBytes(context, bytes, "poweredbylogo", "PRIVATE_LABEL_POWEREDBY_LOGO_NAME");
 		   	DeviceManager.thirdBuffer = bytes;
 		   	// 1bpp raster: bytes per row = total bytes / height
 		   	Session.setSetting(context, "PoweredByLogoWidth", "" + (bytes.length / stat.getHeight()));
 			stat.recycle();
 			System.gc();
		} catch (Exception e) {
			Session.logUser(context, "Error loading poweredby images - " + e.getMessage());
		}
		return imageDownloaded;
	}

	/**
	 * Downloads and decodes an image in two passes over one in-memory copy of the body: bounds
	 * only, then pixels with inSampleSize set to the smaller of the two rounded side-to-target
	 * ratios, the target being 56, 72 or 96 dp for low, medium and higher density screens. A 600 x
	 * 300 image with a 192-pixel target gives ratios round(3.13) = 3 and round(1.56) = 2, so 2 is
	 * used and the result is 300 x 150. Spaces become %20 first; any failure returns null, and the
	 * connection manager is shut down before returning.
	 */
	public static Bitmap getBitmapFromUrl(Context context, String url) {
		url = url != null? url.replaceAll(" ", "%20"): null;
		Bitmap bm = null;
		HttpResponse httpResponse;
		HttpRequestBase httpRequest;
		// 90-second connect and read timeouts.
		final HttpClient httpclient = createHttpClient(90000, 90000);
		try {   
			PosUtils.logDebug("getBitmapFromURL", url);
			httpRequest = new HttpGet(url); 
		} catch (Exception e) {
			PosUtils.writeExceptionReport(url, e);
			Log.e("getBitmapFromURL", "new HttpGet(urlString) Exception", e);
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			return null;
		}
		if (httpRequest != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			try {
				PosUtils.logDebug("getBitmapFromURL", "httpResponse = httpclient.execute(httpRequest) " + httpRequest.getRequestLine().getUri());
				httpResponse = httpclient.execute(httpRequest);
				PosUtils.logDebug("getBitmapFromURL", "httpResponse.getStatusLine().getStatusCode()=" + httpResponse.getStatusLine().getStatusCode());
				httpResponse.getStatusLine().getStatusCode();
				// BufferedHttpEntity holds the whole body in memory, and the buffer below is sized
				// from what remains in that copy.
				InputStream in = new BufferedHttpEntity(httpResponse.getEntity()).getContent();
				options.inJustDecodeBounds = true;
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				// The bounds pass fills only outWidth and outHeight and builds no bitmap; the same
				// bytes are decoded again below.
				BitmapFactory.decodeStream(new ByteArrayInputStream(buffer), null, options);
				int outHeight = options.outHeight;
				int outWidth = options.outWidth;
				Resources resources = context.getResources();
				int density = resources.getDisplayMetrics().densityDpi;
				int targetSize;
				if (density <= DisplayMetrics.DENSITY_LOW) {
					targetSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, resources.getDisplayMetrics());
				} else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
					targetSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, resources.getDisplayMetrics());
				} else {
					targetSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, resources.getDisplayMetrics());
				}
				int heightScale = Math.round((float)outHeight / targetSize);
				int widthScale = Math.round((float)outWidth / targetSize);
				// A ratio that rounds to 0 for a small image gives inSampleSize 0, which the
				// decoder treats as 1, meaning no subsampling.
				options.inSampleSize = heightScale >= widthScale? widthScale: heightScale;
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeStream(new ByteArrayInputStream(buffer), null, options);
				in.close();
			} catch (Exception e) {
				PosUtils.writeExceptionReport(url, e);
				logDebug("getBitmapFromURL", "getBitmapFromURL " + (e == null ? "" : e.getMessage()));
				logDebug("getBitmapFromURL", "getBitmapFromURL " + url);
				if (e instanceof ClientProtocolException) {
					Log.e("getBitmapFromURL", "Http protocol error occured.", e);
				} else if (e instanceof IllegalStateException) {
					Log.e("getBitmapFromURL", "Could not get a HTTP response from the server.", e);
				} else if (e instanceof IOException) {
					Log.e("getBitmapFromURL", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);
					if (e instanceof SSLException) {
						Log.d("UTILS", "SSL Exception, flipping cert");
					}
				} else {
					Log.e("getBitmapFromURL", "Caught Exception", e);
					e.printStackTrace();
				}
			}
		}
		httpclient.getConnectionManager().shutdown();
		return bm;
	}

	/**
	 * Builds a client limited to TLS 1.2 with the browser-compatible hostname verifier, the given
	 * connect and socket timeouts in milliseconds, and a retry handler allowing 0 retries, so each
	 * request is tried once. Setup errors from the security classes are rethrown unchecked.
	 */
	public static HttpClient createHttpClient(final int connectionTimeout, final int soTimeout) {
		try {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, soTimeout);	
			SSLContext sslContext = org.apache.http.ssl.SSLContexts.custom().setProtocol("TLSv1.2").build();
			org.apache.http.conn.ssl.SSLConnectionSocketFactory sf = new org.apache.http.conn.ssl.SSLConnectionSocketFactory(
					sslContext, 
					new String[] { "TLSv1.2"},
					null,			    
					org.apache.http.conn.ssl.SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			return org.apache.http.impl.client.HttpClients.custom().setDefaultRequestConfig(org.apache.http.client.config.RequestConfig.custom().setSocketTimeout(soTimeout).setConnectTimeout(connectionTimeout).build())
					.setSSLSocketFactory(sf)
					.setRetryHandler(new org.apache.http.impl.client.DefaultHttpRequestRetryHandler(0, false))
					.build();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sends a POST to url up to its first '?' with everything after it as the body, so url must
	 * contain a '?'. A timeout of -1 means 5 s to connect and 60 s to read; any other value is
	 * used for both. Returns the response body as text, or "" when the send fails.
	 */
	public static synchronized String postData(Context context, String url, String contentType, int connectionTimeout) {
		int socketTimeout = connectionTimeout;
		if (connectionTimeout == -1) {
			connectionTimeout = 5000;
			socketTimeout= 60000;
		}
		final HttpClient httpclient = PosUtils.createHttpClient(connectionTimeout, socketTimeout);
		HttpResponse httpResponse = null;
		StringBuffer stringBuffer = new StringBuffer();
		HttpPost httpRequest = new HttpPost(url.substring(0, url.indexOf("?")));
		if (httpRequest != null) {
			try {
				httpRequest.setHeader("Content-Type", contentType);
				httpRequest.setEntity(new StringEntity(url.substring(url.indexOf("?") + 1)));
				try {
					httpResponse = httpclient.execute(httpRequest);
				} catch (SocketTimeoutException e) {
					PosUtils.writeExceptionReport(url, e);
					PosUtils.logDebug("sendData", "sendData failed " + (e == null ? "" : e.getMessage()));
					PosUtils.logDebug("sendData", "sendData failed " + url);
					e.printStackTrace();
				} catch (UnknownHostException e) {
					PosUtils.writeExceptionReport(url, e);
					Log.i("Utils.sendData", "UnknownHostException=" + e.getMessage());
					PosUtils.logDebug("sendData", "sendData failed " + (e == null ? "" : e.getMessage()));
					PosUtils.logDebug("sendData", "sendData failed " + url);
					return "";
				} catch (Exception e) {
					PosUtils.writeExceptionReport(url, e);
					Log.i("Utils.sendData", "Exception=" + e.getMessage());
					PosUtils.logDebug("sendData", "sendData failed " + (e == null ? "" : e.getMessage()));
					PosUtils.logDebug("sendData", "sendData failed " + url);
					return "";
				}
				InputStream is = httpResponse.getEntity().getContent();
				// A negative content length means the length is unknown, as with chunked replies;
				// it is logged and the body is still read to its end.
				if ((int) httpResponse.getEntity().getContentLength() < 0) {
					Log.e("", "The HTTP response is too long.");
				}
				byte[] buffer = new byte[4096];
				int r = 0;
				while (-1 != (r = is.read(buffer))) {
					// Each 4 KB chunk is decoded with the platform default charset.
					stringBuffer.append(new String(buffer, 0, r));
				}
				is.close();
			} catch (Exception e) {
				PosUtils.writeExceptionReport(url, e);
				PosUtils.logDebug("sendData", "sendData failed " + (e == null ? "" : e.getMessage()));
				PosUtils.logDebug("sendData", "sendData failed " + url);
				if (e instanceof ClientProtocolException) {
					Log.e("sendData", "Http protocol error occured.", e);
				} else if (e instanceof IllegalStateException) {
					Log.e("sendData", "Could not get a HTTP response from the server.", e);
				} else if (e instanceof IOException) {
					Log.e("sendData", "Could not establish a HTTP connection to the server or could not get a response properly from the server.", e);
					if (e instanceof SSLException) {
						Log.d("UTILS", "SSL Exception, flipping cert");
					}
				} else {
					Log.e("sendData", "Caught Exception", e);
					e.printStackTrace();
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		final String returnData = stringBuffer.toString();
		PosUtils.logDebug("Utils", returnData);
		return returnData;
	}
	
	/**
	 * Passes 60000, so connect and read timeouts are both 60 s; postForm with -1 gives the 5 s /
	 * 60 s split instead.
	 */
	public static String postFormDefaultTimeout(Context context, String url) {
		return postData(context, url, "application/x-www-form-urlencoded", 60000);
	}
	
	public static String postForm(Context context, String url, int connectionTimeout) {
		return postData(context, url, "application/x-www-form-urlencoded", connectionTimeout);
	}

	/**
	 * Appends a block to CA/exceptionReport.txt on external storage: the exception's message, its
	 * cause's message, the given message, one line per stack frame, then the exception's toString,
	 * each line prefixed with currentTimestamp. A null exception writes "null" for these, and an
	 * absent cause leaves its line empty. Any failure here, including no storage access, is only
	 * logged.
	 */
	public static void writeExceptionReport(String message, Exception exception) {
		try {
			String timestamp = currentTimestamp() + " ";
			String description = exception == null ? "null" : exception.toString();
			String errorMessage = exception == null ? "null" : exception.getMessage();
			String cause = exception == null ? "null" : "";
			try {
				cause = exception.getCause().getMessage();
			} catch (Exception e) {}
			String path = Environment.getExternalStorageDirectory().getPath();
			File file = new File(path + File.separator + "CA", "exceptionReport.txt");
			if (!file.exists()) {
				file.createNewFile();
			}
			FileWriter fileWriter = new FileWriter(file, true);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			try {
				writer.write("\r\n" + timestamp + errorMessage + "\r\n");
				writer.write(timestamp + cause + "\r\n");
				writer.write(timestamp + message + "\r\n");
				if (exception != null) {
					for (StackTraceElement element : exception.getStackTrace()) {
						writer.write(timestamp + element.getFileName() + "(" + element.getMethodName() + ":"
								+ element.getLineNumber() + ")  " + element.getClassName() + "\r\n");
					}
				}
				writer.write(timestamp + description + "\r\n");
			} finally {
				writer.close();
			}
			fileWriter.close();
		} catch (Exception e) {
			Log.e(className, "writeExceptionReport " + e.getMessage());
		}
	}

	// reads the "$Revision: ... $" value from a bundled configuration file
	public static String readAssetRevision(String fileName, Context context) {
		// Picks the asset folder by whether HostNameIndex is 0 and returns the text of the first
		// line containing "$Revision:", from one character past the marker up to the line's last
		// '$', trimmed: "$Revision: 1234 $" gives "1234". No matching line or an unreadable asset
		// gives "".
		String revision = "";
		BufferedReader reader = null;
		try {
			String folder = Session.getIntSetting(context, "HostNameIndex") == 0 ? "miura/caconf/" : "miura/caconf-dev/";
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(folder + fileName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("$Revision:")) {
					int start = line.indexOf("$Revision:");
					int end = line.lastIndexOf("$");
					if (start != -1 && end != -1) {
						revision = line.substring("$Revision:".length() + start + 1, end).trim();
						break;
					}
				}
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
		return revision;
	}
	
	/**
	 * Takes the text between the first opening and closing CRWSResponse tags when both are
	 * present, then whatever follows the first "XML=" if there is one. Otherwise the input comes
	 * back as is; null comes back as null after the caught exception is logged.
	 */
	public static String extractResponseXml(String fullMessage) {
		String xml = fullMessage;
		try {
			int start = xml.indexOf("<CRWSResponse>");
			int end = xml.indexOf("</CRWSResponse>");
			if (start > -1 && end > - 1) {
				xml = xml.substring(start + "<CRWSResponse>".length(), end);
			}
			if (xml.contains("XML=")) {
				xml = xml.substring(xml.indexOf("XML=") + 4);
			}
		} catch (Exception e) {
			Log.e("Utils.responseMessage", "exception: " + e.getMessage());
		}
		return xml;
	}
	
	public static void parseCrwsResponse(String fullMessage) {
		try {
			String xml = fullMessage;
			xml = xml.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("\r\n", "");
			int start = xml.indexOf("<CRWSResponse>");
			int end = xml.indexOf("</CRWSResponse>");
			if (start > -1 && end > - 1) {
				xml = xml.substring(start + "<CRWSResponse>".length(), end);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same uppercase output as bytesToHex, through String.format; a null array throws.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuffer s = new StringBuffer();
		for (byte b : bytes) {
		    s.append(String.format("%02X", b));
		}
		return s.toString();
	}
	
	/**
	 * Accepts upper or lower case through Character.digit: "0aFF" gives {0x0A, 0xFF}. The length
	 * must be even, since each step reads two characters.
	 */
	public static byte[] hexToBytes(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
	}

	/**
	 * One char per decoded byte, so "414243" gives "ABC".
	 */
	public static String hexToString(String hex) {
		byte[] bytes = hexToBytes(hex);
		StringBuffer s = new StringBuffer();
		for (byte b : bytes) {
		    s.append(String.format("%c", b));
		}
		return s.toString();
	}
	
	/**
	 * Pads on the right when append is true, else on the left, up to length; longer values stay
	 * whole. padString("7", ' ', 3, true) gives "7" and two spaces.
	 */
	public static String padString(String value, char padChar, int length, boolean append) {
		int offset = value.length();
		while (offset < length) {
			value = append ? value + padChar : padChar + value;
			offset++;
		}
		return value;
	}
	
	/**
	 * Reads one tag-length-value element at offset, stores the tag as uppercase hex in
	 * tLVElement.fileName and the value in imageBytes (null for length 0), and returns the offset
	 * just past the element so callers can loop. A null payload returns 0. The payload must hold
	 * the whole element; a short one throws ArrayIndexOutOfBoundsException.
	 */
	public static int parseTlv(byte[] payload, int offset, ImageFile tLVElement) {
		if ( tLVElement == null ) {
			throw new NullPointerException("TLVElement parameter cannot be null");
		}
		if (payload == null) {
			return 0;
		}
		int i = offset;
		byte[] tag = null;
		// Low five bits all set mark a multi-byte tag, and the next byte's high bit chooses three
		// tag bytes over two: 9F 02 reads as "9F02", while 5A is a one-byte tag.
		if ((payload[offset] & 0x1F) == 0x1F) { //  > 1 byte tag
			if ((payload[offset + 1] & 0x80) != 0) {
				tag = new byte[3]; // three bytes tag
			}
			else {
				tag = new byte[2]; // two bytes tag
			}
			System.arraycopy(payload, i, tag, 0, tag.length);
			i += tag.length;
		}
		else {
			tag = new byte[1]; // one byte tag
			System.arraycopy(payload, i, tag, 0, tag.length);
			i += tag.length;
		}
		int lengthBytesCount = 1;
		int lengthField = payload[i++] & 0xff;
		// A length byte with its high bit set counts the length bytes that follow, taken from its
		// low four bits.
		boolean ishighestBitSet = (lengthField & 0x80) == 0x80;
		if( ishighestBitSet ) {
			lengthBytesCount = lengthField & 0x0F;
		}
		// short form: the length byte itself is the value length
		int value = lengthField;
		// Two or more length bytes are read big-endian, so 82 01 04 gives 260; with one, as in 81
		// 90, the next byte alone is the length, 144.
		if (lengthBytesCount > 1) {
			value = 0;
			for (int k = 0; k < lengthBytesCount; k++) {
				value |= (payload[i] & 0xFF) << 8*( lengthBytesCount - 1 - k );
				i++;
			}
		} else {
			if( ishighestBitSet) {
				value = payload[i++] & 0xff;
			}
		}
		byte[] contents = null;
		if (value > 0) {
			contents = new byte[value];
			System.arraycopy(payload, i, contents, 0, contents.length);
			i += contents.length;
		}
		tLVElement.fileName = PosUtils.bytesToHexString(tag);
		tLVElement.imageBytes = contents;
		return i;
	}
	
	/**
	 * Loops parseTlv over the whole payload. A repeated tag keeps its last value, and a
	 * zero-length value is stored as an empty array because Hashtable rejects null values. A null
	 * payload throws.
	 */
	public static Dictionary<String, byte[]> parseTlvDictionary(byte[] payload) {
		Dictionary<String, byte[]> dictionary = new Hashtable<String, byte[]>();
		int i = 0;
		while (i < payload.length) {
			ImageFile tLVElement = new ImageFile();
			i = parseTlv(payload, i, tLVElement);
			if( tLVElement.imageBytes == null ) {
				dictionary.put(tLVElement.fileName, new byte[]{}); 
			}
			else {
				dictionary.put(tLVElement.fileName, tLVElement.imageBytes);
			}
		}
		return dictionary;
	}
	
	/**
	 * Values in payload order with their tags dropped; a zero-length element adds null.
	 */
	public static ArrayList<byte[]> parseTlvValues(byte[] payload) {
		ArrayList<byte[]>  dictionary = new ArrayList<byte[]>();
		int i = 0;
		while (i < payload.length) {
			ImageFile tLVElement = new ImageFile();
			i = parseTlv(payload, i, tLVElement);
			dictionary.add(tLVElement.imageBytes);
		}
		return dictionary;
	}
	
	/**
	 * Loops parseTlv over the top level; only elements tagged EF add to the result, each parsed as
	 * nested elements whose DF0D and DF7F values become one key and value string. Each EF element
	 * must contain both inner tags.
	 */
	public static Dictionary<String, String> parseTlvFields(byte[] payload) {
		Dictionary<String, byte[]> dictionary = new Hashtable<String, byte[]>();
		Dictionary<String, String> responseFields = new Hashtable<String, String>();
		int index = 0;
		while (index < payload.length) {
			ImageFile tlv = new ImageFile();
			index = parseTlv(payload, index, tlv);
			if( tlv.imageBytes == null ) {
				dictionary.put(tlv.fileName, new byte[]{});
			}else {
				dictionary.put(tlv.fileName, tlv.imageBytes);
			}
			if (tlv.fileName.equalsIgnoreCase("EF")) {// DF0D holds the key label, DF7F its value
				Dictionary<String, byte[]> df0D_df7F = PosUtils.parseTlvDictionary(dictionary.get("EF"));
				String key = new String(df0D_df7F.get("DF0D"));
				String value = new String(df0D_df7F.get("DF7F"));
				responseFields.put(key, value);
			}
		}
		return responseFields;
	}
	
	/**
	 * Takes today's MMddyy digits as a number, reduces it modulo 9973, XORs with 0xF1B7 and
	 * left-pads to 8 digits: a remainder of 259 gives 259 ^ 0xF1B7 = 61620, then "00061620". Both
	 * steps keep the value below 65536, so it never has more than five significant digits. Any
	 * failure gives "".
	 */
	public static String generateDateCode() {
		StringBuffer buf = new StringBuffer();
		String value = "";
		try {
			Calendar cal = Calendar.getInstance();
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR) % 100;
			buf.append(month >= 10 ? ("" + month) : ("0" + month)).append(dayOfMonth >= 10 ? ("" + dayOfMonth) : ("0" + dayOfMonth)).append(year >= 10 ? ("" + year) : ("0" + year));
			long result = Long.parseLong(buf.toString());
			result = result % 9973;
			result = 0xF1B7 ^ result;
			value = "" + result;
			value = value.length() > 6 ? ((result >> 2) + "") : value;
			value = PosUtils.leftPad(8, '0', value);
		} catch (Exception e) {
			value = "";
		}
		return value;
	}
	
	/**
	 * Replaces each UTF-16 unit at or above 0x80 with a decimal character reference, so "é" gives
	 * "&#233;". The two units of a surrogate pair are encoded separately, since codePointAt sees a
	 * one-character array. ASCII, '<' and '&' included, is left as is.
	 */
	public static String encodeXmlEntities(final String message) {
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<message.length(); i++) {
			if ((message.charAt(i) & 0xFF80) != 0) {
				int point = Character.codePointAt(new char[] {message.charAt(i)}, 0);
				builder.append("&#").append(point).append(";");
			} else {
				builder.append(message.charAt(i));
			}
		}
		return builder.toString();
	}
	
	/**
	 * Checks only a length of at least 3 and exactly one '@': "a@b" and "ab@" pass, "a@b@c" fails.
	 */
	public static boolean isValidEmail(String email) {
		int offset = 3;
		int offset2 = 0;
		if (email.length() < offset) {
			return false;
		} else if ((offset2=email.indexOf("@")) == -1) {
			return false;
		} else if (email.indexOf("@", offset2 + 1) != -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Parses month/day/year and hour:minute:second separated by a space, with an optional AM or PM
	 * in any case as a third token; an unrecognised third token counts as no marker. Fields are
	 * set on a Calendar for the current moment, so milliseconds keep their current value and the
	 * year is taken literally. Any parse error or missing field gives null.
	 */
	public static Date parseDateTime(String datetime) {
		String current = null;
		Date currentDate = null;
		try {
			String[] tokens = PosUtils.splitString(datetime, " ");
			current = tokens[0];
			String time = tokens[1];
			String timemod = "";
			if (tokens.length == 3) {
				if (tokens[2].equalsIgnoreCase("pm")) {
					timemod = "PM";
				} else if (tokens[2].equalsIgnoreCase("am")) {
					timemod = "AM";
					
				} else {
					timemod = "";
				}
			}
			Calendar calendar = Calendar.getInstance();

			String[] datearray = PosUtils.splitString(current, "/");
			calendar.set(Calendar.MONTH, Integer.parseInt(datearray[0]) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datearray[1]));
			calendar.set(Calendar.YEAR, Integer.parseInt(datearray[2]));

			String[] timearray = PosUtils.splitString(time, ":");
			int hour = Integer.parseInt(timearray[0]);
			// Calendar.HOUR is the 12-hour field; without a marker the hour is set again as
			// HOUR_OF_DAY below, so "14:05:00" means 2 PM.
			calendar.set(Calendar.HOUR, hour);
			calendar.set(Calendar.MINUTE, Integer.parseInt(timearray[1]));
			calendar.set(Calendar.SECOND, Integer.parseInt(timearray[2]));
			
			if (timemod.equalsIgnoreCase("PM") && hour < 12) {
				calendar.set(Calendar.AM_PM, Calendar.PM);
			} else if (timemod.equalsIgnoreCase("PM") && hour == 12) {
				calendar.set(Calendar.AM_PM, Calendar.PM);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
			} else if (timemod.equalsIgnoreCase("AM") && hour == 12) {
				calendar.set(Calendar.AM_PM, Calendar.AM);
				calendar.set(Calendar.HOUR, 0);
			} else if (timemod.equalsIgnoreCase("AM")) {
				calendar.set(Calendar.AM_PM, Calendar.AM);
			} else if (timemod.isEmpty()) {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
			}
			currentDate = calendar.getTime();
		} catch (Exception e) {
			Log.e("Error parsing date ", datetime + " " + e.getMessage());
		}
		return currentDate;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in 24-hour form, the form formatDateTime writes, onto a
	 * Calendar for the current moment, so milliseconds are not reset. Any error gives null.
	 */
	public static Calendar parseDateTimeCalendar(String datetime) {
		String current = null;
		Calendar calendar = null;
		try {
			String[] tokens = PosUtils.splitString(datetime, " ");
			current = tokens[0];
			String time = tokens[1];
			calendar = Calendar.getInstance();

			String[] datearray = PosUtils.splitString(current, "-");
			calendar.set(Calendar.YEAR, Integer.parseInt(datearray[0]));
			calendar.set(Calendar.MONTH, Integer.parseInt(datearray[1]) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datearray[2]));

			String[] timearray = PosUtils.splitString(time, ":");
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timearray[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(timearray[1]));
			calendar.set(Calendar.SECOND, Integer.parseInt(timearray[2]));
		} catch (Exception e) {
			Log.e("Error parsing date ", datetime + " " + e.getMessage());
			calendar = null;
		}
		return calendar;
	}

	/**
	 * Adds a centered HTML row for each non-empty trailer line setting, in order 1 to 5, then two
	 * spacer rows when at least one was added. Each setting must be non-null.
	 */
	static void addTrailerLines(Context context, Vector<String> lines) {
		boolean append = false;
		if (Session.getSetting(context, "TrailerLine1").length() > 0) {
			lines.addElement(PosUtils.htmlCenteredRow(Session.getSetting(context, "TrailerLine1")));
			append = true;
		}
		if (Session.getSetting(context, "TrailerLine2").length() > 0) {
			lines.addElement(PosUtils.htmlCenteredRow(Session.getSetting(context, "TrailerLine2")));
			append = true;
		}
		if (Session.getSetting(context, "TrailerLine3").length() > 0) {
			lines.addElement(PosUtils.htmlCenteredRow(Session.getSetting(context, "TrailerLine3")));
			append = true;
		}
		if (Session.getSetting(context, "TrailerLine4").length() > 0) {
			lines.addElement(PosUtils.htmlCenteredRow(Session.getSetting(context, "TrailerLine4")));
			append = true;
		}
		if (Session.getSetting(context, "TrailerLine5").length() > 0) {
			lines.addElement(PosUtils.htmlCenteredRow(Session.getSetting(context, "TrailerLine5")));
			append = true;
		}
		if (append) {
			lines.addElement(PosUtils.htmlSpacers(2));
		}
	}

	/**
	 * Builds the settings report as rows in the shapes printKitchenLines(Context, ArrayList)
	 * prints: two entries for a centered heading, with "b" or "" as the second, and three for a
	 * label, a value and an unused "". Switches show ON when Session.isSettingOne is true. The
	 * version row holds fixed text.
	 */
	public static ArrayList<String[]> getRegisterSettingsReport(Context context) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		list.add(new String[] {"REGISTER SETTINGS", "b"});
		list.add(new String[] {currentTimestamp(), ""});
		list.add(new String[] {context.getString(R.string.App_Version_Colon), "1.5.0.27", ""});
		list.add(new String[] {context.getString(R.string.Identification), Session.getSetting(context, "Identification"), ""});
		list.add(new String[] {context.getString(R.string.Clerk_Colon), Session.getSetting(context, "CurrentUser"), ""});
		list.add(ReportRows.BLANK_ROW);
		list.add(new String[] {context.getString(R.string.Receipt_Options), "b"});
		list.add(new String[] {context.getString(R.string.Signature_Capture_Colon),
				Session.isSettingOne(context, "SignatureCapture") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.Email_Cust_Receipt_Colon),
				Session.isSettingOne(context, "EmailCustomerReceipt") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.Email_Subject_Colon), Session.getSetting(context, "EmailReceiptSubject"), ""});
		list.add(new String[] {context.getString(R.string.Email_From_Default_Colon), Session.getSetting(context, "EmailFromDefault"), ""});
		// The stored index picks the label shown; unparseable text counts as index 0.
		list.add(new String[] {context.getString(R.string.Approved_Copies),
				context.getString(Constants.copiesLabels[parseIntOrZero(Session.getSetting(context, "ApprovedCopiesIndex"))]), ""});
		list.add(new String[] {context.getString(R.string.Declined_Copies),
				context.getString(Constants.copiesLabels[parseIntOrZero(Session.getSetting(context, "DeclinedCopiesIndex"))]), ""});
		list.add(ReportRows.BLANK_ROW);
		list.add(new String[] {context.getString(R.string.Receipt_Header), ""});
		list.add(new String[] {context.getString(R.string.Line_1), Session.getSetting(context, "HeaderLine1"), ""});
		list.add(new String[] {context.getString(R.string.Line_2), Session.getSetting(context, "HeaderLine2"), ""});
		list.add(new String[] {context.getString(R.string.Line_3), Session.getSetting(context, "HeaderLine3"), ""});
		list.add(new String[] {context.getString(R.string.Line_4), Session.getSetting(context, "HeaderLine4"), ""});
		list.add(new String[] {context.getString(R.string.Line_5), Session.getSetting(context, "HeaderLine5"), ""});
		// The footer block appears only when at least one trailer line is set.
		if (!Session.getSetting(context, "TrailerLine1").isEmpty() || !Session.getSetting(context, "TrailerLine2").isEmpty()
				|| !Session.getSetting(context, "TrailerLine3").isEmpty() || !Session.getSetting(context, "TrailerLine4").isEmpty()
				|| !Session.getSetting(context, "TrailerLine5").isEmpty()) {
			list.add(ReportRows.BLANK_ROW);
			list.add(new String[] {context.getString(R.string.Receipt_Footer), ""});
			list.add(new String[] {context.getString(R.string.Line_1), Session.getSetting(context, "TrailerLine1"), ""});
			list.add(new String[] {context.getString(R.string.Line_2), Session.getSetting(context, "TrailerLine2"), ""});
			list.add(new String[] {context.getString(R.string.Line_3), Session.getSetting(context, "TrailerLine3"), ""});
			list.add(new String[] {context.getString(R.string.Line_4), Session.getSetting(context, "TrailerLine4"), ""});
			list.add(new String[] {context.getString(R.string.Line_5), Session.getSetting(context, "TrailerLine5"), ""});
		}
		String receiptAd = Session.getSetting(context, "ReceiptAd");
		if (!receiptAd.trim().isEmpty()) {
			list.add(ReportRows.BLANK_ROW);
			list.add(new String[] {"Receipt Ad", ""});
			list.add(new String[] {receiptAd, ""});
		}
		list.add(ReportRows.BLANK_ROW);
		list.add(new String[] {context.getString(R.string.CASH_DRAWER_SETTINGS), "b"});
		list.add(new String[] {"Collect cash drawer balance:",
				Session.isSettingOne(context, "CashDrawerBalance") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {"Require manager approval:",
				Session.isSettingOne(context, "CloseShiftsManagerApproval") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {"Manager approval for discrepancies:",
				Session.isSettingOne(context, "CashDrawerBalanceManagerApproval") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(ReportRows.BLANK_ROW);
		list.add(new String[] {context.getString(R.string.ADVANCED_SETTINGS), "b"});
		String layout = "";
		int layoutIndex = Session.getIntSetting(context, "productLayout");
		if (layoutIndex == 0) {
			layout = context.getString(R.string.Grid);
		} else if (layoutIndex == 1) {
			layout = "2 Column";
		} else if (layoutIndex == 2) {
			layout = context.getString(R.string.List);
		}
		list.add(new String[] {context.getString(R.string.Product_Layout), layout, ""});
		int taxPrompt = Session.getIntSetting(context, "TaxPrompt");
		// TaxPrompt 0 shows no tax and 2 the title parsed from DeviceTaxes; any other value shows
		// tax by product.
		String tax = taxPrompt == 0 ? "No Tax" : taxPrompt == 2 ? new Taxes(Session.getSetting(context, "DeviceTaxes")).getTitle() : "Tax By Product";
		list.add(new String[] {context.getString(R.string.Tax_Colon), tax, ""});
		list.add(new String[] {context.getString(R.string.Purchase_Cards_Enabled),
				Session.isSettingOne(context, "PurchaseCardSupport") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.Gps_Enabled_Colon),
				Session.isSettingOne(context, "Gps") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {"Tips Enabled:",
				Session.isSettingOne(context, "EnableTip") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {"Cash Back Enabled:",
				Session.isSettingOne(context, "EnableCashBack") ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		// Presets list only the amounts above zero, each with the currency symbol, joined by ", ".
		if (Session.isSettingOne(context, "EnableCashBack")) {
			list.add(new String[] {"Cash Back Min:", AppConfig.getCurrencySymbol(context) + Session.getIntSetting(context, "CashBackMin"), ""});
			list.add(new String[] {"Cash Back Max:", AppConfig.getCurrencySymbol(context) + Session.getIntSetting(context, "CashBackMax"), ""});
			String presets = "";
			if (Session.getIntSetting(context, "CashBackAmount1") > 0) {
				presets = AppConfig.getCurrencySymbol(context) + Session.getIntSetting(context, "CashBackAmount1");
			}
			if (Session.getIntSetting(context, "CashBackAmount2") > 0) {
				if (!presets.isEmpty()) {
					presets = presets + ", ";
				}
				presets = presets + AppConfig.getCurrencySymbol(context) + Session.getIntSetting(context, "CashBackAmount2");
			}
			if (Session.getIntSetting(context, "CashBackAmount3") > 0) {
				if (!presets.isEmpty()) {
					presets = presets + ", ";
				}
				presets = presets + AppConfig.getCurrencySymbol(context) + Session.getIntSetting(context, "CashBackAmount3");
			}
			if (Session.getIntSetting(context, "CashBackAmount4") > 0) {
				if (!presets.isEmpty()) {
					presets = presets + ", ";
				}
				presets = presets + AppConfig.getCurrencySymbol(context) + Session.getIntSetting(context, "CashBackAmount4");
			}
			list.add(new String[] {"Cash Back Presets:", presets, ""});
		}
		// The program counts as on when either the percent or the flat amount setting is positive.
		if (Session.getIntSetting(context, "SwipeFeePercent") <= 0 && Session.getIntSetting(context, "SwipeFeeAmount") <= 0) {
			list.add(new String[] {"Cash Discount Program:", context.getString(R.string.OFF), ""});
		} else {
			list.add(new String[] {"Cash Discount Program:", context.getString(R.string.ON), ""});
			list.add(new String[] {"Fee Label:",
					Session.getSetting(context, "SwipeFeeLabel").substring(0, Session.getSetting(context, "SwipeFeeLabel").length() - 1), ""});
			list.add(new String[] {"Fee:",
					Session.getIntSetting(context, "SwipeFeePercent") > 0 ? formatAmount(Session.getIntSetting(context, "SwipeFeePercent")) + "%"
					: AppConfig.getCurrencySymbol(context) + formatAmount2(Session.getIntSetting(context, "SwipeFeeAmount")), ""});
		}
		list.add(ReportRows.BLANK_ROW);
		list.add(new String[] {context.getString(R.string.Tender_Types), "b"});
		list.add(new String[] {context.getString(R.string.Cash),
				RegisterPermissions.isCashEnabled(context) ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.Check),
				RegisterPermissions.isCheckEnabled(context) ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.Credit),
				RegisterPermissions.isCreditCardEnabled(context) ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.Debit),
				RegisterPermissions.isDebitEnabled(context) ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.Gift),
				RegisterPermissions.isGiftEnabled(context) ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.EBT_Cash),
				RegisterPermissions.isEbtCashEnabled(context) ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		list.add(new String[] {context.getString(R.string.EBT_Food_Stamp),
				RegisterPermissions.isEbtFoodStampEnabled(context) ? context.getString(R.string.ON) : context.getString(R.string.OFF), ""});
		return list;
	}
	
	/**
	 * Null or unparseable text gives 0.
	 */
	public static int parseIntSafe(String value) {
		int number = 0;
		try {
			number = Integer.parseInt(value);
		} catch (Exception e) {}
		return number;
	}
	
	/**
	 * Null or unparseable text gives defaultValue.
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		int number = defaultValue;
		try {
			number = Integer.parseInt(value);
		} catch (Exception e) {
			number = defaultValue;
		}
		return number;
	}
	
	/**
	 * Returns the addresses of bonded devices, or an empty list when the device has no Bluetooth
	 * adapter (getDefaultAdapter gives null) or the query fails.
	 */
	public static ArrayList<String> getBondedDeviceAddresses() {
		ArrayList<String> list = new ArrayList<String>();
		try {
		    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		    for (BluetoothDevice device : pairedDevices) {
		    	list.add(device.getAddress());
		    }
		} catch (Exception e) {
			Log.e(className, "getBondedDeviceNames");
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * True only for exactly ten characters parsing to more than 999999999, so a leading zero or a
	 * sign fails: "1234567890" passes, "0123456789" and "+123456789" do not.
	 */
	public static boolean isLargeTenDigitNumber(String value) {
		boolean out = false;
		if (value != null && value.length() == 10) {
			try {
				if ( Long.parseLong(value) > 999999999) {
						out = true;
				}
			} catch (Exception e) {
			}
		}
		return out;
	}
	
	/**
	 * The socket comes back unconnected, and null instead of an exception when it cannot be
	 * created.
	 */
	public static BluetoothSocket createRfcommSocket(BluetoothDevice device) {
		BluetoothSocket socket = null;
		try {
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (Exception e) {
			e.printStackTrace();
			socket = null;
		}
		return socket;
	}

	/**
	 * Only these eight characters count; a null value gives false.
	 */
	public static boolean containsSpecialChars(String value) {
		return value != null && (value.contains("!") || value.contains("@") || value.contains("#") ||
				value.contains("$") || value.contains("%") || value.contains("^") || value.contains("&") ||
				value.contains("*"));
	}
	
	/**
	 * Uppercase hex of the value stored under key, or "" when the key is absent or its value is
	 * empty.
	 */
	public static String getHexValue(Dictionary<String, byte[]> info, String key) {
		byte[] keyVal = info.get(key);
		StringBuffer buff = new StringBuffer();
		if (keyVal != null && keyVal.length != 0) {
			for (byte b : keyVal) {
				buff.append(String.format("%02X", b));
			}
		} else {
			return "";
		}
		return buff.toString();
	}
	
	/**
	 * Splits on '&' and then '=' with no URL decoding. A missing or empty value gives "", text
	 * after a second '=' is dropped, and a repeated key keeps its first position but its last
	 * value: "a=1&b=&c" gives a=1, b="", c="". Null input gives an empty map.
	 */
	public static LinkedHashMap<String, String> parseQueryString(String input) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		try {
			final String[] entities = input.split("&");
			for (int i=0; i<entities.length; i++) { 
				final String[] pair = entities[i].split("=");
				if (pair.length > 1) {
					map.put(pair[0], pair[1]);
				} else {
					map.put(pair[0], "");
				}
			}
		} catch (Exception e) {
		}
		return map;
	}
	
	/**
	 * Substring match against a fixed list of application identifiers, so an identifier that
	 * merely contains a listed one also matches; aid must be non-null.
	 */
	public static boolean isDebitAid(String aid) {
		return aid.contains("A0000000033010") || aid.contains("A0000000038010") || aid.contains("A0000000042203") || aid.contains("A0000000043060") || aid.contains("A0000000046000") || aid.contains("A0000000050002") || aid.contains("A000000098") || aid.contains("A0000000980840") || aid.contains("A0000000980848") || aid.contains("A0000001211010") || aid.contains("A0000001410001") || aid.contains("A0000001524010") || aid.contains("A0000001544442") || aid.contains("A000000333010101") || aid.contains("A0000006200620") || aid.contains("D5780000021010") || aid.contains("D7560000010101") || aid.contains("D7560000010101"); 
	}
	
	/**
	 * Logs only while debugEnabled is true and level is at least -1, writing each message at both
	 * debug and error level. The tag is src itself when it is a String, else its class name; a
	 * null src is swallowed and nothing is logged.
	 */
	public static final void logIfEnabled(Object src, String msg, int level) {
		try  {
			String tag = src instanceof String? (String) src: src.getClass().getName();
			if (PosUtils.debugEnabled && level >= -1) {
				Log.d(tag, msg);
				Log.e(tag, msg);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Always passes level 0, so output depends on debugEnabled alone.
	 */
	public static final void logDebug(Object o, String message) {
		int NO_DEBUG = 0;
		logIfEnabled(o, message, NO_DEBUG);
	}

	/**
	 * Splits on a literal separator, not a regex. Empty pieces between separators are kept but a
	 * trailing separator adds none: "a//b/" on "/" gives "a", "", "b". An empty string gives an
	 * empty array.
	 */
	public static String[] splitString(String original, String separator) {
		Vector<String> nodes = new Vector<String>();
		int index = original.indexOf(separator);
		while(original.length() > 0) {
			if(index == -1) {
				nodes.addElement(original.substring(0));
				original = "";
			} else {
				nodes.addElement(original.substring(0,index));
				original = original.substring(index + separator.length());
			}
			index = original.indexOf(separator);
		}
		String[] result = new String[nodes.size()];
		nodes.copyInto(result);
		return result;
	}
	
	/**
	 * An interruption ends the sleep early and is swallowed.
	 */
	public static void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);		
		} catch (Exception e) {}
	}
	
	/**
	 * Multiplies by the display density and truncates: 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale);
		return pixels;
	}
	
	/**
	 * Null or unparseable text gives 0.0.
	 */
	public static double parseDouble(String value) {
		double amt = 0.0;
		try {
			amt = Double.parseDouble(value);
		} catch (Exception e) {}
		return amt;
	}
	
	/**
	 * Null or unparseable text gives 0.
	 */
	public static long parseLongOrZero(String value) {
		long number = 0;
		try {
			number = Long.parseLong(value);
		} catch (Exception e) {}
		return number;
	}
	
	public static int parseIntOrZero(String value) {
		return parseIntOrDefault(value, 0);
	}
	
	/**
	 * Rounds the value times 100 to the nearest cent, so "12.5" gives 1250; unparseable text gives
	 * 0.
	 */
	public static int parseFloatToCents(String value) {
		int amt = 0;
		try {
			amt = Math.round(Float.parseFloat(value) * 100);
		} catch (Exception e) {}
		return amt;
	}
	
	/**
	 * SHOW_FORCED toggling shows the keyboard when hidden and hides it when shown; failures are
	 * ignored.
	 */
	public static final void toggleKeyboard(Context context, View view) {
		try {
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {}
	}
	
	/**
	 * Uses the view's window token, so the view must be attached to a window; failures are only
	 * logged.
	 */
	public static final void hideKeyboard(Context context, View view) {
		try {
		    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			PosUtils.logDebug("Utils", e.getMessage());
		}
	}
	
	public static boolean hasPermission(Activity activity, String permission) {
		boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		return granted;
	}

	public static boolean hasLocationPermission(Activity activity) {
		return hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
	}

	public static boolean hasStoragePermission(Activity activity) {
		return hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * Falls back to ANDROID_ID only if reading Build.SERIAL throws; a null or empty result becomes
	 * "Unknown".
	 */
	public static String getDeviceSerial(Context context) {
		String serial = "Unknown";
		try {
			serial = Build.SERIAL;
		} catch (Exception e) {
			e.printStackTrace();
			serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (serial == null || serial.isEmpty()) {
			serial = "Unknown";
		}
		return serial;
	}

	/**
	 * Uppercase hex only: each digit's index in "0123456789ABCDEF" is its value. Null or empty
	 * input gives null, and the length must be even.
	 */
	public static byte[] hexStringToBytes(final String value) {
		byte[] bytes = null;
		if (value != null && value.length() > 0) { 
			bytes = new byte[value.length() / 2];
			for (int i=0; i<value.length(); i += 2) {
				final String HEX_STRING = "0123456789ABCDEF";
				bytes[i/2] = (byte) ((HEX_STRING.indexOf(value.charAt(i)) & 0xF) << 4);
				bytes[i/2] |= (byte) HEX_STRING.indexOf(value.charAt(i + 1)) & 0xF;
			}
		}
		return bytes;
	}

	/**
	 * True when every character of text has a US-ASCII encoding.
	 */
	public static boolean isAsciiEncodable(String text) {
		return asciiEncoder.canEncode(text);
	}
	
}
