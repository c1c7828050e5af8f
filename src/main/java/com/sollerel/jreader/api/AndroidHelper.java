/*
 * Static Android utilities for opening a URL in a viewing activity, reading the app's package
 * version and reading text from assets or raw resources. Failures are absorbed: a missing activity
 * is reported silently through AcraHelper and I/O errors are logged, so callers get false or null
 * instead of an exception. The two version methods are the exception, as they throw
 * NameNotFoundException.
 */
package com.sollerel.jreader.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class AndroidHelper {

	private static final String TAG = "AndroidHelper";

	private AndroidHelper() {
		// private
	}

	/**
	 * Returns true only when startActivity returns without ActivityNotFoundException; a null url
	 * returns false without trying.
	 */
	public static boolean browserIntent(final Context context, final String url) {
		boolean success = false;
		if (url != null) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				context.startActivity(intent);
				success = true;
			} catch (final ActivityNotFoundException ex) {
				AcraHelper.INSTANCE.silentReport(ex);
			}
		}
		return success;
	}

	public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return pInfo.versionCode;
	}

	public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return pInfo.versionName;
	}

	/**
	 * Each line is appended with '\n', so a nonempty result always ends in a newline and "\r\n"
	 * endings become "\n". Bytes are decoded with the platform default charset, and the method
	 * returns null if reading fails.
	 */
	public static String readAssetFile(Context context, String assetFile) {
		String contents = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFile)));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			contents = sb.toString();
		} catch (IOException ioe) {
			Log.w(TAG, ioe.getMessage());
		} finally {
			// Closing in finally releases the stream whether reading worked or not; a close error
			// is only logged.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					Log.w(TAG, ioe.getMessage());
				}
			}
		}
		return contents;
	}

	/**
	 * Works like readAssetFile but reads a raw resource by id; openRawResource throws
	 * Resources.NotFoundException for an unknown id, and that exception is not an IOException.
	 */
	public static String readRawResourceText(Context context, int resID) {
		String contents = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resID)));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			contents = sb.toString();
		} catch (IOException ioe) {
			Log.w(TAG, ioe.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					Log.w(TAG, ioe.getMessage());
				}
			}
		}
		return contents;
	}
}
