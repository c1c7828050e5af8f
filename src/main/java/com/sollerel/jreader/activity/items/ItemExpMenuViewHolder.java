package com.sollerel.jreader.activity.items;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sollerel.jreader.R;

/**
 * An implementation of at item view holder for expanded item menu.
 * 
 */
public class ItemExpMenuViewHolder {

	/**
	 * An animation used when the menu is about to show up
	 */
	private final transient Animation fadeInAnimation;

	/**
	 * An animation used when the menu is about to hide
	 */
	private final transient Animation fadeOutAnimation;

	/**
	 * The layout holding the menu
	 */
	protected LinearLayout expMenuLayout;

	/**
	 * The share button
	 */
	protected ImageButton expMenuShare;

	/**
	 * The add filter button
	 */
	protected ImageButton expMenuAddFilter;

	/**
	 * The "Open in external browser" button
	 */
	protected ImageButton expMenuExtBrowser;

	/**
	 * The "Expand preview" checkbox
	 */
	protected CheckBox expMenuExpand;

	/**
	 * The "Unread/Read" checkbox
	 */
	protected CheckBox expMenuReadState;

	/**
	 * Constructs a new ItemExpMenuViewHolder.
	 * 
	 * @param myFragment
	 *            the ItemsFragment to hold hold
	 */
	protected ItemExpMenuViewHolder(final ItemsFragment myFragment) {

		// initialize the views
		Activity activity = myFragment.getActivity();
		// The views are looked up in the activity, not in a list row, so one menu is shared by all
		// items and the fragment's view must already be attached.
		this.expMenuLayout = (LinearLayout) activity
				.findViewById(R.id.items_list_expanded_menu_layout);
		this.expMenuShare = (ImageButton) activity
				.findViewById(R.id.items_list_expanded_menu_share);
		this.expMenuAddFilter = (ImageButton) activity
				.findViewById(R.id.items_list_expanded_menu_add_filter);
		this.expMenuExtBrowser = (ImageButton) activity
				.findViewById(R.id.items_list_expanded_menu_ext_browser);
		this.expMenuExpand = (CheckBox) activity
				.findViewById(R.id.items_list_expanded_menu_expand_preview);
		this.expMenuReadState = (CheckBox) activity
				.findViewById(R.id.items_list_expanded_menu_read_state);

		// empty click listener on the expand checkbox
		expMenuExpand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		// hide only if needed
		this.expMenuLayout.setVisibility(myFragment.mCurExpandedPosition < 0
				? View.GONE
				: View.VISIBLE);

		// create the animations
		this.fadeInAnimation = new AlphaAnimation(0f, 1f);
		this.fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		this.fadeInAnimation.setDuration(400);

		// The fade-out only animates alpha; the listener below is what finally removes the layout
		// from the flow when it ends.
		this.fadeOutAnimation = new AlphaAnimation(1f, 0f);
		this.fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
		this.fadeOutAnimation.setDuration(400);
		this.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Setting GONE here, not in hideExpandedMenu, keeps the menu drawn while it fades.
				ItemExpMenuViewHolder.this.expMenuLayout
						.setVisibility(View.GONE);
			}
		});

		// add a scroll listener to show the expanded menu only when needed
		myFragment.addOnListScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The upper bound is inclusive, so the menu also stays up when the expanded item
				// sits one past the last visible row; with first 10 and count 5, positions 10 to
				// 15 keep it shown.
				if (myFragment.mCurExpandedPosition >= firstVisibleItem
						&& myFragment.mCurExpandedPosition <= (firstVisibleItem + visibleItemCount)) {
					showExpandedMenu();
				} else {
					ItemExpMenuViewHolder.this.hideExpandedMenu();
				}
			}
		});
	}

	/**
	 * Re-show the menu or show it if it's hidden.
	 */
	public void showExpandedMenu() {
		// Only a GONE menu is faded in; while a fade-out is still running the layout is still
		// VISIBLE, so a scroll back during that fade won't restart the fade-in.
		if (this.expMenuLayout.getVisibility() == View.GONE) {
			// Clearing first stops a running fade so the new animation starts from its own initial
			// alpha.
			this.expMenuLayout.clearAnimation();
			this.expMenuLayout.setVisibility(View.VISIBLE);
			this.expMenuLayout.startAnimation(this.fadeInAnimation);
		}
	}

	/**
	 * Hide the menu if it's shown
	 */
	public void hideExpandedMenu() {
		// A menu that is already GONE or fading out is left alone, so repeated scroll events don't
		// restart the fade-out.
		if (this.expMenuLayout.getVisibility() == View.VISIBLE && this.expMenuLayout.getAnimation() != this.fadeOutAnimation) {
			this.expMenuLayout.clearAnimation();
			this.expMenuLayout.startAnimation(this.fadeOutAnimation);
		}
	}
}
