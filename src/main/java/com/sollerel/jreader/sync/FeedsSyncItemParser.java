/*
 * Caches the images, media and, optionally, the full linked web page of one feed item for offline
 * reading, with one thread per item. run first downloads unparsed enclosure and media images and
 * remembers each remote address with its local path. It then uses those paths to choose a
 * thumbnail and rewrite the item's stored HTML, and finally saves the linked article with its
 * stylesheets, scripts and images. Results collect in a ParsedItem, which joins the shared static
 * parsedItemsList only when every step succeeded; writeItemsListToDB later drains that list into
 * the database in one transaction. Each thread removes its item id from the shared parserQueue
 * when it ends, whatever the outcome.
 */
package com.sollerel.jreader.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.sollerel.jreader.JReaderService;
import com.sollerel.jreader.api.AcraHelper;
import com.sollerel.jreader.api.AdBlocker;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.HTTPHelper;
import com.sollerel.jreader.api.ImageHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.exception.RetryLaterException;
import com.sollerel.jreader.jsonmap.FeedItemMedia;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.syncmanager.SyncViewHelper;
import com.sollerel.jreader.syncmanager.SyncViewSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each instance handles one item id; the constructor only stores its inputs, and all network and
 * database work happens in run.
 */
public class FeedsSyncItemParser extends Thread {
    private final static String TAG = "FeedsSyncItemParser";
    private final static boolean BLOCK_ADS = true;
    /**
     * Counts attempts, not extra retries: dlFile starts at 1 and recurses on a socket timeout only
     * while the count is below this, so a URL gets at most two tries.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Connect and read limits apply to each image or resource request; the read limit also serves
     * as the whole-page timeout in downloadArticle.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 2500; // Milliseconds
    private static final int HTTP_READ_TIMEOUT = 5000; // Milliseconds
    /**
     * Finished parser threads add to this list, and writeItemsListToDB drains it while holding the
     * list's own monitor.
     */
    public static List<ParsedItem> parsedItemsList;
    /**
     * Holds the ids of items being parsed; run removes its own id in a finally block, so the id is
     * freed even when parsing throws.
     */
    public static BlockingQueue<Long> parserQueue;
    public static ExecutorService downloadExecutor;
    private final transient long _id;
    private final transient Context context;
    private final transient String itemHref;
    private final transient ParsedItem parcedItem;
    /**
     * Maps each remote image address to its local cache path for this item. Insertion order is
     * kept, so addThumbnail tries enclosure images before media images; replaceContentImageURLs
     * also uses it to rewrite img tags.
     */
    private final transient Map<String, String> mediaMap = new LinkedHashMap<>();
    private SyncViewSetting syncViewSetting;

    public FeedsSyncItemParser(final Context context, final long _id, final String itemHref, SyncViewSetting syncViewSetting) {
        super();
        this._id = _id;
        this.context = context;
        this.itemHref = itemHref;
        // A null setting falls back to the effective default, so downloadArticle can read its
        // flags without a null check.
        if (syncViewSetting==null)syncViewSetting= SyncViewHelper.INSTANCE.getEffectiveDefaultSetting();
        this.syncViewSetting =syncViewSetting;
        // Every result of run is collected here and is published only if all steps succeed.
        parcedItem = new ParsedItem(_id);
    }

