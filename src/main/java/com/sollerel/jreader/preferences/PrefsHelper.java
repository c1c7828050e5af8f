/*
 * Loads the default SharedPreferences into static state and copies chosen values into public
 * static fields that other code reads directly. Constructing an instance sets shPrefs, fills the
 * fields through init, and registers a listener. On every change the listener refreshes the
 * fields, then forwards the change to the listeners in listenerList. All state is static and
 * shared, so an instance must be constructed before setSyncUserAgent is called or the fields are
 * read.
 */
package com.sollerel.jreader.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sollerel.jreader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a wrapper class around Preferece Manager and Editor for shared preferences.
 * A listener method is provided to keep this global class updated with changes by the
 * preference activity in Preferences.
 */
public class PrefsHelper {

  /**
   * Stays null until the first PrefsHelper is constructed; each construction replaces it.
   */
  public static SharedPreferences shPrefs;
  private final transient Context context;
  /**
   * Filled by addPrefsChangeListener; a listener added more than once is notified once per entry.
   */
  private static final List<OnSharedPreferenceChangeListener> listenerList = new ArrayList<OnSharedPreferenceChangeListener>();
  private static OnSharedPreferenceChangeListener shPrefsListener;

  public static int SYNC_MAX_ENTRIES;
  public static long SYNC_LAST_RUN;
  public static boolean SYNC_USE_PACKET_DATA;
  public static boolean VIEW_HIDE_READ;
  public static int SYNC_UPDATE_INTERVAL;
  public static int SYNC_NOTIFY_ICON;
  /**
   * This hard-coded agent is only a fallback: init passes the field's current value as the
   * default, and setSyncUserAgent can replace it with the WebView's own agent.
   */
  public static String SYNC_CACHE_FULL_PAGE_USER_AGENT = "Mozilla/5.0 (Linux; U; Android) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30; accept gzip;";
  public static long ADS_LAST_CLICK;
  public static boolean FILTER_DEFAULTS_SEARCH_CONTENT;
  public static int FILTER_DEFAULTS_SEARCH_CONDITION;
  public static int FILTER_DEFAULTS_ACTION;
  public static int VIEW_CONFIRM_MARK_READ;
  public static ViewItemsSort VIEW_ITEMS_SORT;
  public static int CHANGELOG_LAST_VER;
  public static String VIEW_THEME;
  public static boolean TEMP_SUB_POSTED;
  public static boolean ANALYTICS_ENABLED;
  public static boolean ANALYTICS_TOAST_DISPLAYED;

  public PrefsHelper(Context context) {
    this.context = context;
    shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    init();
    // -- Convenience method to notify all registered listeners --
    shPrefsListener = new OnSharedPreferenceChangeListener() {
      // init runs before forwarding, so forwarded listeners already see the refreshed static
      // fields.
      @Override
      public void onSharedPreferenceChanged(SharedPreferences shPrefs, String key) {
        // -- update our control variables --
        init();
        // -- update contributors for this class --
        for (OnSharedPreferenceChangeListener l : listenerList) {
          if (null == l) {
            listenerList.remove(l);
          } else {
            l.onSharedPreferenceChanged(shPrefs, key);
          }
        }
      }
    };
    // shPrefsListener is kept in a static field because SharedPreferences holds registered
    // listeners only weakly.
    shPrefs.registerOnSharedPreferenceChangeListener(shPrefsListener);
  }

