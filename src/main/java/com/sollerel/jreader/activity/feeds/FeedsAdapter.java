/*
 * Binds the feed list cursor to row views by hand. The from and to arrays passed to the superclass
 * are empty, so getView fills every field itself. Each row gets its title, its unread or total
 * count, and either a URL with an icon or, for the totals row, the number of feeds. In the left
 * pane, the row that matches the fragment's current feed is highlighted and its position is
 * written back to the fragment.
 */
package com.sollerel.jreader.activity.feeds;

import android.content.Context;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;

/**
 * ListAdapter for feed details in the feeds list.
 */
class FeedsAdapter extends SimpleCursorAdapter {
    private final transient FeedsFragment fragment;
    private final transient Context context;

    FeedsAdapter(final FeedsFragment feedsFragment) {
        super(feedsFragment.getActivity(), R.layout.feeds_fragment_item, null, new String[] {}, new int[] {}, 0);
        fragment = feedsFragment;
        context = fragment.getActivity();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Asks the sync thread to pause while rows are being bound.
        FeedsSyncThread.tryToPause();
        // With a closed cursor, the incoming view is returned unbound.
        if (!getCursor().isClosed()) {
            convertView = FeedViewHolder.initConvertView(context, convertView, parent);
            if (getCursor().moveToPosition(position)) {
                FeedViewHolder.initIndices(getCursor());
                final FeedViewHolder holder = (FeedViewHolder) convertView.getTag();
                // Column 0 is the _id column, the first column of FeedsHelper's query.
                final long _id = getCursor().getLong(0);
                holder.htmlURL = getCursor().getString(FeedViewHolder.ixdHtmlURL);
                holder.feedtitle.setText(getCursor().getString(FeedViewHolder.idxTitle));
                if (_id == JReaderProvider._ID_ALL_FEEDS) {
                    holder.iconImage.setVisibility(View.INVISIBLE);
                    // The totals row is itself one of the cursor's rows, so the number of feeds is
                    // the row count minus one; a cursor with 5 rows shows 4 feeds.
                    final int count = getCursor().getCount() - 1;
                    holder.urlText.setText(context.getResources().getQuantityString(R.plurals.list_fragment_feed_count,
                            count, count));
                } else {
                    holder.urlText.setText(getCursor().getString(FeedViewHolder.ixdHtmlURL));
                    holder.iconImage.setVisibility(View.VISIBLE);
                }
                // When read items are hidden, the row shows its unread count; otherwise it shows
                // its total count.
                if (PrefsHelper.VIEW_HIDE_READ) {
                    holder.unreadCount.setText(getCursor().getString(FeedViewHolder.ixdUnreadCount));
                } else {
                    holder.unreadCount.setText(getCursor().getString(FeedViewHolder.idxCount));
                }

                if (fragment.mIsLeftPane && _id == fragment.mCurFeed) {
                    convertView.setBackgroundResource(ResourceLoader.drListItemSelected);
                    // Records where the current feed sits, so the fragment knows which position is
                    // checked.
                    fragment.mCurCheckPosition = position;
                } else {
                    convertView.setBackgroundResource(android.R.color.transparent);
                }
            }
        }
        return convertView;
    }
}
