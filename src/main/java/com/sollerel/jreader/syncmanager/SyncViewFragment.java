/*
 * Shows sync settings as an expandable list with a description header: one group per
 * SyncViewSetting and one child row holding that setting's editing controls. The adapter loads the
 * list once from SyncViewHelper.INSTANCE for the fragment's page type. Each control writes
 * straight into the shared SyncViewSetting object and saves it through the helper. Some changes
 * call notifyDataSetChanged so enableFields runs again and the dependent controls are re-enabled
 * or disabled. The page type must be set before onActivityCreated, because the adapter reads it
 * when it is built. FeedsSyncThread.tryToPause is called when the adapter is created and each time
 * a row is bound.
 */
package com.sollerel.jreader.syncmanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.syncmanager.SyncViewSetting.PostMeta;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SummaryFont;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SummaryLength;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SyncSetting;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SyncViewType;

import java.util.List;
import java.util.Locale;

public class SyncViewFragment extends ListFragment {

	/**
	 * Kept as a field so the adapter can collapse the previously expanded group.
	 */
	private ExpandableListView listView;
	private Context context;
	/**
	 * Selects both which settings are loaded and which description the header shows; GLOBAL unless
	 * setPageType is called.
	 */
	private SyncViewSetting.SyncViewType pageType = SyncViewSetting.SyncViewType.GLOBAL;
	
	protected SyncViewAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(
				R.layout.activity_sync_view_frag, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();

		// Add Description header
		LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
		View headerView = layoutInflater.inflate(
				R.layout.activity_sync_view_frag_header, null);
		// The cast only succeeds if the layout's list is an ExpandableListView; any other list
		// type throws ClassCastException here.
		listView = (ExpandableListView) getListView();
		// The header is added before setAdapter, which older platform versions require.
		listView.addHeaderView(headerView);
		
		// Create adapter and inflate list
		adapter = new SyncViewAdapter();
		listView.setAdapter(adapter);
		
		TextView description = (TextView) headerView
				.findViewById(R.id.activity_sync_view_frag_description);
		// A page type not matched below leaves the description text as the layout defines it.
		switch (getPageType()) {
		case GLOBAL:
			description
					.setText(R.string.activity_sync_view_frag_description_global);
			break;
			
		case LABELS:
			description
					.setText(R.string.activity_sync_view_frag_description_labels);
			break;
		
		case FEEDS:
			description
					.setText(R.string.activity_sync_view_frag_description_feeds);
			break;
		}
		setHasOptionsMenu(true);
	}
	
	/**
	 * Returns this so it can be chained right after construction, before the fragment is attached.
	 */
	public SyncViewFragment setPageType(SyncViewType pageType) {
		this.pageType = pageType;
		return this;
	}
	
	public SyncViewType getPageType() {
		return pageType;
	}
	
	/**
	 * Adapter responsible for managing the items (settings) 
	 */
	class SyncViewAdapter extends BaseExpandableListAdapter {

		private List<SyncViewSetting> settingsList;
		/**
		 * Starts at 0, so the first expansion of any other group calls collapseGroup(0), which
		 * does nothing if group 0 is closed.
		 */
		private int lastExpandedGroupPosition;

