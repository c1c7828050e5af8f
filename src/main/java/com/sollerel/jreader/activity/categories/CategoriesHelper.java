package com.sollerel.jreader.activity.categories;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;

/**
 * Helper for building the categories list query.
 */
enum CategoriesHelper {
  INSTANCE;

  /**
   * Create a new CursorLoader with correct query based on preference settings
   * 
   * @param context
   * @return CursorLoader
   */
  protected CursorLoader getCursorLoader(final Context context) {
    final StringBuilder unlabeledEcldSel = new StringBuilder("(");
    final StringBuilder unlabeledInclSel = new StringBuilder("(");
    final StringBuilder accountSel = new StringBuilder("(");

    // loop for multiple-accounts handling
    for (final JRAccount jrAccount : JRAccountHelper.accountsList) {
      accountSel.append("account_id='").append(jrAccount.getEmail())
          .append("' OR ");
      unlabeledEcldSel
          .append("category_id <>'")
          .append(DBHelper.INSTANCE.getUserUnlabeledCategoryID(jrAccount))
          .append("' AND ");
      unlabeledInclSel
          .append("category_id ='")
          .append(DBHelper.INSTANCE.getUserUnlabeledCategoryID(jrAccount))
          .append("' OR ");
    }
    // clean up finishing with ")"
    accountSel.delete(accountSel.length() - 4, accountSel.length()).append(")");
    unlabeledEcldSel.delete(unlabeledEcldSel.length() - 5,
        unlabeledEcldSel.length()).append(")");
    unlabeledInclSel.delete(unlabeledInclSel.length() - 4,
        unlabeledInclSel.length()).append(")");

    // prepare portions of queries
    final StringBuilder hideReadSelection = new StringBuilder();
    if (PrefsHelper.VIEW_HIDE_READ) {
      hideReadSelection.append("count - read_count > 0");
    } else {
      hideReadSelection.append("count > 0");
    }

    // build final query
    final StringBuilder sql = new StringBuilder(1500);
    sql.append("SELECT '").append(JReaderProvider._ID_ALL_LABELS).append("' as _id, '")
        .append(context.getString(R.string.list_all_labels))
        .append("' as label, SUM(Feed.count) AS count, SUM(Feed.read_count) AS read_count FROM Feed WHERE ")
        .append(accountSel).append(" GROUP BY label");
    sql.append("\nUNION ALL\n");
    sql.append("SELECT '").append(JReaderProvider._ID_STARRED).append("' as _id, '")
        .append(context.getString(R.string.list_all_starred))
        .append("' as label, (SELECT COUNT(Item._id) AS starred_count FROM Item ")
        .append("INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id) WHERE Item.st_starred = 1 AND ")
        .append(accountSel)
        .append(") AS count, (SELECT COUNT(Item._id) AS starred_count FROM Item ")
        .append("INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id) WHERE Item.st_starred = 1 AND Item.st_read = 1 AND ")
        .append(accountSel).append(") AS read_count FROM Category GROUP BY 2");
    sql.append("\nUNION ALL\n");
    sql.append("SELECT '").append(JReaderProvider._ID_WATCHED).append("' as _id, '")
        .append(context.getString(R.string.list_all_watched))
        .append("' as label, (SELECT COUNT(Item._id) AS watched_count FROM Item ")
        .append("INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id) WHERE Item.watched = 1 AND ")
        .append(accountSel)
        .append(") AS count, (SELECT COUNT(Item._id) AS watched_count FROM Item ")
        .append("INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id) WHERE Item.watched = 1 AND Item.st_read = 1 AND ")
        .append(accountSel).append(") AS read_count FROM Category GROUP BY 2");
    sql.append("\nUNION ALL\n");
    sql.append(
        "SELECT * FROM (SELECT _id, label, SUM(Category.count) AS count, SUM(Category.read_count) AS read_count FROM Category WHERE (")
        .append(accountSel).append(" AND ").append(hideReadSelection)
        .append(" AND ").append(unlabeledEcldSel)
        .append(") GROUP BY label ORDER BY label COLLATE NOCASE)");
    sql.append("\nUNION ALL\n");
    sql.append("SELECT '").append(JReaderProvider._ID_UNLABELED).append("' as _id, '")
        .append(context.getString(R.string.list_all_unlabeled))
        .append("' as label, SUM(Category.count) AS count, SUM(Category.read_count) AS read_count FROM Category WHERE (")
        .append(accountSel).append(" AND ").append(hideReadSelection)
        .append(" AND ").append(unlabeledInclSel).append(") GROUP BY 2");

    // fire up the loader and return
    return new CursorLoader(context, JReaderProvider.CONTENT_URI_CATEGORY,
        null,
        sql.toString(), // The row selection clause
        null, // The selection arguments
        null // The sort order
        );
  }

}
