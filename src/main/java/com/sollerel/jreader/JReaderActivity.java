/*
 * Hosts the main options menu and wires the app's background parts to it. onCreate loads icon IDs,
 * registers a preference listener that restarts the activity on a theme change, starts
 * JReaderService, offers account creation when none exists, registers a receiver for sync
 * broadcasts and opens an analytics session; onDestroy undoes the receiver, listener and session.
 * Menu state is drawn in onPrepareOptionsMenu from FeedsSyncThread, PrefsHelper and AdHelper,
 * while onOptionsItemSelected writes preferences, starts or stops sync, or opens other screens.
 * When a sync starts or ends, the receiver invalidates the menu so onPrepareOptionsMenu redraws
 * the sync item.
 */
package com.sollerel.jreader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.activity.JSherlockFragmentActivity;
import com.sollerel.jreader.api.AdHelper;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.ThemeHelper;
import com.sollerel.jreader.changelog.ChangeLogTask;
import com.sollerel.jreader.feedmanager.FeedManagerActivity;
import com.sollerel.jreader.filter.FilterManagerActivity;
import com.sollerel.jreader.preferences.JReaderPreferences;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.share.EmailShare;
import com.sollerel.jreader.share.FacebookShareActivity;
import com.sollerel.jreader.share.GPlusShare;
import com.sollerel.jreader.share.TwitterShare;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.DlgNoAccounts;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;
import com.sollerel.jreader.syncmanager.SyncViewManagerActivity;

/**
 * Main activity of the app.
 */
public class JReaderActivity extends JSherlockFragmentActivity {

	private static final String TAG = "JReaderActivity";

	/**
	 * Registered in onCreate and unregistered in onDestroy; the same instance must be passed to
	 * both calls.
	 */
	protected JReaderActivityBroadcastReceiver broadcastReceiver;

