package com.sollerel.jreader.feedmanager;

import java.util.List;

/**
 * One bundle of the bundles list, as gson maps it: a title and the feeds that subscribing the
 * bundle puts under a label of that title.
 */
public class FeedBundle {

  /**
   * Field names must match the JSON keys gson reads. Renaming one silently drops that value.
   */
  public static class BundleSubscription {

    public String id;

    public String title;
  }

  public String title;

  public List<BundleSubscription> subscriptions;

}
