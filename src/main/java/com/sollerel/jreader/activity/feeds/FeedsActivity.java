package com.sollerel.jreader.activity.feeds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollerel.jreader.JReaderActivity;
import com.sollerel.jreader.R;

/**
 * Displays the feeds list to select.
 */
public class FeedsActivity extends JReaderActivity {

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.feeds_fragment_activity);
        this.setTitle(getString(R.string.app_name));
    }

    /**
     * Creates a new activity displaying the feeds list.
     *
     * @param context
     *            the context of the activity to be started.
     * @param curCategory
     *            current selected category.
     * @param curFeed
     *            current feed.
     */
    public static void newActivity(final Context context, final long curCategory, final long curFeed) {
        // Both ids are passed as extras under the same keys that FeedsFragment uses for its
        // arguments.
        final Intent intent = new Intent();
        intent.setClass(context, FeedsActivity.class);
        intent.putExtra("curCategory", curCategory);
        intent.putExtra("curFeed", curFeed);
        // Feed lists open without a transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
