/*
 * Starts the launcher with a stored last-sync time, opens the preferences screen from its options
 * menu and checks both the listed keys and the effects of a change: the mobile-data summary, the
 * service alarm's time for a new sync interval, its removal for manual sync, and the hide-read
 * menu title. It then fakes the install time and cache files and reads the about text. The
 * preferences are reached by list position, computed from the keys collected in screen order.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobTools.tapRow;
import static com.sollerel.jreader.JobTools.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.preferences.JReaderPreferences;
import com.sollerel.jreader.preferences.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preferences screen from the menu, a changed preference at work, the about section. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PreferencesTest {

    /**
     * One minute in milliseconds; the alarm times below are in milliseconds.
     */
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void preferencesFromTheMenu() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // the last sync ran 5 minutes ago
        final long lastRun = System.currentTimeMillis() - 5 * MINUTE;
        PrefsHelper.shPrefs.edit().putLong(app.getString(R.string.prefs_sync_last_run_timestamp), lastRun).commit();
        final CategoriesActivity main = JobTools.launch();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is due at the last run plus the interval in effect before any change plus 10
        // seconds: with the last run 5 minutes ago that is 25 minutes and 10 seconds from now.
        assertEquals(lastRun + 30 * MINUTE + 10000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_preferences);
        final JReaderPreferences prefs = Robolectric.buildActivity(JReaderPreferences.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        // The tall h2000dp screen lets every preference row be laid out at once, which tapping by
        // position needs because it takes the child at position minus the first visible one.
        final ListView list = prefs.getListView();
        final List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Keys are collected in list order, so keys.indexOf gives the row position that
            // tapRow(list, int) expects.
            keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        }
        // every preference that PrefsHelper reads for the user is on the screen
        assertTrue(keys.containsAll(Arrays.asList("prefs_view_theme_selection", "prefs_view_hide_read", "prefs_view_items_sort",
                "prefs_view_confirm_mark_read", "prefs_sync_update_interval", "prefs_sync_update_max_entries", "prefs_sync_use_packet_data",
                "prefs_sync_notify_icon", "prefs_sync_cache_full_page_user_agent", "prefs_filter_defaults_search_content",
                "prefs_filter_defaults_search_condition", "prefs_filter_defaults_action", "prefs_analytics_enabled", "prefs_about_about_app")));

        // "Sync over mobile data" says that sync waits for Wi-Fi only when unticked
        final String packetData = app.getString(R.string.settings_use_packet_data), offSummary = app.getString(R.string.settings_use_packet_data_summary);
        // The summary is expected to be hidden at first, while the box is ticked, and to show once
        // the tap unticks it.
        assertFalse(JobTools.text(JobTools.row(list, packetData)).contains(offSummary));
        tapRow(list, packetData);
        assertTrue(JobTools.text(JobTools.row(list, packetData)).contains(offSummary));

        // sync every 2 hours: the service's alarm moves to the last run + 2 h
        tapRow(list, keys.indexOf("prefs_sync_update_interval"));
        // Row 4 of the interval dialog is expected to select 120 minutes.
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 4);
        assertEquals(120, PrefsHelper.SYNC_UPDATE_INTERVAL);
        // The new interval is applied to the stored last run, not to now: lastRun plus 7,200,000
        // ms plus 10,000 ms.
        assertEquals(lastRun + 120 * MINUTE + 10000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // "Manual only" leaves no alarm behind that would still start a sync
        tapRow(list, keys.indexOf("prefs_sync_update_interval"));
        // Row 0 selects manual sync, stored as an interval of 0.
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        assertEquals(0, PrefsHelper.SYNC_UPDATE_INTERVAL);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // read items shown again: the main menu offers to hide them
        assertTrue(PrefsHelper.VIEW_HIDE_READ);
        // Tapping the checkbox row turns hiding read items off.
        tapRow(list, keys.indexOf("prefs_view_hide_read"));
        assertFalse(PrefsHelper.VIEW_HIDE_READ);
        // The menu is built and prepared anew, so its title shows the preference as it is now.
        assertEquals(app.getString(R.string.jreader_activity_menu_hide_read_title),
                JobTools.menu(main).findItem(R.id.jreader_activity_menu_hide_read).getTitle().toString());

        // the about section: the host installed the app a day ago (its APK holds no classes.dex);
        // the app keeps 2500 bytes in its cache and 3000 in the external cache
        final long installed = System.currentTimeMillis() - 24 * 60 * MINUTE;
        // Changing the mutable package info makes the faked install and update times visible to
        // the about screen.
        final PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = installed;
        info.lastUpdateTime = installed;
        // 2500 bytes are expected to read as "2.5 kB", so sizes are counted in thousands of bytes.
        write(new File(app.getCacheDir(), "a"), 2500);
        write(new File(app.getExternalCacheDir(), "b"), 3000);
        tapRow(list, keys.indexOf("prefs_about_about_app"));
        final TextView about = prefs.findViewById(R.id.prefs_about_app_content_text);
        // The about text is filled in by background work; waitFor polls for up to 300 rounds of 50
        // ms before asserting.
        waitFor(() -> about.getText().toString().contains("Website"));
        final String text = about.getText().toString();
        // The expected install time uses the default locale's short date and time format.
        final java.text.DateFormat format = java.text.SimpleDateFormat.getInstance();
        assertTrue(text, text.contains("Version: 1.0"));
        assertTrue(text, text.contains("Installed: " + format.format(new java.util.Date(installed))));
        assertTrue(text, text.contains("App data: "));
        assertTrue(text, text.contains("Cache: 2.5 kB"));
        assertTrue(text, text.contains("External cache: 3.0 kB"));
    }

    /**
     * Writes size zero bytes, so the file's length is exactly size.
     */
    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
