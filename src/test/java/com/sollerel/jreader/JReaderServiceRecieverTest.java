package com.sollerel.jreader;

import static com.sollerel.jreader.ReaderFlow.ANN;
import static com.sollerel.jreader.ReaderFlow.ANN_PASSWORD;
import static com.sollerel.jreader.ReaderFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The sync that starts by itself (boot, connectivity, the service's alarm). */
@RunWith(RobolectricTestRunner.class)
public class JReaderServiceRecieverTest {

    @Test
    public void afterBootTheAlarmSyncsOnceTheNetworkIsBack() throws Exception {
        TestServer.get();
        final Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(JRAccountManagerActivity.class).setup();
        assertEquals(text(R.string.activity_acc_manager_toast_validation_success), ReaderFlow.submitManualAccount(ANN, ANN_PASSWORD));

        // The phone boots without a network: the receiver has the host start the service, which sets the alarm
        final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The active network is kept before it is cleared so that the same one can be put back
        // when the network returns.
        final NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ReaderFlow.idle();
        // The receiver only asks for the service; the test starts it here as the host would, and
        // the service sets the first alarm.
        ReaderFlow.startRequestedService();
        assertFalse(JReaderService.isNetAvailable);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

        // Off Wi-Fi with packet data not allowed for sync, the alarm only sets itself 3 minutes on
        PrefsHelper.shPrefs.edit().putBoolean(text(R.string.prefs_sync_use_packet_data), false).commit();
        // Firing the alarm's PendingIntent directly stands in for AlarmManager reaching the
        // trigger time.
        alarm.operation.send();
        ReaderFlow.idle();
        assertFalse(FeedsSyncThread.INSTANCE.isRunning());
        alarm = alarms.getNextScheduledAlarm();
        // Three minutes is 180 s; checking against 170 s leaves room for the time the test itself
        // takes.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 170 * 1000);
        PrefsHelper.shPrefs.edit().putBoolean(text(R.string.prefs_sync_use_packet_data), true).commit();

        // With packet data allowed the alarm starts a sync, which finds no network and sets the next alarm
        alarm.operation.send();
        ReaderFlow.idle();
        ReaderFlow.waitForSyncEnd();
        assertNotNull(alarms.getNextScheduledAlarm());

        // The network comes back, then the alarm goes off: the sync runs by itself
        connectivity.setActiveNetworkInfo(network);
        // The service learns of the change through this broadcast, so isNetAvailable is checked
        // only after it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ReaderFlow.idle();
        assertTrue(JReaderService.isNetAvailable);
        // This is the same PendingIntent as before, so it reaches the same receiver as a real
        // alarm.
        alarm.operation.send();
        ReaderFlow.idle();
        assertTrue(FeedsSyncThread.INSTANCE.isRunning());
        ReaderFlow.waitForSyncEnd();
        // The test server gives this account 9 items, so the count shows a full sync ran.
        assertEquals(9, DatabaseUtils.queryNumEntries(FeedsSyncOpenHelper.getFeedsDB(app), "Item"));
        // and the next one is set, an interval later
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 25 * 60 * 1000);
    }
}
