/*
 * Drives the feed manager end to end against the test reader server: the categories screen opens
 * the manager, the manager opens the directory search, and each step is checked in the UI and in
 * the server's subscription records for the signed-in user. The search part covers the minimum
 * query length, paging from five rows to seven, a query after one with no hits, an address of
 * eight characters and the Enter key. The manager part adds feeds by URL, once after the server
 * has dropped its auth tokens, and subscribes a bundle. A final sync checks that subscribed titles
 * reach the local feeds database. The server object is locked whenever its directory, feeds or
 * token map are changed.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.listed;
import static com.sollerel.jreader.JobRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.feedmanager.FeedManagerActivity;
import com.sollerel.jreader.feedmanager.FeedSearchActivity;
import com.sollerel.jreader.jsonmap.SubscriptionsList.Subscription;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import readerserver.ReaderServer;

/** The feed manager searches the directory page by page, subscribes a result, a URL and a bundle; the next sync brings them. */
@RunWith(RobolectricTestRunner.class)
public class FeedManagerJobTest {

    @Test
    public void searchAddAndBundle() throws Exception {
        JobRig.signIn("ann.reader@example.com", "ann-secret-1");
        // The server-side user fetched here is the account just signed in, so its subscription
        // records are where each subscribe step below is checked.
        final ReaderServer server = TestServer.get();
        final ReaderServer.User ann = server.user("ann.reader@example.com");
        final String feeds = "feed/" + server.base + "/feeds/";
        final CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        shadowOf(categories).clickMenuItem(R.id.jreader_activity_menu_feed_manager);
        final FeedManagerActivity manager = Robolectric.buildActivity(FeedManagerActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().visible().get();
        // The manager lists bundles; "Home" being listed shows the bundle list has loaded before
        // its menu is used.
        until("bundles", () -> listed(manager.getListView(), "Home"));

        shadowOf(manager).clickMenuItem(R.id.activity_feed_manager_menu_search);
        final FeedSearchActivity search = Robolectric.buildActivity(FeedSearchActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().visible().get();
        final EditText query = (EditText) search.findViewById(R.id.activity_feed_search_menu_search_editText);
        // Two characters are too few: this click must leave the search error on the field instead
        // of searching.
        query.setText("sa");
        search.findViewById(R.id.activity_feed_search_menu_search_imageButton).performClick();
        assertEquals(search.getString(R.string.activity_feed_search_editText_search_error), query.getError());
        query.setText("sample");
        search.findViewById(R.id.activity_feed_search_menu_search_imageButton).performClick();
        final ListView results = search.getListView();
        // The first page holds five rows, so row 4 is the last one, the row the loop below draws
        // again.
        until("first page", () -> results.getCount() == 5);
        // the last row drawn again while the next page loads asks for that page once
        for (int i = 0; i < 3; i++) {
            results.getAdapter().getView(4, null, results);
        }
        // Selecting the last row asks for the second page; the count must come to exactly seven,
        // so the repeated draws above led to a single page load.
        results.setSelection(4);
        until("second page", () -> results.getCount() == 7 && listed(results, "Film Reel"));
        ReaderFlow.waitForTasks(); // the searches
        // Checked again after the tasks settle, so a late second load of the same page would show
        // as more than seven rows.
        assertEquals(7, results.getAdapter().getCount());
        JobRig.click(results, "Garden Diary");
        // Clicking a result asks for confirmation; the positive button subscribes it on the server
        // under feeds + garden-diary.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("subscribed result", () -> ann.subscription(feeds + "garden-diary") != null);
        until("toast", () -> search.getString(R.string.activity_feed_manager_subscribe_toast_ok).equals(ShadowToast.getTextOfLatestToast()));

        // a search after one without hits lists its hit; Enter searches once
        synchronized (server) {
            // Added to the directory only; its title contains both "ferry" and "kayak", the
            // queries used below.
            final ReaderServer.DirEntry kayaks = new ReaderServer.DirEntry();
            kayaks.streamid = feeds + "ferry-kayaks";
            kayaks.title = "Ferry Kayaks";
            server.directory.add(kayaks);
        }
        // "zzqx" gets no hits and shows the no-results layout; the "ferry" search after it must
        // list its single hit again.
        query.setText("zzqx");
        search.findViewById(R.id.activity_feed_search_menu_search_imageButton).performClick();
        until("no hits", () -> search.findViewById(R.id.activity_feed_search_linearLayout_no_results).getVisibility() == View.VISIBLE);
        query.setText("ferry");
        search.findViewById(R.id.activity_feed_search_menu_search_imageButton).performClick();
        until("hit after no hits", () -> results.getCount() == 1);
        query.setText("kayak");
        // A full key press, down then up, is dispatched to the query field.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ReaderFlow.waitForTasks(); // the searches
        assertEquals(1, results.getAdapter().getCount());

        // a result whose address is shorter than ten characters is subscribed like the others
        synchronized (server) {
            // The address after feed/ is a.io/rss, eight characters; a Feed with the same id and
            // title is also put in server.feeds.
            final ReaderServer.DirEntry shortEntry = new ReaderServer.DirEntry();
            shortEntry.streamid = "feed/a.io/rss";
            shortEntry.title = "Short Link";
            server.directory.add(shortEntry);
            final ReaderServer.Feed shortFeed = new ReaderServer.Feed();
            shortFeed.id = shortEntry.streamid;
            shortFeed.title = shortEntry.title;
            server.feeds.put(shortFeed.id, shortFeed);
        }
        query.setText("short link");
        search.findViewById(R.id.activity_feed_search_menu_search_imageButton).performClick();
        until("short result", () -> results.getCount() == 1 && listed(results, "Short Link"));
        // The earlier subscribe left the same ok text as the latest toast; without this reset the
        // check below would pass at once.
        ShadowToast.reset();
        JobRig.click(results, "Short Link");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("short toast", () -> search.getString(R.string.activity_feed_manager_subscribe_toast_ok).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(manager).clickMenuItem(R.id.activity_feed_manager_menu_add_url);
        final AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        final EditText url = (EditText) add.findViewById(R.id.dlg_std_input_editText);
        // "no url" has no host or path and gets the edit error, and nothing is subscribed.
        url.setText("no url");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(manager.getString(R.string.activity_feed_manager_add_url_dialog_edittext_error), url.getError());
        assertNull(ann.subscription(feeds + "bike-commute"));
        url.setText(server.base.substring("http://".length()) + "/feeds/bike-commute");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("subscribed URL", () -> ann.subscription(feeds + "bike-commute") != null);
        // the server has forgotten the tokens (restart): the refused check doesn't pass for added
        synchronized (server) {
            server.authTokens.clear();
        }
        shadowOf(manager).clickMenuItem(R.id.activity_feed_manager_menu_add_url);
        final AlertDialog addAgain = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) addAgain.findViewById(R.id.dlg_std_input_editText)).setText(server.base + "/feeds/film-reel");
        addAgain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("subscribed after the refused check", () -> ann.subscription(feeds + "film-reel") != null);

        // Clicking the Tech bundle and confirming subscribes its feeds; space-log carrying exactly
        // the label Tech shows the bundle name becomes the feed's label.
        JobRig.click(manager.getListView(), "Tech");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("subscribed bundle", () -> ann.subscription(feeds + "space-log") != null);
        assertEquals(Arrays.asList("Tech"), ann.subscription(feeds + "space-log").labels);

        JobRig.sync();
        final Set<String> synced = new HashSet<String>();
        // Reads the local subscriptions of the signed-in account after one sync; containsAll lets
        // other synced feeds be present, and the failure message prints the whole set.
        for (Subscription s : DBHelper.INSTANCE.getSubscriptionsFromDB(FeedsSyncOpenHelper.getFeedsDB(manager), "ann.reader@example.com")) {
            synced.add(s.title);
        }
        assertTrue(synced.toString(), synced.containsAll(Arrays.asList("Garden Diary", "Bike Commute", "Space Log")));
    }
}
