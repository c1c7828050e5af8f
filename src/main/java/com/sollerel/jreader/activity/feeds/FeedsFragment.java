/*
 * Shows the feeds of the current category as a list filled by a cursor loader, and decides what a
 * click opens. With no accounts, the loader is destroyed and an empty-list message is sent;
 * otherwise FeedsHelper builds the query and the result is swapped into a FeedsAdapter, keeping
 * the scroll position. A click stores the chosen feed. In dual-pane layouts it then updates or
 * creates the items fragment in the details frame; in single-pane layouts it starts ItemsActivity.
 * Context menu entries start the matching feed task or open a share dialog.
 */
package com.sollerel.jreader.activity.feeds;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.sollerel.jreader.JReaderListFragment;
import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.items.ItemsActivity;
import com.sollerel.jreader.activity.items.ItemsFragment;
import com.sollerel.jreader.api.AdHelper;
import com.sollerel.jreader.share.DialogShare;
import com.sollerel.jreader.share.DialogShare.ShareType;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountHelper;

public class FeedsFragment extends JReaderListFragment {
    private transient FeedsAdapter feedsCurAdapter;
    /**
     * Loader id used by every init, restart and destroy call in this fragment.
     */
    private static final int FEEDS_LIST_LOADER = 2;

    /**
     * Creates a new fragment to display the feeds list.
     *
     * @param curCategory
     *            current selected category.
     * @param curFeed
     *            current feed.
     * @return fragment with the feeds list.
     */
    public static FeedsFragment newFragment(final long curCategory, final long curFeed) {
        FeedsSyncThread.tryToPause();
        final FeedsFragment fragment = new FeedsFragment();
        final Bundle args = new Bundle();
        // The category and feed ids travel as fragment arguments under the same keys that
        // FeedsActivity uses for its intent extras.
        args.putLong("curCategory", curCategory);
        args.putLong("curFeed", curFeed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
        FeedsSyncThread.tryToPause();

        feedsCurAdapter = new FeedsAdapter(this);
        setListAdapter(feedsCurAdapter);
        // The title task runs in single-pane layouts and for the left pane of a dual-pane layout,
        // but not for a right-pane instance.
        if ((mDualPane && mIsLeftPane) || !mDualPane) {
            new TaskUpdateTitle(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        adView = AdHelper.INSTANCE.enableAds(getActivity(), adLayout);
    }

    @Override
    public void onPause() {
        super.onPause();

        AdHelper.INSTANCE.destoyAd(adLayout, adView);
    }

    @Override
    public void initOrRestartLoader(final boolean forceRestart) {
        // Without any account no query can be built, so the loader is torn down and the empty
        // message is shown instead. This also keeps FeedsHelper from running with an empty account
        // list.
        if ((JRAccountHelper.accountsList == null) || JRAccountHelper.accountsList.isEmpty()) {
            getLoaderManager().destroyLoader(FEEDS_LIST_LOADER);
            new ListHandler(this).sendEmptyMessage(ListHandler.MSG_EMPTY_FEEDS);
        } else if (forceRestart) {
            // restartLoader drops the old loader so the query runs again, for example after the
            // category changed; initLoader reuses an existing loader with its data.
            getLoaderManager().restartLoader(FEEDS_LIST_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(FEEDS_LIST_LOADER, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        FeedsSyncThread.tryToPause();
        return FeedsHelper.INSTANCE.getCursorLoader(context, mCurCategory);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        FeedsSyncThread.tryToPause();
        // The scroll position is saved before the cursor swap. When the list has no child view,
        // the previously saved index and offset are kept.
        final View view = getListView().getChildAt(0);
        mListPosIndex = (view == null) ? mListPosIndex : getListView().getFirstVisiblePosition();
        mListPosTop = (view == null) ? mListPosTop : view.getTop();

        feedsCurAdapter.swapCursor(cursor);
        // The first row is the totals row, so a cursor with one row or fewer means there are no
        // feeds to list.
        if (cursor.getCount() <= 1) {
            new ListHandler(this).sendEmptyMessage(ListHandler.MSG_EMPTY_FEEDS);
        } else if (mDualPane) {
            getActivity().findViewById(R.id.frame_details).setVisibility(View.VISIBLE);
        }
        // A requested scroll position is applied once and then reset; otherwise the saved index
        // and top offset are restored.
        if (mScrollToPosition >= 0) {
            getListView().setSelectionFromTop(mScrollToPosition, 0);
            mScrollToPosition = ListView.INVALID_POSITION;
        } else {
            getListView().setSelectionFromTop(mListPosIndex, mListPosTop);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        feedsCurAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        showDetailsFrame(position);
    }

    @Override
    public void showDetailsFrame(final int position) {
        mCurCheckPosition = position;
        // Without an adapter, the previous feed id is kept.
        mCurFeed = (getListAdapter() == null) ? mCurFeed : getListAdapter().getItemId(position);

        // Check what fragment is currently shown, replace if needed.
        if (mDualPane) {
            JReaderListFragment details_fragment = (JReaderListFragment) this.getFragmentManager().findFragmentById(
                    R.id.frame_details);

            // Make sure we're on the proper feed.
            if ((details_fragment != null)
                    && ((details_fragment.mCurCategory != mCurCategory) || details_fragment.mCurFeed != mCurFeed)) {
                // The details pane shows a different category or feed, so its ids are updated, its
                // expansion and scroll are reset, and its loader is forced to reload.
                details_fragment.mCurCategory = mCurCategory;
                details_fragment.mCurFeed = mCurFeed;
                details_fragment.mCurExpandedPosition = ListView.INVALID_POSITION;
                details_fragment.mScrollToPosition = 0;
                details_fragment.initOrRestartLoader(true);
            } else if (details_fragment == null) {
                // No details fragment exists yet, so an items fragment is created for the current
                // selection.
                final FragmentTransaction fragTransaction = this.getFragmentManager().beginTransaction();
                details_fragment = ItemsFragment.newFragment(mCurCategory, mCurFeed);
                fragTransaction.replace(R.id.frame_details, details_fragment);
                fragTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragTransaction.commit();
            } else if (!mIsLeftPane) {
                // The details pane already shows this selection but this fragment is not the left
                // pane, so the selection opens in FeedsActivity.
                FeedsActivity.newActivity(context, mCurCategory, mCurFeed);
            } else {
                // The left pane reselected what the details pane already shows, so nothing is
                // replaced and all views are told to refresh.
                JReaderProvider.notifyUpdateAll(context);
            }
        } else {
            ItemsActivity.newActivity(context, mCurCategory, mCurFeed);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        final MenuInflater menuInflater = getSherlockActivity().getMenuInflater();
        menuInflater.inflate(R.menu.feeds_list_context_menu, menu);
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // For rows with a negative id, these four entries are hidden and the rest of the menu,
        // such as mark read, stays visible.
        if (info.id < 0) {
            menu.findItem(R.id.feeds_list_context_menu_unsubscribe_feed).setVisible(false);
            menu.findItem(R.id.feeds_list_context_menu_change_feed_label).setVisible(false);
            menu.findItem(R.id.feeds_list_context_menu_rename_feed).setVisible(false);
            menu.findItem(R.id.feeds_list_context_menu_share).setVisible(false);
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.feeds_list_context_menu_mark_read:
            FeedsSyncThread.tryToPause();
            new TaskMarkFeedRead(context, info.id, mCurCategory);
            break;
        case R.id.feeds_list_context_menu_rename_feed:
            new TaskRenameFeed(context, info.id);
            break;
        case R.id.feeds_list_context_menu_change_feed_label:
            new TaskChangeFeedCategories(context, info.id);
            break;
        case R.id.feeds_list_context_menu_unsubscribe_feed:
            new TaskUnsubscribeFeed(context, info.id);
            break;
        case R.id.feeds_list_context_menu_share:
            // The title and URL come from the holder that FeedsAdapter filled when it bound this
            // row.
            final FeedViewHolder holder = (FeedViewHolder) info.targetView.getTag();
            new DialogShare(context, holder.feedtitle.getText().toString(), holder.htmlURL, ShareType.SHARE_FEED).show();
            break;
        default:
            break;
        }

        // The superclass handler runs for every item, including the ones handled above.
        return super.onContextItemSelected(item);
    }
}
