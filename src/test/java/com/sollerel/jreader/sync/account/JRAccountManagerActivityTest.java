/*
 * Walks the account manager screen through adding a manual account and then deleting it. Input is
 * refused in three ways: a malformed e-mail keeps the dialog open with an error, a wrong password
 * gets a failure toast and a fresh dialog, and an address already stored, in any letter case, is
 * refused. After success the account shows as the list's second row, and its delete button empties
 * both the list and the database. Finally the screen is destroyed while a wrong password is still
 * being checked, to confirm that no dialog appears afterwards. JRAccountHelper.accountsExist is a
 * static flag shared with the rest of the app.
 */
package com.sollerel.jreader.sync.account;

import static com.sollerel.jreader.ReaderFlow.ANN;
import static com.sollerel.jreader.ReaderFlow.ANN_PASSWORD;
import static com.sollerel.jreader.ReaderFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.activity.categories.CategoriesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Accounts. */
@RunWith(RobolectricTestRunner.class)
public class JRAccountManagerActivityTest {

    @Test
    public void addsAManualAccountRefusingBadInputAndDeletesIt() throws Exception {
        TestServer.get();
        final ActivityController<CategoriesActivity> launcher = ReaderFlow.launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the no-account prompt
        shadowOf(launcher.get()).clickMenuItem(R.id.jreader_activity_menu_account_manager);
        final ActivityController<JRAccountManagerActivity> controller = ReaderFlow.open(launcher.get(), JRAccountManagerActivity.class);
        final JRAccountManagerActivity manager = controller.get();

        // The add dialog opens by itself; a malformed e-mail stays in it with the app's message
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final EditText email = (EditText) dialog.findViewById(R.id.dlg_add_manual_account_editText_email);
        // The doubled @ is caught in the dialog itself, before any login is tried.
        email.setText("ann.reader@@example.com");
        ((EditText) dialog.findViewById(R.id.dlg_add_manual_account_editText_password)).setText(ANN_PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any posted work, so a dialog still showing here means the input was really
        // refused.
        ReaderFlow.idle();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.dlg_add_manual_account_editText_email_error), email.getError().toString());

        // A wrong password: ClientLogin refuses it, the app says so and asks again
        assertEquals(text(R.string.activity_acc_manager_toast_validation_failure), ReaderFlow.submitManualAccount(ANN, "wrong-secret"));
        // The retry comes as a new dialog, distinct from the first one, and it is open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A refused login leaves the shared flag false.
        assertFalse(JRAccountHelper.accountsExist);

        // Right: the list shows the account; the same one again is refused
        assertEquals(text(R.string.activity_acc_manager_toast_validation_success), ReaderFlow.submitManualAccount(ANN, ANN_PASSWORD));
        final ListView list = manager.getListView();
        assertEquals(2, list.getAdapter().getCount()); // header and the account
        // This row's view is kept, and its delete button is clicked further down.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(ANN, ((TextView) row.findViewById(R.id.activity_acc_manager_list_item_textView_email)).getText().toString());
        shadowOf(manager).clickMenuItem(R.id.activity_acc_manager_menu_add_new_account);
        final AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) again.findViewById(R.id.dlg_add_manual_account_editText_email)).setText(ANN.toUpperCase());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.dlg_add_manual_account_editText_email_error_exists),
                ((EditText) again.findViewById(R.id.dlg_add_manual_account_editText_email)).getError().toString());
        // Cancelling closes this dialog so the row can be used next.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ReaderFlow.idle();

        // Delete it from its row
        row.findViewById(R.id.activity_acc_manager_list_item_imageButton_delete).performClick();
        assertFalse(JRAccountHelper.accountsExist);
        // Deleting the only account drops the list adapter to null instead of leaving a
        // header-only list.
        assertSame(null, manager.getListAdapter());
        assertFalse(JRAccountHelper.INSTANCE.accountExistsInDB(manager, ANN));

        // The screen is closed while a wrong password is checked: no dialog opens on the closed screen
        shadowOf(manager).clickMenuItem(R.id.activity_acc_manager_menu_add_new_account);
        final AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) last.findViewById(R.id.dlg_add_manual_account_editText_email)).setText(ANN);
        ((EditText) last.findViewById(R.id.dlg_add_manual_account_editText_password)).setText("wrong-secret");
        last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReaderFlow.idle();
        // The screen is torn down before the background validation of the wrong password finishes.
        controller.pause().stop().destroy();
        // Waiting for the validation lets its result arrive after destruction.
        ReaderFlow.waitForTasks(); // the validation
        // No retry dialog is shown on the destroyed screen.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
