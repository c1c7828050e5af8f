/*
 * Launches the app the way a device does, by resolving the package's launch intent, and lets
 * ReaderFlow start the service that was asked for. It can then go on as a new user, adding an
 * account and syncing. Finally it prints the visible text of the activity window and of any
 * showing dialog, and renders each one to a PNG file; the native graphics mode on the class is
 * what makes that drawing real.
 */
package com.sollerel.jreader;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as its users start it: Robolectric, the host, creates JReaderApplication and
 * launches the manifest's launcher activity; the host starts the service that the activity asks
 * for. The screen is drawn to target/start.png and its text printed. The Reader server
 * replacement runs at the address of the system property jreader.server (README). With
 * -Dstart.account=email:password it goes on as a new user: adds that account and syncs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest through the launch intent, so a different
        // launcher activity needs no change here.
        final ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().visible();
        final Activity activity = launcher.get();
        ReaderFlow.startRequestedService();

        // -Dstart.account=email:password: on as a new user, to the synced categories
        final String account = System.getProperty("start.account");
        // The property is split at its first colon, so the value must contain one; the password
        // may contain further colons, but the email may not.
        if (account != null) {
            // The newest alert dialog's positive button is expected to start the account manager,
            // and open() asserts that it does.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            final ActivityController<JRAccountManagerActivity> manager = ReaderFlow.open(activity, JRAccountManagerActivity.class);
            // The launcher is paused while the manager is in front and resumed after the back
            // press, which follows the order the host would use.
            launcher.pause();
            System.out.println("Account: " + ReaderFlow.submitManualAccount(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1)));
            manager.get().onBackPressed();
            launcher.resume();
            ReaderFlow.sync(activity);
            // The sync has ended by this point, but the list can still be filling, so the loop
            // waits until it has at least one row.
            ReaderFlow.waitFor(() -> !ReaderFlow.categories(activity).isEmpty());
        }

        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is still showing is what the user sees, so its window is printed and drawn
        // as well; otherwise only the activity window is used.
        final View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        if (screen != activity.getWindow().getDecorView()) {
            System.out.println("Dialog:");
            print(screen);
        }
        draw(activity.getWindow().getDecorView(), "target/start.png");
        if (screen != activity.getWindow().getDecorView()) {
            draw(screen, "target/start-dialog.png");
        }
    }

    /**
     * Walks the tree depth first and prints every non-empty TextView; a view that is not VISIBLE
     * hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Measures exactly 480 px wide and at most 800 px tall, lays out at the measured size and
     * writes a PNG; the quality of 100 has no effect on the lossless PNG format.
     */
    private static void draw(View view, String file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
