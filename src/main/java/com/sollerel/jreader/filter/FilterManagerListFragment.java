/*
 * Shows the stored filter rules in a searchable, sortable list, and offers backup, restore and
 * deletion of filters and of backup files. A CursorLoader queries FilterProvider with a full
 * SELECT built from the current search text and sort order, and onLoadFinished hands the cursor to
 * FiltersCursorAdapter. The adapter draws each row and wires that row's enable checkbox, edit
 * button and delete button. Menu actions change the shared fields querySelection and mSortString
 * and then call initOrRestartLoader, which either creates the loader or restarts it while keeping
 * the scroll position. Background AsyncTasks refresh the title counts, build the search
 * suggestions and run file backup, restore and delete.
 */
package com.sollerel.jreader.filter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.api.Util;

import java.io.File;

public class FilterManagerListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private final static String TAG = "FilterManagerListFragment";
	/**
	 * Bundle keys for the scroll position and sort order that survive recreation. They are written
	 * in onSaveInstanceState and read back in onActivityCreated.
	 */
	private static final String ARG_LIST_POS_IDX = "listPositionIndex";
	private static final String ARG_LIST_POS_TOP = "listPositionTop";
	private static final String ARG_LIST_SORT = "sortOrder";

	private static final int FILT_LIST_LOADER = 0x10; // key for the filters
														// list loader

	private transient Context context;
	/**
	 * Created by initOrRestartLoader only when a new loader is started. onLoadFinished and
	 * onLoaderReset swap cursors into it.
	 */
	private transient FiltersCursorAdapter filtCurAdapter;
	/**
	 * Stays null until the first InitSrchAutoCompleteTask finds at least one filter.
	 * onLoadFinished uses null here as its signal to start that task.
	 */
	private transient ArrayAdapter<String> srchAdapter;
	private transient ProgressDialog progressDialog;
	private transient AutoCompleteTextView srchTxtView;
	/**
	 * Pending scroll position to restore after the next load: the first visible row and its top
	 * offset in pixels. The pair 0/0 means nothing is pending, and onLoadFinished then captures
	 * the current position itself.
	 */
	private transient int mListPosIndex, mListPosTop;
	/**
	 * querySelection is the trimmed search text, where null or empty means no WHERE clause.
	 * mSortString is pasted verbatim after ORDER BY, so it must always be a valid SQL ordering.
	 */
	private transient String querySelection, mSortString = "_id ASC";

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		context = getActivity();

		// Only on recreation: restores the scroll pair and keeps the default sort unless a saved
		// one exists.
		if (savedState != null) {
			mListPosIndex = savedState.getInt(ARG_LIST_POS_IDX, 0);
			mListPosTop = savedState.getInt(ARG_LIST_POS_TOP, 0);
			if (savedState.getString(ARG_LIST_SORT) != null) {
				mSortString = savedState.getString(ARG_LIST_SORT);
			}
		}

		setHasOptionsMenu(true);

		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);

		// The title shows filter count and total hits, so it is recomputed here and after each
		// load.
		new UpdateTitle().execute();
	}

	public void onResume() {
		super.onResume();

		// Destroying first makes initOrRestartLoader take its init branch. That builds a fresh
		// adapter and loader every time the fragment resumes.
		getLoaderManager().destroyLoader(FILT_LIST_LOADER);
		if (FilterHelper.INSTANCE.filtersExist(getActivity())) {
			initOrRestartLoader();
		} else {
			// With no filters no loader is created, so the list is shown at once with the empty
			// view.
			setListShown(true);
			getListView().setEmptyView(
					getActivity().findViewById(
							R.id.activity_filter_manager_list_empty));
		}

		new UpdateTitle().execute();
	}

	/**
	 * Called after any change to the search text or sort order. With no loader it starts one and
	 * attaches a new adapter. With a loader it records the scroll position and restarts it, so
	 * onCreateLoader rebuilds the query from the current fields.
	 */
	private void initOrRestartLoader() {
		if (getLoaderManager() != null) {
			if (getLoaderManager().getLoader(FILT_LIST_LOADER) == null) {
				getLoaderManager().destroyLoader(FILT_LIST_LOADER);
				// If there are no filters nothing is started, because onCreateLoader would return
				// null anyway.
				if (FilterHelper.INSTANCE.filtersExist(getActivity())) {
					getLoaderManager().initLoader(FILT_LIST_LOADER, null, this);
					filtCurAdapter = new FiltersCursorAdapter(getActivity(),
							R.layout.activity_filter_manager_item, null,
							new String[] {}, new int[] {}, 0);
					setListAdapter(filtCurAdapter);
				}
			} else {
				// Saves the scroll position before restarting; onLoadFinished sees a non-zero pair
				// and restores it instead of capturing a new one.
				mListPosIndex = getListView().getFirstVisiblePosition();
				View v = getListView().getChildAt(0);
				mListPosTop = (v == null) ? 0 : v.getTop();
				getLoaderManager().restartLoader(FILT_LIST_LOADER, null, this);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_filter_manager_menu, menu);

		final MenuItem searchMenuItem = menu
				.findItem(R.id.activity_filter_manager_menu_search);
		searchMenuItem
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true; // Return true to allow the action view
										// to expand
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Closing the search view clears the filter and reloads the full list.
						querySelection = null;
						initOrRestartLoader();
						return true; // Return true to collapse action view
					}
				});

		// The suggestions may not exist yet here; in that case InitSrchAutoCompleteTask attaches
		// them when it finishes.
		srchTxtView = (AutoCompleteTextView) searchMenuItem.getActionView();
		srchTxtView.setAdapter(srchAdapter);
		srchTxtView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The reload happens only when the trimmed text really changes. For example,
				// typing a trailing space leaves "abc " trimmed to "abc", the same as before, so
				// no restart.
				if (!s.toString().trim().equals(querySelection)) {
					querySelection = s.toString().trim();
					initOrRestartLoader();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.activity_filter_manager_menu_add_new_filter:
			// The new filter is saved by the edit screen; onResume reloads the list when this
			// fragment comes back.
			startActivity(new Intent(context, JReaderFilterEditActivity.class));
			break;
		// Each sort option only replaces the ORDER BY text and restarts the loader. Filter name
		// and id sort ascending, the other columns descending.
		case R.id.activity_filter_manager_menu_sort_id:
			mSortString = "_id ASC";
			initOrRestartLoader();
			break;
		case R.id.activity_filter_manager_menu_sort_filter:
			mSortString = "filter ASC";
			initOrRestartLoader();
			break;
		case R.id.activity_filter_manager_menu_sort_hit:
			mSortString = "hits DESC";
			initOrRestartLoader();
			break;
		case R.id.activity_filter_manager_menu_sort_action:
			mSortString = "action DESC";
			initOrRestartLoader();
			break;
		case R.id.activity_filter_manager_menu_sort_feed:
			mSortString = "feed DESC";
			initOrRestartLoader();
			break;
		case R.id.activity_filter_manager_menu_sort_category:
			mSortString = "label DESC";
			initOrRestartLoader();
			break;
		case R.id.activity_filter_manager_menu_backup_filters:
			backupFilters();
			break;
		case R.id.activity_filter_manager_menu_restore_filters:
			restoreFilters();
			break;
		case R.id.activity_filter_manager_menu_delete_all_filters:
			deleteAllFilters();
			break;
		case R.id.activity_filter_manager_menu_delete_backup_files:
			deleteBackupFiles();
			break;
		case R.id.activity_filter_manager_menu_exit:
			getActivity().finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns null when no filters exist.
		Loader<Cursor> loader = null;

		if (FilterHelper.INSTANCE.filtersExist(getActivity())) {

			StringBuilder select = new StringBuilder();
			// The whole SELECT statement is passed as the selection argument with a null
			// projection; the column names here must match those read in initColumnIndices.
			select.append("SELECT _id, filter, type, label, feed, search_content, condition, action, hits, enabled FROM Filter");

			if (querySelection != null && querySelection.length() > 0) {
				// The order of these steps matters. '!' is doubled first so that the escape
				// characters added for '%' and '_' are not doubled again. For example, 50%_a!
				// becomes 50%_a!!, then 50!%_a!!, then 50!%!_a!!. Single quotes are doubled last
				// because the text sits inside a SQL string literal.
				String escaped = querySelection.replaceAll("!", "!!");
				escaped = escaped.replaceAll("%", "!%");
				escaped = escaped.replaceAll("_", "!_");
				escaped = escaped.replaceAll("'", "''");
				// The pattern is wrapped in '%' on both sides, so any filter whose text contains
				// the search term matches.
				select.append(" WHERE filter LIKE '%" + escaped
						+ "%' ESCAPE '!'");
			}

			select.append(" ORDER BY " + mSortString);

			loader = new CursorLoader(getActivity(),
					FilterProvider.CONTENT_URI_FILTERS, null,
					select.toString(), null, null);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// 0/0 means no position was saved by initOrRestartLoader, so the current scroll is kept
		// across this load.
		if (mListPosIndex == 0 && mListPosTop == 0) {
			mListPosIndex = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			mListPosTop = (v == null) ? 0 : v.getTop();
		}

		filtCurAdapter.swapCursor(data);

		// The autocomplete suggestions are built once, when the first cursor has loaded; later
		// loads leave srchAdapter unchanged.
		if (srchAdapter == null) {
			new InitSrchAutoCompleteTask().execute();
		}

		// An empty result, for example a search with no match, shows the empty view.
		if (data.getCount() == 0) {
			setListShown(true);
			getListView().setEmptyView(
					getActivity().findViewById(
							R.id.activity_filter_manager_list_empty));
		}

		// Restores the row and its offset, then clears the pair so the next load starts with
		// nothing pending.
		getListView().setSelectionFromTop(mListPosIndex, mListPosTop);

		mListPosTop = 0;
		mListPosIndex = 0;

		new UpdateTitle().execute();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the old cursor so the adapter stops reading it once the loader drops it.
		filtCurAdapter.swapCursor(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Captures the live scroll position at save time, not a pending one, so the restored list
		// opens where the user left it.
		mListPosIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		mListPosTop = (v == null) ? 0 : v.getTop();

		outState.putInt(ARG_LIST_POS_IDX, mListPosIndex);
		outState.putInt(ARG_LIST_POS_TOP, mListPosTop);

		outState.putString(ARG_LIST_SORT, mSortString);
	}

	/**
	 * Does nothing when no filters exist. Otherwise it asks for confirmation and then deletes on a
	 * new thread.
	 */
	private void deleteAllFilters() {
		if (FilterHelper.INSTANCE.filtersExist(context)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog
					.setTitle(R.string.activity_filter_manager_dialog_del_all_filters_title);
			alertDialog
					.setMessage(R.string.activity_filter_manager_dialog_del_all_filters);
			alertDialog.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									// notifyUpdate runs on the same thread right after the delete,
									// so it only follows completed work.
									FilterHelper.INSTANCE
											.deleteAllFilters(context);
									FilterProvider.notifyUpdate(context);
								}
							}).start();
						}
					});

			alertDialog.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			alertDialog.create().show();
		}
	}

	/**
	 * Lists the backup file names newest-last reversed into the dialog, and maps the tapped index
	 * back the same way. For example, files [a, b, c] show as c, b, a, and tapping item 0 restores
	 * backedUpFiles[2], which is c.
	 */
	private void restoreFilters() {
		final File[] backedUpFiles = FilterHelper.INSTANCE
				.getBackedUpFiles(context);
		if (backedUpFiles != null && backedUpFiles.length != 0) {
			CharSequence[] items = new CharSequence[backedUpFiles.length];
			for (int i = 0; i < backedUpFiles.length; i++) {
				items[backedUpFiles.length - i - 1] = backedUpFiles[i]
						.getName();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.activity_filter_manager_dialog_restore_title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					File fileToRestore = backedUpFiles[backedUpFiles.length
							- item - 1];
					new RestoreTask().execute(fileToRestore);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// With no backups the toast names the external files directory where backups are
			// looked for.
			Toast.makeText(
					context,
					getString(R.string.activity_filter_manager_toast_no_files)
							+ context.getExternalFilesDir(null),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The backup file is chosen before the dialog so its path can be shown in the message. The
	 * same File object is then passed to BackUpTask.
	 */
	private void backupFilters() {
		if (FilterHelper.INSTANCE.filtersExist(context)) {
			final File backupFile = FilterHelper.INSTANCE
					.getNewBackupFile(context);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog
					.setTitle(R.string.activity_filter_manager_dialog_backup_title);
			alertDialog
					.setMessage(getString(R.string.activity_filter_manager_dialog_backup)
							+ backupFile);
			alertDialog.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The backup is written on a background thread; BackUpTask reports
							// success or failure in a toast.
							new BackUpTask().execute(backupFile);
						}
					});

			alertDialog.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			alertDialog.create().show();
		}
	}

	/**
	 * Uses the same file lookup and empty-case toast as restoreFilters, but hands the whole array
	 * to DeleteTask on confirmation.
	 */
	private void deleteBackupFiles() {
		final File[] backedUpFiles = FilterHelper.INSTANCE
				.getBackedUpFiles(context);
		if (backedUpFiles != null && backedUpFiles.length != 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog
					.setTitle(R.string.activity_filter_manager_dialog_delete_backups_title);
			alertDialog
					.setMessage(R.string.activity_filter_manager_dialog_delete_backups_message);
			alertDialog.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							new DeleteTask().execute(backedUpFiles);
						}
					});

			alertDialog.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			alertDialog.create().show();
		} else {
			Toast.makeText(
					context,
					getString(R.string.activity_filter_manager_toast_no_files)
							+ context.getExternalFilesDir(null),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the title as the resource title plus " [count:hits]". For example, 4 filters with 10
	 * hits in total give "... [4:10]". The result stays null if the query yields no row or the
	 * string lookup fails.
	 */
	private class UpdateTitle extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String title = null;
			Cursor countCursor = FilterOpenHelper.getFiltersDB(context)
					.rawQuery(
							"SELECT COUNT(_id) AS count, SUM(hits) AS hits FROM Filter",
							null);
			if (Util.cursorMoveToFirst(countCursor)) {
				int count = countCursor.getInt(0);
				int hits = countCursor.getInt(1);

				try {
					// getString needs the fragment to be attached. If it has been detached
					// meanwhile, the IllegalStateException is logged and the title stays null.
					title = getString(R.string.activity_filter_manager_title)
							+ " [" + count + ":" + hits + "]";
				} catch (IllegalStateException e) {
					Log.v(TAG,
							"IllegalStateException while getting string from resource",
							e);
				}

				Util.cursorClose(countCursor);
			} else {
				Util.cursorClose(countCursor);
			}

			return title;
		}

		@Override
		protected void onPostExecute(String result) {
			// The task can finish after the fragment has left its activity, so the title is set
			// only when one is still attached.
			if (getActivity() != null) {
				getActivity().setTitle(result);
			}
		}
	}

	/**
	 * Binds rows by overriding getView rather than by column mapping, which is why it is built
	 * with empty from and to arrays. Column indices and display strings are read once and reused
	 * for every row.
	 */
	private class FiltersCursorAdapter extends SimpleCursorAdapter {
		private transient int idxID, idxFilter, idxAction, idxHits, idxFeed,
				idxLabel, idxEnabled, idxSearchContent, idxCondition;

		/**
		 * Display strings are looked up once when the adapter is constructed, rather than for
		 * every row.
		 */
		private final transient String hitsStr = getString(R.string.activity_filter_manager_item_hits)
				+ ": ";
		private final transient CharSequence actReadStr = getString(R.string.activity_filter_manager_item_action_mark_read);
		private final transient CharSequence actWatchStr = getString(R.string.activity_filter_manager_item_action_mark_watched);
		private final transient CharSequence actWatchNotifStr = getString(R.string.activity_filter_manager_item_action_mark_watched_notify);
		private final transient CharSequence condStTitStr = getString(R.string.activity_filter_manager_item_cond_begin_title);
		private final transient CharSequence condEndTitStr = getString(R.string.activity_filter_manager_item_cond_end_title);
		private final transient CharSequence condTitStr = getString(R.string.activity_filter_manager_item_cond_title);
		private final transient CharSequence condStTitContStr = getString(R.string.activity_filter_manager_item_cond_begin_title_content);
		private final transient CharSequence condEndTitContStr = getString(R.string.activity_filter_manager_item_cond_end_title_content);
		private final transient CharSequence condTitContStr = getString(R.string.activity_filter_manager_item_cond_title_content);
		private final transient CharSequence anyFeedStr = getString(R.string.activity_filter_text_any_feed);
		private final transient CharSequence anyLabelStr = getString(R.string.activity_filter_text_any_label);

		public FiltersCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// If the cursor is closed or the position is out of range, the incoming view is
			// returned untouched.
			if (!getCursor().isClosed() && getCursor().moveToPosition(position)) {

				convertView = initConverView(convertView, parent);

				getCursor().moveToPosition(position);
				initColumnIndices(getCursor());

				final ViewHolder holder = (ViewHolder) convertView.getTag();

				final long _id = getCursor().getLong(idxID);
				// "#n" is the 1-based row position in the current sort; the database id is shown
				// separately with the hit count.
				holder.txtName.setText("#" + (position + 1));
				holder.txtHits.setText("[id: " + _id + ", " + hitsStr
						+ getCursor().getInt(idxHits) + "]");

				// detach the recycled row's listener before changing the state
				holder.chkEnabled.setOnCheckedChangeListener(null);
				if (getCursor().getInt(idxEnabled) == 1) {
					holder.chkEnabled.setChecked(true);
				} else {
					holder.chkEnabled.setChecked(false);
				}

				holder.txtFilter.setText(getCursor().getString(idxFilter));

				// The three known actions each set both the action text and the color of the row
				// number, so the color tells them apart at a glance.
				int actionValue = getCursor().getInt(idxAction);
				if (actionValue == FilterOpenHelper.FILT_ACTION_MARK_READ) {
					holder.txtAction.setText(actReadStr);
					holder.txtAction.setTextColor(ResourceLoader.colTextPrimary);
					holder.txtName.setTextColor(ResourceLoader.colTextPrimary);
				} else if (actionValue == FilterOpenHelper.FILT_ACTION_MARK_WATCHED) {
					holder.txtAction.setText(actWatchStr);
					holder.txtAction
							.setTextColor(ResourceLoader.colTextTretiary);
					holder.txtName.setTextColor(ResourceLoader.colTextTretiary);
				} else if (actionValue == FilterOpenHelper.FILT_ACTION_MARK_WATCHED_NOTIFY) {
					holder.txtAction.setText(actWatchNotifStr);
					holder.txtAction
							.setTextColor(ResourceLoader.colTextEmphasize);
					holder.txtName
							.setTextColor(ResourceLoader.colTextEmphasize);
				}

				int condValue = getCursor().getInt(idxCondition);
				// search_content 0 picks the title-only wording; any other value picks the wording
				// for title and content. Conditions other than starts-with and ends-with use the
				// generic wording.
				if (getCursor().getInt(idxSearchContent) == 0) {
					if (condValue == FilterOpenHelper.FILT_CONDITION_STARTS_WITH) {
						holder.txtMatch.setText(condStTitStr);
					} else if (condValue == FilterOpenHelper.FILT_CONDITION_ENDS_WITH) {
						holder.txtMatch.setText(condEndTitStr);
					} else {
						holder.txtMatch.setText(condTitStr);
					}
				} else {
					if (condValue == FilterOpenHelper.FILT_CONDITION_STARTS_WITH) {
						holder.txtMatch.setText(condStTitContStr);
					} else if (condValue == FilterOpenHelper.FILT_CONDITION_ENDS_WITH) {
						holder.txtMatch.setText(condEndTitContStr);
					} else {
						holder.txtMatch.setText(condTitContStr);
					}
				}

				String feedValue = getCursor().getString(idxFeed);
				String labelValue = getCursor().getString(idxLabel);

				// An empty or null feed or label is shown as the "any" text.
				if (feedValue == null || feedValue.length() == 0) {
					holder.txtFeed.setText(anyFeedStr);
				} else {
					holder.txtFeed.setText(feedValue);
				}

				if (labelValue == null || labelValue.length() == 0) {
					holder.txtCategory.setText(anyLabelStr);
				} else {
					holder.txtCategory.setText(labelValue);
				}

				// The listener is attached only after setChecked, so drawing the row does not
				// write to the database. It captures this row's _id and saves every later user
				// toggle at once.
				holder.chkEnabled
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								FilterHelper.INSTANCE.enableFilter(context, _id,
										isChecked);
							}
						});

				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								context);
						alertDialog
								.setTitle(R.string.activity_filter_manager_dialog_del_filter_title);
						alertDialog
								.setMessage(R.string.activity_filter_manager_dialog_del_filter);
						alertDialog.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Runs on the UI thread once confirmed; notifyUpdate
										// follows the delete.
										FilterHelper.INSTANCE.deleteFilter(
												context, _id);
										FilterProvider.notifyUpdate(context);
									}
								});

						alertDialog.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});

						alertDialog.create().show();
					}
				});

				holder.btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent editIntent = new Intent(context,
								JReaderFilterEditActivity.class);
						// The edit screen receives the filter id under the key "argFilterID".
						editIntent.putExtra("argFilterID", _id);
						startActivity(editIntent);
					}
				});
			}

			return convertView;
		}

		/**
		 * Inflates a row and caches its child views in a ViewHolder tag only when no recycled view
		 * is passed. A recycled view already carries its holder.
		 */
		private View initConverView(View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(context).inflate(
						R.layout.activity_filter_manager_item, parent, false);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.txtName = (TextView) v
						.findViewById(R.id.activity_filter_manager_item_textview_name);
				viewHolder.txtHits = (TextView) v
						.findViewById(R.id.activity_filter_manager_item_textview_hits_count);
				viewHolder.txtFilter = (TextView) v
						.findViewById(R.id.activity_filter_manager_item_textview_filter);
				viewHolder.txtAction = (TextView) v
						.findViewById(R.id.activity_filter_manager_item_textview_action);
				viewHolder.txtFeed = (TextView) v
						.findViewById(R.id.activity_filter_manager_item_textview_applied_in_feed);
				viewHolder.txtCategory = (TextView) v
						.findViewById(R.id.activity_filter_manager_item_textview_applied_in_category);
				viewHolder.txtMatch = (TextView) v
						.findViewById(R.id.activity_filter_manager_item_textview_match);
				viewHolder.btnEdit = (ImageButton) v
						.findViewById(R.id.activity_filter_manager_item_imagebutton_edit_filter);
				viewHolder.btnDelete = (ImageButton) v
						.findViewById(R.id.activity_filter_manager_item_imagebutton_delete_filter);
				viewHolder.chkEnabled = (CheckBox) v
						.findViewById(R.id.activity_filter_manager_item_checkbox_enabled);

				v.setTag(viewHolder);
			}
			return v;
		}

		private void initColumnIndices(Cursor c) {
			// idxLabel serves as the "not yet read" flag. label is the fourth column of the
			// SELECT, so its index is 3 and never 0 once read, and the indices are looked up only
			// for the first row drawn.
			if (idxLabel == 0) {
				idxID = c.getColumnIndex("_id");
				idxFilter = c.getColumnIndex("filter");
				idxLabel = c.getColumnIndex("label");
				idxFeed = c.getColumnIndex("feed");
				idxSearchContent = c.getColumnIndex("search_content");
				idxCondition = c.getColumnIndex("condition");
				idxAction = c.getColumnIndex("action");
				idxHits = c.getColumnIndex("hits");
				idxEnabled = c.getColumnIndex("enabled");
			}
		}

		private class ViewHolder {
			public TextView txtName;
			public TextView txtAction;
			public TextView txtFilter;
			public TextView txtCategory;
			public TextView txtFeed;
			public TextView txtHits;
			public TextView txtMatch;
			public ImageButton btnEdit;
			public ImageButton btnDelete;
			public CheckBox chkEnabled;
		}
	}

	/**
	 * Loads every filter text once as autocomplete suggestions, ordered by the sort in effect when
	 * the task runs. It reports true only if at least one filter was found.
	 */
	private class InitSrchAutoCompleteTask extends
			AsyncTask<Cursor, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Cursor... cursors) {

			Boolean initAdapter = false;

			// Its own cursor: the list's cursor is moved by the adapter on the UI thread meanwhile.
			Cursor data = FilterOpenHelper.getFiltersDB(context).rawQuery("SELECT filter FROM Filter ORDER BY " + mSortString, null);
			if (Util.cursorMoveToFirst(data)) {

				String[] items = new String[data.getCount()];
				int idxFilter = data.getColumnIndex("filter");

				do {
					items[data.getPosition()] = data.getString(idxFilter);
				} while (data.moveToNext());

				// The adapter is built in the background thread and attached to the view on the UI
				// thread, in onPostExecute or, when the menu is built later, in onCreateOptionsMenu.
				// Each suggestion is stored at its cursor position.
				srchAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_dropdown_item_1line, items);

				initAdapter = true;
			}
			Util.cursorClose(data);

			return initAdapter;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The menu may not be built yet; in that case onCreateOptionsMenu attaches srchAdapter
			// when it runs.
			if (result && srchTxtView != null) {
				srchTxtView.setAdapter(srchAdapter);
			}
		}
	}

	/**
	 * Shows a non-cancelable progress dialog while FilterHelper restores from the chosen file. It
	 * then reports the result and reloads the list.
	 */
	private class RestoreTask extends AsyncTask<File, Void, Boolean> {

		@Override
		protected Boolean doInBackground(File... params) {
			return FilterHelper.INSTANCE.restoreFilters(context, params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog
					.setMessage(context
							.getString(R.string.activity_filter_manager_restore_progressdialog_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The shared dialog field is checked before dismissing, since it may no longer be
			// showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result) {
				FilterProvider.notifyUpdate(context);
				Toast.makeText(
						context,
						R.string.activity_filter_manager_toast_restore_success,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						context,
						R.string.activity_filter_manager_toast_restore_fail,
						Toast.LENGTH_LONG).show();
			}

			// The list is reloaded whether the restore succeeded or failed.
			initOrRestartLoader();
		}
	}

	/**
	 * Only reports the result in a toast. A backup does not change the filters, so the list is not
	 * reloaded.
	 */
	private class BackUpTask extends AsyncTask<File, Void, Boolean> {

		@Override
		protected Boolean doInBackground(File... params) {
			return FilterHelper.INSTANCE.backupFilters(context, params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(
						context,
						R.string.activity_filter_manager_toast_backup_success,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						context,
						R.string.activity_filter_manager_toast_backup_fail,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private class DeleteTask extends AsyncTask<File, Void, Boolean> {

		@Override
		protected Boolean doInBackground(File... params) {
			// Every backup is deleted; the result is false if any of them is left.
			boolean result = true;
			for (int i = 0; i < params.length; i++) {
				// With &= every delete is still attempted after a failure, because the right side
				// is always evaluated.
				result &= params[i].delete();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				// notifyUpdate is called only when every file was removed; on failure only the
				// fail toast is shown.
				FilterProvider.notifyUpdate(context);
				Toast.makeText(
						context,
						R.string.activity_filter_manager_toast_delete_backups_success,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						context,
						R.string.activity_filter_manager_toast_delete_backups_fail,
						Toast.LENGTH_LONG).show();
			}

		}
	}
}
