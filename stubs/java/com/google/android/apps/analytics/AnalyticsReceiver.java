/*
 * Stand-in for the Google Analytics SDK for Android v1 (com.google.android.apps.analytics), which
 * no package registry serves. Analytics is not rebuilt here: the install referrer is not recorded.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

	public AnalyticsReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
