/*
 * Base class for syncing a reader account into a local SQLite store. Remote JSON is read through
 * HTTPHelper and turned into the jsonmap types by Gson. The write methods then store items,
 * content, enclosures, media and subscriptions through DBHelper.insertOrUpdateSingleRow, and the
 * read methods query item counts and timestamp ranges back out. All of them share one static
 * database handle and one ContentValues buffer, so writes must not interleave. parseItemContent
 * moves a summary into content and fills the media list that writeItemContentToDB and
 * writeItemMediaToDB later read.
 */
package com.sollerel.jreader.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.sollerel.jreader.JReaderService;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.api.HTTPHelper;
import com.sollerel.jreader.api.TextHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.exception.HandledIOException;
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.jsonmap.FeedItem;
import com.sollerel.jreader.jsonmap.FeedItemMedia;
import com.sollerel.jreader.jsonmap.ItemIDsList;
import com.sollerel.jreader.jsonmap.SubscriptionsList;
import com.sollerel.jreader.jsonmap.UnreadCounts;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.account.JRAccount;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Subclasses pass a non-null Context to the constructor, then call setReaderAccount before any
 * method that reads jrAccount or the account state tags, since both stay null until then.
 */
abstract class AbstractSync {

    private static final String TAG = "AbstractSync";

    protected static final int GOOGLE_READER_REQUEST_DEFAULT_ITEMSCOUNT = 100;
    /**
     * Where clause for updating a single Item row by its primary key, used by resetCrawlTimeMsec.
     */
    protected static final String SELECTOR_ID = "_id=?";
    /**
     * Where clause for the item id and the feed row id, in that order, so the same remote item
     * under two feed rows is looked up separately.
     */
    private static final String WRITE_ITEM_TO_DB_SELECTION = "item_id=? AND foreign_feed_id=?";
    /**
     * Account email, then remote subscription id.
     */
    private final String WRITE_FEED_TO_DB_SELECTION = "account_id=? AND feed_id=?";
    /**
     * Account email, then remote category id.
     */
    private final String WRITE_FEED_CATEGORY_TO_DB_SELECTION = "account_id=? AND category_id=?";
    /**
     * Feed row id, then Category row id, as returned by the two writes before it in
     * writeSubscriptionToDB.
     */
    private final String WRITE_FEED_CAT_JOIN_TO_DB_SELECTION = "Feed_id=? AND Category_id=?";

    public static final int THUMB_MIN_DIMEN = 35;
    public static final long THUMB_MIN_FILESIZE = 2048; // 2KB

    /**
     * Static, so every instance shares one handle, and each new instance's init reassigns it from
     * FeedsSyncOpenHelper.
     */
    protected static SQLiteDatabase feedsDB;

    protected final Map<String, Long> availableFeedIDs = new HashMap<String, Long>();
    /**
     * Scratch buffer reused by every write method, which clears it before filling it, so a field
     * from an earlier row never reaches a later insert.
     */
    protected final transient ContentValues values = new ContentValues();

    /**
     * These four tags are derived per account in setReaderAccount, and writeItemToDB compares each
     * item category against them by exact string equality.
     */
    protected String accountStateReadingList;
    protected String accountStateFresh;
    protected String accountStateRead;
    protected String accountStateStarred;

    protected JRAccount jrAccount;
    protected Context context;

    protected Gson gson;

    private Intent broadcastIntent;
    protected FeedsSyncNotification notification;

    protected AbstractSync(Context context) {
        init(context);
    }

    /**
     * The body runs only while this.context is null, so a second call does nothing, and it throws
     * IllegalArgumentException for a null Context or a null database.
     */
    private void init(Context context) {
        if (this.context == null) {
            if (context == null) throw new IllegalArgumentException("Context cannot be null!");
            this.context = context;
            feedsDB = FeedsSyncOpenHelper.getFeedsDB(context);
            if (feedsDB == null) throw new IllegalArgumentException("Database initialization error!");
            gson = new Gson();
            broadcastIntent = new Intent();
            // Receivers must filter on this exact action to get the STATUS_EXTRA values sent by
            // sendBroadcast.
            broadcastIntent.setAction("com.sollerel.jreader.broadcast.SYNC_UPDATES_NOTIFICATION");
            initFolders();
            notification = new FeedsSyncNotification(context);
        }
    }

