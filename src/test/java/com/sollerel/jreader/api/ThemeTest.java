/*
 * Switches through each theme from the categories menu. Each switch finishes the screen and starts
 * a fresh categories screen with that theme's style. The shared `ResourceLoader` colours, the sync
 * icon and the web-preview CSS must all change at once. The loop carries the new screen forward as
 * the next menu's owner. At the end it opens an items list under the last (dark) theme to check
 * the unread row colour.
 */
package com.sollerel.jreader.api;

import static com.sollerel.jreader.Synced.back;
import static com.sollerel.jreader.Synced.click;
import static com.sollerel.jreader.Synced.list;
import static com.sollerel.jreader.Synced.next;
import static com.sollerel.jreader.Synced.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.Synced;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.items.ItemsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each theme from the menu restarts the screen at once with its style, colours and icons. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void eachThemeAppliesAtOnce() throws Exception {
        Activity screen = Synced.start();
        waitForRows(list(screen), "All items|9|", "Starred|2|", "Watched|0|", "Daily reads|3|", "News|3|", "Tech|3|", "Unlabeled|3|");
        click(list(screen), 5);
        // A feeds screen is opened and closed first; a theme restart must not bring it back.
        back(next(screen)); // a closed screen stays closed

        // Each row: menu item, expected style, unread row colour, primary text colour.
        final int[][] themes = {
            {R.id.jreader_activity_menu_theme_light, R.style.JRTheme_Light, 0xFFFFFFFF, 0xFF222222},
            {R.id.jreader_activity_menu_theme_default, R.style.JRTheme_Light_DarkActionBar, 0xFFFFFFFF, 0xFF222222},
            {R.id.jreader_activity_menu_theme_jreader_light, R.style.JRTheme_JReader_Light, 0xFFFFFFFF, 0xFF222222},
            {R.id.jreader_activity_menu_theme_jreader_dark, R.style.JRTheme_JReader_Dark, 0xFF000000, 0xFFEEEEEE},
            {R.id.jreader_activity_menu_theme_dark, R.style.JRTheme_Dark, 0xFF000000, 0xFFEEEEEE},
        };
        for (int[] theme : themes) {
            shadowOf(screen).clickMenuItem(theme[0]);
            // Choosing a theme finishes the current screen right away.
            assertTrue(screen.isFinishing());
            final Activity previous = screen;
            screen = next(screen);
            // Only the categories screen is started; the closed feeds screen is not reopened.
            assertNull(shadowOf(screen).peekNextStartedActivity());
            assertEquals(CategoriesActivity.class, screen.getClass());
            assertEquals(theme[1], (int) shadowOf(screen).callGetThemeResId());
            assertEquals(theme[2], ResourceLoader.colListUnread);
            assertEquals(theme[3], ResourceLoader.colTextPrimary);
            // The sync icon resolves to the same drawable under every theme.
            assertEquals(R.drawable.ic_ab_sync_start, ResourceLoader.icIdSyncStart);
            // The CSS colours drop the alpha byte, so 0xFF000000 & 0xFFFFFF formats as #000000.
            assertTrue(ThemeHelper.VIEW_THEME_WEBPREVIEW_STYLE,
                    ThemeHelper.VIEW_THEME_WEBPREVIEW_STYLE.contains(String.format("body {background-color:#%06x; color:#%06x;}",
                            theme[2] & 0xFFFFFF, theme[3] & 0xFFFFFF)));
            // The old instance is closed so only the new screen stays live.
            back(previous);
        }

        // the items of the dark theme: black unread rows
        click(list(screen), 0);
        final Activity feeds = next(screen);
        click(list(feeds), 0);
        final Activity items = next(feeds);
        assertEquals(ItemsActivity.class, items.getClass());
        final ListView rows = list(items);
        assertEquals(0xFF000000, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
    }
}
