package com.sollerel.jreader.activity.categories;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.sollerel.jreader.JReaderListFragment;
import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.feeds.FeedsActivity;
import com.sollerel.jreader.activity.feeds.FeedsFragment;
import com.sollerel.jreader.activity.items.ItemsActivity;
import com.sollerel.jreader.activity.items.ItemsFragment;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountHelper;

public class CategoriesFragment extends JReaderListFragment {
  private static final int                 CAT_LIST_LOADER = 1;

  private transient CategoriesAdapter catCurAdapter;
  private TextView                         emptyView;

  @Override
  public void onActivityCreated(final Bundle savedState) {
    super.onActivityCreated(savedState);
    FeedsSyncThread.tryToPause();

    // init cursor adapter
    catCurAdapter = new CategoriesAdapter(this);
    setListAdapter(catCurAdapter);

    emptyView = (TextView)getActivity().findViewById(R.id.categories_activity_list_empty);
    getListView().setEmptyView(emptyView);

    getActivity().setTitle(
        this.getString(R.string.app_name) + ": [" + this.getString(R.string.list_all_labels) + "]");
  }

  @Override
  public void initOrRestartLoader(final boolean forceRestart) {
    // clear empty text
    emptyView.setText(null);

    if (JRAccountHelper.accountsList == null || JRAccountHelper.accountsList.isEmpty()) {
      getLoaderManager().destroyLoader(CAT_LIST_LOADER);
      emptyView.setText(R.string.categories_list_empty_no_accounts);
    } else if (forceRestart) {
      getLoaderManager().restartLoader(CAT_LIST_LOADER, null, this);
    } else {
      getLoaderManager().initLoader(CAT_LIST_LOADER, null, this);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    FeedsSyncThread.tryToPause();

    return CategoriesHelper.INSTANCE.getCursorLoader(context);
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
    FeedsSyncThread.tryToPause();

    // save list view position
    final View v = getListView().getChildAt(0);
    mListPosIndex = (v == null ? mListPosIndex : getListView().getFirstVisiblePosition());
    mListPosTop = (v == null ? mListPosTop : v.getTop());

    // swap list view cursor
    catCurAdapter.swapCursor(cursor);

    if (cursor.getCount() == 0) {
      emptyView.setText(R.string.categories_list_empty);
    }

    // re-set list view position
    getListView().setSelectionFromTop(mListPosIndex, mListPosTop);
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    catCurAdapter.swapCursor(null);
  }

  @Override
  public void onListItemClick(final ListView l, final View v, final int position,
      final long _id) {
    final CategoryViewHolder holder = (CategoryViewHolder)v.getTag();

    if (holder.displayedCount > 0) {
      this.showDetailsFrame(position);
    }
  }

  /**
   * If two-pane layout: Adds items details frame or replaces old items details
   * fragment, otherwise start new single-pane activity.
   */
  @Override
  public void showDetailsFrame(final int position) {
    mCurCheckPosition = position;
    mCurCategory = getListAdapter() == null ? mCurCategory : getListAdapter().getItemId(position);

    if (mDualPane) {
      final boolean isItemsFrag = (mCurCategory == JReaderProvider._ID_STARRED || mCurCategory == JReaderProvider._ID_WATCHED);

      final JReaderListFragment detailsFragment =
          (JReaderListFragment)getFragmentManager().findFragmentById(R.id.frame_details);

      if ((detailsFragment != null && isItemsFrag && detailsFragment instanceof ItemsFragment)
          || (detailsFragment != null && !isItemsFrag && detailsFragment instanceof FeedsFragment)) {

        // we already have a matching details fragment in place, so just need to
        // set the category
        if (detailsFragment.mCurCategory != mCurCategory || detailsFragment.mCurFeed != mCurFeed) {
          detailsFragment.mCurCategory = mCurCategory;
          detailsFragment.mCurFeed = JReaderProvider._ID_ALL_FEEDS;
          detailsFragment.mCurExpandedPosition = ListView.INVALID_POSITION;
          detailsFragment.mScrollToPosition = 0;
          detailsFragment.initOrRestartLoader(true);
        }

      } else {
        // make new fragment to show this selection
        final FragmentTransaction fragTransaction =
            getFragmentManager().beginTransaction();

        JReaderListFragment newDetailsFragment;

        if (isItemsFrag) {
          newDetailsFragment =
              ItemsFragment.newFragment(mCurCategory, JReaderProvider._ID_ALL_FEEDS);
        } else {
          newDetailsFragment =
              FeedsFragment.newFragment(mCurCategory, JReaderProvider._ID_ALL_FEEDS);
        }

        fragTransaction.replace(R.id.frame_details, newDetailsFragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTransaction.commit();
      }

    } else {
      // start new single-pane activity
      if (mCurCategory == JReaderProvider._ID_STARRED || mCurCategory == JReaderProvider._ID_WATCHED) {
        ItemsActivity.newActivity(context, mCurCategory, JReaderProvider._ID_ALL_FEEDS);
      } else {
        FeedsActivity.newActivity(context, mCurCategory, JReaderProvider._ID_ALL_FEEDS);
      }
    }
  }

  /**
   * Called when a context menu for a view on this list has been requested.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {
    this.getSherlockActivity().getMenuInflater()
        .inflate(R.menu.categories_list_context_menu, menu);

    final AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo)menuInfo;

    if (info.id < 0) {
      // disable rename and delete options for pseudo categories
      menu.findItem(R.id.categories_list_context_menu_rename_label)
          .setVisible(false);
      menu.findItem(R.id.categories_list_context_menu_delete_label)
          .setVisible(false);
    }

    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

    switch (item.getItemId()) {
    case R.id.categories_list_context_menu_mark_read:
      FeedsSyncThread.tryToPause();
      new TaskMarkCategoryRead(context, info.id);
      break;

    case R.id.categories_list_context_menu_rename_label:
      new TaskRenameCategory(context, info.id);
      break;

    case R.id.categories_list_context_menu_delete_label:
      new TaskDeleteCategory(context, info.id);
      break;

    default:
      break;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

}