    /**
     * Finds a thumbnail for an item outside of run. It tries every image enclosure, then every
     * image or video media row, downloads each into the image cache and returns the first local
     * path whose image is at least THUMB_MIN_DIMEN in both directions. Video rows are first turned
     * into a still-image address by parseVideoImage. It returns null when no candidate qualifies
     * or on any error; errors are logged or reported, never thrown.
     */
    public static String getUnparsedThumbPath(final Context context, final long _id, final String altHref) {
        // Takes its database handle from FeedsSyncOpenHelper instead of the static
        // AbstractSync.feedsDB that the instance methods use.
        final SQLiteDatabase feedsDB = FeedsSyncOpenHelper.getFeedsDB(context);

        try {
            Cursor cursor;
            String remoteHref;
            String localThumbPath;

            // Check if any enclosure images match
            final String enclozeImgQRY = "SELECT href FROM Enclosure WHERE " +
                    "(type='image/jpeg' OR type='image/bmp' OR type='image/png' OR type='image/gif')" +
                    " AND foreign_Item_id=?";
            cursor = feedsDB.rawQuery(enclozeImgQRY, Util.stringArray(_id));
            if (Util.cursorMoveToFirst(cursor)) {
                do {
                    remoteHref = cursor.getString(0);

                    // Local cache path for the image
                    localThumbPath = HTTPHelper.INSTANCE.getImageCachePath(context, remoteHref);
                    // Rows whose href yields no cache path are skipped. A file already in the
                    // cache counts as downloaded, because downloadFile returns true for any
                    // existing non-empty file.
                    if (localThumbPath != null) {
                        // download image
                        try {
                            if (
                                    downloadFile(remoteHref, localThumbPath)
                                            && ImageHelper.INSTANCE.checkImageDimesions(localThumbPath, AbstractSync.THUMB_MIN_DIMEN, AbstractSync.THUMB_MIN_DIMEN)) {
                                // The cursor is closed here because the early return skips the
                                // close after the loop.
                                Util.cursorClose(cursor);
                                return localThumbPath;
                            }
                        } catch (RetryLaterException ex) {
                            // A retry-later failure only moves on to the next candidate here,
                            // whereas in run the same failure stops the whole item.
                            Log.w(TAG, "HandledException downloading image: " + remoteHref);
                        }
                    }
                } while (cursor.moveToNext());
            }
            Util.cursorClose(cursor);

            // check image and video media
            final String mediaImgQRY = "SELECT href, type FROM Item_Media WHERE " +
                    "(type='image' OR type='video')" +
                    " AND foreign_Item_id=?";
            cursor = feedsDB.rawQuery(mediaImgQRY, Util.stringArray(_id));
            if (Util.cursorMoveToFirst(cursor)) {
                do {
                    remoteHref = cursor.getString(0);
                    final String type = cursor.getString(1);
                    if ("video".equals(type)) {
                        // The cache path and the download both use the derived image address, not
                        // the video address.
                        remoteHref = ImageHelper.INSTANCE.parseVideoImage(remoteHref);
                    }

                    // Local cache path for the image
                    localThumbPath = HTTPHelper.INSTANCE.getImageCachePath(context, remoteHref);
                    if (localThumbPath != null) {
                        // download image
                        try {
                            if (
                                    downloadFile(remoteHref, localThumbPath)
                                            && ImageHelper.INSTANCE.checkImageDimesions(localThumbPath, AbstractSync.THUMB_MIN_DIMEN, AbstractSync.THUMB_MIN_DIMEN)) {
                                Util.cursorClose(cursor);
                                return localThumbPath;
                            }
                        } catch (RetryLaterException ex) {
                            Log.w(TAG, "HandledException downloading image: " + remoteHref);
                        }
                    }
                } while (cursor.moveToNext());
            }
            Util.cursorClose(cursor);

        } catch (IllegalStateException e) {
            // An IllegalStateException is only logged; out-of-memory and other exceptions are
            // reported silently. All of them end in the null result.
            Log.w(TAG, "IllegalStateException", e);
        } catch (OutOfMemoryError ome) {
            AcraHelper.INSTANCE.silentReport(ome);
        } catch (Exception ex) {
            AcraHelper.INSTANCE.silentReport(ex);
        }
        return null;
    }

