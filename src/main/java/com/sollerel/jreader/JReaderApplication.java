/*
 * Runs once when the process starts, before any activity: it sets up ACRA crash reporting, swaps
 * the report sender when a system property is set, and then initializes the shared PrefsHelper,
 * JRAccountHelper and SyncViewHelper with the application context. Activities such as
 * JReaderActivity read these helpers through their static fields and INSTANCE singletons.
 */
package com.sollerel.jreader;

import android.app.Application;

import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.syncmanager.SyncViewHelper;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Reports carry only the listed fields, are announced by a toast rather than a dialog, and leave
 * the listed preference keys out of the SHARED_PREFERENCES field.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY", customReportContent = {
		ReportField.REPORT_ID, ReportField.APP_VERSION_NAME,
		ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.PRODUCT,
		ReportField.ANDROID_VERSION, ReportField.CUSTOM_DATA,
		ReportField.IS_SILENT, ReportField.STACK_TRACE,
		ReportField.SHARED_PREFERENCES, ReportField.DISPLAY,
		ReportField.INSTALLATION_ID, ReportField.USER_APP_START_DATE,
		ReportField.USER_CRASH_DATE, ReportField.USER_COMMENT }, mode = ReportingInteractionMode.TOAST, resToastText = R.string.app_acra_crash_toast, forceCloseDialogAfterToast = false, excludeMatchingSharedPreferencesKeys = {
		"prefs_about_about_app", "prefs_about_app_content",
		"prefs_other_enable_acra_crash_reporting",
		"prefs_sync_cache_full_page_only_wifi", "prefs_sync_download_images",
		"prefs_sync_last_sybscriptions_update", "prefs_sync_notify_icon",
		"prefs_sync_use_packet_data",
		"prefs_view_browser_enable_javascript",
		"prefs_view_browser_enable_plugins", "prefs_view_browser_fullscreen",
		"prefs_view_browser_hide_title", "prefs_view_browser_use_int_browser",
		"prefs_view_items_list_item_show_feed_title",
		"prefs_view_items_list_item_show_pub_date",
		"prefs_view_items_list_item_summary_font_size",
		"prefs_view_items_list_item_summary_length",
		"prefs_view_items_list_item_title_length", "prefs_view_theme_selection" })
public class JReaderApplication extends Application {

	@Override
	public void onCreate() {

		// Init acra
		ACRA.init(this);
		// With the setting jreader.server, reports go to its forms server as the feedback does
		if (System.getProperty("jreader.server") != null) {
			// The URL is built from URL_FORMS_SERVER and the annotation's formKey, read through
			// ACRA.getConfig, so ACRA.init has to run before this line.
			ACRA.getErrorReporter().setReportSender(new HttpSender(HttpSender.Method.POST, HttpSender.Type.FORM,
					GReaderHelper.URL_FORMS_SERVER + "/spreadsheet/formResponse?formkey=" + ACRA.getConfig().formKey() + "&ifq", null));
		}

		// Class init
		super.onCreate();

		// Init helpers for the whole app (these are singletons so they can be
		// reached from anywhere)
		new PrefsHelper(getApplicationContext());
		// The PrefsHelper built just above is discarded, and only its constructor's effect is
		// kept; the account helper is then initialized before SyncViewHelper.
		JRAccountHelper.INSTANCE.init(getApplicationContext());
		SyncViewHelper.INSTANCE.init(getApplicationContext(), false);

	}
}
