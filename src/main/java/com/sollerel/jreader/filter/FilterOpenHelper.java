/*
 * Creates and opens the Filters.db SQLite database, which holds one row per filter, and hands out
 * a single shared connection to it. The column names and the integer codes for filter type,
 * condition and action are defined here; FilterHelper and the table defaults use them. Any version
 * change, up or down, drops the table and recreates it empty. getFiltersDB builds the helper and
 * database on the first call and returns the same SQLiteDatabase afterward.
 */
package com.sollerel.jreader.filter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FilterOpenHelper extends SQLiteOpenHelper {
    /**
     * Table and column names used by every query in this package. A rename here reaches existing
     * database files only through a version change, since onCreate runs only for a new file.
     */
    public static final String T_FILT_NAME              = "Filter";
    public static final String T_FILT_F_ID              = "_id";
    public static final String T_FILT_F_FILTER          = "filter";
    public static final String T_FILT_F_TYPE            = "type";
    public static final String T_FILT_F_LABEL           = "label";
    public static final String T_FILT_F_FEED            = "feed";
    public static final String T_FILT_F_SEARCHCONTENT   = "search_content";
    public static final String T_FILT_F_CONDITION       = "condition";
    public static final String T_FILT_F_ACTION          = "action";
    public static final String T_FILT_F_HITS            = "hits";
    public static final String T_FILT_F_ENABLED         = "enabled";



    private static final String T_FILT_DROP = "DROP TABLE IF EXISTS " + T_FILT_NAME + ";";
    /**
     * The defaults make a bare insert a plain-text, contains, mark-read, enabled filter with zero
     * hits that searches titles only. BOOLEAN columns hold 1 or 0.
     */
    private static final String T_FILT_CREATE   = "CREATE TABLE " + T_FILT_NAME + " ( " + T_FILT_F_ID + " INTEGER NOT NULL PRIMARY KEY, "
                                            + T_FILT_F_FILTER + " TEXT NOT NULL" + ", "
                                            + T_FILT_F_TYPE + " INTEGER DEFAULT " + FilterOpenHelper.FILT_TYPE_TEXT + ", "
                                            + T_FILT_F_LABEL + " TEXT DEFAULT NULL, "
                                            + T_FILT_F_FEED + " TEXT DEFAULT NULL, "
                                            + T_FILT_F_SEARCHCONTENT + " BOOLEAN DEFAULT 0, "
                                            + T_FILT_F_CONDITION + " INTEGER DEFAULT " + FilterOpenHelper.FILT_CONDITION_CONTAINS + ", "
                                            + T_FILT_F_ACTION + " INTEGER DEFAULT " + FilterOpenHelper.FILT_ACTION_MARK_READ + ", "
                                            + T_FILT_F_HITS + " INTEGER DEFAULT 0, "
                                            + T_FILT_F_ENABLED + " BOOLEAN DEFAULT 1"
                                            + ");";


    public static final int FILT_TYPE_TEXT = 0;
    public static final int FILT_TYPE_REGEX = 1;

    public static final int FILT_CONDITION_CONTAINS = 0;
    public static final int FILT_CONDITION_STARTS_WITH = 1;
    public static final int FILT_CONDITION_ENDS_WITH = 2;

    /**
     * Both watched actions make applyFilter set the watched flag rather than st_read.
     */
    public static final int FILT_ACTION_MARK_READ = 0;
    public static final int FILT_ACTION_MARK_WATCHED = 1;
    public static final int FILT_ACTION_MARK_WATCHED_NOTIFY = 2;

    private static final String TAG = "FilterOpenHelper";
    private static final String DB_FILT_NAME = "Filters.db";
    /**
     * Changing this value makes onUpgrade or onDowngrade drop every stored filter.
     */
    private static final int DB_FILT_VERSION = 1;


    public FilterOpenHelper(final Context context) {
        super(context, DB_FILT_NAME, null, DB_FILT_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // Failures are logged, not thrown, so a failed create leaves the database without the
        // table.
        try {
            database.execSQL(T_FILT_CREATE);
        } catch (final Exception e) {
            Log.e(TAG, "Exception while creating table");
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Drops and recreates the table inside a transaction; all stored filters are lost.
        database.beginTransaction();
        database.execSQL(T_FILT_DROP);
        onCreate(database);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.beginTransaction();
        database.execSQL(T_FILT_DROP);
        onCreate(database);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void onOpen(final SQLiteDatabase database) {
        super.onOpen(database);
        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
            database.setLockingEnabled(false);
            database.execSQL("PRAGMA synchronous = NORMAL;");// synchronous: 0=OFF, 1=NORMAL, 2=FULL
        }
    }

    /**
     * Holds the single helper and connection. The first Context passed is kept, and later ones are
     * ignored once both exist.
     */
    private enum OpenHelperEnum {
        INSTANCE;

        private SQLiteOpenHelper dbHelper = null;
        private SQLiteDatabase database = null;

        public SQLiteDatabase getDB(final Context context) {
            if (dbHelper == null) {
                dbHelper = new FilterOpenHelper(context);
            }
            if (database == null) {
                // getReadableDatabase returns a writable connection when it can, which the writes
                // elsewhere rely on. The connection is not closed here.
                database = dbHelper.getReadableDatabase();
            }
            return database;
        }
    }

    public static SQLiteDatabase getFiltersDB(final Context context) {
        return OpenHelperEnum.INSTANCE.getDB(context);
    }

}
