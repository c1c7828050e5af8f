package com.sollerel.jreader;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.sync.FeedsSyncOpenHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared setup of the tests: an account as the account manager adds one, a real sync, waits and clicks. */
final class JobRig {

    private JobRig() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The host starts the service; the account manager validates and stores the account that its
     * add-account dialog broadcasts; then a sync.
     */
    static void signIn(String email, String password) throws Exception {
        account(email, password);
        sync();
    }

    /** The account only, without a sync. */
    static void account(String email, String password) throws Exception {
        TestServer.get();
        // flags 0 and startId 1 match the host's first start of the service.
        Robolectric.buildService(JReaderService.class).create().startCommand(0, 1);
        Robolectric.buildActivity(JRAccountManagerActivity.class).setup();
        // Only receivers that hold this permission get the broadcast, as with the add-account
        // dialog's own broadcast.
        app().sendBroadcast(new Intent(JRAccountManagerActivity.INTENT_VALIDATE_MANUAL_ACCOUNT)
                .putExtra(JRAccountManagerActivity.INTENT_EXTRA_EMAIL, email)
                .putExtra(JRAccountManagerActivity.INTENT_EXTRA_PASSWORD, password), JRAccountManagerActivity.PERMISSION_VALIDATE_MANUAL_ACCOUNT);
        // Validation against the test server runs off the main thread, so the flag is polled
        // rather than read once.
        until("account " + email, () -> JRAccountHelper.accountsExist);
    }

    /** A full sync on the app's sync thread, waited for. */
    static void sync() throws Exception {
        FeedsSyncThread.INSTANCE.startSync(app());
        // The sync gets up to 60 s; it runs on its own thread, not on the looper.
        ReaderFlow.waitFor(() -> !FeedsSyncThread.INSTANCE.isRunning(), 60000);
        // Work that the sync posted to the main looper runs here, before the caller looks at the
        // UI.
        idle();
    }

    /** Inserts a row into the app's feeds database: column, value, column, value... */
    static long insert(String table, Object... columnsAndValues) {
        final ContentValues values = new ContentValues();
        // Arguments come in column/value pairs. With an odd count the last column has no value and
        // throws; a column that is not a String throws ClassCastException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value is stored as text, and String.valueOf turns null into "null".
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // insertOrThrow throws on a failed insert instead of returning -1; the result is the new
        // row id.
        return FeedsSyncOpenHelper.getFeedsDB(app()).insertOrThrow(table, null, values);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks and loaders run meanwhile). */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        // After 30 s, fail() throws and ends the loop.
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The sleep gives background threads time to post their results before the next idle.
            Thread.sleep(20);
        }
    }

    /** The list's row that shows the text, scrolled into view, or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh view is built for each position, so rows that are off screen can be matched
            // too.
            if (hasText(list.getAdapter().getView(i, null, list), text)) {
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    // When the row is off screen, setSelection scrolls to it and idle() lays it
                    // out as a child.
                    list.setSelection(i);
                    idle();
                }
                // The adapter's fresh view is not attached to the list, so the attached child is
                // looked up again. If it is still not found, the search goes on to later
                // positions.
                for (int j = 0; j < list.getChildCount(); j++) {
                    if (hasText(list.getChildAt(j), text)) {
                        return list.getChildAt(j);
                    }
                }
            }
        }
        return null;
    }

    /** Whether the list's adapter has a row that shows the text, on screen or not. */
    static boolean listed(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (hasText(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the list's row that shows the text. */
    static void click(final ListView list, final String rowText) throws Exception {
        until("row " + rowText, () -> row(list, rowText) != null);
        // The position comes from the attached view after the wait, because scrolling can change
        // which children are shown.
        final int position = list.getPositionForView(row(list, rowText));
        list.performItemClick(row(list, rowText), position, list.getItemIdAtPosition(position));
        idle();
    }

    static boolean hasText(View view, String text) {
        // contentEquals compares characters, so styled text matches too, but only the whole text:
        // "Sci" does not match "Science".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Long-presses the row that shows the text and clicks the context menu item. */
    static void contextMenu(final ListView list, final String rowText, int itemId) throws Exception {
        until("row " + rowText, () -> row(list, rowText) != null);
        assertTrue(row(list, rowText).performLongClick());
        idle();
        // The latest AlertDialog is taken as the context menu that the long click just opened.
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // Child index i is used as position i, so every menu item must be on screen.
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no context menu item " + itemId);
    }
}
