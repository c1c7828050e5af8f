/*
 * Robolectric test that opens the changelog from the launcher's menu and checks its one version
 * row with eight change lines and their icons. It then rates the app from the dialog and opens the
 * help page. Rating is checked through the started store intent and the stored last-seen version.
 * Help is checked through the URL its WebView last loaded and the text of the asset.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobTools.idle;
import static com.sollerel.jreader.JobTools.text;
import static com.sollerel.jreader.JobTools.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.api.AndroidHelper;
import com.sollerel.jreader.preferences.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The changelog dialog from the menu, rating from it, and the help page. */
@RunWith(RobolectricTestRunner.class)
public class ChangelogHelpTest {

    @Test
    public void changelogAndHelpFromTheMenu() throws Exception {
        final CategoriesActivity main = JobTools.launch();
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_chagelog);
        // waitFor polls until the latest alert dialog exists and carries the changelog title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.dlg_changelog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pending main-looper work runs before the list rows are read.
        idle();
        // The changelog list is the first child of the dialog's custom view frame.
        final ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        // the header, then one row per version with one line per change, each with its type's icon
        assertEquals(2, list.getCount());
        final ViewGroup row = (ViewGroup) list.getChildAt(1);
        assertTrue(text(row), text(row).startsWith("Version 1.0|"));
        final ViewGroup changes = (ViewGroup) row.findViewById(R.id.dlg_changelog_list_item_linearLayout);
        assertEquals(8, changes.getChildCount());
        // Expected icon of each of the eight lines in order: two each of new, mod, fix and note.
        final int[] icons = {R.drawable.ic_list_changelog_new, R.drawable.ic_list_changelog_new, R.drawable.ic_list_changelog_mod,
            R.drawable.ic_list_changelog_mod, R.drawable.ic_list_changelog_fix, R.drawable.ic_list_changelog_fix,
            R.drawable.ic_list_changelog_note, R.drawable.ic_list_changelog_note};
        for (int i = 0; i < icons.length; i++) {
            final ImageView icon = (ImageView) changes.getChildAt(i).findViewById(R.id.dlg_changelog_list_item_imageView_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Index 3 is the second of the two mod lines.
        assertEquals("Five themes, chosen from the menu.|", text(changes.getChildAt(3)));

        // rating from the dialog opens the store and marks this version as seen
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The intent targets the store page for the app's package id.
        assertEquals("market://details?id=com.sollerel.jreader", rate.getDataString());
        // 1 is the version marked as seen after rating.
        assertEquals(1, PrefsHelper.CHANGELOG_LAST_VER);

        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_help);
        final HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The help activity's WebView is the first child of its content frame.
        final WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.htm", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView renders nothing, so the asset is read directly to check that it holds
        // the help heading.
        assertTrue(AndroidHelper.readAssetFile(help, "help.htm").contains("<h2>Help</h2>"));
    }
}
