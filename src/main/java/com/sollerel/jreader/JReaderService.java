package com.sollerel.jreader;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;
import com.sollerel.jreader.sync.account.AccountsListener;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;
import com.sollerel.jreader.sync.account.JRAccountManagerActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 * BACKGROUND SERVICE. Handles refreshes, notifications
 * 
 * 
 */
public class JReaderService extends Service {

    public static final String    ACTION_START_ACCOUNT_MANAGER_ACTIVITY = "com.sollerel.jreader.ACTION_START_ACCOUNT_MANAGER_ACTIVITY";
    public static final String    ACTION_START_SERVICE_FROM_ACTIVITY    = "com.sollerel.jreader.ACTION_START_SERVICE_FROM_MAIN_ACTIVITY";
    public static final String    BROADCAST_SYNC_SCHEDULE_ALARM         = "com.sollerel.jreader.broadcast.SYNC_SCHEDULE_ALARM";
    public static final String    BROADCAST_SYNC_UPDATES_NOTIFICATION   = "com.sollerel.jreader.broadcast.SYNC_UPDATES_NOTIFICATION";
    public static final int        BROADCAST_SYNC_START                  = 501;
    public static final int        BROADCAST_SYNC_END                    = 502;
    public static final String    BROADCAST_SYNC_STATUS_EXTRA           = "STATUS_EXTRA";

    public static final int       START_AFTER_PHONE_BOOT                = 15 * 1000;

    /** shared state of WiFi network access */
    public static boolean         isWifiAvailable                       = false;

    /** shared state of packet data network access */
    public static boolean         isNetAvailable                        = false;

    /** has writable external storage access so we can store cache on sdcard */
    public static boolean         isExtStorageWritable                  = false;

    private JReaderServiceBroadcastReceiver broadcastReceiver           = null;

    private static final String   TAG                                   = "JReaderService";

    /**
     * broadcast sent when service finishes init, so that everyone knows what's up.
     */
    private static final String   BROADCAST_SVC_STARTED                 = "com.sollerel.jreader.broadcast.JREADER_SERVICE_STARTED";

    /**
     * Static so the static scheduleSync overloads can reuse them across service instances and
     * outside callers.
     */
    private static AlarmManager   alarmManager                          = null;
    private static PendingIntent  alarmPendIntent                       = null;

    private NotificationCompat.Builder accountsNotifBuilder             = null;
    private static final int      NOTIF_ID_ACC_MAN                      = 1001;

    private boolean               serviceIsUp                           = false;

    private NotificationManager   mNotificationManager                  = null;

    // ----------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    // ----------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastReceiver = new JReaderServiceBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is an inner instance, so alarms are only handled while this service exists.
        // It is unregistered in onDestroy.
        intentFilter.addAction(BROADCAST_SYNC_SCHEDULE_ALARM); // can't be set statically
        registerReceiver(broadcastReceiver, intentFilter);

