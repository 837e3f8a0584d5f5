/*
 * Stores user profiles and manager override credentials in a local SQLite database behind one
 * shared instance. Each public method opens the database through the helper, does its work and
 * closes it in a finally block. Failures are caught and printed, so callers learn of them only
 * through a -1 or false result, an empty list, or not at all. Profiles are matched by lowercased
 * username, and their passwords are stored as a salted hash.
 */
package com.belberen.cashregister.peripheral;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.belberen.utils.Base64;
import com.belberen.utils.Session;

import java.util.ArrayList;

public class RegisterDatabase
{
	private static RegisterDatabase instance = null;
	
	private final Context context;
	private RegisterDbHelper dbHelper;

	private static class RegisterDbHelper extends SQLiteOpenHelper
	{
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "registerItems.db";
		
		Context context;

		RegisterDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// These four tables are not the ones onCreate creates, so userprofiles and
			// manager_override keep their rows, and onCreate's if-not-exists statements then make
			// sure both exist.
			db.execSQL("DROP TABLE IF EXISTS registeritems");
			db.execSQL("DROP TABLE IF EXISTS registercategories");
			db.execSQL("DROP TABLE IF EXISTS registertop20items");
			db.execSQL("DROP TABLE IF EXISTS promotions");

			onCreate(db);

			// Each of the four stored connection type settings is rewritten once per downgrade;
			// running the mapping again would shift already mapped values a second time.
			rotateConnectionType("PrinterConnectionType");
			rotateConnectionType("SwiperConnectionType");
			rotateConnectionType("ScannerConnectionType");
			rotateConnectionType("KitchenPrinterConnectionType");
		}
		
		// Maps the stored connection type value of the given setting to its new value
		private void rotateConnectionType(String settingName)
		{
			// Values 0 to 6 are remapped, for example "0" becomes "3" and "4" stays "4"; any other
			// value matches no case and is left as stored.
			switch (Session.getSetting(context, settingName)) {
				case "0":
					Session.setSetting(context, settingName, "3");
					break;

				case "1":
					Session.setSetting(context, settingName, "2");
					break;

				case "2":
					Session.setSetting(context, settingName, "5");
					break;

				case "3":
					Session.setSetting(context, settingName, "6");
					break;

				case "4":
					Session.setSetting(context, settingName, "4");
					break;

				case "5":
					Session.setSetting(context, settingName, "1");
					break;

				case "6":
					Session.setSetting(context, settingName, "7");
					break;
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("create table if not exists userprofiles (_id integer primary key autoincrement, _username text not null, _userpassword text not null, _userloginxml text not null);");
			db.execSQL("create table if not exists manager_override (_id integer primary key autoincrement, _ManagerUserName text not null, _ManagerCode text not null);");
		}
	}
	
	private RegisterDatabase(Context context)
	{
		this.context = context;
		this.dbHelper = new RegisterDbHelper(context);
	}
	
	/**
	 * The context given on the first call is kept for the life of the process, and later arguments
	 * are ignored.
	 */
	public static RegisterDatabase	getInstance(Context context){
		if(instance == null)
			instance = new RegisterDatabase(context);
		return instance;
	}
	
	private String encodePassword(String password)
	{
		if(password == null) password = "1234";
		// Pads the password to a multiple of four characters, the size of a Base64 character
		// group, before it is decoded. A 5-character password has remainder 1 and gets "123",
		// giving 8 characters; a null password becomes "1234", which already fits.
		if (password.length() % 4 != 0)
		{
			if (password.length() % 4 == 3)
			{
				password += "1";
			}
			else if (password.length() % 4 == 2)
			{
				password += "12";
			}
			else
			{
				password += "123";
			}
		}
		byte[] unencodedBytes = Base64.decodeString(password);

		// Salted and stretched (PBKDF2 with HMAC-SHA256); the salt is kept before the hash.
		byte[] salt = new byte[16];
		// A fresh salt on each call means the same password encodes to a different string every
		// time, so checking a password needs the salt before the colon to rederive the 32-byte
		// hash.
		new java.security.SecureRandom().nextBytes(salt);
		org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator generator = new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator(new org.bouncycastle.crypto.digests.SHA256Digest());
		generator.init(unencodedBytes, salt, 10000);
		
		byte[] encodedBytes = ((org.bouncycastle.crypto.params.KeyParameter) generator.generateDerivedMacParameters(256)).getKey();
		return new String(Base64.encode(salt)) + ":" + new String(Base64.encode(encodedBytes));
	}
	
	public long insertManagerOverride(ManagerCredential manager)
	{
		SQLiteDatabase db = null;
		long result = -1;
		
		try
		{
			db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_ManagerUserName", manager.username);
			values.put("_ManagerCode", manager.getCodeHash());
			
			// Returns the new row id, or -1 if the insert fails. No duplicate check is made, and
			// ManagerOverrideCache sees the row only after its reloadManagerOverrides runs.
			result = db.insert("manager_override", null, values);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			result = -1;
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
		
		return result;
	}
	
	public void saveUserProfile(String username, String userPassword, String userLoginXml) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("userprofiles");
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("_username", username.toLowerCase());
			values.put("_userpassword", encodePassword(userPassword));
			values.put("_userloginxml", userLoginXml);

			db = this.dbHelper.getWritableDatabase();
			// Inserts when no row matches the lowercased name and otherwise updates that row, so
			// "Cashier" and "cashier" share one profile; each save rehashes the password with a
			// new salt.
			cursor = qb.query(db, null, "LOWER(_username) = ?", new String[] { username.toLowerCase() }, null, null, null);
			
			if (cursor == null || !cursor.moveToFirst())
			{
				db.insert("userprofiles", null, values);
			}
			else{
				db.update("userprofiles", values, "LOWER(_username) = ?", new String[] { username.toLowerCase() });
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				// A failure while closing the cursor is ignored so that the database close below
				// still runs.
				try
				{
					cursor.close();
				}
				catch (Exception e) { }
			}
			
			if (db != null)
			{
				db.close();
			}
		}
	}
	
	public boolean clearManagerOverrides()
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = this.dbHelper.getWritableDatabase();
			// A null where clause deletes every row; the true result is returned only after the
			// finally block has closed the database.
			db.delete("manager_override", null, null);
			
			return true;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
		
		return false;
	}
	
	public ArrayList<ManagerCredential> getManagerOverrides()
	{
		SQLiteDatabase db = null;
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("manager_override");
		
		ArrayList<ManagerCredential> results = new ArrayList<ManagerCredential>();
		
		Cursor cursor = null;
		
		try
		{
			db = this.dbHelper.getReadableDatabase();
			cursor = qb.query(db, null, null, null, null, null, null);
			
			// No rows and a failed query both give an empty list, which callers cannot tell apart.
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					ManagerCredential newManager = new ManagerCredential();
					newManager.setUsername(cursor.getString(cursor.getColumnIndex("_ManagerUserName")));
					newManager.setCodeHash(cursor.getString(cursor.getColumnIndex("_ManagerCode")));
					
					results.add(newManager);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			Log.d("RegisterDBAdapter", "Error reading all manageroverride items");
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			
			if (db != null)
			{
				db.close();
			}
		}
		
		return results;
	}
	
	/**
	 * Deletes all manager overrides and user profiles.
	 */
	public void clearAll() {
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();

			// If the first delete throws, the second is skipped and the error is also logged
			// through Session.logUser.
			db.delete("manager_override", null, null);
			db.delete("userprofiles", null, null);
		} catch (Exception e) {
			e.printStackTrace();
			Session.logUser(context, e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
