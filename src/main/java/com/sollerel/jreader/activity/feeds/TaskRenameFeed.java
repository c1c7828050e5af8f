/*
 * Asks for a new title for one stored subscription, prefilled with its current title, and renames
 * it in the background. The constructor loads the subscription, shows the dialog and calls execute
 * itself on a changed, non-empty title. The background step sends the title to the remote helper
 * and writes it to the local database only when that succeeds.
 */
package com.sollerel.jreader.activity.feeds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.jsonmap.SubscriptionsList;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.Locale;

class TaskRenameFeed extends AsyncTask<String, Void, Boolean> {
  private static final String TAG = "ChangeFeedCategoriesTask";

  private final transient Context context;

  private final transient SubscriptionsList.Subscription subscription;

  private transient ProgressDialog progressDialog;

  TaskRenameFeed(final Context context, long _id) {
    this.context = context;
    this.subscription = DBHelper.INSTANCE.getSubscriptionFromDB(FeedsSyncOpenHelper.getFeedsDB(context), _id);

    // A missing subscription shows nothing and the task never runs.
    if (subscription != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.feeds_list_rename_feed_dialog_title);
      builder.setNegativeButton(android.R.string.no, null);
      // Null listeners here; the positive button is rewired after show() so an empty title keeps
      // the dialog open with an error.
      builder.setPositiveButton(android.R.string.yes, null);

      View dlgView = LayoutInflater.from(context).inflate(R.layout.dlg_std_input, null);
      builder.setView(dlgView);
      final EditText editText = (EditText) dlgView.findViewById(R.id.dlg_std_input_editText);
      editText.setText(subscription.title);

      final AlertDialog dilaog = builder.create();
      dilaog.show();
      Button positiveButton = (Button) dilaog.findViewById(android.R.id.button1);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          editText.setError(null);
          if (editText.getText().length() == 0) {
            editText.setError(context.getString(R.string.feeds_list_rename_feed_dialog_edittext_error));
          } else if (editText.getText().toString().toLowerCase(Locale.US).equals(subscription.title.toLowerCase(Locale.US))) {
            dilaog.dismiss();
          } else {
            execute(editText.getText().toString());
            dilaog.dismiss();
          }
        }
      });
    }
  }

  @Override protected Boolean doInBackground(final String... params) {
    final String newTitle = params[0];
    boolean result = GReaderHelper.INSTANCE.changeFeedTitle(context, subscription, newTitle, false);
    if (result) {
      DBHelper.INSTANCE.renameSubscription(FeedsSyncOpenHelper.getFeedsDB(context), subscription, newTitle);
    }
    // Notified whether or not the rename succeeded, so feed views refresh either way; this runs on
    // the background thread.
    JReaderProvider.notifyUpdateFeeds(context);
    return result;
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.feeds_list_rename_feed_progressdialog_message));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    if (!result) {
      Toast.makeText(context, R.string.feeds_list_rename_feed_toast_error_message, Toast.LENGTH_LONG).show();
      Log.i(TAG, "An error occurred while trying to change feed's title.");
    }
  }
}