	/**
	 * Held so that onDestroy can pass the exact object it added to removePrefsChangeListener.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		// Fills the ResourceLoader icon IDs that onPrepareOptionsMenu and onOptionsItemSelected
		// later read, so it runs before any menu is built.
		ResourceLoader.loadResourceIDs(this, false);

		/*
		 * Register preferences change listener.
		 */
		PrefsHelper.addPrefsChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
				// Only the theme key is acted on; every other preference change, including the
				// hide-read toggle, is ignored here. The theme menu items in onOptionsItemSelected
				// write this key, so picking a theme ends up in this branch.
				if (key.equals(getString(R.string.prefs_view_theme_selection))) {

					ThemeHelper.INSTANCE.setAppTheme(JReaderActivity.this);
					// Theme and icon IDs are refreshed before the restart, so the next instance
					// starts from them.
					ResourceLoader.loadResourceIDs(JReaderActivity.this, true);

					/*
					 * Restart this activity without animation for the theme
					 * to get applied.
					 */
					Intent intent = getIntent();
					// Reusing getIntent keeps the original extras for the new instance; clearing
					// transitions both before finish and before startActivity, together with the
					// flag, suppresses the exit and the enter animation.
					overridePendingTransition(0, 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				}
			}
		});

		// Configure services (notification, intent receiver, etc.)
		JReaderService.startService(this);

		/*
		 * If no account exists, the user is asked whether to create one.
		 */
		if (!JRAccountHelper.accountsExist) {
			// Shown only while JRAccountHelper reports no accounts.
			new DlgNoAccounts(this).show();
		}

		// Initialize BroadcastReceiver and IntentFilter for SyncManager updates
		broadcastReceiver = new JReaderActivityBroadcastReceiver();
		final IntentFilter intentFilter = new IntentFilter();
		// This action must match the one checked in onReceive; broadcasts with any other action
		// are not delivered to the receiver.
		intentFilter.addAction("com.sollerel.jreader.broadcast.SYNC_UPDATES_NOTIFICATION");
		registerReceiver(broadcastReceiver, intentFilter);

		// Makes the app icon act as Up, which arrives in onOptionsItemSelected as
		// android.R.id.home and finishes the activity.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Start analytics session
		AnalyticsHelper.INSTANCE.startSession(this, true);
	}

	/**
	 * Unregister listeners and receivers at Activity destroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances registerReceiver from onCreate; it also runs on the theme restart, and the new
		// instance registers its own receiver.
		unregisterReceiver(broadcastReceiver);
		PrefsHelper.removePrefsChangeListener(prefsListener);
		AnalyticsHelper.INSTANCE.endSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is inflated once; item titles, icons and checks are set in onPrepareOptionsMenu
		// each time the menu is prepared or invalidated.
		getSherlock().getMenuInflater().inflate(R.menu.jreader_activity_menu, menu);
		return true;
	}

	/**
	 * Set icons and titles for MenuItems of current menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.jreader_activity_menu_sync);
		// While a sync runs the item offers to stop it. The else branch re-enables the item,
		// undoing the setEnabled(false) done on stop once the menu is rebuilt and the thread is no
		// longer running.
		if (FeedsSyncThread.INSTANCE.isRunning()) {
			item.setTitle(R.string.jreader_activity_menu_sync_stop);
			item.setIcon(ResourceLoader.icIdSyncStop);
		} else {
			item.setEnabled(true);
			item.setTitle(R.string.jreader_activity_menu_sync_start);
			item.setIcon(ResourceLoader.icIdSyncStart);
		}

		item = menu.findItem(R.id.jreader_activity_menu_hide_read);
		// The title names the action a tap will take: while read items are hidden, the item offers
		// to show them.
		if (PrefsHelper.VIEW_HIDE_READ) {
			item.setTitle(R.string.jreader_activity_menu_show_read_title);
			item.setIcon(ResourceLoader.icIdReadShow);
		} else {
			item.setTitle(R.string.jreader_activity_menu_hide_read_title);
			item.setIcon(ResourceLoader.icIdReadHide);
		}

		// Check the selected theme in UI
		if (PrefsHelper.VIEW_THEME.equals("THEME_LIGHT_DARK_AB")) {
			// At most one theme item is checked; a VIEW_THEME value not among these five checks
			// none.
			menu.findItem(R.id.jreader_activity_menu_theme_default).setChecked(true);
		} else if (PrefsHelper.VIEW_THEME.equals("THEME_LIGHT")) {
			menu.findItem(R.id.jreader_activity_menu_theme_light).setChecked(true);
		} else if (PrefsHelper.VIEW_THEME.equals("THEME_DARK")) {
			menu.findItem(R.id.jreader_activity_menu_theme_dark).setChecked(true);
		} else if (PrefsHelper.VIEW_THEME.equals("THEME_JREADER_LIGHT")) {
			menu.findItem(R.id.jreader_activity_menu_theme_jreader_light).setChecked(true);
		} else if (PrefsHelper.VIEW_THEME.equals("THEME_JREADER_DARK")) {
			menu.findItem(R.id.jreader_activity_menu_theme_jreader_dark).setChecked(true);
		}

		item = menu.findItem(R.id.jreader_activity_menu_remove_ads);
		// Visible only while AdHelper reports that ads are shown.
		item.setVisible(AdHelper.INSTANCE.showAds());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Every listed case consumes the click; only unknown IDs fall through to the superclass,
		// whose answer becomes the return value.
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.jreader_activity_menu_sync:
			// Checks run in order: no account gives a toast, no network gives a toast, an idle
			// thread is started, a running one is stopped. Example: with an account, network up
			// and the thread idle, the icon switches to stop at once and startSync gets the
			// application context.
			if (!JRAccountHelper.accountsExist) {
				Toast.makeText(JReaderActivity.this, R.string.activity_acc_manager_list_empty_text, Toast.LENGTH_LONG).show();
			} else if (!JReaderService.isNetAvailable) {
				Toast.makeText(JReaderActivity.this, R.string.jreader_activity_toast_no_internet, Toast.LENGTH_SHORT).show();
			} else if (!FeedsSyncThread.INSTANCE.isRunning()) {
				AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_MENU", "Sync Start", 0);
				item.setIcon(ResourceLoader.icIdSyncStop);
				FeedsSyncThread.INSTANCE.startSync(getApplicationContext());
			} else {
				AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_MENU", "Sync Stop", 0);
				FeedsSyncThread.INSTANCE.stopSync();
				// The item stays disabled until a sync-end broadcast invalidates the menu, so no
				// further tap reaches the thread while it stops.
				item.setEnabled(false);
			}
			break;
		case R.id.jreader_activity_menu_hide_read:
			AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_MENU", "Hide/Show Read", 0);

			// Update PREF and menu
			if (PrefsHelper.VIEW_HIDE_READ) {
				// The item is updated from the old flag value, and then the opposite value is
				// committed.
				item.setTitle(R.string.jreader_activity_menu_hide_read_title);
				item.setIcon(ResourceLoader.icIdReadHide);
				PrefsHelper.shPrefs.edit().putBoolean(getString(R.string.prefs_view_hide_read), false).commit();
			} else {
				item.setTitle(R.string.jreader_activity_menu_show_read_title);
				item.setIcon(ResourceLoader.icIdReadShow);
				PrefsHelper.shPrefs.edit().putBoolean(getString(R.string.prefs_view_hide_read), true).commit();
			}

			// Runs after the commit, so whatever it triggers sees the new hide-read value.
			JReaderProvider.notifyUpdateAll(JReaderActivity.this);
			break;
		// The commit fires the listener from onCreate, which applies the theme and restarts the
		// activity; the restarted menu takes its check mark from VIEW_THEME in
		// onPrepareOptionsMenu.
		case R.id.jreader_activity_menu_theme_default:
			PrefsHelper.shPrefs.edit().putString(getString(R.string.prefs_view_theme_selection), "THEME_LIGHT_DARK_AB").commit();
			item.setChecked(true);
			break;
		case R.id.jreader_activity_menu_theme_light:
			PrefsHelper.shPrefs.edit().putString(getString(R.string.prefs_view_theme_selection), "THEME_LIGHT").commit();
			item.setChecked(true);
			break;
		case R.id.jreader_activity_menu_theme_dark:
			PrefsHelper.shPrefs.edit().putString(getString(R.string.prefs_view_theme_selection), "THEME_DARK").commit();
			item.setChecked(true);
			break;
		case R.id.jreader_activity_menu_theme_jreader_light:
			PrefsHelper.shPrefs.edit().putString(getString(R.string.prefs_view_theme_selection), "THEME_JREADER_LIGHT").commit();
			item.setChecked(true);
			break;
		case R.id.jreader_activity_menu_theme_jreader_dark:
			PrefsHelper.shPrefs.edit().putString(getString(R.string.prefs_view_theme_selection), "THEME_JREADER_DARK").commit();
			item.setChecked(true);
			break;
		case R.id.jreader_activity_menu_filter_manager:
			AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_MENU", "Filter Manager", 0);
			startActivity(new Intent(this, FilterManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
			break;
		case R.id.jreader_activity_menu_account_manager:
			Log.d(TAG, "Starting Account Manager Activity");
			AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_MENU", "Account Manager", 0);

			// Launch Account Manager activity
			final Intent accManActivityIntent = new Intent(this, JRAccountManagerActivity.class);
			// With CLEAR_TOP, an account manager already in the task is brought forward and the
			// activities above it are closed, instead of a second copy being stacked.
			accManActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(accManActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
			break;
		case R.id.jreader_activity_menu_feed_manager:
			startActivity(new Intent(this, FeedManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
			break;
		case R.id.jreader_activity_menu_sync_view_manager:
			SyncViewManagerActivity.startActivity(this);
			break;
		case R.id.jreader_activity_menu_preferences:
			AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_MENU", "Preferences", 0);
			startActivity(new Intent(this, JReaderPreferences.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
			break;
		case R.id.jreader_activity_menu_feedback:
			FeedbackActivity.startActivity(this);
			break;
		case R.id.jreader_activity_menu_share_gplus:
			GPlusShare.shareApp(this);
			break;
		case R.id.jreader_activity_menu_share_twitter_share:
			TwitterShare.twitAboutApp(this);
			break;
		case R.id.jreader_activity_menu_share_twitter_follow:
			TwitterShare.followApp(this);
			break;
		case R.id.jreader_activity_menu_share_fb_share:
			FacebookShareActivity.shareAppOnWall(this);
			break;
		case R.id.jreader_activity_menu_share_fb_recommend:
			FacebookShareActivity.shareAppRecommend(this);
			break;
		case R.id.jreader_activity_menu_share_fb_like:
			FacebookShareActivity.likeAppNonSDK(this);
			break;
		case R.id.jreader_activity_menu_share_email:
			EmailShare.shareApp(this);
			break;
		case R.id.jreader_activity_menu_remove_ads:
			AdHelper.INSTANCE.showHintToast(this);
			break;
		case R.id.jreader_activity_menu_chagelog:
			new ChangeLogTask(this, true).execute();
			break;
		case R.id.jreader_activity_menu_help:
			HelpActivity.startActivity(this);
			break;
		default:
			// Any ID not matched above is passed to the superclass.
			handled = super.onOptionsItemSelected(item);
			break;
		}

		// Return result
		return handled;
	}

	/**
	 * Helper method for cleaning up memory: detaches background drawables and
	 * removes child views recursively.
	 * 
	 * @param view
	 */
	protected void unbindDrawables(final View view) {

		// Clears the background drawable's callback so it no longer points at the view, then
		// recurses into the children before removeAllViews empties the group.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * This BroadcastReceiver is used for listening to SyncManager updates.
	 */
	private class JReaderActivityBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Responds to the notification from SyncManager. When sync has
		 * finished or stopped, sleeps briefly and then refreshes the options
		 * menu.
		 */
		@Override
		@SuppressLint("NewApi")
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals("com.sollerel.jreader.broadcast.SYNC_UPDATES_NOTIFICATION")) {
				// A missing extra reads as 0; only the sync start and end values lead to a redraw,
				// and all others are ignored.
				int extra = intent.getIntExtra("STATUS_EXTRA", 0);
				if (extra == JReaderService.BROADCAST_SYNC_END || extra == JReaderService.BROADCAST_SYNC_START) {
					try {
						// Waits 200 ms before invalidating, which makes onPrepareOptionsMenu
						// redraw the sync item from isRunning; an interrupt is only logged and the
						// menu is still invalidated.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						Log.w(TAG, "Exception while trying to sleep thread.");
					}
					invalidateOptionsMenu();
				}
			}
		}
	}
}
