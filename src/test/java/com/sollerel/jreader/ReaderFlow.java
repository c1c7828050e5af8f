package com.sollerel.jreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's and the host's steps that the tests share (and Start). */
public final class ReaderFlow {

    public static final String ANN = "ann.reader@example.com";
    public static final String ANN_PASSWORD = "ann-secret-1";

    private ReaderFlow() {
    }

    /** The launcher as the host starts it, with the service that it asks for. */
    public static ActivityController<CategoriesActivity> launch() {
        // setup() runs create, start and resume; visible() attaches the window so views get
        // measured and menu clicks reach the activity.
        final ActivityController<CategoriesActivity> launcher = Robolectric.buildActivity(CategoriesActivity.class).setup().visible();
        // Robolectric only records startService calls, so the service that the launcher asked for
        // has to be built and started here.
        startRequestedService();
        return launcher;
    }

    /** The host's part: starts the service that the app asked for, if any. */
    public static void startRequestedService() {
        final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            // Flags 0 and start id 1 are what a first start of the service delivers.
            Robolectric.buildService(JReaderService.class, service).create().startCommand(0, 1);
        }
        // Runs whatever the service posted to the main looper while it started.
        idle();
    }

    /** Opens the activity that the app asked for last. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // An activity start that was posted to the main looper is recorded only once the looper
        // runs.
        idle();
        // This consumes the recorded intent, so a second call returns the next one or null; null
        // fails with a NullPointerException on the next line.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible();
    }

    /** Fills the showing add-account dialog, presses Add and returns the app's answer (a toast). */
    public static String submitManualAccount(String email, String password) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dlg_add_manual_account_editText_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.dlg_add_manual_account_editText_password)).setText(password);
        // Counted before the click so that an older toast with the same text cannot end the wait.
        final int toasts = ShadowToast.shownToastCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Other toasts do not end the wait; only success or failure do. After 30 s it gives up,
        // and the caller sees whatever toast came last.
        waitFor(() -> ShadowToast.shownToastCount() > toasts && (text(R.string.activity_acc_manager_toast_validation_success).equals(ShadowToast.getTextOfLatestToast())
                || text(R.string.activity_acc_manager_toast_validation_failure).equals(ShadowToast.getTextOfLatestToast())));
        return ShadowToast.getTextOfLatestToast();
    }

    /** From a screen's menu to the account manager, adds a manual account there and comes back. */
    public static void addAccount(ActivityController<? extends Activity> screen, String email, String password) {
        shadowOf(screen.get()).clickMenuItem(R.id.jreader_activity_menu_account_manager);
        final ActivityController<JRAccountManagerActivity> manager = open(screen.get(), JRAccountManagerActivity.class);
        // Paused as when another activity covers it; it is resumed only after the manager is
        // destroyed.
        screen.pause();
        if (JRAccountHelper.accountsExist) { // else the manager opens the dialog by itself
            shadowOf(manager.get()).clickMenuItem(R.id.activity_acc_manager_menu_add_new_account);
        }
        assertEquals(text(R.string.activity_acc_manager_toast_validation_success), submitManualAccount(email, password));
        shadowOf(manager.get()).clickMenuItem(R.id.activity_acc_manager_menu_done);
        manager.pause().stop().destroy();
        screen.resume();
        idle();
    }

    /** Presses Sync in the menu and waits for the sync to end. */
    public static void sync(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.jreader_activity_menu_sync);
        // Fails here if the click started no sync; otherwise waitForSyncEnd would return at once
        // and hide that.
        assertTrue(FeedsSyncThread.INSTANCE.isRunning());
        waitForSyncEnd();
    }

    /** Waits until the AsyncTasks started so far have run (one after another), then for their results on the main thread. */
    public static void waitForTasks() {
        // SERIAL_EXECUTOR runs tasks in submission order, so this empty marker completes only
        // after every task queued before it.
        final FutureTask<Void> done = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        waitFor(done::isDone);
        // onPostExecute results are posted to the main looper and arrive only when it is idled.
        idle();
    }

    public static void waitForSyncEnd() {
        waitFor(() -> !FeedsSyncThread.INSTANCE.isRunning());
    }

    /** The rows of the categories screen as "label count". */
    public static List<String> categories(Activity launcher) {
        final ListView list = (ListView) launcher.findViewById(android.R.id.list);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row, so the rows shown on screen
            // are left alone.
            final android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.categories_list_item_label)).getText() + " "
                    + ((TextView) row.findViewById(R.id.categories_list_item_unread_count)).getText());
        }
        return rows;
    }

    /** Waits (bounded) until the categories screen shows these rows, and checks it. */
    public static void assertCategories(Activity launcher, String... rows) {
        // waitFor never fails by itself; the assert after it reports the difference when the 10 s
        // run out.
        waitFor(() -> Arrays.asList(rows).equals(categories(launcher)), 10_000);
        assertEquals(Arrays.asList(rows), categories(launcher));
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 30_000);
    }

    /** Runs the main looper until the condition holds or the time is up (background threads). */
    public static void waitFor(BooleanSupplier condition, long millis) {
        // Runs out silently: the callers check the condition themselves afterwards.
        final long end = System.currentTimeMillis() + millis;
        // Idling first lets a condition that pending main-thread work satisfies return without a
        // sleep.
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                // The sleep gives background threads time; their posted results reach the main
                // thread only through the idle below.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of continuing to wait.
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
