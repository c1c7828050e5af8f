/*
 * Shares a feed, an item or the app through Facebook SDK dialogs, and also opens the app's
 * Facebook page. The static launchers start this activity with an action code and URL in its
 * intent extras and log an analytics event. onCreate restores a saved access token and expiry from
 * private preferences and authorizes if the session is not valid; performAction then opens the
 * dialog that matches the action code. Every dialog or authorization outcome finishes the
 * activity, and onActivityResult must forward results to authorizeCallback for authorization to
 * complete.
 */
package com.sollerel.jreader.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.AndroidHelper;

public class FacebookShareActivity extends Activity implements Facebook.DialogListener {

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String JREADER_ICON_URL = "http://app.example/fb_icon.png";

	/**
	 * Intent extra keys shared between the static launchers and performAction.
	 */
	private static final String EXTRA_ACTION = "EXTRA_ACTION";
	private static final String EXTRA_TITLE = "EXTRA_TITLE";
	private static final String EXTRA_URL = "EXTRA_URL";

	/**
	 * Action codes carried in EXTRA_ACTION; 0, the default used when reading it, matches none of
	 * them.
	 */
	private static final int ACTION_RECOMMEND_APP = 1;
	private static final int ACTION_POST_APP_ON_WALL = 2;
	private static final int ACTION_SHARE_FEED = 3;
	private static final int ACTION_SHARE_ITEM = 4;

	private static final String TAG = "FacebookShareActivity";
	/**
	 * One SDK instance per activity; its token and expiry are loaded from preferences in onCreate
	 * and saved again after authorization.
	 */
	private final transient Facebook facebook = new Facebook(APP_ID);

	private transient SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// getPreferences scopes the saved token to this activity, so it survives between launches
		// of the share screen.
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("fb_access_token", null);
		long expires = mPrefs.getLong("fb_access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}

		// 0 is the default when no expiry was saved, so the expiry is applied only when a value
		// was stored.
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// With a valid restored session the dialog opens at once; otherwise authorize runs with an
		// empty permission array, and the action runs only after onComplete has saved the new
		// token.
		if (facebook.isSessionValid()) {
			performAction();
		} else {
			facebook.authorize(this, new String[] {}, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("fb_access_token", facebook.getAccessToken());
					editor.putLong("fb_access_expires", facebook.getAccessExpires());
					// commit writes synchronously before the dialog opens, so later launches can
					// skip authorization while the token stays valid.
					editor.commit();

					performAction();

				}

				@Override
				public void onFacebookError(FacebookError error) {
					Log.i(TAG, error.getMessage());
					FacebookShareActivity.this.finish();
				}

				@Override
				public void onError(DialogError e) {
					Log.i(TAG, e.getMessage());
					FacebookShareActivity.this.finish();
				}

				@Override
				public void onCancel() {
					FacebookShareActivity.this.finish();
				}
			});
		}
	}

	private void performAction() {
		// When EXTRA_ACTION is absent or holds a code other than 1 to 4, no dialog is opened.
		if (getIntent().hasExtra(EXTRA_ACTION)) {

			if (getIntent().getIntExtra(EXTRA_ACTION, 0) == ACTION_RECOMMEND_APP) {
				Bundle params = new Bundle();
				params.putString("app_id", APP_ID);
				params.putString("message", getString(R.string.share_app_fb_reccomend_message));
				params.putString("title", getString(R.string.share_app_fb_reccomend_title));

				// This activity is the dialog listener, so its onComplete, onCancel and error
				// callbacks end it.
				facebook.dialog(this, "apprequests", params, this);
			} else if (getIntent().getIntExtra(EXTRA_ACTION, 0) == ACTION_POST_APP_ON_WALL) {
				Bundle params = new Bundle();
				params.putString("link", getString(R.string.app_website));
				params.putString("name", getString(R.string.share_app_fb_wall_message));
				params.putString("app_id", APP_ID);
				params.putString("picture", JREADER_ICON_URL);

				facebook.dialog(this, "feed", params, this);
			} else if (getIntent().getIntExtra(EXTRA_ACTION, 0) == ACTION_SHARE_FEED) {
				Bundle params = new Bundle();
				params.putString("link", getIntent().getStringExtra(EXTRA_URL));
				params.putString("caption", getString(R.string.share_feed_fb_message));
				params.putString("picture", JREADER_ICON_URL);

				// Feed shares send JREADER_ICON_URL as the picture, while item shares below leave
				// it out.
				facebook.dialog(this, "feed", params, this);
			} else if (getIntent().getIntExtra(EXTRA_ACTION, 0) == ACTION_SHARE_ITEM) {
				Bundle params = new Bundle();
				params.putString("link", getIntent().getStringExtra(EXTRA_URL));
				params.putString("caption", getString(R.string.share_feed_fb_message));

				facebook.dialog(this, "feed", params, this);
			}
		}
	}

	public static void shareItem(Context context, String itemTitle, String itemURL) {
		Intent intent = new Intent(context, FacebookShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(EXTRA_ACTION, ACTION_SHARE_ITEM);
		intent.putExtra(EXTRA_TITLE, itemTitle);
		intent.putExtra(EXTRA_URL, itemURL);
		context.startActivity(intent);
		// The analytics event is recorded when the activity is launched, before any authorization
		// or posting has happened.
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_ITEM_FB);
	}

	public static void shareFeed(Context context, String feedTitle, String feedURL) {
		Intent intent = new Intent(context, FacebookShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(EXTRA_ACTION, ACTION_SHARE_FEED);
		intent.putExtra(EXTRA_TITLE, feedTitle);
		intent.putExtra(EXTRA_URL, feedURL);
		context.startActivity(intent);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_FEED_FB);
	}

	public static void shareAppRecommend(Context context) {
		Intent intent = new Intent(context, FacebookShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(EXTRA_ACTION, ACTION_RECOMMEND_APP);
		context.startActivity(intent);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_FB_RECOMMEND);
	}

	public static void shareAppOnWall(Context context) {
		Intent intent = new Intent(context, FacebookShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(EXTRA_ACTION, ACTION_POST_APP_ON_WALL);
		context.startActivity(intent);
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_FB_SHARE);
	}

	public static void likeAppNonSDK(Context context) {
		String pageID = "YOUR_FACEBOOK_PAGE_ID";
		boolean ret = facebookOpenWallIntent(context, pageID);
		if (!ret) {
			AndroidHelper.browserIntent(context, "https://www.facebook.com/" + pageID);
		}
		AnalyticsHelper.INSTANCE.gaTrackEventShare(AnalyticsHelper.ACTION_SHARE.ACTION_SHARE_APP_FB_LIKE);
	}

	private static boolean facebookOpenWallIntent(Context context, String pageID) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("fb://page/" + pageID));
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			Log.i(TAG, ex.getMessage());
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so the SDK can extend the session token; with a null listener, no
		// callback reports the outcome.
		facebook.extendAccessTokenIfNeeded(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result of the login activity started by authorize back to the SDK, which then
		// calls the anonymous listener set up in onCreate.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Callbacks for the dialogs opened in performAction; every outcome finishes the activity.
	 */
	@Override
	public void onComplete(Bundle values) {
		finish();
	}

	@Override
	public void onFacebookError(FacebookError e) {
		Log.i(TAG, e.getMessage());
		finish();
	}

	@Override
	public void onError(DialogError e) {
		Log.i(TAG, e.getMessage());
		finish();
	}

	@Override
	public void onCancel() {
		finish();
	}

}
