package com.sollerel.jreader.syncmanager;

import android.content.Context;
import android.util.TypedValue;

/**
 * Sync and view options of one level: global, one label or one feed. The transient fields tell
 * which row the setting belongs to and are not stored with the values.
 */
public class SyncViewSetting {

	/**
	 * Gson stores enum values by constant name, so renaming a constant in these enums loses the
	 * stored choice.
	 */
	public enum SyncViewType {
		GLOBAL, LABELS, FEEDS
	}

	public enum SyncSetting {
		ENABLED_WITH_IMAGES, ENABLED, DISABLED
	}

	public enum PostMeta {
		FEED_TITLE, POST_AUTHOR
	}

	/**
	 * Declared in the order of the array sync_view_summary_length (spinner positions are ordinals).
	 */
	public enum SummaryLength {
		/**
		 * Reordering these constants changes which spinner entry maps to which length.
		 */
		LINES_1(1), LINES_2(2), LINES_3(3), LINES_5(5), LINES_8(8);

		private final int lines;

		SummaryLength(int lines) {
			this.lines = lines;
		}

		/** Maximum number of summary lines. */
		public int getValue() {
			return lines;
		}
	}

	/**
	 * Declared in the order of the array sync_view_summary_font (spinner positions are ordinals).
	 */
	public enum SummaryFont {
		SMALL(12), MEDIUM(14), LARGE(16), EXTRA_LARGE(18);

		private final int sizeInSP;

		SummaryFont(int sizeInSP) {
			this.sizeInSP = sizeInSP;
		}

		public int getSizeInPX(Context context) {
			// Example: MEDIUM is 14 sp, so at a scaled density of 1.5 this returns 21 px.
			return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeInSP,
					context.getResources().getDisplayMetrics()));
		}
	}

	// Row the setting belongs to: _id and streamID are the Feed or Category row's _id and
	// feed_id / category_id (-1 and null for GLOBAL).
	transient SyncViewType type = SyncViewType.GLOBAL;
	transient long _id = -1;
	transient String streamID;
	public transient String title;
	public transient String accountID;
	public transient boolean isCustomSetting;

	// Values, initialised with the built-in defaults
	public SyncSetting syncSetting = SyncSetting.ENABLED_WITH_IMAGES;
	public boolean fullPageCache = false;
	public boolean fullPageCacheOnWifi = true;
	public boolean fullPageCacheWithImg = false;
	public SummaryLength summaryLength = SummaryLength.LINES_3;
	public SummaryFont summaryFont = SummaryFont.MEDIUM;
	public PostMeta postMeta = PostMeta.FEED_TITLE;
	public boolean builtInBrowser = true;
	public boolean builtInBrowserFScreen = false;
	public boolean builtInBrowserHideTitle = false;
	public boolean builtInBrowserJavascript = true;
	public boolean builtInBrowserPlugins = false;

	/** Copies the values, not the row fields. */
	void copyValuesFrom(SyncViewSetting other) {
		// Every value field must be listed here. A field left out would keep its default in
		// getSettings copies and in saved settings.
		syncSetting = other.syncSetting;
		fullPageCache = other.fullPageCache;
		fullPageCacheOnWifi = other.fullPageCacheOnWifi;
		fullPageCacheWithImg = other.fullPageCacheWithImg;
		summaryLength = other.summaryLength;
		summaryFont = other.summaryFont;
		postMeta = other.postMeta;
		builtInBrowser = other.builtInBrowser;
		builtInBrowserFScreen = other.builtInBrowserFScreen;
		builtInBrowserHideTitle = other.builtInBrowserHideTitle;
		builtInBrowserJavascript = other.builtInBrowserJavascript;
		builtInBrowserPlugins = other.builtInBrowserPlugins;
	}
}
