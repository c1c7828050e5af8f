/*
 * Builds the confirmation dialog in the constructor from the subscription row found by id, and
 * starts the task only when the user says yes. onPreExecute blocks the screen with a progress
 * dialog. doInBackground unsubscribes on the server and then deletes the local subscription.
 * onPostExecute closes the dialog and reports a failure. The subscription field is set once and is
 * non-null whenever execute() can run.
 */
package com.sollerel.jreader.activity.feeds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.jsonmap.SubscriptionsList;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

/**
 * Asks for confirmation and unsubscribes the feed on the server and then locally, where its items
 * go with it. Nothing is shown if the subscription id is not found.
 */
class TaskUnsubscribeFeed extends AsyncTask<Void, Void, Boolean> {
  private static final String TAG = "UnsubscribeFeedTask";

  private final transient Context context;

  private final transient SubscriptionsList.Subscription subscription;

  private transient ProgressDialog progressDialog;

  TaskUnsubscribeFeed(final Context context, final long _id) {
    this.context = context;
    // The read runs on the calling thread. A null result means no dialog and no execute(), so the
    // task does nothing.
    this.subscription = DBHelper.INSTANCE.getSubscriptionFromDB(FeedsSyncOpenHelper.getFeedsDB(context), _id);

    if (subscription != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.feeds_list_unsubscribe_feed_dialog_title);
      builder.setMessage(context.getString(R.string.feeds_list_unsubscribe_feed_dialog_message, subscription.title));
      builder.setNegativeButton(android.R.string.no, null);
      builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // The dialog's yes button is the only caller of execute(), so cancelling the dialog
          // leaves the feed untouched.
          execute();
        }
      });
      builder.create().show();
    }
  }

  @Override protected Boolean doInBackground(final Void... params) {
    // The local feed is only deleted after the server accepts the unsubscribe.
    boolean result = GReaderHelper.INSTANCE.unsubscribeFeed(context, subscription, false);
    if (result) {
      DBHelper.INSTANCE.deleteSubscriptionFromDB(FeedsSyncOpenHelper.getFeedsDB(context), subscription);
      // Notifies every observer rather than a chosen few, because removing the subscription also
      // removes its items.
      JReaderProvider.notifyUpdateAll(context);
    }
    return result;
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.feeds_list_unsubscribe_feed_progressdialog_message));
    // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    // result comes from a primitive boolean and is never null. Only a failure gets a toast, since
    // success shows up through the notifications.
    if (!result) {
      Toast.makeText(context, R.string.feeds_list_unsubscribe_feed_toast_error_message, Toast.LENGTH_LONG).show();
      Log.i(TAG, "An error occurred while trying to unsubscribe the feed.");
    }
  }
}
