/*
 * Shows a help chapter in a scrollable dialog. The constructor maps chapter keys to raw resources.
 * show reads the chosen resource, renders its HTML into a padded TextView inside a ScrollView, and
 * opens a cancelable dialog with an OK button.
 */
package com.sollerel.jreader.help;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AndroidHelper;

import java.util.HashMap;

public class HelpManager {
  public final static String CHAP_SYNC_VIEW_MANAGER = "CHAP_SYNC_VIEW_MANAGER";

  private Context context;
  private HashMap<String, Integer> chaptersMap = new HashMap<String, Integer>();

  public HelpManager(Context context) {
    this.context = context;
    // Map chapter name to help resource location
    chaptersMap.put(CHAP_SYNC_VIEW_MANAGER, R.raw.help_sync_view_manager);
  }

  public void show(String chapter) {
    final String HTML = AndroidHelper.readRawResourceText(context, chaptersMap.get(chapter));
    // The regex replaces each newline that is directly followed by a tab with a space, so "a\n\tb"
    // becomes "a b"; other line breaks stay.
    final String htmlStripped = HTML.replaceAll("\\n\\t", " ");
    final Spanned spanned = Html.fromHtml(htmlStripped);
    final ScrollView scrollView = new ScrollView(context);
    final TextView textView = new TextView(context);
    final int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_large);
    textView.setPadding(padding, padding, padding, 0);
    textView.setText(spanned);
    scrollView.addView(textView);

    // A null click listener is enough for OK, since AlertDialog dismisses itself when one of its
    // buttons is clicked.
    new AlertDialog.Builder(context).setCancelable(true).setView(scrollView).setPositiveButton(android.R.string.ok, null).create().show();
  }
}
