/*
 * Checks how SyncViewHelper resolves a feed's effective setting from rows inserted straight into
 * the Feed, Category and join tables. Saving a global, label or feed setting makes it custom. Each
 * result is checked by row id, by feed id string, for all feeds, through the disabled-feeds string
 * and the map, and again after a reset and a second init.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.app;
import static com.sollerel.jreader.JobRig.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollerel.jreader.syncmanager.SyncViewHelper;
import com.sollerel.jreader.syncmanager.SyncViewSetting;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SummaryLength;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SyncSetting;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SyncViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The effective sync and view setting of a feed: its own, else its first custom label's by title, else global, else built in. */
@RunWith(RobolectricTestRunner.class)
public class SyncViewRulesTest {

    /**
     * The helper is a single shared instance; init must run before any lookup, and again when
     * feeds are added.
     */
    private static final SyncViewHelper HELPER = SyncViewHelper.INSTANCE;

    @Test
    public void inheritance() {
        final long a = feed("feed/a", "A"), b = feed("feed/b", "B"), c = feed("feed/c", "C");
        final long x = label("user/1/label/x", "x"), y = label("user/1/label/Y", "Y"), none = label("me@x/unlabeled", "me@x/unlabeled");
        // Feed a is in both x and Y, b only in Y, and c only in the unlabeled category.
        join(a, y);
        join(a, x);
        join(b, y);
        join(c, none);
        HELPER.init(app(), true);
        // Before anything is saved, every feed gets the built-in three lines, and no feed is
        // disabled, hence the null below.
        assertEquals(SummaryLength.LINES_3, HELPER.getEffectiveFeedSetting(a).summaryLength);
        assertNull(HELPER.getEffectiveFeedSettingsBySync(SyncSetting.DISABLED));
        // The unlabeled category is listed under the localized title, carrying the account id of
        // its row.
        assertEquals("me@x", setting(SyncViewType.LABELS, app().getString(R.string.list_all_unlabeled)).accountID);

        final SyncViewSetting global = HELPER.getSettings(SyncViewType.GLOBAL).get(0);
        global.summaryLength = SummaryLength.LINES_5;
        HELPER.saveSetting(global);
        final SyncViewSetting labelY = setting(SyncViewType.LABELS, "Y");
        labelY.syncSetting = SyncSetting.DISABLED;
        HELPER.saveSetting(labelY);
        final SyncViewSetting labelX = setting(SyncViewType.LABELS, "x");
        labelX.syncSetting = SyncSetting.ENABLED;
        HELPER.saveSetting(labelX);
        // a: labels x and Y both custom, x comes first by title regardless of case
        assertEquals(SyncSetting.ENABLED, HELPER.getEffectiveFeedSetting(a).syncSetting);
        assertEquals(SyncSetting.DISABLED, HELPER.getEffectiveFeedSetting(b).syncSetting);
        assertEquals(SyncSetting.DISABLED, HELPER.getEffectiveFeedSetting("feed/b").syncSetting);
        // The unlabeled feed, a label id passed as feed id and the all-feeds id have no custom
        // feed or label setting, so each gets the global LINES_5.
        assertEquals(SummaryLength.LINES_5, HELPER.getEffectiveFeedSetting(c).summaryLength);
        assertEquals(SummaryLength.LINES_5, HELPER.getEffectiveFeedSetting("user/1/label/Y").summaryLength);
        assertEquals(SummaryLength.LINES_5, HELPER.getEffectiveFeedSetting(JReaderProvider._ID_ALL_FEEDS).summaryLength);
        // Only b is disabled, so the string is just its row id.
        assertEquals(String.valueOf(b), HELPER.getEffectiveFeedSettingsBySync(SyncSetting.DISABLED));
        final SyncViewSetting listedB = setting(SyncViewType.FEEDS, "B");
        assertFalse(listedB.isCustomSetting);
        // Listed, B shows the inherited DISABLED without being custom itself.
        assertEquals(SyncSetting.DISABLED, listedB.syncSetting);

        // the feed's own setting wins; resetting it gives back the label's
        listedB.syncSetting = SyncSetting.ENABLED_WITH_IMAGES;
        HELPER.saveSetting(listedB);
        assertTrue(setting(SyncViewType.FEEDS, "B").isCustomSetting);
        // B's own ENABLED_WITH_IMAGES overrides Y, so no feed is disabled any more.
        assertNull(HELPER.getEffectiveFeedSettingsBySync(SyncSetting.DISABLED));
        // The reset updates the passed object in place: it is no longer custom and shows Y's value
        // again.
        HELPER.resetSetting(listedB);
        assertFalse(listedB.isCustomSetting);
        assertEquals(SyncSetting.DISABLED, listedB.syncSetting);
        assertEquals(SyncSetting.DISABLED, HELPER.getEffectiveFeedSettingsMap().get(b).syncSetting);

        // a feed synced later (init again) inherits at once; the stored settings stay
        final long d = feed("feed/d", "D");
        join(d, y);
        HELPER.init(app(), true);
        // D joins Y after the first init; the second init picks it up, while the saved global and
        // label settings are kept.
        assertEquals(SyncSetting.DISABLED, HELPER.getEffectiveFeedSetting(d).syncSetting);
        assertEquals(SummaryLength.LINES_5, HELPER.getEffectiveDefaultSetting().summaryLength);
    }

    private static long feed(String id, String title) {
        return insert("Feed", "account_id", "me@x", "feed_id", id, "title", title);
    }

    private static long label(String id, String label) {
        return insert("Category", "account_id", "me@x", "category_id", id, "label", label);
    }

    private static void join(long feed, long label) {
        insert("Feed_Category_JOIN", "Feed_id", feed, "Category_id", label);
    }

    /**
     * Matches titles exactly and fails with the title when no entry has it.
     */
    private static SyncViewSetting setting(SyncViewType type, String title) {
        for (SyncViewSetting s : HELPER.getSettings(type)) {
            if (s.title.equals(title)) {
                return s;
            }
        }
        throw new AssertionError(title);
    }
}
