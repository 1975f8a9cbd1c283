/*
 * Service that registers a receiver for calendar event reminder broadcasts and forwards each one
 * to CalendarAlertReceiver. From Android O on it runs in the foreground with a minimum-priority
 * notification that opens MainActivity. onBootCompleted and onPackageUpdated both just call
 * startService. If the receiver can't be registered, the service stops itself. onDestroy
 * unregisters both the receiver and the preference listener.
 */
package com.briravex.calendareventsnotifier;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class RunningInBackgroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Used both as the foreground notification id and as the request code of the notification's
	 * PendingIntent.
	 */
	private static final int BACKGROUND_SERVICE_NOTIFICATION_ID = 301;
	private RunningInBackgroundServiceBroadcastReceiver iReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// From API 34 on, a foreground service type must be given; special use is passed here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification());
		iReceiver = new RunningInBackgroundServiceBroadcastReceiver(this);
		// Without a registered receiver the service has nothing to do.
		if (!iReceiver.enable()) stopSelf();
		ApplicationPreferences.getPreferences().registerOnSharedPreferenceChangeListener (this);
		LogUtilities.show(this, "Class created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the system kills the service, it is not recreated until startService is called again.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		iReceiver.disable();
		ApplicationPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	private Notification getBackgroundProcessNotification() {
    	// Posted on the "background-processes" channel, which must already exist on O and later
    	// for the notification to show.
    	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "background-processes");
    	notificationBuilder.setContentText(getString(R.string.background_service_notification_channel));
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon_background);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setShowWhen(true);
		// FLAG_IMMUTABLE is required for PendingIntents from Android S on; FLAG_UPDATE_CURRENT
		// updates an existing one with the same request code instead of creating another.
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, BACKGROUND_SERVICE_NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
		return notificationBuilder.build();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
	}
	
	public static void onBootCompleted(Context context) { startService(context); }
	
	public static void onPackageUpdated(Context context) { startService(context);	}
	
	public static void startService(Context context) {
		Intent intent = new Intent(context, RunningInBackgroundService.class);
		// From O on a background start must be a foreground one, which onCreate honours.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
		else context.startForegroundService(intent);
	}
	
	private class RunningInBackgroundServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
		public RunningInBackgroundServiceBroadcastReceiver(Context context) { super(context); }

		/**
		 * Builds four reminder filters that differ in action, data type, scheme or category, all
		 * at maximum priority, and registers them together. Returns false if building or
		 * registering any of them throws, which makes onCreate stop the service.
		 */
		public boolean enable() {
			try {
				List<Object> filters = new ArrayList<Object>();
				
				IntentFilter filter;
				filter = new IntentFilter("android.intent.action.EVENT_REMINDER");
				filter.addDataType("vnd.android.cursor.item/calendar-alert");
				filter.setPriority(Integer.MAX_VALUE);
				filters.add(filter);
				
				filter = new IntentFilter("android.intent.action.EVENT_REMINDER");
				filter.addDataScheme("content");
				filter.setPriority(Integer.MAX_VALUE);
				filters.add(filter);
				
				filter = new IntentFilter("android.intent.action.EVENT_REMINDER");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				filter.addDataType("vnd.android.cursor.item/calendar_alert_time");
				filter.setPriority(Integer.MAX_VALUE);
				filters.add(filter);
				
				filter = new IntentFilter("android.intent.action.EVENTX_REMINDER");
				filter.addDataType("vnd.android.cursor.item/calendarEx-alert");
				filter.setPriority(Integer.MAX_VALUE);
				filters.add(filter);
				
				enable(filters);
				return true;
			} catch (Exception e) { LogUtilities.show(this, e); }
			return false;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
			// The context and intent are passed on unchanged.
			CalendarAlertReceiver.doOnReceive(context, intent);
		}
	}
}
