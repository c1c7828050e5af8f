/*
 * A cursor-backed list adapter for feed items. getView binds each recycled row's id, read state,
 * star box, title and colours from the list cursor, and expands the row whose position equals the
 * fragment's mCurExpandedPosition. Expanding calls fillItem, which runs its own joined query for
 * that one item, fills its metadata and text preview, caches the last parsed preview and image by
 * item id, and rewires the fragment's shared expanded-menu buttons to that item. onListItemClick
 * collapses the visible expanded row and expands the clicked one after a short delay, scrolling it
 * to the top. Star toggles and context-menu actions write through feedsDB directly or through
 * MarkItemsReadTask.
 */
package com.sollerel.jreader.activity.items;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.AndroidHelper;
import com.sollerel.jreader.api.ImageHelper;
import com.sollerel.jreader.api.TextHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.filter.JReaderFilterEditActivity;
import com.sollerel.jreader.share.DialogShare;
import com.sollerel.jreader.sync.FeedsSyncItemParser;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.syncmanager.SyncViewHelper;
import com.sollerel.jreader.syncmanager.SyncViewSetting;

import org.jsoup.Jsoup;

@SuppressWarnings("deprecation")
class ItemsAdapter extends SimpleCursorAdapter {
	/**
	 * Title line limit for collapsed rows; expanded rows use 8 lines instead.
	 */
	private final static int COLLAPSED_TITLE_MAX_LINES = 2;

	private final transient ItemsFragment fragment;
	private final transient Context context;
	/**
	 * parsedContent and parsedDrawable hold the preview built for the item whose id is parsedID,
	 * so only one item is cached at a time; -1 means nothing is cached yet.
	 */
	private transient CharSequence parsedContent;
	private transient Drawable parsedDrawable;
	private transient ScaleAnimation expandAnim;
	/**
	 * Zero means the width has not been measured yet; setMaxImgDimensions fills it on first use.
	 */
	private transient int maxImgWidth = 0;
	private transient long parsedID = -1;

	/**
	 * Chosen once in the constructor, so rows keep the settings that were effective when the
	 * adapter was built.
	 */
	private SyncViewSetting syncViewSetting;
	private int summaryFontSize;

	ItemsAdapter(ItemsFragment itemsListFragment) {
		// The from/to arrays are empty because every view is bound by hand in getView; the cursor
		// starts null and must be swapped in before rows are requested.
		super(itemsListFragment.getActivity(), R.layout.items_fragment_item, null, new String[] {}, new int[] {}, 0);
		this.context = itemsListFragment.getActivity();
		this.fragment = itemsListFragment;

		// load Jsoup classes in the background
		new Thread(new Runnable() {
			@Override
			public void run() {
				Jsoup.parse("String");
			}
		}).start();

		// Scales vertically from 0 to full height with width unchanged, so the expanded area
		// appears to unfold downward over 150 ms.
		this.expandAnim = new ScaleAnimation(1, 1, 0, 1);
		this.expandAnim.setInterpolator(new DecelerateInterpolator());
		this.expandAnim.setDuration(150);

		// A feed without its own effective setting falls back to the default setting, so
		// syncViewSetting is never left null here.
		this.syncViewSetting = SyncViewHelper.INSTANCE.getEffectiveFeedSetting(itemsListFragment.mCurFeed);
		if (this.syncViewSetting == null) {
			this.syncViewSetting = SyncViewHelper.INSTANCE.getEffectiveDefaultSetting();
		}
		this.summaryFontSize = this.syncViewSetting.summaryFont.getSizeInPX(this.context);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		FeedsSyncThread.tryToPause();
		// With a closed cursor the passed-in view is returned untouched, which may be null.
		if (!getCursor().isClosed()) {
			view = ItemViewHolder.initConvertView(this.context, view, parent);

			if (getCursor().moveToPosition(position)) {
				// Column indices are looked up again on every bind, so they follow whatever cursor
				// is current.
				ItemViewHolder.initIndices(getCursor());
				final ItemViewHolder holder = (ItemViewHolder) view.getTag();
				// Captured as a final local so the star listener below gets this row's value even
				// after the cursor moves on.
				final long crawlTimeMsec = getCursor().getLong(ItemViewHolder.idxCrawlTimeMsec);

				holder._id = getCursor().getInt(ItemViewHolder.idxId);
				holder.position = position;
				holder.altHref = getCursor().getString(ItemViewHolder.idxAltHref);
				holder.readState = getCursor().getInt(ItemViewHolder.idxStRead) == 1;

				// set background color
				view.setBackgroundColor(holder.readState && this.fragment.mCurCategory != JReaderProvider._ID_STARRED ? ResourceLoader.colListRead
						: ResourceLoader.colListUnread);

				// set "Star" check-box logic
				final boolean starred = getCursor().getShort(ItemViewHolder.idxStStarred) == 1;
				holder.starred.setChecked(starred);

				// The listener is replaced on each bind because row views are recycled; it
				// captures this bind's id, position and crawl time.
				holder.starred.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.starred.setChecked(((CheckBox) v).isChecked());
						onStarredChanged(holder._id, position, crawlTimeMsec, ((CheckBox) v).isChecked());
					}
				});

