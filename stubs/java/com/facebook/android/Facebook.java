/*
 * Stand-in for the legacy Facebook Android SDK (com.facebook.android), which no package registry
 * serves. Sign-in and sharing are not rebuilt here: it reaches no server, authorize and dialog
 * complete at once through their listener with empty values, and no token is ever issued.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	private String accessToken = null;

	private long accessExpires = 0;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long timeMillis) {
		this.accessExpires = timeMillis;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/**
	 * A token that has not expired; an expiry of 0 means it does not expire.
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Always false here, whereas the SDK returns true when it starts a token refresh.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		return false;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onComplete(new Bundle());
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public static interface ServiceListener {
	}
}
