/*
 * Checks label and subscription edits in two ways. serverEdits calls GReaderHelper against the
 * test ReaderServer and then reads the user's subscriptions on the server to see which labels
 * arrived and which calls returned false. localLabelsAndCounts inserts rows straight into the
 * feeds database and follows how DBHelper moves the total and read counts between categories as a
 * feed is moved, loses its category and is unsubscribed.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.app;
import static com.sollerel.jreader.JobRig.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.feedmanager.FeedBundle;
import com.sollerel.jreader.feedmanager.FeedManagerHelper;
import com.sollerel.jreader.feedmanager.SearchResult;
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.jsonmap.SubscriptionsList.Subscription;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readerserver.ReaderServer;

/** Label and subscription edits: what goes to the server in one edit, and how the local labels and counts follow. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {

    private static final String ANN = "ann.reader@example.com";

    @Test
    public void serverEdits() throws Exception {
        JobRig.account(ANN, "ann-secret-1");
        final ReaderServer server = TestServer.get();
        final ReaderServer.User ann = server.user(ANN);
        // Server feed ids are "feed/" followed by the feed URL, so the ids built here depend on
        // the running server's base.
        final String feeds = "feed/" + server.base + "/feeds/";
        final Subscription kitchen = new Subscription();
        kitchen.accountID = ANN;
        kitchen.id = feeds + "kitchen-notes";
        final String unlabeled = DBHelper.INSTANCE.getUserUnlabeledCategoryID(ANN);
        final GReaderHelper reader = GReaderHelper.INSTANCE;

        // the unlabeled category is local only: a change of it alone sends nothing
        assertFalse(reader.changeFeedLabels(app(), kitchen, Arrays.asList(unlabeled), Arrays.asList(unlabeled), false));
        // Added [Food, unlabeled, Home] minus removed [unlabeled]: only Food and Home reach the
        // server, in that order.
        assertTrue(reader.changeFeedLabels(app(), kitchen, Arrays.asList(ann.label("Food"), unlabeled, ann.label("Home")),
                Arrays.asList(unlabeled), false));
        assertEquals(Arrays.asList("Food", "Home"), ann.subscription(kitchen.id).labels);
        // A single call can add and remove labels at once: Soup is added while Food and Home are
        // dropped, and Soup is left alone.
        assertTrue(reader.changeFeedLabels(app(), kitchen, Arrays.asList(ann.label("Soup")), Arrays.asList(ann.label("Food"), ann.label("Home")), false));
        assertEquals(Arrays.asList("Soup"), ann.subscription(kitchen.id).labels);
        // A new category name is appended after the existing labels.
        assertTrue(reader.addFeedNewCategory(app(), kitchen, "Winter", false));
        assertEquals(Arrays.asList("Soup", "Winter"), ann.subscription(kitchen.id).labels);

        // a bundle: all its feeds under a label of its title, the subscribed ones too
        final FeedBundle home = FeedManagerHelper.INSTANCE.getBundles(app(), ANN).get(1);
        assertEquals("Home", home.title);
        assertTrue(reader.addBundleSubscription(app(), home, ANN, false));
        // kitchen was already subscribed and gains Home at the end, while garden-diary, newly
        // subscribed, gets Home only.
        assertEquals(Arrays.asList("Soup", "Winter", "Home"), ann.subscription(kitchen.id).labels);
        assertEquals(Arrays.asList("Home"), ann.subscription(feeds + "garden-diary").labels);

        // a feed by URL: one already there counts as done, a site's address finds its feed, an unknown one fails
        assertTrue(reader.addSubscription(app(), server.base + "/feeds/tech-daily", ANN, false));
        // A site's address resolves to its feed, so the subscription is stored under the feed id
        // that ends in space-log.
        assertTrue(reader.addSubscription(app(), server.base + "/sites/space-log", ANN, false));
        assertNotNull(ann.subscription(feeds + "space-log"));
        assertFalse(reader.addSubscription(app(), server.base + "/feeds/nowhere", ANN, false));
        assertNull(ann.subscription(feeds + "nowhere"));
        final Subscription unknown = new Subscription();
        unknown.accountID = ANN;
        unknown.id = feeds + "nowhere";
        // Title and unsubscribe edits for a feed that the user does not have return false.
        assertFalse(reader.changeFeedTitle(app(), unknown, "Nothing", false));
        assertFalse(reader.unsubscribeFeed(app(), unknown, false));

        // the directory's last page, and a search without hits
        final SearchResult last = FeedManagerHelper.INSTANCE.getSearchResult(app(), "sample", 5, ANN);
        assertEquals(2, last.results.size());
        assertFalse(last.pagestatus.hasnextpage);
        assertTrue(FeedManagerHelper.INSTANCE.getSearchResult(app(), "zzz", 0, ANN).results.isEmpty());
    }

    @Test
    public void localLabelsAndCounts() {
        final SQLiteDatabase db = FeedsSyncOpenHelper.getFeedsDB(app());
        final long feed = insert("Feed", "account_id", "me@x", "feed_id", "feed/f", "title", "F");
        final long a = insert("Category", "account_id", "me@x", "category_id", "user/1/label/A", "label", "A");
        final long b = insert("Category", "account_id", "me@x", "category_id", "user/1/label/B", "label", "B");
        // The unlabeled category starts at count 2 and read 0, so later totals show exactly what
        // the feed brings to it.
        final long none = insert("Category", "account_id", "me@x", "category_id", "me@x/unlabeled", "label", "me@x/unlabeled", "count", 2);
        insert("Feed_Category_JOIN", "Feed_id", feed, "Category_id", a);
        // Four items, of which only i == 0 is read, so category A holds 4 in total and 1 read.
        for (int i = 0; i < 4; i++) {
            insert("Item", "item_id", "i" + i, "title", "I", "foreign_feed_id", feed, "st_read", i == 0 ? 1 : 0);
        }
        assertCounts(db, a, 4, 1);

        // moved from A to B: the counts move with the feed
        DBHelper.INSTANCE.changeFeedCategories(db, DBHelper.INSTANCE.getSubscriptionFromDB(db, feed),
                Arrays.asList("user/1/label/B"), Arrays.asList("user/1/label/A"));
        assertCounts(db, a, 0, 0);
        assertCounts(db, b, 4, 1);
        assertEquals("B", DBHelper.INSTANCE.getSubscriptionFromDB(db, feed).categories.get(0).label);

        // B deleted: the feed, left without a label, goes to the unlabeled category with its counts
        DBHelper.INSTANCE.deleteCategoryFromDB(db, DBHelper.INSTANCE.getCategoryFromDB(db, b));
        assertNull(DBHelper.INSTANCE.getCategoryFromDB(db, b));
        // With no label left, the feed falls back to the unlabeled category: 2 + 4 = 6 in total
        // and 0 + 1 = 1 read.
        assertCounts(db, none, 6, 1);
        final Subscription subscription = DBHelper.INSTANCE.getSubscriptionFromDB(db, feed);
        // _id is wrapped in a list so that it compares against singletonList(none) as a boxed
        // Long.
        assertEquals(Collections.singletonList(none), Arrays.asList(subscription.categories.get(0)._id));

        // unsubscribed: its counts leave the category, the feed and its items go
        DBHelper.INSTANCE.deleteSubscriptionFromDB(db, subscription);
        // Unsubscribing takes the feed's 4/1 back out: 6 - 4 = 2 and 1 - 1 = 0.
        assertCounts(db, none, 2, 0);
        assertNull(DBHelper.INSTANCE.getSubscriptionFromDB(db, feed));
        // The feed's items must be deleted with it, so a raw count of the rows still pointing at
        // its id must be 0.
        final Cursor items = db.rawQuery("SELECT COUNT(*) FROM Item WHERE foreign_feed_id=" + feed, null);
        items.moveToFirst();
        assertEquals(0, items.getInt(0));
        items.close();
    }

    /**
     * Both numbers are compared as one "count/read" string, so a failure shows the two values
     * together.
     */
    private static void assertCounts(SQLiteDatabase db, long category, int count, int readCount) {
        final Category c = DBHelper.INSTANCE.getCategoryFromDB(db, category);
        assertEquals(count + "/" + readCount, c.count + "/" + c.readCount);
    }
}
