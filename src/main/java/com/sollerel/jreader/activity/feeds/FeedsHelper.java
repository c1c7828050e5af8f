/*
 * Builds the cursor loader for the feed list as one raw SQL statement, passed as the selection for
 * the feed content URI. The WHERE clause limits feeds to the known accounts, to unread or
 * non-empty feeds depending on a preference, and optionally to one category or to unlabeled feeds.
 * The result is a totals row over all matching feeds followed by one row per feed, joined with
 * UNION ALL.
 */
package com.sollerel.jreader.activity.feeds;

import android.content.Context;
import android.database.DatabaseUtils;
import android.support.v4.content.CursorLoader;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;

/**
 * Helper for the feed list fragment.
 */
public enum FeedsHelper {
    INSTANCE;

    protected CursorLoader getCursorLoader(final Context context, final long curCategory) {
        final StringBuilder selection = new StringBuilder();

        // This is the user's account e-mail.
        selection.append("Feed.title IS NOT NULL AND (");
        // Each account adds an OR term with its escaped e-mail, and the trailing four-character '
        // OR ' is cut afterwards. With accounts a and b the clause becomes: Feed.title IS NOT NULL
        // AND (Feed.account_id = 'a' OR Feed.account_id = 'b'). At least one account is required,
        // which FeedsFragment checks before loading.
        for (final JRAccount jrAccount : JRAccountHelper.accountsList) {
            selection.append("Feed.account_id = ").append(DatabaseUtils.sqlEscapeString(jrAccount.getEmail())).append(" OR ");
        }
        selection.delete(selection.length() - 4, selection.length());
        selection.append(")");

        // This is showing only unread or all feeds.
        if (PrefsHelper.VIEW_HIDE_READ) {
            selection.append(" AND Feed.count-Feed.read_count > 0");
        } else {
            selection.append(" AND Feed.count > 0");
        }

        // Selection by category if needed
        if (curCategory > 0) {
            // A positive category id selects that category's feeds through the join table.
            selection.append(" AND Feed._id IN (")
                    .append("SELECT Feed_Category_JOIN.Feed_id")
                    .append(" FROM Feed_Category_JOIN")
                    .append(" WHERE Feed_Category_JOIN.Category_id = ").append(curCategory).append(") ");
        } else if (curCategory == JReaderProvider._ID_UNLABELED) {
            // The unlabeled id selects feeds linked to any category whose category_id is some
            // account's unlabeled category id, with one OR term per account trimmed the same way.
            selection.append(" AND Feed._id IN (")
                    .append("SELECT Feed_Category_JOIN.Feed_id")
                    .append(" FROM Feed_Category_JOIN")
                    .append(" INNER JOIN Category ON (")
                    .append("Feed_Category_JOIN.Category_id = Category._id) ")
                    .append("WHERE (");
            for (final JRAccount jrAccount : JRAccountHelper.accountsList) {
                selection.append("Category.category_id =")
                        .append(DatabaseUtils.sqlEscapeString(DBHelper.INSTANCE.getUserUnlabeledCategoryID(jrAccount)))
                        .append(" OR ");
            }
            selection.delete(selection.length() - 4, selection.length()).append("))");
        }

        // The first SELECT gives the totals row: a fixed _id, a localized escaped title, empty
        // account and URL, and count sums over the same selection as the feed rows.
        final StringBuilder sql = new StringBuilder(1500);

        // This represents the totals over all feeds.
        sql.append("SELECT ").append(JReaderProvider._ID_ALL_FEEDS).append(" as _id, ")
                .append(DatabaseUtils.sqlEscapeString(context.getString(R.string.list_all_feeds))).append(" as title")
                .append(", '' as account_id")
                .append(", '' as html_url, ")
                .append("SUM(Feed.count) AS count, SUM(Feed.read_count) AS read_count, ")
                .append("SUM(Feed.count) - SUM(Feed.read_count) AS unread_count FROM Feed")
                .append(" WHERE ").append(selection);

        // UNION ALL keeps every row; both SELECTs yield the same seven columns in the same order.
        // The feed rows are grouped by title and account, so feeds with the same title in one
        // account appear once, and they are ordered by account ignoring case.
        sql.append("\n").append("UNION ALL").append("\n");
        // This is for feed details.
        sql.append("SELECT Feed._id AS _id, Feed.title AS title, Feed.account_id as account_id, Feed.html_url as html_url, ")
                .append("Feed.count AS count, Feed.read_count AS read_count, ")
                .append("Feed.count-Feed.read_count AS unread_count FROM Feed")
                .append(" WHERE ").append(selection)
                .append(" GROUP BY Feed.title, Feed.account_id ORDER BY Feed.account_id COLLATE NOCASE");

        // The whole statement is passed as the selection, with null projection, arguments and sort
        // order.
        return new CursorLoader(context, JReaderProvider.CONTENT_URI_FEED, null, sql.toString(), null, null);
    }
}