        // Registered before the first onStartCommand and removed in onDestroy, so notification
        // toggling follows account changes only while the service is alive.
        JRAccountHelper.INSTANCE.addOnAccountsChangeListener(accountsListener);
    }

    private final AccountsListener accountsListener = new AccountsListener() {
        @Override
        public void onChange(boolean accountsExist, ArrayList<JRAccount> accountsList) {
            if (accountsExist) {
                dismissAccountManagerNotification();
            } else {
                showAccountManagerNotification();
            }
        }
    };

    /**
     * onStartCommand is called even when already running, for example in case first activity is destroyed and new
     * intent for service happens.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Everything in this block runs once per service instance, because onStartCommand is
        // called again for every start request while the service is already running.
        if (!serviceIsUp) {
            serviceIsUp = true;

            // notify any activity interested in service status
            Intent mIntent = new Intent(BROADCAST_SVC_STARTED);
            // Sent once per new service instance, so listeners learn the service has (re)started.
            sendBroadcast(mIntent);

            // Changing the sync interval preference takes effect immediately by resetting the
            // alarm from the last run time.
            PrefsHelper.addPrefsChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals(getApplicationContext().getString(R.string.prefs_sync_update_interval))) {
                        // reschedule alarm for the new interval
                        scheduleSync(getApplicationContext());
                    }
                }
            });

            // -----------------------------------
            isExtStorageWritable = Util.isExtStorageWritable();
            // These are the initial values. JReaderServiceReciever refreshes them on connectivity
            // and storage broadcasts.
            isNetAvailable = Util.isNetworkAvailable(this);
            isWifiAvailable = Util.isWifiAvailable(this);

            // schedule 1st sync
            scheduleSync(getApplicationContext());
        }

        // check for accounts
        if (!JRAccountHelper.accountsExist) {
            // Checked on every start command, so the notification reappears on each start for as
            // long as no account exists.
            showAccountManagerNotification();
        }

        AnalyticsHelper.INSTANCE.startSession(this, false);

        // START_STICKY makes the system recreate the service after it is killed. The intent may
        // then be null, which is harmless here because the intent is never read.
        return Service.START_STICKY;
    }

    /**
     * Will adjust sync schedule based on user preferences and last update time, with a 10s start delay.
     */
    public static void scheduleSync(Context context) {
        // Default start delay of 10 seconds.
        scheduleSync(context, 10);
    }

    /**
     * @param startDelaySeconds
     *            , delay start for X seconds
     */
    public static void scheduleSync(Context context, int startDelaySeconds) {
        // The alarm objects are created once, with the context of the first caller. Request code 0
        // and flags 0 keep the same PendingIntent for every call, so each set() replaces the
        // previous alarm instead of adding one.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(BROADCAST_SYNC_SCHEDULE_ALARM);

            alarmPendIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        // An interval of 0 means manual sync only. Any pending alarm is cancelled and nothing new
        // is set.
        if (PrefsHelper.SYNC_UPDATE_INTERVAL == 0) {
            alarmManager.cancel(alarmPendIntent);
            Log.d(TAG, "Sync scheduler next run will be manual only");
        } else {
            // add X min to last run; if this is not later than now (eg. after phone start up), schedule from now

            Calendar calendar = Calendar.getInstance();

            if (PrefsHelper.SYNC_LAST_RUN == 0) {
                // there was no run yet, run after the start delay
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, startDelaySeconds);
            } else {
                // at least 1 run was made, new run is last run + interval, but if that is in the past,
                // use current time
                calendar.setTimeInMillis(PrefsHelper.SYNC_LAST_RUN);
                Log.d(TAG, "Sync scheduler last run: " + calendar.getTime());

                // The interval is in minutes. For example, a last run at 12:00 with a 30 minute
                // interval gives 12:30. If it is 12:10 now, the alarm fires at 12:30:10 with the
                // default 10 s delay. If it is already 13:00, the alarm fires at 13:00:10.
                calendar.add(Calendar.MINUTE, PrefsHelper.SYNC_UPDATE_INTERVAL);

                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    // if alarm time is in the past (eg. phone wakeup), then reset to some time in the future
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }
                // The start delay is added whether the base time is the last run plus interval or
                // now.
                calendar.add(Calendar.SECOND, startDelaySeconds);
            }

            // replaces any alarm previously set with the same pending intent
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendIntent);

            Log.d(TAG, "Sync scheduler next run: " + calendar.getTime());
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Show notification
     */
    private void showAccountManagerNotification() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent notificationIntent;
        notificationIntent = new Intent(this, JRAccountManagerActivity.class);

        // CLEAR_TOP reuses an existing account manager activity in the task and finishes the
        // activities above it, instead of pushing another copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        CharSequence tickerText = getString(R.string.app_name);
        CharSequence contentTitle = getString(R.string.notify_noaccounts_content_title);
        CharSequence contentText = getString(R.string.notify_noaccounts_content_text);

        accountsNotifBuilder = new NotificationCompat.Builder(this);

        accountsNotifBuilder.setSmallIcon(R.drawable.ic_notify_account_manager).setWhen(System.currentTimeMillis())
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setTicker(tickerText).setAutoCancel(true) // can tap to remove
        .setContentTitle(contentTitle).setContentIntent(contentIntent).setContentText(contentText);

        // A fixed id means repeated calls replace the same notification instead of stacking, and
        // dismissAccountManagerNotification can cancel it by that id.
        mNotificationManager.notify(NOTIF_ID_ACC_MAN, accountsNotifBuilder.build());
    }

    private void dismissAccountManagerNotification() {
        // If the manager was never created, this instance never showed the notification, so there
        // is nothing to cancel.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIF_ID_ACC_MAN);
        }
    }

    // ----------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(broadcastReceiver);
        JRAccountHelper.INSTANCE.removeOnAccountsChangeListener(accountsListener);

        // Closes the analytics session opened in onStartCommand.
        AnalyticsHelper.INSTANCE.endSession(this);
    }

    public static void startService(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean jReaderServiceIsRunning = false;
        // Integer.MAX_VALUE places no limit on the list, so the service is found wherever it sits
        // in the running list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (JReaderService.class.getName().equals(service.service.getClassName())) {
                jReaderServiceIsRunning = true;
            }
        }

        if (!jReaderServiceIsRunning) {
            Log.i(TAG, "Service is not running, starting up...");
            Intent intent = new Intent(context, JReaderService.class);
            intent.setAction(JReaderService.ACTION_START_SERVICE_FROM_ACTIVITY);
            context.startService(intent);
        }
    }

    //------------------------------------------------------------------------------------
    // Receiver class
    //------------------------------------------------------------------------------------
    private class JReaderServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only BROADCAST_SYNC_SCHEDULE_ALARM is registered, so this check always matches. It
            // only matters if more actions are added to the filter.
            if (intent.getAction().equals(BROADCAST_SYNC_SCHEDULE_ALARM)) {
                // user didn't enable packet data usage for sync and he is not on wifi, reschedule alarm in 3 minutes
                if (!isWifiAvailable && !PrefsHelper.SYNC_USE_PACKET_DATA) {
                    // 180 s is 3 minutes. The decision relies on isWifiAvailable as last updated
                    // by JReaderServiceReciever on connectivity changes.
                    scheduleSync(context, 180);
                    Log.i(TAG, "Sync rescheduled");
                } else {
                    FeedsSyncThread.INSTANCE.startSync(getApplicationContext());
                }
            }
        }
    }

}
