package com.sollerel.jreader;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * 
 * Helpers that returns resource identification numbers for resource.
 * 
 */
public final class ResourceLoader {

    private ResourceLoader() {
    } // prevent instantiation

    public static int icIdSyncStart = 0;
    public static int icIdSyncStop = 0;
    public static int icIdReadHide = 0;
    public static int icIdReadShow = 0;
    public static int icIdPrefs = 0;

    public static int icIdBundle = 0;
    public static int icIdBundleFeatured = 0;
    public static int icIdLabel = 0;
    public static int icIdFeed = 0;
    public static int icIdStarred = 0;
    public static int icIdWatched = 0;
    
    public static int icIdChangelogNew = 0;
    public static int icIdChangelogFix = 0;
    public static int icIdChangelogMod = 0;
    public static int icIdChangelogNote = 0;

    public static int icIdShareGPlus = 0;
    public static int icIdShareFB = 0;
    public static int icIdShareTW = 0;
    public static int icIdShareEmail = 0;
    public static int icIdShare = 0;

    public static int colListUnread = 0;
    public static int colListRead = 0;
    public static int colTextPrimary = 0;
    public static int colTextEmphasize = 0;
    public static int colTextTretiary = 0;

    public static int drListItemSelected = 0;
    
    //----------------------------------------------------------------------------------------------
    /**
     * Resolves theme attributes to resource ids; skipped if already loaded unless forceReload is set.
     */
    public static void loadResourceIDs(Context context, boolean forceReload) {
        if (!forceReload && icIdLabel != 0) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.ic_ab);
        icIdSyncStart = typedArray.getResourceId(1, 0);
        icIdSyncStop = typedArray.getResourceId(2, 0);
        icIdReadHide = typedArray.getResourceId(3, 0);
        icIdReadShow = typedArray.getResourceId(4, 0);
        icIdPrefs = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        typedArray = context.obtainStyledAttributes(R.styleable.ic_listicon);
        icIdBundle = typedArray.getResourceId(4, 0);
        icIdBundleFeatured = typedArray.getResourceId(5, 0);
        icIdLabel = typedArray.getResourceId(1, 0);
        icIdFeed = typedArray.getResourceId(0, 0);
        icIdStarred = typedArray.getResourceId(3, 0);
        icIdWatched = typedArray.getResourceId(2, 0);
        icIdChangelogFix = typedArray.getResourceId(7, 0);
        icIdChangelogNew = typedArray.getResourceId(6, 0);
        icIdChangelogMod = typedArray.getResourceId(8, 0);
        icIdChangelogNote = typedArray.getResourceId(9, 0);
        icIdShareGPlus = typedArray.getResourceId(11, 0);
        icIdShareFB = typedArray.getResourceId(13, 0);
        icIdShareTW = typedArray.getResourceId(12, 0);
        icIdShareEmail = typedArray.getResourceId(10, 0);
        icIdShare = typedArray.getResourceId(14, 0);
        typedArray.recycle();

        //----------------------------------------------

        typedArray = context.obtainStyledAttributes(R.styleable.colors);
        colListUnread = context.getResources().getColor(typedArray.getResourceId(4, 0));
        colListRead = context.getResources().getColor(typedArray.getResourceId(5, 0));
        colTextPrimary = context.getResources().getColor(typedArray.getResourceId(0, 0));
        colTextEmphasize = context.getResources().getColor(typedArray.getResourceId(3, 0));
        colTextTretiary = context.getResources().getColor(typedArray.getResourceId(2, 0));
        typedArray.recycle();

        //----------------------------------------------

        typedArray = context.obtainStyledAttributes(R.styleable.drawables);
        drListItemSelected = typedArray.getResourceId(1, 0);
        typedArray.recycle();
    }
}
