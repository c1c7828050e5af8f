/*
 * Shares a URL to Google+ for an item, a feed or the app page, recording a separate analytics
 * event for each case. share first sends a text ACTION_SEND restricted to the Google+ app package.
 * If no app handles it, share opens the web share page in a browser with the URL encoded as a
 * query parameter.
 */
package com.sollerel.jreader.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.AndroidHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GPlusShare {
	
	private static final String APP_PAGE = "https://plus.google.com/YOUR_GPLUS_PAGE_ID";

	private static final String TAG = "GPlusShare";

	public static void shareItem(Context context, String itemURL) {
		share(context, itemURL);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_ITEM_GPLUS);
	}

	public static void shareFeed(Context context, String feedURL) {
		share(context, feedURL);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_FEED_GPLUS);
	}
	
	public static void shareApp(Context context) {
		share(context, APP_PAGE);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_GPLUS);
	}

	// Falls back to the web share page when the Google+ app is not installed.
	private static void share(Context context, String feedURL) {
		boolean ret = gplusShareIntent(context, feedURL);
		if (!ret) {
			try {
				// Encoding keeps characters such as & and ? in the shared URL from being read as
				// part of the share page's own query; UTF-8 is a charset Java always supports, so
				// the catch is not expected to run.
				String url = "https://plus.google.com/share?url=" + URLEncoder.encode(feedURL, "utf-8");
				AndroidHelper.browserIntent(context, url);
			} catch (UnsupportedEncodingException e) {
				Log.i(TAG, e.getMessage());
			}
		}
	}

	private static boolean gplusShareIntent(Context context, String url) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		// setPackage limits resolution to that single app, so startActivity throws when the app is
		// missing and share falls back to the web page.
		shareIntent.setPackage("com.google.android.apps.plus");
		try {
			context.startActivity(shareIntent);
			return true;
		} catch (ActivityNotFoundException ex) {
			Log.i(TAG, ex.getMessage());
			return false;
		}
	}

}
