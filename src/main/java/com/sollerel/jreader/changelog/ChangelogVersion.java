/*
 * A plain mutable bean with no checks in any accessor. The int field reads 0 and the others read
 * null until their setters are called.
 */
package com.sollerel.jreader.changelog;

import java.util.List;

/**
 * One version element of the changelog: build code and name, date as yyyyMMdd and its log items.
 */
public class ChangelogVersion {
    private int buildCode;
    private String buildName;
    private String date;
    /**
     * The list is stored and returned as the same reference, not copied, so changing the list from
     * getItemsList changes this version's items.
     */
    private List<ChangeLogItem> itemsList;

    public int getBuildCode() {
        return buildCode;
    }

    public void setBuildCode(int buildCode) {
        this.buildCode = buildCode;
    }

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<ChangeLogItem> getItemsList() {
        return itemsList;
    }

    public void setItemsList(List<ChangeLogItem> itemsList) {
        this.itemsList = itemsList;
    }
}
