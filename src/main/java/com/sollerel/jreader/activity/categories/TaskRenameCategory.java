/*
 * Lets the user rename a category. The constructor loads the category, shows an input dialog
 * filled with its current label and checks what the user enters; only a valid new label starts the
 * task. The background step changes the label remotely through GReaderHelper, updates the local
 * database only when that succeeds, and notifies label observers in every case. A progress dialog
 * is shown before the background work and dismissed afterwards, with a toast when the rename
 * failed. If the category is not found, no dialog appears and the task is never executed.
 */
package com.sollerel.jreader.activity.categories;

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
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * AsyncTask to rename a category.
 */
class TaskRenameCategory extends AsyncTask<String, Void, Boolean> {
    private final static String TAG = "RenameCategoryTask";

    private transient final Context context;
    private transient final Category category;
    private transient ProgressDialog progressDialog;

    TaskRenameCategory(final Context context, final long _id) {
        this.context = context;

        // A null result skips the whole dialog, so the task then does nothing.
        category = DBHelper.INSTANCE.getCategoryFromDB(FeedsSyncOpenHelper.getFeedsDB(context), _id);

        if (category != null) {
            final ArrayList<Category> categories = DBHelper.INSTANCE.getCategoriesFromDB(FeedsSyncOpenHelper.getFeedsDB(context),
                    category.accountID);
            // Holds the lower-cased labels of every category in the same account, for a
            // case-insensitive duplicate check; for example, 'Tech' and 'tech' count as the same
            // label.
            final HashSet<String> allCategoriesSet = new HashSet<String>();
            if (categories != null) {
                // This loop variable hides the category field inside the loop; only each label is
                // read here.
                for (final Category category : categories)
                    allCategoriesSet.add(category.label.toLowerCase(Locale.US));
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.categories_list_rename_label_dialog_title);
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, null);

            final View dlgView = LayoutInflater.from(context).inflate(R.layout.dlg_std_input, null);
            builder.setView(dlgView);
            final EditText editText = ((EditText) dlgView.findViewById(R.id.dlg_std_input_editText));
            editText.setText(category.label);

            final AlertDialog dialog = builder.create();
            dialog.show();

            // The positive listener is replaced after show() so that a click no longer closes the
            // dialog on its own. The dialog then stays open when the input is rejected, and each
            // accepted branch closes it explicitly.
            final Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Clears the error from an earlier click before the input is checked again.
                    editText.setError(null);
                    if (editText.getText().length() == 0) {
                        editText.setError(TaskRenameCategory.this.context
                                .getString(R.string.categories_list_rename_label_dialog_edittext_error));
                    } else if (editText.getText().toString().toLowerCase(Locale.US)
                            .equals(category.label.toLowerCase(Locale.US))) {
                        // A label equal to the current one when case is ignored, such as 'tech'
                        // for 'Tech', just closes the dialog and renames nothing.
                        dialog.dismiss();
                    } else if (allCategoriesSet.contains(editText.getText()
                            .toString().toLowerCase(Locale.US))) {
                        editText.setError(TaskRenameCategory.this.context
                                .getString(R.string.categories_list_rename_label_dialog_edittext_error_exists));
                    } else {
                        // Runs doInBackground with the new label as params[0]. An AsyncTask can
                        // run only once, and the dialog closes right after this call.
                        execute(editText.getText().toString());
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(final String... params) {
        final String newLabel = params[0];
        final boolean result = GReaderHelper.INSTANCE.changeCategoryLabel(context, category, newLabel, false);

        // The local database changes only after the remote change reports success, so a failed
        // request leaves the local label as it was.
        if (result) {
            DBHelper.INSTANCE.renameCategory(context, FeedsSyncOpenHelper.getFeedsDB(context), category, newLabel);
        }
        // Observers are notified whether the rename succeeded or not.
        JReaderProvider.notifyUpdateLabels(context);
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.categories_list_rename_label_progressdialog_message));
        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!result) {
            Toast.makeText(context, R.string.categories_list_rename_label_toast_error_message, Toast.LENGTH_LONG)
                    .show();
            Log.i(TAG, "An error occurred while trying to rename label.");
        }
    }
}
