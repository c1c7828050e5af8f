package com.sollerel.jreader.syncmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.sollerel.jreader.R;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SyncSetting;
import com.sollerel.jreader.syncmanager.SyncViewSetting.SyncViewType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom settings are kept in a preferences file of their own, one JSON value per global, label
 * or feed setting, keyed by type, account and stream id (ids survive the recreation of Feed and
 * Category rows). A feed's effective setting is its own custom one, else the custom one of its
 * first label by title, else the global custom one, else the built-in defaults.
 * <p>
 * The UI and the sync thread both call in, so every access is synchronized. Effective settings
 * are shared and must not be changed by callers; getSettings hands out copies for the UI.
 */
public enum SyncViewHelper {
	/**
	 * The single instance shared by the UI and the sync thread.
	 */
	INSTANCE;

	private static final String PREFS_NAME = "sync_view_settings";

	private final Gson gson = new Gson();
	private boolean loaded = false;
	private SharedPreferences prefs;

	/** Stored custom values by key. Entries are replaced, never changed. */
	private final Map<String, SyncViewSetting> customSettings = new HashMap<String, SyncViewSetting>();

	/** Rows without values: the global one, labels and feeds sorted by title. */
	private SyncViewSetting globalRow;
	private List<SyncViewSetting> labelRows = new ArrayList<SyncViewSetting>();
	private List<SyncViewSetting> feedRows = new ArrayList<SyncViewSetting>();
	/** Feed._id to the feed's label rows, sorted by title. */
	private Map<Long, List<SyncViewSetting>> feedLabels = new HashMap<Long, List<SyncViewSetting>>();

	/** Rebuilt as new objects by update(), so a setting or map handed out never changes. */
	private SyncViewSetting effectiveDefault = new SyncViewSetting();
	private Map<Long, SyncViewSetting> effectiveFeeds = Collections.emptyMap();
	private Map<String, SyncViewSetting> effectiveStreams = Collections.emptyMap();

