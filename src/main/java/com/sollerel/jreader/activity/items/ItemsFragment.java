/*
 * Shows the items of a feed, a category, or the starred or watched view as a list backed by a
 * Cursor loader, and lets the user mark items read. newFragment stores the category and feed ids
 * as arguments, and onActivityCreated builds the adapter. initOrRestartLoader starts loader 3,
 * whose query comes from ItemsHelper; onLoadFinished swaps the result into the adapter and keeps
 * the scroll position. Menu handling goes through ItemsHelper, which fills menuItemMarkAll and
 * menuItemMarkPrev and calls back into the two mark-read methods. Many steps first call
 * FeedsSyncThread.tryToPause.
 */
package com.sollerel.jreader.activity.items;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.JReaderListFragment;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AdHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountHelper;

public class ItemsFragment extends JReaderListFragment {

	protected ItemExpMenuViewHolder expMenu;
	
	/**
	 * Created in onActivityCreated. Every loader callback, list click and context-menu event goes
	 * through it.
	 */
	private transient ItemsAdapter curAdapter;	
	
	private static final int ITEMS_LIST_LOADER = 3;
	
	/**
	 * Set by ItemsHelper.onPrepareOptionsMenu and handed to every MarkItemsReadTask. Until the
	 * options menu has been prepared, both fields are null.
	 */
	MenuItem menuItemMarkAll;
	MenuItem menuItemMarkPrev;
	
	/**
	 * Create a new instance of {@link ItemsFragment},
	 * initialized to show the content of given feed.
	 */
	public static ItemsFragment newFragment(long curCategory, long curFeed) {
	    
		// Asks background sync to pause before the new list is built. The same call is repeated
		// before each query and each mark-read.
		FeedsSyncThread.tryToPause();
		
	    ItemsFragment f = new ItemsFragment();
	    Bundle args = new Bundle();
	    args.putLong("curCategory", curCategory);
	    args.putLong("curFeed", curFeed);
	    f.setArguments(args);

	    return f;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	super.onActivityCreated(savedInstanceState);

    	FeedsSyncThread.tryToPause();
    	
    	expMenu = new ItemExpMenuViewHolder(this);

    	curAdapter = new ItemsAdapter(this);

    	setListAdapter(curAdapter);

    	// Same as !mDualPane || mIsLeftPane, so only a single pane or the left pane updates the
    	// title.
    	if (mDualPane && mIsLeftPane || !mDualPane)
    		new TaskUpdateTitle(this);
    	
	    
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.items_fragment_list, container, false);
		
