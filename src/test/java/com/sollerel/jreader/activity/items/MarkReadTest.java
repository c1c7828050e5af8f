/*
 * Walks the categories, feeds and items screens through Robolectric and marks items read in six
 * ways: a label's context menu, a feed's context menu, one item's context menu, the expanded row's
 * read box, "mark previous read" and "mark all read". After each step it waits for the label rows'
 * unread counts to match. A sync must then send all nine reads to the test server. One read is
 * then undone on the server, synced back and marked again while a row is being redrawn mid-task.
 * `readState` makes each wait pass only once the database flag and the row colour agree.
 */
package com.sollerel.jreader.activity.items;

import static com.sollerel.jreader.Synced.click;
import static com.sollerel.jreader.Synced.contextClick;
import static com.sollerel.jreader.Synced.list;
import static com.sollerel.jreader.Synced.next;
import static com.sollerel.jreader.Synced.rows;
import static com.sollerel.jreader.Synced.waitFor;
import static com.sollerel.jreader.Synced.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.Synced;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import readerserver.ReaderServer;

/** Mark read a label, a feed, all items, one item and back; the next sync tells the server. */
@RunWith(RobolectricTestRunner.class)
public class MarkReadTest {

    /**
     * Each row string is a label and its unread count joined by bars. The counts fall as items are
     * marked, and a label row goes once its count reaches zero.
     */
    @Test
    public void marksReadAndTheServerLearnsIt() throws Exception {
        final Activity categories = Synced.start();
        final ListView labels = list(categories);
        waitForRows(labels, "All items|9|", "Starred|2|", "Watched|0|", "Daily reads|3|", "News|3|", "Tech|3|", "Unlabeled|3|");

        // Position 5 is Tech in the list above. Its three items take All items from 9 to 6, and
        // the Tech row disappears.
        contextClick(labels, 5, "Mark all read"); // Tech
        waitForRows(labels, "All items|6|", "Starred|2|", "Watched|0|", "Daily reads|3|", "News|3|", "Unlabeled|3|");

        click(labels, 4); // News
        final Activity news = next(categories);
        // Position 0 of a feeds list is the "All feeds" row, so 1 is the first real feed.
        contextClick(list(news), 1, "Mark all read"); // World News Digest
        // The feeds screen closes by itself once nothing under it is unread.
        waitFor(news::isFinishing);
        // One feed's three items take both the Daily reads row and the News row away, and All
        // items drops from 6 to 3.
        waitForRows(labels, "All items|3|", "Starred|2|", "Watched|0|", "Unlabeled|3|");

        // with read items shown: one item read and back to unread, then the items above the last whole row
        click(labels, 0);
        final Activity allFeeds = next(categories);
        click(list(allFeeds), 0);
        final Activity items = next(allFeeds);
        final ListView itemRows = list(items);
        // Showing read items brings back the six already marked, so the list holds all 9 rows at
        // fixed positions, which `readState` relies on.
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_hide_read);
        waitFor(() -> itemRows.getCount() == 9);
        contextClick(itemRows, 0, "Mark read"); // Knife care
        // Each wait needs both the stored flag and the row's redrawn background to flip, so a
        // database-only change would time out here.
        waitFor(() -> readState(itemRows, 0) == 1);
        contextClick(itemRows, 0, "Mark unread");
        waitFor(() -> readState(itemRows, 0) == 0);
        // The expanded row shows the item menu with a read checkbox bound to the same flag as the
        // context menu.
        click(itemRows, 0); // expanded, its menu's read box
        final CheckBox read = (CheckBox) items.findViewById(R.id.items_list_expanded_menu_read_state);
        read.performClick();
        // The checkbox must follow the stored state as well as drive it.
        waitFor(() -> readState(itemRows, 0) == 1 && read.isChecked());
        read.performClick();
        waitFor(() -> readState(itemRows, 0) == 0 && !read.isChecked());
        click(itemRows, 0); // collapsed again
        // The list shows rows 0 to 5, and row 5 is cut off at the bottom.
        assertEquals(5, itemRows.getLastVisiblePosition()); // row 5 only in part
        // The confirmation threshold is stored as a string. At "6", a mark that covers 6 items
        // prompts, so a count equal to the threshold is enough.
        PrefsHelper.shPrefs.edit().putString(items.getString(R.string.prefs_view_confirm_mark_read), "6").commit();
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_mark_previous_read);
        assertEquals("Mark 6 items as read?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling leaves every row as it was, so the menu item is clicked again for a fresh
        // dialog that is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_mark_previous_read);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Row 4 was unread and lies in the marked range. Row 7, further down, stays unread.
        waitFor(() -> readState(itemRows, 4) == 1); // Soup for cold days
        assertEquals(0, readState(itemRows, 7)); // Bread in an hour
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_hide_read);
        // With read items hidden again only Bread is left, so Knife care, unread again since its
        // toggles, was also caught by the mark.
        waitForRows(itemRows, "Bread in an hour||");
        Synced.back(items);

        // the "All feeds" row of all items
        final ListView allFeedRows = list(allFeeds);
        // The "All feeds" row shows the single feed left and its one unread item.
        waitFor(() -> rows(allFeedRows).get(0).equals("All feeds|1 feed|1|"));
        contextClick(allFeedRows, 0, "Mark all read");
        waitFor(allFeeds::isFinishing);
        // Starred keeps 2 after everything is read, so that row does not count unread items.
        // Watched stays at 0 without vanishing.
        waitForRows(labels, "All items|0|", "Starred|2|", "Watched|0|");

        final ReaderServer.User ann = TestServer.get().user(Synced.EMAIL);
        // All marks so far are local; the server still holds one read id for the user.
        assertEquals(1, ann.read.size());
        Synced.sync(categories);
        for (long id : new long[] {0xa0102L, 0xa0103L, 0xa0104L, 0xf1e2d3c4b5a60201L, 0xf1e2d3c4b5a60202L, 0xf1e2d3c4b5a60203L,
            0xc00301L, 0xc00302L, 0xc00303L}) {
            // The hex text names any id the sync failed to send.
            assertTrue(Long.toHexString(id), ann.read.contains(id));
        }

        // unread again on the server: all items from the menu, past the confirmation count
        synchronized (TestServer.get()) {
            ann.read.remove(0xc00301L);
        }
        Synced.sync(categories);
        // The sync turns the item unread again, so All items and Unlabeled each show 1.
        waitForRows(labels, "All items|1|", "Starred|2|", "Watched|0|", "Unlabeled|1|");
        // With three label rows gone, position 3 is now Unlabeled.
        click(labels, 3);
        final Activity kitchen = next(categories);
        click(list(kitchen), 1);
        final Activity bread = next(kitchen);
        assertEquals(Arrays.asList("Bread in an hour||"), rows(list(bread)));
        // A threshold of "1" makes even a single item prompt, and the message uses the singular
        // "item".
        PrefsHelper.shPrefs.edit().putString(items.getString(R.string.prefs_view_confirm_mark_read), "1").commit();
        shadowOf(bread).clickMenuItem(R.id.jreader_activity_menu_mark_all_read);
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mark 1 item as read?", shadowOf(confirm).getMessage().toString());
        // the row drawn while the task marks: it reads its title after the task has gone through the list
        final CountDownLatch drawing = new CountDownLatch(1);
        // The serial executor runs one task at a time. This blocker holds it until `drawing`
        // counts down or 30 seconds pass, so the mark task queued by the confirm button cannot
        // start yet.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<Boolean>(() -> drawing.await(30, TimeUnit.SECONDS))); // holds the task
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ListView breadRows = list(bread);
        final FutureTask<Void> marked = new FutureTask<Void>(() -> null);
        // Queued behind the mark task, `marked` is done only after that task has run.
        AsyncTask.SERIAL_EXECUTOR.execute(marked); // after the task
        final View row = breadRows.getAdapter().getView(0, null, breadRows);
        final CheckBox star = (CheckBox) row.findViewById(R.id.items_list_item_starred);
        // The star is flipped before the listener is attached, so this change fires nothing. The
        // rebind below must then set it back.
        star.setChecked(!star.isChecked());
        // When the rebind restores the star, the listener frees the blocker and spins until the
        // mark task has finished. The rest of `getView`, including the title, then runs against
        // the marked list.
        star.setOnCheckedChangeListener((box, checked) -> { // the row has read its star, not yet its title
            drawing.countDown();
            while (!marked.isDone()) {
                Thread.yield();
            }
        });
        breadRows.getAdapter().getView(0, row, breadRows);
        // The items screen finishes once its last unread item is marked.
        waitFor(bread::isFinishing);
        Synced.sync(categories);
        assertTrue(ann.read.contains(0xc00301L));
    }

    /** The read state that the row's item has in the database, once the row shows it too. */
    private static int readState(ListView list, int position) {
        // The item is found by the adapter's row id, the same id the list binds.
        final Cursor cursor = FeedsSyncOpenHelper.getFeedsDB(list.getContext()).rawQuery("SELECT st_read FROM Item WHERE _id=?",
                new String[] {String.valueOf(list.getAdapter().getItemId(position))});
        // The row must exist, or `getInt` fails on the empty cursor.
        cursor.moveToFirst();
        final int read = cursor.getInt(0);
        cursor.close();
        // `getChildAt` counts from the first visible row, so `position` must be on screen or this
        // throws on null.
        final int colour = ((ColorDrawable) list.getChildAt(position - list.getFirstVisiblePosition()).getBackground()).getColor();
        // Returns -1 while the colour still shows the other state, so waits for 0 or 1 keep
        // polling until the row is redrawn.
        return colour == (read == 1 ? ResourceLoader.colListRead : ResourceLoader.colListUnread) ? read : -1;
    }
}
