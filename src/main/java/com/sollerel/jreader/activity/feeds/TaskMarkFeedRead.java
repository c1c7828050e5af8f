/*
 * Marks as read one feed, one category, the unlabeled category or everything, chosen by the pair
 * of IDs passed in, using local database calls only. The constructor starts the task at once, so
 * building it is enough; a non-cancelable progress dialog shows until the result arrives.
 */
package com.sollerel.jreader.activity.feeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;

class TaskMarkFeedRead extends AsyncTask<Void, Void, Boolean> {
  private static final String TAG = "ChangeFeedCategoriesTask";

  private final transient Context context;

  private final transient long feed_id;

  private final transient long category_id;

  private transient ProgressDialog progressDialog;

  TaskMarkFeedRead(final Context context, final long feed_id, final long category_id) {
    this.context = context;
    this.feed_id = feed_id;
    this.category_id = category_id;
    execute();
  }

  @Override protected Boolean doInBackground(final Void... params) {
    // The special-ID branches must be tested before the general category branch, or those IDs
    // would reach markReadCategory as real category IDs. A negative feed_id other than the
    // all-feeds one matches no branch.
    int ret = 0;
    // -60 as feed_id means a whole category rather than one feed; -50 as category_id picks the
    // unlabeled category, -10 all of them.
    if (feed_id == JReaderProvider._ID_ALL_FEEDS && category_id == JReaderProvider._ID_UNLABELED) {
      // Mark read everything in the unlabeled category
      ret = DBHelper.INSTANCE.markReadUnlabeledCategory(context);
    } else if (feed_id == JReaderProvider._ID_ALL_FEEDS && category_id == JReaderProvider._ID_ALL_LABELS) {
      // Mark read everything in all categories
      ret = DBHelper.INSTANCE.markReadAll(context);
    } else if (feed_id == JReaderProvider._ID_ALL_FEEDS) {
      // Mark read everything in the given category
      ret = DBHelper.INSTANCE.markReadCategory(context, category_id);
    } else if (feed_id > 0) {
      // Mark read a single feed
      ret = DBHelper.INSTANCE.markReadFeed(context, feed_id);
    }
    // Success needs a positive return, so a zero from the helper or an unmatched ID pair shows the
    // error toast.
    return ret > 0;
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.categories_list_mark_read_progressdialog_message));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    if (!result) {
      Toast.makeText(context, R.string.categories_list_mark_read_toast_error_message, Toast.LENGTH_LONG).show();
      Log.i(TAG, "An error occurred while trying to mark items as read.");
    }
  }
}
