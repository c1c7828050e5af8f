/*
 * Data holder for a feed: its metadata plus lists of FeedItem entries, Self links and Alternate
 * links, with a copy constructor that copies every field.
 */
package com.sollerel.jreader.jsonmap;

import java.util.List;

public class Feed {
  public static class Self {
    public long _id;
    public String href;
  }

  // ------------------------------
  public long _id; // primary key
  // ------------------------------

  public String accountID;
  public String author;
  public String continuation;
  public String direction;
  public String id;
  public List<FeedItem> items;
  public List<Self> self;
  public String title;
  public long updated;
  public String description;
  public String htmlUrl;
  public List<Alternate> alternate;

  public Feed() {
  }

  // copy ctor
  public Feed(Feed feedToClone) {
    // The copy is shallow: items, self and alternate point at the same list objects as
    // feedToClone, so adding to or removing from a list shows in both feeds.
    this._id = feedToClone._id;
    this.accountID = feedToClone.accountID;
    this.author = feedToClone.author;
    this.continuation = feedToClone.continuation;
    this.direction = feedToClone.direction;
    this.id = feedToClone.id;
    this.items = feedToClone.items;
    this.self = feedToClone.self;
    this.title = feedToClone.title;
    this.updated = feedToClone.updated;
    this.description = feedToClone.description;
    this.htmlUrl = feedToClone.htmlUrl;
    this.alternate = feedToClone.alternate;
  }

}
