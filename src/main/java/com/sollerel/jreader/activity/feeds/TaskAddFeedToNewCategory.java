/*
 * Asks the user for a new category name for one stored subscription and, once the name is valid,
 * applies it in the background. The constructor does all the setup: it loads the subscription,
 * gathers the account's existing labels, shows the input dialog and calls execute itself on a
 * valid name, so callers only construct the task. The background step calls the remote helper
 * first and touches the local database only when that succeeds. Label listeners are notified
 * afterwards whatever the outcome.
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
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.jsonmap.SubscriptionsList;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

class TaskAddFeedToNewCategory extends AsyncTask<String, Void, Boolean> {
  private static final String TAG = "AddFeedToNewCategoryTask";

  private final transient Context context;

  private final transient SubscriptionsList.Subscription subscription;

  private transient ProgressDialog progressDialog;

  TaskAddFeedToNewCategory(final Context context, long _id) {
    this.context = context;
    this.subscription = DBHelper.INSTANCE.getSubscriptionFromDB(FeedsSyncOpenHelper.getFeedsDB(context), _id);

    // When no subscription matches _id, no dialog appears and the task is never executed.
    if (subscription != null) {
      ArrayList<Category> allCategories = DBHelper.INSTANCE
          .getCategoriesFromDB(FeedsSyncOpenHelper.getFeedsDB(context), subscription.accountID);
      // Lowercased with Locale.US so the duplicate check ignores case: with "News" stored, typing
      // "news" is rejected. The localized unlabeled name is included so it cannot be taken as a
      // real label.
      final HashSet<String> catTitles = new HashSet<String>();
      catTitles.add(context.getString(R.string.feeds_list_change_label_unlabeled).toLowerCase(Locale.US));
      for (Category category : allCategories) {
        catTitles.add(category.label.toLowerCase(Locale.US));
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.feeds_list_add_category_dialog_title);
      builder.setNegativeButton(android.R.string.no, null);
      // Both buttons get null listeners here; the positive one is rewired after show() so an
      // invalid entry keeps the dialog open with an error instead of closing it.
      builder.setPositiveButton(android.R.string.yes, null);

      View dlgView = LayoutInflater.from(context).inflate(R.layout.dlg_std_input, null);
      builder.setView(dlgView);
      final EditText editText = (EditText) dlgView.findViewById(R.id.dlg_std_input_editText);

      final AlertDialog dilaog = builder.create();
      dilaog.show();
      // The button view exists only once the dialog is shown, which is why this lookup follows
      // show().
      Button positiveButton = (Button) dilaog.findViewById(android.R.id.button1);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          editText.setError(null);
          // Only zero length is rejected, so a name made of spaces passes.
          if (editText.getText().length() == 0) {
            editText.setError(context.getString(R.string.feeds_list_add_category_dialog_edittext_error_empty));
          } else if (catTitles.contains(editText.getText().toString().toLowerCase(Locale.US))) {
            editText.setError(context.getString(R.string.feeds_list_add_category_dialog_edittext_error_exists));
          } else {
            execute(editText.getText().toString());
            dilaog.dismiss();
          }
        }
      });
    }
  }

  @Override protected Boolean doInBackground(final String... params) {
    final String newCategory = params[0];
    // A failed remote call leaves the local database untouched.
    boolean result = GReaderHelper.INSTANCE.addFeedNewCategory(context, subscription, newCategory, false);
    if (result) {
      DBHelper.INSTANCE.addFeedNewCategory(context, FeedsSyncOpenHelper.getFeedsDB(context), subscription, newCategory);
    }
    return result;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.feeds_list_add_new_category_progressdialog_message));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    if (!result) {
      Toast.makeText(context, R.string.feeds_list_add_new_category_toast_error_message, Toast.LENGTH_LONG).show();
      Log.i(TAG, "An error occurred while trying to add a new label to the feed.");
    }

    // Runs on success and failure alike, so label views refresh either way.
    JReaderProvider.notifyUpdateLabels(context);
  }
}
