/*
 * Builds an email with a subject and body for sharing the app, a feed or an item, and hands it to
 * a mail composer. Each public method formats its body from a string resource, passes it to share,
 * then records an analytics event. share tries an explicit Gmail compose intent and falls back to
 * a generic ACTION_SEND only if that fails.
 */
package com.sollerel.jreader.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.TextHelper;

public final class EmailShare {

	private static final String TAG = "EmailShare";

	private EmailShare() {}

	public static void shareApp(Context contex) {
		String subject = contex.getString(R.string.share_app_email_subject);
		// The message resource takes one format argument, the store link; devices whose
		// manufacturer equals amazon, ignoring case, get a different link in its place.
		String message = String.format(contex.getString(R.string.share_app_email_message),
				"https://play.google.com/store/apps/details?id=com.sollerel.jreader");// Market
		if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
			message = String.format(contex.getString(R.string.share_app_email_message),
					"http://www.amazon.com/gp/mas/dl/android?p=com.sollerel.jreader");
		}
		share(contex, subject, message);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_EMAIL);
	}

	public static void shareFeed(Context contex, String feedTitle, String feedURL) {
		String message = String.format(contex.getString(R.string.share_feed_email_message), feedTitle, feedURL);
		// The subject is the title passed through TextHelper.ellipsize with a limit of 50, while
		// the body keeps the full title and URL as its two format arguments.
		share(contex, TextHelper.ellipsize(feedTitle, 50), message);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_FEED_EMAIL);
	}

	public static void shareItem(Context contex, String itemTitle, String itemURL) {
		String message = String.format(contex.getString(R.string.share_item_email_message), itemTitle, itemURL);
		share(contex, TextHelper.ellipsize(itemTitle, 50), message);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_ITEM_EMAIL);
	}

	// Tries the Gmail composer first and falls back to a generic send intent.
	private static void share(Context contex, String subject, String message) {
		boolean ret = gmailIntent(contex, subject, message);
		if (!ret) {
			emailIntent(contex, subject, message);
		}
	}

	/**
	 * Returns false only when no activity handles ACTION_SEND; share ignores the result because
	 * this is its last attempt.
	 */
	private static boolean emailIntent(Context contex, String subject, String message) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		try {
			contex.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			Log.i(TAG, ex.getMessage());
			return false;
		}
	}

	private static boolean gmailIntent(Context contex, String subject, String message) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Targets the compose activity by explicit class name, so startActivity throws
		// ActivityNotFoundException when that app or activity is absent, and share then falls back
		// to emailIntent.
		intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		try {
			contex.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			Log.i(TAG, ex.getMessage());
			return false;
		}
	}

}