    /**
     * Writes every queued ParsedItem to the database in a single transaction and empties the list.
     * For each item it marks newly downloaded enclosure and media rows parsed with their local
     * paths, stores the thumbnail path and rewritten content, and upserts saved page resources
     * into Item_Media. Finally it sets parsed=1 on all those Item rows with one update. Holding
     * the list's monitor for the whole batch stops two callers from draining it at the same time.
     */
    public static void writeItemsListToDB() {
        // One ContentValues object is reused for every update, so each block clears it first;
        // otherwise keys left from the previous table would be written too.
        final ContentValues cv = new ContentValues();

        synchronized (parsedItemsList) {
            // Called before the transaction opens, so the batch starts only once it returns.
            FeedsSyncThread.shouldPause();

            try {
                // Durability is relaxed for the bulk write and set back to NORMAL after the
                // commit; a failure to change it is only logged, and the writes go on.
                AbstractSync.feedsDB.execSQL("PRAGMA synchronous = OFF;");
            } catch (SQLiteException e) {
                Log.i(TAG, e.getMessage());
            }

            AbstractSync.feedsDB.beginTransaction();

            // Collects item ids into one clause such as _id IN (5,7), so all items are marked with
            // a single update.
            final StringBuilder selArgs = new StringBuilder();

            selArgs.append("_id IN (");
            for (final Iterator<ParsedItem> iterator = parsedItemsList.iterator(); iterator.hasNext(); ) {
                final ParsedItem parsedItem = iterator.next();
                for (final Entry<Long, String> entry : parsedItem.enclosureMap.entrySet()) {
                    cv.clear();
                    cv.put("parsed", 1);
                    cv.put("local_path", entry.getValue());
                    AbstractSync.feedsDB.update("Enclosure", cv, "_id=?", Util.stringArray(entry.getKey()));
                }

                for (final Entry<Long, String> entry : parsedItem.mediaMap.entrySet()) {
                    cv.clear();
                    cv.put("parsed", 1);
                    cv.put("local_path", entry.getValue());
                    AbstractSync.feedsDB.update("Item_Media", cv, "_id=?", Util.stringArray(entry.getKey()));
                }

                // Holds an entry only when addThumbnail found an image large enough.
                for (final Entry<Long, String> entry : parsedItem.thumbMap.entrySet()) {
                    cv.clear();
                    cv.put("thumb_local_path", entry.getValue());
                    AbstractSync.feedsDB.update("Content", cv, "foreign_Item_id=?", Util.stringArray(entry.getKey()));
                }

                for (final Entry<Long, String> entry : parsedItem.contentMap.entrySet()) {
                    cv.clear();
                    cv.put("parsed", true);
                    // Content is overwritten only when the rewrite produced text.
                    // replaceContentImageURLs stores an empty string when the item has no content
                    // or parsing ran out of memory; in that case only the parsed flag changes.
                    if (entry.getValue() != null && entry.getValue().length() > 0) {
                        cv.put("content", entry.getValue());
                    }
                    AbstractSync.feedsDB.update("Content", cv, "foreign_Item_id=?", Util.stringArray(entry.getKey()));
                }

                for (final FeedItemMedia feedItemMedia : parsedItem.mediaList) {
                    cv.clear();
                    cv.put("href", feedItemMedia.href);
                    cv.put("type", feedItemMedia.type);
                    cv.put("local_path", feedItemMedia.localpath);
                    cv.put("parsed", feedItemMedia.parsed);
                    cv.put("foreign_Item_id", parsedItem._id);

                    // The row is identified by item id plus href, so the same resource saved on a
                    // later sync targets the same row.
                    DBHelper.INSTANCE.insertOrUpdateSingleRow(
                            AbstractSync.feedsDB,
                            "Item_Media",
                            "foreign_Item_id=? AND href=?",
                            new String[]{
                                    String.valueOf(parsedItem._id), feedItemMedia.href}, cv, true);
                }

                // Each id is followed by a comma; the last comma is swapped for the closing
                // bracket below.
                selArgs.append(parsedItem._id).append(',');

                // Each item is removed as soon as its rows are written, so the list is empty once
                // the loop ends.
                iterator.remove();
            }

            // only mark items when at least one id was appended
            if (selArgs.charAt(selArgs.length() - 1) == ',') {
                // Example: items 5 and 7 leave _id IN (5,7, which becomes _id IN (5,7). An empty
                // list leaves the builder ending in the opening bracket, and the update is
                // skipped.
                selArgs.deleteCharAt(selArgs.length() - 1).append(')');

                cv.clear();
                cv.put("parsed", 1);
                // No selection arguments are needed because the numeric ids are written straight
                // into the clause.
                AbstractSync.feedsDB.update("Item", cv, selArgs.toString(), null);
            }

            AbstractSync.feedsDB.setTransactionSuccessful();
            AbstractSync.feedsDB.endTransaction();

            try {
                AbstractSync.feedsDB.execSQL("PRAGMA synchronous = NORMAL;");
            } catch (SQLiteException e) {
                Log.i(TAG, e.getMessage());
            }

        }
    }

