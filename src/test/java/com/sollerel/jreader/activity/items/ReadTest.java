/*
 * Follows a synced account from the label list down to one feed's items. It checks titles and row
 * text, expanding a row and using its menu for share, add filter and the built-in preview. It then
 * empties one item's stored thumbnail and holds the serial executor. A row expanded while the
 * lookup waits must not receive the other item's image.
 */
package com.sollerel.jreader.activity.items;

import static com.sollerel.jreader.Synced.click;
import static com.sollerel.jreader.Synced.list;
import static com.sollerel.jreader.Synced.next;
import static com.sollerel.jreader.Synced.rows;
import static com.sollerel.jreader.Synced.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.Synced;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.filter.JReaderFilterEditActivity;
import com.sollerel.jreader.share.DialogShare;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Categories -> feeds -> items -> expanded item and its menu -> preview, after a sync. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    @Test
    public void readsFromLabelsDownToThePreview() throws Exception {
        final Activity categories = Synced.start();
        final ListView labels = list(categories);
        waitForRows(labels, "All items|9|", "Starred|2|", "Watched|0|", "Daily reads|3|", "News|3|", "Tech|3|", "Unlabeled|3|");

        // Watched has zero items, so clicking it starts no activity.
        click(labels, 2); // Watched, without items: nothing opens
        assertNull(shadowOf(categories).peekNextStartedActivity());
        click(labels, 5);
        final Activity feeds = next(categories);
        final ListView feedRows = list(feeds);
        final String base = TestServer.get().base;
        // The feeds list starts with "All feeds", then each feed with its site address on the test
        // server.
        assertEquals(Arrays.asList("All feeds|1 feed|3|", "Tech Daily|" + base + "/sites/tech-daily|3|"), rows(feedRows));
        // The screen title carries the chosen label in brackets.
        assertEquals("JReader: [Tech]", feeds.getTitle().toString());

        click(feedRows, 1);
        final Activity items = next(feeds);
        final ListView itemRows = list(items);
        assertEquals("JReader: [Tech Daily]", items.getTitle().toString());
        assertEquals(Arrays.asList("Keyboards & you||", "Batteries that last a week||", "A faster build tool||"), rows(itemRows));

        // expanding a row shows feed, date and summary with the item menu; the next row takes over
        click(itemRows, 0);
        final View menu = items.findViewById(R.id.items_list_expanded_menu_layout);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The server stores microseconds; dividing by 1,000,000 gives the seconds passed to
        // `Util.formatDate` here.
        final long published = TestServer.get().items.get(0xa0104L).timestampUsec / 1_000_000L;
        assertEquals("Keyboards & you||Tech Daily|" + Util.formatDate(items, published) + "|Plain text summary without markup.|",
                rows(itemRows).get(0));
        // Expanding row 1 collapses row 0 back to its short form.
        click(itemRows, 1);
        assertEquals("Keyboards & you||", rows(itemRows).get(0));
        assertTrue(rows(itemRows).get(1), rows(itemRows).get(1).endsWith("|A new cell chemistry.|"));
        final TextView summary = (TextView) itemRows.getChildAt(1).findViewById(R.id.items_list_item_description);
        // Index 1 of the compound drawables is the top one (left, top, right, bottom).
        assertNotNull(summary.getCompoundDrawables()[1]); // the image that the sync stored

        items.findViewById(R.id.items_list_expanded_menu_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogShare);
        ShadowDialog.getLatestDialog().dismiss();
        items.findViewById(R.id.items_list_expanded_menu_add_filter).performClick();
        // `getNextStartedActivity` consumes the filter screen's intent, so the peek below sees the
        // preview's.
        assertEquals(JReaderFilterEditActivity.class.getName(),
                shadowOf(items).getNextStartedActivity().getComponent().getClassName());

        // the browser button opens the built-in preview on the article
        items.findViewById(R.id.items_list_expanded_menu_ext_browser).performClick();
        final Intent started = shadowOf(items).peekNextStartedActivity();
        assertEquals(ItemsPreviewActivity.class.getName(), started.getComponent().getClassName());
        final Activity preview = next(items);
        final WebView web = (WebView) preview.findViewById(R.id.activity_items_preview_webView);
        // Without a cached page, the preview loads the article's own address.
        assertEquals(base + "/articles/tech-3.html", shadowOf(web).getLastLoadedUrl());

        // an item without its thumbnail looks it up; another item expanded before the lookup ends keeps its own (none)
        final SQLiteDatabase feedsDB = FeedsSyncOpenHelper.getFeedsDB(items);
        // Clearing `parsed` and the stored path makes the next expansion of this item look its
        // thumbnail up again.
        feedsDB.execSQL("UPDATE Item SET parsed = 0 WHERE title = 'Batteries that last a week'");
        feedsDB.execSQL("UPDATE Content SET thumb_local_path = NULL WHERE foreign_Item_id = (SELECT _id FROM Item WHERE title = 'Batteries that last a week')");
        // Row 1 is still expanded; moving the expansion to row 0 lets the next click on row 1
        // expand it afresh.
        click(itemRows, 0);
        final CountDownLatch lookupHeld = new CountDownLatch(1);
        // The blocker occupies the serial executor so the lookup queued by the next click cannot
        // run until `countDown`.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                lookupHeld.await();
            } catch (InterruptedException e) {
                // An interruption fails the test rather than letting the lookup run early.
                throw new AssertionError(e);
            }
        });
        click(itemRows, 1);
        // Row 0 is expanded again before the lookup for row 1 has run.
        click(itemRows, 0);
        lookupHeld.countDown();
        ReaderFlow.waitForTasks(); // the lookup
        // A fresh view for row 0 shows what the adapter would now draw for it.
        final View keyboards = itemRows.getAdapter().getView(0, null, itemRows);
        // No top image means the lookup's result went only to its own item.
        assertNull(((TextView) keyboards.findViewById(R.id.items_list_item_description)).getCompoundDrawables()[1]);
    }
}
