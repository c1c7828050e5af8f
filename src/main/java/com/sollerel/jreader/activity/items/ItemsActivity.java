package com.sollerel.jreader.activity.items;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollerel.jreader.JReaderActivity;
import com.sollerel.jreader.R;

/**
 * Activity hosting the items list
 * 
 */
public class ItemsActivity extends JReaderActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items_fragment_activity);
	}

	/**
	 * Starts a new items activity.
	 * 
	 * @param ctx
	 *            context running the activity
	 * @param categoryId
	 *            the category from which to get items from
	 * @param feedId
	 *            the feed from which to get items from
	 */
	public static void newActivity(Context ctx, long categoryId, long feedId) {
		// create an intent to start the activity
		Intent intent = new Intent();
		// Both ids go in as long extras under these keys; the receiving side must read them back
		// as longs with the same names.
		intent.setClass(ctx, ItemsActivity.class);
		// put parameters
		intent.putExtra("curCategory", categoryId);
		intent.putExtra("curFeed", feedId);
		// start without a transition animation
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// start activity
		ctx.startActivity(intent);
	}

}
