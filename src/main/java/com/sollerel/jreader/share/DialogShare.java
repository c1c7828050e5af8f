/*
 * Shows a titled dialog listing five share targets and, when one is tapped, passes the stored text
 * and URL to the matching share helper, then closes. onCreate builds a ListView and sets this
 * dialog as its click listener before updateList fills it through the inner adapter, which draws
 * each ShareService as an icon-and-label row. onItemClick calls either the feed or the item
 * variant of each helper, depending on the ShareType fixed at construction.
 */
package com.sollerel.jreader.share;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

public class DialogShare extends AlertDialog implements AdapterView.OnItemClickListener {

	/**
	 * Targets offered in the list; the row order comes from the explicit adds in updateList, not
	 * from the order declared here.
	 */
	public enum ShareService {
		SHARE_GPLUS, SHARE_FB, SHARE_TW, SHARE_EMAIL, SHARE_OTHER;
	}

	/**
	 * Selects whether onItemClick calls each helper's shareFeed or shareItem variant.
	 */
	public enum ShareType {
		SHARE_ITEM, SHARE_FEED
	}

	private transient ListView listView;
	private final transient ShareType shareType;
	/**
	 * Passed as the text argument to the Facebook, Twitter, email and fallback helpers; the
	 * Google+ helper receives only shareURL.
	 */
	private final transient String shareText;
	private final transient String shareURL;

	public DialogShare(Context context, String shareText, String shareURL, ShareType type) {
		super(context);

		this.shareText = shareText;
		this.shareURL = shareURL;
		shareType = type;
	}

	@Override
	protected void onCreate(final Bundle savedState) {
		// AlertDialog installs its content, including the view and title set here, during
		// super.onCreate, so setView and setTitle must come first.
		listView = new ListView(getContext());
		setView(listView);
		setTitle(R.string.items_list_context_menu_share_title);
		super.onCreate(savedState);
		listView.setOnItemClickListener(this);
		updateList();
	}

	private void updateList() {

		// Builds a fresh list and adapter on each call; the order of the adds is the order shown,
		// so position 0 is SHARE_GPLUS and position 4 is SHARE_OTHER.
		listView.invalidate();
		List<ShareService> list = new ArrayList<ShareService>();

		list.add(ShareService.SHARE_GPLUS);
		list.add(ShareService.SHARE_FB);
		list.add(ShareService.SHARE_TW);
		list.add(ShareService.SHARE_EMAIL);
		list.add(ShareService.SHARE_OTHER);

		// The resource id 0 is never inflated, because ShareAdapter.getView builds its own
		// TextView rows.
		listView.setAdapter(new ShareAdapter(getContext(), 0, list));
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// The adapter holds ShareService values, so the item at the tapped position casts
		// directly; for example, position 2 yields SHARE_TW.
		ShareService shareService = (ShareService) parent.getItemAtPosition(position);

		// A null shareType matches neither branch, so nothing is shared but the dialog still
		// closes below.
		if (shareType == ShareType.SHARE_FEED) {
			switch (shareService) {
			case SHARE_GPLUS:
						GPlusShare.shareFeed(getContext(), shareURL);
				break;
			case SHARE_FB:
						FacebookShareActivity.shareFeed(getContext(), shareText, shareURL);
				break;
			case SHARE_TW:
						TwitterShare.shareFeed(getContext(), shareText, shareURL);
				break;
			case SHARE_EMAIL:
						EmailShare.shareFeed(getContext(), shareText, shareURL);
				break;
			case SHARE_OTHER:
						ShareHelper.shareFeed(getContext(), shareText, shareURL);
				break;
			}
		} else if (shareType == ShareType.SHARE_ITEM) {
			switch (shareService) {
			case SHARE_GPLUS:
						GPlusShare.shareItem(getContext(), shareURL);
				break;
			case SHARE_FB:
						FacebookShareActivity.shareItem(getContext(), shareText, shareURL);
				break;
			case SHARE_TW:
						TwitterShare.shareItem(getContext(), shareText, shareURL);
				break;
			case SHARE_EMAIL:
						EmailShare.shareItem(getContext(), shareText, shareURL);
				break;
			case SHARE_OTHER:
						ShareHelper.shareItem(getContext(), shareText, shareURL);
				break;
						default:
			}
		}

		// Runs after the chosen helper has been started, whichever branch was taken.
		dismiss();
	}

	/**
	 * Binds each ShareService to a single TextView row with its icon on the left.
	 */
	private class ShareAdapter extends ArrayAdapter<ShareService> {

		public ShareAdapter(Context context, int textViewResourceId, List<ShareService> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Padding and text style are set only on newly created views; a recycled convertView
			// already has them, so only its text and icon are reset below.
			if (convertView == null) {
				TextView tv = new TextView(getContext());
				int paddingLarge;
				int paddingMedium;
				paddingLarge = getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
				paddingMedium = getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);
				tv.setPadding(paddingLarge, paddingLarge, paddingLarge, paddingLarge);
				tv.setCompoundDrawablePadding(paddingMedium);
				tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
				convertView = tv;
			}
			TextView textView = (TextView) convertView;
			ShareService shareService = getItem(position);

			switch (shareService) {
			case SHARE_GPLUS:
				textView.setText(R.string.dlg_share_gplus_title);
				// The three zeros leave the top, right and bottom drawable slots empty, so the
				// icon sits left of the label.
				textView.setCompoundDrawablesWithIntrinsicBounds(ResourceLoader.icIdShareGPlus, 0, 0, 0);
				break;
			case SHARE_FB:
				textView.setText(R.string.dlg_share_fb_title);
				textView.setCompoundDrawablesWithIntrinsicBounds(ResourceLoader.icIdShareFB, 0, 0, 0);
				break;
			case SHARE_TW:
				textView.setText(R.string.dlg_share_twitter_title);
				textView.setCompoundDrawablesWithIntrinsicBounds(ResourceLoader.icIdShareTW, 0, 0, 0);
				break;
			case SHARE_EMAIL:
				textView.setText(R.string.dlg_share_email_title);
				textView.setCompoundDrawablesWithIntrinsicBounds(ResourceLoader.icIdShareEmail, 0, 0, 0);
				break;
			case SHARE_OTHER:
				textView.setText(R.string.dlg_share_more_title);
				textView.setCompoundDrawablesWithIntrinsicBounds(ResourceLoader.icIdShare, 0, 0, 0);
				break;
			}

			return convertView;
		}
	}

}
