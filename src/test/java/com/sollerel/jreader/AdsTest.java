/*
 * Robolectric test of the ad rules: the remove-ads menu item and its toast, the banner added to
 * the feeds list, and how the ad listener handles the ad screen. An ad screen dismissed at once
 * leaves ads on, while one left open for 4 s of real time turns them off with a toast. The test
 * then moves a stored timestamp to check the two-day limit from both sides. Pausing the list keeps
 * the ad view alive while an ad screen is open and destroys it otherwise.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobTools.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import com.google.ads.AdListener;
import com.google.ads.AdView;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.feeds.FeedsActivity;
import com.sollerel.jreader.api.AdHelper;
import com.sollerel.jreader.preferences.PrefsHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The banner, the remove-ads hint, and two days without ads after an ad screen stayed open 4 s. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal makes products such as 2 * DAY use
     * long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void adsHiddenForTwoDaysAfterAnAdStayedOpen() throws Exception {
        final CategoriesActivity main = JobTools.launch();
        assertTrue(JobTools.menu(main).findItem(R.id.jreader_activity_menu_remove_ads).isVisible());
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_remove_ads);
        assertEquals(main.getString(R.string.jreader_activity_menu_remove_ads_toast), ShadowToast.getTextOfLatestToast());

        FeedsActivity.newActivity(main, JReaderProvider._ID_ALL_LABELS, JReaderProvider._ID_ALL_FEEDS);
        final ActivityController<FeedsActivity> feeds = Robolectric.buildActivity(FeedsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible();
        final LinearLayout adLayout = (LinearLayout) feeds.get().findViewById(R.id.adView_layout);
        assertEquals(1, adLayout.getChildCount());
        final AdView ad = (AdView) adLayout.getChildAt(0);
        idle();
        // The listener is read from the view's field so the test can make the ad screen's open and
        // close calls itself.
        final AdListener listener = ReflectionHelpers.getField(ad, "adListener");

        // an ad screen closed at once does not count
        listener.onPresentScreen(ad);
        listener.onDismissScreen(ad);
        assertTrue(AdHelper.INSTANCE.showAds());

        // the ad screen opens over the app and stays open 4 s: the paused list keeps its ad view
        listener.onPresentScreen(ad);
        feeds.pause();
        // Two seconds of main-looper time run the work posted by the pause. The view leaves the
        // layout but is not destroyed while the ad screen is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, adLayout.getChildCount());
        assertFalse(ReflectionHelpers.<Boolean>getField(ad, "destroyed"));
        // The sleep lets 4 s of real time pass while the screen is open. ADS_LAST_CLICK is then
        // compared with System.currentTimeMillis and must be within 1000 ms.
        Thread.sleep(4000);
        listener.onDismissScreen(ad);
        assertEquals(main.getString(R.string.items_list_toast_ads_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(System.currentTimeMillis() - PrefsHelper.ADS_LAST_CLICK < 1000);
        feeds.resume();
        idle();
        assertEquals(0, adLayout.getChildCount());
        assertFalse(JobTools.menu(main).findItem(R.id.jreader_activity_menu_remove_ads).isVisible());

        // two days after the ad screen the ads are back, not before
        final String key = main.getString(R.string.prefs_sync_last_clean_timestamp);
        // Now minus 2 * DAY plus 60,000 ms is one minute short of two days ago, so ads must still
        // be off. The next line sets the value 1 ms past two days.
        PrefsHelper.shPrefs.edit().putLong(key, System.currentTimeMillis() - 2 * DAY + 60000).commit();
        assertFalse(AdHelper.INSTANCE.showAds());
        PrefsHelper.shPrefs.edit().putLong(key, System.currentTimeMillis() - 2 * DAY - 1).commit();
        // without an ad screen open, leaving the list destroys its ad view
        final AdView hidden = ReflectionHelpers.getField(feeds.get().getSupportFragmentManager().findFragmentById(R.id.fragment_list), "adView");
        feeds.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ReflectionHelpers.<Boolean>getField(hidden, "destroyed"));
        feeds.resume();
        // Past the two days, the resumed list shows a banner again and the remove-ads item
        // returns.
        assertEquals(1, adLayout.getChildCount());
        assertTrue(JobTools.menu(main).findItem(R.id.jreader_activity_menu_remove_ads).isVisible());
    }
}
