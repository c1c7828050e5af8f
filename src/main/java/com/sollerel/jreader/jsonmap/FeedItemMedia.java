/*
 * Media record for a feed item; the constructor sets only href and type, leaving parsed false,
 * length 0 and the other strings null.
 */
package com.sollerel.jreader.jsonmap;

public class FeedItemMedia {

  // Primary key
  public long _id;

  public FeedItemMedia(String href, String type) {
    super();
    this.href = href;
    this.type = type;
  }

  public String href;
  public String type;
  public boolean parsed;
  public String localpath;
  public long length; // media length
  public String title;

}
