/*
 * Hosts the filter manager screen by inflating its layout, and turns off transition animations on
 * entering and leaving.
 */
package com.sollerel.jreader.filter;

import android.os.Bundle;

import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.JSherlockFragmentActivity;

public class FilterManagerActivity extends JSherlockFragmentActivity {

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Zero for both resources disables the window animation; onPause does the same when
        // leaving.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_filter_manager);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

}
