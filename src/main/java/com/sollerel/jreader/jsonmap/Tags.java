package com.sollerel.jreader.jsonmap;

import java.util.List;

/**
 * A tag node; tags may nest through the tags list.
 */
public class Tags {
  // ------------------------------
  public long _id; // primary key
  // ------------------------------

  public String id;
  public String sortid;

  // -- Other local data members --
  public List<Tags> tags;

}
