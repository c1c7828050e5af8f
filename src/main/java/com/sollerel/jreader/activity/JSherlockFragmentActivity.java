package com.sollerel.jreader.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.ThemeHelper;

/**
 * @class JSherlockFragmentActivity
 *        <p>
 *        Applies the app theme and includes the Google Analytics page view tracking.
 */
public class JSherlockFragmentActivity extends SherlockFragmentActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    ThemeHelper.INSTANCE.setAppTheme(this);
    super.onCreate(savedInstanceState);
    AnalyticsHelper.INSTANCE.gaTrackPageView(this);
  }

}
