package com.sollerel.jreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start that many tests share: a manual account added through the account manager's
 * dialog (ClientLogin validation, then writeAccountToDB), the launcher activity with the service it
 * asks for, and a sync started from its menu against the Reader server replacement.
 */
public final class Synced {

    public static final String EMAIL = "ann.reader@example.com";

    /**
     * Lets back() drive the lifecycle. Only activities made by start() or next() are registered,
     * and back() on any other activity throws a NullPointerException.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    private Synced() {
    }

    /** Server, external storage, account, launcher and service; returns the launcher after a first sync. */
    public static CategoriesActivity start() throws Exception {
        // The server must be up before the account is validated against it.
        TestServer.get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final JRAccountManagerActivity accounts = Robolectric.buildActivity(JRAccountManagerActivity.class).setup().get();
        ReaderFlow.submitManualAccount(EMAIL, ReaderFlow.ANN_PASSWORD);
        // The account is written in the background, and the flag turns true once it exists.
        waitFor(() -> JRAccountHelper.accountsExist);
        accounts.finish();
        final ActivityController<CategoriesActivity> controller = Robolectric.buildActivity(CategoriesActivity.class).setup();
        final CategoriesActivity activity = controller.get();
        CONTROLLERS.put(activity, controller);
        // Robolectric only records service starts, so the service the launcher asked for is
        // started here.
        ReaderFlow.startRequestedService();
        sync(activity);
        return activity;
    }

    /** The menu's sync, waited for to its end. */
    public static void sync(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.jreader_activity_menu_sync);
        ReaderFlow.waitFor(() -> !FeedsSyncThread.INSTANCE.isRunning(), 60_000);
        // Fails with this message if the wait ended while the sync was still running.
        assertFalse("sync still running", FeedsSyncThread.INSTANCE.isRunning());
        // Delivers the results that the sync posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on until the condition holds that background work (tasks, loaders, scrolls) brings about. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds × 20 ms give 10 s of looper time. The sleeps give background threads real
        // time, which idleFor alone does not.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** The activity that the given one started, created as the host creates it. */
    public static Activity next(Activity from) throws Exception {
        // Takes the intent off the queue. With no started activity this is null and the next line
        // throws.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Back from an activity unless it has finished itself; the host then destroys it. */
    public static void back(Activity activity) {
        // Avoids finishing an activity a second time.
        if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        CONTROLLERS.remove(activity).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the activity's list fragment, once its loader has filled it. */
    public static ListView list(Activity activity) throws InterruptedException {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // An empty list never passes, so it fails after 10 s.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The texts that each row of the list shows, "|"-joined per row. */
    public static List<String> rows(ListView list) {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view per position, so rows outside the screen are counted too.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Waits until the list shows these rows (loaders reload after each change), else fails with what it shows. */
    public static void waitForRows(ListView list, String... expected) throws InterruptedException {
        try {
            waitFor(() -> rows(list).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            // Turns a timeout into a comparison that shows the rows actually shown.
            assertEquals(Arrays.asList(expected), rows(list));
        }
    }

    /** Clicks the row at position as the user taps it. */
    public static void click(ListView list, int position) {
        final View child = list.getChildAt(position - list.getFirstVisiblePosition());
        // Off-screen rows have no child view, so a fresh one is built for the click.
        final View row = child != null ? child : list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    public static void contextClick(ListView list, int position, String title) {
        // Only on-screen rows have a child to long-press.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        shadowOf(Looper.getMainLooper()).idle();
        final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Menu rows hold a single text, hence "title|". An absent title gives -1 and the click
        // fails.
        click(menu, rows(menu).indexOf(title + "|"));
    }

    private static String texts(View view) {
        // Hidden and gone views add nothing. A title followed by a visible empty text gives "Knife
        // care||".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        final StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
