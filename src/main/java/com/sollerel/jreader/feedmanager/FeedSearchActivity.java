/*
 * Lets the user search for feeds on behalf of one stored account and subscribe to a chosen result.
 * A query from the action-bar field clears the list and starts SearchAsyncTask at page start 0.
 * The task fetches a page through FeedManagerHelper off the UI thread and appends its results to
 * searchResult.results. That same list backs the adapter, which shows the rows and, when it draws
 * the last one, asks for the next page through doSearch; the searching flag keeps this from
 * sending duplicate requests. Tapping a row opens a confirmation dialog that starts a subscription
 * task, and searchResult is saved and restored so loaded pages survive recreation.
 */
package com.sollerel.jreader.feedmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.JSherlockListActivity;
import com.sollerel.jreader.feedmanager.SearchResult.Result;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.util.ArrayList;

public class FeedSearchActivity extends JSherlockListActivity {

  /**
   * Intent extra key under which startActivity stores the account email that onCreate reads back.
   */
  private static final String INTENT_EXTRA_EMAIL = "INTENT_EXTRA_EMAIL";

  /**
   * Bundle key for the SearchResult written in onSaveInstanceState and read in onCreate.
   */
  private static final String STATE_SEARCH_RESULT = "search_result";

  /**
   * Built on searchResult.results, so the adapter and the search task work on one list.
   */
  private transient FeedSearchActivityAdapter adapter;

  private transient String emailAddress;

  /**
   * Assigned only in onCreateOptionsMenu, and onSearchButtonClick reads it.
   */
  private transient EditText serachEdit;

  private transient View viewNoResults;

  private transient View viewSearching;

  /**
   * Holds every page loaded so far plus the paging status of the latest page; the adapter reads it
   * to decide whether to request more.
   */
  protected transient SearchResult searchResult;

