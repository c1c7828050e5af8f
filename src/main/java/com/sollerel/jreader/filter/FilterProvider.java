/*
 * Exposes the filters table to content observers and loaders under one authority. Only whole-list
 * queries on the Filters URI return data: the caller's selection string is run as the full SQL
 * statement, and the cursor is registered for the change notices that notifyUpdate sends after
 * writes elsewhere.
 */
package com.sollerel.jreader.filter;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class FilterProvider extends ContentProvider {
    public static final String AUTHORITY = "com.sollerel.jreader.filter.provider";
    public static final Uri CONTENT_URI_FILTERS = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/Filters");
    private static final int FILTERS = 10;
    private static final int FILTERS_ID = 11;
    /**
     * Maps Filters to FILTERS and Filters/<number> to FILTERS_ID; other URIs throw in getType and
     * query.
     */
    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "Filters", FILTERS);
        URI_MATCHER.addURI(AUTHORITY, "Filters/#", FILTERS_ID);
    }

    private transient SQLiteDatabase filtersDB;

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        final int match = URI_MATCHER.match(uri);
        String result;
        switch (match) {

            case FILTERS:
                result = "vnd.android.cursor.dir/vnd.jreader.filters";
                break;
            case FILTERS_ID:
                result = "vnd.android.cursor.item/vnd.jreader.filters";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Uses the shared connection from FilterOpenHelper, so reads here see the same data that
        // FilterHelper writes.
        filtersDB = FilterOpenHelper.getFiltersDB(getContext());
        return filtersDB != null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        Cursor cursor = null;
        switch (URI_MATCHER.match(uri)) {
            case FILTERS:
                // The selection is the entire SQL statement, for example SELECT _id, filter FROM
                // Filter; projection, selectionArgs and sortOrder are ignored.
                cursor = filtersDB.rawQuery(selection, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case FILTERS_ID:
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    public static final void notifyUpdate(final Context context) {
        // Notifies the Filters URI, so cursors returned by query on that URI report a change.
        context.getContentResolver().notifyChange(FilterProvider.CONTENT_URI_FILTERS, null);
    }

}