    @Override
    public void run() {
        // MIN_PRIORITY is 1, so parser threads run at priority 3, below the normal priority of 5.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 2);

        try {
            // The enclosure and media steps must come first: they fill mediaMap, which
            // addThumbnail and replaceContentImageURLs read.
            final boolean parsedEnclosures = parseEnclosuresForItem();
            final boolean parsedMedia = parseMediaForItem();
            addThumbnail();
            replaceContentImageURLs();

            // Unless one of them throws, every step runs even when an earlier step returned false;
            // only the decision to publish depends on the results.
            final boolean parsedArticle = downloadArticle();

            if ((parsedEnclosures & parsedMedia) & parsedArticle) {
                // When any step fails, nothing from this run is written. The files already
                // downloaded stay in the cache, and downloadFile treats them as present next time.
                parsedItemsList.add(parcedItem);
            }
        } catch (IllegalStateException e) {
            // Errors are logged and swallowed here; the finally block still releases the queue
            // entry.
            Log.w(TAG, "IllegalStateException", e);
        } catch (OutOfMemoryError ome) {
            Log.w(TAG, "OutOfMemoryError", ome);
        } finally {
            parserQueue.remove(_id);
        }
    }

    /**
     * Picks the first cached image, in mediaMap order, that is at least THUMB_MIN_DIMEN wide and
     * high, records it as the item's thumbnail and returns its path. It returns null and records
     * nothing when no image qualifies or the map is empty.
     */
    protected String addThumbnail() {
        for (final Entry<String, String> entry : mediaMap.entrySet()) {
            if (ImageHelper.INSTANCE.checkImageDimesions(entry.getValue(), AbstractSync.THUMB_MIN_DIMEN, AbstractSync.THUMB_MIN_DIMEN)) {
                parcedItem.thumbMap.put(_id, entry.getValue());
                return entry.getValue();
            }
        }
        return null;
    }

    protected boolean replaceContentImageURLs() {
        String html = "";
        String remoteHref;

        final Cursor cursor = AbstractSync.feedsDB.rawQuery("SELECT content FROM Content WHERE " +
                "foreign_Item_id=? AND content IS NOT NULL", Util.stringArray(_id));

        if (Util.cursorMoveToFirst(cursor)) {
            try {

                // Only the first matching content row is read.
                final Document doc = Jsoup.parse(cursor.getString(0));
                final Elements paras = doc.select("img");

                for (final Element element : paras == null ? new Elements() : paras) {
                    remoteHref = element.attr("src");
                    final String localSRC = mediaMap.get(remoteHref);
                    if (localSRC == null && mediaMap.containsKey(remoteHref)) {
                        // remove src attr if cached path is null
                        element.removeAttr("src");
                    } else if (localSRC != null) {
                        element.attr("src", "file:///" + localSRC);
                    }
                }

                // doc.html() serialises the whole document Jsoup built, including the html, head
                // and body elements it wraps around a fragment.
                html = doc.html();

            } catch (OutOfMemoryError ome) {
                Log.w(TAG, "OutOfMemoryError", ome);
            }
        }
        Util.cursorClose(cursor);

        parcedItem.contentMap.put(_id, html);
        return true;
    }

    /**
     * Downloads every image enclosure of the item that is not yet marked parsed and records its
     * local path. Rows already parsed with a local path are only reused for the thumbnail and
     * content rewriting; parsed rows without a path are ignored. A download that returns false is
     * skipped, and that enclosure stays unmarked. A RetryLaterException stops the loop and returns
     * false, so the item is not published.
     */
    protected boolean parseEnclosuresForItem() {
        String remoteHref;
        String localPath;
        boolean parsed;
        long enclozeId;

        Cursor cursor = AbstractSync.feedsDB.rawQuery("SELECT _id, href, local_path, parsed FROM Enclosure WHERE " +
                "(type='image/jpeg' OR type='image/bmp' OR type='image/png' OR type='image/gif')" +
                " AND foreign_Item_id=?", Util.stringArray(_id));

        if (Util.cursorMoveToFirst(cursor)) {
            do {
                // The parsed column is read as an int, and only the value 1 counts as parsed.
                parsed = cursor.getInt(3) == 1;
                enclozeId = cursor.getLong(0);
                remoteHref = cursor.getString(1);
                localPath = cursor.getString(2);

                if (parsed && localPath != null) {
                    // cached local file exists
                    mediaMap.put(remoteHref, localPath);
                }

                else if (!parsed){
                    FeedsSyncThread.shouldPause();

                    localPath = HTTPHelper.INSTANCE.getImageCachePath(context, remoteHref);
                    try {
                        if (downloadFile(remoteHref, localPath)) {
                            mediaMap.put(remoteHref, localPath);
                            // enclosureMap holds only new downloads; these are the rows
                            // writeItemsListToDB marks parsed.
                            parcedItem.enclosureMap.put(enclozeId, localPath);
                        }
                    } catch (RetryLaterException ex) {
                        Util.cursorClose(cursor);
                        return false;
                    }
                }
            }
            while (cursor.moveToNext());
        }
        Util.cursorClose(cursor);
        return true;
    }

