package com.sollerel.jreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Small steps that the tests share: the host's part and waits on real conditions. */
final class JobTools {

    private JobTools() {
    }

    /** Runs the main looper a little, frames included (a dialog's window is laid out then). */
    static void idle() {
        // idleFor moves the clock 100 ms forward, so delayed posts and frame callbacks within that
        // time run too, which a plain idle() would leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Bounded wait for background work (AsyncTask, sync thread), idling the main looper. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 s, plus the idling time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // When the wait runs out without success, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** The launcher activity as the host starts it, with the service it asks for. */
    static CategoriesActivity launch() {
        final CategoriesActivity activity = ReaderFlow.launch().get();
        idle();
        return activity;
    }

    /** An account added in the account manager's dialog as the user adds it, then one real sync. */
    static void addAccountAndSync() throws Exception {
        TestServer.get();
        Robolectric.buildActivity(JRAccountManagerActivity.class).setup();
        idle();
        ReaderFlow.submitManualAccount(ReaderFlow.ANN, ReaderFlow.ANN_PASSWORD);
        waitFor(() -> JRAccountHelper.accountsExist);
        FeedsSyncThread.INSTANCE.startSync(RuntimeEnvironment.getApplication());
        waitFor(() -> !FeedsSyncThread.INSTANCE.isRunning());
    }

    /** The options menu as the window builds and prepares it before showing it. */
    static Menu menu(Activity activity) {
        final Menu menu = new MenuBuilder(activity);
        // The menu is created and then prepared, in the window's order; preparing is what sets
        // state-dependent titles such as hide-read.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps the row of a dialog's list (a menu, a list preference, the share dialog). */
    static void tapRow(ListView list, int position) {
        idle();
        // The child index is the position less the first visible position, so the row must be on
        // screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The shown row that has a text equal to the label. */
    static View row(ListView list, String label) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Wrapping in '|' makes only whole texts match: label "Sync" does not match "|Sync
            // over mobile data|".
            if (("|" + text(list.getChildAt(i))).contains("|" + label + "|")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label + " in " + text(list));
    }

    /** Taps the shown row that has a text equal to the label. */
    static void tapRow(ListView list, String label) {
        tapRow(list, list.getPositionForView(row(list, label)));
    }

    /** The texts of a view tree, joined by '|'. */
    static String text(View view) {
        final StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            // Each text is followed by '|' in depth-first order, which row() relies on.
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
