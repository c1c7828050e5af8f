/*
 * Checks filter matching directly against the local databases, with rows inserted by JobRig.insert
 * instead of synced. matching() sets up three feeds in two accounts and one label, applies a fresh
 * mark-read filter per case and compares the match counts, then applies a watch filter and checks
 * its effects on the Item rows, its hit count and its Item_Filter links. sameFilterAndRestore()
 * checks that an identical filter is not stored twice and that a backup brings filters back after
 * one is disabled and another deleted.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.app;
import static com.sollerel.jreader.JobRig.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.sollerel.jreader.filter.FilterHelper;
import com.sollerel.jreader.filter.FilterOpenHelper;
import com.sollerel.jreader.filter.JReaderFilter;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** How a filter matches items (wildcards and escapes, condition, content, feed, label, already filtered) and what it does to them. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    private static final int CONTAINS = FilterOpenHelper.FILT_CONDITION_CONTAINS;
    private static final int READ = FilterOpenHelper.FILT_ACTION_MARK_READ;
    private static final int WATCH = FilterOpenHelper.FILT_ACTION_MARK_WATCHED;

    @Test
    public void matching() {
        // insert returns the new row id, used below as the foreign key of items and joins.
        final long tech = insert("Feed", "account_id", "me@x", "feed_id", "feed/t", "title", "Tech");
        final long kitchen = insert("Feed", "account_id", "me@x", "feed_id", "feed/k", "title", "Kitchen");
        final long techToo = insert("Feed", "account_id", "you@x", "feed_id", "feed/t", "title", "Tech"); // the same feed in another account
        // Only Kitchen is joined to the Food label, so label filters reach Kitchen's items alone.
        insert("Feed_Category_JOIN", "Feed_id", kitchen, "Category_id", insert("Category", "account_id", "me@x", "category_id", "user/1/label/Food", "label", "Food"));
        item(tech, "Phones get bigger screens", "Screens keep growing.", 0);
        item(tech, "A faster build tool", "Half the time.", 0);
        item(techToo, "Tablets get thinner", "Slim", 0);
        item(tech, "What?! Really.", "Yes", 0);
        // filtered=1 marks an item already handled: "bread" below finds 3 of the 4 bread titles
        // with all false and all 4 with all true.
        item(tech, "Really, bread", "An old item", 1);
        item(kitchen, "Bread in an hour", "Flour, water, salt.", 0);
        item(kitchen, "100% rye_bread", "Dark", 0);
        item(kitchen, "100 ryeXbread", "Light", 0);

        assertEquals(3, apply("bread", CONTAINS, false, null, null, false)); // skips the filtered item
        assertEquals(4, apply("b.ead", CONTAINS, false, null, null, true)); // . is one character
        // Matches "Phones get bigger screens": phones, any run, then screens, regardless of case.
        assertEquals(1, apply("phones*screens", CONTAINS, false, null, null, true)); // * is any run
        // Only "100% rye_bread" matches; "100 ryeXbread" would too if % stood for any run.
        assertEquals(1, apply("100%", CONTAINS, false, null, null, true)); // % and _ are plain
        // Likewise only "rye_b" literally; if _ were any one character, "ryeXb" would match as
        // well.
        assertEquals(1, apply("rye_b", CONTAINS, false, null, null, true));
        // The escaped dot is literal, so "What?! Really." matches and "Really, bread" does not.
        assertEquals(1, apply("Really!.", CONTAINS, false, null, null, true)); // ! escapes . and *
        // Here ! is followed by a space, neither . nor *, and is matched as a plain character, as
        // is ?.
        assertEquals(1, apply("t?! r", CONTAINS, false, null, null, true));
        // "A faster build tool" starts with "a fast"; no title starts with "fast".
        assertEquals(1, apply("a fast", FilterOpenHelper.FILT_CONDITION_STARTS_WITH, false, null, null, true));
        assertEquals(0, apply("fast", FilterOpenHelper.FILT_CONDITION_STARTS_WITH, false, null, null, true));
        assertEquals(1, apply("hour", FilterOpenHelper.FILT_CONDITION_ENDS_WITH, false, null, null, true));
        // "flour" is only in the content "Flour, water, salt.", so titles alone give 0 and
        // searching content gives 1.
        assertEquals(0, apply("flour", CONTAINS, false, null, null, true));
        assertEquals(1, apply("flour", CONTAINS, true, null, null, true)); // content too
        // In Tech only "Really, bread" has bread, counted because all is true.
        assertEquals(1, apply("bread", CONTAINS, false, "Tech", null, true));
        // "Phones get bigger screens" and "Tablets get thinner", the latter in the other account's
        // Tech feed, so feed matches go by title across accounts.
        assertEquals(2, apply("get", CONTAINS, false, "Tech", null, true)); // in both feeds titled Tech
        assertEquals(3, apply("bread", CONTAINS, false, null, "Food", true));
        assertEquals(0, apply("bread", CONTAINS, false, null, "Drinks", true));
        assertEquals(0, apply("bread", CONTAINS, false, "Gone", null, true));
        // what a match does: watch or read, the hit counted, the item marked filtered
        final JReaderFilter watch = filter("*bread", CONTAINS, false, null, null, WATCH);
        assertEquals(4, FilterHelper.INSTANCE.applyFilter(FilterOpenHelper.getFiltersDB(app()), db(), watch, true));
        assertEquals(4, FilterHelper.INSTANCE.getFilterByID(app(), watch._id).hits);
        assertEquals(4, count("watched=1 AND filtered=1"));
        // "A faster build tool" was marked read by the starts-with filter earlier and not watched
        // by this one, yet carries filtered=1.
        assertEquals(1, count("st_read=1 AND watched=0 AND filtered=1 AND title='A faster build tool'"));
        assertEquals(4, count("_id IN (SELECT foreign_Item_id FROM Item_Filter WHERE filter_id=" + watch._id + ")"));
        // Disabled, the same filter matches nothing even with all set.
        watch.enabled = false;
        assertEquals(0, FilterHelper.INSTANCE.applyFilter(FilterOpenHelper.getFiltersDB(app()), db(), watch, true));
    }

    @Test
    public void sameFilterAndRestore() throws Exception {
        FilterHelper.INSTANCE.deleteAllFilters(app()); // the helpers' database handles outlive a test method
        final JReaderFilter first = filter("comet", CONTAINS, false, null, null, WATCH);
        final JReaderFilter same = filter("comet", CONTAINS, false, null, null, READ);
        // Same text, condition, content, feed and label count as the same filter even with another
        // action, so no row is written and _id stays 0.
        assertEquals(0, same._id); // not added twice
        assertEquals(1, FilterHelper.INSTANCE.getFilters(app()).size());
        filter("probe", CONTAINS, true, null, null, READ);

        // External storage is marked mounted and the service started before the backup calls.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildService(JReaderService.class).create().startCommand(0, 1);
        final File backup = FilterHelper.INSTANCE.getNewBackupFile(app());
        assertTrue(FilterHelper.INSTANCE.backupFilters(app(), backup));
        // Between backup and restore the first filter is disabled and the second in list order
        // deleted.
        FilterHelper.INSTANCE.enableFilter(app(), first._id, false);
        FilterHelper.INSTANCE.deleteFilter(app(), FilterHelper.INSTANCE.getFilters(app()).get(1)._id);
        assertTrue(FilterHelper.INSTANCE.restoreFilters(app(), backup));
        assertEquals(2, FilterHelper.INSTANCE.getFilters(app()).size()); // the kept one updated, the deleted one back
        assertTrue(FilterHelper.INSTANCE.getFilterByID(app(), first._id).enabled);
        // getBackedUpFiles lists the file just written first.
        assertEquals(backup.getName(), FilterHelper.INSTANCE.getBackedUpFiles(app())[0].getName());
    }

    private static SQLiteDatabase db() {
        return FeedsSyncOpenHelper.getFeedsDB(app());
    }

    /**
     * Each item gets a Content row whose content and content_text both hold text; item_id reuses
     * the title.
     */
    private static void item(long feed, String title, String text, int filtered) {
        final long id = insert("Item", "item_id", title, "title", title, "foreign_feed_id", feed, "filtered", filtered);
        insert("Content", "content", text, "content_text", text, "foreign_Item_id", id);
    }

    private static JReaderFilter filter(String text, int condition, boolean content, String feed, String label, int action) {
        final JReaderFilter filter = new JReaderFilter();
        filter.filterText = text;
        filter.condition = condition;
        filter.searchContent = content;
        filter.feed = feed;
        filter.label = label;
        filter.action = action;
        filter.enabled = true;
        FilterHelper.INSTANCE.writeOrUpdateFilter(app(), filter, false);
        return filter;
    }

    /** Applies a mark-read filter and returns how many items it matched. */
    private static int apply(String text, int condition, boolean content, String feed, String label, boolean all) {
        final JReaderFilter filter = filter(text, condition, content, feed, label, READ);
        return FilterHelper.INSTANCE.applyFilter(FilterOpenHelper.getFiltersDB(app()), db(), filter, all);
    }

    /**
     * Counts the Item rows meeting a raw SQL condition, spliced in as given.
     */
    private static int count(String where) {
        final Cursor c = db().rawQuery("SELECT COUNT(*) FROM Item WHERE " + where, null);
        c.moveToFirst();
        final int n = c.getInt(0);
        c.close();
        return n;
    }
}
