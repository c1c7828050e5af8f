/*
 * Plain data holder for a category row with its counts; toString renders every field as
 * name:'value' pairs.
 */
package com.sollerel.jreader.jsonmap;

public class Category {
  // ------------------------------
  public long _id; // primary key
  // ------------------------------

  public String accountID;
  public String id;
  public String label;
  public int count;
  public int readCount;

  @Override
  public String toString() {
    // The id field is printed under the label categoryID, and null strings appear as 'null', as in
    // _id:'3'; accountID:'null'; ...
    final StringBuilder sb = new StringBuilder();
    sb.append("_id").append(":'").append(_id).append("'; ");
    sb.append("accountID").append(":'").append(accountID).append("'; ");
    sb.append("categoryID").append(":'").append(id).append("'; ");
    sb.append("label").append(":'").append(label).append("'; ");
    sb.append("count").append(":'").append(count).append("'; ");
    sb.append("readCount").append(":'").append(readCount).append("'");
    return sb.toString();
  }

}
