/*
 * Lets the user choose which of the account's categories one stored subscription belongs to, then
 * applies the difference in the background. The constructor builds three parallel lists of IDs,
 * labels and checked flags that share indices, shows a multi-choice dialog over them, and on
 * confirm passes the checked IDs to execute. The background step turns that selection into add and
 * remove sets against the subscription's current categories, sends them to the remote helper and
 * mirrors them into the local database only on success. A neutral button hands off to
 * TaskAddFeedToNewCategory instead.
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
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.jsonmap.SubscriptionsList;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class TaskChangeFeedCategories extends AsyncTask<String, Void, Boolean> {
  private static final String TAG = "ChangeFeedCategoriesTask";

  private final transient Context context;

  private final transient SubscriptionsList.Subscription subscription;

  private transient ProgressDialog progressDialog;

  TaskChangeFeedCategories(final Context context, final long _id) {
    this.context = context;
    this.subscription = DBHelper.INSTANCE.getSubscriptionFromDB(FeedsSyncOpenHelper.getFeedsDB(context), _id);

    if (subscription != null) {
      ArrayList<Category> allCategories = DBHelper.INSTANCE
          .getCategoriesFromDB(FeedsSyncOpenHelper.getFeedsDB(context), subscription.accountID);
      // The unlabeled category is kept out of the choices; doInBackground falls back to it when
      // nothing is checked.
      String unlabeledCategory = DBHelper.INSTANCE.getUserUnlabeledCategoryID(subscription.accountID);
      final LinkedList<String> categoryIDs = new LinkedList<String>();
      final LinkedList<CharSequence> categoryLabels = new LinkedList<CharSequence>();
      final LinkedList<Boolean> checkedItems = new LinkedList<Boolean>();

      // Current categories come first and start checked, then the rest of the account's categories
      // follow unchecked; the contains check keeps each ID once, so a category in both lists
      // appears only as checked.
      for (Category category : subscription.categories) {
        if (!category.id.equalsIgnoreCase(unlabeledCategory) && !categoryIDs.contains(category.id)) {
          categoryIDs.add(category.id);
          categoryLabels.add(category.label);
          checkedItems.add(true);
        }
      }

      for (Category category : allCategories) {
        if (!category.id.equalsIgnoreCase(unlabeledCategory) && !categoryIDs.contains(category.id)) {
          categoryIDs.add(category.id);
          categoryLabels.add(category.label);
          checkedItems.add(false);
        }
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.feeds_list_change_label_dialog_title);

      // With no category besides the unlabeled one, a plain message replaces the list, yet the
      // buttons still show; confirming then executes with no IDs.
      if (categoryLabels.isEmpty()) {
        builder.setMessage(R.string.feeds_list_change_label_dialog_message_no_labels);
      } else {
        builder.setMultiChoiceItems(
            categoryLabels.toArray(new CharSequence[categoryLabels.size()]),
            Util.toPrimitiveArray(checkedItems),
            new DialogInterface.OnMultiChoiceClickListener() {

              @Override
              public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                // which is the position in categoryIDs as well, so the flags must stay aligned
                // with that list.
                checkedItems.set(which, isChecked);
              }
            }
        );
      }

      builder.setNeutralButton(R.string.feeds_list_change_label_dialog_button_new_title,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              // That constructor shows its own name dialog; this dialog is cancelled and its own
              // task never runs.
              new TaskAddFeedToNewCategory(context, _id);
              dialog.cancel();
            }
          }
      );

      builder.setPositiveButton(android.R.string.yes,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              final List<String> newCategoryIDs = new ArrayList<String>();
              for (int i = 0; i < categoryIDs.size(); i++) {
                if (checkedItems.get(i)) {
                  newCategoryIDs.add(categoryIDs.get(i));
                }
              }
              execute(newCategoryIDs.toArray(new String[newCategoryIDs.size()]));
            }
          }
      );

      builder.create().show();
    }
  }

  @Override
  protected Boolean doInBackground(final String... params) {
    final List<String> newCategoryIDs = new ArrayList<String>(Arrays.asList(params));
    // Nothing checked puts the feed back in the unlabeled category rather than leaving it with
    // none.
    if (newCategoryIDs.isEmpty()) {
      newCategoryIDs.add(DBHelper.INSTANCE.getUserUnlabeledCategoryID(subscription.accountID));
    }

    List<Category> categoriesList = subscription.categories;
    if (categoriesList == null) {
      categoriesList = new ArrayList<Category>();
    }

    final List<String> categoriesToAdd = new ArrayList<String>();
    final List<String> categoriesToRemove = new ArrayList<String>();
    // Difference both ways: with current {a, b} and selection {b, c}, removing current IDs from
    // the add list leaves {c}, and removing the selection from {a, b} leaves {a} to remove.
    // List.remove drops only the first match.
    categoriesToAdd.addAll(newCategoryIDs);

    for (Category category : categoriesList) {
      categoriesToAdd.remove(category.id);
      categoriesToRemove.add(category.id);
    }
    categoriesToRemove.removeAll(newCategoryIDs);

    // An unchanged selection reports success without touching the server or the database.
    if (categoriesToAdd.isEmpty() && categoriesToRemove.isEmpty()) {
      return true;
    }

    boolean result = GReaderHelper.INSTANCE.changeFeedLabels(context, subscription, categoriesToAdd, categoriesToRemove, false);
    if (result) {
      // Label and feed listeners are notified only after the database has changed.
      DBHelper.INSTANCE.changeFeedCategories(FeedsSyncOpenHelper.getFeedsDB(context), subscription, categoriesToAdd, categoriesToRemove);
      JReaderProvider.notifyUpdateLabels(context);
      JReaderProvider.notifyUpdateFeeds(context);
    }
    return result;
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.feeds_list_change_label_progressdialog_message));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    if (!result) {
      Toast.makeText(context, R.string.feeds_list_change_label_toast_error_message, Toast.LENGTH_LONG).show();
      Log.i(TAG, "An error occurred while trying to change feed's label(s).");
    }
  }
}
