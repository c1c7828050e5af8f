/*
 * Lets the user create or edit a filter that matches feed items by plain text or regex, optionally
 * limited to one label or one feed. onCreate opens the feeds database and builds every widget and
 * spinner adapter first. It then either loads an existing filter by ID or prefills the text with
 * an item's title. Saving validates the text and copies the form into a JReaderFilter, which is
 * written through FilterHelper. Listeners are then notified and, if the filter is enabled, it is
 * applied on a background thread before the activity closes. Position 0 of each spinner stands for
 * "any" and is stored as null.
 */
package com.sollerel.jreader.filter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.JReaderProvider;
import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.JSherlockActivity;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.util.ArrayList;

public class JReaderFilterEditActivity extends JSherlockActivity {

  /**
   * Intent extra keys. ARG_FILTER_ID selects edit mode and wins over ARG_ITEM_ID when both are
   * present.
   */
  public static final String ARG_FILTER_ID = "argFilterID";
  public static final String ARG_ITEM_ID = "argItemID";
  public static final String ARG_CATEGORY_ID = "argCategoryID";
  public static final String ARG_FEED_ID = "argFeedID";

  // Database
  private transient SQLiteDatabase feedsDB;
  // Local variables
  private transient long mFilterID;
  /**
   * These IDs stay 0 when their extra is absent. The set-to-current buttons treat 0 as having no
   * item context and do nothing.
   */
  private transient long mItemID;
  private transient long mFeedID;
  private transient long mCategoryID;
  /**
   * Null until loadFilter runs or the first save. onButtonSaveClick builds a new, enabled filter
   * only in that case.
   */
  private transient JReaderFilter filter;

  /**
   * Both spinners reserve position 0 for an "any" entry, which maps to a null label or feed.
   */
  private transient Spinner spinerLabels;
  private transient Spinner spinerFeeds;
  private transient ArrayAdapter<String> adapterLabels;
  private transient ArrayAdapter<String> adapterFeeds;

  private transient EditText edittextFilter;
  private transient RadioButton radioTypeText;
  private transient RadioButton radioTypeRegex;

  private transient ImageButton imagebtnSetLabel;
  private transient ImageButton imagebtnSetFeed;

  private transient CheckBox chboxSearchCont;
  private transient Spinner spinnerCondition;

  private transient Spinner spinnerAction;

