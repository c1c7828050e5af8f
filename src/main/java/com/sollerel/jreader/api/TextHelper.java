/*
 * Turns feed item HTML into short display text: a styled preview CharSequence, plain text, or a
 * string cut with an ellipsis. htmlForTextPreview parses the HTML with Jsoup and lets cleanHTML
 * reduce it to a string that keeps only paragraph, bold and italic tags. It then renders that
 * string with Html.fromHtml and strips the trailing newlines. cleanHTML and htmlToPlainTextOld
 * both change the Document they are given by adding marker text before calling doc.text(), so that
 * Document carries the markers afterwards.
 */
package com.sollerel.jreader.api;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public enum TextHelper {

    INSTANCE;

    private final static String TAG = "TextHelper";

    public CharSequence htmlForTextPreview(String itemContentHTML) {

        CharSequence html = null;

        if (itemContentHTML != null) {
            Document doc = Jsoup.parse(itemContentHTML);
            String bodyCleaned = cleanHTML(doc);

            // This is null when cleanHTML caught a StackOverflowError, and in that case the
            // preview stays null.
            if (bodyCleaned != null) {

                Spanned spamTemp = Html.fromHtml(bodyCleaned);
                if (spamTemp != null) {
                    html = noTrailingwhiteLines(spamTemp);
                }
            }

        }

        return html;

    }

    private CharSequence noTrailingwhiteLines(CharSequence text) {

        // The loop stops at one character, so "Hi\n\n" becomes "Hi" but a lone "\n" is kept.
        while (text.length() > 1 && text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
        }

        return text;
    }

    private String cleanHTML(Document doc) {

        String htmlClean = null;

        try {

            if (doc != null) {

                //*********************************************************************************
                // Mark bold, italic and block elements with placeholders that survive doc.text()
                //*********************************************************************************

                doc.select("b").prepend("[el:b:el]").append("[el:/b:el]");
                doc.select("strong").prepend("[el:b:el]").append("[el:/b:el]");
                doc.select("em").prepend("[el:i:el]").append("[el:/i:el]");
                doc.select("i").prepend("[el:i:el]").append("[el:/i:el]");

                // The list is taken after the bold and italic markers are added, so block markers
                // end up wrapping them. It is fixed before the loop, so removing elements doesn't
                // disturb the iteration.
                Elements allElements = doc.body().select("*");

                for (Element element : allElements) {
                    // A block with no text, such as a div holding only an image, is dropped. Every
                    // other block gets paragraph markers, so nested blocks produce stacked markers
                    // that are collapsed below.
                    if (!element.hasText() && element.isBlock()) {
                        element.remove();
                    } else if (element.isBlock()) {
                        element.prepend("[el:p:el]").append("[el:/p:el]");
                    }
                }

                // This drops every tag and collapses whitespace, leaving only text and the
                // plain-text markers, which are turned back into tags next.
                htmlClean = doc.text();

                htmlClean = htmlClean
                        .replaceAll("\\[el:p:el\\]", "<p>")
                        .replaceAll("\\[el:/p:el\\]", "</p>")
                        .replaceAll("\\[el:b:el\\]", "<b>")
                        .replaceAll("\\[el:/b:el\\]", "</b>")
                        .replaceAll("\\[el:i:el\\]", "<i>")
                        .replaceAll("\\[el:/i:el\\]", "</i>")
                ;

                // These passes remove the whitespace that doc.text() leaves between markers and
                // the text beside them.
                for (int i = 0; i < 3; i++) {
                    htmlClean = htmlClean.replaceAll("p>\\s", "p>");
                    htmlClean = htmlClean.replaceAll("\\s<p", "<p");
                    htmlClean = htmlClean.replaceAll("\\s</p", "</p");
                }

                // Each pass halves a run of repeated tags, so three passes fold up to eight
                // stacked <p> or </p> into one. For example, <div><p>Hi</p></div> gives
                // <p><p>Hi</p></p> and then <p>Hi</p>.
                for (int i = 0; i < 3; i++) {
                    htmlClean = htmlClean.replaceAll("<p><p>", "<p>");
                    htmlClean = htmlClean.replaceAll("</p></p>", "</p>");
                    htmlClean = htmlClean.replaceAll("  ", " ");
                }

                // Paragraphs left empty after the collapsing are removed entirely.
                htmlClean = htmlClean.replaceAll("<p></p>", "");

                htmlClean = htmlClean.trim();

            }

        } catch (StackOverflowError ex) {
            Log.w(TAG, "StackOverflowError in htmlToPlainText", ex);
        }

        // The result is null when doc is null or a StackOverflowError was caught.
        return htmlClean;

    }

    public String htmlToPlainText(Document doc) {

        String textClean = null;

        try {

            // Unlike cleanHTML, this keeps no structure: all tags go and whitespace collapses to
            // single spaces.
            textClean = doc.text();

            textClean = textClean.trim();

        } catch (StackOverflowError ex) {
            Log.w(TAG, "StackOverflowError in htmlToPlainText");
        }

        return textClean;

    }

    public String htmlToPlainTextOld(Document doc) {

        String textClean = null;

        try {

            // Markers go before br, p and div because doc.text() would otherwise join their
            // contents with spaces only.
            doc.select("br").prepend("[br2cr]");
            doc.select("p").prepend("[br2cr]");
            doc.select("div").prepend("[br2cr]");

            textClean = doc.text();

            textClean = textClean.replaceAll("\\[br2cr\\]", "\n");
            textClean = textClean.replaceAll("  ", " ");

            textClean = textClean.replaceAll("\\r\\n", "\n");
            textClean = textClean.replaceAll(" \\n", "\n");
            textClean = textClean.replaceAll("\\n ", "\n");
            // Three passes reduce a run of up to eight newlines to one, since each pass halves it:
            // 8, then 4, then 2, then 1.
            textClean = textClean.replaceAll("\\n\\n", "\n");
            textClean = textClean.replaceAll("\\n\\n", "\n");
            textClean = textClean.replaceAll("\\n\\n", "\n");
            textClean = textClean.replaceAll("\\s\\n", "\n");

            textClean = textClean.trim();

        } catch (StackOverflowError ex) {
            Log.w(TAG, "StackOverflowError in htmlToPlainText");
        }

        return textClean;

    }

    public static String ellipsize(final String text, final int max) {

        if (max < 2) {
            throw new IllegalArgumentException("maxCharacters must be at least 3 because the ellipsis already take up 1 characters");
        }

        // Text of length max or more is cut to max-1 characters plus one ellipsis character, so
        // the result is exactly max long: "abcdef" with max 4 gives "abc…". Shorter or null text
        // is returned unchanged.
        return (text != null && text.length() >= max) ? new StringBuilder(text.substring(0, max - 1)).append("\u2026").toString() : text;
    }

}
