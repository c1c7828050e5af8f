/*
 * Settings screen with three action-bar tabs, global, labels and feeds, each shown by a
 * SyncViewFragment in one container. A tab's listener finds its fragment by the type's name as
 * tag. It adds the fragment the first time and attaches it afterwards, and it detaches the
 * fragment when another tab is chosen, so each fragment stays in the fragment manager. The
 * selected tab index goes into the saved state and is selected again on recreation. The menu
 * offers help, and the home button closes the screen.
 */
package com.sollerel.jreader.syncmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.JSherlockFragmentActivity;
import com.sollerel.jreader.help.HelpManager;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SyncViewType;

/**
 * Shows the global, label and feed settings in one tab each. A tab's fragment is found again by
 * the type's name, also after recreation, when the page type it lost is set again.
 */
public class SyncViewManagerActivity extends JSherlockFragmentActivity {

	private static final String STATE_SELECTED_TAB = "STATE_SELECTED_TAB";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_view_manager);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(actionBar, SyncViewType.GLOBAL, R.string.activity_sync_view_manager_tab_global);
		addTab(actionBar, SyncViewType.LABELS, R.string.activity_sync_view_manager_tab_labels);
		addTab(actionBar, SyncViewType.FEEDS, R.string.activity_sync_view_manager_tab_feeds);
		if (savedInstanceState != null) {
			// Selecting the saved index again, for example 2 for the feeds tab, runs that tab's
			// listener, which finds the restored fragment by its tag.
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_TAB));
		}
	}

	private void addTab(ActionBar actionBar, final SyncViewType pageType, int titleID) {
		actionBar.addTab(actionBar.newTab().setText(titleID).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				SyncViewFragment fragment = (SyncViewFragment) getSupportFragmentManager()
						.findFragmentByTag(pageType.name());
				if (fragment == null) {
					ft.add(R.id.activity_sync_view_manager_container,
							new SyncViewFragment().setPageType(pageType), pageType.name());
				} else {
					// A fragment restored by the framework is found here without its page type, so
					// the type is set again before the fragment is shown.
					fragment.setPageType(pageType);
					ft.attach(fragment);
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				SyncViewFragment fragment = (SyncViewFragment) getSupportFragmentManager()
						.findFragmentByTag(pageType.name());
				if (fragment != null) {
					// Detach, not remove, keeps the fragment and its state for the next time the
					// tab is selected.
					ft.detach(fragment);
				}
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_TAB, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_sync_view_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home acts as up and just closes this screen.
			finish();
			break;
		case R.id.activity_sync_view_manager_menu_help:
			new HelpManager(this).show(HelpManager.CHAP_SYNC_VIEW_MANAGER);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Simply starts this activity.
	 */
	public static final void startActivity(final Context context) {
		Intent intent = new Intent(context, SyncViewManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}
}
