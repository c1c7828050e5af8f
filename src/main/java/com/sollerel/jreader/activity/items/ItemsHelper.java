/*
 * Singleton holding the query building and options-menu logic for ItemsFragment. getCursorLoader
 * combines the category and feed ids, the account list and the hide-read preference into one raw
 * SELECT, and appendSortSQL finishes it with an ORDER BY. onPrepareOptionsMenu shows the mark-read
 * and sort entries, hands the mark-read items to the fragment and checks the active sort.
 * onOptionsItemSelected saves a chosen sort and restarts the fragment's loader, or sends mark-read
 * requests to the fragment, asking for confirmation at or above a count threshold.
 */
package com.sollerel.jreader.activity.items;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.CursorLoader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.preferences.ViewItemsSort;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;

public enum ItemsHelper {

	INSTANCE;

	/**
	 * Builds the whole SELECT text and passes it as the CursorLoader selection, with null
	 * projection, arguments and sort order. Branches are tried in order, so the starred and
	 * watched ids win over any feed id: curCategory _ID_STARRED with curFeed 12 still lists every
	 * starred item of the current accounts. If no branch matches, the query has no feed filter.
	 */
	protected CursorLoader getCursorLoader(Context context, long curCategory, long curFeed) {
		
		// Account id list placed inside the IN (...) clauses of the starred and watched branches.
		StringBuilder accountIDs = DBHelper.INSTANCE.getAccountsQuery(JRAccountHelper.accountsList);
		
		StringBuilder itemsWhereSb = new StringBuilder();
		
		if (curCategory == JReaderProvider._ID_STARRED) {
			
			itemsWhereSb.append(" WHERE Item.st_starred = 1 ")
			.append("AND Item.foreign_Feed_id IN (SELECT Feed._id FROM Feed WHERE Feed.account_id IN (" + accountIDs + "))");
			
		} else if (curCategory == JReaderProvider._ID_WATCHED) {
			
			itemsWhereSb.append(" WHERE Item.watched = 1 ")
			.append("AND Item.foreign_Feed_id IN (SELECT Feed._id FROM Feed WHERE Feed.account_id IN (" + accountIDs + "))");
			
		} else if (curFeed > 0) {
			
			// A positive feed id selects that single feed without consulting the account list.
			itemsWhereSb.append(" WHERE Item.foreign_Feed_id = " + curFeed + " ");
			
		} else if (curFeed == JReaderProvider._ID_ALL_FEEDS && curCategory > 0) {

			// Matches every category that shares the label of curCategory, so a label used by
			// several accounts lists the feeds filed under any of them.
			itemsWhereSb.append(" WHERE Item.foreign_Feed_id IN (SELECT Feed._id FROM Feed_Category_JOIN " +
					"INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) " +
					"INNER JOIN Feed ON (Feed_Category_JOIN.Feed_id = Feed._id) " +
					"WHERE Category._id IN (SELECT Category._id FROM Category WHERE Category.label = " +
					"(SELECT Category.label FROM Category WHERE Category._id = " + curCategory + ")))");

		} else if (curFeed == JReaderProvider._ID_ALL_FEEDS && curCategory == JReaderProvider._ID_UNLABELED) {

			// For two accounts this builds a parenthesised pair of Category.category_id = '...'
			// tests joined by OR, one per account's unlabeled category id.
			StringBuilder unlabeledInclSel = new StringBuilder("(");
			
			for (JRAccount jrAccount : JRAccountHelper.accountsList)
				unlabeledInclSel.append("Category.category_id ='" + DBHelper.INSTANCE.getUserUnlabeledCategoryID(jrAccount) + "' OR ");
			
			// Drop the trailing " OR ".
			unlabeledInclSel.delete(unlabeledInclSel.length() - 4, unlabeledInclSel.length()).append(")");
			
			itemsWhereSb.append(" WHERE Item.foreign_Feed_id IN (SELECT Feed._id FROM Feed_Category_JOIN " +
					"INNER JOIN Category ON (Feed_Category_JOIN.Category_id = Category._id) " +
					"INNER JOIN Feed ON (Feed_Category_JOIN.Feed_id = Feed._id) " +
					"WHERE " + unlabeledInclSel + ")");

		}
			
		// Starred items are listed even when read. Every other view drops read items when the
		// hide-read preference is set, joining with AND or opening the WHERE clause if none exists
		// yet.
		if (curCategory != JReaderProvider._ID_STARRED) {

			if (PrefsHelper.VIEW_HIDE_READ) {

				if (itemsWhereSb.length() > 0)
					itemsWhereSb.append("AND Item.st_read=0");
				else 
					itemsWhereSb.append(" WHERE Item.st_read=0");
			}

		}
		
		StringBuilder itemsQueryRawSb = new StringBuilder();
		
		// Only these seven columns reach the adapter; sorting may also use timestampUsec or
		// author, which are not selected.
		itemsQueryRawSb.append("SELECT _id, title, st_read, st_starred, watched, alt_href, crawlTimeMsec FROM Item ");
		
		if (itemsWhereSb.length() > 0)
			itemsQueryRawSb.append(itemsWhereSb);
		
		appendSortSQL(itemsQueryRawSb);
		
		return new CursorLoader(context, JReaderProvider.CONTENT_URI_ITEMS, null, itemsQueryRawSb.toString(), null, null);
	}
	
