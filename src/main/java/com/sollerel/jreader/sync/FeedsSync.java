/*
 * Runs one full synchronization pass for every configured account against the server's
 * /reader/api/0 endpoints, storing results in the local feeds database through the connection,
 * ContentValues and notification inherited from AbstractSync. For each account in turn, run
 * selects the account and refreshes its subscriptions. It then reconciles starred state and then
 * read state with the server, downloads new unread items on a pool of worker threads, and applies
 * filters. A second pass parses stored items, and cleanUp then removes rows and cached files
 * nothing refers to any more. The volatile continueRunning flag, cleared by tryToStop, is checked
 * between steps, and FeedsSyncThread.shouldPause is called at many checkpoints. Downloader threads
 * share dledItemsList, which writeItems flushes under its lock, while availableFeedIDs maps stream
 * ids to Feed row ids for the current account.
 */
package com.sollerel.jreader.sync;

import android.accounts.AccountsException;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.JReaderService;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AcraHelper;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.api.HTTPHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.exception.HandledException;
import com.sollerel.jreader.exception.HandledIOException;
import com.sollerel.jreader.filter.FilterHelper;
import com.sollerel.jreader.filter.FilterOpenHelper;
import com.sollerel.jreader.filter.FilterWatchNotification;
import com.sollerel.jreader.filter.JReaderFilter;
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.jsonmap.Feed;
import com.sollerel.jreader.jsonmap.FeedItem;
import com.sollerel.jreader.jsonmap.ItemIDsList;
import com.sollerel.jreader.jsonmap.SubscriptionsList;
import com.sollerel.jreader.jsonmap.UnreadCounts;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.syncmanager.SyncViewHelper;
import com.sollerel.jreader.syncmanager.SyncViewSetting;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

/**
 * Used as a Runnable. Each instance has its own download queue, pool and stop flag, but
 * downloadedCount is static and so shared by all instances.
 */
final class FeedsSync extends AbstractSync implements Runnable {

    private static final String EXCEPTION_IN_RUN = "Exception in run";
    private static final String TAG = "FeedsSync";
    /**
     * Written by tryToStop from another thread and read by the sync thread and the downloader
     * workers, hence volatile. Once false, every step that checks it skips its remaining work, and
     * nothing in this class sets it back to true.
     */
    private volatile boolean continueRunning = true;
    /**
     * Holds the feed ids of downloads in flight. With capacity 6, put in syncUnReadItems blocks
     * once six are pending, so feeds are not submitted faster than the six-thread pool can run
     * them; each FeedsSyncDownloader removes its id when it ends.
     */
    private BlockingQueue<String> dlQueue = new ArrayBlockingQueue<String>(6);
    /**
     * Replaced with a fresh pool in syncUnReadItems for every account, because a pool that has
     * been shut down rejects new tasks.
     */
    private ExecutorService dlExecutor = Executors.newFixedThreadPool(6);
    /**
     * Items downloaded but not yet written. Worker threads append to it, and writeItems takes and
     * clears it while holding the list's own lock. It is replaced with a new list at the start of
     * syncUnReadItems and of downloadStarredItemsNew.
     */
    private List<FeedItem> dledItemsList;
    /**
     * Counts items written by writeItems since the reset in syncUnReadItems. It is only changed
     * inside the synchronized block of writeItems and is read for the timing log.
     */
    private static int downloadedCount;

    FeedsSync(Context context) {
        super(context);
    }

    @Override
    public void run() {
        // Priority 3 is below Thread.NORM_PRIORITY (5), so the long sync yields CPU time to the
        // app's normal-priority threads.
        Thread.currentThread().setPriority(3);

        // A sync runs only when the network is up and at least one account exists. When accounts
        // exist but the network is down, the else branch only schedules another attempt with the
        // value 180. With no accounts nothing is done at all.
        if (JReaderService.isNetAvailable && JRAccountHelper.accountsExist) {
            sendBroadcast(JReaderService.BROADCAST_SYNC_START);
            notification.show(R.string.notify_sync_accounts_initializing);
            // The start time is stored with commit, which writes synchronously, before
            // scheduleSync is called. scheduleSync is called again in the finally block once the
            // run ends.
            PrefsHelper.shPrefs.edit().putLong(context.getString(R.string.prefs_sync_last_run_timestamp),  System.currentTimeMillis()).commit();
            JReaderService.scheduleSync(context);
            try {
                // Accounts are set up before the loops read accountsList. The false argument is
                // the normal path; the catch-all below calls it again with true after an
                // unexpected failure.
                JRAccountHelper.INSTANCE.initializeAccounts(context, false);
                long now = System.currentTimeMillis();
                notification.show(R.string.notify_sync_started);

                /* sync items for all accounts */
                for (JRAccount jrAccount : JRAccountHelper.accountsList) {
                    // Every per-account step reads jrAccount, so the account must be set first.
                    // availableFeedIDs is cleared so getFeedID cannot return a Feed row id
                    // recorded for the previous account. Starred items are synced before read
                    // items so that cleanReadItems, which spares only rows with st_starred = 1,
                    // sees the server's stars first. SyncViewHelper is initialised before
                    // syncUnReadItems because that step looks up each feed's sync setting. A null
                    // list from updateSubscriptions makes postFeeds and syncUnReadItems do
                    // nothing.
                    setReaderAccount(jrAccount);
                    availableFeedIDs.clear();
                    SubscriptionsList subscriptionsList = updateSubscriptions(false);
                    postFeeds(subscriptionsList);
                    syncStarredItems();
                    syncReadItems(subscriptionsList);
                    SyncViewHelper.INSTANCE.init(context, true);
                    syncUnReadItems(subscriptionsList);
                    applyFilters();
                }
    
                /* parse items for all accounts */
                for (JRAccount jrAccount : JRAccountHelper.accountsList) {
                    // Parsing runs in a separate loop, only after every account's items have been
                    // downloaded and filtered. Each account is selected again because parseItems
                    // filters its query by jrAccount's email.
                    setReaderAccount(jrAccount);
                    parseItems();
                }
    
                // cleanUp receives the whole account list so it can delete feeds and items whose
                // account_id matches none of the current accounts.
                cleanUp(JRAccountHelper.accountsList);

                JReaderProvider.notifyUpdateAll(context);
                Log.i(TAG, "FULL SYNC: " +  (System.currentTimeMillis() - now));
                notification.show(R.string.notify_sync_completed);

            } catch (HandledException e) {
                // A HandledException is only logged as a warning. No account re-initialisation,
                // crash report or analytics event follows.
                Log.w(TAG, EXCEPTION_IN_RUN, e);
            } catch (Exception e) {
                String mgs = e.getMessage();
                if (mgs != null && (e instanceof AccountsException) && mgs.contains("User permission requested for getting authToken")) {
                    Log.e(TAG, EXCEPTION_IN_RUN, e);
                } else if(e instanceof JsonSyntaxException && mgs != null) {
                    // network error
                    if (mgs.contains("Connection timed out") || mgs.contains("Connection reset by peer")) {
                        Log.e(TAG, EXCEPTION_IN_RUN, e);
                    }
                } else {
                    try {
                        // Forced re-initialisation has its own catch, so an error there cannot
                        // replace the original exception, which is still logged and reported
                        // below.
                        JRAccountHelper.INSTANCE.initializeAccounts(context, true);
                    } catch (Throwable e1) {
                        Log.e(TAG, "Exception in run", e1);
                    }

                    Log.e(TAG, EXCEPTION_IN_RUN, e);
                    AcraHelper.INSTANCE.silentReport(e);
                    AnalyticsHelper.INSTANCE.gaTrackEventAppError("ACTION_ERROR_SYNC", e.getMessage());
                }
            } finally {
                // These steps run whether the pass succeeded, failed or was stopped. A garbage
                // collection is requested, the thread waits one second, the notification is
                // removed, listeners get the end broadcast and the next sync is scheduled.
                System.gc();
                try {
                    // An interrupt during the one-second wait is only logged, and the remaining
                    // end steps still run.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Exception while trying to pause threade for sleep.");
                }
                notification.stop();
                sendBroadcast(JReaderService.BROADCAST_SYNC_END);
                JReaderService.scheduleSync(context);
                
            }
        } else if (JRAccountHelper.accountsExist) {
            // offline: the next sync stays queued all the same
            JReaderService.scheduleSync(context, 180);
        }
    }
    
    /**
     * Only clears the flag. A running HTTP request or database write is not interrupted, and the
     * sync ends at the next point that checks continueRunning. Downloader tasks already submitted
     * still start, but downloadItemsAndWriteToDB checks the flag before fetching.
     */
    protected void tryToStop() {
        continueRunning = false;
    }
    