  @Override
  public void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    setContentView(R.layout.activity_filter);
    feedsDB = FeedsSyncOpenHelper.getFeedsDB(this);
    // Must run before loading, because loadFilter and the title prefill write into the widgets and
    // adapters that initControls creates.
    initControls();
    // Find what we have to do
    final Intent intent = getIntent();
    if (intent.hasExtra(ARG_FILTER_ID)) { // Edit existing filter
      mFilterID = intent.getLongExtra(ARG_FILTER_ID, 0);
      // The stored filter's values overwrite the preference defaults that initControls applied.
      loadFilter(mFilterID);
    } else if (intent.hasExtra(ARG_ITEM_ID)) { // Create filter from item's title
      mItemID = intent.getLongExtra(ARG_ITEM_ID, 0);
      if (intent.hasExtra(ARG_CATEGORY_ID)) {
        mCategoryID = intent.getLongExtra(ARG_CATEGORY_ID, 0);
      }
      if (intent.hasExtra(ARG_FEED_ID)) {
        mFeedID = intent.getLongExtra(ARG_FEED_ID, 0);
      }
      // If the item has no row, the text stays empty and validation blocks saving until the user
      // types something.
      final Cursor cursorTitle = feedsDB.rawQuery("SELECT title FROM Item WHERE _id =?",
          Util.stringArray(mItemID));
      if (Util.cursorMoveToFirst(cursorTitle)) {
        final String title = cursorTitle.getString(0);
        edittextFilter.setText(title);
        // Puts the cursor at the end, so typing appends to the title.
        edittextFilter.setSelection(title.length());
      }
      Util.cursorClose(cursorTitle);
    }
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getSherlock().getMenuInflater().inflate(R.menu.activity_filter, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.activity_filter_menu_save:
        // The action bar's save button takes the same path as the form button. Null is passed
        // because onButtonSaveClick never reads its view argument.
        onButtonSaveClick(null);
        break;
      default:
        return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Expects getFilterByID to return a filter with non-null filterText. Spinner positions are found
   * by the stored label and feed strings, not by saved indexes.
   */
  private void loadFilter(final long _id) {
    filter = FilterHelper.INSTANCE.getFilterByID(this, _id);
    // Position 0 is the "any label" entry, so a null label maps to it. A label or feed that is no
    // longer in the list is added to it, so that saving keeps it.
    if (filter.label != null && adapterLabels.getPosition(filter.label) < 0) {
      adapterLabels.add(filter.label);
    }
    if (filter.feed != null && adapterFeeds.getPosition(filter.feed) < 0) {
      adapterFeeds.add(filter.feed);
    }
    spinerLabels.setSelection(filter.label == null ? 0 : adapterLabels.getPosition(filter.label));
    spinerFeeds.setSelection(filter.feed == null ? 0 : adapterFeeds.getPosition(filter.feed));
    edittextFilter.setText(filter.filterText);
    edittextFilter.setSelection(filter.filterText.length());
    // Type 0 is plain text, anything else is a regex
    radioTypeText.setChecked(filter.type == FilterOpenHelper.FILT_TYPE_TEXT);
    radioTypeRegex.setChecked(filter.type != FilterOpenHelper.FILT_TYPE_TEXT);
    chboxSearchCont.setChecked(filter.searchContent);
    // Condition and action are stored as spinner positions, so reordering those spinner entries
    // changes the meaning of saved filters.
    spinnerCondition.setSelection(filter.condition);
    spinnerAction.setSelection(filter.action);
  }

  /**
   * If validation fails nothing is written, and the activity stays open with the error shown on
   * the text field.
   */
  public void onButtonSaveClick(final View v) {
    if (validateFields()) {
      if (filter == null) {
        filter = new JReaderFilter();
        filter.enabled = true;
      }
      filter.filterText = edittextFilter.getText().toString();
      filter.type = radioTypeText.isChecked() ? FilterOpenHelper.FILT_TYPE_TEXT : FilterOpenHelper.FILT_TYPE_REGEX;
      // Example: with "any label" at 0 and "News" at 1, position 1 stores "News" and position 0
      // stores null.
      filter.label = spinerLabels.getSelectedItemPosition() == 0 ? null : (String) spinerLabels.getSelectedItem();
      filter.feed = spinerFeeds.getSelectedItemPosition() == 0 ? null : (String) spinerFeeds.getSelectedItem();
      filter.searchContent = chboxSearchCont.isChecked();
      filter.condition = spinnerCondition.getSelectedItemPosition();
      filter.action = spinnerAction.getSelectedItemPosition();
      // mFilterID is nonzero only in edit mode or after an earlier save here, so only then does
      // the filter carry that _id into writeOrUpdateFilter.
      if (mFilterID != 0) {
        filter._id = mFilterID;
      }
      mFilterID = FilterHelper.INSTANCE.writeOrUpdateFilter(this, filter, false);
      // Send update notification
      FilterProvider.notifyUpdate(this);
      if (filter.enabled) {
        Toast.makeText(this, R.string.activity_filter_toast_filter_added_and_applied_text, Toast.LENGTH_SHORT).show();
        final Context activity = this;
        // The filter is applied off the UI thread, with database handles opened inside the thread.
        // The thread shares this same filter object.
        final Thread thread = new Thread(new Runnable() {
          public void run() {
            final SQLiteDatabase feedsDB = FeedsSyncOpenHelper.getFeedsDB(activity);
            final SQLiteDatabase filtersDB = FilterOpenHelper.getFiltersDB(activity);
            FilterHelper.INSTANCE.applyFilter(filtersDB, feedsDB, filter, true);
            JReaderProvider.notifyUpdateAll(activity); // make sure it's processed after filters
          }
        });
        thread.start();
      } else {
        Toast.makeText(this, R.string.activity_filter_toast_filter_added_text, Toast.LENGTH_SHORT).show();
      }
      // Called right after the thread starts, so the filter may still be applying after the
      // activity closes.
      finish();
    }
  }

  private void initControls() {
    initLabels();
    initFeeds();
    imagebtnSetFeed = (ImageButton) findViewById(R.id.activity_filter_imagebutton_feeds_settocurrent);
    imagebtnSetLabel = (ImageButton) findViewById(R.id.activity_filter_imagebutton_labels_settocurrent);
    chboxSearchCont = (CheckBox) findViewById(R.id.activity_filter_checkbox_searchcontent);
    spinnerCondition = (Spinner) findViewById(R.id.activity_filter_spinner_condition);
    radioTypeText = (RadioButton) findViewById(R.id.activity_filter_radio_type_text);
    radioTypeRegex = (RadioButton) findViewById(R.id.activity_filter_radio_type_regex);
    edittextFilter = (EditText) findViewById(R.id.activity_filter_edittext_filter);
    spinnerAction = (Spinner) findViewById(R.id.activity_filter_spinner_action);
    // The condition spinner is usable only for text filters, and the regex listener disables it.
    // These listeners also fire when loadFilter's setChecked changes a button's state.
    radioTypeText.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
          spinnerCondition.setEnabled(true);
        }
      }
    });
    radioTypeRegex.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
          spinnerCondition.setEnabled(false);
        }
      }
    });

    // Defaults for a new filter, taken from PrefsHelper.
    chboxSearchCont.setChecked(PrefsHelper.FILTER_DEFAULTS_SEARCH_CONTENT);
    spinnerCondition.setSelection(PrefsHelper.FILTER_DEFAULTS_SEARCH_CONDITION);
    spinnerAction.setSelection(PrefsHelper.FILTER_DEFAULTS_ACTION);
  }

  private void initLabels() {
    spinerLabels = (Spinner) findViewById(R.id.activity_filter_spinner_labels);
    // Any selection re-enables the set-to-current label button, which disables itself after a
    // successful lookup.
    spinerLabels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long _id) {
        imagebtnSetLabel.setEnabled(true);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
      }
    });
    final ArrayList<String> spinLabelsArrList = new ArrayList<String>();
    spinLabelsArrList.add(getString(R.string.activity_filter_text_any_label));
    final StringBuilder categorySQL = new StringBuilder();
    // Distinct, non-null labels of the current accounts, minus those matched by
    // getUnlabeledCatQuery, sorted by name. Labels are kept as strings, so a label shared by
    // several accounts shows once.
    categorySQL.append("SELECT DISTINCT Category.label FROM Category WHERE ")
        .append("Category.account_id IN (")
        .append(DBHelper.INSTANCE.getAccountsQuery(JRAccountHelper.accountsList)).append(") AND ")
        .append("Category.label NOT IN (")
        .append(DBHelper.INSTANCE.getUnlabeledCatQuery(JRAccountHelper.accountsList)).append(")")
        .append(" AND Category.label IS NOT NULL ORDER BY Category.label");
    final Cursor cursor = feedsDB.rawQuery(categorySQL.toString(), null);
    if (Util.cursorMoveToFirst(cursor)) {
      do {
        spinLabelsArrList.add(cursor.getString(0));
      } while (cursor.moveToNext());
    }
    Util.cursorClose(cursor);
    adapterLabels = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinLabelsArrList);
    adapterLabels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinerLabels.setAdapter(adapterLabels);
  }

  private void initFeeds() {
    spinerFeeds = (Spinner) findViewById(R.id.activity_filter_spinner_feeds);
    spinerFeeds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long _id) {
        // Picking a specific feed disables the label spinner, and "any feed" re-enables it. The
        // label selection itself is not cleared and is still saved.
        if (pos == 0) {
          spinerLabels.setEnabled(true);
        } else {
          spinerLabels.setEnabled(false);
        }
        imagebtnSetFeed.setEnabled(true);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
      }
    });
    final ArrayList<String> spinFeedsArrList = new ArrayList<String>();
    spinFeedsArrList.add(getString(R.string.activity_filter_text_any_feed));
    final StringBuilder feedsSQL = new StringBuilder();
    // Only titles go into the list, so filters refer to a feed by its title. Two feeds with the
    // same title appear twice, and getPosition finds the first.
    feedsSQL.append("SELECT Feed.title, Feed.feed_id FROM Feed WHERE ")
        .append("Feed.account_id IN (")
        .append(DBHelper.INSTANCE.getAccountsQuery(JRAccountHelper.accountsList)).append(")")
        .append(" AND Feed.title IS NOT NULL ORDER BY Feed.title");
    final Cursor cursor = feedsDB.rawQuery(feedsSQL.toString(), null);
    if (Util.cursorMoveToFirst(cursor)) {
      do {
        spinFeedsArrList.add(cursor.getString(0));
      } while (cursor.moveToNext());
    }
    Util.cursorClose(cursor);
    adapterFeeds = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinFeedsArrList);
    adapterFeeds.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinerFeeds.setAdapter(adapterFeeds);
  }

  private boolean validateFields() {
    // Example: "ab" has length 2 and is rejected as too short, while "abc" passes.
    final int elen = edittextFilter.getText().toString().length();
    if (elen == 0) {
      edittextFilter.setError(getString(R.string.activity_filter_edittext_validation_error_empty));
      return false;
    } else if (elen < 3) {
      edittextFilter.setError(getString(R.string.activity_filter_edittext_validation_error_too_short));
      return false;
    }
    return true;
  }

  public void onBtnSetFeedClick(final View v) {
    // Skipped while the feed spinner is disabled or no feed ID came in the intent. Once the feed
    // row is found, the button is disabled even if its title is not in the list.
    if (spinerFeeds.isEnabled() && mFeedID > 0) {
      final Cursor cursorFeedTitle = feedsDB.rawQuery("SELECT title FROM Feed WHERE _id =?",
          Util.stringArray(mFeedID));
      if (Util.cursorMoveToFirst(cursorFeedTitle)) {
        final int feedPos = adapterFeeds.getPosition(cursorFeedTitle.getString(0));
        if (feedPos >= 0) {
          spinerFeeds.setSelection(feedPos);
        }
        imagebtnSetFeed.setEnabled(false);
      }
      Util.cursorClose(cursorFeedTitle);
    }
  }

  public void onBtnSetLabelClick(final View v) {
    // Works like onBtnSetFeedClick, but looks up the category's label and selects it in the label
    // spinner.
    if (spinerLabels.isEnabled() && mCategoryID > 0) {
      final Cursor cursorCatTitle = feedsDB.rawQuery("SELECT label FROM Category WHERE _id =?",
          Util.stringArray(mCategoryID));
      if (Util.cursorMoveToFirst(cursorCatTitle)) {
        final int labelPos = adapterLabels.getPosition(cursorCatTitle.getString(0));
        if (labelPos >= 0) {
          spinerLabels.setSelection(labelPos);
        }
        imagebtnSetLabel.setEnabled(false);
      }
      Util.cursorClose(cursorCatTitle);
    }
  }

  /**
   * Shows the help layout in a dialog whose only button dismisses it.
   */
  public void onBtnHelpClick(final View v) {
    final View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_filter_help_dialog,
        (ViewGroup) findViewById(R.id.activity_filter_help_dialog_root));
    final AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
    aDialog.setTitle(R.string.activity_filter_dialog_help_title);
    aDialog.setPositiveButton(android.R.string.ok, null);
    aDialog.setView(dialogView);
    aDialog.create().show();
  }

  public void onButtonCancelClick(final View v) {
    finish();
  }

  /**
   * Opens the editor in create-from-item mode and always passes all three IDs. A category or feed
   * ID of 0 leaves the matching set-to-current button inactive.
   */
  public static void startActivity(final Context context, final long item_id, final long category_id, final long feed_id) {
    final Intent startIntent = new Intent(context, JReaderFilterEditActivity.class);
    startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // Disables slide animation
    startIntent.putExtra(ARG_ITEM_ID, item_id);
    startIntent.putExtra(ARG_CATEGORY_ID, category_id);
    startIntent.putExtra(ARG_FEED_ID, feed_id);
    context.startActivity(startIntent);
  }

}
