/*
 * Maps the theme name stored in preferences to an Android style and to a CSS block for web
 * previews of item HTML. setAppTheme sets the context's theme and stores the CSS in the static
 * VIEW_THEME_WEBPREVIEW_STYLE. getThemedHtml reads that field and inserts it into the head of the
 * item HTML, so setAppTheme has to run before any themed HTML is built. The field is shared by all
 * callers and holds whatever the last matching setAppTheme call stored.
 */
package com.sollerel.jreader.api;

import android.content.Context;
import android.util.Log;

import com.sollerel.jreader.R;
import com.sollerel.jreader.preferences.PrefsHelper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public enum ThemeHelper {

    INSTANCE;

    private final static String TAG = "ThemeHelper";

    /**
     * setAppTheme writes this field. It stays null until a recognised theme is applied and keeps
     * its old value when the preference matches none of the names below.
     */
    public static String VIEW_THEME_WEBPREVIEW_STYLE;

    /**
     * These names are compared against the stored preference. The light,
     * light-with-dark-action-bar and JReader light variants all build the same colors.
     */
    public final static String THEME_LIGHT_DARK_AB = "THEME_LIGHT_DARK_AB";
    public final static String THEME_LIGHT = "THEME_LIGHT";
    public final static String THEME_DARK = "THEME_DARK";
    public final static String THEME_JREADER_LIGHT = "THEME_JREADER_LIGHT";
    public final static String THEME_JREADER_DARK = "THEME_JREADER_DARK";

    /*
        Applies the theme chosen in the preferences to the context and builds
        the matching style for web previews.
     */
    public void setAppTheme(Context context) {

        // An unknown value matches no branch and leaves both the context theme and the style
        // unchanged. setTheme takes effect only for views inflated after this call.
        if (PrefsHelper.VIEW_THEME.equals(THEME_LIGHT_DARK_AB)) {

            context.setTheme(R.style.JRTheme_Light_DarkActionBar);

            // substring(3) expects the color resource to read as #AARRGGBB: dropping '#' and the
            // alpha pair leaves RRGGBB for CSS, so #FF202020 gives 202020. The CDATA comment
            // markers keep the CSS valid if the page is read as XHTML.
            VIEW_THEME_WEBPREVIEW_STYLE = "<style type=\"text/css\"> /*<![CDATA[*/ body {background-color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_window_back).substring(3)
                    + "; color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_primary).substring(3)
                    + ";} a {color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_tretiary).substring(3)
                    + "; text-decoration: none;}"
                    + " /*]]>*/ </style>";

        } else if (PrefsHelper.VIEW_THEME.equals(THEME_LIGHT)) {

            context.setTheme(R.style.JRTheme_Light);

            VIEW_THEME_WEBPREVIEW_STYLE = "<style type=\"text/css\"> /*<![CDATA[*/ body {background-color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_window_back).substring(3)
                    + "; color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_primary).substring(3)
                    + ";} a {color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_tretiary).substring(3)
                    + "; text-decoration: none;}"
                    + " /*]]>*/ </style>";

        } else if (PrefsHelper.VIEW_THEME.equals(THEME_DARK)) {

            // The dark themes take window and text colors from the dark set but the link color
            // from the light-dark-action-bar set, like the light themes.
            context.setTheme(R.style.JRTheme_Dark);

            VIEW_THEME_WEBPREVIEW_STYLE = "<style type=\"text/css\"> /*<![CDATA[*/ body {background-color:#"
                    + context.getResources().getString(R.color.theme_dark_color_window_back).substring(3)
                    + "; color:#"
                    + context.getResources().getString(R.color.theme_dark_color_text_primary).substring(3)
                    + ";} a {color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_tretiary).substring(3)
                    + "; text-decoration: none;}"
                    + " /*]]>*/ </style>";

        } else if (PrefsHelper.VIEW_THEME.equals(THEME_JREADER_LIGHT)) {

            context.setTheme(R.style.JRTheme_JReader_Light);

            VIEW_THEME_WEBPREVIEW_STYLE = "<style type=\"text/css\"> /*<![CDATA[*/ body {background-color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_window_back).substring(3)
                    + "; color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_primary).substring(3)
                    + ";} a {color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_tretiary).substring(3)
                    + "; text-decoration: none;}"
                    + " /*]]>*/ </style>";

        } else if (PrefsHelper.VIEW_THEME.equals(THEME_JREADER_DARK)) {

            context.setTheme(R.style.JRTheme_JReader_Dark);

            VIEW_THEME_WEBPREVIEW_STYLE = "<style type=\"text/css\"> /*<![CDATA[*/ body {background-color:#"
                    + context.getResources().getString(R.color.theme_dark_color_window_back).substring(3)
                    + "; color:#"
                    + context.getResources().getString(R.color.theme_dark_color_text_primary).substring(3)
                    + ";} a {color:#"
                    + context.getResources().getString(R.color.theme_light_darkab_color_text_tretiary).substring(3)
                    + "; text-decoration: none;}"
                    + " /*]]>*/ </style>";

        }

    }

    public String getThemedHtml(String itemContentHTML) {

        String html = null;

        try {
            if (itemContentHTML != null) {
                Document doc = Jsoup.parse(itemContentHTML);
                // The style is appended at the end of the head, after any styles the item carries,
                // so its body and link rules come later in the cascade.
                doc.head().append(VIEW_THEME_WEBPREVIEW_STYLE);
                html = doc.html();
            }
        } catch (StackOverflowError ex) {
            Log.w(TAG, "StackOverflowError in getThemedHtml");
            // When parsing overflows the stack, the item HTML is returned without the style.
            html = itemContentHTML;
        }

        return html;

    }

}
