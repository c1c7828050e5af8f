/*
 * Mutable record of one stored filter, copied to and from the Filter table and written as JSON in
 * backups.
 */
package com.sollerel.jreader.filter;

@SuppressWarnings("WeakerAccess")
public class JReaderFilter {
    public long _id;
    public String filterText;
    public int type;
    public String label;
    public String feed;
    public boolean searchContent;
    public int condition;
    public int action;
    public int hits;
    public boolean enabled;
}
