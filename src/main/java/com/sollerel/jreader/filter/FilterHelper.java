/*
 * Applies user-defined filters to feed items and manages the stored filters. applyFilter turns a
 * filter's wildcard text into a SQL LIKE pattern, runs it against the feeds database, flags each
 * hit as read or watched, and adds the hit count to the filter's row in the filters database. For
 * regular-expression filters it instead selects broadly and tests each row in Java. The other
 * methods read, write, enable and delete filter rows through the shared connection from
 * FilterOpenHelper.getFiltersDB, and back up or restore the whole list as JSON in the app's
 * external files folder.
 */
package com.sollerel.jreader.filter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sollerel.jreader.JReaderService;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.Util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public enum FilterHelper {
    INSTANCE;

    private static final String TAG = "DBHelper";
    /**
     * Ordered rewrite rules applied one after another in insertion order, which is why a
     * LinkedHashMap is used; built on first use and reused by later calls.
     */
    private static Map<Pattern, String> patternMap;

    private void initPatternMap() {
        if (patternMap == null) {
            // Escaped pairs and literal LIKE metacharacters are first parked in placeholders so
            // the bare . and * rewrites can't touch them. The placeholders are then restored, with
            // ! doubled and % and _ prefixed by !, so LIKE takes them literally.
            patternMap = new LinkedHashMap<>();
            // translates the filter wildcards (. and *, escaped with !) into a LIKE pattern escaped with !
            patternMap.put(Pattern.compile("!!", Pattern.CASE_INSENSITIVE), "~#exclamation#~");
            patternMap.put(Pattern.compile("!\\.", Pattern.CASE_INSENSITIVE), "~#dot#~");
            patternMap.put(Pattern.compile("!\\*", Pattern.CASE_INSENSITIVE), "~#asterisk#~");
            patternMap.put(Pattern.compile("%", Pattern.CASE_INSENSITIVE), "~#percent#~");
            patternMap.put(Pattern.compile("_", Pattern.CASE_INSENSITIVE), "~#underline#~");
            // For example, a.b*c_d becomes a.b*c~#underline#~d after the rules above,
            // a_b%c~#underline#~d after these two, and a_b%c!_d at the end.
            patternMap.put(Pattern.compile("\\.", Pattern.CASE_INSENSITIVE), "_");
            patternMap.put(Pattern.compile("\\*", Pattern.CASE_INSENSITIVE), "%");
            // Restoring ! from !! must come before the rule that doubles every !, so that it too
            // becomes !!. A lone ! not followed by !, . or * is also doubled and so matches a
            // literal !.
            patternMap.put(Pattern.compile("~#exclamation#~", Pattern.CASE_INSENSITIVE), "!");
            patternMap.put(Pattern.compile("!", Pattern.CASE_INSENSITIVE), "!!");
            patternMap.put(Pattern.compile("~#dot#~", Pattern.CASE_INSENSITIVE), ".");
            patternMap.put(Pattern.compile("~#asterisk#~", Pattern.CASE_INSENSITIVE), "*");
            patternMap.put(Pattern.compile("~#percent#~", Pattern.CASE_INSENSITIVE), "!%");
            patternMap.put(Pattern.compile("~#underline#~", Pattern.CASE_INSENSITIVE), "!_");
        }
    }

    /**
     * Returns the number of Item rows updated. It returns 0 when the filter is disabled, its
     * regular expression doesn't compile, or its feed or label matches no feed. Only Item and
     * Item_Filter in feedsDB and the hits column in filtersDB are changed.
     */
    public int applyFilter(final SQLiteDatabase filtersDB, final SQLiteDatabase feedsDB, final JReaderFilter filter, final boolean reApplyToAll) {
        if (!filter.enabled)
            return 0;
        int count = 0;

        String filterQuery = filter.filterText;

        initPatternMap();

        for (Map.Entry<Pattern, String> entry : patternMap.entrySet())
            filterQuery = entry.getKey().matcher(filterQuery).replaceAll(entry.getValue());

        // The condition picks where the wildcards go: with text abc, contains gives %abc%,
        // starts-with gives abc%, and ends-with gives %abc.
        String filterSelection = "%" + filterQuery + "%";
        if (filter.condition == FilterOpenHelper.FILT_CONDITION_STARTS_WITH)
            filterSelection = filterQuery + "%";
        else if (filter.condition == FilterOpenHelper.FILT_CONDITION_ENDS_WITH)
            filterSelection = "%" + filterQuery;

        // the regular expression type selects every item here and is found in the title (and content) below
        final Pattern regex;
        try {
            // The expression is compiled from the raw filterText, not the translated LIKE text, so
            // the wildcard and ! rules don't apply to it, and condition has no effect on regex
            // filters.
            regex = filter.type == FilterOpenHelper.FILT_TYPE_REGEX ? Pattern.compile(filter.filterText) : null;
        } catch (PatternSyntaxException e) {
            return 0; // an expression that doesn't compile matches no item
        }
        // For a regex filter, LIKE '%' matches any non-null text, so the title-only query hands
        // the matcher only non-null titles. sqlEscapeString quotes the pattern and doubles any
        // single quote so it can sit inline in the SQL.
        filterSelection = DatabaseUtils.sqlEscapeString(regex != null ? "%" : filterSelection);

        final StringBuilder selection = new StringBuilder();
        if (filter.searchContent) {
            // Column 0 is the item id, 1 the title and 2 the content, with NULL turned into empty
            // text for the regex check. The inner join leaves out items that have no Content row.
            selection.append(
                    "SELECT Item._id, IFNULL(Item.title, ''), IFNULL(Content.content_text, '') FROM Content INNER JOIN Item ON (Content.foreign_Item_id = Item._id) WHERE (Item.title LIKE ")
                    .append(filterSelection).append(" ESCAPE '!' OR Content.content_text LIKE ").append(filterSelection).append(" ESCAPE '!')");
        } else {
            selection.append("SELECT Item._id, Item.title FROM Item WHERE (Item.title LIKE ").append(filterSelection).append(" ESCAPE '!')");
        }

        if (!reApplyToAll) {
            // only items that have not been marked by a filter yet
            selection.append(" AND filtered=0");
        }

        Cursor cursor;
        // A feed name takes precedence over a label, so when both are set only the feed is used.
        // The ids of every feed with that exact title are collected.
        if (filter.feed != null) {
            cursor = feedsDB.query("Feed", Util.stringArray("_id"), "title=?", Util.stringArray(filter.feed), null, null, null);
            if (!Util.cursorMoveToFirst(cursor)) {
                Util.cursorClose(cursor);
                // No such feed means no item can match, so nothing is touched.
                return 0;
            }
            selection.append(" AND Item.foreign_feed_id IN (");
            do {
                selection.append(cursor.getString(0)).append(",");
            } while (cursor.moveToNext());
            // Drops the trailing comma: ids 3 and 7 build IN (3,7, which becomes IN (3,7).
            selection.deleteCharAt(selection.length() - 1).append(")");
            Util.cursorClose(cursor);
        } else if (filter.label != null) {
            // The label is compared with LIKE, so % and _ in it act as wildcards, and a label held
            // by several categories pulls in all their feeds.
            cursor = feedsDB
                    .rawQuery(
                            "SELECT Feed_Category_JOIN.Feed_id FROM Feed_Category_JOIN INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) WHERE Category.label LIKE ?",
                            Util.stringArray(filter.label));
            if (!Util.cursorMoveToFirst(cursor)) {
                Util.cursorClose(cursor);
                return 0;
            }
            selection.append(" AND Item.foreign_feed_id IN (");
            do {
                selection.append(cursor.getString(0)).append(",");
            } while (cursor.moveToNext());
            selection.deleteCharAt(selection.length() - 1).append(")");
            Util.cursorClose(cursor);
        }

        cursor = feedsDB.rawQuery(selection.toString(), null);

        if (Util.cursorMoveToFirst(cursor)) {
            final ContentValues values = new ContentValues();
            do {
                // For regex filters, a row is kept only when find() locates the pattern anywhere
                // in the title, or in the content when searchContent is set.
                if (regex != null && !regex.matcher(cursor.getString(1)).find() && !(filter.searchContent && regex.matcher(cursor.getString(2)).find()))
                    continue;
                values.clear();
                values.put("filter_id", filter._id);
                values.put("foreign_Item_id", cursor.getLong(0));
                // Records which filter marked the item, selecting the Item_Filter row by
                // foreign_Item_id.
                DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Item_Filter", "foreign_Item_id=?",
                        Util.stringArray(cursor.getLong(0)), values, true);
                values.clear();
                values.put("filtered", 1);
                // Any action other than mark-read, including the notify variant, sets watched
                // instead.
                if (filter.action == FilterOpenHelper.FILT_ACTION_MARK_READ) {
                    values.put("st_read", 1);
                } else {
                    values.put("watched", 1);
                }
                // update returns the number of rows changed, 0 or 1 for a single _id, so count is
                // the number of items actually marked.
                count += feedsDB.update("Item", values, "_id=?", Util.stringArray(cursor.getLong(0)));
            } while (cursor.moveToNext());
            // Runs whenever the query returned rows, even if every row failed the regex check, in
            // which case 0 is added.
            addHitsCount(filtersDB, filter, count);
        }
        Util.cursorClose(cursor);
        return count;
    }

    /**
     * Stores filter.hits plus count as the new total. The total rests on the hits value the caller
     * passed in, and filter.hits itself is left unchanged.
     */
    private void addHitsCount(final SQLiteDatabase filtersDB, final JReaderFilter filter, final int count) {
        final ContentValues values = new ContentValues();
        values.put(FilterOpenHelper.T_FILT_F_HITS, filter.hits + count);
        filtersDB.update(FilterOpenHelper.T_FILT_NAME, values, FilterOpenHelper.T_FILT_F_ID + "=?", Util.stringArray(filter._id));
    }

    /**
     * Reads every stored filter, ordered by label, feed, condition and search_content; an empty
     * table gives an empty list. Column indexes follow the SELECT order, and 1 is read as true for
     * the two boolean columns.
     */
    public ArrayList<JReaderFilter> getFilters(final Context context) {
        ArrayList<JReaderFilter> filtersList = new ArrayList<>();
        final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);

        Cursor cursor = filtersDB.rawQuery("SELECT " + FilterOpenHelper.T_FILT_F_ID + ", " + FilterOpenHelper.T_FILT_F_FILTER + ", "
                + FilterOpenHelper.T_FILT_F_TYPE + ", " + FilterOpenHelper.T_FILT_F_LABEL + ", " + FilterOpenHelper.T_FILT_F_FEED + ", "
                + FilterOpenHelper.T_FILT_F_SEARCHCONTENT + ", " + FilterOpenHelper.T_FILT_F_CONDITION + ", " + FilterOpenHelper.T_FILT_F_ACTION + ", "
                + FilterOpenHelper.T_FILT_F_HITS + ", " + FilterOpenHelper.T_FILT_F_ENABLED + " FROM " + FilterOpenHelper.T_FILT_NAME + " ORDER BY "
                + FilterOpenHelper.T_FILT_NAME + "." + FilterOpenHelper.T_FILT_F_LABEL + ", " + FilterOpenHelper.T_FILT_NAME + "."
                + FilterOpenHelper.T_FILT_F_FEED + ", " + FilterOpenHelper.T_FILT_NAME + "." + FilterOpenHelper.T_FILT_F_CONDITION + ", "
                + FilterOpenHelper.T_FILT_NAME + "." + FilterOpenHelper.T_FILT_F_SEARCHCONTENT + " ", null);

        if (Util.cursorMoveToFirst(cursor)) {
            do {
                JReaderFilter filter = new JReaderFilter();
                filter._id = cursor.getLong(0);
                filter.filterText = cursor.getString(1);
                filter.type = cursor.getInt(2);
                filter.label = cursor.getString(3);
                filter.feed = cursor.getString(4);
                filter.searchContent = cursor.getInt(5) == 1;
                filter.condition = cursor.getInt(6);
                filter.action = cursor.getInt(7);
                filter.hits = cursor.getInt(8);
                filter.enabled = cursor.getInt(9) == 1;
                filtersList.add(filter);
            } while (cursor.moveToNext());
        }
        Util.cursorClose(cursor);
        return filtersList;
    }

    /**
     * When no row has this id, the returned filter keeps its defaults (_id 0, null texts, enabled
     * false), so callers can test _id.
     */
    public JReaderFilter getFilterByID(final Context context, final long _id) {
        final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);
        final JReaderFilter filter = new JReaderFilter();

        Cursor cursor = filtersDB.rawQuery("SELECT " + FilterOpenHelper.T_FILT_F_ID + ", " + FilterOpenHelper.T_FILT_F_FILTER + ", "
                + FilterOpenHelper.T_FILT_F_TYPE + ", " + FilterOpenHelper.T_FILT_F_LABEL + ", " + FilterOpenHelper.T_FILT_F_FEED + ", "
                + FilterOpenHelper.T_FILT_F_SEARCHCONTENT + ", " + FilterOpenHelper.T_FILT_F_CONDITION + ", " + FilterOpenHelper.T_FILT_F_ACTION + ", "
                + FilterOpenHelper.T_FILT_F_HITS + ", " + FilterOpenHelper.T_FILT_F_ENABLED + " FROM " + FilterOpenHelper.T_FILT_NAME + " WHERE "
                + FilterOpenHelper.T_FILT_F_ID + "=?", Util.stringArray(_id));

        if (Util.cursorMoveToFirst(cursor)) {
            filter._id = cursor.getLong(0);
            filter.filterText = cursor.getString(1);
            filter.type = cursor.getInt(2);
            filter.label = cursor.getString(3);
            filter.feed = cursor.getString(4);
            filter.searchContent = cursor.getInt(5) == 1;
            filter.condition = cursor.getInt(6);
            filter.action = cursor.getInt(7);
            filter.hits = cursor.getInt(8);
            filter.enabled = cursor.getInt(9) == 1;
        }
        Util.cursorClose(cursor);

        return filter;
    }

    /**
     * Returns the number of rows deleted, which is 0 when the id doesn't exist.
     */
    public int deleteFilter(final Context context, final long _id) {
        final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);
        return filtersDB.delete(FilterOpenHelper.T_FILT_NAME, FilterOpenHelper.T_FILT_F_ID + "=?", Util.stringArray(_id));
    }

    public int deleteAllFilters(final Context context) {
        final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);
        // A null where clause deletes every row, and the return value is how many were removed.
        return filtersDB.delete(FilterOpenHelper.T_FILT_NAME, null, null);
    }

    public int enableFilter(final Context context, final long _id, final boolean isEnabled) {
        final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);
        final ContentValues values = new ContentValues();
        // The boolean is bound to SQLite as 1 or 0, matching the == 1 checks on read.
        values.put(FilterOpenHelper.T_FILT_F_ENABLED, isEnabled);
        return filtersDB.update(FilterOpenHelper.T_FILT_NAME, values, FilterOpenHelper.T_FILT_F_ID + "=?", Util.stringArray(_id));
    }

    /**
     * Returns the filter's row id and also sets it on the passed object. A filter with _id 0 is
     * matched against stored rows by filter text, type, search_content and condition; label, feed
     * and action are not compared.
     */
    public long writeOrUpdateFilter(final Context context, final JReaderFilter filter, final boolean forceUpdate) {
        final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);

        final ContentValues values = new ContentValues();
        values.put(FilterOpenHelper.T_FILT_F_FILTER, filter.filterText.trim());
        values.put(FilterOpenHelper.T_FILT_F_TYPE, filter.type);
        values.put(FilterOpenHelper.T_FILT_F_LABEL, filter.label);
        values.put(FilterOpenHelper.T_FILT_F_FEED, filter.feed);
        values.put(FilterOpenHelper.T_FILT_F_SEARCHCONTENT, filter.searchContent);
        values.put(FilterOpenHelper.T_FILT_F_CONDITION, filter.condition);
        values.put(FilterOpenHelper.T_FILT_F_ACTION, filter.action);
        values.put(FilterOpenHelper.T_FILT_F_HITS, filter.hits);
        values.put(FilterOpenHelper.T_FILT_F_ENABLED, filter.enabled);
        if (filter._id == 0) {
            // search_content is compared as 1 or 0, the same form in which the boolean is stored.
            String[] selectionArgs = Util.stringArray(filter.filterText, String.valueOf(filter.type), filter.searchContent ? "1" : "0",
                    String.valueOf(filter.condition));
            Cursor cursor = filtersDB.query(FilterOpenHelper.T_FILT_NAME, Util.stringArray(FilterOpenHelper.T_FILT_F_ID),
                    FilterOpenHelper.T_FILT_F_FILTER + "=? AND " + FilterOpenHelper.T_FILT_F_TYPE + "=? AND " + FilterOpenHelper.T_FILT_F_SEARCHCONTENT
                            + "=? AND " + FilterOpenHelper.T_FILT_F_CONDITION + "=?", selectionArgs, null, null, null);
            // With a match and forceUpdate, the existing row is overwritten and its id adopted, so
            // a match with id 5 returns 5. With a match but no forceUpdate, nothing is written and
            // 0 is returned.
            if (Util.cursorMoveToFirst(cursor) && forceUpdate) {
                filter._id = cursor.getLong(0);
                filtersDB.update(FilterOpenHelper.T_FILT_NAME, values, FilterOpenHelper.T_FILT_F_ID + "=?", Util.stringArray(filter._id));
            } else if (!Util.cursorMoveToFirst(cursor)) {
                // insert returns -1 on failure, which then becomes the returned id.
                filter._id = filtersDB.insert(FilterOpenHelper.T_FILT_NAME, null, values);
            }
            Util.cursorClose(cursor);
        } else {
            // A non-zero _id is updated in place; if no row has that id, nothing is written but
            // the id is still returned.
            filtersDB.update(FilterOpenHelper.T_FILT_NAME, values, FilterOpenHelper.T_FILT_F_ID + "=?", Util.stringArray(filter._id));
        }

        return filter._id;
    }

    /**
     * True when the table holds at least one filter.
     */
    public boolean filtersExist(final Context context) {
        final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);
        final Cursor cursor = filtersDB.rawQuery("SELECT " + FilterOpenHelper.T_FILT_F_ID + " FROM " + FilterOpenHelper.T_FILT_NAME, null);
        if (Util.cursorMoveToFirst(cursor)) {
            Util.cursorClose(cursor);
            return true;
        }
        Util.cursorClose(cursor);
        return false;
    }

    /**
     * Builds a name in the app's external files folder, stamped to the minute with Locale.US
     * digits. Two backups in the same minute share a name, and the later write replaces the
     * earlier file.
     */
    public File getNewBackupFile(final Context context) {
        File backupFolder = context.getExternalFilesDir(null);
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
        String format = dateFormat.format(date);
        return new File(backupFolder + File.separator + "filters_" + format);
    }

    public boolean backupFilters(final Context context, final File backupFile) {
        // Nothing is written unless the service reports external storage as writable; otherwise
        // the method returns false.
        if (JReaderService.isExtStorageWritable) {
            JReaderFilterList filterList = new JReaderFilterList();
            filterList.filtersList = getFilters(context);
            try {
                FileWriter writer = new FileWriter(backupFile);
                Gson gson = new Gson();
                // Gson writes the list wrapper, so a backup holds every field of each filter,
                // including _id and hits.
                gson.toJson(filterList, writer);
                writer.flush();
                writer.close();
                return true;
            } catch (JsonIOException | IOException e) {
                Log.e(TAG, "Exception while backing up filters");
            }
        }
        return false;
    }

    public File[] getBackedUpFiles(final Context context) {
        File[] backedUpFiles = null;
        File backupFolder = context.getExternalFilesDir(null);
        if (backupFolder != null) {
            // Only files with the backup prefix are listed, and the zero-padded stamp makes name
            // order chronological, oldest first. Returns null when the external folder is
            // unavailable.
            backedUpFiles = backupFolder.listFiles((dir, filename) -> filename.startsWith("filters_"));
            Arrays.sort(backedUpFiles);
        }
        return backedUpFiles;
    }

    public boolean restoreFilters(final Context context, final File fileToRestore) {
        try (FileReader fileReader = new FileReader(fileToRestore)) {
            Gson gson = new Gson();
            JReaderFilterList filterList = gson.fromJson(fileReader, JReaderFilterList.class);
            // An empty file, or one without a list, restores nothing but still counts as success.
            if (filterList == null || filterList.filtersList == null)
                return true;
            final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);
            // All writes run in one transaction on the same shared connection that
            // writeOrUpdateFilter uses, so they commit together.
            filtersDB.beginTransaction();
            for (JReaderFilter filter : filterList.filtersList) {
                // Clearing _id sends each entry through the duplicate lookup with forceUpdate. A
                // backed-up filter therefore overwrites a stored one with the same text, type,
                // search_content and condition, and any other entry is inserted.
                filter._id = 0;
                writeOrUpdateFilter(context, filter, true);
            }
            filtersDB.setTransactionSuccessful();
            filtersDB.endTransaction();
            // Tells observers of the filters URI, such as cursors from FilterProvider, that the
            // list changed.
            FilterProvider.notifyUpdate(context);
            return true;
        } catch (JsonSyntaxException | JsonIOException | IOException e) {
            Log.e(TAG, "Exception while restoring filters");
        }
        return false;
    }

    public String getTitleString(Context context) {
        return null;
    }
}