  /** True while a page is being requested. */
  protected transient boolean searching;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feed_search);

    final Intent intent = getIntent();
    emailAddress = intent.getStringExtra(INTENT_EXTRA_EMAIL);

    // The screen only works for an email that is one of the accounts read from the database; a
    // missing extra or an unknown account shows a toast and closes the activity.
    final ArrayList<String> accountsList = JRAccountHelper.INSTANCE.readAccountEmailsFromDB(this);

    if (accountsList != null && emailAddress != null && accountsList.contains(emailAddress)) {

      // After recreation the saved result is reused, so rows already loaded reappear without a new
      // request.
      if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SEARCH_RESULT)) {
        searchResult = savedInstanceState.getParcelable(STATE_SEARCH_RESULT);
      } else {
        searchResult = new SearchResult();
        // The list must exist because the adapter is built on it below; pagestatus stays null
        // until the first successful page.
        searchResult.results = new ArrayList<Result>();
      }

      viewSearching = findViewById(R.id.activity_feed_search_linearLayout_searching);
      viewNoResults = findViewById(R.id.activity_feed_search_linearLayout_no_results);

      adapter = new FeedSearchActivityAdapter(this, 0, searchResult.results);
      setListAdapter(adapter);
    } else {

      Toast.makeText(this, R.string.activity_add_feed_url_toast_no_accounts, Toast.LENGTH_LONG)
          .show();
      finish();
    }
  }

  protected void doSearch(final String query, final int start) {
    // The int start is boxed into the Object varargs, so doInBackground casts it back to Integer.
    new SearchAsyncTask().execute(query, start);
  }

  @Override
  protected void onListItemClick(final ListView l, final View v, final int position, final long id) {

    final Result result = (Result) getListAdapter().getItem(position);
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(R.string.activity_feed_search_subscribe_dialog_title);

    // String.valueOf turns a null title into the text "null" instead of throwing; the message is
    // rendered as HTML with the fixed confirmation text below the title.
    final String message =
        new StringBuilder(String.valueOf(result.title))
            .append("<br /><br /><small><b>")
            .append(getString(R.string.activity_feed_search_subscribe_dialog_message))
            .append("</b></small>")
            .toString();

    builder.setMessage(Html.fromHtml(message));

    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // result is captured from the tapped row, so the subscription uses that row's URL and the
        // account this screen was opened for.
        new TaskAddNewSubscription(FeedSearchActivity.this, emailAddress, result.getURL(), false)
            .execute();
      }
    });

    // A null listener just dismisses the dialog.
    builder.setNegativeButton(android.R.string.no, null);

    builder.create().show();

  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getSherlock().getMenuInflater().inflate(R.menu.activity_feed_search_menu, menu);

    final MenuItem searchItem = menu.findItem(R.id.activity_feed_search_menu_search);
    final View searchView = searchItem.getActionView();

    serachEdit = (EditText) searchView.findViewById(R.id.activity_feed_search_menu_search_editText);
    serachEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Handles every ENTER key event; only key down starts a search.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            onSearchButtonClick();
          }
          return true;
        }
        return false;
      }
    });

    final ImageButton searchButton =
        (ImageButton) searchView.findViewById(R.id.activity_feed_search_menu_search_imageButton);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        onSearchButtonClick();
      }
    });

    return true;
  }

  private void onSearchButtonClick() {
    final String query = serachEdit.getText().toString();

    // Queries shorter than 3 characters only set an error on the field and start no search.
    if (query != null && query.length() >= 3) {

      final InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // Hides the keyboard so the results underneath are visible.
      imm.hideSoftInputFromWindow(serachEdit.getWindowToken(), 0);

      // Clearing the adapter empties searchResult.results too, because the adapter is built on
      // that list, so a new query replaces earlier pages instead of adding to them.
      adapter.clear();
      adapter.notifyDataSetChanged();

      doSearch(query, 0);
    } else {
      serachEdit.setError(getString(R.string.activity_feed_search_editText_search_error));
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // Stores all loaded pages and the paging status; onCreate restores them only when the account
    // check passes.
    outState.putParcelable(STATE_SEARCH_RESULT, searchResult);
    super.onSaveInstanceState(outState);
  }

  public static final void startActivity(final Context context, final String emailAddress) {
    final Intent intent = new Intent(context, FeedSearchActivity.class);
    intent.putExtra(INTENT_EXTRA_EMAIL, emailAddress);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    context.startActivity(intent);
  }

  /**
   * Fetches one page of results from the query and start offset it is given, updating the progress
   * and empty views on the UI thread before and after.
   */
  private class SearchAsyncTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * Written in doInBackground and read in onPostExecute; null when the fetch returned nothing.
     */
    private SearchResult search;

    @Override
    protected Boolean doInBackground(final Object... params) {
      final String query = (String) params[0];
      final int pageNumber = ((Integer) params[1]).intValue();
      search =
          FeedManagerHelper.INSTANCE.getSearchResult(FeedSearchActivity.this, query, pageNumber,
              emailAddress);

      // A null result becomes FALSE, which makes onPostExecute leave the list unchanged.
      if (search == null) {
        return Boolean.FALSE;
      } else {
        return Boolean.TRUE;
      }
    }

    @Override
    protected void onPreExecute() {
      // Set before the request starts, so the adapter's last-row check does not start a second
      // request for the same page.
      searching = true;
      viewSearching.setVisibility(View.VISIBLE);
      viewNoResults.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      searching = false;
      viewSearching.setVisibility(View.GONE);

      if (result) {
        // Each page is added to the existing list, on the UI thread that draws it, so the loaded
        // pages keep building up.
        searchResult.results.addAll(search.results);
        // The latest page's status replaces the old one, so the next request uses its query and
        // nextpagestart.
        searchResult.pagestatus = search.pagestatus;
      }

      // Shown for an empty list whether the request failed or returned no results.
      if (searchResult.results.isEmpty()) {
        viewNoResults.setVisibility(View.VISIBLE);
      }

      adapter.notifyDataSetChanged();
    }
  }

}
