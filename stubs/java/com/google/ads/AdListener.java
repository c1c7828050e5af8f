/*
 * Stand-in for the Google AdMob Ads SDK 6.x (com.google.ads), which no package registry serves.
 * Ads are not rebuilt here: this keeps only the members the app calls.
 */
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onLeaveApplication(Ad ad);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);
}
