/*
 * Walks the feedback form opened from the main menu: the checks on e-mail and message, a send that
 * is expected to fail, and a send that succeeds and whose posted fields are read back from the
 * test server. The failing send comes before TestServer.get() is called and the succeeding one
 * after it. Both sends reuse the same activity and button, since the failure keeps the form open.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobTools.idle;
import static com.sollerel.jreader.JobTools.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sollerel.jreader.activity.categories.CategoriesActivity;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import readerserver.ReaderServer;

/** The feedback form from the menu, its checks, and the post to the form endpoint. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void feedbackFromTheMenu() throws Exception {
        final CategoriesActivity main = JobTools.launch();
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_feedback);
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        final EditText name = (EditText) feedback.findViewById(R.id.activity_feedback_editText_name);
        final EditText email = (EditText) feedback.findViewById(R.id.activity_feedback_editText_email);
        final EditText message = (EditText) feedback.findViewById(R.id.activity_feedback_editText_message);
        // The send button is found by its visible text with button(), a depth-first walk from the
        // window's decor view.
        final View send = button(feedback.getWindow().getDecorView(), feedback.getString(R.string.activity_feedback_button_send));

        name.setText("Ann Reader");
        // "ann.reader@" has no domain, so the e-mail check fails and its error text is set on the
        // e-mail field.
        email.setText("ann.reader@");
        message.setText("Sync is fast & the themes are nice.");
        send.performClick();
        assertEquals(feedback.getString(R.string.activity_feedback_form_validation_error_email), email.getError().toString());

        // the e-mail is optional: blank passes, an empty message does not
        email.setText("  ");
        // The error from the previous click is cleared by hand, so the assertNull below shows the
        // blank address passed instead of keeping an old error.
        email.setError(null);
        message.setText("");
        send.performClick();
        assertNull(email.getError());
        assertEquals(feedback.getString(R.string.activity_feedback_form_validation_error_feedback_message), message.getError().toString());

        // the form server is not reachable yet: the app says so and keeps the form
        email.setText("ann.reader@example.com");
        message.setText("Sync is fast & the themes are nice.");
        ((CheckBox) feedback.findViewById(R.id.activity_feedback_checkBox_device_info)).setChecked(true);
        send.performClick();
        // The error toast appears and the activity is not finishing, so the form stays for the
        // retry.
        waitFor(() -> feedback.getString(R.string.activity_feedback_toast_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());

        final ReaderServer server = TestServer.get();
        send.performClick();
        waitFor(() -> feedback.isFinishing());
        idle();
        assertEquals(feedback.getString(R.string.activity_feedback_toast_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.formPosts.size());
        assertEquals("YOUR_FEEDBACK_FORM_KEY", server.formPosts.get(0).formkey);
        final Map<String, String> fields = server.formPosts.get(0).fields;
        // Keys are compared as ordered lists, so the five entries must come in order 0 to 4:
        // version "1.0 (1)", name, e-mail, message, then device info starting with "Device: ".
        assertEquals(new ArrayList<>(java.util.Arrays.asList("entry.0.single", "entry.1.single", "entry.2.single", "entry.3.single",
                "entry.4.single")), new ArrayList<>(fields.keySet()));
        assertEquals("1.0 (1)", fields.get("entry.0.single"));
        assertEquals("Ann Reader", fields.get("entry.1.single"));
        assertEquals("ann.reader@example.com", fields.get("entry.2.single"));
        assertEquals("Sync is fast & the themes are nice.", fields.get("entry.3.single"));
        assertTrue(fields.get("entry.4.single").startsWith("Device: "));
    }

    /**
     * Depth-first search for a Button whose text equals text exactly; returns the first match in
     * child order, or null when there is none.
     */
    private static View button(View view, String text) {
        if (view instanceof android.widget.Button && text.equals(((android.widget.Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                final View found = button(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