				// set title
				holder.title.setText(getCursor().getString(ItemViewHolder.idxTitle));

				// set title color
				if (getCursor().getInt(ItemViewHolder.idxWatched) == 0) {
					holder.title.setTextColor(ResourceLoader.colTextPrimary);
				} else if (this.fragment.mCurCategory != JReaderProvider._ID_WATCHED) {
					holder.title.setTextColor(ResourceLoader.colTextEmphasize);
				}

				// is this item expanded?
				if (this.fragment.mCurExpandedPosition == position) {
					holder.expandedLayout.setVisibility(View.VISIBLE);
					holder.title.setMaxLines(8);
					fillItem(holder);
				} else {
					holder.expandedLayout.setVisibility(View.GONE);
					holder.title.setMaxLines(ItemsAdapter.COLLAPSED_TITLE_MAX_LINES);
				}
			}
		}
		return view;
	}

	private void fillItem(final ItemViewHolder holder) {
		FeedsSyncThread.tryToPause();
		setMaxImgDimensions();
		// The inner joins mean an item with no Feed or Content row returns no row; then nothing is
		// filled, but the cursor is still closed at the end.
		final Cursor cursor = this.fragment.feedsDB.rawQuery("SELECT Feed.title, Item.published, Item.item_id, Item.author, Item.alt_href, Content.content," + " Content.content_text, Content.thumb_local_path, Item.parsed FROM Item"
				+ " INNER JOIN Feed ON (Item.foreign_feed_id = Feed._id)"
				+ " INNER JOIN Content ON (Item._id = Content.foreign_Item_id)"
				+ " WHERE Item._id=?", new String[] { String.valueOf(holder._id) });

		if (Util.cursorMoveToFirst(cursor)) {
			ItemViewHolder.initContentIndices(cursor);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.expandedLayout.getLayoutParams();
			// is last item
			if (holder.position == getCursor().getCount() - 1) {
				layoutParams.setMargins(0, 0, 0, (int) (42 * this.fragment.getResources().getDisplayMetrics().density));
			} else {
				layoutParams.setMargins(0, 0, 0, 0);
			}

			holder.itemID = cursor.getString(ItemViewHolder.idxItemID);

			final int position = holder.position;

			holder.metaPublishDate.setText(Util.formatDate(this.context, cursor.getLong(ItemViewHolder.idxPublished)));

			String author = cursor.getString(ItemViewHolder.idxAuthor);

			// The author is shown only when the setting asks for it and the value is non-empty;
			// otherwise the feed title is used.
			if ((this.syncViewSetting.postMeta == SyncViewSetting.PostMeta.POST_AUTHOR) && (author != null) && (author.length() > 0)) {
				holder.metaFeedTitle.setText(author);
			} else {
				holder.metaFeedTitle.setText(cursor.getString(ItemViewHolder.idxFeedTitle));
			}

			// set preview content
			holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.summaryFontSize);
			// Full preview removes the line limit; otherwise the configured summary length
			// applies.
			holder.description.setMaxLines(this.fragment.mFullPreviewEnabled ? Integer.MAX_VALUE : this.syncViewSetting.summaryLength.getValue());

			// set menu
			this.fragment.expMenu.expMenuReadState.setChecked(holder.readState);

			// if this is different item, do heavy work
			if (this.parsedID == holder._id) {
				holder.description.setText(this.parsedContent);
				holder.description.setCompoundDrawablesWithIntrinsicBounds(null, this.parsedDrawable, null, null);
			} else {
				final String content = cursor.getString(ItemViewHolder.idxContent);
				this.parsedContent = TextHelper.INSTANCE.htmlForTextPreview(content);
				holder.description.setText(this.parsedContent);
				this.parsedDrawable = ImageHelper.INSTANCE.getResizedDrawable(this.context, cursor.getString(ItemViewHolder.idxMedPath), true, this.maxImgWidth);
				holder.description.setCompoundDrawablesWithIntrinsicBounds(null, this.parsedDrawable, null, null);

				// if drawable is null, try to parse unparsed
				if (this.syncViewSetting.syncSetting == SyncViewSetting.SyncSetting.ENABLED_WITH_IMAGES && cursor.getInt(ItemViewHolder.idxParsed) == 0 && this.parsedDrawable == null) {
					FeedsSyncThread.tryToPause();
					// The id is copied now because the holder may be rebound to another item
					// before the task finishes.
					final long itemID = holder._id;
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							return FeedsSyncItemParser.getUnparsedThumbPath(ItemsAdapter.this.context, holder._id, holder.altHref);
						}

						@Override
						protected void onPostExecute(String result) {
							// Only while this item is still the expanded one, and on its row only
							// while the row still shows it; the result may be null, in which case
							// no top drawable is shown.
							if (ItemsAdapter.this.parsedID == itemID) {
								ItemsAdapter.this.parsedDrawable = ImageHelper.INSTANCE.getResizedDrawable(ItemsAdapter.this.context, result, true, ItemsAdapter.this.maxImgWidth);
								if (holder._id == itemID) {
									holder.description.setCompoundDrawablesWithIntrinsicBounds(null, ItemsAdapter.this.parsedDrawable, null, null);
								}
							}
						}
					}.execute();
				}
				// Set before onPostExecute can run, since both run on the main thread, so the
				// task's parsedID check sees this item's id.
				this.parsedID = holder._id;
			}

			// The menu belongs to the fragment, so each fill overwrites its listeners and the
			// buttons always act on the most recently filled item.
			this.fragment.expMenu.expMenuReadState.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int scrollTo = position;
					// For the last row the scroll target is moved up one, e.g. with 10 items
					// position 9 scrolls to 8.
					if (scrollTo == getCursor().getCount() - 1) {
						scrollTo--;
					}
					new MarkItemsReadTask(ItemsAdapter.this.fragment, null, position, position, !holder.readState, scrollTo).execute();
				}
			});

			this.fragment.expMenu.expMenuExpand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					FeedsSyncThread.tryToPause();
					// Maps the adapter position to an on-screen child; a null child means the row
					// is off screen and nothing changes.
					final View childView = ItemsAdapter.this.fragment.getListView().getChildAt(position - ItemsAdapter.this.fragment.getListView().getFirstVisiblePosition());
					if (childView != null && childView.getTag() != null) {
						final ItemViewHolder holder = (ItemViewHolder) childView.getTag();
						ItemsAdapter.this.fragment.mFullPreviewEnabled = isChecked;
						holder.description.setMaxLines(isChecked ? Integer.MAX_VALUE : ItemsAdapter.this.syncViewSetting.summaryLength.getValue());
						// Target offset is the title's bottom plus medium padding; scrolling the
						// row's top to minus that value brings the description to the top of the
						// list.
						final int scrollTo = (int) (holder.title.getBottom() + ItemsAdapter.this.context.getResources().getDimension(R.dimen.padding_medium));
						if (-childView.getTop() != scrollTo) {
							// After the first smooth scroll settles, the listener removes itself
							// and scrolls once more if the target offset was not reached.
							ItemsAdapter.this.fragment.addOnListScrollListener(new AbsListView.OnScrollListener() {
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {
									if (scrollState == SCROLL_STATE_IDLE) {
										ItemsAdapter.this.fragment.removeOnListScrollListener(this);
										if (-childView.getTop() != scrollTo) {
											Util.smoothScrollToPositionFromTopCompat(ItemsAdapter.this.fragment.getListView(), position, -scrollTo);
										}
									}
								}

								@Override
								public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
									// not used
								}
							});
							Util.smoothScrollToPositionFromTopCompat(ItemsAdapter.this.fragment.getListView(), position, -scrollTo);
						}
					}
				}
			});

			this.fragment.expMenu.expMenuExtBrowser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The view setting decides between the in-app preview activity and an external
					// browser.
					if (ItemsAdapter.this.syncViewSetting.builtInBrowser) {
						ItemsPreviewActivity.startActivity(ItemsAdapter.this.context, holder.altHref, holder.itemID, ItemsAdapter.this.fragment.mCurFeed);
					} else {
						AndroidHelper.browserIntent(ItemsAdapter.this.context, holder.altHref);
					}
				}
			});

			this.fragment.expMenu.expMenuAddFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JReaderFilterEditActivity.startActivity(ItemsAdapter.this.context, holder._id, ItemsAdapter.this.fragment.mCurCategory, ItemsAdapter.this.fragment.mCurFeed);
				}
			});

			this.fragment.expMenu.expMenuShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new DialogShare(ItemsAdapter.this.context, holder.title.getText().toString(), holder.altHref, DialogShare.ShareType.SHARE_ITEM).show();
				}
			});
		}
		Util.cursorClose(cursor);
	}

	public void onListItemClick(final ListView listView, final View view, final int position, long id) {
		// collapse old expanded
		if (this.fragment.mCurExpandedPosition > -1) {
			// Child index accounts for both the first visible position and header views; an index
			// out of range means the expanded row is off screen, so there is no view to collapse.
			final int wantedChildPos = this.fragment.mCurExpandedPosition - listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
			if ((wantedChildPos >= 0) && (wantedChildPos < listView.getChildCount())) {
				final ItemViewHolder expandedHolder = (ItemViewHolder) listView.getChildAt(wantedChildPos).getTag();
				if (expandedHolder != null) {
					expandedHolder.title.setMaxLines(ItemsAdapter.COLLAPSED_TITLE_MAX_LINES);
					expandedHolder.expandedLayout.setVisibility(View.GONE);
				}
			}
		}

		// Clicking the already expanded row only collapses it; INVALID_POSITION is -1, which the
		// check above treats as nothing expanded.
		if (this.fragment.mCurExpandedPosition == position) {
			this.fragment.mCurExpandedPosition = ListView.INVALID_POSITION;
		} else {
			FeedsSyncThread.tryToPause();
			final ItemViewHolder holder = (ItemViewHolder) view.getTag();
			// Expansion runs 10 ms later, and mCurExpandedPosition is only updated inside the
			// runnable, after fillItem has run.
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					fillItem(holder);
					holder.title.setMaxLines(8);
					holder.expandedLayout.setVisibility(View.VISIBLE);
					ItemsAdapter.this.fragment.mCurExpandedPosition = position;
					holder.expandedLayout.startAnimation(ItemsAdapter.this.expandAnim);
					// The row is scrolled to the top; a second scroll after the list goes idle is
					// made only on Honeycomb and later.
					if (view.getTop() != 0) {
						Util.smoothScrollToPositionFromTopCompat(listView, position, 0);
						ItemsAdapter.this.fragment.addOnListScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(AbsListView mListView, int scrollState) {
								if (scrollState == SCROLL_STATE_IDLE) {
									ItemsAdapter.this.fragment.removeOnListScrollListener(this);
									if (view.getTop() != 0) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											Util.smoothScrollToPositionFromTopCompat(listView, position, 0);
										}
									}
								}
							}

							@Override
							public void onScroll(AbsListView mListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								// not used
							}
						});
					}
					ItemsAdapter.this.fragment.expMenu.showExpandedMenu();
				}
			}, 10);
		}
		// Sent for both expanding and collapsing clicks.
		AnalyticsHelper.INSTANCE.gaTrackEvent("CATEGORY_CLICK", "ACTION_LIST_ITEM", "Item expand/collapse", 0);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		this.fragment.getSherlockActivity().getMenuInflater().inflate(R.menu.items_list_context_menu, menu);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final ItemViewHolder holder = (ItemViewHolder) info.targetView.getTag();
		// The single menu entry toggles its label, so for a read item it offers marking unread.
		if (holder.readState) {
			menu.findItem(R.id.items_list_context_menu_mark_read).setTitle(R.string.items_list_context_menu_mark_unread_title);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final ItemViewHolder holder;
		switch (item.getItemId()) {
		case R.id.items_list_context_menu_mark_read:
			FeedsSyncThread.tryToPause();
			holder = (ItemViewHolder) info.targetView.getTag();
			int scrollTo = holder.position;
			// Same rule as the expanded menu: the last row scrolls to the one above it.
			if (scrollTo == getCursor().getCount() - 1) {
				scrollTo--;
			}
			new MarkItemsReadTask(this.fragment, null, holder.position, holder.position, !holder.readState, scrollTo).execute();
			return true;
		case R.id.items_list_context_menu_share:
			holder = (ItemViewHolder) info.targetView.getTag();
			new DialogShare(this.context, holder.title.getText().toString(), holder.altHref, DialogShare.ShareType.SHARE_ITEM).show();
			return true;
		case R.id.items_list_context_menu_external_browser:
			holder = (ItemViewHolder) info.targetView.getTag();
			AndroidHelper.browserIntent(this.context, holder.altHref);
			return true;
		case R.id.items_list_context_menu_add_filter:
			holder = (ItemViewHolder) info.targetView.getTag();
			JReaderFilterEditActivity.startActivity(this.context, holder._id, this.fragment.mCurCategory, this.fragment.mCurFeed);
			return true;
		}
		// Unknown menu ids return false so other handlers can process them.
		return false;
	}

	private void onStarredChanged(long _id, final int position, long crawlTimeMsec, boolean checked) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put("st_starred", checked ? 1 : 0);
		// The crawl time is multiplied by 10 only while below the bound, e.g. 1000000000000
		// becomes 10000000000000, which exceeds it, so toggling the star again leaves it
		// unchanged.
		if (crawlTimeMsec < 9999999999999L) {
			contentValues.put("crawlTimeMsec", crawlTimeMsec * 10);
		}
		this.fragment.feedsDB.update("Item", contentValues, "_id = ?", new String[] { String.valueOf(_id) });
		// Called after the update so the label listeners see the new starred state.
		JReaderProvider.notifyUpdateLabels(this.context);
	}

	private void setMaxImgDimensions() {
		if (this.maxImgWidth == 0) {
			// Usable width is the list width minus medium padding on both sides, e.g. 1080 − 2 ×
			// 16 = 1048 px; a result of 0 is measured again on the next call.
			this.maxImgWidth = (int) (this.fragment.getListView().getMeasuredWidth() - this.context.getResources().getDimension(R.dimen.padding_medium) * 2);
		}
	}
}
