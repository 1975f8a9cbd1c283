/* Part of the device stand-in: does for the app what the phone would under Robolectric (the calendar provider, the user's permission answers, started services, the alarm clock, the calendar's reminder broadcasts). */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;

import org.robolectric.shadows.ShadowSystem;
import org.robolectric.RuntimeEnvironment;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class Device {
	public final Application application = RuntimeEnvironment.getApplication();
	public final List<Service> services = new ArrayList<>();
	/** Every service start the app asked for, in order. */
	public final List<Intent> serviceStarts = new ArrayList<>();
	public CalendarFile calendar;

	public Device() {
		newProcess();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		// Background work runs on the calling thread, so each step ends with the app at rest.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The phone's ringtones play for a second.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The phone's clock shows the real time; from here on it only moves when the host moves it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// A phone at rest is locked.
		shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
	}

	/**
	 * Robolectric runs every test in one JVM, where the app's static state would outlive its
	 * process: it is set back as a newly started process has it.
	 */
	private static void newProcess() {
		try {
			for (String[] field : new String[][] {
					{ "com.briravex.calendareventsnotifier.ShowAlarmsActivity", "iHandler" },
					{ "com.briravex.calendareventsnotifier.SnoozeTimesEditionActivity", "iHandler" },
					{ "com.briravex.calendareventsnotifier.EditApplicationEventActivity", "iHandler" },
					{ "com.briravex.utilities.EnhancedMediaPlayer", "iHandler" },
					{ "com.briravex.utilities.AdsUtilities", "iInitialized" },
					{ "com.briravex.utilities.AdsUtilities", "iCurrentAdView" },
					{ "com.briravex.calendareventsnotifier.AirplaneModeChangedReceiver", "iAirplaneModeUpdated" },
					{ "com.briravex.calendareventsnotifier.AirplaneModeChangedReceiver", "iAirplaneModeActive" },
					{ "com.briravex.calendareventsnotifier.MediaPlayerService", "iLastMediaPlayedEndTime" },
					{ "com.briravex.calendareventsnotifier.PreferencesActivity", "iTerminateAppIfPromoCodeVerificationDialogDismissed" },
					{ "com.briravex.calendareventsnotifier.ApplicationPreferences$Calendar", "iCalendars" },
					{ "com.briravex.calendareventsnotifier.ProfilePhotosDownloader", "iCache" },
					{ "com.briravex.calendareventsnotifier.ProfilePhotosDownloader", "iSessionDownloads" },
					{ "com.briravex.utilities.EnhancedAlarmsReceiver", "iAlarmsData" },
					{ "com.google.android.ump.UserMessagingPlatform", "iStatus" } }) {
				java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
				f.setAccessible(true);
				Object value = f.get(null);
				if (value instanceof java.util.Collection) ((java.util.Collection<?>) value).clear();
				else if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).clear();
				else if (value instanceof android.util.LongSparseArray) ((android.util.LongSparseArray<?>) value).clear();
				else if (value instanceof Boolean) f.set(null, false);
				else if ((value instanceof Long) || (value instanceof Integer)) f.set(null, value instanceof Long ? (Object) 0L : (Object) 0);
				else f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public Device load(Reader file) throws Exception {
		calendar = new CalendarFile(application.getContentResolver(), ShadowSystem.currentTimeMillis()).load(file);
		return this;
	}

	/** Starts the app from its launcher entry; when it asks for permissions, the user grants them. */
	public ActivityController<Activity> launch() throws Exception {
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> activityClass = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(activityClass, launcher).setup();
		settle();
		grantRequestedPermissions(controller);
		return controller;
	}

	public void grantRequestedPermissions(ActivityController<? extends Activity> controller) {
		Activity activity = controller.get();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) return;
		controller.pause();
		shadowOf(application).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		controller.resume();
		settle();
	}

	/** Runs what the app left waiting: posted work and the services it started, until nothing is left. */
	public void settle() {
		ShadowApplication shadow = shadowOf(application);
		for (int round = 0; round < 50; round++) {
			idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null) return;
			startService(intent);
		}
	}

	/** Runs the main thread's work, and waits while the app's own threads still have some. */
	private static void idle() {
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if ((looper == Looper.getMainLooper()) || ! looper.getThread().isAlive()) continue;
				long deadline = System.nanoTime() + 5_000_000_000L;
				while (! shadowOf(looper).isIdle() && (System.nanoTime() < deadline)) Thread.yield();
			}
		}
	}

	private void startService(Intent intent) {
		serviceStarts.add(intent);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, services.size() + 1).get();
			services.add(service);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Moves the clock on, firing the alarms that come due on the way, as the phone's alarm clock does. */
	public void advanceTo(long time) {
		AlarmManager manager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(manager);
		while (true) {
			ShadowAlarmManager.ScheduledAlarm next = null;
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
				if ((next == null) || (toWallClock(alarm) < toWallClock(next))) next = alarm;
			if ((next == null) || (toWallClock(next) > time)) break;
			setClock(Math.max(ShadowSystem.currentTimeMillis(), toWallClock(next)));
			manager.cancel(next.operation);
			try {
				next.operation.send();
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
			settle();
		}
		setClock(Math.max(ShadowSystem.currentTimeMillis(), time));
		settle();
	}

	private static long toWallClock(ShadowAlarmManager.ScheduledAlarm alarm) {
		boolean elapsed = (alarm.getType() == AlarmManager.ELAPSED_REALTIME) || (alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP);
		return elapsed ? ShadowSystem.currentTimeMillis() + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) : alarm.getTriggerAtMs();
	}

	private static void setClock(long time) {
		long delta = time - ShadowSystem.currentTimeMillis();
		if (delta > 0) ShadowLooper.idleMainLooper(delta, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** As the calendar does when a reminder comes due: records the alert and broadcasts EVENT_REMINDER. */
	public void remind(CalendarFile.Reminder reminder) {
		advanceTo(reminder.alarmTime);
		ContentValues values = new ContentValues();
		values.put("event_id", reminder.eventId);
		values.put("alarmTime", reminder.alarmTime);
		values.put("begin", reminder.begin);
		values.put("end", reminder.end);
		values.put("state", CalendarContract.CalendarAlerts.STATE_SCHEDULED);
		application.getContentResolver().insert(CalendarContract.CalendarAlerts.CONTENT_URI, values);
		application.sendBroadcast(new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://com.android.calendar/" + reminder.alarmTime))
				.putExtra(CalendarContract.CalendarAlerts.ALARM_TIME, reminder.alarmTime));
		settle();
	}

	public List<Notification> notifications() {
		return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
