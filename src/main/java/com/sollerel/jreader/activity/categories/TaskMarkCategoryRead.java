package com.sollerel.jreader.activity.categories;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;

/**
 * AsyncTask for marking whole category or pseudo category as read
 */
class TaskMarkCategoryRead extends AsyncTask<Void, Void, Boolean> {
  private static final String        TAG = "MarkCategoryReadTask";
  private final transient Context    context;
  private final transient long       _id;
  private transient ProgressDialog   progressDialog;



  TaskMarkCategoryRead(final Context _context, final long categoryId) {
    super();

    context = _context;
    _id = categoryId;

    execute();
  }



  @Override
  protected Boolean doInBackground(final Void... params) {
    int ret = 0;

    if (_id == JReaderProvider._ID_ALL_LABELS) {
      // All articles
      ret = DBHelper.INSTANCE.markReadAll(context);

    } else if (_id == JReaderProvider._ID_WATCHED) {
      // Special "Watched" category
      ret = DBHelper.INSTANCE.markReadWatched(context);

    } else if (_id == JReaderProvider._ID_STARRED) {
      // Special "Starred" category
      ret = DBHelper.INSTANCE.markReadStarred(context);

    } else if (_id == JReaderProvider._ID_UNLABELED) {
      // Unlabeled
      ret = DBHelper.INSTANCE.markReadUnlabeledCategory(context);

    } else if (_id > 0) {
      ret = DBHelper.INSTANCE.markReadCategory(context, _id);
    }

    return ret > 0;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.categories_list_mark_read_progressdialog_message));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    super.onPostExecute(result);

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    if (!result) {
      Toast.makeText(context,
          R.string.categories_list_mark_read_toast_error_message,
          Toast.LENGTH_LONG).show();
      Log.i(TaskMarkCategoryRead.TAG,
          "An error occurred while trying to mark items as read.");
    }
  }

}
