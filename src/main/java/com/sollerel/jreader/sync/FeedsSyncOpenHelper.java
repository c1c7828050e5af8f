/*
 * Holds the SQLite schema of a local feed store and the Android helper that builds it. The schema
 * covers feeds, categories and the join between them, plus items and each item's content,
 * enclosures, media and filter rows, all written as SQL strings built from public column-name
 * constants. onCreate runs those statements in a fixed order, and both onUpgrade and onDowngrade
 * drop every table and rebuild it, discarding stored rows. Triggers on Item keep the count and
 * read_count columns of Feed and Category current. onOpen turns on foreign keys for writable
 * connections, and getFeedsDB hands out one shared database through an enum singleton.
 */
package com.sollerel.jreader.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import com.sollerel.jreader.R;

public class FeedsSyncOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "FeedsSyncOpenHelper";

	private final transient Context context;

	public static final String AUTHORITY = "com.sollerel.jreader";

	/**
	 * The table name is reached through the class name because Java rejects a simple-name forward
	 * reference in a static initializer. Since T_FEED_NAME is a compile-time constant it is
	 * inlined, so the URI path is Feed and not null.
	 */
	public static final Uri FEED_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FeedsSyncOpenHelper.T_FEED_NAME);
	public static final Uri CATEGORY_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FeedsSyncOpenHelper.T_CATEGORY_NAME);
	/***
	 * Database containing feeds, categories and feed items stored locally
	 */
	private static final String DB_FEEDS_NAME = "Feeds.db";
	/**
	 * Raising or lowering this number makes the framework call onUpgrade or onDowngrade on the
	 * next open, and both of those wipe all tables.
	 */
	private static final int DB_FEEDS_VERSION = 3;


	// ------------------- TABLE DEFINITIONS -------------------------------//
	public static final String T_F_FOREIGN_FEED_ID = "foreign_feed_id";

	/***
	 * @return Table used for Feed synchronization. Parent of Item.
	 */
	public static final String T_FEED_NAME = "Feed";
	/**
	 * These column names are shared with callers through the constants, so renaming one here
	 * changes both the schema and every query built from it.
	 */
	public static final String T_FEED_F_ACCOUNT_ID = "account_id";
	public static final String T_FEED_F_FEED_ID = "feed_id";
	public static final String T_FEED_F_TITLE = "title";
	public static final String T_FEED_F_HTMLURL = "html_url";
	public static final String T_FEED_F_DIRECTION = "direction";
	/**
	 * count and read_count are kept by the Item triggers below, so callers are not expected to
	 * write them directly.
	 */
	public static final String T_FEED_F_COUNT = "count";
	public static final String T_FEED_F_READCOUNT = "read_count";

	/**
	 * account_id and feed_id are NOT NULL, but no unique constraint covers them, so the same
	 * feed_id can be stored in more than one row.
	 */
	private static final String T_FEED_CREATE = "CREATE TABLE "
			+ T_FEED_NAME
			+ " ("
			+ BaseColumns._ID
			+ " INTEGER NOT NULL PRIMARY KEY, "
			+ T_FEED_F_ACCOUNT_ID
			+ " TEXT NOT NULL, "
			+ T_FEED_F_FEED_ID
			+ " TEXT NOT NULL, "
			+ T_FEED_F_TITLE
			+ " TEXT DEFAULT NULL, "
			+ T_FEED_F_HTMLURL
			+ " TEXT DEFAULT NULL, "
			+ T_FEED_F_DIRECTION
			+ " TEXT DEFAULT NULL, "
			+ T_FEED_F_COUNT
			+ " INTEGER DEFAULT 0, "
			+ T_FEED_F_READCOUNT + " INTEGER DEFAULT 0);";

	/**
	 * Each index name takes the form table_idx_column, for example Feed_idx_title, because index
	 * names must be unique across the whole database. Item_idx_title uses the same column name on
	 * a different table, and the prefix keeps the two apart.
	 */
	private static final String T_FEED_CREATE_INDEX01 = "CREATE INDEX "
			+ T_FEED_NAME + "_idx_" + T_FEED_F_ACCOUNT_ID + " ON "
			+ T_FEED_NAME + " (" + T_FEED_F_ACCOUNT_ID + ");";

	private static final String T_FEED_CREATE_INDEX02 = "CREATE INDEX "
			+ T_FEED_NAME + "_idx_" + T_FEED_F_FEED_ID + " ON " + T_FEED_NAME
			+ " (" + T_FEED_F_FEED_ID + ");";

	private static final String T_FEED_CREATE_INDEX03 = "CREATE INDEX "
			+ T_FEED_NAME + "_idx_" + T_FEED_F_TITLE + " ON " + T_FEED_NAME
			+ " (" + T_FEED_F_TITLE + ");";

	private static final String T_FEED_DROP = "DROP TABLE IF EXISTS "
			+ T_FEED_NAME + ";";

	/***
	 * @return Table used for Category synchronization. Linked to Feed
	 *         through Feed_Category_JOIN.
	 */
	public static final String T_CATEGORY_NAME = "Category";
	/**
	 * Every Category column except _id is nullable, so a category row can be inserted with only
	 * some fields set.
	 */
	public static final String T_CATEGORY_F_CATEGORYID = "category_id";
	public static final String T_CATEGORY_F_LABEL = "label";
	public static final String T_CATEGORY_F_ACCOUNT_ID = "account_id";
	public static final String T_CATEGORY_F_COUNT = "count";
	public static final String T_CATEGORY_F_READCOUNT = "read_count";

	private static final String CREATE_T_CATEGORY = "CREATE TABLE "
			+ T_CATEGORY_NAME
			+ " ("
			+ BaseColumns._ID
			+ "  INTEGER NOT NULL PRIMARY KEY, "
			+ T_CATEGORY_F_CATEGORYID
			+ " TEXT DEFAULT NULL, "
			+ T_CATEGORY_F_LABEL
			+ " TEXT DEFAULT NULL, "
			+ T_CATEGORY_F_ACCOUNT_ID
			+ " TEXT DEFAULT NULL, "
			+ T_CATEGORY_F_COUNT
			+ " INTEGER DEFAULT 0, "
			+ T_CATEGORY_F_READCOUNT + " INTEGER DEFAULT 0 );";

	/**
	 * The UNIQUE index makes a second insert with an existing non-null category_id fail. SQLite
	 * treats NULLs as distinct in unique indexes, so many rows may leave category_id NULL.
	 */
	private static final String CREATE_T_CATEGORY_INDEX01 = "CREATE UNIQUE INDEX "
			+ T_CATEGORY_NAME
			+ "_idx_"
			+ T_CATEGORY_F_CATEGORYID
			+ " ON "
			+ T_CATEGORY_NAME + " (" + T_CATEGORY_F_CATEGORYID + ");";

	private static final String CREATE_T_CATEGORY_INDEX02 = "CREATE INDEX "
			+ FeedsSyncOpenHelper.T_CATEGORY_NAME + "_idx_"
			+ FeedsSyncOpenHelper.T_CATEGORY_F_ACCOUNT_ID + " ON "
			+ FeedsSyncOpenHelper.T_CATEGORY_NAME
			+ " (" + FeedsSyncOpenHelper.T_CATEGORY_F_ACCOUNT_ID + ");";

	private static final String CREATE_T_CATEGORY_INDEX03 = "CREATE INDEX "
			+ FeedsSyncOpenHelper.T_CATEGORY_NAME + "_idx_"
			+ FeedsSyncOpenHelper.T_CATEGORY_F_LABEL + " ON "
			+ FeedsSyncOpenHelper.T_CATEGORY_NAME + " (" + FeedsSyncOpenHelper.T_CATEGORY_F_LABEL
			+ ");";

	private static final String T_CATEGORY_DROP = "DROP TABLE IF EXISTS "
			+ FeedsSyncOpenHelper.T_CATEGORY_NAME + ";";


	/***
	 * @return Table used for holding JOIN IN Feed and Category
	 */
	public static final String T_FEED_CATEGORY_JOIN_NAME = "Feed_Category_JOIN";
	/**
	 * Both join columns store integer _id values of Feed and Category rows, not their text feed_id
	 * or category_id.
	 */
	public static final String T_FEED_CATEGORY_JOIN_F_FEED_ID = "Feed_id";
	public static final String T_FEED_CATEGORY_JOIN_F_CATEGORY_ID = "Category_id";
	/**
	 * Only the Feed reference carries ON DELETE CASCADE. While foreign keys are on, deleting a
	 * Feed removes its join rows, and deleting a Category that join rows still point to is refused
	 * with a constraint error.
	 */
	private static final String CREATE_T_FEED_CATEGORY_JOIN = "CREATE TABLE "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_NAME
			+ " ("
			+ BaseColumns._ID
			+ "  INTEGER NOT NULL PRIMARY KEY, "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_FEED_ID
			+ " INTEGER, "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_CATEGORY_ID
			+ " INTEGER, " + "FOREIGN KEY("
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_CATEGORY_ID
			+ ") REFERENCES " + FeedsSyncOpenHelper.T_CATEGORY_NAME + "("
			+ BaseColumns._ID + "), FOREIGN KEY("
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_FEED_ID
			+ ") REFERENCES " + FeedsSyncOpenHelper.T_FEED_NAME + "("
			+ BaseColumns._ID + ") ON DELETE CASCADE);";

	private static final String CREATE_T_FEED_CATEGORY_JOIN_INDEX01 = "CREATE INDEX "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_NAME + "_idx_"
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_FEED_ID + " ON "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_NAME
			+ " (" + FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_FEED_ID
			+ ");";

	private static final String CREATE_T_FEED_CATEGORY_JOIN_INDEX02 = "CREATE INDEX "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_NAME + "_idx_"
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_CATEGORY_ID + " ON "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_NAME + " ("
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_CATEGORY_ID
			+ ");";

	private static final String T_FEED_CATEGORY_JOIN_DROP = "DROP TABLE IF EXISTS "
			+ FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_NAME + ";";

	/***
	 * @return Table used for Item synchronization.
	 */
	public static final String T_ITEM_NAME = "Item";
	/**
	 * Column name shared by Content, Enclosure, Item_Filter and Item_Media, and in each of them it
	 * holds the _id of the parent Item row.
	 */
	public static final String T_F_FOREIGN_ITEM_ID = "foreign_Item_id";
	public static final String T_ITEM_F_ITEM_ID = "item_id";
	public static final String T_ITEM_F_TITLE = "title";
	public static final String T_ITEM_F_AUTHOR = "author";
	public static final String T_ITEM_F_CRAWLTIMEMSEC = "crawlTimeMsec";
	public static final String T_ITEM_F_TIMESTAMPUSEC = "timestampUsec";
	public static final String T_ITEM_F_PUBLISHED = "published";
	public static final String T_ITEM_F_UPDATED = "updated";
	/**
	 * The st_ flags and the other BOOLEAN columns are stored by SQLite as integers. The triggers
	 * test st_read for exactly 1 or 0, so a stored value such as 2 would change no counter.
	 */
	public static final String T_ITEM_F_ST_READ = "st_read";
	public static final String T_ITEM_F_ST_STARRED = "st_starred";
	public static final String T_ITEM_F_ST_KEPT_UNREAD = "st_kept_unread";
	public static final String T_ITEM_F_ST_BROADCAST = "st_broadcast";
	public static final String T_ITEM_F_ST_LIKE = "st_like";
	public static final String T_ITEM_F_ST_READING_LIST = "st_reading_list";
	public static final String T_ITEM_F_ST_FRESH = "st_fresh";
	public static final String T_ITEM_F_ISREADSTATEBLOCKED = "isReadStateLocked";
	public static final String T_ITEM_F_ALT_HREF = "alt_href";
	public static final String T_ITEM_F_ALT_TYPE = "alt_type";
	public static final String T_ITEM_F_PARSED = "parsed";
	public static final String T_ITEM_F_FILTERED = "filtered";
	public static final String T_ITEM_F_WATCHED = "watched";

	/**
	 * foreign_feed_id is required and cascades, so while foreign keys are on, deleting a Feed also
	 * deletes its items and, through their own cascades, their content, enclosures, media and
	 * filter rows.
	 */
	private static final String T_ITEM_CREATE = "CREATE TABLE " + T_ITEM_NAME
			+ " (" + BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
			+ T_ITEM_F_ITEM_ID + " TEXT NOT NULL, " + T_ITEM_F_TITLE
			+ " TEXT DEFAULT NULL, " + T_ITEM_F_AUTHOR + " TEXT DEFAULT NULL, "
			+ T_ITEM_F_CRAWLTIMEMSEC + " INTEGER DEFAULT 0, "
			+ T_ITEM_F_TIMESTAMPUSEC + " INTEGER DEFAULT 0, "
			+ T_ITEM_F_PUBLISHED + " INTEGER DEFAULT 0, " + T_ITEM_F_UPDATED
			+ " INTEGER DEFAULT 0, " + T_ITEM_F_ST_READ
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ST_STARRED
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ST_KEPT_UNREAD
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ST_BROADCAST
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ST_LIKE
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ST_READING_LIST
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ST_FRESH
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ISREADSTATEBLOCKED
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_ALT_HREF
			+ " TEXT DEFAULT NULL, " + T_ITEM_F_ALT_TYPE
			+ " TEXT DEFAULT NULL, " + T_ITEM_F_PARSED
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_FILTERED
			+ " BOOLEAN DEFAULT 0, " + T_ITEM_F_WATCHED
			+ " BOOLEAN DEFAULT 0, " + T_F_FOREIGN_FEED_ID
			+ " INTEGER NOT NULL, FOREIGN KEY(" + T_F_FOREIGN_FEED_ID
			+ ") REFERENCES " + T_FEED_NAME + "(" + BaseColumns._ID
			+ ") ON DELETE CASCADE);";

	private static final String T_ITEM_CREATE_INDEX01 = "CREATE INDEX "
			+ T_ITEM_NAME + "_idx_" + T_ITEM_F_ITEM_ID + " ON " + T_ITEM_NAME
			+ " (" + T_ITEM_F_ITEM_ID + ");";

	private static final String T_ITEM_CREATE_INDEX02 = "CREATE INDEX "
			+ T_ITEM_NAME + "_idx_" + T_ITEM_F_ST_READ + " ON " + T_ITEM_NAME
			+ " (" + T_ITEM_F_ST_READ + ");";

	private static final String T_ITEM_CREATE_INDEX03 = "CREATE INDEX "
			+ T_ITEM_NAME + "_idx_" + T_ITEM_F_TITLE + " ON " + T_ITEM_NAME
			+ " (" + T_ITEM_F_TITLE + ");";

	private static final String T_ITEM_CREATE_INDEX04 = "CREATE INDEX "
			+ T_ITEM_NAME + "_idx_" + T_F_FOREIGN_FEED_ID + " ON "
			+ T_ITEM_NAME + " (" + T_F_FOREIGN_FEED_ID + ");";

	private static final String T_ITEM_CREATE_INDEX05 = "CREATE INDEX "
			+ T_ITEM_NAME + "_idx_" + T_ITEM_F_PARSED + " ON " + T_ITEM_NAME
			+ " (" + T_ITEM_F_PARSED + ");";

	private static final String T_ITEM_CREATE_INDEX06 = "CREATE INDEX "
			+ T_ITEM_NAME + "_idx_" + T_ITEM_F_FILTERED + " ON " + T_ITEM_NAME
			+ " (" + T_ITEM_F_FILTERED + ");";

	private static final String T_ITEM_CREATE_INDEX07 = "CREATE INDEX "
			+ T_ITEM_NAME + "_idx_" + T_ITEM_F_WATCHED + " ON " + T_ITEM_NAME
			+ " (" + T_ITEM_F_WATCHED + ");";

	/**
	 * After each insert, the item's feed gets count+1, and so does each category linked to that
	 * feed through Feed_Category_JOIN. For example, a feed linked to two categories ends with feed
	 * count+1 and both category counts +1. A feed with no join rows only updates itself. Because
	 * the lookup uses IN, a category listed twice for the same feed still rises by 1.
	 */
	private static final String T_ITEM_CREATE_TRIGGER01 = "CREATE TRIGGER T_Item_Trg_01 AFTER INSERT ON Item BEGIN UPDATE Category SET count = count+1 WHERE _id IN (SELECT Category._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) INNER JOIN Feed_Category_JOIN ON (Feed._id = Feed_Category_JOIN.Feed_id) INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) WHERE Item._id = NEW._id ); UPDATE Feed SET count = count+1 WHERE _id IN (SELECT Feed._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) WHERE Item._id = NEW._id); END;";
	/**
	 * Same lookup as the trigger above, but it fires only for items inserted with st_read = 1, and
	 * it raises read_count instead of count.
	 */
	private static final String T_ITEM_CREATE_TRIGGER02 = "CREATE TRIGGER T_Item_Trg_02 AFTER INSERT ON Item WHEN NEW.st_read = 1 BEGIN UPDATE Category SET read_count = read_count+1 WHERE _id IN (SELECT Category._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) INNER JOIN Feed_Category_JOIN ON (Feed._id = Feed_Category_JOIN.Feed_id) INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) WHERE Item._id = NEW._id ); UPDATE Feed SET read_count = read_count+1 WHERE _id IN (SELECT Feed._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) WHERE Item._id = NEW._id); END;";
	/**
	 * BEFORE DELETE is needed here because the subqueries join through the Item row being removed.
	 * After the delete they would find no row and change nothing.
	 */
	private static final String T_ITEM_CREATE_TRIGGER03 = "CREATE TRIGGER T_Item_Trg_03 BEFORE DELETE ON Item BEGIN UPDATE Category SET count = count-1 WHERE _id IN (SELECT Category._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) INNER JOIN Feed_Category_JOIN ON (Feed._id = Feed_Category_JOIN.Feed_id) INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) WHERE Item._id = OLD._id ); UPDATE Feed SET count = count-1 WHERE _id IN (SELECT Feed._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) WHERE Item._id = OLD._id); END;";
	/**
	 * Undoes the read_count contribution of a deleted item only if that item was marked read,
	 * which mirrors the insert trigger above.
	 */
	private static final String T_ITEM_CREATE_TRIGGER04 = "CREATE TRIGGER T_Item_Trg_04 BEFORE DELETE ON Item WHEN OLD.st_read = 1 BEGIN UPDATE Category SET read_count = read_count-1 WHERE _id IN (SELECT Category._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) INNER JOIN Feed_Category_JOIN ON (Feed._id = Feed_Category_JOIN.Feed_id) INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) WHERE Item._id = OLD._id ); UPDATE Feed SET read_count = read_count-1 WHERE _id IN (SELECT Feed._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) WHERE Item._id = OLD._id); END;";
	/**
	 * Fires only on a 0 to 1 change of st_read. An update that leaves st_read as it was, or
	 * changes other columns, leaves all counters untouched.
	 */
	private static final String T_ITEM_CREATE_TRIGGER05 = "CREATE TRIGGER T_Item_Trg_05 AFTER UPDATE ON Item WHEN OLD.st_read = 0 AND NEW.st_read = 1 BEGIN UPDATE Category SET read_count = read_count+1 WHERE Category._id IN (SELECT Category._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) INNER JOIN Feed_Category_JOIN ON (Feed._id = Feed_Category_JOIN.Feed_id) INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) WHERE Item._id = OLD._id ); UPDATE Feed SET read_count = read_count+1 WHERE _id IN (SELECT Feed._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) WHERE Item._id = OLD._id); END;";
	/**
	 * Reverse of the previous trigger. When st_read goes from 1 to 0, read_count drops by 1 on the
	 * feed and on each linked category.
	 */
	private static final String T_ITEM_CREATE_TRIGGER06 = "CREATE TRIGGER T_Item_Trg_06 AFTER UPDATE ON Item WHEN OLD.st_read = 1 AND NEW.st_read = 0 BEGIN UPDATE Category SET read_count = read_count-1 WHERE Category._id IN (SELECT Category._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) INNER JOIN Feed_Category_JOIN ON (Feed._id = Feed_Category_JOIN.Feed_id) INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) WHERE Item._id = OLD._id ); UPDATE Feed SET read_count = read_count-1 WHERE _id IN (SELECT Feed._id FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) WHERE Item._id = OLD._id); END;";

	private static final String T_ITEM_DROP = "DROP TABLE IF EXISTS "
			+ T_ITEM_NAME + ";";

	/***
	 * @return Table used for Item synchronization content.
	 */
	public static final String T_CONTENT_NAME = "Content";
	/**
	 * Content holds the body data of an item in its own table, linked back by foreign_Item_id.
	 */
	public static final String T_CONTENT_F_CONTENT = "content";
	public static final String T_CONTENT_F_CONTENT_TEXT = "content_text";
	public static final String T_CONTENT_F_THUMB_LOC_PATH = "thumb_local_path";
	public static final String T_CONTENT_F_TAGS = "tags";
	public static final String T_CONTENT_F_CONTENT_DIR = "content_dir";
	public static final String T_CONTENT_F_PARSED = "parsed";
	/**
	 * Deleting an Item cascades to its Content rows while foreign keys are on, and no trigger here
	 * touches any counter for these rows.
	 */
	private static final String T_CONTENT_CREATE = "CREATE TABLE "
			+ T_CONTENT_NAME + " ("
			 + BaseColumns._ID
			 + " INTEGER NOT NULL PRIMARY KEY, " 
			 + T_CONTENT_F_CONTENT
			 + " TEXT  DEFAULT NULL, "
			 + T_CONTENT_F_CONTENT_TEXT
			 + " TEXT DEFAULT NULL, "
			 + T_CONTENT_F_THUMB_LOC_PATH
			 + " TEXT DEFAULT NULL, "
			 + T_CONTENT_F_TAGS
			 + " TEXT DEFAULT NULL, "
			 + T_CONTENT_F_CONTENT_DIR
			 + " TEXT DEFAULT NULL, "
			 + T_CONTENT_F_PARSED
			 + " BOOLEAN DEFAULT 0"
			 + ", "
			 + T_F_FOREIGN_ITEM_ID
			 + " INTEGER NOT NULL, FOREIGN KEY("
			 + T_F_FOREIGN_ITEM_ID
			 + ") REFERENCES "
			 + T_ITEM_NAME
			 + "(" + BaseColumns._ID + ") ON DELETE CASCADE);";
	private static final String T_CONTENT_CREATE_INDEX01 = "CREATE INDEX "
			+ T_CONTENT_NAME + "_idx_" + T_CONTENT_F_CONTENT_TEXT + " ON "
			+ T_CONTENT_NAME + " (" + T_CONTENT_F_CONTENT_TEXT + ");";
	private static final String T_CONTENT_CREATE_INDEX02 = "CREATE INDEX "
			+ T_CONTENT_NAME + "_idx_" + T_CONTENT_F_PARSED + " ON "
			+ T_CONTENT_NAME + " (" + T_CONTENT_F_PARSED + ");";
	private static final String T_CONTENT_CREATE_INDEX03 = "CREATE INDEX "
			+ T_CONTENT_NAME + "_idx_" + T_F_FOREIGN_ITEM_ID + " ON "
			+ T_CONTENT_NAME + " (" + T_F_FOREIGN_ITEM_ID + ");";

	private static final String T_CONTENT_DROP = "DROP TABLE IF EXISTS "
			+ T_CONTENT_NAME + ";";

	/***
	 * @return Table used for Item synchronization enclosure.
	 */
	public static final String T_ENCL_NAME = "Enclosure";
	/**
	 * Enclosure and Item_Media use the same column names, so these constants have identical values
	 * to the T_ITEMMEDIA_F_ ones.
	 */
	public static final String T_ENCL_F_HREF = "href";
	public static final String T_ENCL_F_TYPE = "type";
	public static final String T_ENCL_F_LENGTH = "length";
	public static final String T_ENCL_F_LOC_PATH = "local_path";
	public static final String T_ENCL_F_PARSED = "parsed";
	/**
	 * href is the only required field apart from the parent item id.
	 */
	private static final String T_ENCL_CREATE = "CREATE TABLE " + T_ENCL_NAME
			+ " (" + BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
			+ T_ENCL_F_HREF + " TEXT NOT NULL, " + T_ENCL_F_TYPE
			+ " TEXT DEFAULT NULL, " + T_ENCL_F_LENGTH
			+ " INTEGER DEFAULT 0, " + T_ENCL_F_LOC_PATH
			+ " TEXT DEFAULT NULL, " + T_ENCL_F_PARSED
			+ " BOOLEAN DEFAULT 0, " + T_F_FOREIGN_ITEM_ID
			+ " INTEGER NOT NULL, FOREIGN KEY(" + T_F_FOREIGN_ITEM_ID
			+ ") REFERENCES " + T_ITEM_NAME + "(" + BaseColumns._ID
			+ ") ON DELETE Cascade);";

	private static final String T_ENCL_CREATE_INDEX01 = "CREATE INDEX "
			+ T_ENCL_NAME + "_idx_" + T_F_FOREIGN_ITEM_ID + " ON "
			+ T_ENCL_NAME + " (" + T_F_FOREIGN_ITEM_ID + ");";

	private static final String T_ENCL_CREATE_INDEX02 = "CREATE INDEX "
			+ T_ENCL_NAME + "_idx_" + T_ENCL_F_HREF + " ON " + T_ENCL_NAME
			+ " (" + T_ENCL_F_HREF + ");";

	private static final String T_ENCL_CREATE_INDEX03 = "CREATE INDEX "
			+ T_ENCL_NAME + "_idx_" + T_ENCL_F_TYPE + " ON " + T_ENCL_NAME
			+ " (" + T_ENCL_F_TYPE + ");";

	private static final String T_ENCL_CREATE_INDEX04 = "CREATE INDEX "
			+ T_ENCL_NAME + "_idx_" + T_ENCL_F_PARSED + " ON " + T_ENCL_NAME
			+ " (" + T_ENCL_F_PARSED + ");";

	private static final String T_ENCL_DROP = "DROP TABLE IF EXISTS "
			+ T_ENCL_NAME + ";";

	/***
	 * @return Table used for Item filters.
	 */
	public static final String T_ITEMFILTER_NAME = "Item_Filter";
	/**
	 * filter_id defaults to 0 when an insert leaves it out.
	 */
	public static final String T_ITEMFILTER_F_FILTER_ID = "filter_id";

	private static final String T_ITEMFILTER_CREATE = "CREATE TABLE "
			+ T_ITEMFILTER_NAME + " (" + BaseColumns._ID
			+ " INTEGER NOT NULL PRIMARY KEY, " + T_ITEMFILTER_F_FILTER_ID + " " +
			" INTEGER DEFAULT 0, " + T_F_FOREIGN_ITEM_ID
			+ " INTEGER NOT NULL, FOREIGN KEY(" + T_F_FOREIGN_ITEM_ID
			+ ") REFERENCES " + T_ITEM_NAME + "(" + BaseColumns._ID
			+ ") ON DELETE Cascade);";

	private static final String T_ITEMFILTER_CREATE_INDEX01 = "CREATE INDEX "
			+ T_ITEMFILTER_NAME + "_idx_" + T_F_FOREIGN_ITEM_ID + " ON "
			+ T_ITEMFILTER_NAME + " (" + T_F_FOREIGN_ITEM_ID + ");";

	private static final String T_ITEMFILTER_DROP = "DROP TABLE IF EXISTS "
			+ T_ITEMFILTER_NAME + ";";


	/***
	 * @return Table used for Item synchronization media.
	 */
	public static final String T_ITEMMEDIA_NAME = "Item_Media";
	public static final String T_ITEMMEDIA_F_HREF = "href";
	public static final String T_ITEMMEDIA_F_TYPE = "type";
	public static final String T_ITEMMEDIA_F_LENGTH = "length";
	public static final String T_ITEMMEDIA_F_LOC_PATH = "local_path";
	public static final String T_ITEMMEDIA_F_TITLE = "title";
	public static final String T_ITEMMEDIA_F_PARSED = "parsed";
	/**
	 * Item_Media has the same shape as Enclosure with an extra title column, and it cascades from
	 * Item in the same way.
	 */
	private static final String T_ITEMMEDIA_CREATE = "CREATE TABLE "
			+ T_ITEMMEDIA_NAME + " (" + BaseColumns._ID
			+ " INTEGER NOT NULL PRIMARY KEY, " + T_ITEMMEDIA_F_HREF
			+ " TEXT NOT NULL, " + T_ITEMMEDIA_F_TYPE
			+ " TEXT DEFAULT NULL, " + T_ITEMMEDIA_F_LENGTH
			+ " INTEGER DEFAULT 0, " + T_ITEMMEDIA_F_LOC_PATH
			+ " TEXT DEFAULT NULL, " + T_ITEMMEDIA_F_TITLE
			+ " TEXT DEFAULT NULL, " + T_ITEMMEDIA_F_PARSED
			+ " BOOLEAN DEFAULT 0, " + T_F_FOREIGN_ITEM_ID
			+ " INTEGER NOT NULL, FOREIGN KEY(" + T_F_FOREIGN_ITEM_ID
			+ ") REFERENCES " + T_ITEM_NAME + "(" + BaseColumns._ID
			+ ") ON DELETE Cascade);";

	private static final String T_ITEMMEDIA_CREATE_INDEX01 = "CREATE INDEX "
			+ T_ITEMMEDIA_NAME + "_idx_" + T_F_FOREIGN_ITEM_ID + " ON "
			+ T_ITEMMEDIA_NAME + " (" + T_F_FOREIGN_ITEM_ID + ");";

	private static final String T_ITEMMEDIA_CREATE_INDEX02 = "CREATE INDEX "
			+ T_ITEMMEDIA_NAME + "_idx_" + T_ITEMMEDIA_F_TYPE + " ON "
			+ T_ITEMMEDIA_NAME + " (" + T_ITEMMEDIA_F_TYPE + ");";

	private static final String T_ITEMMEDIA_CREATE_INDEX03 = "CREATE INDEX "
			+ T_ITEMMEDIA_NAME + "_idx_" + T_ITEMMEDIA_F_PARSED + " ON "
			+ T_ITEMMEDIA_NAME + " (" + T_ITEMMEDIA_F_PARSED + ");";

	private static final String T_ITEMMEDIA_CREATE_INDEX04 = "CREATE INDEX "
			+ T_ITEMMEDIA_NAME + "_idx_" + T_ITEMMEDIA_F_HREF + " ON "
			+ T_ITEMMEDIA_NAME + " (" + T_ITEMMEDIA_F_HREF + ");";

	private static final String T_ITEMMEDIA_DROP = "DROP TABLE IF EXISTS "
			+ T_ITEMMEDIA_NAME + ";";


	// ------------------- CONSTRUCTOR --------------------------------//
	public FeedsSyncOpenHelper(Context context) {
		// The null factory selects the default cursor type. Opening is deferred until
		// getReadableDatabase or getWritableDatabase is called, and that call is what triggers
		// onCreate, onUpgrade or onDowngrade.
		super(context, FeedsSyncOpenHelper.DB_FEEDS_NAME, null,
				FeedsSyncOpenHelper.DB_FEEDS_VERSION);
		// The context is kept only so that onUpgrade and onDowngrade can show their Toast.
		this.context = context;
	}

	// ------------------- METHODS ------------------------------------//
	@Override
	public void onCreate(SQLiteDatabase db) {

		// The framework calls this inside its own transaction on a fresh database. SQLite lets a
		// foreign key name a table created later, so Enclosure can be created before Item. The
		// triggers are created only after Item, Feed, Category and Feed_Category_JOIN exist,
		// because those are the tables their bodies read and write.
		try {

			// create table Enclosure
			db.execSQL(FeedsSyncOpenHelper.T_ENCL_CREATE);
			
			// create indexes for foreign_Item_id, href, type and parsed
			db.execSQL(FeedsSyncOpenHelper.T_ENCL_CREATE_INDEX01);
			db.execSQL(FeedsSyncOpenHelper.T_ENCL_CREATE_INDEX02);
			db.execSQL(FeedsSyncOpenHelper.T_ENCL_CREATE_INDEX03);
			db.execSQL(FeedsSyncOpenHelper.T_ENCL_CREATE_INDEX04);
	
			// create table Feed
			db.execSQL(FeedsSyncOpenHelper.T_FEED_CREATE);
			// create indexes for account_id, feed_id and title
			db.execSQL(FeedsSyncOpenHelper.T_FEED_CREATE_INDEX01);
			db.execSQL(FeedsSyncOpenHelper.T_FEED_CREATE_INDEX02);
			db.execSQL(FeedsSyncOpenHelper.T_FEED_CREATE_INDEX03);
	
			// create table Category
			db.execSQL(FeedsSyncOpenHelper.CREATE_T_CATEGORY);
	
			// create indexes for category_id, account_id and label
			db.execSQL(FeedsSyncOpenHelper.CREATE_T_CATEGORY_INDEX01);
			db.execSQL(FeedsSyncOpenHelper.CREATE_T_CATEGORY_INDEX02);
			db.execSQL(FeedsSyncOpenHelper.CREATE_T_CATEGORY_INDEX03);
	
			// create table Feed_Category_JOIN
			db.execSQL(FeedsSyncOpenHelper.CREATE_T_FEED_CATEGORY_JOIN);

			// create indexes for Feed_id and Category_id
			db.execSQL(FeedsSyncOpenHelper.CREATE_T_FEED_CATEGORY_JOIN_INDEX01);
			db.execSQL(FeedsSyncOpenHelper.CREATE_T_FEED_CATEGORY_JOIN_INDEX02);
	
			// create table item
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE);
	
			// create indexes for item_id, st_read, title, foreign_feed_id,
			// parsed, filtered and watched
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_INDEX01);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_INDEX02);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_INDEX03);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_INDEX04);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_INDEX05);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_INDEX06);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_INDEX07);

			// create triggers on table item
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_TRIGGER01);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_TRIGGER02);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_TRIGGER03);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_TRIGGER04);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_TRIGGER05);
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_CREATE_TRIGGER06);

			// create table Content
			db.execSQL(FeedsSyncOpenHelper.T_CONTENT_CREATE);

			// create indexes for content_text, parsed and foreign_Item_id
			db.execSQL(FeedsSyncOpenHelper.T_CONTENT_CREATE_INDEX01);
			db.execSQL(FeedsSyncOpenHelper.T_CONTENT_CREATE_INDEX02);
			db.execSQL(FeedsSyncOpenHelper.T_CONTENT_CREATE_INDEX03);
	
			// create table Item_Media
			db.execSQL(FeedsSyncOpenHelper.T_ITEMMEDIA_CREATE);

			// create indexes for foreign_Item_id, type, parsed and href
			db.execSQL(FeedsSyncOpenHelper.T_ITEMMEDIA_CREATE_INDEX01);
			db.execSQL(FeedsSyncOpenHelper.T_ITEMMEDIA_CREATE_INDEX02);
			db.execSQL(FeedsSyncOpenHelper.T_ITEMMEDIA_CREATE_INDEX03);
			db.execSQL(FeedsSyncOpenHelper.T_ITEMMEDIA_CREATE_INDEX04);


			// create table Item_Filter
			db.execSQL(FeedsSyncOpenHelper.T_ITEMFILTER_CREATE);

			// create index for foreign_Item_id
			db.execSQL(FeedsSyncOpenHelper.T_ITEMFILTER_CREATE_INDEX01);
		}catch(Exception e) {
			// Any exception stops creation at the failing statement, so the statements after it
			// are not run. It is logged at verbose level and not rethrown.
			Log.v(TAG, "Exception while creating database tables");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


		// The framework calls this when the stored version is lower than DB_FEEDS_VERSION. The
		// beginTransaction below nests inside the framework's own transaction.
		try {

			Log.w(FeedsSyncOpenHelper.TAG,
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");

			// Tells the user that stored feeds are being discarded, using the text from the string
			// resource.
			Toast.makeText(context, R.string.db_upgrade_toast_text,
					Toast.LENGTH_LONG).show();

			db.beginTransaction();

			// drop existing tables

			// DROP TABLE category
			db.execSQL(FeedsSyncOpenHelper.T_CATEGORY_DROP);

			// DROP TABLE Feed_Category_JOIN
			db.execSQL(FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_DROP);

			// DROP TABLE Enclosure
			db.execSQL(FeedsSyncOpenHelper.T_ENCL_DROP);

			// DROP TABLE Feed
			db.execSQL(FeedsSyncOpenHelper.T_FEED_DROP);

			// DROP TABLE Content
			db.execSQL(FeedsSyncOpenHelper.T_CONTENT_DROP);

			// DROP TABLE Item_Filter
			db.execSQL(FeedsSyncOpenHelper.T_ITEMFILTER_DROP);

			// DROP TABLE Item_Media
			db.execSQL(FeedsSyncOpenHelper.T_ITEMMEDIA_DROP);
			// DROP TABLE Item
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_DROP);

			// re-create tables
			this.onCreate(db);

			// Marks the nested transaction as successful so that its work is kept when the outer
			// framework transaction commits and records the new version.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLiteException ex) {
			// Only SQLiteException is caught and logged here, so any other exception type thrown
			// above passes on to the caller.
			Log.e(FeedsSyncOpenHelper.TAG,
					"Error occurred while upgrading database from version "
							+ oldVersion + " to " + newVersion
							+ ".");
		}
	}

	/**
	 * The framework's default downgrade throws, so this override is what lets a database with a
	 * higher stored version open. It clears and rebuilds the tables in the same steps as
	 * onUpgrade.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {


		try {


			Log.w(FeedsSyncOpenHelper.TAG,
					"Downgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");

			// Uses its own string resource so the message can differ from the upgrade notice.
			Toast.makeText(context, R.string.db_downgrade_toast_text,
					Toast.LENGTH_LONG).show();

			db.beginTransaction();

			// drop existing tables

			// DROP TABLE category
			db.execSQL(FeedsSyncOpenHelper.T_CATEGORY_DROP);

			// DROP TABLE Feed_Category_JOIN
			db.execSQL(FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_DROP);

			// DROP TABLE Enclosure
			db.execSQL(FeedsSyncOpenHelper.T_ENCL_DROP);

			// DROP TABLE Feed
			db.execSQL(FeedsSyncOpenHelper.T_FEED_DROP);

			// DROP TABLE Content
			db.execSQL(FeedsSyncOpenHelper.T_CONTENT_DROP);

			// DROP TABLE Item_Filter
			db.execSQL(FeedsSyncOpenHelper.T_ITEMFILTER_DROP);

			// DROP TABLE Item_Media
			db.execSQL(FeedsSyncOpenHelper.T_ITEMMEDIA_DROP);
			// DROP TABLE Item
			db.execSQL(FeedsSyncOpenHelper.T_ITEM_DROP);

			// re-create tables
			this.onCreate(db);

			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLiteException ex) {
			Log.e(FeedsSyncOpenHelper.TAG,
					"Error occurred while downgrading database from version "
							+ oldVersion + " to " + newVersion
							+ ".");
		}
	}

	/**
	 * SQLite keeps the foreign_keys setting per connection and starts with it off, so it has to be
	 * set on every open. The ON DELETE CASCADE clauses act only after this runs.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Read-only connections skip all three settings, so cascades are not enabled on them.
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
			// Disable locking
			db.setLockingEnabled(false);
			// Set synchronous = NORMAL
			db.execSQL("PRAGMA synchronous = NORMAL;");
		}
	}

	/**
	 * Callers get the single shared database through this method instead of building their own
	 * helper.
	 */
	public static SQLiteDatabase getFeedsDB(Context context) {
		return FeedsSyncOpenHelper.OpenHelperEnum.INSTANCE.getDB(context);
	} 
	

	// Single shared helper and database instance
	private enum OpenHelperEnum {
		/**
		 * The JVM creates this one constant once, so every call reaches the same cached helper and
		 * database.
		 */
		INSTANCE;

		/**
		 * Both fields start null and are filled on first use, and neither is ever reset.
		 */
		private SQLiteOpenHelper dbHelper = null;
		private SQLiteDatabase database = null;

		/**
		 * The first call builds the helper from its context, and later calls ignore their context
		 * argument. The database object is cached and returned as it is on each later call.
		 */
		public SQLiteDatabase getDB(Context context) {

			if (dbHelper == null) {
				dbHelper = new FeedsSyncOpenHelper(context);
			}
			if (database == null) {
				// getReadableDatabase returns a writable database when it can, so the onOpen
				// settings normally apply. The first call also runs onCreate, onUpgrade or
				// onDowngrade when the stored version differs from DB_FEEDS_VERSION.
				database = dbHelper.getReadableDatabase();
			}
			return database;
		}
	}

}
