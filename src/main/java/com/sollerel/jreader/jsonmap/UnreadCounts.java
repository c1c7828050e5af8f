/*
 * Holds a list of Unread entries, each an id with a count and newest item timestamp, plus a max
 * value.
 */
package com.sollerel.jreader.jsonmap;

import java.util.List;

public class UnreadCounts {

  public static class Unread {
    public int count;
    public long newestItemTimestampUsec;
    public String id;
  }

  public List<Unread> unreadcounts;
  public int max;

}
