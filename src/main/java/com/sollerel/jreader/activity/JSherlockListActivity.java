package com.sollerel.jreader.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.ThemeHelper;

/**
 * @class JSherlockListActivity
 *        <p>
 *        Applies the app theme and includes the Google Analytics page view tracking.
 */
public class JSherlockListActivity extends SherlockListActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    ThemeHelper.INSTANCE.setAppTheme(this);
    super.onCreate(savedInstanceState);
    AnalyticsHelper.INSTANCE.gaTrackPageView(this);
  }

}