    /**
     * Fetches the account's subscription list and writes each subscription as a Feed row,
     * recording its row id in availableFeedIDs for the later item writes. It returns null without
     * touching the database when the sync is stopping, the network is down or
     * downloadSubscriptions returns null.
     */
    private SubscriptionsList updateSubscriptions(boolean forceReDownload) throws IOException, HandledIOException {
        SubscriptionsList subscriptionsList = null;

        if (continueRunning && JReaderService.isNetAvailable) {
            long now = System.currentTimeMillis();
            notification.show(R.string.notify_sync_subscriptions, jrAccount.getUserName());
            subscriptionsList = downloadSubscriptions();

            if(subscriptionsList != null) {
                // The subscription write happens in one transaction, which is ended (rolled back)
                // also if writing a row throws.
                FeedsSyncThread.shouldPause();
                // If a row write throws, the exception leaves run's try block, so the remaining
                // steps are skipped for every account, not just this one.
                feedsDB.beginTransaction();
                try {
                    long feed_id;
                    for (SubscriptionsList.Subscription subscription : subscriptionsList.subscriptions) {
                        feed_id = writeSubscriptionToDB(subscription, true);
                        // The map is keyed by the subscription's stream id, the same id items
                        // carry in origin.streamId, which getFeedID looks up.
                        availableFeedIDs.put(subscription.id, feed_id);
                    }
                    feedsDB.setTransactionSuccessful();
                } finally {
                    feedsDB.endTransaction();
                }
                
                // Runs after the transaction commits, so the Feed rows just written are among
                // those compared against the server's list.
                checkSusbcriptions(subscriptionsList);
                PrefsHelper.shPrefs.edit().putLong(context.getString(R.string.prefs_sync_last_sybscriptions_update), System.currentTimeMillis()).commit();
                Log.i(TAG, "UPDATING FEEDS: " +  (System.currentTimeMillis() - now));
            }
        }

        return subscriptionsList;
    }
    
    /**
     * Reconciles read state for the current account. It asks the server for the ids of unread
     * items within the time span of local items, then walks every local item of the account. Items
     * unread locally but missing from the remote unread list are marked read locally. Items read
     * locally but unread remotely are sent to the server as read. Items read on both sides are
     * locked. Locked, read, unstarred items are then deleted by cleanReadItems, which runs even
     * when no server list was received.
     */
    private void syncReadItems(SubscriptionsList subscriptionsList) throws IOException, HandledIOException {
        if (continueRunning && JReaderService.isNetAvailable) {
            FeedsSyncThread.shouldPause();
            long now = System.currentTimeMillis();
            notification.show(R.string.notify_sync_read, jrAccount.getUserName());
            
            HashSet<Long> unreadRemoteItemIDs = new HashSet<Long>();
            boolean remoteListReceived = false;
            LinkedList<Long> itemIDsToMarkReadRemotely = new LinkedList<Long>();
            LinkedList<Integer> rowIDsToMarkReadRemotely = new LinkedList<Integer>();
            LinkedList<Integer> itemIDsToMarkReadLocally = new LinkedList<Integer>();
            
            // An empty map from getMinMaxForFeeds means there is nothing to compare, so no request
            // is made and remoteListReceived stays false.
            HashMap<String, Long> minMaxMap = getMinMaxForFeeds(null, null);

            if (!minMaxMap.isEmpty()) {
                // Stored timestamps are microseconds. Dividing by 1,000,000 truncates to seconds,
                // and each bound is then widened by one second. For example, a minimum of
                // 5,250,000 and a maximum of 9,900,000 give ot = 4 and nt = 10.
                long oldestTimeStamp = minMaxMap.get("timestampUsecMin")/1000000L - 1;
                long newestTimeStamp = minMaxMap.get("timestampUsecMax")/1000000L + 1;
                
                //GET REMOTE UNREAD ITEM IDS
                List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();
                // The request reads the reading list (s) within the ot..nt window and excludes
                // items carrying the account's read state (xt), so only unread ids come back. The
                // answer is capped at 10,000 ids (n).
                httpGetParams.add(new BasicNameValuePair("s", "user/-/state/com.google/reading-list"));
                httpGetParams.add(new BasicNameValuePair("r", "o"));
                httpGetParams.add(new BasicNameValuePair("includeAllDirectStreamIds", "false"));
                httpGetParams.add(new BasicNameValuePair("merge", "true"));
                httpGetParams.add(new BasicNameValuePair("n", String.valueOf(10_000)));
                httpGetParams.add(new BasicNameValuePair("ot", String.valueOf(oldestTimeStamp)));
                httpGetParams.add(new BasicNameValuePair("nt", String.valueOf(newestTimeStamp)));
                httpGetParams.add(new BasicNameValuePair("xt", accountStateRead));
                // A null result or null itemRefs leaves remoteListReceived false, so a failed
                // request changes no read state.
                ItemIDsList remoteUnreadItemsIDsList = getItemIDsList(GReaderHelper.URL_SERVER + "/reader/api/0/stream/items/ids", httpGetParams);
                
                if (remoteUnreadItemsIDsList != null && remoteUnreadItemsIDsList.itemRefs != null) {
                    remoteListReceived = true;
                    for (ItemIDsList.ItemID itemIDs : remoteUnreadItemsIDsList.itemRefs) {
                        // Remote ids are numeric, so the set holds longs; local string ids are
                        // converted with itemIDStringToSignedLong before each lookup.
                        unreadRemoteItemIDs.add(itemIDs.id);
                    }
                }
            }

            // Compared whenever the server's list came: an empty one means all local items are
            // read on the server.
            if (remoteListReceived) {
                //LOOP THROUGH LOCAL ITEM IDS
                Cursor cursor = feedsDB.rawQuery("SELECT Item._id, Item.item_id, Item.st_read" +
                                " FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id)" +
                                " WHERE Feed.account_id=?",
                        Util.stringArray(jrAccount.getEmail()));
                
                // Each local row is decided against the remote set. An unread row whose id is in
                // the set is removed from it. An unread row missing from the set is marked read
                // locally. A read row still in the set is queued for the server. Any other read
                // row is queued for locking.
                if(Util.cursorMoveToFirst(cursor)) {
                    do {
                        FeedsSyncThread.shouldPause();
                        long itemID = GReaderHelper.itemIDStringToSignedLong(cursor.getString(1));
                        int stRead = cursor.getInt(2);
                        // st_read 0 means unread locally. Removing a matched id keeps the set
                        // small for the lookups that follow.
                        if (stRead == 0) {
                            if (unreadRemoteItemIDs.contains(itemID)) {
                                //unread on remote -> do nothing, so remove from set it wont be needed anymore
                                unreadRemoteItemIDs.remove(itemID);
                            } else if (!unreadRemoteItemIDs.contains(itemID)) {
                                //unread on local and read on remote -> mark as read on local
                                itemIDsToMarkReadLocally.add(cursor.getInt(0));
                            }
                        } else {
                            // Both the numeric item id, needed by markItemsReadOnGR, and the row
                            // _id, needed to lock the row afterwards, are kept for this case.
                            if (unreadRemoteItemIDs.contains(itemID)) {
                                //read on local and unread on remote -> mark as read on both
                                itemIDsToMarkReadRemotely.add(itemID);
                                rowIDsToMarkReadRemotely.add(cursor.getInt(0));
                            } else {
                                //read on local and read on remote -> mark as read on local
                                itemIDsToMarkReadLocally.add(cursor.getInt(0));
                            }
                        }
                    } while(cursor.moveToNext());
                }
                Util.cursorClose(cursor);

            }
            
            // PERFORM ACTIONS
            if (!itemIDsToMarkReadRemotely.isEmpty() && JReaderService.isNetAvailable) {
                // The network flag is checked again because it may have dropped during the local
                // scan. Rows are locked only after markItemsReadOnGR returns. If that call throws,
                // the sync ends and the rows stay unlocked, so the next sync finds them and sends
                // them again.
                FeedsSyncThread.shouldPause();
                GReaderHelper.INSTANCE.markItemsReadOnGR(itemIDsToMarkReadRemotely, jrAccount);
                // values is a ContentValues shared by the whole class, so it is cleared before
                // each reuse; otherwise columns from an earlier update would be written again.
                values.clear();
                // Once sent to the server this account's rows are only locked, not changed; locked
                // read rows are what cleanReadItems deletes further down.
                values.put("isReadStateLocked",  true);
                // 50 is passed as the batch argument to batchUpdateMultipleRows. The returned
                // count is only logged.
                int count = DBHelper.INSTANCE.batchUpdateMultipleRows(feedsDB, "Item", "_id", rowIDsToMarkReadRemotely, values, 50);
                Log.v(TAG, "Marked read on remote server: " + count);
            }
            
            if (!itemIDsToMarkReadLocally.isEmpty()) {
                FeedsSyncThread.shouldPause();
                values.clear();
                // Setting st_read and isReadStateLocked together marks the row read and lets
                // cleanReadItems delete it unless it is starred.
                values.put("st_read",  true);
                values.put("isReadStateLocked",  true);
                int count = DBHelper.INSTANCE.batchUpdateMultipleRows(feedsDB, "Item", "_id", itemIDsToMarkReadLocally, values, 50);
                Log.v(TAG, "Marked read locally: " + count);
            }
            
            //clean read items
            cleanReadItems();

            // Observers are notified once, after all read changes and deletions for this account.
            JReaderProvider.notifyUpdateAll(context);
            Log.i(TAG, "SYNCHING READS: " +  (System.currentTimeMillis() - now));
        }
    }

