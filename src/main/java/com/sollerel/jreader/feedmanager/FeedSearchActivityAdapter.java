/*
 * Turns the shared result list into rows and drives paging from the rows it renders. getView
 * reuses rows through a view holder and fills each with a result's title, description, URL,
 * subscriber count and posts per week. A footer appears only on the last row. When that row is
 * drawn and the latest page reports a next page, getView calls back into
 * FeedSearchActivity.doSearch unless a request is already running.
 */
package com.sollerel.jreader.feedmanager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.feedmanager.SearchResult.Result;

import java.util.List;

/**
 * Adapter over searchResult.results, the list the activity appends pages to before calling
 * notifyDataSetChanged.
 */
class FeedSearchActivityAdapter extends ArrayAdapter<Result> {

  /**
   * Kept in the row's tag so a recycled row skips the findViewById lookups.
   */
  static class FeedSearchActivityViewHolder {

    transient TextView descTextView;
    transient ProgressBar footerProgress;
    transient TextView footerText;
    transient TextView postsTextView;
    transient TextView subscribersTextView;
    transient TextView titleTextView;
    transient TextView urlTextView;
  }

  /**
   * Typed as FeedSearchActivity so getView can read its searching flag and searchResult and call
   * doSearch.
   */
  private final transient FeedSearchActivity activity;

  public FeedSearchActivityAdapter(final FeedSearchActivity activity, final int textViewResourceId,
      final List<Result> objects) {
    // getView inflates its own layout, so the resource id passed here plays no part in it.
    super(activity, textViewResourceId, objects);
    this.activity = activity;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {

    // Only a new row is inflated and given a holder; a recycled row already carries one in its
    // tag.
    if (convertView == null) {
      final LayoutInflater inflater = LayoutInflater.from(activity);
      convertView =
          inflater.inflate(R.layout.activity_feed_search_list_item, parent, false);

      final FeedSearchActivityViewHolder viewHolder = new FeedSearchActivityViewHolder();

      viewHolder.footerText =
          (TextView) convertView.findViewById(R.id.activity_feed_search_list_item_footer_textView);
      viewHolder.footerProgress =
          (ProgressBar) convertView
              .findViewById(R.id.activity_feed_search_list_item_footer_progressBar);
      viewHolder.titleTextView =
          (TextView) convertView.findViewById(R.id.activity_feed_search_list_item_textView_title);
      viewHolder.descTextView =
          (TextView) convertView
              .findViewById(R.id.activity_feed_search_list_item_textView_description);
      viewHolder.urlTextView =
          (TextView) convertView.findViewById(R.id.activity_feed_search_list_item_textView_url);
      viewHolder.subscribersTextView =
          (TextView) convertView
              .findViewById(R.id.activity_feed_search_list_item_textView_subscribers_count);
      viewHolder.postsTextView =
          (TextView) convertView
              .findViewById(R.id.activity_feed_search_list_item_textView_post_count);

      convertView.setTag(viewHolder);
    }

    final FeedSearchActivityViewHolder holder = (FeedSearchActivityViewHolder) convertView.getTag();

    holder.titleTextView.setText(getItem(position).title);
    holder.descTextView.setText(getItem(position).description);
    holder.urlTextView.setText(getItem(position).getURL());
    holder.subscribersTextView.setText(String.valueOf(getItem(position).subscribers));
    // postsPerWeek is a double, so it prints with a decimal part, e.g. 3.0.
    holder.postsTextView.setText(String.valueOf(getItem(position).postsPerWeek));

    // The last row shows the footer and loads the next page when there is one
    if (activity.getListView().getCount() - 1 == position) {

      // Example: with 20 results only position 19 reaches here; if hasnextpage is set it shows the
      // loading footer and requests the page starting at nextpagestart, otherwise it shows the
      // end-of-results text.
      if (activity.searchResult.pagestatus.hasnextpage) {

        holder.footerText.setVisibility(View.VISIBLE);
        holder.footerText.setText(R.string.activity_feed_search_text_loading_more);
        holder.footerProgress.setVisibility(View.VISIBLE);
        // The list can draw this row more than once while a page is loading; only a draw with no
        // page loading starts the request.
        if (!activity.searching) {
          activity.doSearch(activity.searchResult.pagestatus.query,
                  activity.searchResult.pagestatus.nextpagestart);
        }
      } else {

        holder.footerText.setVisibility(View.VISIBLE);
        holder.footerText.setText(R.string.activity_feed_search_text_no_more_results);
        holder.footerProgress.setVisibility(View.GONE);
      }
    } else {
      // Rows that are not last hide both footer views, which matters for a recycled row that was
      // last before.
      holder.footerText.setVisibility(View.GONE);
      holder.footerProgress.setVisibility(View.GONE);
    }

    return convertView;
  }
}
