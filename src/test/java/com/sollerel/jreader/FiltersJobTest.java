/*
 * Drives filters through the UI and a sync: a filter made from a starred item's context menu, the
 * filter manager adding, searching, sorting and editing filters, regex filters including one that
 * doesn't compile, a sync whose new items meet the saved filters, then backup, delete, restore and
 * deletion of backups. Item state is read back from the local Item table with state(), filter rows
 * from the manager's list, and each editor is built by edit() from the intent the previous
 * activity started. The steps depend on each other: the counts of four and five filters near the
 * end follow from the five saved before them. A last step checks that a filter whose label no
 * longer exists keeps it when edited and saved again.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.app;
import static com.sollerel.jreader.JobRig.listed;
import static com.sollerel.jreader.JobRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.items.ItemsActivity;
import com.sollerel.jreader.filter.FilterHelper;
import com.sollerel.jreader.filter.FilterManagerActivity;
import com.sollerel.jreader.filter.JReaderFilter;
import com.sollerel.jreader.filter.JReaderFilterEditActivity;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import readerserver.ReaderServer;

/** The filter manager and the filter editor, the filters acting during sync, a filter from an item's menu. */
@RunWith(RobolectricTestRunner.class)
public class FiltersJobTest {

    @Test
    public void filters() throws Exception {
        // External storage is marked mounted up front for the backup and restore steps at the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JobRig.signIn("ann.reader@example.com", "ann-secret-1");
        final CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().visible().get();

        // a filter from a starred item's context menu: prefilled with its title, mark read
        JobRig.click(list(categories, R.id.fragment_list), categories.getString(R.string.list_all_starred));
        final ItemsActivity items = Robolectric.buildActivity(ItemsActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().visible().get();
        // The add-filter context item opens the editor with the row's title already in the filter
        // field.
        JobRig.contextMenu(list(items, R.id.fragment_list), "Soup for cold days", R.id.items_list_context_menu_add_filter);
        JReaderFilterEditActivity edit = edit(items);
        final EditText text = (EditText) edit.findViewById(R.id.activity_filter_edittext_filter);
        assertEquals("Soup for cold days", text.getText().toString());
        // "So" is two characters and refused as too short; the editor must not finish.
        text.setText("So");
        shadowOf(edit).clickMenuItem(R.id.activity_filter_menu_save);
        assertEquals(edit.getString(R.string.activity_filter_edittext_validation_error_too_short), text.getError());
        assertFalse(edit.isFinishing());
        // Spinner position 0 marks matches read, as the st_read check shows; position 1 watches
        // them, as the bridge check shows.
        save(edit, "Soup", 0);
        until("filter applied", () -> state("Soup for cold days", "st_read") == 1);

        // the manager: add two more, search, sort, edit
        shadowOf(categories).clickMenuItem(R.id.jreader_activity_menu_filter_manager);
        final ActivityController<FilterManagerActivity> controller = ReaderFlow.open(categories, FilterManagerActivity.class);
        final FilterManagerActivity manager = controller.get();
        // Passing 0 makes list() find the manager's list by its fragment tag.
        final ListView filters = list(manager, 0);
        until("listed", () -> listed(filters, "Soup"));
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_add_new_filter);
        save(edit(manager), "comet", 2);
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_add_new_filter);
        save(edit(manager), "bridge", 1);
        until("watched", () -> state("New bridge opens", "watched") == 1);
        controller.pause().resume(); // back from the editor
        // Soup, comet and bridge make three filters, counted only after the resume.
        until("three filters", () -> filters.getCount() == 3);
        // The search action is found by its title text among the window's views and clicked; the
        // field it opens is then found as the first AutoCompleteTextView.
        find(manager.getWindow().getDecorView(), v -> v instanceof TextView
                && manager.getString(R.string.activity_filter_manager_menu_search_title).contentEquals(((TextView) v).getText())).performClick();
        JobRig.idle();
        final AutoCompleteTextView search = (AutoCompleteTextView) find(manager.getWindow().getDecorView(), v -> v instanceof AutoCompleteTextView);
        assertEquals("Soup", search.getAdapter().getItem(0)); // the suggestions, from the first list loaded
        search.setText("com");
        // "com" narrows the list to comet; clearing the text brings back all three.
        until("search", () -> filters.getCount() == 1 && listed(filters, "comet"));
        search.setText("");
        until("all", () -> filters.getCount() == 3);
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_sort_action);
        // Sorting by action orders comet (2), bridge (1), Soup (0), from the highest spinner
        // position down.
        until("sorted by action", () -> texts(filters).equals(Arrays.asList("comet", "bridge", "Soup")));
        // The editor opened for bridge shows action position 1; saving it as probe with position 0
        // replaces bridge in the list.
        JobRig.row(filters, "bridge").findViewById(R.id.activity_filter_manager_item_imagebutton_edit_filter).performClick();
        edit = edit(manager);
        assertEquals(1, ((Spinner) edit.findViewById(R.id.activity_filter_spinner_action)).getSelectedItemPosition());
        save(edit, "probe", 0);
        controller.pause().resume(); // back from the editor
        until("edited filter listed", () -> listed(filters, "probe") && !listed(filters, "bridge"));
        // a regular expression, in titles and contents: watches "Rain ends drought" (content "Three days of rain.")
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_add_new_filter);
        edit = edit(manager);
        ((RadioButton) edit.findViewById(R.id.activity_filter_radio_type_regex)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.activity_filter_checkbox_searchcontent)).setChecked(true);
        // The alternation matches text starting with Tram or Three days; "Tram line extended",
        // added on the server below, is met by ^Tram during the sync.
        save(edit, "^Tram|^Three days", 1);
        until("regex applied", () -> state("Rain ends drought", "watched") == 1);
        // one that doesn't compile matches nothing, when saved and in the sync below
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_add_new_filter);
        edit = edit(manager);
        ((RadioButton) edit.findViewById(R.id.activity_filter_radio_type_regex)).setChecked(true);
        // "(abc" has an unclosed group.
        save(edit, "(abc", 0);

        // during sync: a new feed's items meet the filters; the watch filter raises its notification
        final ReaderServer server = TestServer.get();
        synchronized (server) {
            // Space Log is subscribed on the server and given a new item whose title starts with
            // Tram.
            final ReaderServer.Subscription space = new ReaderServer.Subscription();
            space.id = "feed/" + server.base + "/feeds/space-log";
            space.title = "Space Log";
            server.user("ann.reader@example.com").subscriptions.add(space);
            final ReaderServer.Item tram = new ReaderServer.Item();
            tram.num = 0xd00403L;
            tram.title = "Tram line extended";
            tram.link = server.base + "/articles/space-3.html";
            tram.content = "<p>Two more stops.</p>";
            tram.timestampUsec = System.currentTimeMillis() * 1000L;
            tram.feed = server.feeds.get(space.id);
            tram.feed.items.add(tram);
            server.items.put(tram.num, tram);
        }
        JobRig.sync();
        // Each synced item shows only its own filter's effect: comet watched and not read, probe
        // read and not watched, Tram watched by the regex.
        assertEquals(1, state("A comet returns", "watched"));
        assertEquals(0, state("A comet returns", "st_read"));
        assertEquals(1, state("Probe reaches orbit", "st_read"));
        assertEquals(0, state("Probe reaches orbit", "watched"));
        assertEquals(1, state("Tram line extended", "watched"));
        // The watch matches leave a notification posted under the id the test looks up.
        assertNotNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9002));

        // back up, delete one, delete all, restore, delete the older backups
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_backup_filters);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Backups go to the app's external files directory, which holds one file after the backup.
        final File dir = manager.getExternalFilesDir(null);
        until("backup", () -> dir.list().length == 1);
        // A copy named as an older backup; the restore dialog lists it second, after the fresh
        // backup.
        final File older = new File(dir, "filters_2000-01-01_00-00");
        Files.copy(dir.listFiles()[0].toPath(), older.toPath());
        JobRig.row(filters, "Soup").findViewById(R.id.activity_filter_manager_item_imagebutton_delete_filter).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five filters were saved (Soup, comet, probe, the regex and "(abc"), so deleting Soup
        // leaves four.
        until("deleted", () -> filters.getCount() == 4 && !listed(filters, "Soup"));
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_delete_all_filters);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("all deleted", () -> filters.getCount() == 0);
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_restore_filters);
        final AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(older.getName(), choose.getListView().getItemAtPosition(1));
        // Position 0 is the fresh backup, taken while all five filters existed, so restoring it
        // brings Soup back.
        choose.getListView().performItemClick(null, 0, 0);
        until("restored", () -> filters.getCount() == 5 && listed(filters, "Soup"));
        shadowOf(manager).clickMenuItem(R.id.activity_filter_manager_menu_delete_backup_files);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the backups empties the directory, including the copy made above, and shows the
        // success toast.
        until("backups deleted", () -> dir.list().length == 0);
        assertEquals(manager.getString(R.string.activity_filter_manager_toast_delete_backups_success), ShadowToast.getTextOfLatestToast());

        // a filter for a label that is gone (a backup of old): saved again, it keeps its label
        final JReaderFilter old = new JReaderFilter();
        old.filterText = "harvest";
        old.label = "Gone label";
        old.enabled = true;
        final long oldID = FilterHelper.INSTANCE.writeOrUpdateFilter(manager, old, false);
        controller.pause().resume();
        until("old filter listed", () -> listed(filters, "harvest"));
        JobRig.row(filters, "harvest").findViewById(R.id.activity_filter_manager_item_imagebutton_edit_filter).performClick();
        // Saving through the editor changes the text; the label read back by id must be unchanged.
        save(edit(manager), "harvests", 0);
        assertEquals("Gone label", FilterHelper.INSTANCE.getFilterByID(manager, oldID).label);
    }

    /**
     * A non-zero id finds the fragment by id; 0 means the filter manager's list, found by its tag
     * filter_manager_list.
     */
    private static ListView list(android.support.v4.app.FragmentActivity activity, int id) {
        return ((ListFragment) (id != 0 ? activity.getSupportFragmentManager().findFragmentById(id)
                : activity.getSupportFragmentManager().findFragmentByTag("filter_manager_list"))).getListView();
    }

    /**
     * Depth-first search returning the first view, parent before children, for which match holds,
     * or null when none does.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds the editor from the intent the given activity started last, so the click that starts
     * it must come first.
     */
    private static JReaderFilterEditActivity edit(Activity from) {
        return Robolectric.buildActivity(JReaderFilterEditActivity.class, shadowOf(from).getNextStartedActivity()).setup().visible().get();
    }

    /**
     * Sets text and spinner position, clicks save and asserts the editor is finishing, so a
     * refused save fails here.
     */
    private static void save(JReaderFilterEditActivity edit, String text, int action) {
        ((EditText) edit.findViewById(R.id.activity_filter_edittext_filter)).setText(text);
        ((Spinner) edit.findViewById(R.id.activity_filter_spinner_action)).setSelection(action);
        shadowOf(edit).clickMenuItem(R.id.activity_filter_menu_save);
        assertTrue(edit.isFinishing());
    }

    /**
     * Reads one int column of the first Item row with that title; the title is bound as an
     * argument, the column spliced into the SQL, and a missing row fails with the title as
     * message.
     */
    private static int state(String title, String column) {
        final Cursor c = FeedsSyncOpenHelper.getFeedsDB(app()).rawQuery("SELECT " + column + " FROM Item WHERE title=?", new String[] { title });
        try {
            assertTrue(title, c.moveToFirst());
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Each row's view is built through the adapter instead of read from the list's children, so
     * rows not on screen are included, in adapter order.
     */
    private static List<String> texts(ListView list) {
        final List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.activity_filter_manager_item_textview_filter)).getText().toString());
        }
        return texts;
    }
}
