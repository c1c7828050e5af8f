/*
 * Opens the app's store listing so the user can rate it, choosing the link by device manufacturer,
 * then records an analytics event. On devices from other manufacturers it tries a market: URI
 * first and, if nothing handles that scheme, opens the web listing in a browser.
 */
package com.sollerel.jreader.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.sollerel.jreader.api.AnalyticsHelper;

public class RateAppIntent {
	
	private final String TAG = "RateAppIntent";
	final Context context;
	
	public RateAppIntent(Context context) {
		this.context = context;
	}

	public void rate() {
	    // A manufacturer equal to amazon, ignoring case, gets only the browser link; the market
	    // URI is not tried.
	    if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
	        rateAppBrowserIntent("http://www.amazon.com/gp/mas/dl/android?p=");
	    } else {
	        boolean ret = rateAppMarketIntent("market://details?id=");
	        if (!ret) {
	            rateAppBrowserIntent("https://play.google.com/store/apps/details?id=");
	        }  
	    }
	    // Recorded whether or not any activity was actually started.
	    AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_RATE);
	}

	private boolean rateAppBrowserIntent(String href) {
		// The package name is appended straight onto the given prefix, so each href must end
		// exactly where the id value begins.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href + "com.sollerel.jreader"));
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			Log.i(TAG, ex.getMessage());
			return false;
		}
	}

	private boolean rateAppMarketIntent(String href) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href + "com.sollerel.jreader"));
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			Log.i(TAG, ex.getMessage());
			return false;
		}
	}

}
