/*
 * Posts a fixed-id notification saying watched content was found, as soon as the object is
 * created, and removes it again on stop. Tapping it opens CategoriesActivity with a boolean extra
 * that marks the launch as coming from this notification.
 */
package com.sollerel.jreader.filter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.categories.CategoriesActivity;

public class FilterWatchNotification {
    private static final String FILTER_INTENT_EXTRA_NAME    = "FILTER_INTENT_EXTRA_NAME";
    /**
     * A fixed id means a later post replaces the earlier notification and lets stop cancel it.
     */
    private static final int    FILTER_NOTIFICATION_ID      = 9002;
    private final Context       context;

    private final NotificationManager mNotificationManager;
    private NotificationCompat.Builder notificationBuilder;


    public FilterWatchNotification(final Context context) {
        this.context = context;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        initBuilder();
    }


    private void initBuilder() {
        final Intent notificationIntent = new Intent(context, CategoriesActivity.class);
        notificationIntent.putExtra(FILTER_INTENT_EXTRA_NAME, true);
        // Clears the activities above an existing CategoriesActivity instead of stacking a new one
        // on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 24);
        final CharSequence tickerText = context.getString(R.string.notify_watched_content_title);
        final CharSequence contentTitle = context.getString(R.string.notify_watched_content_title);



        // The ticker and the title use the same string, and auto-cancel removes the notification
        // once it is tapped.
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notify_watched)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setTicker(tickerText)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentIntent(contentIntent);

        // Posting happens here, during construction, so creating the object is enough to show the
        // notification.
        mNotificationManager.notify(FILTER_NOTIFICATION_ID, notificationBuilder.build());

    }


    public void stop() {
        mNotificationManager.cancel(FILTER_NOTIFICATION_ID);
    }


}