	/**
	 * Loads the custom settings and the Feed and Category rows. forceReload reads them again, so
	 * that feeds added since are covered.
	 */
	public void init(Context context, boolean forceReload) {
		// Only the check is locked. Two init calls running at once both read the rows, and the one
		// that takes the lock below last has its rows kept.
		synchronized (this) {
			if (loaded && !forceReload) {
				return;
			}
		}
		// The rows are read outside the lock, so that the UI does not wait for the sync thread's
		// queries.
		final SQLiteDatabase feedsDB = FeedsSyncOpenHelper.getFeedsDB(context);
		final Comparator<SyncViewSetting> byTitle = new Comparator<SyncViewSetting>() {
			@Override
			public int compare(SyncViewSetting lhs, SyncViewSetting rhs) {
				return String.CASE_INSENSITIVE_ORDER.compare(lhs.title, rhs.title);
			}
		};

		final SyncViewSetting global = new SyncViewSetting();
		global.title = context.getString(R.string.activity_sync_view_frag_item_group_global_title);
		// GLOBAL's key ignores the account id, so this value only fills the row.
		global.accountID = "";

		final Map<Long, SyncViewSetting> labelsByID = new HashMap<Long, SyncViewSetting>();
		final List<SyncViewSetting> labels = new ArrayList<SyncViewSetting>();
		Cursor cursor = feedsDB.query(FeedsSyncOpenHelper.T_CATEGORY_NAME, Util.stringArray(BaseColumns._ID,
				FeedsSyncOpenHelper.T_CATEGORY_F_CATEGORYID, FeedsSyncOpenHelper.T_CATEGORY_F_LABEL,
				FeedsSyncOpenHelper.T_CATEGORY_F_ACCOUNT_ID), null, null, null, null, null);
		if (Util.cursorMoveToFirst(cursor)) {
			do {
				SyncViewSetting label = new SyncViewSetting();
				label.type = SyncViewType.LABELS;
				label._id = cursor.getLong(0);
				label.streamID = cursor.getString(1);
				label.accountID = cursor.getString(3);
				// The unlabeled category stores its id as label
				label.title = DBHelper.INSTANCE.getUserUnlabeledCategoryID(label.accountID).equals(label.streamID)
						? context.getString(R.string.list_all_unlabeled) : cursor.getString(2);
				labels.add(label);
				labelsByID.put(label._id, label);
			} while (cursor.moveToNext());
		}
		Util.cursorClose(cursor);
		// Sorted so that getSettings lists the labels by title.
		Collections.sort(labels, byTitle);

		final List<SyncViewSetting> feeds = new ArrayList<SyncViewSetting>();
		cursor = feedsDB.query(FeedsSyncOpenHelper.T_FEED_NAME, Util.stringArray(BaseColumns._ID,
				FeedsSyncOpenHelper.T_FEED_F_FEED_ID, FeedsSyncOpenHelper.T_FEED_F_TITLE,
				FeedsSyncOpenHelper.T_FEED_F_ACCOUNT_ID), FeedsSyncOpenHelper.T_FEED_F_TITLE + " IS NOT NULL", null, null, null, null);
		if (Util.cursorMoveToFirst(cursor)) {
			do {
				SyncViewSetting feed = new SyncViewSetting();
				feed.type = SyncViewType.FEEDS;
				feed._id = cursor.getLong(0);
				feed.streamID = cursor.getString(1);
				feed.title = cursor.getString(2);
				feed.accountID = cursor.getString(3);
				feeds.add(feed);
			} while (cursor.moveToNext());
		}
		Util.cursorClose(cursor);
		Collections.sort(feeds, byTitle);

		final Map<Long, List<SyncViewSetting>> joins = new HashMap<Long, List<SyncViewSetting>>();
		cursor = feedsDB.query(FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_NAME, Util.stringArray(
				FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_FEED_ID, FeedsSyncOpenHelper.T_FEED_CATEGORY_JOIN_F_CATEGORY_ID),
				null, null, null, null, null);
		if (Util.cursorMoveToFirst(cursor)) {
			do {
				// Join rows whose category was not read above are dropped.
				SyncViewSetting label = labelsByID.get(cursor.getLong(1));
				if (label != null) {
					List<SyncViewSetting> feedLabelRows = joins.get(cursor.getLong(0));
					if (feedLabelRows == null) {
						feedLabelRows = new ArrayList<SyncViewSetting>();
						joins.put(cursor.getLong(0), feedLabelRows);
					}
					feedLabelRows.add(label);
				}
			} while (cursor.moveToNext());
		}
		Util.cursorClose(cursor);
		for (List<SyncViewSetting> feedLabelRows : joins.values()) {
			// Sorted so that update() takes the custom setting of the first label by title that
			// has one, not simply the first label.
			Collections.sort(feedLabelRows, byTitle);
		}

		synchronized (this) {
			// The preferences are read only once. forceReload rereads the rows only. The map stays
			// current because saveSetting and resetSetting write both the map and the file.
			if (prefs == null) {
				prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
					// Every stored value is a JSON string written by saveSetting. Gson skips
					// transient fields, so a loaded value carries no row fields, only values.
					customSettings.put(entry.getKey(), gson.fromJson((String) entry.getValue(), SyncViewSetting.class));
				}
			}
			globalRow = global;
			labelRows = labels;
			feedRows = feeds;
			feedLabels = joins;
			loaded = true;
			// Rebuilt after the rows are swapped, so the effective maps cover exactly the new feed
			// rows.
			update();
		}
	}

	/**
	 * Copies of the rows of one type, sorted by title, each with its own values if custom, else
	 * the inherited ones.
	 */
	public synchronized List<SyncViewSetting> getSettings(SyncViewType type) {
		final List<SyncViewSetting> rows;
		if (type == SyncViewType.GLOBAL) {
			rows = Collections.singletonList(globalRow);
		} else {
			rows = type == SyncViewType.LABELS ? labelRows : feedRows;
		}
		final List<SyncViewSetting> settings = new ArrayList<SyncViewSetting>(rows.size());
		for (SyncViewSetting row : rows) {
			SyncViewSetting setting = new SyncViewSetting();
			setting.type = row.type;
			setting._id = row._id;
			setting.streamID = row.streamID;
			setting.title = row.title;
			setting.accountID = row.accountID;
			// Custom means a value is stored under the row's own key, not that its values differ
			// from the inherited ones.
			setting.isCustomSetting = customSettings.containsKey(getKey(row));
			// A feed row shows its effective setting, including what it inherits from a label. A
			// label row shows its own values or the effective default, since labels inherit only
			// from the global setting.
			setting.copyValuesFrom(getOwnOrInherited(row));
			settings.add(setting);
		}
		return settings;
	}

	/** Stores the values of the setting as its row's custom setting. */
	public synchronized void saveSetting(SyncViewSetting setting) {
		// A separate copy is stored, so later edits to the caller's setting do not reach the
		// stored or effective values until it is saved again.
		final SyncViewSetting values = new SyncViewSetting();
		values.copyValuesFrom(setting);
		final String key = getKey(setting);
		customSettings.put(key, values);
		// commit writes synchronously while the lock is held, so a concurrent reset cannot
		// interleave with this write.
		prefs.edit().putString(key, gson.toJson(values)).commit();
		setting.isCustomSetting = true;
		update();
	}

	/** Deletes the row's custom setting and refills the given setting with the inherited values. */
	public synchronized void resetSetting(SyncViewSetting setting) {
		final String key = getKey(setting);
		customSettings.remove(key);
		prefs.edit().remove(key).commit();
		setting.isCustomSetting = false;
		// update() must run before the values are copied. Otherwise a feed would get back the
		// custom setting just removed.
		update();
		setting.copyValuesFrom(getOwnOrInherited(setting));
	}

	/** Effective setting of a Feed._id; unknown ids get the effective default. */
	public synchronized SyncViewSetting getEffectiveFeedSetting(long feedID) {
		final SyncViewSetting setting = effectiveFeeds.get(feedID);
		return setting != null ? setting : effectiveDefault;
	}

	/**
	 * Effective setting of a Feed.feed_id (of any account); other stream ids get the effective
	 * default.
	 */
	public synchronized SyncViewSetting getEffectiveFeedSetting(String streamID) {
		final SyncViewSetting setting = effectiveStreams.get(streamID);
		return setting != null ? setting : effectiveDefault;
	}

	public synchronized SyncViewSetting getEffectiveDefaultSetting() {
		return effectiveDefault;
	}

	/** Comma-separated Feed._ids whose effective sync setting is the given one, or null if none. */
	public synchronized String getEffectiveFeedSettingsBySync(SyncSetting syncSetting) {
		// Example: feeds 3 and 7 match, giving "3,7" after the trailing comma is cut. The order
		// follows HashMap iteration, not the ids.
		final StringBuilder feedIDs = new StringBuilder();
		for (Map.Entry<Long, SyncViewSetting> entry : effectiveFeeds.entrySet()) {
			if (entry.getValue().syncSetting == syncSetting) {
				feedIDs.append(entry.getKey()).append(',');
			}
		}
		return feedIDs.length() == 0 ? null : feedIDs.substring(0, feedIDs.length() - 1);
	}

	/** Feed._id to effective setting, for every feed. */
	public synchronized Map<Long, SyncViewSetting> getEffectiveFeedSettingsMap() {
		// Unmodifiable and replaced, never changed, by each update(), so a map held by a caller is
		// a fixed snapshot.
		return effectiveFeeds;
	}

	/**
	 * Example keys: "GLOBAL", and "FEEDS|" + accountID + "|" + streamID. Label and feed keys
	 * include the account, so the same stream id in two accounts gets two settings.
	 */
	private static String getKey(SyncViewSetting setting) {
		if (setting.type == SyncViewType.GLOBAL) {
			return SyncViewType.GLOBAL.name();
		}
		return setting.type.name() + "|" + setting.accountID + "|" + setting.streamID;
	}

	/** The row's custom values, else the values it inherits. */
	private SyncViewSetting getOwnOrInherited(SyncViewSetting row) {
		if (row.type == SyncViewType.FEEDS) {
			// Feed rows go through the effective map, which already holds the label and global
			// fallbacks.
			return getEffectiveFeedSetting(row._id);
		}
		final SyncViewSetting custom = customSettings.get(getKey(row));
		return custom != null ? custom : effectiveDefault;
	}

	/** Rebuilds the effective settings from the custom ones. */
	private void update() {
		final SyncViewSetting global = customSettings.get(SyncViewType.GLOBAL.name());
		// A new SyncViewSetting holds the built-in defaults.
		effectiveDefault = global != null ? global : new SyncViewSetting();

		final Map<Long, SyncViewSetting> feedsMap = new HashMap<Long, SyncViewSetting>();
		final Map<String, SyncViewSetting> streamsMap = new HashMap<String, SyncViewSetting>();
		for (SyncViewSetting feed : feedRows) {
			SyncViewSetting setting = customSettings.get(getKey(feed));
			final List<SyncViewSetting> labels = feedLabels.get(feed._id);
			// Labels are consulted only when the feed has no custom setting of its own.
			if (setting == null && labels != null) {
				for (SyncViewSetting label : labels) {
					setting = customSettings.get(getKey(label));
					if (setting != null) {
						break;
					}
				}
			}
			if (setting == null) {
				setting = effectiveDefault;
			}
			feedsMap.put(feed._id, setting);
			// A feed_id subscribed in several accounts takes the setting of its first row by title
			if (!streamsMap.containsKey(feed.streamID)) {
				streamsMap.put(feed.streamID, setting);
			}
		}
		effectiveFeeds = Collections.unmodifiableMap(feedsMap);
		// Read only through getEffectiveFeedSetting(String) and never handed out, so it is left
		// modifiable.
		effectiveStreams = streamsMap;
	}
}
