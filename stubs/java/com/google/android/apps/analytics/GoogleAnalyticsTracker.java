/*
 * Stand-in for the Google Analytics SDK for Android v1 (com.google.android.apps.analytics), which
 * no package registry serves. Analytics is not rebuilt here: hits are only queued in memory until
 * dispatch, which drops them; nothing is ever sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> hits = new ArrayList<String>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Ignores its arguments; the SDK would start periodic dispatch here.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public synchronized void trackPageView(String pageUrl) {
		hits.add(pageUrl);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hits.add(category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Nothing is sent, so it always returns false.
	 */
	public synchronized boolean dispatch() {
		hits.clear();
		return false;
	}

	public void stopSession() {
	}
}
