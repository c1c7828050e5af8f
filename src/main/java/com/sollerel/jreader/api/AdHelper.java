/*
 * Creates AdMob banner views, decides whether ads are shown and tears banners down. enableAds
 * builds and loads an AdView and registers a listener that reports load, click and dismiss events
 * to AnalyticsHelper. The time between presenting and dismissing an ad screen goes to
 * setAdClickTimestamp, which writes a timestamp to shared preferences and shows a toast. The
 * canDestroy flag, shared by the listener and destoyAd, stops a banner from being destroyed while
 * its ad screen is open.
 */
package com.sollerel.jreader.api;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AnalyticsHelper.LABEL_ADMOB;
import com.sollerel.jreader.preferences.PrefsHelper;

public enum AdHelper {

	INSTANCE;

	private boolean mAdsDisabled = false;

	private boolean mAllowAddDisabling = true;

	/**
	 * Two days in milliseconds: 2 * 24 * 60 * 60 * 1000 = 172,800,000, which fits in int
	 * arithmetic.
	 */
	public static final long AD_DISABLE_PERIOD = 2 * 24 * 60 * 60 * 1000;

	/**
	 * An ad screen must stay open at least 4 seconds to count in setAdClickTimestamp.
	 */
	private static final long MIN_AD_CLICK_TIME = 4 * 1000;

	private boolean canDestroy = true;

	/**
	 * The views are removed at once, but destroy runs about one second later in onFinish, and is
	 * skipped if canDestroy is false at that moment.
	 */
	public void destoyAd(final LinearLayout adLayout, final AdView adView) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
		new CountDownTimer(1000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (adView != null && canDestroy) {
					adView.destroy();
				}
			}
		}.start();

	}

	public AdView enableAds(final Activity activity, LinearLayout adLayout) {
		final AdView adView = new AdView(activity, AdSize.SMART_BANNER, "AD_UNIT_ID_PLACEHOLDER");
		final AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {

			long timeMillis = 0;

			@Override
			public void onReceiveAd(Ad ad) {
				AnalyticsHelper.INSTANCE.gaTrackEventAdmob(LABEL_ADMOB.LABEL_ADMOB_LOAD_SUCCESS);
				JReaderProvider.notifyUpdateAll(activity);
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				AnalyticsHelper.INSTANCE.gaTrackEventAdmob(LABEL_ADMOB.LABEL_ADMOB_LOAD_FAIL);
			}

			@Override
			public void onLeaveApplication(Ad ad) {
			}

			@Override
			public void onPresentScreen(Ad ad) {
				// Holds off destoyAd until onDismissScreen resets the flag.
				canDestroy = false;
				timeMillis = System.currentTimeMillis();
				AnalyticsHelper.INSTANCE.gaTrackEventAdmob(LABEL_ADMOB.LABEL_ADMOB_CLICK);
			}

			@Override
			public void onDismissScreen(Ad ad) {
				// Turns the start timestamp into a duration; opened at 10,000 and dismissed at
				// 15,000 gives 5,000 ms, which reaches MIN_AD_CLICK_TIME.
				timeMillis = System.currentTimeMillis() - timeMillis;
				setAdClickTimestamp(activity.getApplicationContext(), timeMillis);
				timeMillis = 0;
				canDestroy = true;
			}
		});
		// The AdView is loaded either way but is added to the layout only when showAds allows; it
		// is returned in both cases so the caller can pass it to destoyAd.
		adLayout.removeAllViews();
		if (AdHelper.INSTANCE.showAds()) {
			adLayout.addView(adView);
			AnalyticsHelper.INSTANCE.gaTrackEventAdmob(LABEL_ADMOB.LABEL_ADMOB_DSPLAY);
		}
		return adView;
	}

	public boolean showAds() {
		// If the last click was at T, ads stay hidden until T + 172,800,000 ms, unless disabling
		// is not allowed; mAdsDisabled hides them in every case.
		return !mAdsDisabled && (!mAllowAddDisabling || (System.currentTimeMillis() >= (PrefsHelper.ADS_LAST_CLICK + AD_DISABLE_PERIOD)));
	}

	private void setAdClickTimestamp(Context context, long timeMillis) {
		if (mAllowAddDisabling && timeMillis >= MIN_AD_CLICK_TIME) {
			PrefsHelper.shPrefs.edit().putLong(context.getString(R.string.prefs_sync_last_clean_timestamp), System.currentTimeMillis()).commit();
			if (mAllowAddDisabling) {
				AnalyticsHelper.INSTANCE.gaTrackEventAdmob(LABEL_ADMOB.LABEL_ADMOB_DISABLE);
				final Toast toast = Toast.makeText(context, R.string.items_list_toast_ads_disabled, Toast.LENGTH_SHORT);
				toast.show();
				// Shows the toast again each second for five seconds, so it stays up longer than
				// LENGTH_SHORT.
				new CountDownTimer(5000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						toast.show();
					}

					@Override
					public void onFinish() {
						toast.show();
					}
				}.start();

			}
		}

	}

	public void showHintToast(Context context) {
		final Toast toast = Toast.makeText(context, R.string.jreader_activity_menu_remove_ads_toast, Toast.LENGTH_SHORT);
		toast.show();
		new CountDownTimer(5000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			@Override
			public void onFinish() {
				toast.show();
			}
		}.start();
	}

}
