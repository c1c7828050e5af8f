/*
 * Follows the launcher from a first start with no account, through two accounts and their syncs
 * against the test Reader server. It checks the no-accounts prompt and notification, and that
 * adding a validated account clears the notification. It checks the category rows with unread
 * counts after each sync, and that the changelog dialog appears at one start only. It also checks
 * that two accounts' unlabeled feeds share one row, and that pause and resume keep one accounts
 * listener while destroy drops it.
 */
package com.sollerel.jreader.activity.categories;

import static com.sollerel.jreader.ReaderFlow.ANN;
import static com.sollerel.jreader.ReaderFlow.ANN_PASSWORD;
import static com.sollerel.jreader.ReaderFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import readerserver.ReaderServer;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

    @Test
    public void launcherAsksForAnAccountThenListsCategoriesAndShowsTheChangelogOnce() throws Exception {
        final ReaderServer server = TestServer.get();
        assertNotNull(PrefsHelper.shPrefs); // JReaderApplication has set up its helpers

        // No account yet: the prompt, no changelog; Add leads to the account manager
        final ActivityController<CategoriesActivity> launcher = ReaderFlow.launch();
        assertEquals(text(R.string.categories_list_empty_no_accounts),
                ((TextView) launcher.get().findViewById(R.id.categories_activity_list_empty)).getText().toString());
        final NotificationManager notifications = (NotificationManager) launcher.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(text(R.string.notify_noaccounts_content_title), shadowOf(shadowOf(notifications).getNotification(1001)).getContentTitle());
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.dlg_no_accounts_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The manager is opened from the intent that the prompt's positive button started, and the
        // launcher is paused while it is in front.
        final ActivityController<JRAccountManagerActivity> manager = ReaderFlow.open(launcher.get(), JRAccountManagerActivity.class);
        launcher.pause();
        assertEquals(text(R.string.activity_acc_manager_toast_validation_success), ReaderFlow.submitManualAccount(ANN, ANN_PASSWORD));
        manager.pause().stop().destroy();
        // Resuming with an account in the database is what the null notification check below
        // depends on.
        launcher.resume();
        assertNull(shadowOf(notifications).getNotification(1001));

        // After a sync: all items, starred, watched, the labels and unlabeled, with unread counts
        ReaderFlow.sync(launcher.get());
        // The sync against the server fills the category rows, each shown with its unread count.
        ReaderFlow.assertCategories(launcher.get(), "All items 9", "Starred 2", "Watched 0", "Daily reads 3", "News 3", "Tech 3", "Unlabeled 3");

        // This version is new to the user: the changelog shows at the next start, and not again
        ReaderFlow.launch();
        // The changelog dialog comes from background work, so the test waits until a dialog other
        // than the prompt is the latest.
        ReaderFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        final AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.dlg_changelog_title), shadowOf(changelog).getTitle().toString());
        changelog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ReaderFlow.idle();
        assertFalse(changelog.isShowing());
        ReaderFlow.launch();
        final CountDownLatch changeLogTaskDone = new CountDownLatch(1); // queued behind it
        // The serial executor runs tasks in order, so when this latch opens, any task queued by
        // the launch has finished. The idle then delivers its result to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(changeLogTaskDone::countDown);
        assertTrue(changeLogTaskDone.await(30, TimeUnit.SECONDS));
        ReaderFlow.idle();
        // The same dialog is still the latest, so the third launch showed no changelog.
        assertSame(changelog, ShadowAlertDialog.getLatestAlertDialog());

        // A second account with an unlabeled feed: one Unlabeled row for both
        synchronized (server) {
            server.user("bob.reader@example.com").subscription("feed/" + server.base + "/feeds/space-log").labels.clear();
        }
        ReaderFlow.addAccount(launcher, "bob.reader@example.com", "bob-secret-2");
        ReaderFlow.sync(launcher.get());
        // The counts grow by the second account's items, 9 to 13, and its unlabeled feed joins the
        // same row: 3 + 2 = 5.
        ReaderFlow.assertCategories(launcher.get(), "All items 13", "Starred 3", "Watched 0", "Daily reads 3", "News 3", "Tech 3", "World 2", "Unlabeled 5");

        // Paused and resumed, the list keeps one accounts listener; closed, it leaves it
        final int listeners = accountsListeners();
        launcher.pause().resume().pause().resume();
        assertEquals(listeners, accountsListeners());
        launcher.pause().stop().destroy();
        assertEquals(listeners - 1, accountsListeners());
    }

    private static int accountsListeners() {
        // listenerList is read by reflection; the count is the size of that list.
        return ReflectionHelpers.<List<?>>getField(JRAccountHelper.INSTANCE, "listenerList").size();
    }
}
