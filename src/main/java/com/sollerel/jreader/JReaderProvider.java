/*
 * Content provider over the shared feeds database that answers queries for three collection URIs:
 * categories, feeds and items. For each, it runs the caller's selection string as a raw SQL
 * statement and tags the cursor with the request URI, so a notifyChange on that URI makes loaders
 * reload. The static notify helpers send those changes, and JReaderListFragment calls
 * notifyUpdateAll after reselecting a row. Insert, update and delete write nothing.
 */
package com.sollerel.jreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

/**
 * Provider for receiving data from database
 */
public class JReaderProvider extends ContentProvider {

    /**
     * Base URIs matched below; the notify helpers signal changes on these same URIs.
     */
    public static final String AUTHORITY = "com.sollerel.jreader.provider";
    public static final Uri CONTENT_URI_CATEGORY = Uri.parse("content://" + AUTHORITY + "/Category");
    public static final Uri CONTENT_URI_FEED = Uri.parse("content://" + AUTHORITY + "/Feed");
    public static final Uri CONTENT_URI_ITEMS = Uri.parse("content://" + AUTHORITY + "/Items");
    /**
     * Starts as NO_MATCH, so an unregistered URI makes getType and query throw
     * IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Negative ids for virtual list entries; the list fragment uses the "all" ids as defaults and
     * checks starred and watched when reselecting.
     */
    public static final long _ID_ALL_LABELS = -10;
    public static final long _ID_STARRED = -20;
    public static final long _ID_WATCHED = -30;
    public static final long _ID_FILTERED = -40;
    public static final long _ID_UNLABELED = -50;
    public static final long _ID_ALL_FEEDS = -60;
    private transient SQLiteDatabase feedsDB;

    /**
     * Codes returned by URI_MATCHER, one pair (collection and single row) per table.
     */
    private static final int CATEGORY = 1;
    private static final int CATEGORY_ID = 2;
    private static final int FEED = 3;
    private static final int FEED_ID = 4;
    private static final int ITEMS = 5;
    private static final int ITEMS_ID = 6;

    static {
        // A "#" segment matches digits only, so Feed/12 maps to FEED_ID while Feed/abc does not
        // match.
        URI_MATCHER.addURI(AUTHORITY, "Category", CATEGORY);
        URI_MATCHER.addURI(AUTHORITY, "Category/#", CATEGORY_ID);
        URI_MATCHER.addURI(AUTHORITY, "Feed", FEED);
        URI_MATCHER.addURI(AUTHORITY, "Feed/#", FEED_ID);
        URI_MATCHER.addURI(AUTHORITY, "Items", ITEMS);
        URI_MATCHER.addURI(AUTHORITY, "Items/#", ITEMS_ID);
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs get a cursor.dir type and id URIs a cursor.item type.
        switch (URI_MATCHER.match(uri)) {
            case CATEGORY:
                return "vnd.android.cursor.dir/vnd.jreader.category ";

            case CATEGORY_ID:
                return "vnd.android.cursor.item/vnd.jreader.category ";

            case FEED:
                return "vnd.android.cursor.dir/vnd.jreader.feed ";

            case FEED_ID:
                return "vnd.android.cursor.item/vnd.jreader.feed ";

            case ITEMS:
                return "vnd.android.cursor.dir/vnd.jreader.items ";

            case ITEMS_ID:
                return "vnd.android.cursor.item/vnd.jreader.items ";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    public boolean onCreate() {
        // Reports success only when the helper returned a database handle.
        feedsDB = FeedsSyncOpenHelper.getFeedsDB(getContext());

        return (feedsDB != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor queryCursor = null;

        switch (URI_MATCHER.match(uri)) {

            case CATEGORY:
                // The whole SQL statement comes in selection; projection, selectionArgs and
                // sortOrder are not used by any branch.
                queryCursor = feedsDB.rawQuery(selection, null);
                // Registering the request URI ties this cursor to notifyUpdateLabels,
                // notifyUpdateFeeds or notifyUpdateItems.
                queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case CATEGORY_ID:
                break;

            case FEED:
                queryCursor = feedsDB.rawQuery(selection, null);
                queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case FEED_ID:
                break;

            case ITEMS:
                queryCursor = feedsDB.rawQuery(selection, null);
                queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case ITEMS_ID:
                System.err.println("ITEMS_ID");
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return queryCursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Uses the ContentProvider default, which calls insert once per value.
        return super.bulkInsert(uri, values);
    }

    /**
     * There data are changed and need to be reloaded by loaders
     */
    public static final void notifyUpdateAll(Context context) {
        // Notifies categories, then feeds, then items, so every list loader reloads.
        notifyUpdateLabels(context);
        notifyUpdateFeeds(context);
        notifyUpdateItems(context);
    }

    /**
     * There data are changed and need to be reloaded by loaders
     */
    public static final void notifyUpdateLabels(Context context) {
        // A null context is ignored; a null observer means no observer is skipped.
        if (context != null) {
            context.getContentResolver().notifyChange(CONTENT_URI_CATEGORY, null);
        }
    }

    /**
     * There data are changed and need to be reloaded by loaders
     */
    public static final void notifyUpdateFeeds(Context context) {
        if (context != null) {
            context.getContentResolver().notifyChange(CONTENT_URI_FEED, null);
        }
    }

    /**
     * There data are changed and need to be reloaded by loaders
     */
    public static final void notifyUpdateItems(Context context) {
        if (context != null) {
            context.getContentResolver().notifyChange(CONTENT_URI_ITEMS, null);
        }
    }
}
