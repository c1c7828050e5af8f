/*
 * Opens the system share chooser for a feed or an item as plain text and reports the share to
 * AnalyticsHelper. Both public methods go through shareIntent, so they differ only in the
 * analytics action they report, which is sent after the chooser is started.
 */
package com.sollerel.jreader.share;

import android.content.Context;
import android.content.Intent;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.TextHelper;

public final class ShareHelper {

    public final static String PACKAGE_NAME = "com.sollerel.jreader";

    public final static String GOOGLE_PLAY_WEB = "https://play.google.com/store/apps/details?id=";
    public final static String AMZON_WEB = "http://www.amazon.com/gp/mas/dl/android?p=";
    final static String GOOGLE_MARKET_APP = "market://details?id=";

    private ShareHelper() {
    }

    public static void shareItem(Context contex, String title, String link) {
        shareIntent(contex, title, link);
        AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_ITEM_OTHER);
    }

    public static void shareFeed(Context contex, String title, String link) {
        shareIntent(contex, title, link);
        AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_FEED_OTHER);
    }

    /**
     * The shortened title goes only in the chooser heading, the full title in EXTRA_SUBJECT, and
     * the link alone in EXTRA_TEXT.
     */
    private static void shareIntent(Context context, String title, String link) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The chosen activity is cleared from this task when the task is later reset.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.setType("text/plain");
        CharSequence sendTitle = null;
        if (title != null) {
            // Heading example: a 60-character title is passed to TextHelper.ellipsize with limit
            // 45, and the result is quoted between the two localized strings, ending with ": ".
            final String sendTitlePrefix = context.getString(R.string.share_intent_text_share) + " '";
            sendTitle = sendTitlePrefix
                    + TextHelper.ellipsize(title, 45)
                    + "' " + context.getString(R.string.share_intent_text_via) + ": ";
            // The subject carries the full title, not the ellipsized one.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        } else {
            // With a null title no subject extra is set and a fixed localized heading is used
            // instead.
            sendTitle = context.getString(R.string.share_intent_via_no_text);
        }

        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        context.startActivity(Intent.createChooser(sendIntent, sendTitle));
    }
}
