package com.sollerel.jreader.syncmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;

/**
 * Each group view is represented by a GroupViewHolder.
 * Instead of using findViewById(int) on each inflation the GroupViewHolder makes use of the
 * view holder pattern. The advantage is that each view is only created once and does not
 * require scanning on each inflation, which will occur many times during scrolling.
 */
public class GroupViewHolder {
    transient protected TextView title;
    transient protected TextView account;
    transient protected ImageView iconImg;
    transient protected CheckBox chkBoxUseCustomSettings;

    /**
     * Position and expansion state of the group this holder currently shows; rewritten on each
     * bind of a recycled view.
     */
    transient protected long groupPosition;
    transient protected boolean isExpanded;

    protected GroupViewHolder(View convertView, SyncViewSetting.SyncViewType pageType) {
        title = (TextView) convertView.findViewById(R.id.activity_sync_view_frag_item_group_textView_title);
        account = (TextView) convertView.findViewById(R.id.activity_sync_view_frag_item_group_textView_account);
        iconImg = (ImageView) convertView.findViewById(R.id.activity_sync_view_frag_item_group_icon);
        chkBoxUseCustomSettings = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_group_checkBox_use_custom_settings);

        // The icon depends only on the page type, so it is set once here rather than on every
        // bind. A page type outside these three leaves the layout's default image.
        switch (pageType) {
            case GLOBAL:
                iconImg.setImageResource(ResourceLoader.icIdPrefs);
                break;
            case LABELS:
                iconImg.setImageResource(ResourceLoader.icIdLabel);
                break;
            case FEEDS:
                iconImg.setImageResource(ResourceLoader.icIdFeed);
                break;
        }
    }

    /**
     * Only a freshly inflated view gets a holder and icon; a recycled view keeps the icon chosen
     * for the page type it was created under.
     */
    protected static View initConvertView(SyncViewSetting.SyncViewType pageType, Context context, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_sync_view_frag_item_group, parent, false);
            GroupViewHolder holder = new GroupViewHolder(convertView, pageType);
            // Later binds read the holder back through getTag, so this tag must not be replaced by
            // other data.
            convertView.setTag(holder);
        }

        return convertView;
    }
}
