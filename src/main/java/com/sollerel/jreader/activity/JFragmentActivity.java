package com.sollerel.jreader.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.ThemeHelper;

/**
 * @class JFragmentActivity
 *        <p>
 *        Applies the app theme and includes the Google Analytics page view tracking.
 */
public class JFragmentActivity extends FragmentActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    ThemeHelper.INSTANCE.setAppTheme(this);
    super.onCreate(savedInstanceState);
    AnalyticsHelper.INSTANCE.gaTrackPageView(this);
  }

}
