package com.sollerel.jreader.activity.categories;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollerel.jreader.R;

public class CategoryViewHolder {
  protected static int          idxLabel;
  protected static int          idxCount;
  protected static int          idxReadcount;

  protected transient TextView  categoryLabel;
  protected transient TextView  unreadCount;
  protected transient ImageView iconImage;
  
  protected transient int       displayedCount;


  protected CategoryViewHolder(final View convertView) {
    categoryLabel =
        (TextView)convertView.findViewById(R.id.categories_list_item_label);
    unreadCount =
        (TextView)convertView.findViewById(R.id.categories_list_item_unread_count);
    iconImage =
        (ImageView)convertView.findViewById(R.id.categories_list_item_icon);
  }

  protected static void initIndices(final Cursor cursor) {
    if (idxLabel == 0) {
      // initialize indices (if they are uninitialized yet)
      idxLabel = cursor.getColumnIndex("label");
      idxCount = cursor.getColumnIndex("count");
      idxReadcount = cursor.getColumnIndex("read_count");
    }
  }

  protected static View initConvertView(final Context context, final View _oldView,
      final ViewGroup parent) {
    // initialize view holder
    View convertView = _oldView;
    
    if (convertView == null) {
      convertView =
          LayoutInflater.from(context).inflate(R.layout.categories_fragment_item,
              parent, false);

      final CategoryViewHolder holder = new CategoryViewHolder(convertView);
      convertView.setTag(holder);
    }

    return convertView;
  }

}
