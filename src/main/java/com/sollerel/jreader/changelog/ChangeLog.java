/*
 * Parses a changelog XML resource into a ChangeLog holding one ChangelogVersion per "version" tag,
 * each with its "log" items, and tracks the lowest and highest build code seen. getCahngeLog walks
 * the pull-parser events once. A "version" start tag opens a new current version, appends it, and
 * reports its code and name to setVerions. Each later "log" tag is added to that current version.
 * Parse errors end the walk early, but the versions read so far are still returned.
 */
package com.sollerel.jreader.changelog;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChangeLog {
	private static final String TAG = "ChangeLog";

    public static final String XML_TAG = "changelog";
    private List<ChangelogVersion> versionsList;
    /**
     * Starts at Integer.MAX_VALUE so the first reported build code is always lower and replaces
     * it; it stays MAX_VALUE if no version was parsed.
     */
    private int minVersionCode = Integer.MAX_VALUE;
    /**
     * Starts at Integer.MIN_VALUE for the same reason; ChangeLogTask compares this value with the
     * installed version code.
     */
    private int maxVersionCode = Integer.MIN_VALUE;
    private String minVersionName;
    private String maxVersionName;

    public ChangeLog(List<ChangelogVersion> versionsList) {
        super();
        this.versionsList = versionsList;
    }

    /**
     * Min and max are checked independently and with strict comparisons, so on equal codes the
     * first name seen is kept. Example: codes 5, 3, 9 give min 5→3 and max 5→9.
     */
    public void setVerions(int versionCode, String versionName) {
        if (minVersionCode>versionCode) {
            minVersionCode = versionCode;
            minVersionName = versionName;
        }
        if (maxVersionCode<versionCode) {
            maxVersionCode = versionCode;
            maxVersionName = versionName;
        }
    }

    public List<ChangelogVersion> getVersionsList() {
        return versionsList;
    }

    public void setVersionsList(List<ChangelogVersion> versionsList) {
        this.versionsList = versionsList;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public int getMaxVersionCode() {
        return maxVersionCode;
    }

    public void setMaxVersionCode(int maxVersionCode) {
        this.maxVersionCode = maxVersionCode;
    }

    public String getMinVersionName() {
        return minVersionName;
    }

    public void setMinVersionName(String minVersionName) {
        this.minVersionName = minVersionName;
    }

    public String getMaxVersionName() {
        return maxVersionName;
    }

    public void setMaxVersionName(String maxVersionName) {
        this.maxVersionName = maxVersionName;
    }

    public static ChangeLog getCahngeLog(Context context, int resId) {

        int eventType=-1;

        // Create a new ChangeLog object that aggregates the changelog history
        ChangeLog changeLog = new ChangeLog(new ArrayList<ChangelogVersion>());

        // The version most recently opened by a "version" tag; each "log" item is attached to it.
        ChangelogVersion changeLogVersion = null;

        XmlResourceParser xmlParser = context.getResources().getXml(resId);

        try {
            eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG){
                    // Tag names match case-insensitively, and attribute names are lowercased with
                    // Locale.US, so "Type" or "TYPE" also match regardless of the device locale.
                    if(xmlParser.getName().equalsIgnoreCase("log")) {
                        ChangeLogItem changeLogItem = new ChangeLogItem();
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            String attribName = xmlParser.getAttributeName(i).toLowerCase(Locale.US);
                            if (attribName.equals("type")) {
                                changeLogItem.setType(xmlParser.getAttributeValue(i));
                            } else if (attribName.equals("value")) {
                                changeLogItem.setValue(xmlParser.getAttributeValue(i));
                            }
                        }
                        changeLogVersion.getItemsList().add(changeLogItem);
                    }
                    if(xmlParser.getName().equalsIgnoreCase("version")){
                        changeLogVersion = new ChangelogVersion();
                        changeLogVersion.setItemsList(new ArrayList<ChangeLogItem>());
                        // The version is appended before its attributes are read; the list holds
                        // the same object, so the setters below still show up in it.
                        changeLog.getVersionsList().add(changeLogVersion);
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            String attribName = xmlParser.getAttributeName(i).toLowerCase(Locale.US);
                            if (attribName.equals("buildcode")) {
                                // A non-numeric buildcode throws NumberFormatException, which is
                                // not among the exceptions caught below.
                                changeLogVersion.setBuildCode(Integer.parseInt(xmlParser.getAttributeValue(i)));
                            } else if (attribName.equals("buildname")) {
                                changeLogVersion.setBuildName(xmlParser.getAttributeValue(i));
                            } else if (attribName.equals("date")) {
                                changeLogVersion.setDate(xmlParser.getAttributeValue(i));
                            }
                        }
                        // Called after all attributes are read, so min and max use this version's
                        // final code and name.
                        changeLog.setVerions(changeLogVersion.getBuildCode(), changeLogVersion.getBuildName());
                    }
                }
                // Advances to the next event; the loop ends at END_DOCUMENT.
                eventType = xmlParser.next();
            }

        } catch (XmlPullParserException e) {
            // Only the message is logged; the changelog returned below keeps whatever versions
            // were parsed before the error.
            Log.i(TAG, e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, e.getMessage());
        } finally {
            // The parser is closed on both the normal and the error path.
            xmlParser.close();
        }

        return changeLog;
    }
}