    /**
     * Makes the images and html folders under the external cache only when storage is writable and
     * the cache dir exists. A plain file already holding one of those names is deleted on this
     * call, and the folder is only made on a later call.
     */
    private void initFolders() {
        File imagesDir;
        File htmlDir;
        if (JReaderService.isExtStorageWritable && context.getExternalCacheDir() != null) {
            imagesDir = new File(context.getExternalCacheDir().toString() + File.separator + "images");
            if (imagesDir.exists() && imagesDir.isFile()) {
                imagesDir.delete();
            } else if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }
            htmlDir = new File(context.getExternalCacheDir().toString() + File.separator + "html");
            if (htmlDir.exists() && htmlDir.isFile()) {
                htmlDir.delete();
            } else if (!htmlDir.exists()) {
                htmlDir.mkdirs();
            }
        }
    }

    /**
     * Rejects a null account, then caches its four state tags so writeItemToDB does not recompute
     * them for each item.
     */
    protected void setReaderAccount(JRAccount jrAccount) {
        if (jrAccount == null) {
            throw new IllegalArgumentException("ReaderAccount cannot be null.");
        }
        this.jrAccount = jrAccount;
        accountStateReadingList = GReaderHelper.INSTANCE.getStateReadingListTag(jrAccount);
        accountStateFresh = GReaderHelper.INSTANCE.getStateFreshTag(jrAccount);
        accountStateRead = GReaderHelper.INSTANCE.getStateReadTag(jrAccount);
        accountStateStarred = GReaderHelper.INSTANCE.getStateStarredTag(jrAccount);
    }

    /**
     * Reuses the single Intent, so each call overwrites STATUS_EXTRA with the new status before
     * sending.
     */
    protected void sendBroadcast(int status) {
        broadcastIntent.putExtra("STATUS_EXTRA", status);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Maps one item to an Item row for the positive feed row id feed_id, passing updateEnabled
     * through to DBHelper and returning its result. Jsoup strips markup from the title, so
     * "<b>News</b> &amp; more" is stored as "News & more".
     */
    protected long writeItemToDB(FeedItem feedItem, boolean updateEnabled, long feed_id) throws SQLiteException, IllegalArgumentException {
        if (feedItem == null || !(feed_id > 0)) {
            throw new IllegalArgumentException("FeedItem cannot be null and feed_id must be > 0.");
        }

        values.clear();
        if (feedItem.title == null) {
            values.put("title", "[Untitled]");
        } else {
            values.put("title", Jsoup.parse(feedItem.title).text());
        }

        if (feedItem.categories != null) {
            Iterator<String> catItem = feedItem.categories.iterator();
            String curCat;
            while (catItem.hasNext()) {
                curCat = catItem.next();
                // The else-if chain sets at most one flag per category. A flag whose tag is absent
                // is left out of values entirely rather than put as false.
                if (curCat.equals(accountStateRead)) values.put("st_read", true);
                else if (curCat.equals(accountStateStarred)) values.put("st_starred", true);
                else if (curCat.equals(accountStateFresh)) values.put("st_fresh", true);
                else if (curCat.equals(accountStateReadingList)) values.put("st_reading_list", true);
            }
        }

        values.put("foreign_feed_id", feed_id);
        values.put("item_id", feedItem.id);
        values.put("author", feedItem.author);
        values.put("isReadStateLocked", feedItem.isReadStateLocked);
        values.put("crawlTimeMsec", feedItem.crawlTimeMsec);
        values.put("timestampUsec", feedItem.timestampUsec);
        values.put("published", feedItem.published);
        values.put("updated", feedItem.updated);

        // Only the first alternate link is kept, and both columns are omitted when there is none.
        if (feedItem.alternate != null && !feedItem.alternate.isEmpty()) {
            values.put("alt_href", feedItem.alternate.get(0).href);
            values.put("alt_type", feedItem.alternate.get(0).type);
        }

        return DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Item", WRITE_ITEM_TO_DB_SELECTION,
                Util.stringArray(feedItem.id, String.valueOf(feed_id)), values, updateEnabled);
    }

    /**
     * Rewrites the item in place. Content with no '<' or no '>' is treated as plain text, while
     * HTML content is scanned for images and video embeds and is also converted to plain text. The
     * media list is set only in the HTML branch, so a plain-text item keeps whatever list it
     * already had.
     */
    protected void parseItemContent(FeedItem feedItem) {
        if (feedItem == null) {
            throw new IllegalArgumentException("FeedItem cannot be null and feedItem_id must be > 0.");
        }

        // Summary replaces any existing content and is then nulled, so a second call on the same
        // item goes straight to parsing.
        if (feedItem.summary != null) {
            final FeedItem.Summary summary = feedItem.summary;
            final FeedItem.Content contentParsed = new FeedItem.Content();
            contentParsed.content = summary.content;
            contentParsed.direction = summary.direction;
            feedItem.content = contentParsed;
            feedItem.summary = null;
        }

        if (feedItem.content != null && feedItem.content.content != null) {
            final String content = feedItem.content.content;
            final Document document = Jsoup.parse(content);
            // The viewport meta is added before the branch, so both branches store HTML carrying
            // it.
            document.head().append("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" />");
            // For example "a > b" contains '>' but no '<', so the raw string becomes contentText
            // and Jsoup's wrapped document becomes content.
            if (!(content.contains("<") && content.contains(">"))) {
                feedItem.content.contentText = content;
                feedItem.content.content = document.html();
            } else {
                final ArrayList<FeedItemMedia> mediaList = new ArrayList<FeedItemMedia>();
                try {
                    final Elements images = document.select("img");
                    if (images != null && !images.isEmpty()) {
                        for (Element img : images) {
                            // Jsoup's attr returns an empty string for a missing attribute, so an
                            // img without src still adds an "image" entry with an empty href.
                            mediaList.add(new FeedItemMedia(img.attr("src"), "image"));
                        }
                    }
                    // The regexes test the src of iframe and embed and the data of object, so only
                    // embeds pointing at the video hosts named in the pattern are collected.
                    final Elements elements = document.select("iframe[src~=(youtube\\.com|vimeo\\.com)], object[data~=(youtube\\.com|vimeo\\.com)], embed[src~=(youtube\\.com|vimeo\\.com)]");
                    String videoSrc;
                    for (Element video : elements) {
                        // object elements carry their URL in "data" instead of "src"
                        videoSrc = video.attr("src").isEmpty() ? video.attr("data") : video.attr("src");
                        mediaList.add(new FeedItemMedia(videoSrc, "video"));
                    }
                } catch (Exception ex) {
                    // The media found before the failure are kept, and content and contentText are
                    // still rewritten below.
                    Log.w(TAG, "Exception while trying to parse documents for images and videos");
                }
                feedItem.content.content = document.html();
                feedItem.content.contentText = TextHelper.INSTANCE.htmlToPlainText(document);
                feedItem.feedItemMediaList = mediaList;
            }
        }
    }

    /**
     * Writes nothing unless parseItemContent left content in place. Tags are the item's categories
     * minus those under "user/" plus the reader user id and the literal "{category}", joined by
     * ';'. For user "u1", ["user/u1/label/x", "tech", "news"] gives "tech;news".
     */
    protected void writeItemContentToDB(FeedItem feedItem, boolean updateEnabled, long feedItem_id) throws SQLiteException, IllegalArgumentException {
        if (feedItem == null || !(feedItem_id > 0)) {
            throw new IllegalArgumentException("FeedItem cannot be null and feedItem_id must be > 0.");
        }

        values.clear();
        if (feedItem.content != null && feedItem.content.content != null) {
            if (feedItem.categories != null) {
                final StringBuilder keywords = new StringBuilder();
                for (String category : feedItem.categories) {
                    if (!(category.startsWith("user/" + jrAccount.getxReaderUser()) ||
                            "{category}".equals(category))) {
                        keywords.append(category).append(';');
                    }
                }
                if (keywords.length() > 0) {
                    // Drops the separator left after the last tag, and when no tag survives the
                    // tags column is omitted.
                    keywords.deleteCharAt(keywords.length() - 1);
                    values.put("tags", keywords.toString());
                }
            }

            values.put("content", feedItem.content.content);
            values.put("content_dir", feedItem.content.direction);
            values.put("content_text", feedItem.content.contentText);
            values.put("foreign_Item_id", feedItem_id);

            // One content row per item, looked up by the item row id alone.
            DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Content", "foreign_Item_id=?",
                    Util.stringArray(feedItem_id), values, updateEnabled);
        }
    }

    /**
     * Stores each enclosure as its own Enclosure row for the positive item row id.
     */
    protected void writeItemEnclosuresToDB(FeedItem feedItem, boolean updateEnabled, long feedItem_id) throws SQLiteException, IllegalArgumentException {
        if (feedItem == null || !(feedItem_id > 0)) {
            throw new IllegalArgumentException("FeedItem cannot be null and feedItem_id must be > 0.");
        }

        if (feedItem.enclosure != null) {
            values.clear();
            // Each enclosure is matched on its item and its href, so an item keeps all of them.
            for (FeedItem.Enclosure enclosure : feedItem.enclosure) {
                // Clearing per enclosure keeps one enclosure's fields off the next, and two
                // enclosures sharing an href hit the same lookup.
                values.clear();
                values.put("href", enclosure.href);
                values.put("type", enclosure.type);
                values.put("length", enclosure.length);
                values.put("foreign_Item_id", feedItem_id);

                DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Enclosure", "foreign_Item_id=? AND href=?",
                        Util.stringArray(String.valueOf(feedItem_id), enclosure.href), values, updateEnabled);
            }
        }
    }

    /**
     * Stores the media list built by parseItemContent, one Item_Media row per entry, looked up by
     * href and item row id, so entries with the same href share a lookup.
     */
    protected void writeItemMediaToDB(FeedItem feedItem, boolean updateEnabled, long feedItem_id) throws SQLiteException, IllegalArgumentException {
        if (feedItem == null || !(feedItem_id > 0)) {
            throw new IllegalArgumentException("FeedItem cannot be null and feedItem_id must be > 0.");
        }

        if (feedItem.feedItemMediaList != null) {
            values.clear();
            for (FeedItemMedia media : feedItem.feedItemMediaList) {
                values.clear();
                values.put("href", media.href);
                values.put("type", media.type);
                values.put("title", media.title);
                values.put("length", media.length);
                values.put("local_path", media.localpath);
                values.put("parsed", media.parsed);
                values.put("foreign_Item_id", feedItem_id);

                DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Item_Media", "href=? AND foreign_Item_id=?",
                        Util.stringArray(media.href, String.valueOf(feedItem_id)), values, updateEnabled);
            }
        }
    }

    /**
     * Writes the Feed row for the current account, then one Category row and one
     * Feed_Category_JOIN row per category, and returns the Feed write's result. It mutates
     * subscription.categories in place, turning null into a list and an empty list into one
     * default entry.
     */
    protected long writeSubscriptionToDB(SubscriptionsList.Subscription subscription, boolean updateEnabled) throws SQLiteException {
        values.clear();
        values.put("account_id", jrAccount.getEmail());
        values.put("feed_id", subscription.id);
        values.put("title", subscription.title);
        values.put("html_url", subscription.htmlUrl);

        final long feed_id = DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Feed", WRITE_FEED_TO_DB_SELECTION,
                Util.stringArray(jrAccount.getEmail(), subscription.id), values, true);

        if (subscription.categories == null) {
            ArrayList<Category> categories = new ArrayList<Category>();
            subscription.categories = categories;
        }

        if (subscription.categories.isEmpty()) {
            Category unlabeledCategory = new Category();
            unlabeledCategory.accountID = jrAccount.getEmail();
            unlabeledCategory.id = DBHelper.INSTANCE.getUserUnlabeledCategoryID(jrAccount);
            // Label and id both take the unlabeled category id.
            unlabeledCategory.label = DBHelper.INSTANCE.getUserUnlabeledCategoryID(jrAccount);
            subscription.categories.add(unlabeledCategory);
        }

        for (Category category : subscription.categories) {
            values.clear();
            values.put("account_id", jrAccount.getEmail());
            values.put("label", category.label);
            values.put("category_id", category.id);

            // Categories and join rows are written with update disabled, and this result is the id
            // that links the join row.
            final long category_id = DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Category", WRITE_FEED_CATEGORY_TO_DB_SELECTION,
                    Util.stringArray(jrAccount.getEmail(), category.id), values, false);

            values.clear();
            values.put("Feed_id", feed_id);
            values.put("Category_id", category_id);

            DBHelper.INSTANCE.insertOrUpdateSingleRow(feedsDB, "Feed_Category_JOIN", WRITE_FEED_CAT_JOIN_TO_DB_SELECTION,
                    Util.stringArray(feed_id, category_id), values, false);
        }
        return feed_id;
    }

    /**
     * Fetches the unread-count endpoint with the default params plus n=10000 and the account auth
     * token, then parses the stream with Gson.
     */
    protected UnreadCounts getRemoteUnreadCount() throws IOException, HandledIOException {
        final List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();
        httpGetParams.add(new BasicNameValuePair("n", "10000"));
        final HttpGet httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(GReaderHelper.URL_SERVER + "/reader/api/0/unread-count", httpGetParams, jrAccount.getAuthToken());

        final Reader reader = HTTPHelper.INSTANCE.executeGetReader(httpGet);

        final UnreadCounts unread;
        try {
            unread = gson.fromJson(reader, UnreadCounts.class);
        } finally {
            // Closed in finally, so a Gson failure does not leave the HTTP reader open.
            reader.close();
        }

        return unread;
    }

    /**
     * Builds, per remote feed id for the account, the Feed table's count minus read_count together
     * with the newest timestampUsec among non-starred items. The inner join omits feeds with no
     * non-starred item, and an account with none yields an empty map.
     */
    protected HashMap<String, UnreadCounts.Unread> getLocalUnreadCount() {
        final HashMap<String, UnreadCounts.Unread> unreadMap = new HashMap<String, UnreadCounts.Unread>();
        final String dbQuery = "SELECT  Feed.feed_id, Feed.count-Feed.read_count AS UNREAD_COUNT, MAX(Item.timestampUsec) AS MAXItemTimestamp" +
                " FROM Item INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id)" +
                " WHERE Item.st_starred = 0 AND account_id=?" +
                " GROUP BY Feed.feed_id, UNREAD_COUNT";

        final Cursor cursor = feedsDB.rawQuery(dbQuery, Util.stringArray(jrAccount.getEmail()));
        if (Util.cursorMoveToFirst(cursor)) {
            do {
                final UnreadCounts.Unread unread = new UnreadCounts.Unread();
                unread.id = cursor.getString(0);
                unread.count = cursor.getInt(1);
                unread.newestItemTimestampUsec = cursor.getLong(2);
                unreadMap.put(unread.id, unread);
            } while (cursor.moveToNext());
        }
        Util.cursorClose(cursor);
        return unreadMap;
    }

    /**
     * Newest timestampUsec of non-starred items, narrowed by account and feed only when those
     * arguments are non-null. With both null the query covers every feed and runs with null
     * selection args. The result starts at 0 and stays 0 when the cursor cannot move to a first
     * row.
     */
    protected long getMAXItemTimestamp(final String account_id, final String feed_id) {
        final StringBuilder selection = new StringBuilder(256);
        final List<String> selectionArgs = new ArrayList<String>();
        long timestampUsecMAX = 0;
        selection.append("SELECT MAX(Item.timestampUsec) AS timestampUsecMAX")
                .append(" FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id)")
                .append(" WHERE Item.st_starred = 0");

        if (account_id != null) {
            selection.append(" AND Feed.account_id = ?");
            selectionArgs.add(account_id);
        }

        if (feed_id != null) {
            selection.append(" AND Feed.feed_id = ?");
            selectionArgs.add(feed_id);
        }

        final Cursor cursor = feedsDB.rawQuery(selection.toString(),
                selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]));
        if (Util.cursorMoveToFirst(cursor)) {
            timestampUsecMAX = cursor.getLong(0);
            Util.cursorClose(cursor);
        }
        return timestampUsecMAX;
    }

    /**
     * Counts unread, non-starred items across all accounts, since the query has no account filter.
     * It returns true once the count reaches PrefsHelper.SYNC_MAX_ENTRIES, so a count equal to the
     * limit already counts as reached.
     */
    protected boolean isMaxItemsLimitReached() {
        final String dbQuery = "SELECT COUNT(Item._id) AS unreadCount" +
                " FROM Item" +
                " WHERE Item.st_read = 0" +
                " AND Item.st_starred = 0";

        final Cursor cursor = feedsDB.rawQuery(dbQuery, null);
        if (Util.cursorMoveToFirst(cursor) && cursor.getInt(0) >= PrefsHelper.SYNC_MAX_ENTRIES) {
            Util.cursorClose(cursor);
            return true;
        }
        Util.cursorClose(cursor);
        return false;
    }

    // MIN MAX timestamps for the account's Items
    // the first String[] holds state columns that must be set (INCLUDE filter)
    // the second String[] holds state columns that must not be set (EXCLUDE filter)
    // if first and second are both null, then all items will be taken in consideration
    protected HashMap<String, Long> getMinMaxForFeeds(String[] includeStateFields, String[] excludeStateFields) {
        // Builds one aggregate query per call and returns its eight values under their column
        // aliases.
        final HashMap<String, Long> minMaxMap = new HashMap<String, Long>();
        final StringBuilder selection = new StringBuilder(512);
        selection.append("SELECT MIN(Item.crawlTimeMsec) AS crawlTimeMsecMin, MAX(Item.crawlTimeMsec) AS crawlTimeMsecMax, ")
                .append("MIN(Item.timestampUsec) AS timestampUsecMin, MAX(Item.timestampUsec) AS timestampUsecMax, ")
                .append("MIN(Item.published) AS publishedMin, MAX(Item.published) AS publishedMax, ")
                .append("MIN(Item.updated) AS updatedMin, MAX(Item.updated) AS updatedMax FROM Item ")
                .append("INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) WHERE Feed.account_id=? ");

        // if includeStateFields == null, then all items will be taken in consideration
        if (includeStateFields != null && includeStateFields.length != 0) {
            for (int i = 0; i < includeStateFields.length; i++) {
                // Field names are pasted into the SQL, so each must be an existing Item column,
                // and each adds "AND Item.<field>=1".
                selection.append("AND Item.").append(includeStateFields[i]).append("=1 ");
            }
        }

        if (excludeStateFields != null && excludeStateFields.length != 0) {
            selection.append("AND NOT (");
            for (int i = 0; i < excludeStateFields.length; i++) {
                selection.append(" Item.").append(excludeStateFields[i]).append("=1 ").append("OR");
            }
            // Removes the trailing "OR". For {"st_read","st_starred"} the clause becomes "AND NOT
            // ( Item.st_read=1 OR Item.st_starred=1 )", with the space before ')' left in place.
            selection.deleteCharAt(selection.length() - 1).deleteCharAt(selection.length() - 1);
            selection.append(')');
        }

        final Cursor cursor = feedsDB.rawQuery(selection.toString(), new String[]{String.valueOf(jrAccount.getEmail())});
        // The map is filled only when a row exists and updatedMax is non-zero, so callers see no
        // matching items as an empty map, not as zeros.
        if (Util.cursorMoveToFirst(cursor) && cursor.getLong(cursor.getColumnIndex("updatedMax")) != 0) {
            minMaxMap.put("updatedMax", cursor.getLong(cursor.getColumnIndex("updatedMax")));
            minMaxMap.put("updatedMin", cursor.getLong(cursor.getColumnIndex("updatedMin")));
            minMaxMap.put("publishedMax", cursor.getLong(cursor.getColumnIndex("publishedMax")));
            minMaxMap.put("publishedMin", cursor.getLong(cursor.getColumnIndex("publishedMin")));
            minMaxMap.put("timestampUsecMax", cursor.getLong(cursor.getColumnIndex("timestampUsecMax")));
            minMaxMap.put("timestampUsecMin", cursor.getLong(cursor.getColumnIndex("timestampUsecMin")));
            minMaxMap.put("crawlTimeMsecMax", cursor.getLong(cursor.getColumnIndex("crawlTimeMsecMax")));
            minMaxMap.put("crawlTimeMsecMin", cursor.getLong(cursor.getColumnIndex("crawlTimeMsecMin")));
        }
        Util.cursorClose(cursor);
        return minMaxMap;
    }

    /**
     * Fetches the account's subscription list with the default params and parses it with Gson,
     * closing the reader in finally.
     */
    protected SubscriptionsList downloadSubscriptions() throws IOException, HandledIOException {
        final List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();
        final HttpGet httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(GReaderHelper.URL_SERVER + "/reader/api/0/subscription/list", httpGetParams, jrAccount.getAuthToken());
        final Reader reader = HTTPHelper.INSTANCE.executeGetReader(httpGet);

        final SubscriptionsList subscriptionsList;
        try {
            subscriptionsList = gson.fromJson(reader, SubscriptionsList.class);
        } finally {
            reader.close();
        }

        return subscriptionsList;
    }

    /**
     * The caller supplies the full URL and params. When itemRefs is non-empty, every ref's
     * timestamp goes through the newest and oldest setters and its id goes into a new set, so
     * duplicate ids collapse. With no refs, itemLongIDs is not assigned here.
     */
    protected ItemIDsList getItemIDsList(final String httpGetURL, final List<NameValuePair> httpGetParams) throws IOException, HandledIOException {
        final HttpGet httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(httpGetURL, httpGetParams, jrAccount.getAuthToken());
        final Reader reader = HTTPHelper.INSTANCE.executeGetReader(httpGet);
        final ItemIDsList itemsIDsList;
        try {
            itemsIDsList = gson.fromJson(reader, ItemIDsList.class);
        } finally {
            reader.close();
        }
        if (itemsIDsList != null && itemsIDsList.itemRefs != null && !itemsIDsList.itemRefs.isEmpty()) {
            itemsIDsList.itemLongIDs = new HashSet<>();
            for (ItemIDsList.ItemID itemID : itemsIDsList.itemRefs) {
                itemsIDsList.setNewestItemUsec(itemID.timestampUsec);
                itemsIDsList.setOldestItemUsec(itemID.timestampUsec);
                itemsIDsList.itemLongIDs.add(itemID.id);
            }
        }
        return itemsIDsList;
    }

    /**
     * Returns null rather than an empty list when the account has no Feed rows. Each subscription
     * carries only its row id, account, remote id and title, with no categories or html URL.
     */
    protected SubscriptionsList getSubscriptionsFromDB() {
        SubscriptionsList subscriptionsList = null;
        final Cursor cursor = feedsDB.rawQuery(
                "SELECT _id, feed_id, title"
                        + " FROM Feed"
                        + " WHERE account_id=?",
                Util.stringArray(jrAccount.getEmail()));
        if (Util.cursorMoveToFirst(cursor)) {
            final ArrayList<SubscriptionsList.Subscription> fedsArrList = new ArrayList<SubscriptionsList.Subscription>();
            SubscriptionsList.Subscription subscription;
            do {
                subscription = new SubscriptionsList.Subscription();
                subscription._id = cursor.getLong(0);
                subscription.accountID = jrAccount.getEmail();
                subscription.id = cursor.getString(1);
                subscription.title = cursor.getString(2);
                fedsArrList.add(subscription);
            } while (cursor.moveToNext());
            if (!fedsArrList.isEmpty()) {
                subscriptionsList = new SubscriptionsList();
                subscriptionsList.subscriptions = fedsArrList;
            }
        }
        Util.cursorClose(cursor);

        return subscriptionsList;
    }

    /**
     * For each remote item id under the current account, takes the first row whose crawlTimeMsec
     * exceeds 9999999999999, the largest 13-digit value, and stores that value divided by ten. An
     * id with no such row is skipped.
     */
    protected void resetCrawlTimeMsec(List<String> itemStringIds) {
        Cursor cursor;
        for (String itemStringID : itemStringIds) {
            cursor = feedsDB.rawQuery(
                    "SELECT Item._id, Item.crawlTimeMsec"
                            + " FROM Item"
                            + " INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id)"
                            + " WHERE Item.item_id =?"
                            + " AND Item.crawlTimeMsec > 9999999999999"
                            + " AND Feed.account_id=?",
                    Util.stringArray(itemStringID, jrAccount.getEmail()));
            if (Util.cursorMoveToFirst(cursor)) {
                values.clear();
                // Integer division truncates, so 16000000000005 becomes 1600000000000.
                values.put("crawlTimeMsec", cursor.getLong(1) / 10);
                feedsDB.update("Item", values, SELECTOR_ID, Util.stringArray(cursor.getLong(0)));
            }
            Util.cursorClose(cursor);
        }
    }

}
