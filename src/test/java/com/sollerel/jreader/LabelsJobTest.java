/*
 * Signs bob in against the test server, opens the categories list and drives the label context
 * menu through the real dialogs: the rename dialog rejects an empty name and a name already taken,
 * then renames, and a delete leaves the feed without labels. Each change is checked on the
 * server's stored subscription labels, and the delete also in the app's feeds database, after
 * polling until the list reloads.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobRig.contextMenu;
import static com.sollerel.jreader.JobRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import readerserver.ReaderServer;

/** Rename and delete a label from the categories list's context menu. */
@RunWith(RobolectricTestRunner.class)
public class LabelsJobTest {

    @Test
    public void renameAndDeleteLabel() throws Exception {
        // bob's two feeds each have one label and he has no unlabeled feed
        JobRig.signIn("bob.reader@example.com", "bob-secret-2");
        // The server's own user record is read, so the label assertions below see what the app
        // sent, not only what it shows.
        final ReaderServer server = TestServer.get();
        final ReaderServer.User bob = server.user("bob.reader@example.com");
        final CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().visible().get();
        final ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_list)).getListView();

        // contextMenu waits for the row, long-presses it and clicks the menu entry whose item id
        // matches, failing if none does.
        contextMenu(list, "World", R.id.categories_list_context_menu_rename_label);
        final AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        final EditText name = (EditText) rename.findViewById(R.id.dlg_std_input_editText);
        // An empty name must set the error on the field itself, not close the dialog.
        name.setText("");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.categories_list_rename_label_dialog_edittext_error), name.getError());
        // The list shows this label as "Science"; the test expects the already-exists error for
        // lower-case "science", so the check ignores case.
        name.setText("science");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.categories_list_rename_label_dialog_edittext_error_exists), name.getError());
        assertTrue(rename.isShowing());
        name.setText("Planet");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename reaches the list only after background work, so until idles and polls for up
        // to 30 seconds.
        until("renamed label in the list", () -> JobRig.listed(list, "Planet") && !JobRig.listed(list, "World"));
        assertEquals(Arrays.asList("Planet"), bob.subscription("feed/" + server.base + "/feeds/world-news").labels);

        contextMenu(list, "Science", R.id.categories_list_context_menu_delete_label);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With its only label gone, bob's second feed has none, which makes the Unlabeled category
        // appear.
        until("deleted label gone, feed unlabeled", () -> !JobRig.listed(list, "Science") && JobRig.listed(list, "Unlabeled"));
        assertEquals(Collections.emptyList(), bob.subscription("feed/" + server.base + "/feeds/space-log").labels);
        // The category id is the account email followed by "/unlabeled"; the test expects its
        // count to be 2 after the delete.
        final Category unlabeled = DBHelper.INSTANCE.getCategoryFromDB(FeedsSyncOpenHelper.getFeedsDB(activity), "bob.reader@example.com/unlabeled");
        assertNotNull(unlabeled);
        assertEquals(2, unlabeled.count);
    }
}
