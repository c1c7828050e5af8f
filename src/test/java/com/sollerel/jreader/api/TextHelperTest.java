/*
 * Checks that the text preview keeps visible text while dropping tags and script content, and that
 * ellipsizing "abcdef" to 4 gives three characters and an ellipsis.
 */
package com.sollerel.jreader.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextHelperTest {

    @Test
    public void previewDropsMarkupAndTrailingLines() {
        CharSequence text = TextHelper.INSTANCE.htmlForTextPreview("<div><p>Hello <b>world</b></p><script>x()</script></div>");
        assertEquals("Hello world", text.toString().trim());
        assertEquals("abc\u2026", TextHelper.ellipsize("abcdef", 4));
    }
}
