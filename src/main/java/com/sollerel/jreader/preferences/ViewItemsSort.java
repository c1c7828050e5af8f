package com.sollerel.jreader.preferences;

/**
 * Sort preference for items in the list view
 */
public enum ViewItemsSort {
  /**
   * The comments give each constant's ordinal; stored values use the names, so renaming breaks
   * saved settings.
   */
  DATE_DESC, // 0
  DATE_ASC, // 1
  TITLE, // 2
  AUTHOR // 3
}
