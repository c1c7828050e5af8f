/*
 * Stand-in for the Google AdMob Ads SDK 6.x (com.google.ads), which no package registry serves.
 * Ads are not rebuilt here: the banner is a plain placeholder that loads no ad and reaches no
 * network.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

	private AdListener adListener;

	private boolean destroyed = false;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Like the SDK, the result is reported later on the main thread, so a listener set right
	 * after this call hears of it.
	 */
	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					// Always reports success, whereas the SDK can call onFailedToReceiveAd
					// instead.
					adListener.onReceiveAd(AdView.this);
				}
			}
		});
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void destroy() {
		destroyed = true;
	}
}