		public SyncViewAdapter() {
			FeedsSyncThread.tryToPause();
			settingsList = SyncViewHelper.INSTANCE.getSettings(getPageType());
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			// This keeps only one group open. For example, with group 1 open, expanding group 3
			// collapses 1 and records 3. Re-expanding the recorded group skips the collapse.
			if (groupPosition != lastExpandedGroupPosition)
				listView.collapseGroup(lastExpandedGroupPosition);
			lastExpandedGroupPosition = groupPosition;
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Every group has exactly one child, and that child is the same setting object as its
			// group, so childPosition is ignored.
			return settingsList.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		/**
		 * Applies a cascade of enabled states. Custom settings unlock the sync radios. A sync
		 * choice other than DISABLED unlocks summary, post meta and browser. Only
		 * ENABLED_WITH_IMAGES unlocks the page cache box, whose own check unlocks its two options.
		 * The browser check unlocks the four browser options. For example, custom with ENABLED
		 * gives summary enabled but page cache disabled.
		 */
		private void enableFields(ChildViewHolder holder, final SyncViewSetting setting) {
			boolean isChildSyncEnabled = false, isCustomSyncEnabled, isChildPageCacheEnabled, isChildPageCacheOptionsEnabled, isChildBuiltInBrowserOptionsEnabled; 
			isCustomSyncEnabled = setting.isCustomSetting;
			isChildSyncEnabled = isCustomSyncEnabled && setting.syncSetting != SyncSetting.DISABLED; 
			isChildPageCacheEnabled = isChildSyncEnabled && setting.syncSetting != SyncSetting.ENABLED;
			isChildPageCacheOptionsEnabled = isChildPageCacheEnabled && setting.fullPageCache;
			isChildBuiltInBrowserOptionsEnabled = isChildSyncEnabled && setting.builtInBrowser;
			holder.radioGroupSync.setEnabled(isCustomSyncEnabled);
			holder.radioSyncEnabledWithImgs.setEnabled(isCustomSyncEnabled);
			holder.radioSyncEnabled.setEnabled(isCustomSyncEnabled);
			holder.radioSyncDisabled.setEnabled(isCustomSyncEnabled);
			holder.chkPageCache.setEnabled(isChildPageCacheEnabled);
			holder.chkPageCacheOnWifi.setEnabled(isChildPageCacheOptionsEnabled);
			holder.chkPageCacheWithImg.setEnabled(isChildPageCacheOptionsEnabled);
			holder.spinSummaryLength.setEnabled(isChildSyncEnabled);
			holder.spinSummaryFont.setEnabled(isChildSyncEnabled);
			holder.radioGroupPostMeta.setEnabled(isChildSyncEnabled);
			holder.radioPostMetaTitle.setEnabled(isChildSyncEnabled);
			holder.radioPostMetaAuthor.setEnabled(isChildSyncEnabled);
			holder.chkBuiltinBrowser.setEnabled(isChildSyncEnabled);
			holder.chkBuiltinBrowserFScreen.setEnabled(isChildBuiltInBrowserOptionsEnabled);
			holder.chkBuiltinBrowserHideTitle.setEnabled(isChildBuiltInBrowserOptionsEnabled);
			holder.chkBuiltinBrowserJavascript.setEnabled(isChildBuiltInBrowserOptionsEnabled);
			holder.chkBuiltinBrowserPlugins.setEnabled(isChildBuiltInBrowserOptionsEnabled);		
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			FeedsSyncThread.tryToPause();
			final SyncViewSetting setting = (SyncViewSetting) getChild(groupPosition, childPosition);
			View rowView = ChildViewHolder.initConvertView(getPageType(),
					context, convertView, parent);
			final ChildViewHolder holder = (ChildViewHolder) rowView.getTag();
			enableFields(holder, setting);

			//Sync Settings section
			holder.radioGroupSync.setOnCheckedChangeListener(null);
			// The listener was detached on the line above, so clearing and re-checking a recycled
			// row does not save the previous row's setting into this one.
			holder.radioGroupSync.clearCheck();
			switch (setting.syncSetting) {
			case ENABLED_WITH_IMAGES:
				holder.radioSyncEnabledWithImgs.setChecked(true);
				break;
			case ENABLED:
				holder.radioSyncEnabled.setChecked(true);
				break;
			case DISABLED:
				holder.radioSyncDisabled.setChecked(true);
				break;
			}
			// notifyDataSetChanged rebinds the rows, so enableFields re-evaluates the controls
			// that depend on the sync choice.
			holder.radioGroupSync
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (holder.radioSyncEnabledWithImgs.getId() == checkedId) {
								setting.syncSetting = SyncSetting.ENABLED_WITH_IMAGES;
							} else if (holder.radioSyncEnabled.getId() == checkedId) {
								setting.syncSetting = SyncSetting.ENABLED;
							} else if (holder.radioSyncDisabled.getId() == checkedId) {
								setting.syncSetting = SyncSetting.DISABLED;
							}							
							SyncViewHelper.INSTANCE.saveSetting(setting);
							notifyDataSetChanged();
						}
					});
			