  private void init() {
    // These values are stored as strings, as list preferences save them, and parsed here; a stored
    // value that is not a decimal integer makes parseInt throw NumberFormatException.
    VIEW_CONFIRM_MARK_READ = Integer.parseInt(shPrefs.getString(context.getString(R.string.prefs_view_confirm_mark_read), "20"));
    VIEW_HIDE_READ = shPrefs.getBoolean(context.getString(R.string.prefs_view_hide_read), true);
    try {
      // getString throws ClassCastException when the key holds a non-string value; the catch
      // removes the key and reads again, which yields the default DATE_DESC.
      VIEW_ITEMS_SORT = ViewItemsSort.valueOf(shPrefs.getString(context.getString(R.string.prefs_view_items_sort), ViewItemsSort.DATE_DESC.name()));
    } catch (ClassCastException cce) {
      // Stored value has the wrong type, reset it to the default
      shPrefs.edit().remove(context.getString(R.string.prefs_view_items_sort)).commit();
      VIEW_ITEMS_SORT = ViewItemsSort.valueOf(shPrefs.getString(context.getString(R.string.prefs_view_items_sort), ViewItemsSort.DATE_DESC.name()));
    }
    ANALYTICS_ENABLED = shPrefs.getBoolean(context.getString(R.string.prefs_analytics_enabled), true);
    ANALYTICS_TOAST_DISPLAYED = shPrefs.getBoolean(context.getString(R.string.prefs_analytics_toast_displayed), false);
    SYNC_USE_PACKET_DATA = shPrefs.getBoolean(context.getString(R.string.prefs_sync_use_packet_data), true);
    SYNC_MAX_ENTRIES = Integer.valueOf(shPrefs.getString(context.getString(R.string.prefs_sync_update_max_entries), "5000"));
    SYNC_LAST_RUN = shPrefs.getLong(context.getString(R.string.prefs_sync_last_run_timestamp), 30);
    SYNC_UPDATE_INTERVAL = Integer.parseInt(shPrefs.getString(context.getString(R.string.prefs_sync_update_interval), "30"));
    SYNC_NOTIFY_ICON = Integer.valueOf(shPrefs.getString(context.getString(R.string.prefs_sync_notify_icon), "2"));
    // Passing the field as its own default means the first call keeps the hard-coded agent and
    // later calls keep whatever was last loaded, until the key is stored.
    SYNC_CACHE_FULL_PAGE_USER_AGENT = shPrefs.getString(context.getString(R.string.prefs_sync_cache_full_page_user_agent), SYNC_CACHE_FULL_PAGE_USER_AGENT);

    FILTER_DEFAULTS_SEARCH_CONTENT = shPrefs.getBoolean(context.getString(R.string.prefs_filter_defaults_search_content), false);
    FILTER_DEFAULTS_SEARCH_CONDITION = Integer.parseInt(shPrefs.getString(context.getString(R.string.prefs_filter_defaults_search_condition), "0"));
    FILTER_DEFAULTS_ACTION = Integer.parseInt(shPrefs.getString(context.getString(R.string.prefs_filter_defaults_action), "0"));

    CHANGELOG_LAST_VER = shPrefs.getInt(context.getString(R.string.prefs_changelog_dialog_last_version), 0);
    VIEW_THEME = shPrefs.getString(context.getString(R.string.prefs_view_theme_selection), "THEME_DARK");
    // ADS_LAST_CLICK is read from the key named by R.string.prefs_sync_last_clean_timestamp, with
    // 0 as the default.
    ADS_LAST_CLICK = shPrefs.getLong(context.getString(R.string.prefs_sync_last_clean_timestamp), 0L);
    TEMP_SUB_POSTED = shPrefs.getBoolean("prefs_feeds_validated", false);
  }

  /**
   * Registers a listener notified when preferences change
   */
  public static void addPrefsChangeListener(OnSharedPreferenceChangeListener listener) {
    listenerList.add(listener);
  }

  /**
   * This should be invoked before activity is destroy
   */
  public static void removePrefsChangeListener(OnSharedPreferenceChangeListener listener) {
    if (null != listener && listenerList.contains(listener)) {
      // List.remove drops only the first matching entry, so a listener added twice must be removed
      // twice.
      listenerList.remove(listener);
    }
  }

  /**
   * Runs only while the agent key has never been stored, so the WebView agent is captured once and
   * later calls return at once.
   */
  public static void setSyncUserAgent(Activity activity) {
    // -- Hide behind first run guard
    if (!shPrefs.contains(activity.getString(R.string.prefs_sync_cache_full_page_user_agent))) {
      // A WebView is created just to read its default user agent, so this must run on the
      // activity's UI thread.
      final WebView webView = new WebView(activity);
      SYNC_CACHE_FULL_PAGE_USER_AGENT = webView.getSettings().getUserAgentString() + "; accept gzip;";
      // commit writes synchronously and fires the change listener, so init reloads the same value
      // into the static field.
      shPrefs.edit().putString(activity.getString(R.string.prefs_sync_cache_full_page_user_agent), SYNC_CACHE_FULL_PAGE_USER_AGENT).commit();
    }

  }
}