		return view;
		
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Ads appear only in the single-pane layout, but onPause destroys them in either mode.
		if (!mDualPane)
			adView = AdHelper.INSTANCE.enableAds(this.getActivity(), adLayout);
		
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		AdHelper.INSTANCE.destoyAd(adLayout, adView);
		
	}
	
	@Override
	public void initOrRestartLoader(boolean restart) {
		
		// With no accounts there is nothing to query, so the loader is dropped and the handler is
		// told to show the empty state.
		if (JRAccountHelper.accountsList == null || JRAccountHelper.accountsList.isEmpty()) {
			
			getLoaderManager().destroyLoader(ITEMS_LIST_LOADER);
			
			new ListHandler(this).sendEmptyMessage(ListHandler.MSG_EMPTY_ITEMS);
			
		} else {
		
			// restart discards the current loader and queries again, as after a sort change. init
			// reuses an existing loader and its last cursor.
			if (restart)
				getLoaderManager().restartLoader(ITEMS_LIST_LOADER, null, this);
			else
				getLoaderManager().initLoader(ITEMS_LIST_LOADER, null, this);
		
		}
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		FeedsSyncThread.tryToPause();
		
		return ItemsHelper.INSTANCE.getCursorLoader(context, mCurCategory, mCurFeed);
		
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		FeedsSyncThread.tryToPause();
		
		// The scroll offset is remembered only when the list has rows; with no child view the
		// previous values are kept.
		View v = getListView().getChildAt(0);

		mListPosIndex = (v == null) ? mListPosIndex : getListView().getFirstVisiblePosition();
		mListPosTop = (v == null) ? mListPosTop : v.getTop();
		
		curAdapter.swapCursor(cursor);

		// Keeps the expanded row inside the new data. With 5 rows and mCurExpandedPosition 7 it
		// becomes 4; with 0 rows it becomes -1.
		if (mCurExpandedPosition > cursor.getCount() - 1)
			mCurExpandedPosition = cursor.getCount() - 1;
		
		if (cursor.getCount() == 0) {
			
			new ListHandler(this).sendEmptyMessage(ListHandler.MSG_EMPTY_ITEMS);
			
		}
		
		// A pending scroll request wins over the saved position, and resetting it to
		// INVALID_POSITION uses it up.
		if (mScrollToPosition >= 0) {
			
			getListView().setSelectionFromTop(mScrollToPosition, 0);
			mScrollToPosition = ListView.INVALID_POSITION;
			
		} else {
			
			getListView().setSelectionFromTop(mListPosIndex, mListPosTop);
			
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		curAdapter.swapCursor(null);
				
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		curAdapter.onListItemClick(l, v, position, id);
		
		super.onListItemClick(l, v, position, id);
		
	}
	
	/**
	 * Marks every row, passing 0 and itemsCount - 1 as the first and last positions. Nothing
	 * happens on an empty list.
	 */
	protected void onMarkAllReadClick() {
		
		int itemsCount = getListView().getCount();
		
		if (getListView().getCount() > 0) {
			
			expMenu.hideExpandedMenu();
			
			FeedsSyncThread.tryToPause();
			
			new MarkItemsReadTask(this, new MenuItem[] {menuItemMarkPrev, menuItemMarkAll}, 0, itemsCount - 1, true, 0).execute();
			
		}
	}
	
    /**
     * Marks rows from the top through the last one the user has fully seen. A last row cut off at
     * the bottom counts as unseen, so marking stops one row earlier. Example: rows 10 to 15 are
     * visible and row 15 is cut off, so markToPos is 14, the list scrolls row 15 to the top, and
     * rows 0 to 14 are marked.
     */
    protected void onMarkPreviousReadClick() {

		try {
    		
			expMenu.hideExpandedMenu();
	    	
	    	boolean curLastPosIsVisible; 
	    	int markToPos;
	    	
	    	// Position of the last item in the list.
	    	int itemsVisibilityCount = getListView().getCount() - 1;

	    	int virtualListFirstPos = getListView().getFirstVisiblePosition();
	    	int virtualListLastPos = getListView().getLastVisiblePosition();
	    	
	    	// getChildAt takes an index relative to the first visible row, hence the subtraction.
	    	// On an empty list it returns null, and the NullPointerException caught below ends the
	    	// method.
	    	View lastVisibleView = getListView().getChildAt(virtualListLastPos - virtualListFirstPos);

	    	int viewHeightAndTop = lastVisibleView.getMeasuredHeight() + lastVisibleView.getTop();
	    	int listHeight = getListView().getMeasuredHeight();

	    	mCurExpandedPosition = ListView.INVALID_POSITION;

	    	// True when the bottom of the last visible row fits inside the list's height, meaning
	    	// the row is fully shown.
	    	if (viewHeightAndTop <= listHeight) {

	    		curLastPosIsVisible = true;

	    	} else {

	    		curLastPosIsVisible = false;
	    		
	    	}
	    	
	    	FeedsSyncThread.tryToPause();
	    	
	    	// With a single item, or when the final item is fully shown, no scroll is needed and
	    	// marking runs at once.
	    	if (itemsVisibilityCount == 0 || (curLastPosIsVisible && (virtualListLastPos == itemsVisibilityCount))) {

	    		new MarkItemsReadTask(this,
	    				new MenuItem[] {menuItemMarkPrev, menuItemMarkAll},
	    				0, virtualListLastPos, true, 0).execute();
	    		
	    	} else {

	    		// A fully shown last row marks through itself, as does a cut-off row that is the
	    		// only visible one. Otherwise marking stops at the row before it, never below 0.
	    		markToPos = curLastPosIsVisible ?
	    					virtualListLastPos :
	    						curLastPosIsVisible || (!curLastPosIsVisible && virtualListLastPos == virtualListFirstPos) ?
	    								virtualListLastPos :
	    									virtualListLastPos - 1 < 0 ?
	    											0
	    												: virtualListLastPos - 1;

	    		// Mark the items as read once the scroll to the last marked item has settled.
	    		addOnListScrollListener(new AbsListView.OnScrollListener() {

	    			@Override
	    			public void onScrollStateChanged(AbsListView v, int scrollState) {

	    				if (scrollState == SCROLL_STATE_IDLE) {

	    					new MarkItemsReadTask(
	    							ItemsFragment.this,
	    							new MenuItem[] {menuItemMarkPrev, menuItemMarkAll},
	    							0, markToPos, true, 0).execute();

	    					removeOnListScrollListener(this);

	    				} 

	    			}

	    			@Override
	    			public void onScroll(AbsListView view, int firstVisibleItem,
	    					int visibleItemCount, int totalItemCount) {

	    			}

	    		});

	    		// Brings markToPos + 1 to the top so the marked rows scroll out of view.
	    		Util.smoothScrollToPositionFromTopCompat(getListView(), markToPos + 1, 0);
	    		
	    	}
	    	
    	} catch (NullPointerException npe) {
    		npe.printStackTrace();
    	}
    	    			
    }
    
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		ItemsHelper.INSTANCE.onPrepareOptionsMenu(this, menu);
		
		super.onPrepareOptionsMenu(menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (ItemsHelper.INSTANCE.onOptionsItemSelected(this, item))
			return true;
		else 
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void showDetailsFrame(int position) {
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		curAdapter.onCreateContextMenu(menu, v, menuInfo);
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		// Returns the adapter's answer directly; the superclass handler is never consulted.
		return curAdapter.onContextItemSelected(item);
		
	}
	
}