			//Full page cache checkbox
			holder.chkPageCache.setOnCheckedChangeListener(null);
			holder.chkPageCache.setChecked(setting.fullPageCache);
			holder.chkPageCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Updates only the two dependent boxes directly instead of rebinding the whole
					// list.
					holder.chkPageCacheOnWifi.setEnabled(isChecked);
					holder.chkPageCacheWithImg.setEnabled(isChecked);
					setting.fullPageCache = isChecked;
					SyncViewHelper.INSTANCE.saveSetting(setting);
				}
			});
			holder.chkPageCacheOnWifi.setOnCheckedChangeListener(null);
			holder.chkPageCacheOnWifi.setChecked(setting.fullPageCacheOnWifi);
			holder.chkPageCacheOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					setting.fullPageCacheOnWifi = isChecked;
					SyncViewHelper.INSTANCE.saveSetting(setting);
				}
			});
			holder.chkPageCacheWithImg.setOnCheckedChangeListener(null);
			holder.chkPageCacheWithImg.setChecked(setting.fullPageCacheWithImg);
			holder.chkPageCacheWithImg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					setting.fullPageCacheWithImg = isChecked;	
					SyncViewHelper.INSTANCE.saveSetting(setting);
				}
			});
			
			//Summary Settings section
			holder.spinSummaryLength.setSelection(setting.summaryLength
					.ordinal());
			// Spinner positions are used as enum ordinals, so the spinner entries must follow the
			// order of SummaryLength. The inequality check skips a save when the callback reports
			// the position already stored, such as the one just set by setSelection.
			holder.spinSummaryLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (setting.summaryLength.ordinal() != position) {
						setting.summaryLength = SummaryLength.values()[position];
						SyncViewHelper.INSTANCE.saveSetting(setting);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {				
				}
			});
			
			// The same ordinal mapping applies here: entries must follow SummaryFont's order.
			holder.spinSummaryFont.setSelection(setting.summaryFont.ordinal());
			holder.spinSummaryFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (setting.summaryFont.ordinal() != position) {
						setting.summaryFont = SummaryFont.values()[position];
						SyncViewHelper.INSTANCE.saveSetting(setting);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {				
				}
			});
			
			//Post Meta section
			holder.radioGroupPostMeta.setOnCheckedChangeListener(null);
			// If postMeta matches neither case below, both radios stay unchecked.
			holder.radioGroupPostMeta.clearCheck();
			switch (setting.postMeta) {
			case FEED_TITLE:
				holder.radioPostMetaTitle.setChecked(true);
				break;
			case POST_AUTHOR:
				holder.radioPostMetaAuthor.setChecked(true);
				break;
			}
			holder.radioGroupPostMeta
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// An id matching neither radio leaves postMeta as it was, but the
							// setting is still saved.
							if (holder.radioPostMetaTitle.getId() == checkedId) {
								setting.postMeta = PostMeta.FEED_TITLE;
							} else if (holder.radioPostMetaAuthor.getId() == checkedId) {
								setting.postMeta = PostMeta.POST_AUTHOR;
							}
							SyncViewHelper.INSTANCE.saveSetting(setting);
						}
					});
			
			//Built-in browser section
			holder.chkBuiltinBrowser.setOnCheckedChangeListener(null);
			holder.chkBuiltinBrowser.setChecked(setting.builtInBrowser);
			holder.chkBuiltinBrowser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					setting.builtInBrowser = isChecked;
					SyncViewHelper.INSTANCE.saveSetting(setting);
					// Rebinding is needed so the four browser sub-options follow the new enabled
					// state.
					notifyDataSetChanged();
				}
			});
			
			holder.chkBuiltinBrowserFScreen.setOnCheckedChangeListener(null);
			holder.chkBuiltinBrowserFScreen.setChecked(setting.builtInBrowserFScreen);
			holder.chkBuiltinBrowserFScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					setting.builtInBrowserFScreen = checked;
					SyncViewHelper.INSTANCE.saveSetting(setting);
				}
			});
			holder.chkBuiltinBrowserHideTitle.setOnCheckedChangeListener(null);
			holder.chkBuiltinBrowserHideTitle.setChecked(setting.builtInBrowserHideTitle);
			holder.chkBuiltinBrowserHideTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					setting.builtInBrowserHideTitle = checked;
					SyncViewHelper.INSTANCE.saveSetting(setting);
				}
			});
			holder.chkBuiltinBrowserJavascript.setOnCheckedChangeListener(null);
			holder.chkBuiltinBrowserJavascript.setChecked(setting.builtInBrowserJavascript);
			holder.chkBuiltinBrowserJavascript.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					setting.builtInBrowserJavascript = checked;
					SyncViewHelper.INSTANCE.saveSetting(setting);
				}
			});
			holder.chkBuiltinBrowserPlugins.setOnCheckedChangeListener(null);
			holder.chkBuiltinBrowserPlugins.setChecked(setting.builtInBrowserPlugins);
			holder.chkBuiltinBrowserPlugins.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					setting.builtInBrowserPlugins = checked;
					SyncViewHelper.INSTANCE.saveSetting(setting);
				}
			});			
			return rowView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group always has a single child, which holds all of the group's controls.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return settingsList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return settingsList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Called on every group bind as well as on every child bind.
			FeedsSyncThread.tryToPause();
			final SyncViewSetting setting = (SyncViewSetting) getGroup(groupPosition);			
			View rowView = GroupViewHolder.initConvertView(getPageType(),
					context, convertView, parent);			
			GroupViewHolder holder = (GroupViewHolder) rowView.getTag();
			// Upper-cased using the device's default locale.
			holder.title.setText(setting.title.toUpperCase(Locale.getDefault()));
			holder.account.setText(setting.accountID);
			holder.chkBoxUseCustomSettings.setOnCheckedChangeListener(null);
			// The listener is already detached on the line above, so restoring the recycled box's
			// state does not save or reset the setting.
			holder.chkBoxUseCustomSettings.setChecked(setting.isCustomSetting);
			holder.chkBoxUseCustomSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					
					setting.isCustomSetting = isChecked;
					// Unchecking calls resetSetting rather than saveSetting. notifyDataSetChanged
					// then makes enableFields disable the child's controls.
					if (isChecked) {
						SyncViewHelper.INSTANCE.saveSetting(setting);
					} else {
						SyncViewHelper.INSTANCE.resetSetting(setting);
					}
					notifyDataSetChanged();
				}
			});
			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are just positions, so they are not stable when the list changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// The child row is not selectable as a whole; the user interacts only through its
			// individual controls.
			return false;
		}

	}
}
