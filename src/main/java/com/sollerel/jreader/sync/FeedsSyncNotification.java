/*
 * Shows one ongoing, non-dismissable sync notification with an indeterminate progress bar, whose
 * text the show overloads replace and which stop removes. The builder is set up once in the
 * constructor, so every show call reuses the same title, icons and tap action and changes only the
 * content text. Every call posts under the same notification ID, so each update replaces the
 * previous one instead of adding a new entry.
 */
package com.sollerel.jreader.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.preferences.PrefsHelper;

public class FeedsSyncNotification
{
	/**
	 * Boolean extra set to true on the intent that tapping the notification opens.
	 */
	private static final String SYNC_INTENT_EXTRA_NAME = "SYNC_INTENT_EXTRA_NAME";
	
	/**
	 * Shared by show and stop; changing it in only one place would leave a notification that stop
	 * cannot cancel.
	 */
	private final static int SYNC_NOTIFICATION_ID = 9001;
	private final Context context;
	private final NotificationManager mNotificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	public FeedsSyncNotification(Context context)
	{
		this.context = context;
		this.mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		initBuilder();
	}
	
	private void initBuilder()
	{
		Intent notificationIntent = new Intent(context, CategoriesActivity.class);
		notificationIntent.putExtra(SYNC_INTENT_EXTRA_NAME, true);
		// With CLEAR_TOP, when the categories activity is already in the task, the activities
		// above it are closed and that instance is reused instead of a second one being stacked.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 34);
		
		final CharSequence tickerText = context.getString(R.string.app_name);
		final CharSequence contentTitle = context.getString(R.string.notify_sync_content_title);
		
		notificationBuilder = new NotificationCompat.Builder(context);
		
		// The small icon depends on a preference value: 1 picks a static frame and 2 the animated
		// drawable; any other value leaves no small icon set.
		if(PrefsHelper.SYNC_NOTIFY_ICON == 1)
		{
			notificationBuilder.setSmallIcon(R.drawable.ic_notify_sync_rotate_anim_pos_00);
		}
		else if(PrefsHelper.SYNC_NOTIFY_ICON == 2)
		{
			notificationBuilder.setSmallIcon(R.drawable.ic_anim_sync_notification);
		}
	
		notificationBuilder.setWhen(System.currentTimeMillis())
				.setProgress(0, 0, true)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_anim_sync_notification))
				.setTicker(tickerText)
				.setOngoing(true)
				.setAutoCancel(false)
				.setContentTitle(contentTitle)
				.setContentIntent(contentIntent);
	}
	
	public void show(final String contentText)
	{
		// Only the text changes; build() creates a fresh Notification from the shared builder on
		// each call.
		notificationBuilder.setContentText(contentText);
        mNotificationManager.notify(SYNC_NOTIFICATION_ID, notificationBuilder.build());
	}
	
	public void show(final int resID)
	{
		show(context.getString(resID));
	}
	
	public void show(final String account, final int resID)
	{
		// The overloads differ only in how they frame the resource string. For example, account
		// "main" with a "Syncing" resource gives "[main] Syncing", while the feed-name forms
		// append " [feed]" after the text.
		show("[" + account + "] " + context.getString(resID));
	}

	public void show(final int resID, final String feedName)
	{
		show(context.getString(resID) + " [" + feedName + "]");
	}

	public void show(final int resID, final String account, final String feedName)
	{
		show(context.getString(resID) + " [" + account + "] [" + feedName + "]");
	}
	
	public void stop()
	{
		mNotificationManager.cancel(SYNC_NOTIFICATION_ID);
	}
}
