package com.sollerel.jreader.activity.items;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollerel.jreader.R;

/**
 * An implementation of at item view holder.
 * 
 */
public class ItemViewHolder {

	/**
	 * The position of the item in the ListView
	 */
	protected transient int position;

	/**
	 * The _id of the item in the DB
	 */
	protected transient long _id;

	/**
	 * The external id for the item
	 */
	protected transient String itemID;

	/**
	 * The link to the alternate version of the item
	 */
	protected transient String altHref;

	/**
	 * Whether the item is marked as already read
	 */
	protected transient boolean readState;

	/**
	 * The layout holding the expanded content
	 */
	protected transient LinearLayout expandedLayout;

	/**
	 * The title text view
	 */
	protected transient TextView title;

	/**
	 * The starred (user favorite) switch
	 */
	protected transient CheckBox starred;

	/**
	 * The description textview
	 */
	protected transient TextView description;

	/**
	 * The meta information: publish date and feed name
	 */
	protected transient TextView metaPublishDate;
	/**
	 * The feed name shown next to the publish date.
	 */
	protected transient TextView metaFeedTitle;

	/*
	 * Indices to access cursor items fast
	 */
	protected static int idxId;
	protected static int idxCrawlTimeMsec;
	protected static int idxTitle;
	protected static int idxStStarred;
	protected static int idxStRead;
	protected static int idxWatched;
	protected static int idxAltHref;
	protected static int idxItemID;
	protected static int idxFeedTitle;
	protected static int idxAuthor;
	protected static int idxPublished;
	protected static int idxContent;
	protected static int idxMedPath;
	protected static int idxParsed;

	/**
	 * Constructs a new ViewHolder for the View that will hold items of the
	 * feed/category
	 * 
	 * @param conView
	 *            view that we'll populate
	 */
	protected ItemViewHolder(View conView) {

		this.expandedLayout = (LinearLayout) conView
				.findViewById(R.id.items_list_item_expanded_layout);
		this.title = (TextView) conView
				.findViewById(R.id.items_list_item_title);
		this.starred = (CheckBox) conView
				.findViewById(R.id.items_list_item_starred);
		this.description = (TextView) conView
				.findViewById(R.id.items_list_item_description);
		this.metaPublishDate = (TextView) conView
				.findViewById(R.id.items_list_item_meta_publish_date);
		this.metaFeedTitle = (TextView) conView
				.findViewById(R.id.items_list_item_meta_feed_title);

	}

	/**
	 * Helper method to initialize the cursor item indices
	 * 
	 * @param cursor
	 *            a cursor to get item indices from
	 */
	protected static void initIndices(Cursor cursor) {
		// A zero index is treated as "not yet set", so if the title column really sits at index 0
		// the lookups simply run again on every call. The indices are static and shared, so every
		// cursor passed here must have the same column layout.
		if (ItemViewHolder.idxTitle == 0) { // could equal zero, but then we
			// compute'em again
			ItemViewHolder.idxId = cursor
					.getColumnIndex("_id");
			ItemViewHolder.idxCrawlTimeMsec = cursor
					.getColumnIndex("crawlTimeMsec");
			ItemViewHolder.idxTitle = cursor
					.getColumnIndex("title");
			ItemViewHolder.idxStStarred = cursor
					.getColumnIndex("st_starred");
			ItemViewHolder.idxStRead = cursor
					.getColumnIndex("st_read");
			ItemViewHolder.idxWatched = cursor
					.getColumnIndex("watched");
			ItemViewHolder.idxAltHref = cursor
					.getColumnIndex("alt_href");
		}
	}

	/**
	 * Helper method to init indices contained in content table.
	 * 
	 * @param cursor
	 *            cursor with the result of a Feed/Item/Content join
	 */
	protected static void initContentIndices(Cursor cursor) {
		// Same rule as initIndices, keyed on the content column: a zero index means the lookups
		// repeat. These indices are static too, so they must come from a cursor with the same join
		// layout each time.
		if (ItemViewHolder.idxContent == 0) {
			ItemViewHolder.idxItemID = cursor
					.getColumnIndex("item_id");
			// This reads the "title" column, the same name initIndices reads; in a join with
			// several title columns getColumnIndex returns just one of them.
			ItemViewHolder.idxFeedTitle = cursor
					.getColumnIndex("title");
			ItemViewHolder.idxAuthor = cursor
					.getColumnIndex("author");
			ItemViewHolder.idxPublished = cursor
					.getColumnIndex("published");
			ItemViewHolder.idxContent = cursor
					.getColumnIndex("content");
			ItemViewHolder.idxMedPath = cursor
					.getColumnIndex("thumb_local_path");
			ItemViewHolder.idxParsed = cursor
					.getColumnIndex("parsed");
		}
	}

	/**
	 * Common way to create and initialize convert views.
	 * 
	 * @param context
	 *            context used to init views
	 * @param oldConView
	 *            old convert view
	 * @param viewGroup
	 *            initial parent
	 * @return convert view with initialized holder
	 */
	protected static View initConvertView(Context context, View oldConView,
			ViewGroup viewGroup) {
		// Only a fresh view gets a holder; a reused view is returned as is and is expected to
		// already carry one in its tag.
		if (oldConView == null) {
			// create a new view if we can't reuse an old one
			oldConView = LayoutInflater.from(context).inflate(
					R.layout.items_fragment_item, viewGroup, false);

			// bind the view holder to the view
			ItemViewHolder holder = new ItemViewHolder(oldConView);

			// set the tag
			oldConView.setTag(holder);
		}

		return oldConView;

	}
}
