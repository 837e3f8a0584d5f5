/*
 * Static hub for app-wide state, settings, pending transactions and background uploads. initialize
 * or verifyDatabase runs monthly maintenance and sets up NFC at start-up. Audit entries saved by
 * LoginLogger are uploaded by a single sync thread started via startSync. Retry records saved
 * through saveAndStartRetry are resent by a 10-minute Timer, which cancels itself once the store
 * holds no retry records. Settings go through AppConfig's session manager, and records go through
 * AppConfig's DatabaseAdapter.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;

import com.belberen.cashregister.peripheral.RegisterDatabase;
import com.belberen.deviceutils.GpsLocator;
import com.belberen.nfc.ReaderConfig;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Session {
	/**
	 * Shared by the synchronized log methods. Each of them recreates it if it is null.
	 */
	private static LoginLogger loginLogger = new LoginLogger();
	public static boolean busy = false;
	public static boolean cardReadEnabled = true;
	public static boolean printEnabled = true;
	public static boolean emvEnabled = true;
	public static boolean signatureEnabled = true;
	public static boolean tipEnabled = true;
	public static boolean nfcEnabled = true;
	public static boolean debugLog = true;
	public static GpsLocator deviceInfo;
	public static boolean demoMode = false;
	public static boolean testMode = false;
	public static boolean forceOffline = false;
	/**
	 * Non-null while an upload thread is running. startSync uses it to avoid starting a second
	 * thread, and the thread clears it when it finishes.
	 */
	public static Thread syncThread = null;
	private static Timer retryTimer = null;
	private static TimerTask retryTask = null;
	/**
	 * Read by the retry task both to stop sending mid-list and to cancel the timer.
	 * startRetryTimer resets it to false.
	 */
	private static boolean retryStopped = false;

	public static boolean initialize(Context context) {
		// Runs first, so a corrupt database surfaces as SQLiteDatabaseCorruptException before the
		// NFC setup is attempted.
		runMaintenance(context);

		// The NFC adapter is set only when MerchantId, TerminalId and Identification are all
		// non-empty and the device reports the NFC feature. Otherwise ReaderConfig.nfcAdapter
		// keeps whatever value it had.
		if (isConfigured(context) && context.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
			ReaderConfig.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		}

		return true;
	}

	/**
	 * The start-up database check: runs initialize (monthly maintenance, NFC adapter) and returns
	 * false when maintenance finds the database corrupt.
	 */
	public static boolean verifyDatabase(Context context) {
		try {
			return initialize(context);
		} catch (SQLiteDatabaseCorruptException e) {
			logUser(context, e.toString());
			return false;
		}
	}

	public static void runMaintenance(Context context) {
		String lastDate = getSetting(context, "LastMaintenance");
		// On the very first run, today is stored as the last maintenance date. This makes the
		// month comparison below equal, so maintenance is skipped until the month changes.
		if (lastDate.equals("")) {
			lastDate = PosUtils.currentDate();
			setSetting(context, "LastMaintenance", lastDate);
		}
		// initializeStore rewrites LastMaintenance to today. So maintenance runs at most once per
		// month/year, for example on the first start in a new month.
		if (!PosUtils.sameMonthYear(lastDate, PosUtils.currentDate())) {
			try {
				StoreInitializer.initializeStore(context);
				logUser(context, "Running Maintenance!" + PosUtils.currentTimestamp());
			} catch (Exception e) {
				// Only corruption escapes, for verifyDatabase to catch. Any other maintenance
				// failure is ignored and start-up continues.
				if (e instanceof SQLiteDatabaseCorruptException) {
					throw (SQLiteDatabaseCorruptException) e;
				}
			}
		}
	}

	public static void clearAll(Context context) {
		DatabaseAdapter dataStore = AppConfig.getDataStore(context);
		dataStore.clearAllTables();

		RegisterDatabase registerDB = RegisterDatabase.getInstance(context);
		registerDB.clearAll();
	}

	public static void setMiuraOsVersion(Context context, String osVersion) {

		setMiuraPref(context, "miura_os_version_key", osVersion);
	}

	public static void setMiuraVersion(Context context, String miuraVersion) {

		setMiuraPref(context, "miura_mpi_version_key", miuraVersion);
	}

	public static void setMiuraKernelVersion(Context context, String kernelVersion) {
		setMiuraPref(context, "miura_kernel_version_key", kernelVersion);
	}

	public static void setMiuraPref(Context context, String key, String value) {
		// Writes go to the separate "miura.prefs" file. apply() commits asynchronously, so a
		// reader in another process may briefly see the old value.
		SharedPreferences prefs = context.getSharedPreferences("miura.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void savePendingTransaction(Context context, Transaction transaction) {

		SharedPreferences prefs = context.getSharedPreferences("ca_pending_transaction",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Encryption is applied to a new Transaction built from the argument, not to the caller's
		// object. The stored string is the encrypted form.
		Transaction tmp = new Transaction(context, transaction);
		AppConfig.getConfigLoader(context).encryptFields(tmp);

		String cardLog = tmp.toString();
		// One fixed key is used, so each save replaces the previously saved pending transaction.
		editor.putString("pending_transaction_key",cardLog);
		editor.apply();
	}
	public static void saveDeclineTransaction(Context context, Transaction transaction) {

		// The decline save and load must use this exact file name and key as spelled, or saved
		// declines won't be found.
		SharedPreferences prefs = context.getSharedPreferences("ca_offline_decline_transction",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Transaction tmp = new Transaction(context, transaction);
		AppConfig.getConfigLoader(context).encryptFields(tmp);

		String cardLog = tmp.toString();
		editor.putString("offline_decline_transaction_key",cardLog);
		editor.apply();
	}

	public static void clearPendingTransaction(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ca_pending_transaction",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
	}
	public static Transaction loadPendingTransaction(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ca_pending_transaction",
				Context.MODE_PRIVATE);

		// Returns null when nothing is saved or the file was cleared. Parsing happens before
		// decryption, which reverses the encrypt-then-serialize order used when saving.
		String log = prefs.getString("pending_transaction_key",null);

		Transaction transaction = null;
		if (log != null) {
			transaction = new Transaction(context);
			transaction.parseRecord(log);
			AppConfig.getConfigLoader(context).decryptFields(transaction);
		}

		return transaction;

	}
	public static Transaction loadDeclineTransaction(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ca_offline_decline_transction",
				Context.MODE_PRIVATE);

		String log = prefs.getString("offline_decline_transaction_key",null);

		Transaction transaction = null;
		if (log != null) {
			transaction = new Transaction(context);
			transaction.parseRecord(log);
			AppConfig.getConfigLoader(context).decryptFields(transaction);
		}

		return transaction;

	}

	public static synchronized void logLogin(Context context, String username, boolean inOfflineMode)
	{
		if (loginLogger == null)
			loginLogger = new LoginLogger();
		loginLogger.logSuccessfulLogin(context, username, inOfflineMode);
	}

	public static void startSync(final Context context) {
		// Only one upload thread runs at a time. A call made while one is active returns without
		// action; the running thread will still find newly saved entries, because it keeps
		// fetching the next unuploaded entry until none remain.
		if (syncThread == null) {
			syncThread = new Thread(new Runnable()
			{
				@Override
				public void run() {
					try {
						ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
						// Uploading is skipped when the Offline setting parses to 0 or there is no
						// connected network. A missing or non-numeric Offline value does not block
						// uploads, since isSettingZero returns false then.
						if (!Session.isSettingZero(context, "Offline") && networkInfo != null && networkInfo.isConnected()) {
							for (AuditMessage message = nextLogEntry(context); message != null; message = nextLogEntry(context)) {
								String result = message.uploadTrace(context);
								// "0" and any other non-empty result are handled the same way: the
								// entry is marked failed and written back. If that write fails, it
								// is retried once after 30 seconds.
								if (result != null && result.equals("0")) {
									message.failed = true;
									// 1st attempt failed - update it a 2nd time
									if (!deleteLogEntry(context, message)) {
										PosUtils.sleepMillis(30000);
										deleteLogEntry(context, message);
									}
								}
								else if (result != null && result.length() != 0) {
									message.failed = true;
									// 1st attempt failed - update it a 2nd time
									if (!deleteLogEntry(context, message)) {
										PosUtils.sleepMillis(30000);
										deleteLogEntry(context, message);
									}
								}
								// no result - try again later
								else {
									// 3 minutes
									PosUtils.sleepMillis(3 * 60 * 1000);
								}
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						// Cleared even after an exception, so a later startSync can launch a new
						// thread.
						syncThread = null;
					}
				}
			});
			syncThread.start();
		}
	}

	private static AuditMessage nextLogEntry(Context context) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		AuditMessage message = store.getUnuploadedTrace();
		return message;
	}

	/**
	 * Despite the name, this writes the entry back with updateTraceEntry and returns the store's
	 * success flag.
	 */
	private static boolean deleteLogEntry(Context context, AuditMessage message) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		boolean status = store.updateTraceEntry(message);
		return status;
	}

	public static synchronized void cancelRetryTimer() {
		try {
			if (retryTimer != null) {
				// Runs under the Session.class lock. The retry task calls it while already holding
				// that lock, which is allowed because Java monitors are re-entrant.
				retryTimer.cancel();
				retryTimer.purge();
				retryTimer = null;
			}
		} catch (Exception ex) {
		}
	}

	public static synchronized void startRetryTimer(final Context context) {
		try {
			// A timer that is already running is left alone. The new task runs immediately (delay
			// 0) and then every 600000 ms, which is 10 minutes.
			if (retryTimer == null) {
				retryStopped = false;
				retryTimer = new Timer("mRetrySendDataTimer");
				retryTask = createRetryTask(context);
				retryTimer.scheduleAtFixedRate(retryTask, 0, 10 * 60 * 1000);
			}
		} catch (Exception ex) {
		}
	}

	private static TimerTask createRetryTask(final Context context) {

		return new TimerTask() {
			@Override
			public void run() {
				try {
					ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					// The same online test as the sync thread. While offline, no records are sent,
					// but the cancel check below still runs.
					if (!Session.isSettingZero(context, "Offline") && networkInfo != null && networkInfo.isConnected()) {
						DatabaseAdapter store = AppConfig.getDataStore(context);
						ArrayList<RetryRecord> allReTry = store.getRetryRecords();
						if ((allReTry != null) && (allReTry.size() > 0)) {
							for (RetryRecord record : allReTry) {
								if (retryStopped) {
									break;
								}
								record.send(context);
							}
						}
					}
					// The timer stops itself once the store returns no retry records.
					// saveAndStartRetry then starts a fresh one when the next record is saved.
					synchronized (Session.class) {
						if (retryStopped || (!hasPendingTransactions(context))) {
							cancelRetryTimer();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	public static synchronized void logUser(final Context context, final String message) {
		if (loginLogger == null) {
			loginLogger = new LoginLogger();
		}
		loginLogger.logMessage(context, message);
	}

	public static synchronized void logLoginFailure(final Context context, final String username, final boolean inCarrierOfflineMode) {
		if (loginLogger == null) {
			loginLogger = new LoginLogger();
		}
		loginLogger.logFailedLogin(context, username, inCarrierOfflineMode);
	}

	public static String getSetting(Context context, String name) {
		return AppConfig.getSessionManager(context).getSetting(context, name);
	}

	public static String getHostName(Context context) {
		// HostNameIndex selects an entry from Constants.hostNames. An empty or non-numeric setting
		// yields index 0.
		return Constants.hostNames[getIntSetting(context,"HostNameIndex")];
	}

	public static int getIntSetting(Context context, String name) {
		int result = 0;
		try {
			// Returns 0 whenever parsing fails, so "" and "abc" both give 0.
			result = Integer.parseInt(getSetting(context, name));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isConfigured(Context context) {
		return !getSetting(context, "MerchantId").isEmpty() &&
				!getSetting(context, "TerminalId").isEmpty() &&
				!getSetting(context, "Identification").isEmpty();
	}

	public static boolean isSettingOne(Context context, String name) {
		boolean result = false;
		try {
			// Returns false when parsing fails. Setting values like "", "abc" or "2" are therefore
			// neither one nor zero.
			result = Integer.parseInt(getSetting(context, name)) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isSettingZero(Context context, String name) {
		boolean result = false;
		try {
			result = Integer.parseInt(getSetting(context, name)) == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void setSetting(Context context, String name, long value) {
		// Stored as its decimal text, so 42 becomes "42".
		setSetting(context, name, "" + value);
	}

	public static void setSetting(Context context, String name, String value) {
		AppConfig.getSessionManager(context).setSetting(name, value);
	}

	public static void saveLogEntry(Context context, AuditMessage entry) {
		AppConfig.getDataStore(context).saveTraceEntry(entry);
	}

	public static boolean hasPendingTransactions(Context context){
		DatabaseAdapter store = AppConfig.getDataStore(context);
		ArrayList<RetryRecord> listRecord = store.getRetryRecords();
		return ((listRecord != null) && (listRecord.size() > 0));
	}

	public static boolean hasPendingRecords(Context context){
		ArrayList<Customer> listRecord = AppConfig.getMerchants(context);
		return ((listRecord != null) && (listRecord.size() > 0));
	}

	public static long storeRecord(Context context, Customer customer) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		// The in-memory merchant list gets the customer only when the store returns a positive id.
		// A non-positive id is still returned to the caller.
		long recordId = store.saveCustomer(customer);
		customer.setRecordId(recordId);
		if (customer.getRecordId() > 0) {
			AppConfig.getMerchants(context).add(customer);
		}
		return customer.getRecordId();
	}

	public static void resetStore(Context context) {
        AppConfig.getSessionManager(context).clear();
	}

	public static Customer findRecordByKey(Context context, String key) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		Customer cust = store.getCustomerByNumber(key);
		return cust;
	}

	public static Customer findRecord(Context context, String id) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		Customer cust = store.getCustomerByUniqueId(id);
		return cust;
	}

	public static boolean removeRecord(Context context, RetryRecord record) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		// Updates the retry record through updateRetryRecord rather than deleting it; deleteRecord
		// removes by id.
		boolean status = store.updateRetryRecord(record);
		return status;
	}

	public static boolean deleteRecord(Context context, long recordId) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		boolean status = store.deleteRetryRecord(recordId);
		return status;
	}

	public static boolean saveAndStartRetry(final Context context, RetryRecord record) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		boolean status = store.saveRetryRecord(record);
		// The retry timer is started only after the record is saved.
		if (status) {
			startRetryTimer(context);
		}
		return status;
	}

	public static boolean flushSentRecords(Context context) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		boolean status = store.clearCustomers();
		// The in-memory list is cleared only when the database clear succeeds, so the two stay in
		// step.
		if (status) {
			AppConfig.getMerchants(context).clear();
		}
		return status;
	}

	public static void flushStore(Context context) {
		DatabaseAdapter store = AppConfig.getDataStore(context);
		store.close();
	}
}
