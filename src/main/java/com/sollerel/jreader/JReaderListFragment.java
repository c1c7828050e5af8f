/*
 * Base list fragment whose subclasses supply showDetailsFrame and initOrRestartLoader, while it
 * keeps the selected category, feed, checked row and scroll position across recreation. onCreate
 * reads those values from intent extras, then fragment arguments, then saved state, and
 * onActivityCreated decides whether the screen is dual-pane and whether this is the left pane.
 * onResume and onPause attach and detach the scroll fan-out and preference listener. Touching or
 * scrolling the list pauses feed sync, and an accounts change sets a flag that makes the next
 * onResume force a loader restart. ListHandler reacts to empty-list messages by reselecting a row
 * in dual pane or finishing the activity.
 */
package com.sollerel.jreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.ads.AdView;
import com.sollerel.jreader.activity.categories.CategoriesFragment;
import com.sollerel.jreader.activity.feeds.FeedsActivity;
import com.sollerel.jreader.activity.feeds.FeedsFragment;
import com.sollerel.jreader.activity.items.ItemsActivity;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.AccountsListener;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for fragments that handles lists
 */
public abstract class JReaderListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag, also used by ListHandler when it swallows exceptions.
     */
    public final static String TAG = "JReaderListFragment";

    protected boolean hideEmpty = true;
    /**
     * Row the subclass should scroll to; the preference listener sets it to 0 when the hide-read
     * setting changes.
     */
    public int mScrollToPosition = ListView.INVALID_POSITION;
    /**
     * Captured in onPause as the first visible row and its child's pixel top, then saved and
     * restored through the bundle so the list reopens at the same offset.
     */
    public int mListPosIndex = 0;
    public int mListPosTop = 0;
    protected Context context;
    protected AdView adView;
    protected LinearLayout adLayout;
    public SQLiteDatabase feedsDB;

    /**
     * Both pane flags are computed in onActivityCreated, so they are false until then.
     */
    public boolean mDualPane;
    public boolean mIsLeftPane;
    /**
     * Selected row in the left pane; ListHandler clamps it to the adapter size when a list becomes
     * empty.
     */
    public transient int mCurCheckPosition = 0;
    /**
     * Defaults are the provider's virtual "all" ids, used when no extra, argument or saved state
     * gives a value.
     */
    public long mCurCategory = JReaderProvider._ID_ALL_LABELS;
    public long mCurFeed = JReaderProvider._ID_ALL_FEEDS;
    public int mCurExpandedPosition = ListView.INVALID_POSITION;
    public boolean mFullPreviewEnabled = false;
    /**
     * Set by accountsListener and consumed by onResume, which passes it as forceRestart and then
     * clears it.
     */
    private transient boolean accountsChanged = false;


    /**
     * Copy-on-write list, so adding or removing listeners while mListener is dispatching does not
     * disturb the iteration in progress; nulls are never added because addOnListScrollListener
     * rejects them.
     */
    private transient List<OnScrollListener> onScrollListenerList = new CopyOnWriteArrayList<OnScrollListener>();

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the public category and feed keys
     * are also read from intent extras and fragment arguments.
     */
    protected static final String ARG_CHECK_POS = "curCheckPosition";
    protected static final String ARG_LIST_POS_IDX = "listPositionIndex";
    protected static final String ARG_LIST_POS_TOP = "listPositionTop";
    protected static final String ARG_EXPAND_POS = "curExpandedPosition";
    protected static final String ARG_FULL_PREVIEW_ENABLED = "fullPreviewEnabled";
    public static final String ARG_CATEGORY = "curCategory";
    public static final String ARG_FEED = "curFeed";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The context is the hosting activity, and the same database handle is passed to
        // subclasses through feedsDB.
        context = getActivity();
        feedsDB = FeedsSyncOpenHelper.getFeedsDB(context);

        Intent intent = getActivity().getIntent();
        Bundle arguments = getArguments();
        // Later sources override earlier ones: an intent extra of 5 and an argument of 7 give 7,
        // and saved state below overrides both.
        mCurCategory = intent.hasExtra(ARG_CATEGORY) ? intent.getLongExtra(ARG_CATEGORY, 0) : mCurCategory;
        mCurCategory = (arguments != null && arguments.containsKey(ARG_CATEGORY)) ? arguments.getLong(ARG_CATEGORY) : mCurCategory;
        mCurFeed = intent.hasExtra(ARG_FEED) ? intent.getLongExtra(ARG_FEED, 0) : mCurFeed;
        mCurFeed = (arguments != null && arguments.containsKey(ARG_FEED)) ? arguments.getLong(ARG_FEED) : mCurFeed;

        if (savedState != null) {
            // Restore last state for checked position.
            mCurCategory = savedState.getLong(ARG_CATEGORY, 0);
            mCurFeed = savedState.getLong(ARG_FEED, 0);
            mCurCheckPosition = savedState.getInt(ARG_CHECK_POS, 0);
            mListPosIndex = savedState.getInt(ARG_LIST_POS_IDX, 0);
            mListPosTop = savedState.getInt(ARG_LIST_POS_TOP, 0);
            mCurExpandedPosition = savedState.getInt(ARG_EXPAND_POS, ListView.INVALID_POSITION);
            mFullPreviewEnabled = savedState.getBoolean(ARG_FULL_PREVIEW_ENABLED, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        registerForContextMenu(getListView());

        setHasOptionsMenu(true);

        // Dual pane means the details frame exists in the layout and is visible; this fragment is
        // the left pane unless it is the one hosted in that frame.
        View detailsFrame = getActivity().findViewById(R.id.frame_details);
        mDualPane = (detailsFrame != null) && (detailsFrame.getVisibility() == View.VISIBLE);
        mIsLeftPane = mDualPane && this != getFragmentManager().findFragmentById(R.id.frame_details);

        if (mDualPane && mIsLeftPane) {
            // In dual-pane mode, the list view highlights the selected item.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Shows the details for the restored check position so the right pane matches the
            // highlighted row after recreation.
            showDetailsFrame(mCurCheckPosition);
        }

        // findViewById returns null when the layout has no ad container, so adLayout may be null.
        adLayout = (LinearLayout) getActivity().findViewById(R.id.adView_layout);
    }

    /**
     * Show details screen
     */
    public abstract void showDetailsFrame(int position);

    /**
     * Init or restarts loaders
     */
    public abstract void initOrRestartLoader(boolean forceRestart);

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Logs one analytics event per click, labelled with the concrete subclass name.
        AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_LIST_ITEM", this.getClass().getSimpleName(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes exactly the keys that onCreate reads back from savedState.
        outState.putLong(ARG_CATEGORY, mCurCategory);
        outState.putLong(ARG_FEED, mCurFeed);
        outState.putInt(ARG_CHECK_POS, mCurCheckPosition);
        outState.putInt(ARG_LIST_POS_IDX, mListPosIndex);
        outState.putInt(ARG_LIST_POS_TOP, mListPosTop);
        outState.putInt(ARG_EXPAND_POS, mCurExpandedPosition);
        outState.putBoolean(ARG_FULL_PREVIEW_ENABLED, mFullPreviewEnabled);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first visible row and its top pixel offset; when the list has no children,
        // getChildAt(0) is null and the offset becomes 0.
        mListPosIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        mListPosTop = (v == null) ? 0 : v.getTop();

        // Detaching both listeners here, and re-adding them in onResume, stops scroll and
        // preference callbacks from reaching a paused fragment.
        getListView().setOnScrollListener(null);
        PrefsHelper.removePrefsChangeListener(shPrefsListrener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattaches the fan-out listener that forwards scroll events to listeners registered
        // through addOnListScrollListener.
        getListView().setOnScrollListener(mListener);

        JRAccountHelper.INSTANCE.addOnAccountsChangeListener(accountsListener);

        // Any touch pauses background sync; returning false leaves the event unconsumed so normal
        // list handling still runs.
        getListView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FeedsSyncThread.tryToPause();

                return false;
            }
        });

        PrefsHelper.addPrefsChangeListener(shPrefsListrener);

        // Refreshes the options menu, then restarts loaders only if accounts changed since the
        // last resume, and finally clears the flag.
        getSherlockActivity().invalidateOptionsMenu();
        initOrRestartLoader(accountsChanged);
        accountsChanged = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // kept while paused: accounts change in the account manager, above this screen
        JRAccountHelper.INSTANCE.removeOnAccountsChangeListener(accountsListener);
    }

    /**
     * Only records the change; the reload happens on the next onResume through
     * initOrRestartLoader(true).
     */
    private transient AccountsListener accountsListener = new AccountsListener() {
        @Override
        public void onChange(boolean accountsExist, ArrayList<JRAccount> accountsList) {
            accountsChanged = true;
        }
    };

    /**
     * Registers adapter for ListView scroll callback
     */
    public void addOnListScrollListener(OnScrollListener listener) {
        // Null listeners are ignored, which keeps nulls out of the dispatch list.
        if (listener != null) {
            onScrollListenerList.add(listener);
        }
    }

    /**
     * Unregisters adapter for ListView scroll callback
     */
    public void removeOnListScrollListener(OnScrollListener listener) {
        if (listener != null) {
            onScrollListenerList.remove(listener);
        }
    }

    /**
     * Preferences change listener
     */
    private transient OnSharedPreferenceChangeListener shPrefsListrener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the hide-read setting matters: the list is sent back to the top and the loader
            // is forced to restart so the filtered rows reload.
            if (key.equals(getActivity().getString(R.string.prefs_view_hide_read))) {
                mScrollToPosition = 0;
                initOrRestartLoader(true);
            }
        }
    };

    /**
     * Static class for handling empty lists
     */
    public static class ListHandler extends Handler {

        /**
         * Message codes for an emptied feeds list and an emptied items list; handleMessage ignores
         * any other code.
         */
        public static final int MSG_EMPTY_FEEDS = 701;
        public static final int MSG_EMPTY_ITEMS = 702;

        /**
         * Weak reference, so queued messages do not keep the fragment alive; handleMessage does
         * nothing once it has been collected.
         */
        private final WeakReference<JReaderListFragment> fragmentRef;

        public ListHandler(JReaderListFragment emptyFragment) {
            super();

            fragmentRef = new WeakReference<JReaderListFragment>(emptyFragment);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (fragmentRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_EMPTY_FEEDS:
                    handleEmtyFeedsList();
                    break;

                case MSG_EMPTY_ITEMS:
                    handleEmtyItemsList();
                    break;
            }
        }

        /**
         * In dual pane this looks up the fragment in fragment_list. A feeds list finishes its
         * activity, and a categories list hides the details frame when it has no adapter or no
         * rows, or else reselects a row. In single pane it finishes only a FeedsActivity.
         */
        private void handleEmtyFeedsList() {
            if (fragmentRef.get().mDualPane) {
                JReaderListFragment listFragment = null;

                try {
                    listFragment = (JReaderListFragment) fragmentRef.get().getFragmentManager().findFragmentById(R.id.fragment_list);
                    int newCheckPosition;

                    if (listFragment instanceof FeedsFragment) {
                        listFragment.getActivity().finish();
                    } else if (listFragment instanceof CategoriesFragment) {
                        if (listFragment.getListAdapter() == null) {
                            listFragment.getActivity().findViewById(R.id.frame_details).setVisibility(View.GONE);
                        } else {
                            int size = listFragment.getListAdapter().getCount();

                            if (size == 0) {
                                listFragment.getActivity().findViewById(R.id.frame_details).setVisibility(View.GONE);
                            } else {
                                // Clamps the old selection to the last row: a check position of 5
                                // with 3 rows becomes 2, while 1 stays 1.
                                newCheckPosition = (listFragment.mCurCheckPosition >= size) ? (size - 1) : listFragment.mCurCheckPosition;

                                // Starred and watched entries fall back to the first position
                                if (listFragment.getListAdapter().getItemId(newCheckPosition) == JReaderProvider._ID_STARRED
                                        || listFragment.getListAdapter().getItemId(newCheckPosition) == JReaderProvider._ID_WATCHED) {
                                    newCheckPosition = 0;
                                }

                                // The selected category becomes the adapter id at the new
                                // position, so a starred or watched row reselects whatever id is
                                // at row 0.
                                listFragment.mCurCategory = listFragment.getListAdapter().getItemId(newCheckPosition);

                                listFragment.showDetailsFrame(newCheckPosition);

                                // Notifies every provider URI so all loaders reload with the new
                                // selection.
                                JReaderProvider.notifyUpdateAll(listFragment.getActivity());
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Any exception from the lookup, cast or adapter calls is logged and
                    // swallowed, leaving the screen as it was.
                    Log.w(TAG, "Exception while handling empty list", exception);
                }
            } else {
                if (fragmentRef.get().getActivity() instanceof FeedsActivity) {
                    fragmentRef.get().getActivity().finish();
                }
            }
        }

        /**
         * Items counterpart: clamps the checked row the same way, sets the category when the row
         * is starred or watched (moving to row 0), otherwise sets the feed to that row's id, then
         * shows details and notifies all URIs.
         */
        private void handleEmtyItemsList() {
            if (fragmentRef.get().mDualPane) {
                try {
                    JReaderListFragment listFragment = (JReaderListFragment) fragmentRef.get().getFragmentManager().findFragmentById(R.id.fragment_list);

                    int size = listFragment.getListAdapter().getCount();
                    int newCheckPosition;

                    newCheckPosition = (listFragment.mCurCheckPosition >= size) ? (size - 1) : listFragment.mCurCheckPosition;

                    // Starred and watched entries fall back to the first position
                    if (listFragment.getListAdapter().getItemId(newCheckPosition) == JReaderProvider._ID_STARRED
                            || listFragment.getListAdapter().getItemId(newCheckPosition) == JReaderProvider._ID_WATCHED) {
                        newCheckPosition = 0;
                        listFragment.mCurCategory = listFragment.getListAdapter().getItemId(newCheckPosition);
                    } else {
                        listFragment.mCurFeed = listFragment.getListAdapter().getItemId(newCheckPosition);
                    }

                    listFragment.showDetailsFrame(newCheckPosition);

                    JReaderProvider.notifyUpdateAll(listFragment.getActivity());
                } catch (Exception exception) {
                    Log.w(TAG, "Exception while handling empty list", exception);
                }
            } else {
                if (fragmentRef.get().getActivity() instanceof ItemsActivity) {
                    fragmentRef.get().getActivity().finish();
                }
            }
        }
    }

    /**
     * Adapter for list scroll callback
     */
    private transient OnScrollListener mListener = new OnScrollListener() {
        // Forwards each scroll-state change to every registered listener in registration order.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (final Iterator<OnScrollListener> it = onScrollListenerList.iterator(); it.hasNext(); ) {
                OnScrollListener listener = it.next();
                if (listener == null) {
                    it.remove();
                    continue;
                }

                listener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Every scroll callback pauses background sync before the event is forwarded.
            FeedsSyncThread.tryToPause();

            for (final Iterator<OnScrollListener> it = onScrollListenerList.iterator(); it.hasNext(); ) {
                OnScrollListener listener = it.next();
                if (listener == null) {
                    it.remove();
                    continue;
                }

                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

}
