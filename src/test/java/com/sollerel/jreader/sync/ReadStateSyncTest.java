package com.sollerel.jreader.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.Synced;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.api.DBHelper;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import readerserver.ReaderServer;

/**
 * The read-state rules of the sync that marking read rests on: local read goes up, remote read
 * comes down, what both know as read is deleted unless starred, and read everywhere on the server
 * is read here too.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadStateSyncTest {

    /**
     * Each sync here runs to its end before the checks that follow it, so every assertion sees the
     * state that sync left.
     */
    @Test
    public void reconcilesReadStates() throws Exception {
        final Activity app = Synced.start();
        final ReaderServer server = TestServer.get();
        final ReaderServer.User ann = server.user(Synced.EMAIL);
        DBHelper.INSTANCE.markReadFeed(app, feedRow(app, "Tech Daily")); // read here, a0102 on the server too
        DBHelper.INSTANCE.markReadFeed(app, feedRow(app, "Kitchen Notes")); // c00302 starred
        // The server's sets are only changed while holding its monitor, which every block in these
        // tests takes.
        synchronized (server) {
            ann.read.add(0xa0102L);
            ann.read.add(0xf1e2d3c4b5a60202L); // read on the server only
        }
        Synced.sync(app);
        // Everything marked read here must reach the server's read set, and that includes the
        // starred item.
        assertTrue(ann.read.containsAll(java.util.Arrays.asList(0xa0103L, 0xa0104L, 0xc00301L, 0xc00302L, 0xc00303L)));
        // The keys are the last 16 hex digits of each item id, and the value is st_read (1 read, 0
        // unread); a TreeMap compares by contents, not order.
        final Map<String, Integer> expected = new TreeMap<>();
        expected.put("0000000000c00302", 1); // starred: kept
        // 0202 is gone because both sides know it as read and it is not starred; 0201 and 0203 are
        // still unread.
        expected.put("f1e2d3c4b5a60201", 0);
        expected.put("f1e2d3c4b5a60203", 0);
        assertEquals(expected, items(app));

        // all read on the server
        synchronized (server) {
            ann.read.add(0xf1e2d3c4b5a60201L);
            ann.read.add(0xf1e2d3c4b5a60203L);
        }
        Synced.sync(app);
        expected.remove("f1e2d3c4b5a60203");
        expected.put("f1e2d3c4b5a60201", 1);
        assertEquals(expected, items(app));

        // many items: downloaded in pages of 100, sent up as read in posts of 50
        synchronized (server) {
            // Feeds are keyed as "feed/" + base + "/feeds/" + the feed's path.
            final ReaderServer.Feed feed = server.feeds.get("feed/" + server.base + "/feeds/tech-daily");
            for (long i = 1; i <= 120; i++) {
                final ReaderServer.Item item = new ReaderServer.Item();
                item.num = 0xb00000L + i;
                // The id is zero-padded to 16 hex digits, so i = 1 gives "0000000000b00001", the
                // same form items() builds.
                item.id = String.format("%016x", item.num);
                item.title = "Note " + i;
                item.link = server.base + "/articles/note-" + i + ".html";
                item.content = "Note";
                // Timestamps are in microseconds and each is one older than the last, so note 1 is
                // the newest.
                item.timestampUsec = System.currentTimeMillis() * 1000L - i;
                item.feed = feed;
                feed.items.add(item);
                server.items.put(item.num, item);
            }
        }
        Synced.sync(app);
        // 122 is the 120 new notes plus the two items kept above; 120 is more than one page of
        // 100, so two pages are downloaded.
        assertEquals(122, items(app).size());
        // Only the 120 unread notes count, because the two kept items are already read.
        assertEquals(120, DBHelper.INSTANCE.markReadAll(app));
        Synced.sync(app);
        // Once the 120 notes are read on both sides, they are deleted again.
        assertEquals(expected, items(app));
        for (long i = 1; i <= 120; i++) {
            assertTrue(ann.read.contains(0xb00000L + i));
        }

        // a second account holds the same item: read in both, it reaches both accounts on the server
        synchronized (server) {
            ann.read.remove(0xf1e2d3c4b5a60203L); // unread again: it comes down again
        }
        ReaderFlow.addAccount(Robolectric.buildActivity(CategoriesActivity.class).setup(), "bob.reader@example.com", "bob-secret-2");
        Synced.sync(app);
        // The item is held under both accounts, so each account's copy has to be marked read.
        DBHelper.INSTANCE.markReadFeed(app, feedRow(app, "World News Digest"));
        DBHelper.INSTANCE.markReadFeed(app, feedRow(app, "World News"));
        Synced.sync(app);
        assertTrue(ann.read.contains(0xf1e2d3c4b5a60203L));
        assertTrue(server.user("bob.reader@example.com").read.contains(0xf1e2d3c4b5a60203L));
    }

    /**
     * The title must match a feed row; if several match, the first row's id is used.
     */
    private static long feedRow(Activity app, String title) {
        final Cursor cursor = FeedsSyncOpenHelper.getFeedsDB(app).rawQuery("SELECT _id FROM Feed WHERE title=?", new String[] {title});
        cursor.moveToFirst();
        final long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    /** Item id (hex) to read state of the items held locally. */
    private static Map<String, Integer> items(Activity app) {
        final Map<String, Integer> items = new TreeMap<>();
        final Cursor cursor = FeedsSyncOpenHelper.getFeedsDB(app).rawQuery("SELECT item_id, st_read FROM Item", null);
        while (cursor.moveToNext()) {
            // Only the last 16 characters are kept, so ids with any prefix compare by their hex
            // number.
            items.put(cursor.getString(0).substring(cursor.getString(0).length() - 16), cursor.getInt(1));
        }
        cursor.close();
        return items;
    }
}
