/*
 * Caches the widgets of one inflated child settings row so that a list adapter can reuse rows
 * without repeating findViewById calls. initConvertView inflates the child layout only when no
 * recycled view is passed in, builds a holder from it and stores the holder as the view's tag. A
 * recycled view comes back untouched, so its holder still shows the page type it was built with.
 */
package com.sollerel.jreader.syncmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.sollerel.jreader.R;

/**
 * Each child view is represented by a ChildViewHolder.
 * Instead of using findViewById(int) on each inflation the ChildViewHolder makes use of the
 * view holder pattern. The advantage is that each view is only created once and does not
 * require scanning on each inflation, which will occur many times during scrolling.
 */
public class ChildViewHolder {
    transient protected RadioGroup radioGroupSync;
    transient protected RadioButton radioSyncEnabledWithImgs;
    transient protected RadioButton radioSyncEnabled;
    transient protected RadioButton radioSyncDisabled;
    transient protected CheckBox chkPageCache;
    transient protected CheckBox chkPageCacheWithImg;
    transient protected CheckBox chkPageCacheOnWifi;
    transient protected Spinner spinSummaryLength;
    transient protected Spinner spinSummaryFont;
    transient protected RadioGroup radioGroupPostMeta;
    transient protected RadioButton radioPostMetaTitle;
    transient protected RadioButton radioPostMetaAuthor;
    transient protected CheckBox chkBuiltinBrowser;
    transient protected CheckBox chkBuiltinBrowserFScreen;
    transient protected CheckBox chkBuiltinBrowserHideTitle;
    transient protected CheckBox chkBuiltinBrowserJavascript;
    transient protected CheckBox chkBuiltinBrowserPlugins;

    /**
     * This class never sets these two fields, so they stay 0 and false until the code that holds
     * the holder assigns them.
     */
    transient protected long groupPosition;
    transient protected boolean isExpanded;

    /**
     * convertView must be inflated from the child layout, because each lookup gives null for a
     * missing id. A missing sync-disabled radio would then throw at the visibility call below.
     */
    protected ChildViewHolder(View convertView, SyncViewSetting.SyncViewType pageType) {
        radioGroupSync = (RadioGroup) convertView.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_sync);
        radioSyncEnabledWithImgs = (RadioButton) convertView.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_sync_radio_enable_with_images);
        radioSyncEnabled = (RadioButton) convertView.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_sync_radio_enable);
        radioSyncDisabled = (RadioButton) convertView.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_sync_radio_disable);

        chkPageCache = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_full_page_caching);
        chkPageCacheWithImg = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_full_page_caching_with_images);
        chkPageCacheOnWifi = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_full_page_caching_on_wifi);

        spinSummaryLength = (Spinner) convertView.findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_length);
        spinSummaryFont = (Spinner) convertView.findViewById(R.id.activity_sync_view_frag_item_child_spinner_summary_font_size);

        radioGroupPostMeta = (RadioGroup) convertView.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_post_meta);
        radioPostMetaTitle = (RadioButton) convertView.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_post_meta_radio_title);
        radioPostMetaAuthor = (RadioButton) convertView.findViewById(R.id.activity_sync_view_frag_item_child_radioGroup_post_meta_radio_author);

        chkBuiltinBrowser = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser);
        chkBuiltinBrowserFScreen = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser_full_screen);
        chkBuiltinBrowserHideTitle = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser_hide_title);
        chkBuiltinBrowserJavascript = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser_javascript);
        chkBuiltinBrowserPlugins = (CheckBox) convertView.findViewById(R.id.activity_sync_view_frag_item_child_checkBox_builtin_browser_plugins);

        // Hide the "disabled" option if viewing global settings
        if (pageType == SyncViewSetting.SyncViewType.GLOBAL) {
            // GONE also removes the button's space in the group, so the two enabled options close
            // up. INVISIBLE would leave a gap.
            radioSyncDisabled.setVisibility(View.GONE);
        }
        else {
            // The visibility is set in both branches so that the row does not rely on the default
            // in the layout XML.
            radioSyncDisabled.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is inflated only when convertView is null. For example, a first call with null
     * inflates a row and tags it. A later call with that same row returns it as is and skips the
     * constructor, so the caller must read the holder back with getTag.
     */
    protected static View initConvertView(SyncViewSetting.SyncViewType pageType, Context context, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With attachToRoot false, parent supplies only the layout params, and the row itself
            // is returned rather than the parent. The list then adds the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_sync_view_frag_item_child, parent, false);
            ChildViewHolder holder = new ChildViewHolder(convertView, pageType);
            // The tag is the only link from the row to its holder, and later reuse depends on it.
            convertView.setTag(holder);
        }

        return convertView;
    }
}
