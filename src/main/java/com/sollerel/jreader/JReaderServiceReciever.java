/*
 * Reacts to system broadcasts: boot-completed and user-present start JReaderService, storage
 * broadcasts refresh its shared external-storage flag, connectivity changes refresh its network
 * and WiFi flags, and the install-referrer broadcast is passed to the analytics library's
 * receiver. The static flags written here are the ones JReaderService reads. For example, when a
 * sync alarm fires and isWifiAvailable is false and packet data is not allowed, the sync is pushed
 * back by 180 seconds.
 */
package com.sollerel.jreader;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.sollerel.jreader.api.Util;

/**
 * Starts the service and tracks storage and connectivity state changes.
 */
public class JReaderServiceReciever extends BroadcastReceiver {

    private static final String TAG = "JReaderServiceReciever";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without an action are ignored, because every branch below calls equals on
        // getAction() and would fail on null.
        if (null == intent.getAction()) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || 
            intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // this should be called everytime reciever has chance to restart it
            context.startService(new Intent(context, JReaderService.class));
            // After the unconditional start above, this helper starts the service again only if it
            // is not among the running services. A service that is already running treats a
            // further start as another onStartCommand, where its serviceIsUp flag limits the work
            // to the account notification check and the analytics session.
            startService(context, JReaderService.class);
            
        } else if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW) || 
                   intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK) || 
                   intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) || 
                   intent.getAction().equals(Intent.ACTION_MEDIA_NOFS) || 
                   intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            // storage state changed
            JReaderService.isExtStorageWritable = Util.isExtStorageWritable();
            Log.i(TAG, "MEDIA STORAGE STATE CHANGED");
            
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // handle network changes
            JReaderService.isNetAvailable = Util.isNetworkAvailable(context);
            // WiFi is refreshed along with general network state, because JReaderService checks
            // isWifiAvailable together with the packet-data preference to choose between syncing
            // and rescheduling.
            JReaderService.isWifiAvailable = Util.isWifiAvailable(context);
            Log.i(TAG, "CONNECTIVITY STATE CHANGED");
            
        } else if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            // handle installation
            AnalyticsReceiver receiver = new AnalyticsReceiver();
            // A new receiver instance is made for each referrer broadcast and given the same
            // context and intent, so the analytics library handles the payload itself.
            receiver.onReceive(context, intent);            
        }
    }

    /**
     * Same running-service scan as JReaderService.startService, except that the intent it sends
     * carries no action.
     */
    private void startService(Context context, Class<JReaderService> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean jReaderServiceIsRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched on their fully qualified class name, and the loop keeps
            // scanning the whole list after a match.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                jReaderServiceIsRunning = true;
            }
        }
                
        if (!jReaderServiceIsRunning) {
            Log.i(TAG, "Service is not running, starting up...");
            context.startService(new Intent(context, serviceClass));
        }
    }
}
