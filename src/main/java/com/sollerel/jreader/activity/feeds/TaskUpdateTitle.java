/*
 * Builds the activity title from the app name and the fragment's current category label, querying
 * the fragment's database off the main thread. A positive mCurCategory gives "AppName: [label]",
 * any other value the all-feeds text; if no row matches, only the app name remains.
 */
package com.sollerel.jreader.activity.feeds;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.Util;

class TaskUpdateTitle extends AsyncTask<Void, Void, String> {
	private final transient FeedsFragment fragment;

	private final transient Context context;

	public TaskUpdateTitle(FeedsFragment fragment) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		execute();
	}

	@Override
	protected String doInBackground(final Void... params) {
		StringBuilder title = new StringBuilder();
		title.append(context.getString(R.string.app_name));

		if (fragment.mCurCategory > 0) {
			final String selection = "SELECT Category.label FROM Category WHERE Category._id = " + fragment.mCurCategory;
			final Cursor cursor = fragment.feedsDB.rawQuery(selection, null);
			if (Util.cursorMoveToFirst(cursor)) {
				title.append(": [").append(cursor.getString(0)).append(']');
			}
			Util.cursorClose(cursor);
		} else {
			title.append(": [").append(context.getString(R.string.list_all_feeds)).append("]");
		}

		return title.toString();
	}

	@Override
	protected void onPostExecute(final String result) {
		// The fragment may have lost its activity while the query ran, so the title is set only if
		// one is still attached.
		if (result != null && fragment.getActivity() != null) {
			fragment.getActivity().setTitle(result);
		}
	}
}
