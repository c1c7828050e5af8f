/*
 * Plain data holder pairing an href with its type, keyed by _id.
 */
package com.sollerel.jreader.jsonmap;

public class Alternate {
  public long _id;
  public String href;
  public String type;
}
