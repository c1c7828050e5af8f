package com.sollerel.jreader.activity.categories;

import android.os.Bundle;

import com.sollerel.jreader.JReaderActivity;
import com.sollerel.jreader.R;
import com.sollerel.jreader.changelog.ChangeLogTask;
import com.sollerel.jreader.preferences.PrefsHelper;

public class CategoriesActivity extends JReaderActivity {
  @Override
  public void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    setContentView(R.layout.categories_fragment_activity);

    this.setTitle(this.getString(R.string.app_name));
    getSupportActionBar().setHomeButtonEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    PrefsHelper.setSyncUserAgent(this);

    new ChangeLogTask(this, false).execute();
  }
}
