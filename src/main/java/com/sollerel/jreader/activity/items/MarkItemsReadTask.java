/*
 * Sets the read flag on a range of list items, given by inclusive adapter positions, in a
 * background database update. The constructor runs on the caller's thread: it disables the given
 * menu items and, for large ranges, shows a progress dialog that cannot be cancelled. When the
 * update finishes, the menu items are enabled again, the dialog is dismissed and the provider
 * sends a change notice.
 */
package com.sollerel.jreader.activity.items;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.preferences.PrefsHelper;

import java.util.ArrayList;

public class MarkItemsReadTask extends AsyncTask<Void, Void, Boolean> {

	private final transient MenuItem[] menuItems;
	private final transient int startPos;
	private final transient int endPos;
	private final transient boolean readState;
	private final transient int scrollToPosition;
	private final transient ItemsFragment fragment;
	private transient ProgressDialog progressDialog;

	/**
	 * Shows UI in the constructor, so it must be created on the UI thread.
	 */
	public MarkItemsReadTask(final ItemsFragment fragment, final MenuItem[] menuItems, final int startPos, final int endPos, final boolean readState, final int scrollToPosition) {
		this.fragment = fragment;
		this.readState = readState;
		this.scrollToPosition = scrollToPosition;
		this.menuItems = menuItems;
		this.startPos = startPos;
		this.endPos = endPos;

		if (menuItems != null) {
			for (final MenuItem item : menuItems) {
				if (item != null) {
					item.setEnabled(false);
				}
			}
		}

		// The range is inclusive, so the dialog appears from 22 items on: positions 0 to 20 (21
		// items) show no dialog, and positions 0 to 21 do.
		if ((endPos - startPos) > 20) {
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage(fragment.getActivity().getString(R.string.items_list_dialog_mark_read_progress_text));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}


	@Override
	protected Boolean doInBackground(final Void... params) {
		final ContentValues values = new ContentValues();
		{
			values.put("st_read", Integer.valueOf(readState ? 1 : 0));
		}

		final ArrayList<Long> selectionArgsList = new ArrayList<Long>();
		// Adapter IDs are collected for every position from startPos to endPos inclusive.
		for (int i = startPos; i <= endPos; i++) {
			selectionArgsList.add(Long.valueOf(fragment.getListAdapter().getItemId(i)));
		}

		// All batches run inside a single transaction, so they are committed together.
		fragment.feedsDB.beginTransaction();
		// Rows are updated by _id, 500 IDs per batch.
		DBHelper.INSTANCE.batchUpdateMultipleRows(fragment.feedsDB, "Item", "_id", selectionArgsList, values, 500);
		fragment.feedsDB.setTransactionSuccessful();
		fragment.feedsDB.endTransaction();

		return Boolean.TRUE;
	}

	@Override
	protected void onPostExecute(final Boolean updated) {
		// The scroll position is stored only when read items are hidden, because the list then
		// changes its length.
		if (updated.booleanValue() && PrefsHelper.VIEW_HIDE_READ) {
			fragment.mScrollToPosition = scrollToPosition;
		}
		if (menuItems != null) {
			for (final MenuItem item : menuItems) {
				if (item != null) {
					item.setEnabled(true);
				}
			}
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Tells the provider's observers that the data changed.
		JReaderProvider.notifyUpdateAll(fragment.getActivity());
	}
}
