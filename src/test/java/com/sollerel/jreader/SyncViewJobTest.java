/*
 * Drives the sync and view settings screen end to end under Robolectric. The test opens the
 * manager from the launcher menu and edits label, feed and global settings. It checks that they
 * survive a recreate and are written to the sync_view_settings preferences. It then walks
 * categories, feeds and items to check that expanded rows and the built-in preview follow the
 * effective setting. Last, it checks that unticking custom falls back, that a sync skips the
 * disabled feed, and that the help dialog opens. The helpers re-find list rows after each idle,
 * because the adapters may rebind them.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.app;
import static com.sollerel.jreader.JobRig.idle;
import static com.sollerel.jreader.JobRig.row;
import static com.sollerel.jreader.JobRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.feeds.FeedsActivity;
import com.sollerel.jreader.activity.items.ItemsActivity;
import com.sollerel.jreader.activity.items.ItemsPreviewActivity;
import com.sollerel.jreader.syncmanager.SyncViewManagerActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sync and view settings pages, their inheritance, and their use by sync, the item list and the preview. */
@RunWith(RobolectricTestRunner.class)
public class SyncViewJobTest {

    /**
     * One scenario whose steps depend on each other: the item checks rely on the label, feed and
     * global changes made earlier, and the untick relies on the Tech Daily values set before it.
     */
    @Test
    public void settings() throws Exception {
        // spinners report a selection on layout, to the listener they have then, as on a device
        // (Robolectric's default calls the old listener at once when a recycled row is rebound)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        JobRig.signIn("ann.reader@example.com", "ann-secret-1");
        final CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().visible().get();
        shadowOf(categories).clickMenuItem(R.id.jreader_activity_menu_sync_view_manager);
        // The manager is built from the intent that the menu click started, so it gets whatever
        // extras the launcher put in it.
        final ActivityController<SyncViewManagerActivity> controller = Robolectric.buildActivity(SyncViewManagerActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().visible();

        // label "Daily reads": custom, 8 summary lines; its feed World News Digest inherits them
        ExpandableListView page = page(controller.get(), 1);
        // Custom is ticked before the spinner is changed, so that the spinner change is kept as
        // the label's own value.
        custom(page, "Daily reads").performClick();
        ((Spinner) child(page, "Daily reads").findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_length)).setSelection(4);
        // With real spinner selection, the choice only reaches the listener on layout, so the
        // looper must run before the tab switch.
        idle();
        page = page(controller.get(), 2);
        // Not custom, the feed shows its label's values: position 4 here, and 8 lines on the item
        // row later.
        assertFalse(custom(page, "World News Digest").isChecked());
        assertEquals(4, ((Spinner) child(page, "World News Digest").findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_length)).getSelectedItemPosition());

