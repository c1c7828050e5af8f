/*
 * Stand-in for the Google AdMob Ads SDK 6.x (com.google.ads), which no package registry serves.
 * Ads are not rebuilt here: this keeps only the members the app calls.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}

	public enum ErrorCode {
	}
}
