/*
 * Builds the activity title for the items list on a background thread and sets it on the UI
 * thread. The title is the app name plus a bracketed label: starred, watched, the current feed's
 * title, the current category's label, or all feeds. In dual-pane mode no title is built and the
 * title stays unchanged.
 */
package com.sollerel.jreader.activity.items;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.Util;

class TaskUpdateTitle extends AsyncTask<Void, Void, String> {

	private final transient Context context;
	private final transient ItemsFragment fragment;

	TaskUpdateTitle(final ItemsFragment fragment) {
		this.fragment = fragment;
		this.context = fragment.getActivity();

		// Creating the task also starts it, so it must be created on the UI thread and never
		// executed a second time.
		execute();
	}

	@Override
	protected String doInBackground(final Void... params) {
		String titleText = null;
		// The label is chosen in order: starred, watched, a feed ID above 0, all feeds with a
		// category ID above 0, then all feeds.
		if (!fragment.mDualPane) {
			final StringBuilder title = new StringBuilder();
			{
				title.append(context.getString(R.string.app_name));
			}

			if (fragment.mCurCategory == JReaderProvider._ID_STARRED) {
				title.append(": [").append(context.getString(R.string.list_all_starred)).append("]");
			} else if (fragment.mCurCategory == JReaderProvider._ID_WATCHED) {
				title.append(": [").append(context.getString(R.string.list_all_watched)).append("]");
			} else if (fragment.mCurFeed > 0L) {
				final String selection = "SELECT Feed.title FROM Feed WHERE  Feed._id = " + fragment.mCurFeed;
				final Cursor cursor = fragment.feedsDB.rawQuery(selection, null);
				// If no row matches, the title stays the plain app name.
				if (Util.cursorMoveToFirst(cursor)) {
					final String label = cursor.getString(0);
					title.append(": [").append(label).append("]");
				}
				Util.cursorClose(cursor);
			} else if ((fragment.mCurFeed == JReaderProvider._ID_ALL_FEEDS) && (fragment.mCurCategory > 0L)) {
				final String selection = "SELECT Category.label FROM Category WHERE Category._id = " + fragment.mCurCategory;
				final Cursor cursor = fragment.feedsDB.rawQuery(selection, null);
				if (Util.cursorMoveToFirst(cursor)) {
					final String label = cursor.getString(0);
					title.append(": [" + label + "]");
				}
				Util.cursorClose(cursor);
			} else {
				title.append(": [").append(context.getString(R.string.list_all_feeds)).append("]");
			}
			titleText = title.toString();
		}
		return titleText;
	}

	@Override
	protected void onPostExecute(final String title) {
		if (title != null) {
			// The fragment may have been detached while the task ran, so the activity is checked
			// for null first.
			if (fragment.getActivity() != null) {
				fragment.getActivity().setTitle(title);
			}
		}
	}
}
