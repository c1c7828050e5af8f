/*
 * Preference screen built from R.xml.preferences that also expands an about section in place. A
 * click on the about preference toggles a layout and TextView found in the activity. On expand it
 * shows a placeholder and starts GetAboutInfoAsync, which gathers version, build date, install
 * times and disk usage as HTML off the UI thread. onPostExecute then renders that HTML into the
 * same TextView and scrolls the list toward its end.
 */
package com.sollerel.jreader.preferences;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JReaderPreferences extends PreferenceActivity {
  private final static String TAG = "JReaderPreferences";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // Looked up by the key in R.string.prefs_about_about_app; if no such preference exists, equals
    // returns false and nothing is toggled.
    final Preference aboutAboutApp = findPreference(getString(R.string.prefs_about_about_app));
    if (preference.equals(aboutAboutApp)) {
      onAboutAppClick(preferenceScreen, preference);
    }
    // The click is still passed to super after the about handling, so default preference handling
    // goes on as usual.
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }


  /**
   * Toggles the about section and loads application info from the package manager.
   */

  private void onAboutAppClick(PreferenceScreen preferenceScreen, Preference preference) {

    final TextView tv = (TextView) findViewById(R.id.prefs_about_app_content_text);
    final LinearLayout layout = (LinearLayout) findViewById(R.id.prefs_about_app_content_layout);
    // The layout's visibility drives the toggle: visible means collapse, anything else means
    // expand, and a missing layout makes the click do nothing here.
    if (null != layout && layout.getVisibility() == View.VISIBLE) {
      layout.setVisibility(View.GONE);
      tv.setVisibility(View.GONE);
      // Collapsed padding of 1 and expanded padding of 16 are raw pixel values, since setPadding
      // takes pixels.
      layout.setPadding(1, 1, 1, 1);
    } else if (null != layout) {
      tv.setText(R.string.prefs_about_app_content_getting_info);
      layout.setVisibility(View.VISIBLE);
      tv.setVisibility(View.VISIBLE);
      final int paddingPx = 16;
      layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
      // Scrolling to the last visible position brings the expanded section toward view;
      // onPostExecute repeats this once the real text is in.
      getListView().smoothScrollToPosition(getListView().getLastVisiblePosition());
      // Every expand starts a new task, so the info is read again each time the section opens.
      new GetAboutInfoAsync().execute();
    }
  }

  /**
   * Builds the install time information.
   */
  @SuppressLint("NewApi")
  private StringBuilder getInstallTime(PackageInfo pInfo) {
    final StringBuilder html = new StringBuilder();
    // -- first install/last update times --
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      // firstInstallTime and lastUpdateTime exist only from API level 9, hence the version check
      // and the NewApi suppression; on older devices an empty builder is returned.
      final String installed = SimpleDateFormat.getInstance().format(new Date(pInfo.firstInstallTime));
      html.append("<strong>").append(getString(R.string.prefs_about_app_content_installed)).append(": </strong>").append(installed).append("<br />");
      final String lastUpdated = SimpleDateFormat.getInstance().format(new Date(pInfo.lastUpdateTime));
      html.append("<strong>").append(getString(R.string.prefs_about_app_content_last_update)).append(": </strong>").append(lastUpdated).append("<br /><br />");
    }
    return html;
  }

  /**
   * Gathers the about info off the UI thread and hands the HTML to onPostExecute, which runs on
   * the UI thread.
   */
  private class GetAboutInfoAsync extends AsyncTask<Void, Void, StringBuilder> {

    @Override
    protected StringBuilder doInBackground(Void... params) {
      final StringBuilder html = new StringBuilder();
      PackageInfo pInfo;
      try {
        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        final ApplicationInfo applicationInformation = getPackageManager().getApplicationInfo(getPackageName(), 0);
        // The APK at sourceDir is opened as a zip only to read the timestamp of its classes.dex
        // entry, which is shown as the build date.
        final ZipFile zf = new ZipFile(applicationInformation.sourceDir);
        final ZipEntry ze = zf.getEntry("classes.dex");
        // Closing before the entry is read is fine, because the ZipEntry object already holds its
        // own time value.
        zf.close();

        // -- date/time stamps --
        final String version = pInfo.versionName;
        html.append("<strong>").append(getString(R.string.prefs_about_app_content_version)).append(": </strong>").append(version).append("<br />");
        // The build date is left out when the entry is missing.
        if (ze != null) {
          final long time = ze.getTime();
          final String buildDate = SimpleDateFormat.getInstance().format(new Date(time));
          html.append("<strong>").append(getString(R.string.prefs_about_app_content_build_date)).append(": </strong>").append(buildDate).append("<br /><br />");
        }
        html.append(getInstallTime(pInfo));
        // -- disk usage --
        html.append("<strong>").append(getString(R.string.prefs_about_app_content_disk_usage)).append(": </strong>").append("<br />");
        // Sizes are taken of the app data directory, the internal cache and the external cache,
        // each turned into a readable string by Util.
        final String internalDirSize = Util.humanReadableByteCount(Util.sizeOfDirectory(new File(applicationInformation.dataDir)), true);
        html.append("<em>&nbsp;&nbsp;&nbsp;").append(getString(R.string.prefs_about_app_content_internal_disk)).append(": ").append(internalDirSize).append("</em>").append("<br />");
        final String cacheDirSize = Util.humanReadableByteCount(Util.sizeOfDirectory(getCacheDir()), true);
        html.append("<em>&nbsp;&nbsp;&nbsp;").append(getString(R.string.prefs_about_app_content_cache)).append(": ").append(cacheDirSize).append("</em>").append("<br />");
        final String extCacheDirSize = Util.humanReadableByteCount(Util.sizeOfDirectory(getExternalCacheDir()), true);
        html.append("<em>&nbsp;&nbsp;&nbsp;").append(getString(R.string.prefs_about_app_content_external_cache)).append(": ").append(extCacheDirSize).append("</em>")
            .append("<br />");
        html.append("<br />");
      } catch (PackageManager.NameNotFoundException e) {
        // Both catches only log, and the HTML built before the exception is kept, so the section
        // can show partial info. The subclass catch has to come before the general one.
        Log.e(TAG, "Exception occurred while getting application info");
      } catch (Exception e) {
        // NOTE: This to prevent a hard crash.
        Log.e(TAG, "Exception occurred while getting application info");
      }

      // Appended outside the try, so the website link appears even when gathering the info failed.
      html.append("<strong>").append(getString(R.string.prefs_about_app_content_website)).append(": </strong><a href=\"").append(getString(R.string.app_website)).append("\">")
          .append(getString(R.string.app_website)).append("</a>");
      return html;
    }

    /**
     * Shows the info in the TextView and scrolls the ListView to its end.
     */
    @Override
    protected void onPostExecute(StringBuilder result) {
      // Null-checked because findViewById returns null when the view is not in the current
      // hierarchy.
      final TextView tv = (TextView) findViewById(R.id.prefs_about_app_content_text);
      final ListView listView = getListView();
      if (null != tv) {
        tv.setText(Html.fromHtml(result.toString()));
      }
      if (null != listView) {
        listView.smoothScrollToPosition(listView.getLastVisiblePosition());
      }
    }
  }

}