    /**
     * Pushes local star changes to the server first, then fetches the server's starred ids and
     * makes local rows match them. Local stars missing on the server are cleared, remote stars
     * that are unstarred locally are set, and remote stars with no local row are downloaded.
     * Uploading first matters: a star set locally but not yet sent would be missing from the
     * remote list and would be cleared by the next step.
     */
    private void syncStarredItems() throws IOException, HandledIOException {
        if (continueRunning && JReaderService.isNetAvailable) {
            FeedsSyncThread.shouldPause();
            long now = System.currentTimeMillis();
            notification.show(R.string.notify_sync_starred, jrAccount.getUserName());

            // UPLOAD STARRED
            List<Long> stItemLongIdsToUp = new ArrayList<>();
            List<String> stItemStringIdsToUp = new ArrayList<>();
            List<Long> unstItemLongIdsToUp = new ArrayList<>();
            List<String> unstItemStringIdsToUp = new ArrayList<>();
            long itemLongID;
            String itemStringID;

            // Pending local star changes are the rows whose crawlTimeMsec is above the literal
            // bound in this query. Each is sorted by its current st_starred value, keeping the
            // numeric id for the server call and the string id for resetCrawlTimeMsec.
            Cursor cursor = feedsDB.rawQuery("SELECT Item.st_starred, Item.item_id" +
                            " FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id)" +
                            " WHERE Item.crawlTimeMsec > 9999999999999 AND Feed.account_id=?",
                    Util.stringArray(jrAccount.getEmail()));
            if (Util.cursorMoveToFirst(cursor)) {
                do {
                    itemStringID = cursor.getString(1);
                    itemLongID = GReaderHelper.itemIDStringToSignedLong(itemStringID);
                    if (cursor.getInt(0) == 0) {
                        unstItemLongIdsToUp.add(itemLongID);
                        unstItemStringIdsToUp.add(itemStringID);
                    } else {
                        stItemLongIdsToUp.add(itemLongID);
                        stItemStringIdsToUp.add(itemStringID);
                    }
                } while(cursor.moveToNext());
            }
            Util.cursorClose(cursor);

            if (!unstItemLongIdsToUp.isEmpty() && JReaderService.isNetAvailable) {
                // Each direction is sent in its own call, and resetCrawlTimeMsec runs only after
                // that call returns. If the upload throws, the rows are left unchanged, so this
                // query selects them again next time.
                GReaderHelper.INSTANCE.unstarItemsOnGR(unstItemLongIdsToUp, jrAccount);
                resetCrawlTimeMsec(unstItemStringIdsToUp);
                Log.v(TAG, "Marked unstarred on remote server locally unstarred items: " + unstItemLongIdsToUp.size());
            }
            if (!stItemLongIdsToUp.isEmpty() && JReaderService.isNetAvailable) {
                GReaderHelper.INSTANCE.starItemsOnGR(stItemLongIdsToUp, jrAccount);
                resetCrawlTimeMsec(stItemStringIdsToUp);
                Log.v(TAG, "Marked starred on remote server locally starred items: " + stItemLongIdsToUp.size());
            }

            //GET REMOTE STARRED ITEM IDs
            List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();
            // The ids request reads the splice stream of the account's starred state tag, capped
            // at 10,000 ids.
            httpGetParams.add(new BasicNameValuePair("n", String.valueOf(10_000)));
            httpGetParams.add(new BasicNameValuePair("s", "splice/" + accountStateStarred));

            ItemIDsList remStItemIDsList = getItemIDsList(GReaderHelper.URL_SERVER + "/reader/api/0/stream/items/ids", httpGetParams);
            // When the request fails, nothing below runs, so local stars are not cleared for lack
            // of an answer. A list that is received but empty clears every local star of the
            // account.
            if (remStItemIDsList != null && remStItemIDsList.itemRefs != null) {
                //LOOP THROUGH LOCAL ITEM IDS
                Set<String> locItemStringIDsToUnstar = new HashSet<>();
                // Starts from every locally starred item of the account and removes each id the
                // server lists, converted back to the local string form. What is left is starred
                // locally but not on the server.
                cursor = feedsDB.rawQuery("SELECT Item.item_id" +
                                " FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id)" +
                                " WHERE Item.st_starred=1 AND Feed.account_id=?",
                        Util.stringArray(jrAccount.getEmail()));
                if (Util.cursorMoveToFirst(cursor)) {
                    do {
                        locItemStringIDsToUnstar.add(cursor.getString(0));
                    } while(cursor.moveToNext());
                }
                Util.cursorClose(cursor);
                
                for (ItemIDsList.ItemID itemID : remStItemIDsList.itemRefs) {
                    locItemStringIDsToUnstar.remove(GReaderHelper.itemIDSignedLongToString(itemID.id));
                }
                
                //PERFORM ACTIONS
                if (!locItemStringIDsToUnstar.isEmpty()) {
                    values.clear();
                    values.put("st_starred",  false);
                    for (String stringID : locItemStringIDsToUnstar) {
                        // One update per id, matched by item_id and run outside a transaction.
                        feedsDB.update("Item", values, "item_id=?", Util.stringArray(stringID));
                    }
                    Log.v(TAG, "Marked unstarred l0cally: " +  locItemStringIDsToUnstar.size());
                }
                
                
                // Each remote starred id gets its own lookup scoped to this account. A local
                // unstarred row is queued for starring by its row _id, and a missing row queues
                // the numeric id for download.
                List<Long> stItemLongIdsToDl =  new ArrayList<>();
                List<Long> locItemIdsToMarkStarred =  new ArrayList<>();
                boolean isStarred;
                String selection = "SELECT Item._id, Item.st_starred" +
                        " FROM Item INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id)" +
                        " WHERE Item.item_id=? AND Feed.account_id=?";

                for (ItemIDsList.ItemID remStItemID : remStItemIDsList.itemRefs) {
                    itemStringID = GReaderHelper.itemIDSignedLongToString(remStItemID.id);
                    cursor = feedsDB.rawQuery(selection, Util.stringArray(itemStringID, jrAccount.getEmail()));

                    if (Util.cursorMoveToFirst(cursor)) {
                        isStarred = (cursor.getInt(1) == 0) ? false : true;
                        //starred on remote and unstarred on local
                        if (!isStarred) {
                            locItemIdsToMarkStarred.add(cursor.getLong(0));
                        }
                    } else {
                        //starred on remote and not present on local
                        stItemLongIdsToDl.add(remStItemID.id);
                    }
                    Util.cursorClose(cursor);
                }
                
                if (!stItemLongIdsToDl.isEmpty() && JReaderService.isNetAvailable) {
                    // downloadStarredItemsNew replaces dledItemsList and writes each chunk with
                    // forceWrite, so these items go to the database right away instead of waiting
                    // for the 100-item threshold.
                    downloadStarredItemsNew(stItemLongIdsToDl);
                    Log.v(TAG, "Downloaded starred items: " + stItemLongIdsToDl.size());
                }
                
                // The rows are updated one statement each, by the _id found in the lookup above.
                if (!locItemIdsToMarkStarred.isEmpty() && JReaderService.isNetAvailable) {
                    values.clear();
                    values.put("st_starred",  true);
                    for (long _id : locItemIdsToMarkStarred) {
                        feedsDB.update("Item", values, "_id=?", Util.stringArray(_id));    
                    }
                    Log.v(TAG, "Marked local items as starred: " + locItemIdsToMarkStarred.size());
                }
            }

            JReaderProvider.notifyUpdateLabels(context);
            Log.i(TAG, "GETTING STARRED: " +  (System.currentTimeMillis() - now));
        }
    }

