/*
 * Chooses one account, then loads that account's bundles on a worker thread into a list, and
 * offers directory search and adding a feed by URL from the menu. emailAddress is the shared
 * state. Only onAccountChosen sets it, it is saved across recreation, and every search, subscribe
 * and bundle request passes it on, so it is null until an account is chosen. The adapter wraps the
 * bundles field directly, so LoadBundlesTask refills that list and then notifies the adapter.
 * Selecting a bundle asks for confirmation, then subscribes to the whole bundle through a
 * TaskAddNewSubscription whose background step is replaced.
 */
package com.sollerel.jreader.feedmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.activity.JSherlockListActivity;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed manager for one account, chosen first when there are several: directory search, adding a
 * feed by its URL, and the bundles the account can subscribe to as a whole.
 */
public class FeedManagerActivity extends JSherlockListActivity {

  /**
   * Key under which onSaveInstanceState stores the chosen account, read back by onCreate.
   */
  private static final String STATE_EMAIL = "email";

  private transient String emailAddress;

  private transient BundlesAdapter adapter;

  private final transient List<FeedBundle> bundles = new ArrayList<FeedBundle>();

  private transient View viewLoading;

  private transient View viewNoBundles;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ResourceLoader.loadResourceIDs(this, false);
    setContentView(R.layout.activity_feed_manager);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    viewLoading = findViewById(R.id.activity_feed_manager_linearLayout_loading);
    viewNoBundles = findViewById(R.id.activity_feed_manager_textView_no_bundles);

    // Set up before any account is chosen, over the still empty bundles list.
    adapter = new BundlesAdapter();
    setListAdapter(adapter);

    // This database read runs on the UI thread. A null or empty result finishes the activity at
    // once with a toast.
    final ArrayList<String> accountsList = JRAccountHelper.INSTANCE.readAccountEmailsFromDB(this);

