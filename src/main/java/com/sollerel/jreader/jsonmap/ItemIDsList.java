/*
 * Holds a set and a list of item IDs together with the oldest and newest timestamps seen, which
 * the setters only ever widen.
 */
package com.sollerel.jreader.jsonmap;

import java.util.List;
import java.util.Set;

public class ItemIDsList {
  // -- Origin info --
  private long oldestItemUsec;
  private long newestItemUsec;

  // -- Data members --
  public Set<Long> itemLongIDs;
  public List<ItemID> itemRefs;

  public long getOldestItemUsec() {
    return oldestItemUsec;
  }

  public void setOldestItemUsec(long newValue) {
    // Keeps the smaller value, so after setOldestItemUsec(500) then setOldestItemUsec(900) the
    // oldest stays 500; setNewestItemUsec mirrors this with max.
    oldestItemUsec = Math.min(oldestItemUsec, newValue);
  }

  public long getNewestItemUsec() {
    return newestItemUsec;
  }

  public void setNewestItemUsec(long newValue) {
    newestItemUsec = Math.max(newestItemUsec, newValue);
  }

  public ItemIDsList() {
    super();
    // These extreme starting values make the first setter call always win; until then the getters
    // return Long.MAX_VALUE and Long.MIN_VALUE.
    oldestItemUsec = Long.MAX_VALUE;
    newestItemUsec = Long.MIN_VALUE;
  }

  public static class ItemID {
    public long id;
    public long timestampUsec;

    @Override
    public String toString() {
      return "id=" + id + ", timestampUsec=" + timestampUsec;
    }
  }

  @Override
  public String toString() {
    // itemRefs must be assigned before this is called, since its size is read directly.
    return "oldestItemUsec=" + getOldestItemUsec() + ", newestItemUsec=" + getNewestItemUsec() + ", count=" + itemRefs.size();
  }

}
