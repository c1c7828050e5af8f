/*
 * Gathers the SQLite reads and writes the reader runs on its Feed, Category, Item and
 * Feed_Category_JOIN tables, as one enum singleton that keeps no state between calls. Feed rows
 * map to Subscription objects and Category rows to Category objects, and a feed's categories are
 * found through Feed_Category_JOIN. Edits to feed membership keep each category's count and
 * read_count in step by adding or subtracting the feed's own count and readCount. The mark-read
 * methods build an Item selection, mostly restricted to the accounts in
 * JRAccountHelper.accountsList, and pass it to one private update that also notifies
 * JReaderProvider. Deleting a category moves feeds left with no category into the account's
 * unlabeled category, creating that category when it is missing.
 */
package com.sollerel.jreader.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.jsonmap.SubscriptionsList.Subscription;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A single-constant enum, so every caller shares INSTANCE; apart from the log tag it holds no
 * fields, so calls do not depend on each other.
 */
public enum DBHelper {

	INSTANCE;

	private static final String TAG = "DBHelper";

	/**
	 * Inserts the row when nothing matches the selection, otherwise updates the
	 * matching row if bUpdateExisting is set.
	 *
	 * @return the row id of the inserted or matching row
	 */
	public long insertOrUpdateSingleRow(final SQLiteDatabase database, final String sTableName,
			final String whereClause, final String[] whereArgs, final ContentValues values,
			final boolean bUpdateExisting) {
		// Stays -1 when the cursor reports rows but moveToFirst fails, since neither branch below
		// then runs.
		long lRowID = -1;

		// Only _id is fetched; the first row's value becomes the returned id.
		final Cursor cursor = database.query(sTableName, new String[] { "_id" }, whereClause, whereArgs, null, null,
				null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				if (bUpdateExisting) {
					// update returns the number of changed rows, not an id, and changes every row
					// matching the selection; lRowID holds that count only until it is checked and
					// replaced below.
					lRowID = database.update(sTableName, values, whereClause, whereArgs);
					// Zero changed rows counts as failure; the message lists each key and value,
					// such as "count: 7; read_count: 2; ".
					if (lRowID < 1) {
						String exception = "Failed to update a row in table " + sTableName + " values - ";
						for (final Map.Entry<String, Object> entry : values.valueSet()) {
							exception = exception + entry.getKey() + ": " + entry.getValue() + "; ";
						}
						Util.cursorClose(cursor);
						throw new SQLiteException(exception);
					}
				}
				// With or without the update, the caller gets the _id of the first matching row,
				// so when bUpdateExisting is false an existing row is returned unchanged.
				lRowID = cursor.getLong(0);
			} else if (cursor.getCount() < 1) {
				// insert returns -1 on failure, which the check below turns into a reported and
				// thrown SQLiteException.
				lRowID = database.insert(sTableName, null, values);
				if (lRowID < 0) {
					String exception = "Failed to insert a row in table " + sTableName + " values - ";
					for (final Map.Entry<String, Object> entry : values.valueSet()) {
						exception = exception + entry.getKey() + ": " + entry.getValue() + "; ";
					}

					// Unlike the update failure above, insert and query failures are also sent
					// through AcraHelper before the throw.
					AcraHelper.INSTANCE.silentReport(new SQLiteException(exception));
					Util.cursorClose(cursor);
					throw new SQLiteException(exception);
				}
			}
			// A failed update or insert has closed the cursor before throwing.
			Util.cursorClose(cursor);
		} else {
			// A null cursor is treated as a query failure, and nothing is written.
			String exception = "Failed to query a row in table " + sTableName + " values - ";
			for (final Map.Entry<String, Object> entry : values.valueSet()) {
				exception = exception + entry.getKey() + ": " + entry.getValue() + "; ";
			}

			AcraHelper.INSTANCE.silentReport(new SQLiteException(exception));
			throw new SQLiteException(exception);
		}