    /**
     * Chooses which feeds need new unread items by comparing the server's unread counts with local
     * ones. It then downloads them on up to six worker threads and forces a final write. Nothing
     * runs when the maximum item count is already reached, the sync is stopping, the network is
     * down or there are no subscriptions.
     */
    private void syncUnReadItems(SubscriptionsList subscriptionsList) throws IOException, HandledIOException {
        if (!isMaxItemsLimitReached() && continueRunning && JReaderService.isNetAvailable && subscriptionsList != null && subscriptionsList.subscriptions != null) {
            FeedsSyncThread.shouldPause();
            long now = System.currentTimeMillis();
            notification.show(R.string.notify_sync_unread, jrAccount.getUserName());
            // The local map is looked up with the same stream ids the server returns for each
            // unread entry.
            UnreadCounts remUnreads = getRemoteUnreadCount();
            UnreadCounts.Unread locUnread;
            int countToDL = 0;
            List<FeedDLInfo> feedDLInfos = new ArrayList<>();

            if (remUnreads != null && !remUnreads.unreadcounts.isEmpty()) {
                HashMap<String, UnreadCounts.Unread> locUnreadsMap = getLocalUnreadCount();
                // The label lets the inner continue go to the next remote entry; here it acts the
                // same as a plain continue.
                sync_data:
                for (UnreadCounts.Unread remUnread : remUnreads.unreadcounts) {

                    /* Check if feed is blacklisted */
                    SyncViewSetting syncSetting = SyncViewHelper.INSTANCE.getEffectiveFeedSetting(remUnread.id);
                    // Entries whose id does not start with feed/ are skipped, so only feed streams
                    // are downloaded. Feeds whose effective sync setting is DISABLED are skipped
                    // too.
                    if (syncSetting.syncSetting != SyncViewSetting.SyncSetting.DISABLED
                            && remUnread.id.startsWith("feed/")) {
    
                        /* If local count has no entry for the remote feed */
                        if (!locUnreadsMap.containsKey(remUnread.id)) {
                            // A feed with no local entry gets a timestamp of 0, which makes the
                            // downloader leave out ot and fetch from the start of the stream. Its
                            // countToDL equals the remote count, so a remote count of 8 queues 8.
                            // Feeds with no remote unread items are skipped.
                            if (remUnread.count > 0) {
                                FeedDLInfo feedDLInfo = new FeedDLInfo(0, remUnread.id, remUnread.count, 0);
                                feedDLInfos.add(feedDLInfo);
                                countToDL += feedDLInfo.countToDL;
                            }
                            continue sync_data;
                        }
    
                        locUnread = locUnreadsMap.get(remUnread.id);
                        /* If local and remote counts dont match */
                        if (remUnread.count != locUnread.count) {
                            // A download is queued only when the counts differ and the newest
                            // timestamps also differ; it starts from the local newest item,
                            // converted to seconds. For example, remote 12 unread, local 9 and a
                            // local newest of 7,400,000 give ot = 7 and countToDL = 3. Equal
                            // newest timestamps with unequal counts queue nothing.
                            if (remUnread.newestItemTimestampUsec != locUnread.newestItemTimestampUsec) {
                                FeedDLInfo feedDLInfo = new FeedDLInfo(locUnread.newestItemTimestampUsec / 1000000L,
                                        remUnread.id, remUnread.count, locUnread.count);
                                feedDLInfos.add(feedDLInfo);
                                countToDL += feedDLInfo.countToDL;
                            }
                        }
                    }
                }
            }

            // A fresh buffer and counter are set up for this account; the buffer must exist before
            // any worker calls addAll on it.
            dledItemsList = Collections.synchronizedList(new ArrayList<FeedItem>());
            downloadedCount = 0;
            /* the previous pool may already be shut down by an earlier account */
            dlExecutor = Executors.newFixedThreadPool(6);
            boolean isLastFeed;
            // Feeds are submitted in order, each put into dlQueue first, so a seventh submission
            // waits until a running download ends. A failing check only stops new submissions; the
            // last index still shuts the pool down, waits for every task and forces a write of
            // what remains buffered.
            for (int i = 0; i < feedDLInfos.size(); i++) {
                isLastFeed = (i == (feedDLInfos.size() -1)) ? true : false;
                FeedDLInfo feedDLInfo = feedDLInfos.get(i);
                try {
                    if (continueRunning && JReaderService.isNetAvailable && !isMaxItemsLimitReached()) {
                        dlQueue.put(feedDLInfo.feedID);
                        dlExecutor.submit(new FeedsSyncDownloader(feedDLInfo));
                    }
                    if (isLastFeed) {
                        dlExecutor.shutdown();
                        // Waiting with Long.MAX_VALUE nanoseconds lets every submitted download
                        // finish. writeItems(true) then flushes anything left below the 100-item
                        // threshold.
                        dlExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                        writeItems(true);
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting on the queue or the pool is logged, and the loop
                    // moves to the next feed. On the last feed the break is skipped and the loop
                    // simply ends.
                    Log.e(TAG, "InterruptedException while executing item parser");
                }
            }

            // countToDL is the sum of the expected downloads, so the log shows expected against
            // written, for example [30/27].
            Log.i(TAG, "GETTING UNREAD ["+ countToDL +"/" + downloadedCount + "]: " +  (System.currentTimeMillis() - now));
        }
    }

    /**
     * Describes one feed to download. newestItemTimestampUsec holds whatever the caller passes,
     * which syncUnReadItems gives as seconds or 0. FeedsSyncDownloader sends it unchanged as ot
     * when it is not 0.
     */
    public static class FeedDLInfo {
        public final long newestItemTimestampUsec;
        public final transient String feedID;
        public final int remoteCount;
        public final int localCount;
        public final int countToDL;

        public FeedDLInfo(long newestItemTimestamp, String feedID, int remoteCount, int localCount) {
            this.newestItemTimestampUsec = newestItemTimestamp;
            this.feedID = feedID;
            this.remoteCount = remoteCount;
            this.localCount = localCount;
            // countToDL is only used for the log. It is negative when the local count is higher;
            // for example, remote 4 and local 6 give -2.
            this.countToDL = remoteCount - localCount;
        }

    }

    /**
     * Downloads one feed's unread items. As an inner class it uses the outer instance's account
     * state, dlQueue and writing methods directly.
     */
    public class FeedsSyncDownloader implements Runnable {

        private FeedDLInfo feedDLInfo;

        public FeedsSyncDownloader(FeedDLInfo feedDLInfo) {
            this.feedDLInfo = feedDLInfo;
        }

        @Override
        public void run() {
            try {
                String httpGetURL;
                httpGetURL = GReaderHelper.URL_SERVER + "/reader/api/0/stream/contents";
                // The feed id is percent-encoded because stream ids such as feed/... contain
                // slashes and other characters that would break the path. Without an id, the
                // general stream contents URL is used.
                if (feedDLInfo.feedID != null) {
                    httpGetURL = GReaderHelper.URL_SERVER + "/reader/api/0/stream/contents/" + URLEncoder.encode(feedDLInfo.feedID, "UTF-8");
                }

                List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();
                httpGetParams.add(new BasicNameValuePair("r", "o"));
                httpGetParams.add(new BasicNameValuePair("xt", accountStateRead));
                // Pages hold up to 100 items. Further pages come through the continuation handling
                // in downloadItemsAndWriteToDB.
                httpGetParams.add(new BasicNameValuePair("n", String.valueOf(100)));
                if (feedDLInfo.newestItemTimestampUsec != 0) {
                    httpGetParams.add(new BasicNameValuePair("ot", String.valueOf(feedDLInfo.newestItemTimestampUsec)));
                }

                downloadItemsAndWriteToDB(httpGetURL, httpGetParams, false);
            } catch (OutOfMemoryError e) {
                AcraHelper.INSTANCE.silentReport(e);
            } catch (HandledIOException e) {
                Log.w(TAG, "HandledIOException", e);
            } catch (IOException e) {
                AcraHelper.INSTANCE.silentReport(e);
            } finally {
                // Removing the id in finally frees a slot in dlQueue whatever happened. Without
                // it, each failed download would keep its slot, and after six such failures put in
                // syncUnReadItems would block forever.
                dlQueue.remove(feedDLInfo.feedID);
            }
        }
    }
    
    /**
     * Downloads one page, parses each item's content, buffers the items for writeItems and follows
     * the continuation token by recursion, so one call fetches the whole stream page by page. The
     * result adds up what writeItems reports for each page. That is 0 for pages that only filled
     * the buffer, and it can include items buffered by other threads.
     */
    private int downloadItemsAndWriteToDB(String httpGetURL, List<NameValuePair> httpGetParams, boolean forceWrite) throws IOException, HandledIOException {
        int count = 0;
        FeedsSyncThread.shouldPause();
        if (continueRunning && JReaderService.isNetAvailable) {
            Feed feed = downloadItems(httpGetURL, httpGetParams);
            // A download that yields no body parses to null and gives no items.
            if (feed != null && continueRunning && !isMaxItemsLimitReached()) {
                // Content is parsed before the items are buffered. A stop request skips parsing,
                // but the items are still buffered; writeItems does not take them while stopping.
                for (FeedItem feedItem : feed.items) {
                    FeedsSyncThread.shouldPause();
                    if (continueRunning) {
                        parseItemContent(feedItem);
                    }
                }
                dledItemsList.addAll(feed.items);
                count = writeItems(forceWrite);
                // Dropping the page's item list and links once they are written frees memory
                // before the next page is fetched.
                feed.items = null;
                feed.alternate = null;
                feed.self = null;
                
                FeedsSyncThread.shouldPause();
                if (feed.continuation != null && !isMaxItemsLimitReached()) {

                    // The list passed in is changed in place. Any earlier c parameter is removed
                    // before the new token is added, so each request carries only the newest
                    // continuation.
                    for (Iterator<NameValuePair> iterator = httpGetParams.iterator(); iterator.hasNext();) {
                        BasicNameValuePair nameValuePair = (BasicNameValuePair) iterator.next();
                        if (nameValuePair.getName().equals("c")) {
                            iterator.remove();
                        }
                    }

                    httpGetParams.add(new BasicNameValuePair("c", feed.continuation));
                    // Each further page adds one level of recursion and adds its written count to
                    // the total.
                    count +=downloadItemsAndWriteToDB(httpGetURL, httpGetParams, forceWrite);
                }
            }
        }
        return count;
    }
    
    /**
     * Takes the whole buffer when it holds at least 100 items or forceWrite is set, and writes it
     * in transactions of 21 items. Everything runs while holding the monitor of the synchronized
     * list, which is the list itself. Worker threads calling addAll therefore wait until the write
     * ends, and two flushes never run at once.
     */
    private int writeItems(boolean forceWrite) throws IOException  {
        int count = 0;
        long feed_idLong = -1;
        int counter;
        
        synchronized (dledItemsList) {
            List<FeedItem> itemsToWrite = new ArrayList<>();
            // The buffer is left untouched while stopping, so a final forced write after tryToStop
            // writes nothing.
            if ((dledItemsList.size() >= 100 || forceWrite) && continueRunning && !dledItemsList.isEmpty()) {
                itemsToWrite.addAll(dledItemsList);
                dledItemsList.clear();
            }
            
            if (!itemsToWrite.isEmpty()){
                FeedsSyncThread.shouldPause();
                long now = System.currentTimeMillis();
                
                try {
                    // Durability is set to OFF for the bulk write and back to NORMAL afterwards. A
                    // failure to change it is only logged, and the write goes ahead.
                    feedsDB.execSQL("PRAGMA synchronous = OFF;");
                } catch (SQLiteException e) {
                    Log.i(TAG, e.getMessage());
                }
                
                feedsDB.beginTransaction();
                long _id;
                counter = 1;
                for (FeedItem feedItem : itemsToWrite) {
                    // getFeedID creates a Feed row for an unknown stream id, so items are written
                    // even for feeds not in the subscription list. An id not above 0 skips the
                    // item without counting it.
                    feed_idLong = getFeedID(feedItem);
                    if (feed_idLong > 0) {
                        _id = writeItemToDB(feedItem, true, feed_idLong);
                        writeItemContentToDB(feedItem, false, _id);
                        writeItemEnclosuresToDB(feedItem, false, _id);
                        writeItemMediaToDB(feedItem, false, _id);
                        downloadedCount++;

                        // counter starts at 1, and after a commit it is reset to 0 and then
                        // incremented. The first commit therefore follows the 21st written item,
                        // and each later one follows another 21, with a pause checkpoint between
                        // transactions.
                        if (counter > 20 && feedsDB.inTransaction()) {
                            feedsDB.setTransactionSuccessful();
                            feedsDB.endTransaction();
                            FeedsSyncThread.shouldPause();
                            feedsDB.beginTransaction();
                            counter = 0;
                        }
                        counter++;
                    }
                }
                // Commits the last partial batch, or the only one when fewer than 21 items were
                // written.
                if (feedsDB.inTransaction()) {
                    feedsDB.setTransactionSuccessful();
                    feedsDB.endTransaction();
                }
                
                try {
                    feedsDB.execSQL("PRAGMA synchronous = NORMAL;");
                } catch (SQLiteException e) {
                    Log.i(TAG, e.getMessage());
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                JReaderProvider.notifyUpdateLabels(context);
                JReaderProvider.notifyUpdateFeeds(context);
                // The result is the number of items taken from the buffer, including any skipped
                // for lacking a feed id. downloadedCount counts only the items actually written.
                count = itemsToWrite.size();
                Log.v(TAG, "WRITE: " +  (System.currentTimeMillis() - now));
            }
        }
        
        return count;
    }

    /**
     * Runs the user's filters over items not yet filtered, then marks every such item as filtered
     * so later syncs do not apply the filters to them again. The unfiltered count covers the whole
     * Item table, not just the current account. With no filters it returns early and the items
     * keep filtered = 0, so they are counted again next time.
     */
    private void applyFilters() {
        long now = System.currentTimeMillis();
        
        if (continueRunning) {
            FeedsSyncThread.shouldPause();
            
            
            int unfilteredCount = 0;
            Cursor cursor = feedsDB.rawQuery("SELECT COUNT(Item._id) AS unfilteredCount " +
            		"FROM Item " +
            		"WHERE Item.filtered = 0", null);
            if (Util.cursorMoveToFirst(cursor)) {
                unfilteredCount = cursor.getInt(0);
            }
            Util.cursorClose(cursor);
            
            if (unfilteredCount > 0) {
                ArrayList<JReaderFilter> filtersList = FilterHelper.INSTANCE.getFilters(context);
                
                if (filtersList.isEmpty()) {
                    return;
                }
                
                notification.show(R.string.notify_sync_filters, jrAccount.getUserName());
                int counter = 0;
                int count;
                boolean watchNotify = false;
                JReaderFilter filter;
                SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(context);
                
                // applyFilter changes both databases, so both are in transactions that are
                // committed together every 50 filters. i % 50 == 0 also holds at i = 0, so the
                // first commit comes right after the first filter, then after filters 50, 100 and
                // so on.
                feedsDB.beginTransaction();
                filtersDB.beginTransaction();
                
                for (int i = 0; i < filtersList.size() && continueRunning; i++) {
                    filter = filtersList.get(i);
                    // The count returned is added to the total shown in the notification. A match
                    // by a mark-watched-notify filter means a watch notification will be raised at
                    // the end.
                    count = FilterHelper.INSTANCE.applyFilter(filtersDB, feedsDB, filter, false);
                    
                    if (count > 0) {
                        counter = counter + count;
                        if (filter.action == FilterOpenHelper.FILT_ACTION_MARK_WATCHED_NOTIFY) {
                            watchNotify = true;
                        }
                        notification.show(R.string.notify_sync_filters, String.valueOf(counter), jrAccount.getUserName());
                    }
                    
                    if (i % 50 == 0) {
                        feedsDB.setTransactionSuccessful();
                        feedsDB.endTransaction();
                        filtersDB.setTransactionSuccessful();
                        filtersDB.endTransaction();
                        FeedsSyncThread.shouldPause();
                        feedsDB.beginTransaction();
                        filtersDB.beginTransaction();
                    }
                }
                
                if (feedsDB.inTransaction()) {
                    feedsDB.setTransactionSuccessful();
                    feedsDB.endTransaction();
                }
                if (filtersDB.inTransaction()) {
                    filtersDB.setTransactionSuccessful();
                    filtersDB.endTransaction();
                }
                
                FeedsSyncThread.shouldPause();
                // The mark is skipped when stopping, since the remaining filters may not have run
                // over these items.
                if (continueRunning) {
                    values.clear();
                    values.put("filtered", 1);
                    feedsDB.update("Item", values, "_id > 0 AND filtered=0", null);
                }
                JReaderProvider.notifyUpdateLabels(context);
                JReaderProvider.notifyUpdateFeeds(context);
                if(watchNotify) {
                    new FilterWatchNotification(context);

                }
                Log.v(TAG, "Filters applied to "+ counter +" items");
            }
            Log.i(TAG, "APPLYING FILTERS: " +  (System.currentTimeMillis() - now));
        }
       
    }
    
    /**
     * Deletes every item that is read, locked and not starred, across all accounts, one row at a
     * time inside a single transaction. A stop request ends the loop early, but the transaction is
     * still committed, so rows deleted so far stay deleted.
     */
    private void cleanReadItems() {
        notification.show(R.string.notify_sync_clean_up);
        ArrayList<Long> idsList = new ArrayList<>();
        Cursor cursor = feedsDB.rawQuery("SELECT _id FROM Item" +
                " WHERE st_read = 1" +
                " AND isReadStateLocked = 1" +
                " AND NOT st_starred = 1", null);
        if (Util.cursorMoveToFirst(cursor)) {
            do {
                idsList.add(cursor.getLong(0));
            } while(cursor.moveToNext());
        }
        Util.cursorClose(cursor);

        if (!idsList.isEmpty()) {
            int count = idsList.size() - 1;
            feedsDB.beginTransaction();
            for (int i = 0; i <= count && continueRunning; i++) {
                FeedsSyncThread.shouldPause();
                feedsDB.delete("Item", "_id=?", Util.stringArray(idsList.get(i)));
                // Progress is shown every 100th row and on the last one. For 250 ids, count is 249
                // and the notification appears at i = 100, 200 and 249 as 250:101, 250:201 and
                // 250:250.
                if (i == count || (i % 100 == 0 && i != 0)) {
                    notification.show(R.string.notify_sync_clean_up, idsList.size() + ":" + (i+1));
                }
            }
            feedsDB.setTransactionSuccessful();
            feedsDB.endTransaction();

            JReaderProvider.notifyUpdateLabels(context);
            JReaderProvider.notifyUpdateFeeds(context);
            Log.i(TAG, "Deleted read items: " + idsList.size());
        }
    }
    
    /**
     * Removes items of feeds whose sync is disabled, items and feeds of accounts no longer
     * present, and cached media and HTML files that no row refers to. Deletions are batched by
     * chaining up to 100 id tests with OR in one where clause.
     */
    private void cleanUp(List<JRAccount> jrAccountList) {
        if (continueRunning) {
            notification.show(R.string.notify_sync_clean_up);
            long now = System.currentTimeMillis();
            String selIDs;
            String selItems;
            String selFeeds;
            Cursor cursor;
            
            // item with excluded feed ids
            selIDs = SyncViewHelper.INSTANCE.getEffectiveFeedSettingsBySync(SyncViewSetting.SyncSetting.DISABLED);
            // The string from getEffectiveFeedSettingsBySync is placed directly inside IN (...).
            // Null means no feed is disabled, and this part is skipped.
            if (selIDs != null) {
                selItems = "SELECT _id " +
                        "FROM Item " +
                        "WHERE foreign_feed_id IN (" + selIDs + ")";

                cursor = feedsDB.rawQuery(selItems, null);
                // counter starts at 1, triggers a delete at 100, then goes to 0 and is incremented
                // to 1, so every full batch holds 100 ids; isLast flushes the final partial batch.
                // Deleting the last three characters removes the trailing OR and its space,
                // leaving for example Item._id=5 OR Item._id=9 with one trailing space.
                int counter = 1;
                if (Util.cursorMoveToFirst(cursor)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    do {
                        stringBuilder.append("Item._id=" + cursor.getLong(0) + " OR ");
                        if (cursor.isLast() || counter >= 100) {
                            stringBuilder.delete(stringBuilder.length() - 3, stringBuilder.length());
                            FeedsSyncThread.shouldPause();
                            feedsDB.delete("Item", stringBuilder.toString(), null);
                            stringBuilder.setLength(0);
                            counter = 0;                            
                            JReaderProvider.notifyUpdateItems(context);
                        }
                        counter++;
                    } while(cursor.moveToNext() && continueRunning);
                }
                Util.cursorClose(cursor);
            }
            
            // items and feeds from removed accounts
            StringBuilder args = new StringBuilder();
            // One ? placeholder is added per account and the last separator is trimmed, so two
            // accounts give ?, ? with their emails as the bound arguments.
            List<String> accountEmails = new ArrayList<>();
            for (JRAccount jrAccount : jrAccountList) {
                args.append("?, ");
                accountEmails.add(jrAccount.getEmail());
            }
            // With no account left the list stays empty and every feed and item goes.
            if (args.length() > 0) {
                args.delete(args.length() - 2, args.length());
            }
            String[] accountArgs = accountEmails.toArray(new String[0]);
            // Items are deleted before their feeds because the item query finds them by joining to
            // Feed; once the feeds are gone, the join would match nothing.
            selItems = "SELECT Item._id " +
                    "FROM Item " +
                    "INNER JOIN Feed " +
                    "ON (Item.foreign_feed_id = Feed._id)" +
                    " WHERE NOT Feed.account_id IN (" + args + ")";
            selFeeds = "SELECT Feed._id " +
                    "FROM Feed " +
                    "WHERE NOT Feed.account_id IN (" + args + ")";
            
            cursor = feedsDB.rawQuery(selItems, accountArgs);
            int counter = 1;
            if (Util.cursorMoveToFirst(cursor)) {
                StringBuilder stringBuilder = new StringBuilder();
                do {
                    stringBuilder.append("Item._id=" + cursor.getLong(0) + " OR ");
                    if (cursor.isLast() || counter >= 100) {
                        stringBuilder.delete(stringBuilder.length() - 3, stringBuilder.length());
                        FeedsSyncThread.shouldPause();
                        feedsDB.delete("Item", stringBuilder.toString(), null);
                        stringBuilder.setLength(0);
                        counter = 0;                            
                        JReaderProvider.notifyUpdateItems(context);
                    }
                    counter++;
                } while(cursor.moveToNext() && continueRunning);
            }
            Util.cursorClose(cursor);
            
            cursor = feedsDB.rawQuery(selFeeds, accountArgs);
            counter = 1;
            if (Util.cursorMoveToFirst(cursor)) {
                StringBuilder stringBuilder = new StringBuilder();
                do {
                    stringBuilder.append("Feed._id=" + cursor.getLong(0) + " OR ");
                    if (cursor.isLast() || counter >= 100) {
                        stringBuilder.delete(stringBuilder.length() - 3, stringBuilder.length());
                        FeedsSyncThread.shouldPause();
                        feedsDB.delete("Feed", stringBuilder.toString(), null);
                        stringBuilder.setLength(0);
                        counter = 0;
                        JReaderProvider.notifyUpdateFeeds(context);
                    }
                    counter++;
                } while(cursor.moveToNext() && continueRunning);
            }
            Util.cursorClose(cursor);
            
            // File cleanup needs writable external storage and an external cache directory. Every
            // file in the images and html cache folders is collected, each path still referenced
            // by a media or enclosure row is taken out of the set, and the files left are deleted.
            if (JReaderService.isExtStorageWritable && context.getExternalCacheDir() != null) {
                FeedsSyncThread.shouldPause();
                HashSet<String> fileSet = new HashSet<String>();
                Util.listFilesNonRecursive(fileSet, context.getExternalCacheDir().toString() + File.separator + "images");
                Util.listFilesNonRecursive(fileSet, context.getExternalCacheDir().toString() + File.separator + "html");
                
                cursor = feedsDB.rawQuery("SELECT local_path " +
                        "FROM Item_Media " +
                        "WHERE local_path IS NOT NULL", null);
                if (Util.cursorMoveToFirst(cursor)) {
                    do {
                        FeedsSyncThread.shouldPause();
                        fileSet.remove(cursor.getString(0));
                    } while(cursor.moveToNext());
                }
                Util.cursorClose(cursor);
                
                // For rows without a local_path, the cache file name is derived from href: image
                // and video types use getImageCachePath, and other Item_Media types use
                // getHTMLCachePath.
                cursor = feedsDB.rawQuery("SELECT href " +
                        "FROM Item_Media " +
                        "WHERE local_path IS NULL AND (" +
                        "type LIKE 'image%' OR" +
                        " type LIKE 'video%')", null);
                if (Util.cursorMoveToFirst(cursor)) {
                    do {
                        FeedsSyncThread.shouldPause();
                        fileSet.remove(HTTPHelper.INSTANCE.getImageCachePath(context, cursor.getString(0)));
                    } while(cursor.moveToNext());
                }
                Util.cursorClose(cursor);
                
                
                cursor = feedsDB.rawQuery("SELECT href " +
                        "FROM Item_Media " +
                        "WHERE local_path IS NULL AND" +
                        " type NOT LIKE 'image%' AND" +
                        " type NOT LIKE 'video%'", null);
                if (Util.cursorMoveToFirst(cursor)) {
                    do {
                        FeedsSyncThread.shouldPause();
                        fileSet.remove(HTTPHelper.INSTANCE.getHTMLCachePath(context, cursor.getString(0)));
                    } while(cursor.moveToNext());
                }
                Util.cursorClose(cursor);
                
                cursor = feedsDB.rawQuery("SELECT local_path " +
                        "FROM Enclosure " +
                        "WHERE local_path IS NOT NULL", null);
                if (Util.cursorMoveToFirst(cursor)) {
                    do {
                        FeedsSyncThread.shouldPause();
                        fileSet.remove(cursor.getString(0));
                    } while(cursor.moveToNext());
                }
                Util.cursorClose(cursor);
                
                // Only image and video enclosures without a local path are checked here, through
                // getImageCachePath.
                cursor = feedsDB.rawQuery("SELECT href " +
                        "FROM Enclosure " +
                        "WHERE local_path IS NULL AND (" +
                        "type LIKE 'image%' OR" +
                        " type LIKE 'video%')", null);
                if (Util.cursorMoveToFirst(cursor)) {
                    do {
                        FeedsSyncThread.shouldPause();
                        fileSet.remove(HTTPHelper.INSTANCE.getImageCachePath(context, cursor.getString(0)));
                    } while(cursor.moveToNext());
                }
                Util.cursorClose(cursor);
                
                File file;
                counter = 0;
                // A stop request returns at once and skips the timing log. The notification shows
                // the total and the progress, for example 40:3.
                for (String path : fileSet) {
                    if (continueRunning) {
                        FeedsSyncThread.shouldPause();
                        file = new File(path);
                        file.delete();
                        counter++;
                        notification.show(R.string.notify_sync_clean_up, fileSet.size() + ":" + counter);
                    } else {
                        return;
                    }
                }
            }
            
            Log.i(TAG, "CLEANUP: " +  (System.currentTimeMillis() - now));
        }

    }
    
    /**
     * Brings the current account's local feeds and labels in line with the server's subscription
     * list, then recounts category totals from their feeds.
     */
    private void checkSusbcriptions(SubscriptionsList subscriptionsList) throws IOException {
        FeedsSyncThread.shouldPause();
        HashSet<String> localFeedsSet = new HashSet<String>();
        String selItems;
        Cursor cursor;

        String selFeeds = "SELECT Feed.feed_id" +
                " FROM Feed" +
                " WHERE Feed.account_id=?";
        cursor = feedsDB.rawQuery(selFeeds, Util.stringArray(jrAccount.getEmail()));

        if(Util.cursorMoveToFirst(cursor)) {
            do {
                localFeedsSet.add(cursor.getString(0));
            } while(cursor.moveToNext());
        }
        Util.cursorClose(cursor);

        /* remove all alive feeds from the set */
        for (SubscriptionsList.Subscription subscription : subscriptionsList.subscriptions) {
            // Removing every subscribed id leaves only the feeds of this account that the server
            // no longer lists.
            localFeedsSet.remove(subscription.id);
        }
        
        if (!localFeedsSet.isEmpty()) {
            for (Iterator<String> iterator = localFeedsSet.iterator(); iterator.hasNext();) {
                FeedsSyncThread.shouldPause();
                String deletedFeedID = iterator.next();
                // For each of these feeds, unread and unstarred items are deleted in a per-feed
                // transaction, while read or starred items remain. A feed that had any item rows
                // is taken out of the set, so its Feed row survives this pass.
                selItems = "SELECT Item._id, Item.st_read, Item.st_starred" +
                        " FROM Item INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id)" +
                        " WHERE Feed.feed_id=?";
                cursor = feedsDB.rawQuery(selItems, Util.stringArray(deletedFeedID));
                feedsDB.beginTransaction();
                if (Util.cursorMoveToFirst(cursor)) {
                    do {
                        if (cursor.getInt(1) == 0 && cursor.getInt(2) == 0) {
                            feedsDB.delete("Item", "_id=?", Util.stringArray(cursor.getString(0)));
                        }
                    } while(cursor.moveToNext());
                    iterator.remove();
                }
                feedsDB.setTransactionSuccessful();
                feedsDB.endTransaction();
                Util.cursorClose(cursor);
            }
            
            /* left-over feeds - dead or unsynced */
            for (String deletedFeedID : localFeedsSet) {
                // Feeds still in the set had no item rows in the query above. Their unstarred
                // items are deleted, and then the Feed row for this account.
                FeedsSyncThread.shouldPause();
                cursor = feedsDB.query("Feed", Util.stringArray("_id"), "feed_id=? AND account_id=?",
                        Util.stringArray(deletedFeedID, jrAccount.getEmail()), null, null, null);
                if (Util.cursorMoveToFirst(cursor)) {
                    feedsDB.delete("Item", "foreign_feed_id=? AND Item.st_starred=0", Util.stringArray(cursor.getString(0)));
                }
                Util.cursorClose(cursor);

                feedsDB.delete("Feed", "feed_id=? AND account_id=?",
                        Util.stringArray(deletedFeedID, jrAccount.getEmail()));
            }
        }
        
        
        /* check and remove dead labels */
        FeedsSyncThread.shouldPause();
        // For every subscription, joins that link the feed to a category the server no longer
        // lists for it are deleted.
        selItems =  "SELECT Category.category_id, Feed_Category_JOIN._id " +
                "FROM Feed_Category_JOIN " +
                "INNER JOIN Feed " +
                "ON (Feed_Category_JOIN.Feed_id = Feed._id) " +
                "INNER JOIN Category " +
                "ON (Feed_Category_JOIN.Category_id = Category._id) " +
                "WHERE Feed.feed_id=? AND Feed.account_id=?";
        HashSet<String> allRemoteCategories = new HashSet<String>();
        // The account's unlabeled category is added first so the deletion pass below never removes
        // it.
        allRemoteCategories.add(DBHelper.INSTANCE.getUserUnlabeledCategoryID(jrAccount));

        HashSet<String> remoteCategories = new HashSet<String>();
        for (SubscriptionsList.Subscription subscription : subscriptionsList.subscriptions) {
            remoteCategories.clear();
            for (Category category : subscription.categories) {
                allRemoteCategories.add(category.id);
                remoteCategories.add(category.id);            
            }

            cursor = feedsDB.rawQuery(selItems, Util.stringArray(subscription.id, jrAccount.getEmail()));
            if (Util.cursorMoveToFirst(cursor)) {
                do {
                    if (!remoteCategories.contains(cursor.getString(0))) {
                        try {
                            feedsDB.delete("Feed_Category_JOIN", "_id=?", Util.stringArray(cursor.getString(1)));
                        } catch (SQLiteConstraintException e) {
                            feedsDB.delete("Feed", "_id=?", Util.stringArray(subscription.id));
                            feedsDB.delete("Feed_Category_JOIN", "_id=?", Util.stringArray(cursor.getString(1)));
                            AcraHelper.INSTANCE.silentReport(e);
                        }
                    }
                } while(cursor.moveToNext());
            }
            Util.cursorClose(cursor);
        }
        
        FeedsSyncThread.shouldPause();
        selItems = "SELECT Category._id, Category.category_id " +
                "FROM Category " +
                "WHERE Category.account_id=?";
        cursor = feedsDB.rawQuery(selItems, Util.stringArray(jrAccount.getEmail()));
        if (Util.cursorMoveToFirst(cursor)) {
            do {
                // Categories of this account that no subscription names are deleted. A constraint
                // failure is logged, and the category is left in place.
                if (!allRemoteCategories.contains(cursor.getString(1))) {
                    try {
                        feedsDB.delete("Category", "_id=?", Util.stringArray(cursor.getString(0)));
                    } catch (SQLiteConstraintException e) {
                        Log.w(TAG, "SQLiteConstraintException: " + e.getMessage());
                    }
                }
            } while(cursor.moveToNext());
        }
        Util.cursorClose(cursor);
        
        FeedsSyncThread.shouldPause();
        // Every category is recounted; one with no joined feeds gets 0.
        selItems = "SELECT Category._id, Category.count, Category.read_count, " +
                "SUM(Feed.count) AS feed_count, SUM(Feed.read_count) AS feed_read_count " +
                "FROM Category " +
                "LEFT JOIN Feed_Category_JOIN ON (Feed_Category_JOIN.Category_id = Category._id) " +
                "LEFT JOIN Feed ON (Feed_Category_JOIN.Feed_id = Feed._id) " +
                "WHERE Category.account_id = ? " +
                "GROUP BY Category._id";
        // A category row is updated only when a stored count differs from the sums of its feeds.
        // For example, count 5 and read_count 2 against sums 7 and 3 are set to 7 and 3.
        cursor = feedsDB.rawQuery(selItems, Util.stringArray(jrAccount.getEmail()));
        values.clear();
        if (Util.cursorMoveToFirst(cursor)) {
            do {
                int count = cursor.getInt(1);
                int read_count = cursor.getInt(2);
                int feed_count = cursor.getInt(3);
                int feed_read_count = cursor.getInt(4);
                if (count != feed_count || read_count != feed_read_count) {
                    values.clear();
                    values.put("count", feed_count);
                    values.put("read_count", feed_read_count);
                    feedsDB.update("Category", values, "_id=?", Util.stringArray(cursor.getString(0)));
                }
            } while(cursor.moveToNext());
        }
        Util.cursorClose(cursor);
    }
    
    /**
     * Finds the Feed row id for an item's origin stream and caches it in availableFeedIDs. A
     * stream not in the cache, for example an item whose feed is not in the subscription list,
     * gets a Feed row written with only the account and stream id set before its id is cached.
     */
    private long getFeedID(FeedItem feedItem) throws IOException {
        long feed_id;
        if (availableFeedIDs.containsKey(feedItem.origin.streamId)) {
            feed_id = availableFeedIDs.get(feedItem.origin.streamId);
        } else {
            SubscriptionsList.Subscription subscription = new SubscriptionsList.Subscription();
            subscription.accountID = jrAccount.getEmail();
            subscription.id = feedItem.origin.streamId;
            feed_id = writeSubscriptionToDB(subscription, true);
            availableFeedIDs.put(subscription.id, feed_id);
        }
        return feed_id;
    }
    
    /**
     * Builds a GET with the account's auth token and has Gson parse the response straight from the
     * stream into a Feed.
     */
    private Feed downloadItems(String httpGetURL, List<NameValuePair> httpGetParams) throws IOException, HandledIOException {
        HttpGet httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(httpGetURL, httpGetParams, jrAccount.getAuthToken());
        Reader reader = HTTPHelper.INSTANCE.executeGetReader(httpGet);
        // The reader is closed also when parsing fails.
        try {
            return gson.fromJson(reader, Feed.class);
        } finally {
            reader.close();
        }
    }
    
    /**
     * Fetches the given starred items by id. buildHttpParamsList is given the parameter name i and
     * 50 as the chunk argument. Each resulting list is downloaded and written with forceWrite, so
     * it reaches the database at once. The parameters start from the edit-token defaults.
     */
    private void downloadStarredItemsNew(List<Long> stItemsToDl) throws IOException, HandledIOException {
        dledItemsList = Collections.synchronizedList(new ArrayList<FeedItem>());
        List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
        httpPostParams.add(new BasicNameValuePair("r", "o"));
        httpPostParams.add(new BasicNameValuePair("n", String.valueOf(10_000)));
        List<List<NameValuePair>> httpParamsList = HTTPHelper.INSTANCE.buildHttpParamsList(httpPostParams, "i", stItemsToDl, 50);
        for (List<NameValuePair> httpParam : httpParamsList) {
            downloadItemsAndWriteToDB(GReaderHelper.URL_SERVER + "/reader/api/0/stream/items/contents", httpParam, true);
        }
    }

    /**
     * Hands every unparsed item of feeds set to sync with images to FeedsSyncItemParser tasks on
     * six threads and writes the parsed results in batches. The parser's static list, queue and
     * pool are created anew on each call that finds rows while the network is up.
     */
    private void parseItems() throws HandledException {
        if(continueRunning) {
            String includedFeeds = SyncViewHelper.INSTANCE.getEffectiveFeedSettingsBySync(SyncViewSetting.SyncSetting.ENABLED_WITH_IMAGES);
            if(includedFeeds != null) {
                long now = System.currentTimeMillis();
                // LOOP THROUGH DB AND PARSE NOT PARSED ITEMS
                String sql = "SELECT Item._id, Item.alt_href, Item.foreign_feed_id " +
                        "FROM Item " +
                        "INNER JOIN Feed ON (Item.foreign_Feed_id = Feed._id) " +
                        "WHERE Item.parsed = 0 AND Feed.account_id=? AND " +
                        "Item.foreign_feed_id IN (" + includedFeeds + ")";
    
                Cursor cursor = feedsDB.rawQuery(sql, Util.stringArray(jrAccount.getEmail()));
                if (Util.cursorMoveToFirst(cursor)) {
                    // Without network no task is started, and the items stay unparsed for a later
                    // sync.
                    if (JReaderService.isNetAvailable) {
                        long _id;
                        String itemHref;
                        int counter = 0;
                        int count = cursor.getCount();
                        FeedsSyncItemParser.parsedItemsList = Collections.synchronizedList(new ArrayList<>());
                        FeedsSyncItemParser.parserQueue = new ArrayBlockingQueue<>(6);
                        FeedsSyncItemParser.downloadExecutor = Executors.newFixedThreadPool(6);
                        Map<Long, SyncViewSetting> settingsMap = SyncViewHelper.INSTANCE.getEffectiveFeedSettingsMap();
        
                        do {
                            counter++;
                            notification.show(R.string.notify_sync_downloading_media, count + ":" + counter, jrAccount.getUserName());
        
                            long feed_id;
                            // isLast is read before the cursor moves on; it drives the final
                            // shutdown, wait and flush.
                            boolean isLast = cursor.isLast();
                            _id = cursor.getLong(0);
                            itemHref = cursor.getString(1);
                            feed_id = cursor.getLong(2);
        
                            // The setting is looked up by Feed row id; a feed missing from the map
                            // passes null to the parser.
                            SyncViewSetting syncSetting = settingsMap.get(feed_id);
                            try {
                                // put blocks while six ids are queued, which limits how far
                                // submission runs ahead of the pool.
                                FeedsSyncItemParser.parserQueue.put(_id);
                                FeedsSyncItemParser.downloadExecutor.execute(new FeedsSyncItemParser(context, _id, itemHref, syncSetting));
                                // The pool is shut down and drained after the last row. If the
                                // loop ends early from a stop, lost network or unwritable storage,
                                // it is shut down after the loop; the items that were not written
                                // stay unparsed for the next sync.
                                if (isLast) {
                                    FeedsSyncItemParser.downloadExecutor.shutdown();
                                    FeedsSyncItemParser.downloadExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                                }
                            } catch (InterruptedException e) {
                                Log.e(TAG, "InterruptedException while executing item parser");
                            }
        
                            // Parsed results are flushed when more than 10 are waiting, on the
                            // last row, or when stopping, and only if the list is not empty.
                            if ((FeedsSyncItemParser.parsedItemsList.size() > 10 || isLast || !continueRunning) && !FeedsSyncItemParser.parsedItemsList.isEmpty()) {
                                FeedsSyncItemParser.writeItemsListToDB();
                            }
                        } while (cursor.moveToNext() && continueRunning && (JReaderService.isNetAvailable) && JReaderService.isExtStorageWritable);
                        // Reached after the last row or an early exit. shutdown lets queued tasks
                        // finish but does not wait for them.
                        FeedsSyncItemParser.downloadExecutor.shutdown();
                    }
                }
                Util.cursorClose(cursor);
                Log.i(TAG, "PARSE: " +  (System.currentTimeMillis() - now));
            }
        }
    }

    /**
     * Sends the subscription list, one line per feed with its id, title and site URL, as a silent
     * report through AcraHelper and sets prefs_feeds_validated. It runs only while TEMP_SUB_POSTED
     * is false and the list is not empty.
     */
    private void postFeeds(SubscriptionsList subscriptionsList) {
        if(!PrefsHelper.TEMP_SUB_POSTED && subscriptionsList != null && subscriptionsList.subscriptions != null && !subscriptionsList.subscriptions.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (SubscriptionsList.Subscription subscription: subscriptionsList.subscriptions) {
                stringBuilder.append("Subscription [id=").
                        append(subscription.id).
                        append(", title=").
                        append(subscription.title).
                        append(", htmlUrl=").
                        append(subscription.htmlUrl).
                        append("]").
                        append("\n");
            }
            AcraHelper.INSTANCE.silentReport(stringBuilder.toString());
            PrefsHelper.shPrefs.edit().putBoolean("prefs_feeds_validated", true).commit();
        }
    }
}
