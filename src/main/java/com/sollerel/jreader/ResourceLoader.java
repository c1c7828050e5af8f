/*
 * Caches theme-dependent drawable ids and resolved colors in static fields, so other code can read
 * them without resolving theme attributes each time. loadResourceIDs reads four styleable groups
 * (action bar icons, list icons, colors and drawables) from the context's theme and stores each
 * entry, with 0 where an id attribute is unset. Fields stay 0 until the first load. Because
 * icIdLabel serves as the loaded marker, picking up a theme change needs a call with forceReload
 * set to true.
 */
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

    /**
     * These hold drawable resource ids taken from the current theme. A value of 0 means the ids
     * are not loaded yet, or the theme does not set that attribute.
     */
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

    /**
     * Unlike the id fields, these hold color values already resolved through getColor, not
     * resource ids.
     */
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
        // Only icIdLabel is checked. If a theme leaves that attribute unset, it stays 0 and every
        // call reloads all groups; otherwise a second call without forceReload returns at once.
        if (!forceReload && icIdLabel != 0) {
            return;
        }

        // With only an attribute array given, obtainStyledAttributes resolves against the
        // context's current theme, so the results depend on which theme that context has applied.
        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.ic_ab);
        icIdSyncStart = typedArray.getResourceId(R.styleable.ic_ab_icAbSyncStart, 0);
        icIdSyncStop = typedArray.getResourceId(R.styleable.ic_ab_icAbSyncStop, 0);
        icIdReadHide = typedArray.getResourceId(R.styleable.ic_ab_icAbReadHide, 0);
        icIdReadShow = typedArray.getResourceId(R.styleable.ic_ab_icAbReadShow, 0);
        icIdPrefs = typedArray.getResourceId(R.styleable.ic_ab_icAbPrefs, 0);
        // Each TypedArray is recycled before the next one is obtained; a recycled array must not
        // be read again.
        typedArray.recycle();

        typedArray = context.obtainStyledAttributes(R.styleable.ic_listicon);
        icIdBundle = typedArray.getResourceId(R.styleable.ic_listicon_icListBundle, 0);
        icIdBundleFeatured = typedArray.getResourceId(R.styleable.ic_listicon_icListBundleFeatured, 0);
        icIdLabel = typedArray.getResourceId(R.styleable.ic_listicon_icListLabel, 0);
        icIdFeed = typedArray.getResourceId(R.styleable.ic_listicon_icListFeed, 0);
        icIdStarred = typedArray.getResourceId(R.styleable.ic_listicon_icListStarred, 0);
        icIdWatched = typedArray.getResourceId(R.styleable.ic_listicon_icListWatched, 0);
        icIdChangelogFix = typedArray.getResourceId(R.styleable.ic_listicon_icListChangelogFix, 0);
        icIdChangelogNew = typedArray.getResourceId(R.styleable.ic_listicon_icListChangelogNew, 0);
        icIdChangelogMod = typedArray.getResourceId(R.styleable.ic_listicon_icListChangelogMod, 0);
        icIdChangelogNote = typedArray.getResourceId(R.styleable.ic_listicon_icListChangelogNote, 0);
        icIdShareGPlus = typedArray.getResourceId(R.styleable.ic_listicon_icListShareGPlus, 0);
        icIdShareFB = typedArray.getResourceId(R.styleable.ic_listicon_icListShareFacebook, 0);
        icIdShareTW = typedArray.getResourceId(R.styleable.ic_listicon_icListShareTwitter, 0);
        icIdShareEmail = typedArray.getResourceId(R.styleable.ic_listicon_icListShareEmail, 0);
        icIdShare = typedArray.getResourceId(R.styleable.ic_listicon_icListShare, 0);
        typedArray.recycle();

        //----------------------------------------------

        typedArray = context.obtainStyledAttributes(R.styleable.colors);
        // Each color attribute must be defined by the theme. A missing one yields id 0, and
        // getColor throws Resources.NotFoundException for that id.
        colListUnread = context.getResources().getColor(typedArray.getResourceId(R.styleable.colors_colListUnread, 0));
        colListRead = context.getResources().getColor(typedArray.getResourceId(R.styleable.colors_colListRead, 0));
        colTextPrimary = context.getResources().getColor(typedArray.getResourceId(R.styleable.colors_colTextPrimary, 0));
        colTextEmphasize = context.getResources().getColor(typedArray.getResourceId(R.styleable.colors_colTextEmphasize, 0));
        colTextTretiary = context.getResources().getColor(typedArray.getResourceId(R.styleable.colors_colTextTretiary, 0));
        typedArray.recycle();

        //----------------------------------------------

        typedArray = context.obtainStyledAttributes(R.styleable.drawables);
        // Holds the theme's drawable id for a selected list item, or 0 if the theme does not
        // define it.
        drListItemSelected = typedArray.getResourceId(R.styleable.drawables_drListItemSelected, 0);
        typedArray.recycle();
    }
}
