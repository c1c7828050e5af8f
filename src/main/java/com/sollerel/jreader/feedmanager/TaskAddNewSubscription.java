package com.sollerel.jreader.feedmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.GReaderHelper;

/**
 * Subscribes the account to a feed URL on the server and tells the user how it went. The caller
 * runs execute(). A feed the account already has counts as done; the new feed reaches the lists
 * with the next sync.
 */
class TaskAddNewSubscription extends AsyncTask<Void, Void, Boolean> {
  private static final String TAG = "AddNewSubscriptionTask";

  private final transient Context context;

  private final transient String emailAddress;

  /**
   * Null for a bundle, where a subclass overrides doInBackground and never reads it.
   */
  private final transient String feedURL;

  private final transient boolean retry;

  private transient ProgressDialog progressDialog;

  /**
   * retry goes to GReaderHelper.addSubscription as is: false uses the account's current tokens.
   */
  TaskAddNewSubscription(final Context context, final String emailAddress, final String feedURL,
      final boolean retry) {
    this.context = context;
    this.emailAddress = emailAddress;
    this.feedURL = feedURL;
    this.retry = retry;
  }

  @Override protected Boolean doInBackground(final Void... params) {
    return GReaderHelper.INSTANCE.addSubscription(context, feedURL, emailAddress, retry);
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.activity_feed_manager_subscribe_progressdialog_message));
    // Not cancelable, so the dialog stays until onPostExecute dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override protected void onPostExecute(final Boolean result) {
    super.onPostExecute(result);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    // result is boxed from a primitive boolean, never null.
    if (result) {
      Toast.makeText(context, R.string.activity_feed_manager_subscribe_toast_ok, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(context, R.string.activity_feed_manager_subscribe_toast_error, Toast.LENGTH_LONG).show();
      Log.i(TAG, "An error occurred while trying to subscribe to a feed.");
    }
  }
}
