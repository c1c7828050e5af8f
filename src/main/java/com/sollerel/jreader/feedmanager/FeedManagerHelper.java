package com.sollerel.jreader.feedmanager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.feedmanager.SearchResult.PageStatus;
import com.sollerel.jreader.feedmanager.SearchResult.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the directory search and the bundles list of an account and maps them with gson.
 */
public enum FeedManagerHelper {

  INSTANCE;

  private final transient Gson gson = new Gson();

  /**
   * Returns one page of the directory search starting at start, or null when the request or the
   * parsing fails. results is never null, and pagestatus is set whenever results has rows.
   */
  public SearchResult getSearchResult(final Context ctx, final String query, final int start,
      final String emailAddress) {
    // A null json means the request failed.
    final String json = GReaderHelper.INSTANCE.getSearchResult(ctx, query, start, emailAddress, false);
    if (json == null) {
      return null;
    }

    final SearchResult searchResult;
    try {
      // Null when the JSON holds no object. Both that case and bad syntax return null.
      searchResult = gson.fromJson(json, SearchResult.class);
    } catch (JsonSyntaxException e) {
      return null;
    }
    if (searchResult == null) {
      return null;
    }

    if (searchResult.results == null) {
      // Callers iterate results without a null check.
      searchResult.results = new ArrayList<Result>();
    }
    // The adapter reads pagestatus on the last row; without one there is no next page.
    if (searchResult.pagestatus == null) {
      searchResult.pagestatus = new PageStatus();
    }
    return searchResult;
  }

  /**
   * Returns the bundles offered to the account, or null when the request or the parsing fails.
   * Every bundle has a subscriptions list, empty when the server gives none.
   */
  public List<FeedBundle> getBundles(final Context ctx, final String emailAddress) {
    final String json = GReaderHelper.INSTANCE.getBundlesJSON(ctx, emailAddress, false);
    if (json == null) {
      return null;
    }

    final FeedBundle[] feedBundles;
    try {
      // Only JsonSyntaxException is caught here.
      feedBundles = gson.fromJson(json, FeedBundle[].class);
    } catch (JsonSyntaxException e) {
      return null;
    }
    if (feedBundles == null) {
      return null;
    }

    final List<FeedBundle> bundles = new ArrayList<FeedBundle>();
    for (final FeedBundle feedBundle : feedBundles) {
      // Null entries are skipped. For example, "[null, {...}]" gives one bundle.
      if (feedBundle != null) {
        if (feedBundle.subscriptions == null) {
          feedBundle.subscriptions = new ArrayList<FeedBundle.BundleSubscription>();
        }
        bundles.add(feedBundle);
      }
    }
    return bundles;
  }

}