    /**
     * Follows the same flow as parseEnclosuresForItem for the image and video rows of Item_Media,
     * except that video rows are first mapped to a still-image address. That derived address
     * becomes the mediaMap key, so content rewriting matches img tags that use it, not the video
     * address.
     */
    protected boolean parseMediaForItem() {
        String remoteHref;
        String localPath;
        String type;
        boolean parsed;
        long mediaId;

        Cursor cursor = AbstractSync.feedsDB.rawQuery("SELECT _id, href, local_path, type, parsed FROM Item_Media WHERE " +
                "(type='image' OR type='video')" +
                " AND foreign_Item_id=?", Util.stringArray(_id));

        if (Util.cursorMoveToFirst(cursor)) {
            do {
                parsed = cursor.getInt(4) == 1;
                mediaId = cursor.getLong(0);
                remoteHref = cursor.getString(1);
                localPath = cursor.getString(2);
                if (parsed && localPath != null) {
                    // cached local file exists
                    mediaMap.put(remoteHref, localPath);
                }
                else if (!parsed){
                    // The type is read only for unparsed rows, where it decides whether the href
                    // needs converting.
                    type = cursor.getString(3);
                    if ("video".equals(type)) {
                        remoteHref = ImageHelper.INSTANCE.parseVideoImage(remoteHref);
                    }
                    localPath = HTTPHelper.INSTANCE.getImageCachePath(context, remoteHref);

                    FeedsSyncThread.shouldPause();
                    try {
                        if (downloadFile(remoteHref, localPath)) {
                            mediaMap.put(remoteHref, localPath);
                            // Keyed by the Item_Media row id, so writeItemsListToDB marks exactly
                            // that row parsed.
                            parcedItem.mediaMap.put(mediaId, localPath);
                        }
                    } catch (RetryLaterException ex) {
                        Util.cursorClose(cursor);
                        return false;
                    }
                }
            }
            while (cursor.moveToNext());
        }
        Util.cursorClose(cursor);

        return true;
    }

    /**
     * Returns false without touching the network for an empty href or one the ad blocker rejects.
     * It returns true when the target file already exists and is not empty, and throws
     * RetryLaterException when storage is not writable or there is no network. Otherwise it
     * downloads through dlFile.
     */
    private static boolean downloadFile(final String remoteHref, final String localPath)
            throws RetryLaterException {
        if (remoteHref == null || remoteHref.length() == 0
                || AdBlocker.shouldBlockURL(remoteHref)
                || AdBlocker.hostIsBlocked(remoteHref)) {
            return false;
        }

        // An existing but empty file is not taken as cached and is downloaded again.
        final File file = new File(localPath);
        if (file.exists() && file.length() > 0) {
            return true;
        } else if (!JReaderService.isExtStorageWritable || !JReaderService.isNetAvailable) {
            throw new RetryLaterException(
                    "Either network connection is unavailable or cache directory is not writable. Retry later.");
        }

        return dlFile(remoteHref, file);
    }

    private static boolean dlFile(final String remoteHref, final File file)
            throws RetryLaterException {
        // The first attempt carries count 1.
        return dlFile(remoteHref, file, 1);
    }

    /**
     * Streams one URL into the given file and returns true only after the whole body has been
     * written and flushed. Failures fall into three kinds. Errors that make this URL useless for
     * now return false. Errors that may pass later throw RetryLaterException. Unexpected socket,
     * SSL and IO errors are reported silently and also thrown as retry-later. A socket timeout
     * gets one more attempt through recursion.
     */
    private static boolean dlFile(final String remoteHref, final File file, final int retryCount)
            throws RetryLaterException {
        URL url;
        HttpURLConnection urlConnection = null;
        boolean fileDownloaded = false;
        BufferedInputStream in = null;
        // These flags let the finally block close only the streams that were opened, and delete
        // the file only if it was created.
        boolean inOpened = false;
        BufferedOutputStream out = null;
        boolean outOpened = false;

        try {
            url = new URL(remoteHref);
        } catch (MalformedURLException mue) {
            // A malformed address can never download, so it returns false instead of asking for a
            // retry.
            return false;
        }

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HTTP_READ_TIMEOUT);

