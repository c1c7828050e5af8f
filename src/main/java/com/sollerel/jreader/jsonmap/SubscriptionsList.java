/*
 * Wraps a list of Subscription rows, each with counts, ids, a URL, a sort id and its own Category
 * list.
 */
package com.sollerel.jreader.jsonmap;

import java.util.List;

public class SubscriptionsList {

  public static class Subscription {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

    public String accountID;
    public int count;
    public int readCount;
    public String id;
    public String title;
    public long firstitemmsec;
    public String htmlUrl;
    public String sortid;
    public List<Category> categories;

    @Override
    public String toString() {
      // categories is printed through List.toString, which uses Category.toString for each
      // element, or as null when the list is unset.
      return "Subscription [_id=" + _id + ", accountID=" + accountID + ", count=" + count + ", readCount=" + readCount + ", id=" + id + ", title=" + title + ", firstitemmsec=" + firstitemmsec + ", htmlUrl=" + htmlUrl + ", sortid=" + sortid + ", categories=" + categories + "]";
    }

  }

  public List<Subscription> subscriptions;

}