	/**
	 * Appends exactly one ORDER BY clause chosen from PrefsHelper.VIEW_ITEMS_SORT; both date
	 * orders use Item.timestampUsec.
	 */
	private void appendSortSQL(StringBuilder rawSQLString) {

		// TITLE and AUTHOR sort ascending and ignore case, as the labels do.
		switch (PrefsHelper.VIEW_ITEMS_SORT) {
		case DATE_DESC:
			
			rawSQLString.append(" ORDER BY Item.timestampUsec DESC");
			
			break;
			
		case DATE_ASC:
			
			rawSQLString.append(" ORDER BY Item.timestampUsec ASC");
			
			break;

		case TITLE:
			
			rawSQLString.append(" ORDER BY Item.title COLLATE NOCASE");

			break;
			
		case AUTHOR:

			rawSQLString.append(" ORDER BY Item.author COLLATE NOCASE");
			
			break;
			
		default:

			// Newest first by default.
			rawSQLString.append(" ORDER BY Item.timestampUsec DESC");
			
			break;
		}
	}
	
	/**
	 * Returns true for each menu id handled here and false otherwise, so the fragment falls back
	 * to its superclass. Each sort choice is saved to shared preferences, checked in the menu and
	 * followed by a loader restart, which rebuilds the query through getCursorLoader.
	 */
	public boolean onOptionsItemSelected(final ItemsFragment itemsFragment, MenuItem item) {
		
		boolean retval = true;
		
		final Context context = itemsFragment.getActivity();
		
		switch (item.getItemId()) {

		case R.id.jreader_activity_menu_sort_date_desc:

			// The key is a string resource and the value is the enum constant's name. commit
			// writes synchronously, before the loader restarts.
			PrefsHelper.shPrefs.edit().putString(context.getString(R.string.prefs_view_items_sort), ViewItemsSort.DATE_DESC.name()).commit();

			item.setChecked(true);

			itemsFragment.initOrRestartLoader(true);

			break;

		case R.id.jreader_activity_menu_sort_date_asc:

			PrefsHelper.shPrefs.edit().putString(context.getString(R.string.prefs_view_items_sort), ViewItemsSort.DATE_ASC.name()).commit();

			item.setChecked(true);
			
			itemsFragment.initOrRestartLoader(true);
			
			break;			

		case R.id.jreader_activity_menu_sort_title:

			PrefsHelper.shPrefs.edit().putString(context.getString(R.string.prefs_view_items_sort), ViewItemsSort.TITLE.name()).commit();

			item.setChecked(true);
			
			itemsFragment.initOrRestartLoader(true);
			
			break;

		case R.id.jreader_activity_menu_sort_author:

			PrefsHelper.shPrefs.edit().putString(context.getString(R.string.prefs_view_items_sort), ViewItemsSort.AUTHOR.name()).commit();

			item.setChecked(true);
			
			itemsFragment.initOrRestartLoader(true);
			
			break;
			
		case R.id.jreader_activity_menu_mark_all_read:

			FeedsSyncThread.tryToPause();
			
			int itemsCount = itemsFragment.getListView().getCount();
			
			// Below the confirmation threshold the list is marked at once; at or above it a dialog
			// asks first. Example: with a threshold of 50, 30 items are marked without a dialog,
			// while 80 items show the plural message for 80. An empty list does nothing.
			if (itemsCount < PrefsHelper.VIEW_CONFIRM_MARK_READ && itemsCount > 0) {
				
				itemsFragment.onMarkAllReadClick();
				
			} else if (itemsCount > 0) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.items_list_dialog_mark_read_confirmation_title);
				// itemsCount is passed twice: once to pick the plural form and once as the format
				// argument.
				builder.setMessage(context.getResources().getQuantityString(R.plurals.items_list_dialog_mark_read_confirmation_message, itemsCount, itemsCount));
				
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						itemsFragment.onMarkAllReadClick();
						
					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.cancel();
						
					}
				});
				
				builder.create().show();
	    		    
			}
			
			break;
			
		case R.id.jreader_activity_menu_mark_previous_read:

			FeedsSyncThread.tryToPause();

			// Counts rows from the top through the last visible one; with rows 0 to 19 on screen
			// this is 20.
			int itemsVisibCount = itemsFragment.getListView().getLastVisiblePosition() + 1;

			if (itemsVisibCount < PrefsHelper.VIEW_CONFIRM_MARK_READ) {

				itemsFragment.onMarkPreviousReadClick();

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.items_list_dialog_mark_read_confirmation_title);
				builder.setMessage(context.getResources().getQuantityString(R.plurals.items_list_dialog_mark_read_confirmation_message, itemsVisibCount, itemsVisibCount));

				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						itemsFragment.onMarkPreviousReadClick();

					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

					}
				});

				builder.create().show();

			}

			break;
			
		default:
			
			retval = false;
			
		}
		
		return retval;
	}
	
	/**
	 * Stores the two mark-read items in the fragment's fields, which are passed to each
	 * MarkItemsReadTask.
	 */
	protected void onPrepareOptionsMenu(ItemsFragment itemsFragment, Menu menu) {
		
		MenuItem item = menu.findItem(R.id.jreader_activity_menu_mark_all_read);

		item.setVisible(true);
		itemsFragment.menuItemMarkAll = item;
		
		item = menu.findItem(R.id.jreader_activity_menu_mark_previous_read);

		item.setVisible(true);
		itemsFragment.menuItemMarkPrev = item;

		// Moves the filter, account, preferences and feed manager entries into the overflow menu
		// while the item list is shown.
		menu.findItem(R.id.jreader_activity_menu_filter_manager).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.findItem(R.id.jreader_activity_menu_account_manager).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.findItem(R.id.jreader_activity_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.findItem(R.id.jreader_activity_menu_feed_manager).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		item = menu.findItem(R.id.jreader_activity_menu_sort);

		item.setVisible(true);

		// Checks the menu entry matching the stored sort; a value outside these four leaves none
		// checked.
		switch (PrefsHelper.VIEW_ITEMS_SORT) {

		case DATE_DESC:

			menu.findItem(R.id.jreader_activity_menu_sort_date_desc).setChecked(true);

			break;

		case DATE_ASC:

			menu.findItem(R.id.jreader_activity_menu_sort_date_asc).setChecked(true);

			break;

		case TITLE:

			menu.findItem(R.id.jreader_activity_menu_sort_title).setChecked(true);

			break;

		case AUTHOR:

			menu.findItem(R.id.jreader_activity_menu_sort_author).setChecked(true);

			break;

		}

	}
	
}
