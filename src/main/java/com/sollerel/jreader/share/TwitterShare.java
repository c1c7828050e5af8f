/*
 * Posts to Twitter or follows an account, first through the installed Twitter app and otherwise
 * through a web intent opened in a browser. Each public method builds its message from a localized
 * format string and tries the app route. When that returns false, it calls the matching browser
 * method, then reports the share action to AnalyticsHelper. The app routes query the activities
 * that accept a probe intent, look for one specific Twitter activity by class name, and launch it
 * explicitly. The analytics event is sent whichever route is taken, even if the browser route also
 * fails.
 */
package com.sollerel.jreader.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.AndroidHelper;
import com.sollerel.jreader.api.TextHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class TwitterShare {

    private static final String TAG = "TwitterShare";
    /**
     * Fills the last format argument of every tweet message and is the account that followApp
     * targets.
     */
    private static final String SCREEN_NAME = "ExampleAccount";

    /**
     * Base of the web tweet intent; browserTwitIntent appends the URL-encoded text as a query.
     */
    private static final String TWIT_URL = "https://twitter.com/intent/tweet";
    private static final String APP_URL = "http://app.example";
    private static final String FOLLOW_URL = "https://twitter.com/intent/user?screen_name=";

    private TwitterShare() {
        // nothing to do
    }

    public static void shareItem(final Context context, String title, String link) {
        // The format arguments are, in order, the title ellipsized to 50, the link and the screen
        // name, so the string resource must take three arguments in that order.
        final String message = String.format(context.getString(R.string.share_item_twitter_message),
                TextHelper.ellipsize(title, 50),
                link,
                SCREEN_NAME);

        // False means no Twitter post activity matched or starting it threw
        // ActivityNotFoundException.
        final boolean ret = twitterAppTwitIntent(context, message);
        if (!ret) {
            browserTwitIntent(context, message);
        }
        AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_ITEM_TW);
    }

    public static void shareFeed(final Context context, String title, String link) {
        final String message = String.format(context.getString(R.string.share_feed_twitter_message),
                TextHelper.ellipsize(title, 50),
                link,
                SCREEN_NAME);

        final boolean ret = twitterAppTwitIntent(context, message);
        if (!ret) {
            browserTwitIntent(context, message);
        }
        AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_FEED_TW);
    }

    public static void twitAboutApp(final Context context) {
        // This message takes only two arguments, the app URL and the screen name.
        final String message = String.format(context.getString(R.string.share_app_twitter_message),
                APP_URL,
                SCREEN_NAME);
        final boolean ret = twitterAppTwitIntent(context, message);
        if (!ret) {
            browserTwitIntent(context, message);
        }
        AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_TW_TWIT);
    }

    public static void followApp(final Context context) {
        final boolean ret = twitterAppFollowIntent(context, SCREEN_NAME);
        if (!ret) {
            browserFollowIntent(context, SCREEN_NAME);
        }
        AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_TW_FOLLOW);
    }

    private static boolean browserFollowIntent(final Context context, final String userName) {
        final String url = FOLLOW_URL
                + userName;
        // Returns whatever AndroidHelper.browserIntent reports; the public callers ignore this
        // value.
        return AndroidHelper.browserIntent(context, url);
    }

    private static boolean browserTwitIntent(final Context context, final String message) {
        final List<NameValuePair> httpGetParams = new LinkedList<NameValuePair>();

        httpGetParams.add(new BasicNameValuePair("text", message));

        // Encodes as form data in UTF-8, so for example "a b&c" becomes text=a+b%26c.
        final String pragmaParamsString = URLEncodedUtils.format(httpGetParams, "utf-8");

        final String TWEET_URL =
                TWIT_URL
                        + "?"
                        + pragmaParamsString;
        return AndroidHelper.browserIntent(context, TWEET_URL);
    }

    // Posts directly through the Twitter app's post activity when it is installed.
    private static boolean twitterAppTwitIntent(final Context context, String message) {
        boolean result = false;

        // This probe intent only serves to list the activities that accept a text send; it is
        // never started.
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");

        final PackageManager packManager = context.getPackageManager();
        final List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent, 0);

        // Only the first activity whose class name matches is tried; if none matches, the result
        // stays false.
        for (int i = 0; i < resolvedInfoList.size(); i++) {
            final ResolveInfo resInfo = resolvedInfoList.get(i);
            final String activityName = resInfo.activityInfo.name;

            if ("com.twitter.android.PostActivity".equals(activityName)) {
                // The explicit component makes the post go straight to that activity without a
                // chooser.
                final ComponentName name = new ComponentName(
                        resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name);

                final Intent newIntent = new Intent(android.content.Intent.ACTION_SEND);
                newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);

                newIntent.putExtra(Intent.EXTRA_TEXT, message);

                try {
                    context.startActivity(newIntent);
                    result = true;
                } catch (final android.content.ActivityNotFoundException ex) {
                    Log.i(TAG, ex.getMessage());
                }
                break;
            }
        }
        return result;
    }

    // Opens the follow page in the Twitter app when it is installed.
    private static boolean twitterAppFollowIntent(final Context context, String userName) {
        boolean result = false;

        // This local variable shadows the field of the same name and builds the same URL from the
        // given user name.
        final String FOLLOW_URL = "https://twitter.com/intent/user?screen_name="
                + userName;
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(FOLLOW_URL));

        final PackageManager packManager = context.getPackageManager();
        final List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent, 0);

        for (int i = 0; i < resolvedInfoList.size(); i++) {
            final ResolveInfo resInfo = resolvedInfoList.get(i);
            final String activityName = resInfo.activityInfo.name;

            // The view intent is matched to the Twitter app's URL handler by class name, which
            // lets the app open the follow page itself.
            if ("com.twitter.android.UrlInterpreterActivity".equals(activityName)) {
                final ComponentName name = new ComponentName(
                        resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name);

                final Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);

                // The data URI is set again on the new explicit intent because the probe intent is
                // not the one that is started.
                newIntent.setData(Uri.parse(FOLLOW_URL));

                try {
                    context.startActivity(newIntent);
                    result = true;
                } catch (final android.content.ActivityNotFoundException ex) {
                    Log.i(TAG, ex.getMessage());
                }
                break;
            }
        }
        return result;
    }
}
