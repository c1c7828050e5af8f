/*
 * Drives sync from the categories menu against the in-process server. First a sync is started and
 * stopped while the test holds the server's lock, and nothing arrives. Then a full sync fills
 * labels, feeds and items. Changes are then made on both sides: read and star on the server,
 * unstar and mark all read on the starred screen. After the next sync each side must hold the
 * other's changes. A label added on the server must replace the Unlabeled row.
 */
package com.sollerel.jreader.sync;

import static com.sollerel.jreader.ReaderFlow.ANN;
import static com.sollerel.jreader.ReaderFlow.ANN_PASSWORD;
import static com.sollerel.jreader.ReaderFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.items.ItemsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import readerserver.ReaderServer;

/** Sync from the menu, both ways. */
@RunWith(RobolectricTestRunner.class)
public class FeedsSyncTest {

    /**
     * Item ids from the server's fixture data, used to check read and starred sets on both sides.
     */
    private static final long TECH_3 = 0xa0103L, TECH_4 = 0xa0104L, WORLD_1 = 0xf1e2d3c4b5a60201L, KITCHEN_2 = 0xc00302L;

    @Test
    public void syncFromTheMenuStopsAndBringsItemsAndStatesBothWays() throws Exception {
        final ReaderServer server = TestServer.get();
        final ReaderServer.User ann = server.user(ANN);
        final ActivityController<CategoriesActivity> launcher = ReaderFlow.launch();
        // The first launch has no account and opens a prompt that must be closed before adding
        // one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the no-account prompt
        ReaderFlow.addAccount(launcher, ANN, ANN_PASSWORD);
        final SQLiteDatabase db = FeedsSyncOpenHelper.getFeedsDB(launcher.get());
        final NotificationManager notifications = (NotificationManager) launcher.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // Started and stopped while the server holds its first answer: the progress shows, nothing comes down
        synchronized (server) {
            shadowOf(launcher.get()).clickMenuItem(R.id.jreader_activity_menu_sync);
            // Notification 9001 is the one the test reads as sync progress; its first text is the
            // initializing message.
            ReaderFlow.waitFor(() -> shadowOf(notifications).getNotification(9001) != null);
            final Notification progress = shadowOf(notifications).getNotification(9001);
            assertEquals(text(R.string.notify_sync_accounts_initializing), shadowOf(progress).getContentText().toString());
            ReaderFlow.waitFor(() -> text(R.string.jreader_activity_menu_sync_stop).equals(syncTitle(launcher.get())));
            assertEquals(text(R.string.jreader_activity_menu_sync_stop), syncTitle(launcher.get()));
            // While sync runs the menu item turns into stop, and a second click stops it.
            shadowOf(launcher.get()).clickMenuItem(R.id.jreader_activity_menu_sync);
        }
        ReaderFlow.waitForSyncEnd();
        // Stopped before any answer, the sync stores no items.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Item"));
        assertNull(shadowOf(notifications).getNotification(9001));
        ReaderFlow.waitFor(() -> text(R.string.jreader_activity_menu_sync_start).equals(syncTitle(launcher.get())));
        assertEquals(text(R.string.jreader_activity_menu_sync_start), syncTitle(launcher.get()));

        // A sync: labels, feeds, unread and starred items arrive and show
        ReaderFlow.sync(launcher.get());
        // `column` sorts, so the per-account unlabeled category, prefixed with the account, sorts
        // last.
        assertEquals("[Daily reads, News, Tech, ann.reader@example.com/unlabeled]", column(db, "SELECT label FROM Category"));
        assertEquals("[Kitchen Notes, Tech Daily, World News Digest]", column(db, "SELECT title FROM Feed"));
        // `substr(item_id, 33)` drops the 32-character tag prefix and keeps the 16 hex digits of
        // each id.
        assertEquals("[00000000000a0102, 00000000000a0103, 00000000000a0104, 0000000000c00301, 0000000000c00302, 0000000000c00303,"
                + " f1e2d3c4b5a60201, f1e2d3c4b5a60202, f1e2d3c4b5a60203]", column(db, "SELECT substr(item_id, 33) FROM Item WHERE st_read = 0"));
        assertEquals("[0000000000c00302, f1e2d3c4b5a60201]", column(db, "SELECT substr(item_id, 33) FROM Item WHERE st_starred = 1"));
        ReaderFlow.assertCategories(launcher.get(), "All items 9", "Starred 2", "Watched 0", "Daily reads 3", "News 3", "Tech 3", "Unlabeled 3");

        // On the server one item is read and one starred; in the app, on the starred screen, one is unstarred and all are read
        synchronized (server) {
            ann.read.add(TECH_3);
            ann.starred.add(TECH_4);
        }
        // Position 1 is the Starred row.
        shadowOf((ListView) launcher.get().findViewById(android.R.id.list)).performItemClick(1);
        final ActivityController<ItemsActivity> starred = ReaderFlow.open(launcher.get(), ItemsActivity.class);
        // The categories screen is paused while the starred screen is in front, as it would be in
        // the app.
        launcher.pause();
        final ListView items = (ListView) starred.get().findViewById(android.R.id.list);
        ReaderFlow.waitFor(() -> items.getChildCount() == 2);
        // Row 0 is KITCHEN_2, the item found unstarred on the server after the next sync.
        items.getChildAt(0).findViewById(R.id.items_list_item_starred).performClick(); // Soup for cold days
        shadowOf(starred.get()).clickMenuItem(R.id.jreader_activity_menu_mark_all_read);
        // Both starred items become read locally, so two rows have `st_read = 1`.
        ReaderFlow.waitFor(() -> DatabaseUtils.queryNumEntries(db, "Item", "st_read = 1") == 2);
        starred.pause().stop().destroy();
        launcher.resume();

        // After the next sync each side holds the other's changes
        ReaderFlow.sync(launcher.get());
        synchronized (server) {
            assertTrue(ann.read.containsAll(Arrays.asList(WORLD_1, KITCHEN_2)));
            // `TreeSet` compares contents regardless of order: WORLD_1 stays starred, TECH_4 came
            // from the server, and KITCHEN_2 is gone.
            assertEquals(new TreeSet<>(Arrays.asList(WORLD_1, TECH_4)), new TreeSet<>(ann.starred));
        }
        assertEquals("[00000000000a0104, f1e2d3c4b5a60201]", column(db, "SELECT substr(item_id, 33) FROM Item WHERE st_starred = 1"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Item", "item_id LIKE '%00000000000a0103' AND st_read = 0"));
        // All items drops from 9 to 6: two read in the app and one on the server. Each label loses
        // one.
        ReaderFlow.assertCategories(launcher.get(), "All items 6", "Starred 2", "Watched 0", "Daily reads 2", "News 2", "Tech 2", "Unlabeled 2");

        // The last unlabeled feed gets a label on the server: the Unlabeled row goes
        synchronized (server) {
            // The Kitchen Notes feed is the last feed without a label, so labelling it empties
            // Unlabeled.
            ann.subscription("feed/" + server.base + "/feeds/kitchen-notes").labels.add("Food");
        }
        ReaderFlow.sync(launcher.get());
        ReaderFlow.assertCategories(launcher.get(), "All items 6", "Starred 2", "Watched 0", "Daily reads 2", "Food 2", "News 2", "Tech 2");
        // The sync thread has stopped after each sync.
        assertFalse(FeedsSyncThread.INSTANCE.isRunning());
    }

    private static String syncTitle(CategoriesActivity launcher) {
        // The sync menu item shows as an action-bar view whose content description carries its
        // title; null when it is not shown.
        final View item = launcher.getWindow().getDecorView().findViewById(R.id.jreader_activity_menu_sync); // in the action bar
        return item == null ? null : String.valueOf(item.getContentDescription());
    }

    private static String column(SQLiteDatabase db, String sql) {
        final List<String> values = new java.util.ArrayList<>();
        // `ORDER BY 1` is appended, so the query must not carry its own ORDER BY; it sorts by the
        // first column.
        try (Cursor cursor = db.rawQuery(sql + " ORDER BY 1", null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        // The list's `toString` gives the "[a, b]" form the asserts compare against.
        return values.toString();
    }
}