		return lRowID;
	}

	/**
	 * Updates the rows whose field equals one of the given values, using at most
	 * iBatchSteps values per update statement.
	 *
	 * @return the number of updated rows
	 */
	public int batchUpdateMultipleRows(final SQLiteDatabase database, final String sTableName, final String sFieldName,
			final AbstractList<?> alSelectionArgs, final ContentValues cvContentValues, final int iBatchSteps) {
		int iUpdatedRows = 0;

		// i counts the values gathered for the current statement and is reset to zero after each
		// update.
		int i = 0;
		final StringBuilder sbSelection = new StringBuilder();
		final ArrayList<String> alArgs = new ArrayList<String>();
		final Iterator<?> iterator = alSelectionArgs.iterator();
		while (iterator.hasNext()) {
			FeedsSyncThread.shouldPause();

			// String.valueOf turns each value into a bound argument, so a null value binds as the
			// text "null".
			alArgs.add(String.valueOf(iterator.next()));
			sbSelection.append(sFieldName).append("=? OR ");
			i++;
			// The batch grows until it holds iBatchSteps values or the input ends. With 5 values
			// and iBatchSteps 2, updates run on 2, 2 and 1 values; an iBatchSteps of 1 or less
			// gives one update per value.
			if (iterator.hasNext() && i < iBatchSteps) {
				continue; // build the selection string
			}

			// remove the last " OR "
			final String sSelection = sbSelection.substring(0, sbSelection.length() - 4);
			// The total adds up per statement, so a row whose value appears in two different
			// batches is updated and counted twice; an empty list runs no update and returns 0.
			iUpdatedRows += database.update(sTableName, cvContentValues, sSelection,
					alArgs.toArray(new String[alArgs.size()]));

			// Resetting the arguments, the selection and the counter lets the next batch start
			// from an empty selection.
			alArgs.clear();
			sbSelection.setLength(0);
			i = 0;
		}

		return iUpdatedRows;
	}

	public String getUserUnlabeledCategoryID(final JRAccount jrAccount) {
		// A null email gives the id "null/unlabeled" rather than an exception.
		return jrAccount.getEmail() + "/unlabeled";
	}

	/**
	 * Same format as the JRAccount overload, built from the given string; null gives
	 * "null/unlabeled".
	 */
	public String getUserUnlabeledCategoryID(final String strAccountID) {
		return strAccountID + "/unlabeled";
	}

	/**
	 * @param alAccounts
	 *            The list of the accounts IDs
	 * @return a StringBuilder that contains the list of the accounts IDs
	 *         separated by a comma and surrounded by a simple quote
	 */
	public StringBuilder getAccountsQuery(final AbstractList<JRAccount> alAccounts) {
		StringBuilder sbQuery = null;

		// Returns null, not an empty builder, for a null or empty list; callers that call toString
		// on the result need at least one account.
		if (alAccounts != null && !alAccounts.isEmpty()) {
			sbQuery = new StringBuilder();
			for (final JRAccount jrAccount : alAccounts) {
				// Single quotes inside an email are doubled for SQL, and a null email becomes the
				// quoted text 'null'. For emails x and o'y the result is 'x','o''y'.
				sbQuery.append("'").append(String.valueOf(jrAccount.getEmail()).replace("'", "''")).append("',");
			}
			// Drops the comma after the last entry; the list is non-empty here, so there is always
			// one to drop.
			sbQuery.deleteCharAt(sbQuery.length() - 1);
		}

		return sbQuery;
	}

	/**
	 * Same quoting as getAccountsQuery, applied to each account's unlabeled category id, e.g.
	 * 'x/unlabeled','y/unlabeled'; null for a null or empty list.
	 */
	public StringBuilder getUnlabeledCatQuery(final AbstractList<JRAccount> alAccounts) {
		StringBuilder sbQuery = null;

		if (alAccounts != null && !alAccounts.isEmpty()) {
			sbQuery = new StringBuilder();
			for (final JRAccount jrAccount : alAccounts) {
				sbQuery.append("'").append(getUserUnlabeledCategoryID(jrAccount).replace("'", "''")).append("',");
			}
			sbQuery.deleteCharAt(sbQuery.length() - 1);
		}

		return sbQuery;
	}

	/**
	 * Mark a feed as read
	 */
	public int markReadFeed(final Context context, final long _id) {
		// _id is a long, so it is inlined as digits; only unread items are selected, so the
		// returned count is the number of items that changed state.
		final String sItemSelection = "Item.foreign_feed_id = " + _id + " AND Item.st_read = 0";

		return markItemsRead(context, sItemSelection);
	}

	/**
	 * Mark a category as read
	 */
	public int markReadCategory(final Context context, final long _id) {
		// Needs at least one account in JRAccountHelper.accountsList: with none, getAccountsQuery
		// returns null and toString throws a NullPointerException. The same holds for the other
		// mark methods below that build this list.
		final String sAccountsIDs = getAccountsQuery(JRAccountHelper.accountsList).toString();
		// The subquery walks from Category through the join table to Feed and Item, and keeps the
		// category only when it belongs to a listed account.
		final String sItemSelection = "Item._id IN (SELECT Item._id FROM Feed_Category_JOIN INNER JOIN Category ON "
				+ "(Feed_Category_JOIN.Category_id = Category._id) INNER JOIN Feed ON "
				+ "(Feed_Category_JOIN.Feed_id = Feed._id) INNER JOIN Item ON "
				+ "(Item.foreign_feed_id = Feed._id) WHERE Category.account_id IN (" + sAccountsIDs + ") AND "
				+ "Category._id = " + _id + " AND " + "Item.st_read = 0)";

		return markItemsRead(context, sItemSelection);
	}

	/**
	 * Mark all uncategorized items as read.
	 */
	public int markReadUnlabeledCategory(final Context context) {
		// Matches on the category_id text of each account's unlabeled category rather than on a
		// row id.
		final String sBigQuery = getUnlabeledCatQuery(JRAccountHelper.accountsList).toString();
		final String sItemSelection = "Item._id IN (SELECT Item._id FROM Feed_Category_JOIN INNER JOIN Category ON "
				+ "(Feed_Category_JOIN.Category_id = Category._id) INNER JOIN Feed ON "
				+ "(Feed_Category_JOIN.Feed_id = Feed._id) INNER JOIN Item ON "
				+ "(Item.foreign_feed_id = Feed._id) WHERE Category.category_id IN (" + sBigQuery
				+ ") AND Item.st_read = 0)";

		return markItemsRead(context, sItemSelection);
	}

	/**
	 * Mark all starred items as read.
	 */
	public int markReadStarred(final Context context) {
		final String sAccountsIDs = getAccountsQuery(JRAccountHelper.accountsList).toString();
		// Account filtering goes through Feed.account_id, so starred items in feeds of other
		// accounts are left alone.
		final String sItemSelection = "Item._id IN (SELECT Item._id FROM Item INNER JOIN Feed ON "
				+ "(Item.foreign_feed_id = Feed._id) WHERE Feed.account_id IN (" + sAccountsIDs + ") AND "
				+ "Item.st_read = 0 AND Item.st_starred = 1)";

		return markItemsRead(context, sItemSelection);
	}

	/**
	 * Mark all watched items as read.
	 */
	public int markReadWatched(final Context context) {
		final String sAccountsIDs = getAccountsQuery(JRAccountHelper.accountsList).toString();
		// Same shape as markReadStarred, with the watched flag in place of st_starred.
		final String sItemSelection = "Item._id IN (SELECT Item._id FROM Item INNER JOIN Feed ON "
				+ "(Item.foreign_feed_id = Feed._id) WHERE Feed.account_id IN (" + sAccountsIDs + ") AND "
				+ "Item.st_read = 0 AND Item.watched = 1)";

		return markItemsRead(context, sItemSelection);
	}

	/**
	 * Mark all items as read.
	 */
	public int markReadAll(final Context context) {
		final String sAccountsIDs = getAccountsQuery(JRAccountHelper.accountsList).toString();
		// Selects every unread item in the listed accounts' feeds, whatever its category or flags.
		final String sItemSelection = "Item._id IN (SELECT Item._id FROM Item INNER JOIN Feed ON "
				+ "(Item.foreign_feed_id = Feed._id) WHERE Feed.account_id IN (" + sAccountsIDs + ") AND "
				+ "Item.st_read = 0)";

		return markItemsRead(context, sItemSelection);
	}

	private int markItemsRead(final Context context, final String sItemSelection) {
		final SQLiteDatabase database = FeedsSyncOpenHelper.getFeedsDB(context);
		final ContentValues cvMarkAsRead = new ContentValues();
		// The selection passed in has no placeholders, so update is called with null arguments.
		cvMarkAsRead.put("st_read", 1);

		try {
			// SQLite's synchronous OFF skips waiting for data to reach disk during the bulk
			// update; a failure to set it is only logged at info level, and the update still runs.
			database.execSQL("PRAGMA synchronous = OFF;");
		} catch (final SQLiteException e) {
			Log.i(TAG, e.getMessage());
		}
		final int iUpdatedRows = database.update("Item", cvMarkAsRead, sItemSelection, null);
		JReaderProvider.notifyUpdateAll(context);
		try {
			// Restores NORMAL; as above, a failure is logged and ignored.
			database.execSQL("PRAGMA synchronous = NORMAL;");
		} catch (final SQLiteException e) {
			Log.i(TAG, e.getMessage());
		}

		// The number of Item rows that update changed.
		return iUpdatedRows;
	}

	/**
	 * Returns null when no Feed row has this _id.
	 */
	public Subscription getSubscriptionFromDB(final SQLiteDatabase database, final long _id) {
		Subscription subscription = null;

		final Cursor cursor = database.query("Feed", null, "_id=?", Util.stringArray(_id), null, null, null);
		if (Util.cursorMoveToFirst(cursor)) {
			subscription = new Subscription();

			subscription._id = cursor.getLong(cursor.getColumnIndex("_id"));
			subscription.accountID = cursor.getString(cursor.getColumnIndex("account_id"));
			subscription.id = cursor.getString(cursor.getColumnIndex("feed_id"));
			subscription.title = cursor.getString(cursor.getColumnIndex("title"));
			subscription.htmlUrl = cursor.getString(cursor.getColumnIndex("html_url"));
			subscription.count = cursor.getInt(cursor.getColumnIndex("count"));
			subscription.readCount = cursor.getInt(cursor.getColumnIndex("read_count"));
			// Runs one join query plus one Category query per linked category; categories stays
			// null when the feed has no join rows.
			subscription.categories = getSubscriptionCategoriesFromDB(database, _id);
		}

		Util.cursorClose(cursor);

		return subscription;
	}

	public List<Subscription> getSubscriptionsFromDB(final SQLiteDatabase database, final String accountID) {
		List<Subscription> subscriptionList = null;

		// A null accountID drops the filter and returns the feeds of every account.
		final String whereQuery = (accountID == null) ? null : "account_id=?";
		final Cursor cursor = database.query("Feed", null, whereQuery,
				(accountID == null) ? null : Util.stringArray(accountID), null, null, "title");
		if (Util.cursorMoveToFirst(cursor)) {
			// Created only when a row exists, so callers get null rather than an empty list when
			// nothing matches.
			subscriptionList = new ArrayList<Subscription>();

			do {
				final Subscription subscription = new Subscription();

				subscription._id = cursor.getLong(cursor.getColumnIndex("_id"));
				subscription.accountID = cursor.getString(cursor.getColumnIndex("account_id"));
				subscription.id = cursor.getString(cursor.getColumnIndex("feed_id"));
				subscription.title = cursor.getString(cursor.getColumnIndex("title"));
				subscription.htmlUrl = cursor.getString(cursor.getColumnIndex("html_url"));
				subscription.count = cursor.getInt(cursor.getColumnIndex("count"));
				subscription.readCount = cursor.getInt(cursor.getColumnIndex("read_count"));

				// Each feed costs extra queries for its categories, so a long feed list multiplies
				// the database work.
				subscription.categories = getSubscriptionCategoriesFromDB(database, subscription._id);

				subscriptionList.add(subscription);
			} while (cursor.moveToNext());
		}

		Util.cursorClose(cursor);

		return subscriptionList;
	}

	/**
	 * Resolves the feed's Feed_Category_JOIN rows into Category objects; returns null when the
	 * feed has no join rows.
	 */
	private ArrayList<Category> getSubscriptionCategoriesFromDB(final SQLiteDatabase database, final long _id) {
		ArrayList<Category> categories = null;

		final Cursor subscription_category_join = database.query("Feed_Category_JOIN", null, "Feed_id=?",
				Util.stringArray(_id), null, null, null);
		if (Util.cursorMoveToFirst(subscription_category_join)) {
			categories = new ArrayList<Category>();

			do {
				final long categoryID = subscription_category_join.getLong(subscription_category_join
						.getColumnIndex("Category_id"));
				final Category category = getCategoryFromDB(database, categoryID);
				// Join rows that point at a missing Category row are skipped.
				if (category != null) {
					categories.add(category);
				}
			} while (subscription_category_join.moveToNext());
		}

		Util.cursorClose(subscription_category_join);

		return categories;
	}

	/**
	 * Returns null when no row matches; otherwise the fields come from the last matching row,
	 * since the loop overwrites the same object.
	 */
	public Category getCategoryFromDB(final SQLiteDatabase database, final long _id) {
		Category category = null;

		final Cursor cursor = database.query("Category", null, "_id=?", Util.stringArray(_id), null, null, null);
		if (Util.cursorMoveToFirst(cursor)) {
			category = new Category();

			do {
				category._id = cursor.getLong(cursor.getColumnIndex("_id"));
				category.accountID = cursor.getString(cursor.getColumnIndex("account_id"));
				category.id = cursor.getString(cursor.getColumnIndex("category_id"));
				category.label = cursor.getString(cursor.getColumnIndex("label"));
				category.count = cursor.getInt(cursor.getColumnIndex("count"));
				category.readCount = cursor.getInt(cursor.getColumnIndex("read_count"));
			} while (cursor.moveToNext());
		}

		Util.cursorClose(cursor);

		return category;
	}

	/**
	 * Looks up by the string category_id, such as an unlabeled id or "user/.../label/Name"; the
	 * loop leaves the last matching row's values in the one object.
	 */
	public Category getCategoryFromDB(final SQLiteDatabase database, final String categoryID) {
		Category category = null;

		final Cursor cursor = database.query("Category", null, "category_id=?", Util.stringArray(categoryID), null,
				null, null);
		if (Util.cursorMoveToFirst(cursor)) {
			category = new Category();

			do {
				category._id = cursor.getLong(cursor.getColumnIndex("_id"));
				category.accountID = cursor.getString(cursor.getColumnIndex("account_id"));
				category.id = cursor.getString(cursor.getColumnIndex("category_id"));
				category.label = cursor.getString(cursor.getColumnIndex("label"));
				category.count = cursor.getInt(cursor.getColumnIndex("count"));
				category.readCount = cursor.getInt(cursor.getColumnIndex("read_count"));
			} while (cursor.moveToNext());
		}

		Util.cursorClose(cursor);

		return category;
	}

	public int deleteSubscriptionFromDB(final SQLiteDatabase database, final Subscription subscription) {
		int deletedRows = 0;
		// A null subscription deletes nothing and returns 0.
		if (subscription == null) {
			return deletedRows;
		}

		// Uses the in-memory counts of the subscription's categories, not values re-read from the
		// table, so they must be current. Example: a category with count 10 and readCount 4, minus
		// a feed with 3 and 1, is written as 7 and 3.
		if (subscription.categories != null) {
			for (final Category category : subscription.categories) {
				final ContentValues values = new ContentValues();
				values.put("count", category.count - subscription.count);
				values.put("read_count", category.readCount - subscription.readCount);
				// bUpdateExisting is true, so the existing Category row is overwritten with the
				// new totals.
				insertOrUpdateSingleRow(database, "Category", "_id=?", Util.stringArray(category._id), values, true);
			}
		}

		// Returns the number of Feed rows removed.
		deletedRows = database.delete("Feed", "_id=?", Util.stringArray(subscription._id));

		return deletedRows;
	}

	/**
	 * A null accountID lists the categories of every account, ordered by label; returns null when
	 * there are none.
	 */
	public ArrayList<Category> getCategoriesFromDB(final SQLiteDatabase database, final String accountID) {
		ArrayList<Category> categories = null;

		final String whereQuery = (accountID == null) ? null : "account_id=?";
		final Cursor cursor = database.query("Category", null, whereQuery,
				(accountID == null) ? null : Util.stringArray(accountID), null, null, "label");
		if (Util.cursorMoveToFirst(cursor)) {
			categories = new ArrayList<Category>();

			do {
				final Category category = new Category();
				category._id = cursor.getLong(cursor.getColumnIndex("_id"));
				category.accountID = cursor.getString(cursor.getColumnIndex("account_id"));
				category.id = cursor.getString(cursor.getColumnIndex("category_id"));
				category.label = cursor.getString(cursor.getColumnIndex("label"));
				category.count = cursor.getInt(cursor.getColumnIndex("count"));
				category.readCount = cursor.getInt(cursor.getColumnIndex("read_count"));
				categories.add(category);
			} while (cursor.moveToNext());
		}

		Util.cursorClose(cursor);

		return categories;
	}

	public void changeFeedCategories(final SQLiteDatabase database, final Subscription subscription,
			final List<String> addCategories, final List<String> removeCategories) {
		// Removals run before additions. A category id that is not found is skipped without error,
		// except the account's unlabeled category, which is added as deleteCategoryFromDB adds it.
		// Counts move by the feed's count and readCount in both directions.
		for (final String catID : removeCategories) {
			// Looks up by category_id alone, without account_id.
			final Cursor cursor = database.query("Category", null, "category_id=?", Util.stringArray(catID), null,
					null, null);

			if (Util.cursorMoveToFirst(cursor)) {
				final ContentValues values = new ContentValues();
				final long _id = cursor.getLong(cursor.getColumnIndex("_id"));
				// Subtracts the feed's totals; for example, a category count of 10 minus a feed
				// count of 3 writes 7.
				final int count = cursor.getInt(cursor.getColumnIndex("count")) - subscription.count;
				final int readCount = cursor.getInt(cursor.getColumnIndex("read_count")) - subscription.readCount;
				values.put("count", count);
				values.put("read_count", readCount);

				database.update("Category", values, "_id=?", Util.stringArray(_id));
				// Only this feed's link to the category is removed; the category row itself stays.
				database.delete("Feed_Category_JOIN", "Category_id=? AND Feed_id=?", Util.stringArray(_id,
						subscription._id));
			}

			Util.cursorClose(cursor);
		}

		for (final String catID : addCategories) {
			// Only the account's own unlabeled id triggers creation, and only when no category
			// with that id exists yet.
			if (catID.equals(getUserUnlabeledCategoryID(subscription.accountID)) && getCategoryFromDB(database, catID) == null) {
				insertUnlabeledCategory(database, subscription.accountID);
			}
			final Cursor cursor = database.query("Category", null, "category_id=?", Util.stringArray(catID), null,
					null, null);
			if (Util.cursorMoveToFirst(cursor)) {
				final ContentValues values = new ContentValues();
				final long _id = cursor.getLong(cursor.getColumnIndex("_id"));
				// Adds the feed's totals; for example, a count of 7 plus a feed count of 3 writes
				// 10.
				final int count = cursor.getInt(cursor.getColumnIndex("count")) + subscription.count;
				final int readCount = cursor.getInt(cursor.getColumnIndex("read_count")) + subscription.readCount;
				values.clear();
				values.put("count", count);
				values.put("read_count", readCount);
				database.update("Category", values, "_id=?", Util.stringArray(_id));

				values.clear();
				values.put("Category_id", _id);
				values.put("Feed_id", subscription._id);
				// Links the feed to the category once its totals have been raised.
				database.insert("Feed_Category_JOIN", null, values);
			}

			Util.cursorClose(cursor);
		}
	}

	/**
	 * Changes only the title column; counts and category links are untouched.
	 */
	public void renameSubscription(final SQLiteDatabase database, final Subscription subscription,
			final String newTitle) {
		final ContentValues values = new ContentValues();
		values.put("title", newTitle);

		database.update("Feed", values, "_id=?", Util.stringArray(subscription._id));
	}

	public void addFeedNewCategory(final Context context, final SQLiteDatabase database,
			final Subscription subscription, final String newCategory) {
		// Nothing is written when the feed's account is not found.
		final JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, subscription.accountID);

		if (jrAccount != null) {
			final ContentValues values = new ContentValues();
			values.put("account_id", subscription.accountID);
			// The id embeds the account's reader user; for example, user 123 and name Tech give
			// "user/123/label/Tech".
			values.put("category_id", "user/" + jrAccount.getxReaderUser() + "/label/" + newCategory);
			values.put("label", newCategory);
			// The new category starts with exactly this feed's totals, since the feed is its only
			// member.
			values.put("count", subscription.count);
			values.put("read_count", subscription.readCount);

			final long catID = database.insert("Category", null, values);

			values.clear();
			values.put("Feed_id", subscription._id);
			// catID is the row id returned by the insert above.
			values.put("Category_id", catID);
			database.insert("Feed_Category_JOIN", null, values);

			// subscription.categories must be non-null here, or the loop below throws.
			final String unlabeled = INSTANCE.getUserUnlabeledCategoryID(subscription.accountID);
			for (final Category category : subscription.categories) {
				// Compared ignoring case; a feed that was in the unlabeled category leaves it, and
				// that category's totals drop by the feed's.
				if (unlabeled.equalsIgnoreCase(category.id)) {
					values.clear();
					values.put("count", category.count - subscription.count);
					values.put("read_count", category.readCount - subscription.readCount);

					database.update("Category", values, "_id=?", Util.stringArray(category._id));
					database.delete("Feed_Category_JOIN", "Feed_id=? AND Category_id=?",
							Util.stringArray(subscription._id, category._id));
				}
			}
		}
	}

	public void renameCategory(final Context context, final SQLiteDatabase database, final Category category,
			final String newLabel) {
		// The account must exist, because a null jrAccount makes the getxReaderUser call below
		// throw.
		final JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, category.accountID);

		final ContentValues values = new ContentValues();

		// Rebuilds category_id in the same format as addFeedNewCategory; the _id is kept, so
		// Feed_Category_JOIN links still hold.
		values.put("category_id", "user/" + jrAccount.getxReaderUser() + "/label/" + newLabel);
		values.put("label", newLabel);
		database.update("Category", values, "_id=?", Util.stringArray(category._id));
	}

	public int deleteCategoryFromDB(final SQLiteDatabase database, final Category category) {
		int deletedRows = 0;

		// Join rows are deleted first, so feeds that were only in this category show up as orphans
		// in the query below.
		database.delete("Feed_Category_JOIN", "Category_id=?", Util.stringArray(category._id));
		deletedRows = database.delete("Category", "_id=?", Util.stringArray(category._id));

		// feeds left without any category are moved to the unlabeled category
		final String strUnlabeled = INSTANCE.getUserUnlabeledCategoryID(category.accountID);
		Category unlabeledCat = getCategoryFromDB(database, strUnlabeled);
		// A feed is an orphan when no Feed_Category_JOIN row names it.
		final Cursor cursor = database.rawQuery("SELECT _id, count, read_count FROM " + "Feed WHERE _id NOT IN ("
				+ "SELECT DISTINCT Feed_id FROM Feed_Category_JOIN)", null);
		// The unlabeled category is added when an orphan feed is found and the account has none
		// yet, as the sync adds it. Counts are summed in memory and written back once after the loop.
		if (Util.cursorMoveToFirst(cursor)) {
			final ContentValues values = new ContentValues();
			if (unlabeledCat == null) {
				// insertUnlabeledCategory returns the new row id, which is then read back as a
				// Category.
				unlabeledCat = getCategoryFromDB(database, insertUnlabeledCategory(database, category.accountID));
			}
			do {
				final long feed_id = cursor.getLong(0);
				final int feed_count = cursor.getInt(1);
				final int feed_readcount = cursor.getInt(2);

				// Example: unlabeled totals of 4, plus orphan feeds with counts 2 and 5, end at 11
				// in the single update after the loop.
				unlabeledCat.count = unlabeledCat.count + feed_count;
				unlabeledCat.readCount = unlabeledCat.readCount + feed_readcount;

				values.clear();
				values.put("Category_id", unlabeledCat._id);
				values.put("Feed_id", feed_id);
				database.insert("Feed_Category_JOIN", null, values);
			} while (cursor.moveToNext());

			values.clear();
			values.put("count", unlabeledCat.count);
			values.put("read_count", unlabeledCat.readCount);
			database.update("Category", values, "_id=?", Util.stringArray(unlabeledCat._id));
		}
		Util.cursorClose(cursor);

		// The number of Category rows deleted.
		return deletedRows;
	}

	/** Adds the account's unlabeled category, as the sync adds it, and returns its row id. */
	private long insertUnlabeledCategory(final SQLiteDatabase database, final String accountID) {
		final ContentValues values = new ContentValues();
		values.put("account_id", accountID);
		values.put("category_id", getUserUnlabeledCategoryID(accountID));
		values.put("label", getUserUnlabeledCategoryID(accountID));
		return database.insert("Category", null, values);
	}

	/**
	 * Checks whether a feed with the id "feed/" + feedURL is stored.
	 */
	public boolean subscriptionExistsInDB(final SQLiteDatabase database, final String feedURL) {
		// Starts true and becomes false only when the query finds no row.
		boolean bExists = true;

		// Feeds are stored with a "feed/" prefix on the URL, so the caller passes the bare URL.
		final Cursor cursor = database.rawQuery("SELECT _id FROM Feed WHERE feed_id = ?",
				Util.stringArray("feed/" + feedURL));
		if (Util.cursorMoveToFirst(cursor)) {
			Util.cursorClose(cursor);
		} else {
			Util.cursorClose(cursor);
			bExists = false;
		}

		return bExists;
	}

}