    if (accountsList == null || accountsList.isEmpty()) {
      Toast.makeText(this, R.string.activity_add_feed_url_toast_no_accounts, Toast.LENGTH_LONG)
          .show();
      finish();
    } else if (savedInstanceState != null
        && accountsList.contains(savedInstanceState.getString(STATE_EMAIL))) {
      // After recreation, the saved account is reused without asking again, but only while it is
      // still among the accounts. A removed account falls through to the cases below.
      onAccountChosen(savedInstanceState.getString(STATE_EMAIL));
    } else if (accountsList.size() == 1) {
      // With exactly one account there is nothing to choose, so no dialog is shown.
      onAccountChosen(accountsList.get(0));
    } else {
      // The listener reads this array, so the index which from setItems maps straight to an email.
      final String[] emails = accountsList.toArray(new String[accountsList.size()]);
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.activity_feed_manager_account_dialog_title);
      builder.setItems(emails, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          onAccountChosen(emails[which]);
        }
      });
      // Without an account there is nothing to manage.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
          finish();
        }
      });
      builder.create().show();
    }
  }

  private void onAccountChosen(final String email) {
    // Each call starts a new load, whose result replaces the list in onPostExecute.
    emailAddress = email;
    getSupportActionBar().setSubtitle(emailAddress);
    new LoadBundlesTask().execute();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // May still be null when no account has been chosen yet.
    outState.putString(STATE_EMAIL, emailAddress);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getSherlock().getMenuInflater().inflate(R.menu.activity_feed_manager_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Starts as true, so only the default case defers to the superclass.
    boolean handled = true;

    switch (item.getItemId()) {
    case R.id.activity_feed_manager_menu_search:
      FeedSearchActivity.startActivity(this, emailAddress);
      break;
    case R.id.activity_feed_manager_menu_add_url:
      showAddURLDialog();
      break;
    case android.R.id.home:
      finish();
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  private void showAddURLDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.activity_feed_manager_add_url_dialog_title);
    builder.setNegativeButton(android.R.string.no, null);
    // A null listener still creates the button, and its real handler is attached once the dialog
    // is shown.
    builder.setPositiveButton(android.R.string.yes, null);

    final View dlgView = LayoutInflater.from(this).inflate(R.layout.dlg_std_input, null);
    builder.setView(dlgView);
    final EditText editText = (EditText) dlgView.findViewById(R.id.dlg_std_input_editText);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

    final AlertDialog dialog = builder.create();
    // The dialog must be shown before its buttons can be found by id.
    dialog.show();
    // Replaces the default click handling so an invalid URL keeps the dialog open with an error.
    final Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        String url = editText.getText().toString().trim();
        // The success check of the subscription compares the server's "feed/http..." stream id
        // with the URL, so a URL without a scheme gets http://.
        if (url.indexOf("://") < 0) {
          url = "http://" + url;
        }

        // Clears any earlier error first, so a corrected entry does not keep a stale message.
        editText.setError(null);
        if (!Patterns.WEB_URL.matcher(url).matches()) {
          editText.setError(getString(R.string.activity_feed_manager_add_url_dialog_edittext_error));
        } else {
          // The dialog closes only for a valid URL. The task shows its own progress dialog and
          // result toast.
          new TaskAddNewSubscription(FeedManagerActivity.this, emailAddress, url, false).execute();
          dialog.dismiss();
        }
      }
    });
  }

  @Override
  protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
    final FeedBundle feedBundle = adapter.getItem(position);

    final StringBuilder message =
        new StringBuilder(getString(R.string.activity_feed_manager_bundle_dialog_message,
            feedBundle.title));
    message.append('\n');
    // subscriptions is never null here, because FeedManagerHelper.getBundles replaces a missing
    // list with an empty one.
    for (final FeedBundle.BundleSubscription bundleSubscription : feedBundle.subscriptions) {
      message.append('\n').append(bundleSubscription.title);
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(feedBundle.title);
    builder.setMessage(message.toString());
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // The progress and the answers of a single feed; the bundle goes in one edit.
        new TaskAddNewSubscription(FeedManagerActivity.this, emailAddress, null, false) {
          @Override protected Boolean doInBackground(final Void... params) {
            return GReaderHelper.INSTANCE.addBundleSubscription(FeedManagerActivity.this,
                feedBundle, emailAddress, false);
          }
        }.execute();
      }
    });
    builder.setNegativeButton(android.R.string.no, null);
    builder.create().show();
  }

  /**
   * Bundle rows: icon, title and the number of feeds.
   */
  private class BundlesAdapter extends ArrayAdapter<FeedBundle> {

    BundlesAdapter() {
      // Wraps the bundles field itself, so refilling that list and calling notifyDataSetChanged
      // updates the rows. The resource id 0 is unused because getView inflates its own row layout.
      super(FeedManagerActivity.this, 0, bundles);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      // Reuses a recycled row when one is given, and only inflates a new one otherwise.
      if (convertView == null) {
        convertView =
            LayoutInflater.from(FeedManagerActivity.this).inflate(
                R.layout.activity_feed_manager_list_item, parent, false);
      }

      final FeedBundle feedBundle = getItem(position);
      ((ImageView) convertView.findViewById(R.id.activity_feed_manager_list_item_imageView_icon))
          .setImageResource(ResourceLoader.icIdBundle);
      ((TextView) convertView.findViewById(R.id.activity_feed_manager_list_item_textView_title))
          .setText(feedBundle.title);
      ((TextView) convertView.findViewById(R.id.activity_feed_manager_list_item_textView_feeds))
          .setText(getString(R.string.activity_feed_manager_list_item_feeds_count,
              feedBundle.subscriptions.size()));

      return convertView;
    }
  }

  private class LoadBundlesTask extends AsyncTask<Void, Void, List<FeedBundle>> {

    @Override
    protected List<FeedBundle> doInBackground(final Void... params) {
      // Runs on a worker thread. emailAddress was set by onAccountChosen before execute().
      return FeedManagerHelper.INSTANCE.getBundles(FeedManagerActivity.this, emailAddress);
    }

    @Override
    protected void onPreExecute() {
      viewLoading.setVisibility(View.VISIBLE);
      // Hides the empty-state text during a reload, so an earlier empty result doesn't show under
      // the spinner.
      viewNoBundles.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(final List<FeedBundle> result) {
      viewLoading.setVisibility(View.GONE);

      // Cleared before refilling, so a failed reload shows an empty list with an error toast
      // rather than the old bundles.
      bundles.clear();
      if (result == null) {
        Toast.makeText(FeedManagerActivity.this, R.string.activity_feed_manager_toast_bundles_error,
            Toast.LENGTH_LONG).show();
      } else {
        bundles.addAll(result);
      }
      // The empty view shows both after a failure and after a successful load that returned no
      // bundles.
      if (bundles.isEmpty()) {
        viewNoBundles.setVisibility(View.VISIBLE);
      }
      adapter.notifyDataSetChanged();
    }
  }

}
