package com.sollerel.jreader.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.ThemeHelper;

/**
 * @class JSherlockActivity
 *        <p>
 *        Applies the app theme and includes the Google Analytics page view tracking.
 */
public class JSherlockActivity extends SherlockActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    ThemeHelper.INSTANCE.setAppTheme(this);
    super.onCreate(savedInstanceState);
    AnalyticsHelper.INSTANCE.gaTrackPageView(this);
  }

}
