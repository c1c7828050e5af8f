package com.sollerel.jreader.sync;

import static com.sollerel.jreader.ReaderFlow.ANN;
import static com.sollerel.jreader.ReaderFlow.ANN_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sollerel.jreader.JReaderService;
import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readerserver.ReaderServer;

/** Sync with more items than one page, one write batch and one edit-tag call hold, and read states both ways. */
@RunWith(RobolectricTestRunner.class)
public class FeedsSyncBatchTest {

    @Test
    public void pagesBatchesAndReadStatesGoThroughForManyItems() throws Exception {
        final ReaderServer server = TestServer.get();
        synchronized (server) { // 130 more unread items in Tech Daily
            final ReaderServer.Feed feed = server.feeds.get("feed/" + server.base + "/feeds/tech-daily");
            for (int i = 0; i < 130; i++) {
                final ReaderServer.Item item = new ReaderServer.Item();
                item.num = 0xb00000L + i;
                item.id = Long.toHexString(item.num);
                item.title = "Note " + i;
                item.content = "<p>Note " + i + "</p>";
                item.link = server.base + "/articles/note-" + i + ".html";
                item.timestampUsec = System.currentTimeMillis() * 1000L - i * 60_000_000L;
                item.feed = feed;
                feed.items.add(item);
                server.items.put(item.num, item);
            }
        }
        final Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(JReaderService.class).create().startCommand(0, 1);
        Robolectric.buildActivity(JRAccountManagerActivity.class).setup();
        ReaderFlow.submitManualAccount(ANN, ANN_PASSWORD);
        final SQLiteDatabase db = FeedsSyncOpenHelper.getFeedsDB(app);

        // Two pages of Tech Daily (continuation), written in batches
        FeedsSyncThread.INSTANCE.startSync(app);
        ReaderFlow.waitForSyncEnd();
        assertEquals(139, DatabaseUtils.queryNumEntries(db, "Item", "st_read = 0"));

        // All read on the web: after the next sync none is unread in the app, only the starred rows stay
        synchronized (server) {
            server.user(ANN).read.addAll(server.items.keySet());
        }
        FeedsSyncThread.INSTANCE.startSync(app);
        ReaderFlow.waitForSyncEnd();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Item", "st_read = 0"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "Item"));

        // The notes are unread on the web again, come down, and are all read in the app: the next
        // sync sends them in edit-tag calls of 50
        synchronized (server) {
            server.user(ANN).read.removeIf(id -> id >= 0xb00000L && id < 0xb00000L + 130);
        }
        FeedsSyncThread.INSTANCE.startSync(app);
        ReaderFlow.waitForSyncEnd();
        assertEquals(130, DBHelper.INSTANCE.markReadAll(app));
        FeedsSyncThread.INSTANCE.startSync(app);
        ReaderFlow.waitForSyncEnd();
        synchronized (server) {
            assertTrue(server.user(ANN).read.containsAll(server.items.keySet()));
        }
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "Item"));
    }
}
