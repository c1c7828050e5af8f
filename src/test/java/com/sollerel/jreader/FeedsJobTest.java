/*
 * Exercises the context menu of the feeds list reached through the "all labels" row: renaming,
 * changing labels, making a new label from the labels dialog and unsubscribing. Each step is
 * checked on the test server's subscription records and on the lists of the categories and feeds
 * screens, both read through list(). Two syncs come in between: one brings a feed whose site
 * address was removed into a row that showed another feed, one brings a new item after an
 * unsubscribe. Later steps depend on earlier ones, e.g. Kitchen Diary is the name given by the
 * rename.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.contextMenu;
import static com.sollerel.jreader.JobRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.feeds.FeedsActivity;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import readerserver.ReaderServer;

/** Rename a feed, change its labels, add it to a new label, unsubscribe it, from the feeds list's context menu. */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobTest {

    @Test
    public void renameRelabelUnsubscribe() throws Exception {
        final ReaderServer server = TestServer.get();
        final ReaderServer.User ann = server.user("ann.reader@example.com");
        final String feeds = "feed/" + server.base + "/feeds/";
        synchronized (server) { // every feed has a label: no unlabeled category yet
            ann.subscription(feeds + "kitchen-notes").labels.add("News");
        }
        JobRig.signIn("ann.reader@example.com", "ann-secret-1");
        final CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().visible().get();
        // The all-labels row starts FeedsActivity; the intent it recorded is replayed to build
        // that activity.
        JobRig.click(list(categories), categories.getString(R.string.list_all_labels));
        final FeedsActivity activity = Robolectric.buildActivity(FeedsActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().visible().get();
        final ListView list = list(activity);

        contextMenu(list, "Kitchen Notes", R.id.feeds_list_context_menu_rename_feed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.dlg_std_input_editText);
        // An empty name is refused with an edit error and the dialog stays open, so the same
        // dialog takes the valid name next.
        name.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.feeds_list_rename_feed_dialog_edittext_error), name.getError());
        name.setText("Kitchen Diary");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("renamed feed", () -> JobRig.listed(list, "Kitchen Diary"));
        // The server's title changes while the subscription id stays kitchen-notes.
        assertEquals("Kitchen Diary", ann.subscription(feeds + "kitchen-notes").title);

        // labels of Tech Daily: Tech (checked), Daily reads, News; move it from Tech to News
        contextMenu(list, "Tech Daily", R.id.feeds_list_context_menu_change_feed_label);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("Tech", dialog.getListView().getItemAtPosition(0));
        assertEquals("News", dialog.getListView().getItemAtPosition(2));
        // Position 0 unticks Tech and position 2 ticks News, which leaves exactly [News].
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("labels changed", () -> ann.subscription(feeds + "tech-daily").labels.equals(Arrays.asList("News")));

        // a new label for World News Digest, through the labels dialog's "New label" button
        contextMenu(list, "World News Digest", R.id.feeds_list_context_menu_change_feed_label);
        // The neutral button opens the new-label dialog, which is read as the latest dialog only
        // after JobRig.idle().
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        JobRig.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        name = (EditText) dialog.findViewById(R.id.dlg_std_input_editText);
        // "daily READS" differs from the existing "Daily reads" only in case and is still refused
        // as existing.
        name.setText("daily READS");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.feeds_list_add_category_dialog_edittext_error_exists), name.getError());
        name.setText("Morning");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("new label", () -> ann.subscription(feeds + "world-news").labels.contains("Morning"));
        // Morning must appear in the categories list and Tech must leave it once Tech Daily no
        // longer carries it.
        until("labels listed", () -> JobRig.listed(list(categories), "Morning") && !JobRig.listed(list(categories), "Tech"));

        // a new feed without a site address, in a row that showed another feed, shows none
        synchronized (server) {
            // The server feed loses its site address before the test user subscribes to it; its
            // row must show an empty URL text rather than the address of the feed that row showed
            // before.
            server.feeds.get(feeds + "space-log").htmlUrl = null;
            final ReaderServer.Subscription space = new ReaderServer.Subscription();
            space.id = feeds + "space-log";
            space.title = "Space Log";
            space.labels.add("News");
            ann.subscriptions.add(space);
        }
        JobRig.sync();
        until("new feed", () -> JobRig.row(list, "Space Log") != null);
        assertEquals("", ((TextView) JobRig.row(list, "Space Log").findViewById(R.id.feeds_list_item_url)).getText().toString());

        // its only label unticked: Kitchen Diary goes under a new Unlabeled
        contextMenu(list, "Kitchen Diary", R.id.feeds_list_context_menu_change_feed_label);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 unticks the News label added at the start.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("labels removed", () -> ann.subscription(feeds + "kitchen-notes").labels.isEmpty());
        until("feed under Unlabeled", () -> JobRig.listed(list(categories), "Unlabeled") && JobRig.listed(list, "Kitchen Diary"));

        contextMenu(list, "Kitchen Diary", R.id.feeds_list_context_menu_unsubscribe_feed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("unsubscribed feed gone", () -> !JobRig.listed(list, "Kitchen Diary"));
        // After unsubscribing, the server holds no record under that id at all.
        assertNull(ann.subscription(feeds + "kitchen-notes"));

        // its starred item keeps a Feed row without a title; the next sync still brings a new item
        synchronized (server) {
            final ReaderServer.Item item = new ReaderServer.Item();
            item.num = 0xa0105L;
            item.title = "Chips get smaller";
            item.link = server.base + "/articles/tech-5.html";
            // timestampUsec takes microseconds, so the current milliseconds times 1000.
            item.timestampUsec = System.currentTimeMillis() * 1000L;
            item.feed = server.feeds.get(feeds + "tech-daily");
            item.feed.items.add(item);
            server.items.put(item.num, item);
        }
        JobRig.sync();
        // queryNumEntries counts Item rows matching the where clause; one means the new item was
        // stored, and stored once.
        assertEquals(1, DatabaseUtils.queryNumEntries(FeedsSyncOpenHelper.getFeedsDB(activity), "Item", "title='Chips get smaller'"));
    }

    /**
     * Both activities host their list in a ListFragment with id fragment_list, found through the
     * support fragment manager.
     */
    private static ListView list(FragmentActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_list)).getListView();
    }
}
