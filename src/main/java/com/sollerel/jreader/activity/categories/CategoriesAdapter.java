package com.sollerel.jreader.activity.categories;

import android.content.Context;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;

class CategoriesAdapter extends SimpleCursorAdapter {
  private final transient Context          context;
  private final transient CategoriesFragment fragment;



  CategoriesAdapter(final CategoriesFragment categoriesFragment) {
    super(categoriesFragment.getActivity(), R.layout.categories_fragment_item, null, new String[0],
        new int[0], 0);

    fragment = categoriesFragment;
    context = categoriesFragment.getActivity();
  }



  @Override
  public View getView(final int position, final View oldView, final ViewGroup parent) {
    FeedsSyncThread.tryToPause();

    if (getCursor().isClosed()) {
      return oldView;
    }

    // initialize view holder
    final View convertView = CategoryViewHolder.initConvertView(context, oldView, parent);

    if (this.getCursor().moveToPosition(position)) {
      // initialize indices (if they are uninitialized yet)
      CategoryViewHolder.initIndices(this.getCursor());

      // get reference to the view holder
      final CategoryViewHolder holder = (CategoryViewHolder)convertView.getTag();

      // get cursor values
      final long _id = this.getCursor().getLong(0);
      final int count = this.getCursor().getInt(CategoryViewHolder.idxCount);
      final int unreadcount = count - this.getCursor().getInt(CategoryViewHolder.idxReadcount);

      if (PrefsHelper.VIEW_HIDE_READ && _id != JReaderProvider._ID_STARRED) {
        // if hiding read and not displaying starred, then don't display read count
        holder.displayedCount = unreadcount;
      } else {
        holder.displayedCount = count;
      }
      // setup label count
      holder.unreadCount.setText(String.valueOf(holder.displayedCount));

      // setup icon
      holder.iconImage.setImageResource(ResourceLoader.icIdLabel);

      // setup text
      holder.categoryLabel.setText(getCursor().getString(CategoryViewHolder.idxLabel));

      // default settings for layout
      holder.iconImage.setVisibility(View.VISIBLE);
      holder.unreadCount.setTextColor(ResourceLoader.colTextTretiary);

      // setup icons according to label
      if (_id == JReaderProvider._ID_ALL_LABELS) {
        // hide icon for "All labels"
        holder.iconImage.setVisibility(View.INVISIBLE);

      } else if (_id == JReaderProvider._ID_STARRED) {
        // set icon for "Starred"
        holder.iconImage.setImageResource(ResourceLoader.icIdStarred);

      } else if (_id == JReaderProvider._ID_WATCHED) {
        // set icon for "Watched"
        holder.iconImage.setImageResource(ResourceLoader.icIdWatched);

        // set color for unread items
        if (unreadcount > 0) {
          holder.unreadCount.setTextColor(ResourceLoader.colTextEmphasize);
        }
      }

      // check selected state
      if (fragment.mIsLeftPane && _id == fragment.mCurCategory) {
        convertView.setBackgroundResource(ResourceLoader.drListItemSelected);
        fragment.mCurCheckPosition = position;
      } else {
        convertView.setBackgroundResource(android.R.color.transparent);
      }
    }

    return convertView;
  }
}
