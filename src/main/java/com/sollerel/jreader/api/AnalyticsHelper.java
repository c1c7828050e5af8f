/*
 * Wraps a Google Analytics tracker behind a shared enum instance for session control, page views
 * and events. Each context that calls startSession is kept in sessionContexts. When analytics is
 * enabled in PrefsHelper, the first start creates the tracker, and it stops only when the last
 * kept context ends. Every tracking method does nothing unless analytics is enabled and a tracker
 * exists, so events logged before startSession or after the final endSession are dropped.
 * startSession also shows a notice toast once and marks it as shown in shared preferences.
 */
package com.sollerel.jreader.api;

import android.content.Context;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.sollerel.jreader.R;
import com.sollerel.jreader.preferences.PrefsHelper;

import java.util.HashSet;
import java.util.Set;

public enum AnalyticsHelper {

	INSTANCE;

	public static final String GA_EV_CATEGORY_CLICK = "CATEGORY_CLICK";
	public static final String GA_EV_ACTION_LIST_ITEM = "ACTION_LIST_ITEM";
	public static final String GA_EV_ACTION_BUTTON = "ACTION_BUTTON";
	public static final String GA_EV_ACTION_CONTEXT_MENU = "ACTION_CONTEXT_MENU";
	public static final String GA_EV_ACTION_MENU = "ACTION_MENU";
	public static final String GA_EV_ACTION_ERROR_SYNC = "ACTION_ERROR_SYNC";
	public static final String GA_EV_CATEGORY_DISPLAY = "CATEGORY_DISPLAY";
	public static final String GA_EV_CATEGORY_LOAD = "CATEGORY_LOAD";

	private static final String GOOGLE_ANALYTICS_PROPERTY_ID = "UA-00000000-0";

	/**
	 * Null until init runs and again after the last session ends; every tracking call checks it.
	 */
	GoogleAnalyticsTracker tracker;

	/** The screens and the service that started the session and have not ended it yet. */
	private final Set<Context> sessionContexts = new HashSet<Context>();

	/**
	 * The context is kept even when analytics is disabled, so a matching endSession is still
	 * expected; starting twice with the same context adds nothing, since it is a set.
	 */
	public void startSession(Context context, boolean displayToast) {
		sessionContexts.add(context);
		if (!PrefsHelper.ANALYTICS_TOAST_DISPLAYED && displayToast) {
			Toast.makeText(context, R.string.prefs_analytics_toast_text, Toast.LENGTH_LONG).show();
			PrefsHelper.shPrefs.edit().putBoolean(context.getString(R.string.prefs_analytics_toast_displayed), true).commit();
		}
		if (PrefsHelper.ANALYTICS_ENABLED) {
			init(context);
		}
	}

	private void init(Context context) {
		// Only the first start creates the tracker; later starts from other contexts reuse it.
		if (tracker == null) {
		    tracker = GoogleAnalyticsTracker.getInstance();
		    tracker.startNewSession(GOOGLE_ANALYTICS_PROPERTY_ID, 10, context);
		}
	}

	/**
	 * Sends queued hits before stopping, so events logged since the last dispatch are not left
	 * behind. The session ends with the last context that started it; the next startSession starts a
	 * new one.
	 */
	public void endSession(Context context) {
		// remove returns false for a context that never started or has already ended, so repeated
		// endSession calls cannot end the session early.
		if (sessionContexts.remove(context) && sessionContexts.isEmpty() && PrefsHelper.ANALYTICS_ENABLED && tracker != null) {
			tracker.dispatch();
			tracker.stopSession();
			tracker = null;
		}
	}

	public void gaTrackPageView(Object thisObject) {
		if (PrefsHelper.ANALYTICS_ENABLED && tracker != null) {
			// The page name is the simple class name of the given object.
			tracker.trackPageView(thisObject.getClass().getSimpleName());
		}

	}

	public void gaTrackEventAppInstall() {
		gaTrackEvent("CATEGORY_APP", "ACTION_INSTALL", "LABEL_INSTALL", 1);
	}

	public void gaTrackEventAppUpgrade() {
		gaTrackEvent("CATEGORY_APP", "ACTION_UPGRADE", "LABEL_UPGRADE", 1);
	}

	public void gaTrackEventAppError(String action, String label) {
		gaTrackEvent("CATEGORY_ERROR", action, label, 1);
	}

	public void gaTrackEventShare(ACTION_SHARE action) {
		gaTrackEvent("CATEGORY_SHARE", action.toString(), "LABEL_SHARE", 1);
	}

	public void gaTrackEventAdmob(LABEL_ADMOB label) {
		gaTrackEvent("CATEGORY_ADS", "ACTION_ADMOB", label.toString(), 1);
	}

	/**
	 * All event helpers above end here, each passing a value of 1.
	 */
	public void gaTrackEvent(String category, String action, String label, int value) {
		if (PrefsHelper.ANALYTICS_ENABLED && tracker != null) {
			tracker.trackEvent(category, action, label, value);
		}
	}

	public enum LABEL_ADMOB {
		/**
		 * Each constant's name is sent as the event label through toString.
		 */
		LABEL_ADMOB_LOAD_SUCCESS, LABEL_ADMOB_LOAD_FAIL, LABEL_ADMOB_DSPLAY, LABEL_ADMOB_CLICK, LABEL_ADMOB_DISABLE
	}

	public enum ACTION_SHARE {
		/**
		 * Each constant's name is sent as the event action through toString.
		 */
		ACTION_SHARE_APP_EMAIL, ACTION_SHARE_APP_FB_SHARE, ACTION_SHARE_APP_FB_RECOMMEND, ACTION_SHARE_APP_FB_LIKE, ACTION_SHARE_APP_TW_TWIT, ACTION_SHARE_APP_TW_FOLLOW,
		ACTION_SHARE_APP_GPLUS, ACTION_SHARE_APP_RATE, ACTION_SHARE_FEED_GPLUS, ACTION_SHARE_FEED_FB, ACTION_SHARE_FEED_TW, ACTION_SHARE_FEED_EMAIL, ACTION_SHARE_FEED_OTHER, ACTION_SHARE_ITEM_GPLUS,
		ACTION_SHARE_ITEM_FB, ACTION_SHARE_ITEM_TW, ACTION_SHARE_ITEM_EMAIL, ACTION_SHARE_ITEM_OTHER
	}

}
