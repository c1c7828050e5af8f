/*
 * Creates and versions the SQLite database holding the single ACCOUNTS table, whose column names
 * are public for queries elsewhere. Any version change, up or down, shows a toast, drops the table
 * and recreates it empty, losing every stored account. Callers reach the database through
 * geAccountsDB, which builds one helper and one database handle in an enum singleton on first use
 * and returns that same handle on every later call.
 */
package com.sollerel.jreader.sync.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.sollerel.jreader.R;

public class JRAccountOpenHelper extends SQLiteOpenHelper {
	/**
	 * Raising or lowering this number routes existing installs through onUpgrade or onDowngrade,
	 * which drop all accounts.
	 */
	private static final int DB_ACCOUNT_VERSION = 1;

	private static final String DB_ACCOUNT_NAME = "Accounts.db";

	public static final String T_ACCOUNT_NAME = "ACCOUNTS";
	public static final String T_ACCOUNT_F_EMAILADDRESS = "emailAddress";
	public static final String T_ACCOUNT_F_X_READER_USER = "x_reader_user";
	public static final String T_ACCOUNT_F_TYPE = "type";
	public static final String T_ACCOUNT_F_CREATION_TIME = "creationTime";
	public static final String T_ACCOUNT_F_PASSWORD_ENCRYPTED = "passwordEncrypted";
	public static final String T_ACCOUNT_F_AUTH_TOKEN = "authToken";
	public static final String T_ACCOUNT_F_AUTH_TOKEN_TIME = "authTokenTime";

	public static final String T_ACCOUNT_F_EDIT_TOKEN = "editToken";
	public static final String T_ACCOUNT_F_EDIT_TOKEN_TIME = "editTokenTime";
	
	private static final String T_ACCOUNT_CREATE = 
			"CREATE TABLE " + T_ACCOUNT_NAME + " ("
				+ "_id INTEGER PRIMARY KEY"
				+ "," + T_ACCOUNT_F_EMAILADDRESS   + " TEXT UNIQUE COLLATE NOCASE"
				+ "," + T_ACCOUNT_F_X_READER_USER  + "  TEXT DEFAULT NULL"
				+ "," + T_ACCOUNT_F_TYPE + " INTEGER DEFAULT 0"
				+ "," + T_ACCOUNT_F_CREATION_TIME + " INTEGER DEFAULT 0"
				+ "," + T_ACCOUNT_F_PASSWORD_ENCRYPTED + " BLOB"
				+ "," + T_ACCOUNT_F_AUTH_TOKEN + "  TEXT DEFAULT NULL"
				+ "," + T_ACCOUNT_F_AUTH_TOKEN_TIME + " INTEGER DEFAULT 0"
				+ "," + T_ACCOUNT_F_EDIT_TOKEN + "  TEXT DEFAULT NULL"
				+ "," + T_ACCOUNT_F_EDIT_TOKEN_TIME + " INTEGER DEFAULT 0"
				+ ");";

	private static final String T_ACCOUNT_DROP = "DROP TABLE IF EXISTS " + T_ACCOUNT_NAME + ";";

	private static final String TAG = "FeedsSyncOpenHelper";

	/**
	 * Kept so upgrade and downgrade can show their toasts.
	 */
	private final transient Context context;

	JRAccountOpenHelper(final Context context) {
		super(context, DB_ACCOUNT_NAME, null, DB_ACCOUNT_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		try {
			db.execSQL(T_ACCOUNT_CREATE);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception happened while creating accounts.db");
			// Logged and rethrown so a failed creation reaches the caller that opened the
			// database.
			throw e;
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		Toast.makeText(context, R.string.db_upgrade_toast_text, Toast.LENGTH_LONG).show();
		Log.w(getClass().getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");

		db.execSQL(T_ACCOUNT_DROP);

		// Recreates the table empty after the drop, so the new version starts with no accounts.
		onCreate(db);
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Toast.makeText(context, R.string.db_downgrade_toast_text, Toast.LENGTH_LONG).show();
		Log.w(getClass().getSimpleName(), "Downgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");

		db.execSQL(T_ACCOUNT_DROP);

		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Foreign key enforcement is per connection in SQLite, so it is switched on at each open,
		// and only on a writable handle.
		if (!db.isReadOnly())  db.execSQL("PRAGMA foreign_keys=ON;"); // Enable foreign key constraints
	}
	
	public static SQLiteDatabase geAccountsDB(final Context context) {
		return OpenHelperEnum.INSTANCE.getDB(context);
	}

	private static enum OpenHelperEnum {
		INSTANCE;

		private SQLiteOpenHelper dbHelper = null;
		private SQLiteDatabase database = null;

		/**
		 * The Context from the first call is the one the helper keeps; later calls return the
		 * cached handle whatever Context they pass.
		 */
		public SQLiteDatabase getDB(final Context context) {
			if (dbHelper == null) {
				dbHelper = new JRAccountOpenHelper(context);
			}
			if (database == null) {
				database = dbHelper.getReadableDatabase();
			}
			return database;
		}
	}
}
