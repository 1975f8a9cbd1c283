/*
 * Switches the device's notification interruption filter and airplane mode to match the calendar
 * events in progress, then reschedules itself for the next moment that state can change. The
 * static setGlobalSettings(Context) starts the service with its single action when the feature
 * preference is on. onHandleIntent cancels any pending alarm for that action, runs the
 * synchronized check and schedules a new alarm at the time it returns. The check lowercases the
 * configured keywords and gathers events from the application and device calendars, dropping
 * completed ones. It matches the keywords against each current event's title and description and
 * applies the most restrictive match.
 */
package com.briravex.calendareventsnotifier;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsThatDependsOfActiveEventsService extends IntentService {
    /**
     * Used both as the foreground notification id and as the request code of that notification's
     * PendingIntent.
     */
    private static final int BACKGROUND_SERVICE_NOTIFICATION_ID = 201;

    /**
     * Serves as the intent action and as the key for cancelling and scheduling the service's own
     * alarm, so both must use this same value.
     */
    public static final String ACTION_SET_GLOBAL_SETTINGS = SettingsThatDependsOfActiveEventsService.class.getName() + ".SET_GLOBAL_SETTINGS";

    public SettingsThatDependsOfActiveEventsService(String name) {
        super(name);
    }

    public SettingsThatDependsOfActiveEventsService() {
        this(SettingsThatDependsOfActiveEventsService.class.getName());
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // API 34 and later need an explicit foreground service type, here the short-service type;
        // O to 33 use the two-argument form. Below O the service is started with startService, so
        // it does not go into the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification());
        }
    }

	private Notification getBackgroundProcessNotification() {
    	// Builds the minimum-priority notification needed by startForeground; tapping it opens
    	// MainActivity.
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background-processes");
   		builder.setContentText(getString(R.string.background_service_notification_channel));
   		builder.setSmallIcon(R.drawable.ic_stat_icon_background);
   		builder.setWhen(System.currentTimeMillis());
    	builder.setShowWhen(true);
    	builder.setContentIntent(PendingIntent.getActivity(this, BACKGROUND_SERVICE_NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    	builder.setPriority(NotificationCompat.PRIORITY_MIN);
    	return builder.build();
	}

    /**
     * Returns flags in the order priority, alarms-only, silent, airplane. Each flag is set when
     * its non-null keyword is a substring of the lowercased title or description. Callers pass
     * keywords already lowercased, so matching ignores case: keyword "meeting" matches the title
     * "Team Meeting" through "team meeting".
     */
    private boolean[] checkGlobalSettingsModifiers(AbstractAlarm alarm, String priorityInterruptFilterModifier, String onlyAlarmsInterruptFilterModifier, String silentInterruptFilterModifier, String airplaneModeModifier) {
        boolean[] result = { false, false, false, false };
        String title = (alarm.title == null ? null : alarm.title.toLowerCase());
        String description = (alarm.description == null ? null : alarm.description.toLowerCase());
        if (priorityInterruptFilterModifier != null) if ((title != null && title.contains(priorityInterruptFilterModifier)) || (description != null && description.contains(priorityInterruptFilterModifier))) { result[0] = true; }
        if (onlyAlarmsInterruptFilterModifier != null) if ((title != null && title.contains(onlyAlarmsInterruptFilterModifier)) || (description != null && description.contains(onlyAlarmsInterruptFilterModifier))) { result[1] = true; }
        if (silentInterruptFilterModifier != null) if ((title != null && title.contains(silentInterruptFilterModifier)) || (description != null && description.contains(silentInterruptFilterModifier))) { result[2] = true; }
        if (airplaneModeModifier != null) if ((title != null && title.contains(airplaneModeModifier)) || (description != null && description.contains(airplaneModeModifier))) { result[3] = true; }
        return result;
    }

    /**
     * Returns the time of the next check, or Long.MAX_VALUE when no keyword can apply, which stops
     * the rescheduling.
     */
    private synchronized long setGlobalSettings() {
        boolean listenersSupported = (NotificationsListenerService.isSupported() && NotificationsListenerService.hasPermissions(this));
        boolean enableSetAirplaneModeDependingOfActiveEvents = ApplicationPreferences.getBoolean("enable-set-airplane-mode-depending-of-active-events", false);
        String priorityInterruptFilterModifier = ApplicationPreferences.getString("set-priority-interrupt-filter-depending-of-active-events", ApplicationPreferences.SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
        String onlyAlarmsInterruptFilterModifier = ApplicationPreferences.getString("set-only-alarms-interrupt-filter-depending-of-active-events", ApplicationPreferences.SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
        String silentInterruptFilterModifier = ApplicationPreferences.getString("set-silent-interrupt-filter-depending-of-active-events", ApplicationPreferences.SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
        String airplaneModeModifier = ApplicationPreferences.getString("set-airplane-mode-depending-of-active-events", ApplicationPreferences.SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
        // Each keyword becomes null, meaning "do not check", when it is empty or its feature
        // cannot apply. The interrupt filters need notification-listener support and permission,
        // alarms-only also needs API 23, and airplane mode needs its own enable preference.
        priorityInterruptFilterModifier = (listenersSupported && priorityInterruptFilterModifier != null && ! priorityInterruptFilterModifier.isEmpty() ? priorityInterruptFilterModifier.toLowerCase() : null);
        onlyAlarmsInterruptFilterModifier = (listenersSupported && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && onlyAlarmsInterruptFilterModifier != null && ! onlyAlarmsInterruptFilterModifier.isEmpty() ? onlyAlarmsInterruptFilterModifier.toLowerCase() : null);
        silentInterruptFilterModifier = (listenersSupported && silentInterruptFilterModifier != null && ! silentInterruptFilterModifier.isEmpty() ? silentInterruptFilterModifier.toLowerCase() : null);
        airplaneModeModifier = (enableSetAirplaneModeDependingOfActiveEvents && airplaneModeModifier != null && ! airplaneModeModifier.isEmpty() ? airplaneModeModifier.toLowerCase() : null);
        if (priorityInterruptFilterModifier != null || onlyAlarmsInterruptFilterModifier != null || silentInterruptFilterModifier != null || airplaneModeModifier != null) {
            boolean modifiedInterruptFilterMode = false;
            // Defaults used when no current event matches: all interruptions and airplane mode
            // off, so normal settings come back once matching events end.
            int interruptFilterMode = NotificationManager.INTERRUPTION_FILTER_ALL;
            boolean modifiedAirplaneMode = false;
            boolean airplaneMode = false;
            long now = System.currentTimeMillis();
            // The event window runs from now to six hours ahead, so checks are never more than six
            // hours apart. Event boundaries inside the window can pull minimumTime earlier.
            long minimumTime = now + (6 * DateUtils.HOUR_IN_MILLIS);
            // These flags depend on which keywords are configured, not on matches. A configured
            // setting is written back on every check, even as the default when nothing matched.
            modifiedInterruptFilterMode = (silentInterruptFilterModifier != null || priorityInterruptFilterModifier != null || onlyAlarmsInterruptFilterModifier != null);
            modifiedAirplaneMode = (airplaneModeModifier != null);
            List<AbstractAlarm> activeEvents = getActiveEvents(this, now, minimumTime);
            if (activeEvents != null) {
                for (AbstractAlarm alarm : activeEvents) {
                    // Only events from visible calendars that are in progress (begin <= now < end)
                    // are matched. Once every keyword has been consumed, the first test fails and
                    // matching is skipped, but the loop still runs the scheduling lines below.
                    if ((priorityInterruptFilterModifier != null || onlyAlarmsInterruptFilterModifier != null || silentInterruptFilterModifier != null || airplaneModeModifier != null) && alarm.calendarVisible && alarm.begin <= now && alarm.end > now) {
                        boolean[] modifiers = checkGlobalSettingsModifiers(alarm, priorityInterruptFilterModifier, onlyAlarmsInterruptFilterModifier, silentInterruptFilterModifier, airplaneModeModifier);
                        // The most restrictive interrupt filter found wins; once matched, less restrictive ones are no longer checked
                        if (modifiers[2]) {
                            // Nulling consumed keywords keeps later events from lowering the
                            // result. Silent can still raise an earlier alarms-only or priority
                            // match: event A matches priority, giving PRIORITY, then event B
                            // matches silent, giving NONE.
                            silentInterruptFilterModifier = priorityInterruptFilterModifier = onlyAlarmsInterruptFilterModifier = null;
                            interruptFilterMode = NotificationManager.INTERRUPTION_FILTER_NONE;
                        } else if (modifiers[1]) {
                            priorityInterruptFilterModifier = onlyAlarmsInterruptFilterModifier = null;
                            interruptFilterMode = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                        } else if (modifiers[0]) {
                            priorityInterruptFilterModifier = null;
                            interruptFilterMode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                        }
                        if (modifiers[3]) {
                            airplaneModeModifier = null;
                            airplaneMode = true;
                        }
                        LogUtilities.show(this, String.format("Event from %s to %s modifiers are %s, %s, %s and %s", DateTimeUtilities.getStringDateTime(this, 0, alarm.begin, false, 0), DateTimeUtilities.getStringDateTime(this, 0, alarm.end, false, 0), Boolean.toString(modifiers[0]), Boolean.toString(modifiers[1]), Boolean.toString(modifiers[2]), Boolean.toString(modifiers[3])));
                    }
                    // Moves the next check to the nearest future begin or end of any returned
                    // event, matched or not. With now 10:00 and an event from 10:30 to 11:00,
                    // minimumTime becomes 10:30.
                    if (alarm.begin > now && minimumTime > alarm.begin) minimumTime = alarm.begin;
                    if (alarm.end > now && minimumTime > alarm.end) minimumTime = alarm.end;
                }
                LogUtilities.show(this, String.format("Global modifiers needs to be updated to %s-%d and %s-%s", Boolean.toString(modifiedInterruptFilterMode), Integer.valueOf(interruptFilterMode), Boolean.toString(modifiedAirplaneMode), Boolean.toString(airplaneMode)));
                if (modifiedInterruptFilterMode) NotificationsListenerService.setInterruptFilter(this, interruptFilterMode, interruptFilterMode == NotificationManager.INTERRUPTION_FILTER_ALL);
                // Airplane mode is switched on whenever an event matches, but switched off only
                // when the last change was made by this app, so a mode the user set by hand is
                // left alone.
                if (modifiedAirplaneMode && (airplaneMode || AirplaneModeUpdaterService.isLastAirplaneModeChangeDoneFromThisApp(this))) AirplaneModeUpdaterService.setAirplaneMode(this, airplaneMode);
                LogUtilities.show(this, String.format("Next conditions check needs to be executed %s", DateTimeUtilities.getStringDateTime(this, 0, minimumTime, true, 0)));
                return minimumTime;
            }
        }
        return Long.MAX_VALUE;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        LogUtilities.show(this, String.format("Received event '%s'", action));
        if (ACTION_SET_GLOBAL_SETTINGS.equals(action)) {
            // Cancelling first leaves at most the alarm scheduled below. When Long.MAX_VALUE comes
            // back, no alarm is set and checks resume only on the next external trigger.
            EnhancedAlarmsReceiver.cancel(this, ACTION_SET_GLOBAL_SETTINGS);
            long time = setGlobalSettings();
            if (time != Long.MAX_VALUE) EnhancedAlarmsReceiver.scheduleAtTime(this, ACTION_SET_GLOBAL_SETTINGS, null, time);
        }
    }

    public static void setGlobalSettings(final Context context) {
        if (ApplicationPreferences.getBoolean("enable-settings-that-depends-of-active-events", ApplicationPreferences.ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT)) {
            Intent intent = new Intent(context, SettingsThatDependsOfActiveEventsService.class).setAction(ACTION_SET_GLOBAL_SETTINGS);
            // Before O a plain start is used; from O the foreground start is paired with the
            // startForeground call in onCreate.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) context.startService(intent);
            else context.startForegroundService(intent);
        }
    }

    /**
     * Boot, package update and time zone change each rerun the check, so the settings and the
     * scheduled alarm are rebuilt.
     */
    public static void onBootCompleted(final Context context) {
        setGlobalSettings(context);
    }

    public static void onPackageUpdated(final Context context) {
        setGlobalSettings(context);
    }
    
    public static void onTimeZoneChanged(final Context context) {
        setGlobalSettings(context);
    }
    
    public static Map<String, Object> getImmutableValues(final Context context, final Map<String, Object> original) {
        return original;
    }

    /**
     * For each application event returned for the window, starts at the instance getFirstInstance
     * gives for the window start. It follows getNext while instances begin no later than the
     * window end and adds one entry per instance.
     */
    private static void getApplicationCalendarActiveEvents(final ApplicationCalendarDriver driver, final List<AbstractAlarm> result, long minimumWindowEnd, long maximumWindowStart) {
        for (ApplicationCalendarDriver.Event event : driver.getEvents(-1, minimumWindowEnd, maximumWindowStart, false)) {
            ApplicationCalendarDriver.EventInstance instance = event.getFirstInstance(minimumWindowEnd);
            while (instance != null && instance.begin <= maximumWindowStart) {
                result.add(new AbstractAlarm(instance));
                instance = instance.getNext();
            }
        }
    }

    /**
     * Adds device events with and without alarms, keeping only those from visible calendars.
     */
    private static void getDeviceCalendarActiveEvents(final DeviceCalendarDriver driver, final List<AbstractAlarm> result, long minimumWindowEnd, long maximumWindowStart) {
        for (DeviceCalendarDriver.Reminder reminder : driver.getEventsThatHasAlarm(-1, minimumWindowEnd, maximumWindowStart)) {
            if (reminder.event.getCalendar().isVisible()) result.add(new AbstractAlarm(reminder));
        }
        for (DeviceCalendarDriver.NoAlarm noalarm : driver.getEventsThatDontHasAlarm(-1, minimumWindowEnd, maximumWindowStart)) {
            if (noalarm.event.getCalendar().isVisible()) result.add(new AbstractAlarm(noalarm));
        }
    }

    /**
     * Merges both sources, then removes every entry any completed event refersTo. Walking
     * backwards keeps removals from shifting unvisited indices, and break ensures each entry is
     * removed at most once.
     */
    public static List<AbstractAlarm> getActiveEvents(final ApplicationCalendarDriver applicationDriver, final DeviceCalendarDriver deviceDriver, long minimumWindowEnd, long maximumWindowStart) {
        List<AbstractAlarm> result = new ArrayList<AbstractAlarm>();
        getApplicationCalendarActiveEvents(applicationDriver, result, minimumWindowEnd, maximumWindowStart);
        getDeviceCalendarActiveEvents(deviceDriver, result, minimumWindowEnd, maximumWindowStart);
        List<ApplicationCalendarDriver.CompletedEvent> completedEventsAlarms = applicationDriver.getCompletedEvents();
        if (completedEventsAlarms != null) {
            for (int i = result.size() - 1; i >= 0; i --) {
                AbstractAlarm alarm = result.get(i);
                for (ApplicationCalendarDriver.CompletedEvent completedAlarm : completedEventsAlarms) {
                    if (completedAlarm.refersTo(alarm)) {
                        result.remove(i);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Creates new calendar drivers on every call.
     */
    public static List<AbstractAlarm> getActiveEvents(final Context context, final long minimumWindowEnd, final long maximumWindowStart) {
        return getActiveEvents(new ApplicationCalendarDriver(context), new DeviceCalendarDriver(context), minimumWindowEnd, maximumWindowStart);
    }
}