        // Kitchen Notes: custom, sync disabled
        custom(page, "Kitchen Notes").performClick();
        // The effect of disabling Kitchen Notes is checked at the end, by the item count after a
        // sync.
        child(page, "Kitchen Notes").findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_sync_radio_disable).performClick();
        // Tech Daily: custom, 1 line, largest font, author, browser full screen without title and JavaScript
        custom(page, "Tech Daily").performClick();
        View tech = child(page, "Tech Daily");
        ((Spinner) tech.findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_length)).setSelection(0);
        ((Spinner) tech.findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_font_size)).setSelection(3);
        idle();
        // Idling may rebind the row, so the child is looked up again before the radio and check
        // boxes are clicked.
        tech = child(page, "Tech Daily");
        tech.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_post_meta_radio_author).performClick();
        // Each click toggles. Full screen and hide title go on, and JavaScript goes off, as the
        // preview checks below show against the default in the World News Digest preview.
        tech.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser_full_screen).performClick();
        tech.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser_hide_title).performClick();
        tech.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser_javascript).performClick();

        // saved: a restart of the screen shows them, and they are stored for the next process
        controller.recreate();
        page = page(controller.get(), 2);
        assertTrue(custom(page, "Tech Daily").isChecked());
        assertEquals(0, ((Spinner) child(page, "Tech Daily").findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_length)).getSelectedItemPosition());
        // Mode 0 is MODE_PRIVATE. The map's string is also the failure message, so a failed check
        // prints what was stored.
        final String stored = app().getSharedPreferences("sync_view_settings", 0).getAll().toString();
        // The three parts show the Tech Daily key, its one-line summary length and Kitchen Notes'
        // disabled sync.
        assertTrue(stored, stored.contains("tech-daily=") && stored.contains("LINES_1") && stored.contains("DISABLED"));

        // global: custom, large summary font, for the feeds without a custom feed or label setting
        page = page(controller.get(), 0);
        // The global group's title comes from resources; custom() upper-cases it to match the
        // row's text.
        custom(page, categories.getString(R.string.activity_sync_view_frag_item_group_global_title)).performClick();
        ((Spinner) child(page, categories.getString(R.string.activity_sync_view_frag_item_group_global_title))
                .findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_font_size)).setSelection(2);
        idle();
        // The feeds tab is kept in page for the untick step after the item checks.
        page = page(controller.get(), 2);

        // the item lists and the preview follow the settings
        JobRig.click(list(categories), categories.getString(R.string.list_all_labels));
        final FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, shadowOf(categories).getNextStartedActivity()).setup().visible().get();
        View item = expand(feeds, "Tech Daily", "Batteries that last a week");
        TextView summary = (TextView) item.findViewById(R.id.items_list_item_description);
        assertEquals(1, summary.getMaxLines());
        // getTextSize is in pixels, so the expected sp value is scaled. Font position 3 gives 18
        // sp; the 0.5 allows for rounding.
        assertEquals(18 * app().getResources().getDisplayMetrics().scaledDensity, summary.getTextSize(), 0.5);
        assertEquals("Sam Ortiz", ((TextView) item.findViewById(R.id.items_list_item_meta_feed_title)).getText().toString());
        ItemsPreviewActivity preview = preview(item);
        assertTrue((preview.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(((WebView) preview.findViewById(R.id.activity_items_preview_webView)).getSettings().getJavaScriptEnabled());
        item = expand(feeds, "World News Digest", "New bridge opens");
        summary = (TextView) item.findViewById(R.id.items_list_item_description);
        // World News Digest takes its label's custom values: 8 lines, and 14 sp rather than the
        // global 16 sp. The label's setting is used before the global one.
        assertEquals(8, summary.getMaxLines());
        assertEquals(14 * app().getResources().getDisplayMetrics().scaledDensity, summary.getTextSize(), 0.5);
        assertEquals("World News Digest", ((TextView) item.findViewById(R.id.items_list_item_meta_feed_title)).getText().toString());
        preview = preview(item);
        assertEquals(0, preview.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(((WebView) preview.findViewById(R.id.activity_items_preview_webView)).getSettings().getJavaScriptEnabled());

        // unticking custom returns Tech Daily to the inherited values
        custom(page, "Tech Daily").performClick();
        idle();
        tech = child(page, "Tech Daily");
        // After the untick, Tech Daily takes the global values. Length position 2 gives the 3
        // lines below, and font position 2 gives 16 sp.
        assertEquals(2, ((Spinner) tech.findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_length)).getSelectedItemPosition());
        assertFalse(((RadioButton) tech.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_post_meta_radio_author)).isChecked());
        item = expand(feeds, "Tech Daily", "Batteries that last a week");
        summary = (TextView) item.findViewById(R.id.items_list_item_description);
        assertEquals(3, summary.getMaxLines());
        assertEquals(16 * app().getResources().getDisplayMetrics().scaledDensity, summary.getTextSize(), 0.5);
        assertEquals("Tech Daily", ((TextView) item.findViewById(R.id.items_list_item_meta_feed_title)).getText().toString());

        // the disabled feed is left out by the next sync
        assertNotEquals(0, items("kitchen-notes"));
        JobRig.sync();
        // The disabled feed's items are gone after the sync, while Tech Daily's remain.
        assertEquals(0, items("kitchen-notes"));
        assertNotEquals(0, items("tech-daily"));

        // the help chapter
        shadowOf(controller.get()).clickMenuItem(R.id.activity_sync_view_manager_menu_help);
        final View help = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The help view's first child is a TextView holding the chapter text.
        assertTrue(((TextView) ((ViewGroup) help).getChildAt(0)).getText().toString().startsWith("Sync and view settings"));
    }

    private static ListView list(android.support.v4.app.FragmentActivity activity) {
        // Each list screen keeps its ListFragment under the id fragment_list.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_list)).getListView();
    }

    /** Opens the feed's items from the feeds list and expands the item; returns its row. */
    private static View expand(FeedsActivity feeds, String feed, String title) throws Exception {
        JobRig.click(list(feeds), feed);
        // The items screen is built from the intent that the feed click started.
        final ItemsActivity items = Robolectric.buildActivity(ItemsActivity.class, shadowOf(feeds).getNextStartedActivity()).setup().visible().get();
        JobRig.click(list(items), title);
        // One second of looper time lets the work posted by the item click finish before the row
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return row(list(items), title);
    }

    /** Opens the item's page in the built-in browser from the expanded item's menu. */
    private static ItemsPreviewActivity preview(View item) {
        final ItemsActivity items = (ItemsActivity) item.getContext();
        items.findViewById(R.id.items_list_expanded_menu_ext_browser).performClick();
        // The preview is only set up, not made visible; that is enough to read its window flags
        // and WebView settings.
        return Robolectric.buildActivity(ItemsPreviewActivity.class, shadowOf(items).getNextStartedActivity()).setup().get();
    }

    private static int items(String feed) {
        // LIKE with a leading % matches any feed_id that ends in /feeds/ plus the name, whatever
        // the server base. COUNT(*) always yields one row, so moveToFirst succeeds.
        final android.database.Cursor c = com.sollerel.jreader.sync.FeedsSyncOpenHelper.getFeedsDB(app()).rawQuery(
                "SELECT COUNT(*) FROM Item INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id) WHERE Feed.feed_id LIKE ?",
                new String[] { "%/feeds/" + feed });
        c.moveToFirst();
        final int count = c.getInt(0);
        c.close();
        return count;
    }

    /** The expandable list of the tab at that index, after selecting the tab. */
    private static ExpandableListView page(SyncViewManagerActivity activity, int tab) {
        // Selecting the tab and idling attaches its fragment before it is looked up by tag.
        activity.getSupportActionBar().getTabAt(tab).select();
        idle();
        // The tags are in tab order: index 0 GLOBAL, 1 LABELS, 2 FEEDS.
        final String[] tags = { "GLOBAL", "LABELS", "FEEDS" };
        return (ExpandableListView) ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag(tags[tab])).getListView();
    }

    private static CheckBox custom(ExpandableListView page, String title) {
        // Group rows show titles upper-cased in the default locale, so the title is upper-cased
        // before the lookup.
        return (CheckBox) row(page, title.toUpperCase(Locale.getDefault())).findViewById(R.id.activity_sync_view_frag_item_group_checkBox_use_custom_settings);
    }

    /** Expands the group and returns its child row, scrolled into view. */
    private static View child(ExpandableListView page, String title) {
        final View row = row(page, title.toUpperCase(Locale.getDefault()));
        final int position = page.getPositionForView(row);
        // The flat position is turned into a packed position, and from that into the group index.
        final int group = ExpandableListView.getPackedPositionGroup(page.getExpandableListPosition(position));
        // A click toggles a group, so it is clicked only when collapsed; a second click would
        // close it again.
        if (!page.isGroupExpanded(group)) {
            page.performItemClick(row, position, page.getItemIdAtPosition(position));
            idle();
        }
        final int child = page.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        // Scrolling to the first child makes it laid out. Its view index is relative to the first
        // visible row: flat position 7 with row 5 at the top gives getChildAt(2).
        page.setSelection(child);
        idle();
        return page.getChildAt(child - page.getFirstVisiblePosition());
    }
}
