/*
 * Holds a list of filters in one public field.
 */
package com.sollerel.jreader.filter;

import java.util.List;

public class JReaderFilterList {

  public List<JReaderFilter> filtersList;

}
