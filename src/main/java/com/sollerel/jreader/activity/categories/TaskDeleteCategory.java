/*
 * Looks up the category by id in the constructor and, only when it exists, shows a yes/no dialog
 * whose yes button runs this same task. onPreExecute shows a blocking progress dialog.
 * doInBackground asks the server to delete the category and, on success, removes the local row and
 * notifies observers. onPostExecute closes the dialog and reports a failure. The context and
 * category fields are read by every step, and category is never null once execute() can run.
 */
package com.sollerel.jreader.activity.categories;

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
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

/**
 * AsyncTask to delete a category. The constructor asks for confirmation and runs the task itself;
 * nothing is shown if the category id is not found. The feeds stay subscribed, and those left
 * without a label go to the unlabeled category.
 */
class TaskDeleteCategory extends AsyncTask<Void, Void, Boolean> {
  private static final String        TAG = "DeleteCategoryTask";
  private final transient Context    context;
  private final transient Category   category;
  private transient ProgressDialog   progressDialog;



  TaskDeleteCategory(final Context _context, final long _id) {
    super();

    context = _context;
    // This database read runs on the calling thread. A null result skips the dialog, so execute()
    // is never called and the task stays unused.
    category = DBHelper.INSTANCE.getCategoryFromDB(FeedsSyncOpenHelper.getFeedsDB(context), _id);

    if (category != null) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.categories_list_delete_label_dialog_title);
      builder.setMessage(context.getString(R.string.categories_list_delete_label_dialog_message, category.label));
      builder.setNegativeButton(android.R.string.no, null);
      builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Runs onPreExecute here on the UI thread, then doInBackground on a worker thread.
          execute();
        }
      });
      builder.create().show();
    }
  }



  @Override
  protected Boolean doInBackground(final Void... params) {
    final boolean result = GReaderHelper.INSTANCE.deleteCategory(context, category, false);

    // The local category is deleted only after the server accepts the change.
    if (result) {
      DBHelper.INSTANCE.deleteCategoryFromDB(FeedsSyncOpenHelper.getFeedsDB(context), category);
      JReaderProvider.notifyUpdateLabels(context);
      // Feeds are notified as well as labels because feeds that carried this label change too,
      // some moving to the unlabeled category.
      JReaderProvider.notifyUpdateFeeds(context);
    }
    return result;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.categories_list_delete_label_progressdialog_message));
    // Not cancelable, so the user can't close it while the deletion runs; onPostExecute is the
    // only place that dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    super.onPostExecute(result);

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    // doInBackground returns a boxed primitive, so result is never null here. A success shows no
    // message, because the lists refresh through the notifications.
    if (!result) {
      Toast.makeText(context,
          R.string.categories_list_delete_label_toast_error_message,
          Toast.LENGTH_LONG).show();
      Log.i(TaskDeleteCategory.TAG,
          "An error occurred while trying to delete label.");
    }
  }

}