            urlConnection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error
            // report instead
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any other status returns before the output file is opened, so nothing is
                // written.
                return false;
            }

            in = new BufferedInputStream(urlConnection.getInputStream());
            inOpened = true;
            out = new BufferedOutputStream(new FileOutputStream(file));
            outOpened = true;
            final byte[] byteBuffer = new byte[HTTPHelper.IO_BUFFER_SIZE];
            int size;
            while ((size = in.read(byteBuffer)) != -1) {
                out.write(byteBuffer, 0, size);
            }
            out.flush();
            fileDownloaded = true;

        } catch (final OutOfMemoryError ome) {
            // Running out of memory while copying is treated as temporary.
            throw new RetryLaterException(ome);
        } catch (final IndexOutOfBoundsException ioobe) {
            AcraHelper.INSTANCE.silentReport(ioobe, "URL", remoteHref);
        } catch (final EOFException eofe) {
        } catch (final FileNotFoundException fnfe) {
            // Failing to open the response stream or the output file is treated as temporary.
            throw new RetryLaterException(fnfe);
        } catch (final UnknownHostException uhe) {
            throw new RetryLaterException(uhe);
        } catch (final ProtocolException pe) {
        } catch (final SocketException se) {
            // The message text decides the case. Refused, reset or unroutable connections give up
            // on this URL. Timeouts, unreachable networks and EINVAL retry later without a report.
            // A null or any other message is reported and retried later.
            final String message = se.getMessage();
            if (message != null) {
                if (message.contains("Connection reset by peer")
                        || message.contains("Connection refused")
                        || message.contains("No route to host")) {
                    return false;
                } else if (message.contains("Connection timed out")
                        || message.contains("Network is unreachable")
                        || message.contains("EINVAL")) {
                    throw new RetryLaterException(se);
                }
            }
            AcraHelper.INSTANCE.silentReport(se, "URL", remoteHref);
            throw new RetryLaterException(se);
        } catch (final SocketTimeoutException ste) {
            // run recursively again for try one more time to read
            if (retryCount < MAX_RETRY_COUNT) {
                // Because the nested result is assigned here, a successful second attempt sets
                // fileDownloaded, and this call's finally block keeps the file. Trace: attempt 1
                // times out and 1 < 2 starts attempt 2; if that also times out, 2 < 2 fails and
                // the method returns false.
                fileDownloaded = dlFile(remoteHref, file, retryCount + 1);
            }
        } catch (final SSLHandshakeException shse) {
        } catch (final SSLException ssle) {
            // Both branches throw RetryLaterException; the message only decides whether the error
            // is also reported. A failed handshake, caught just above, returns false instead.
            final String message = ssle.getMessage();
            if (!(message != null && (message.contains("Connection reset by peer")
                    || message.contains("Connection closed by peer")
                    || message.contains("Connection timed out")))) {
                AcraHelper.INSTANCE.silentReport(ssle, "URL", remoteHref);
                throw new RetryLaterException(ssle);
            }
            throw new RetryLaterException(ssle);
        } catch (final IOException ioe) {
            // Bad escapes, missing authentication challenges, a full device and an unknown format
            // give up on the URL. A proxy CONNECT failure or a stream cut short retries later
            // without a report. All other IO errors, including those with no message, are reported
            // and retried later.
            final String message = ioe.getMessage();
            if (message != null) {
                if (message.contains("java.net.URISyntaxException: Invalid % sequence")
                        || message.contains("No authentication challenges found")
                        || message.contains("Received authentication challenge is null")
                        || message.contains("No space left on device")
                        || message.contains("unknown format")) {
                    return false;
                }

                if (message.contains("Unexpected response code for CONNECT:")
                        || message.contains("unexpected end of stream")) {
                    throw new RetryLaterException(ioe);
                }
            }
            AcraHelper.INSTANCE.silentReport(ioe, "URL", remoteHref);
            throw new RetryLaterException(ioe);
        } finally {
            if (inOpened) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (outOpened) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                // a partly written file would count as downloaded on the next sync
                if (!fileDownloaded) {
                    file.delete();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return fileDownloaded;
    }

    private boolean downloadArticle() {
        if (itemHref == null || !syncViewSetting.fullPageCache) {
            return true;// skip if not enabled
        }
        if (!JReaderService.isWifiAvailable && syncViewSetting.fullPageCacheOnWifi) {
            return false;// enabled for Wi-Fi only, but no Wi-Fi connectivity
        }
        // Links that do not start with http count as done, without a fetch.
        if (!itemHref.startsWith("http")) {
            return true;
        }

        try {
            final Document article = Jsoup
                    .connect(itemHref)
                    .timeout(HTTP_READ_TIMEOUT)
                    .userAgent(PrefsHelper.SYNC_CACHE_FULL_PAGE_USER_AGENT)
                    .header("Accept-Encoding", "gzip")
                    .followRedirects(true)
                    .get();
            File articleFile;
            Elements elements;

            // Adds a base element pointing at the fetched address unless the page already has one,
            // so relative links left in the saved file still resolve against the original site.
            if (article.head().getElementsByTag("base").isEmpty()) {
                article.head().prependElement("base").attr("href", article.baseUri());
            }

            elements = article.select("link");
            if (elements != null && !elements.isEmpty()) {
                for (final Element element : elements) {
                    final String rel = element.attr("rel");

                    if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
                        // abs:href makes Jsoup resolve the link against the page's base URI, which
                        // gives an absolute address to download.
                        final String link = element.attr("abs:href");
                        if (link != null && link.length() > 0) {
                            FeedsSyncThread.shouldPause();

                            // Stylesheets and scripts go to the HTML cache, and images to the
                            // image cache.
                            final String localPath = HTTPHelper.INSTANCE.getHTMLCachePath(context, link);
                            try {
                                if (downloadFile(link, localPath)) {
                                    element.attr("href", "file:///" + localPath);

                                    final FeedItemMedia feedItemMedia = new FeedItemMedia(link, "css");
                                    feedItemMedia.localpath = localPath;
                                    feedItemMedia.parsed = true;
                                    parcedItem.mediaList.add(feedItemMedia);
                                } else {
                                    // A stylesheet that could not be fetched loses its href, so
                                    // the saved page no longer refers to the remote copy.
                                    element.removeAttr("href");
                                }
                            } catch (RetryLaterException ex) {
                                Log.w(TAG, "HandledException downloading article css");
                                // A retry-later error abandons the whole page: nothing is written,
                                // and false keeps the item unpublished.
                                return false;
                            }
                        }
                    }
                }
            }

            elements = article.select("script");
            if (elements != null && !elements.isEmpty()) {
                for (final Element element : elements) {
                    final String link = element.attr("abs:src");

                    if (link != null && link.length() > 0) {
                        final String localPath = HTTPHelper.INSTANCE.getHTMLCachePath(context, link);
                        FeedsSyncThread.shouldPause();
                        try {
                            if (downloadFile(link, localPath)) {
                                element.attr("src", "file:///" + localPath);

                                final FeedItemMedia feedItemMedia = new FeedItemMedia(link, "js");
                                feedItemMedia.localpath = localPath;
                                feedItemMedia.parsed = true;
                                parcedItem.mediaList.add(feedItemMedia);

                            } else {
                                element.removeAttr("src");
                            }
                        } catch (RetryLaterException ex) {
                            Log.w(TAG, "HandledException downloading article js");
                            return false;
                        }
                    }
                }
            }

            // Images are fetched only when the setting asks for them.
            if (syncViewSetting.fullPageCacheWithImg) {
                elements = article.select("img");
                if (elements != null && !elements.isEmpty()) {
                    for (final Element element : elements) {
                        // get IMG src
                        if (element.attr("src").length() > 0) {
                            final String link = element.attr("abs:src");

                            final String localMediaPath = HTTPHelper.INSTANCE.getImageCachePath(
                                    context, link);
                            if (localMediaPath == null) {
                                // Having no cache path for an image stops the whole page with
                                // false.
                                return false;
                            }
                            articleFile = new File(localMediaPath);
                            // An image already cached is linked without a download and is not
                            // added to mediaList again.
                            if (articleFile.exists() && articleFile.length() > 0) {
                                element.attr("src", "file:///" + localMediaPath);
                                continue;
                            }

                            FeedsSyncThread.shouldPause();
                            try {
                                if (downloadFile(link, localMediaPath)) {
                                    element.attr("src", "file:///" + localMediaPath);

                                    final FeedItemMedia feedItemMedia = new FeedItemMedia(
                                            link, "image");
                                    feedItemMedia.localpath = localMediaPath;
                                    feedItemMedia.parsed = true;
                                    parcedItem.mediaList.add(feedItemMedia);

                                } else {
                                    element.removeAttr("src");
                                }
                            } catch (RetryLaterException ex) {
                                Log.w(TAG, "HandledException downloading article img");
                                return false;
                            }
                            continue;
                        } else if (!(element.attr("data-original").length() > 0)) {
                            continue;
                        }

                        // get IMG data-original
                        final String link = element.attr("abs:data-original");

                        final String localMediaPath = HTTPHelper.INSTANCE.getImageCachePath(context, link);
                        articleFile = new File(localMediaPath);
                        if (articleFile.exists() && articleFile.length() > 0) {
                            element.attr("data-original", "file:///" + localMediaPath);
                            element.attr("src", "file:///" + localMediaPath);
                            continue;
                        }

                        FeedsSyncThread.shouldPause();
                        try {
                            if (downloadFile(link, localMediaPath)) {
                                element.attr("data-original", "file:///" + localMediaPath);
                                element.attr("src", "file:///" + localMediaPath);

                                final FeedItemMedia feedItemMedia = new FeedItemMedia(
                                        link, "image");
                                feedItemMedia.localpath = localMediaPath;
                                feedItemMedia.parsed = true;
                                parcedItem.mediaList.add(feedItemMedia);

                            } else {
                                element.removeAttr("src");
                                element.removeAttr("data-original");
                            }
                        } catch (RetryLaterException ex) {
                            Log.w(TAG, "HandledException downloading article img");
                            return false;
                        }
                    }
                }
            }

            FeedsSyncThread.shouldPause();

            // The page is written only after all its resources have been processed, so the saved
            // HTML already carries the rewritten links.
            articleFile = new File(HTTPHelper.INSTANCE.getHTMLCachePath(context, itemHref));
            Util.writeStringToFile(articleFile, article.html());

            // The page itself is recorded as an html resource, so writeItemsListToDB stores its
            // path in Item_Media.
            final FeedItemMedia feedItemMedia = new FeedItemMedia(itemHref, "html");
            feedItemMedia.localpath = articleFile.toString();
            feedItemMedia.parsed = true;
            parcedItem.mediaList.add(feedItemMedia);

        } catch (final ClassCastException ccce) {
        } catch (final IndexOutOfBoundsException ioobe) {
        } catch (final IllegalCharsetNameException icne) {
            // ClassCastException and IndexOutOfBoundsException fall through to the final return
            // true. An unknown charset, an unsupported MIME type, an HTTP error status and a
            // malformed URL also return true. An unknown host, socket errors, a cut stream, an
            // interrupted read and other runtime or IO errors return false, and the last two kinds
            // are reported.
            return true;
        } catch (final UnknownHostException uhe) {
            return false;
        } catch (final SocketException se) {
            return false;
        } catch (final UnsupportedMimeTypeException umte) {
            return true;
        } catch (final HttpStatusException hse) {
            return true;
        } catch (final MalformedURLException mue) {
            return true;
        } catch (final EOFException eofe) {
            return false;
        } catch (final InterruptedIOException iioe) {
            return false;
        } catch (final RuntimeException re) {
            AcraHelper.INSTANCE.silentReport(re, "URL", itemHref);
            return false;
        } catch (final IOException ioe) {
            AcraHelper.INSTANCE.silentReport(ioe, "URL", itemHref);
            return false;
        }
        return true;
    }

    /**
     * Holds the results gathered by one parser thread until writeItemsListToDB stores them.
     * enclosureMap and mediaMap are keyed by Enclosure and Item_Media row ids, thumbMap and
     * contentMap by the item id, and mediaList holds page resources to insert or update in
     * Item_Media. As an inner class, each instance also keeps a reference to the parser that
     * created it.
     */
    public class ParsedItem {
        public final transient long _id;
        public final Map<Long, String> enclosureMap = new HashMap<>();
        public final Map<Long, String> mediaMap = new HashMap<>();
        public final Map<Long, String> thumbMap = new HashMap<>();
        public final Map<Long, String> contentMap = new HashMap<>();
        public final List<FeedItemMedia> mediaList = new ArrayList<>();

        public ParsedItem(final long _id) {
            super();
            this._id = _id;
        }
    }
}
