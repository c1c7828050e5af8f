package com.sollerel.jreader.changelog;

/**
 * One log element of a changelog version: its type (new, mod, fix or note) and its text.
 */
public class ChangeLogItem {
    /**
     * Both fields stay null until their setters run.
     */
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
