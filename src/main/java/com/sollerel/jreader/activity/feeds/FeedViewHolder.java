/*
 * Holds the views of one feed list row plus that row's html_url, and caches the cursor's column
 * indices in static fields shared by all rows. A row view is inflated once and the holder is
 * stored as its tag, so later calls reuse the view and read the holder back from it.
 */
package com.sollerel.jreader.activity.feeds;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollerel.jreader.R;

/**
 * Model for the holder for a list item.
 */
public class FeedViewHolder {
    protected transient TextView feedtitle;
    protected transient ImageView iconImage;
    protected transient TextView urlText;
    protected transient TextView unreadCount;

    protected transient String htmlURL;

    // Column indices for the cursor
    protected static int idxTitle;
    protected static int idxCount;
    protected static int ixdUnreadCount;
    protected static int ixdHtmlURL;

    protected FeedViewHolder(final View convertView) {
        feedtitle = (TextView) convertView.findViewById(R.id.feeds_list_item_label);
        unreadCount = (TextView) convertView.findViewById(R.id.feeds_list_item_unread_count);
        iconImage = (ImageView) convertView.findViewById(R.id.feeds_list_item_icon);
        urlText = (TextView) convertView.findViewById(R.id.feeds_list_item_url);
    }

    protected static void initIndices(final Cursor cursor) {
        // An idxTitle of 0 marks the indices as not yet read, so they are looked up on the first
        // call and then reused.
        if (idxTitle == 0) {
            idxTitle = cursor.getColumnIndex("title");
            idxCount = cursor.getColumnIndex("count");
            ixdUnreadCount = cursor.getColumnIndex("unread_count");
            ixdHtmlURL = cursor.getColumnIndex("html_url");
        }
    }

    protected static View initConvertView(final Context context, final View convertView, final ViewGroup parent) {
        View curConvertView = convertView;
        FeedViewHolder viewHolder;
        // A recycled view is returned as it is, because it still carries the holder tag set when
        // it was inflated.
        if (curConvertView == null) {
            curConvertView = LayoutInflater.from(context).inflate(R.layout.feeds_fragment_item, parent, false);
            viewHolder = new FeedViewHolder(curConvertView);
            curConvertView.setTag(viewHolder);
        }
        return curConvertView;
    }
}
