package com.sollerel.jreader;

import static com.sollerel.jreader.JobTools.tapRow;
import static com.sollerel.jreader.JobTools.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.feeds.FeedsActivity;
import com.sollerel.jreader.api.AcraHelper;
import com.sollerel.jreader.preferences.JReaderPreferences;
import com.sollerel.jreader.preferences.PrefsHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import readerserver.ReaderServer;

/** Crash reports through ACRA, analytics events through the tracker only while enabled. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AcraAnalyticsTest {

    /** The reports ACRA hands to its sender; the recorder stands in for the gone form backend. */
    private static List<CrashReportData> recordReports() {
        // The sender can run on ACRA's own thread while the test polls, so the list allows adding
        // and reading at the same time.
        final List<CrashReportData> reports = new CopyOnWriteArrayList<>();
        ACRA.getErrorReporter().setReportSender(reports::add);
        return reports;
    }

    @Test
    public void silentReportsAndAnalyticsWhileEnabled() throws Exception {
        final List<CrashReportData> reports = recordReports();
        final CategoriesActivity main = JobTools.launch();
        // the first start tells about the statistics, once
        assertEquals(main.getString(R.string.prefs_analytics_toast_text), ShadowToast.getTextOfLatestToast());
        assertTrue(PrefsHelper.ANALYTICS_TOAST_DISPLAYED);
        ShadowToast.reset();
        // A second start after the toast was shown brings no toast.
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        assertNull(ShadowToast.getTextOfLatestToast());

        // no browser and no Twitter app: following fails and is reported silently
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_share_twitter_follow);
        waitFor(() -> reports.size() == 1);
        assertEquals("true", reports.get(0).getProperty(ReportField.IS_SILENT));
        assertTrue(reports.get(0).getProperty(ReportField.STACK_TRACE).startsWith("android.content.ActivityNotFoundException"));
        // Turned off again so that the later menu clicks start their activities normally.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        final List<String> hits = ReflectionHelpers.getField(GoogleAnalyticsTracker.getInstance(), "hits");
        // A hit is recorded as category/action/label/value.
        assertTrue(hits.toString(), hits.contains("CATEGORY_SHARE/ACTION_SHARE_APP_TW_FOLLOW/LABEL_SHARE/1"));
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_preferences);
        assertEquals("CATEGORY_CLICK/ACTION_MENU/Preferences/0", hits.get(hits.size() - 1));

        // statistics turned off in the preferences: no more events
        final JReaderPreferences prefs = Robolectric.buildActivity(JReaderPreferences.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        final ListView list = prefs.getListView();
        tapRow(list, prefs.getString(R.string.settings_analytics));
        assertFalse(PrefsHelper.ANALYTICS_ENABLED);
        final int count = hits.size();
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_preferences);
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_share_email);
        // Neither of the two clicks added a hit while statistics were off.
        assertEquals(count, hits.size());
        // and on again
        tapRow(list, prefs.getString(R.string.settings_analytics));
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_preferences);
        // Back on, one click adds exactly one hit.
        assertEquals(count + 1, hits.size());
    }

    /** A list screen that closes leaves the session to the screens still open: the launcher's menu is still tracked. */
    @Test
    public void analyticsGoOnAfterAListScreenCloses() {
        final CategoriesActivity main = JobTools.launch();
        FeedsActivity.newActivity(main, JReaderProvider._ID_ALL_LABELS, JReaderProvider._ID_ALL_FEEDS);
        ReaderFlow.open(main, FeedsActivity.class).pause().stop().destroy();
        final List<String> hits = ReflectionHelpers.getField(GoogleAnalyticsTracker.getInstance(), "hits");
        final int count = hits.size();
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_preferences);
        // Only the launcher's preferences click is recorded after the list screen is destroyed, so
        // tracking was not stopped with it.
        assertEquals(Collections.singletonList("CATEGORY_CLICK/ACTION_MENU/Preferences/0"), hits.subList(count, hits.size()));
    }

    /** Custom data given with one report goes with that report only, to the forms server that the setting names; data put for later reports stays until deleted. */
    @Test
    public void customData() throws Exception {
        final ReaderServer server = TestServer.get();
        AcraHelper.INSTANCE.putCustomData("GET_DATA", "Url: /reader/api/0/unread-count");
        AcraHelper.INSTANCE.silentReport(new IllegalStateException("bad image"), "URL", "http://127.0.0.2/images/x.png");
        waitFor(() -> posts(server).size() == 1);
        // ACRA's worker deletes a report file only after posting it; a second worker started before that posts it again
        final Application acraApp = ReflectionHelpers.getStaticField(ACRA.class, "mApplication");
        // Waiting until no report file is left ensures the second post counted below is the second
        // report, not a repost of the first.
        waitFor(() -> acraApp.getFilesDir().list((dir, name) -> name.endsWith(ACRAConstants.REPORTFILE_EXTENSION)).length == 0);
        AcraHelper.INSTANCE.deleteCustomData("GET_DATA");
        AcraHelper.INSTANCE.silentReport("Subscription [id=feed/x]");
        waitFor(() -> posts(server).size() == 2);
        final List<ReaderServer.FormPost> posts = posts(server);
        // Custom data is sent as one "key = value" line each. The stored entry comes before the
        // one given with the report.
        assertEquals("GET_DATA = Url: /reader/api/0/unread-count\nURL = http://127.0.0.2/images/x.png\n", posts.get(0).fields.get("CUSTOM_DATA"));
        assertTrue(posts.get(0).fields.get("STACK_TRACE").startsWith("java.lang.IllegalStateException: bad image"));
        // After deleteCustomData and without per-report data, the field is empty.
        assertEquals("", posts.get(1).fields.get("CUSTOM_DATA"));
        assertTrue(posts.get(1).fields.get("STACK_TRACE").startsWith("java.lang.Throwable: Subscription [id=feed/x]"));
        // Data given with a single report is not kept as custom data for later reports.
        assertNull(ACRA.getErrorReporter().getCustomData("URL"));
    }

    private static List<ReaderServer.FormPost> posts(ReaderServer server) {
        synchronized (server) {
            // Copied while holding the server's monitor, so callers work on a snapshot and never
            // iterate the server's own list.
            return new java.util.ArrayList<>(server.formPosts);
        }
    }
}
