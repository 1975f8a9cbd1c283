/*
 * Receives messages from the paired device and turns them into notifications. onMessageReceived
 * decodes "/active-alarms" payloads into a string map. It drops a message whose "time" is not
 * newer than the last one shown. Otherwise it cancels every notification and lets
 * receiveCalendarAlarms post one notification per alarm, each with dismiss, snooze and optional
 * silence actions that open MainActivity. Two pieces of state link messages: the static
 * iLastPostTime, and a notification-id counter in shared preferences. Each batch gets new ids from
 * that counter. A "/vibrate" message only plays a test vibration pattern.
 */
package com.briravex.calendareventsnotifier;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.UrlUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainService extends WearableListenerService {
	private static final String WEAR_RECEIVE_ACTIVE_ALARMS_PATHNAME = "/active-alarms";
    
    /**
     * ALARMS_COUNT holds the number of alarms. Each alarm's fields use a prefix, "-" and the
     * alarm's index, for example "alarm-title-0" and "alarm-begin-0".
     */
    private static final String ALARMS_COUNT = "alarms";
    private static final String NEW_ALARMS_COUNT = "new-alarms";
	
	private static final String ALARM_ID_PREFIX = "alarm-id";
	private static final String ALARM_TITLE_PREFIX = "alarm-title";
	private static final String ALARM_ALL_DAY_PREFIX = "alarm-allday";
	private static final String ALARM_BEGIN_PREFIX = "alarm-begin";
	private static final String ALARM_END_PREFIX = "alarm-end";
	private static final String ALARM_DESCRIPTION_PREFIX = "alarm-description";
	private static final String ALARM_LOCATION_PREFIX = "alarm-location";
    private static final String ALARM_SILENCED_PREFIX = "alarm-silenced";
	
    /**
     * Each snooze entry is "value" or "value:basis", and entries are comma-separated. The basis is
     * one of the three strings below, and a missing or empty basis means after the current time.
     */
    private static final String BASIC_SNOOZE_TIMES_DATA = "snooze-times";
    private static final String BASIC_SNOOZE_TIMES_SEPARATOR = ",";
    private static final String EXTENDED_SNOOZE_TIMES_DATA = "extended-snooze-times";
    private static final String EXTENDED_SNOOZE_TIMES_SEPARATOR = ",";
    private static final String SNOOZE_TIME_FIELDS_SEPARATOR = ":";
    private static final String SNOOZE_TIME_BASED_ON_CURRENT_TIME = "after-current-time";
    private static final String SNOOZE_TIME_BASED_ON_EVENT_BEGIN_TIME = "before-event-begin";
    private static final String SNOOZE_TIME_BASED_ON_EVENT_END_TIME = "before-event-end";
	
	private static final String VIBRATION_PATTERN = "vibration-pattern";
	private static final String VIBRATION_PATTERN_DEFAULT = "0,200";
	private static final String VIBRATION_PATTERN_SEPARATOR = ",";
	/**
	 * Used as the Vibrator repeat index, -1 plays the pattern once without repeating.
	 */
	private static final int VIBRATE_ONCE = -1;
    
    /**
     * Given to every notification so posting it does not buzz. The single vibration per message
     * comes from vibrate() instead.
     */
    private static final long[] DONT_VIBRATE_PATTERN = new long[]{ 0l, 0l };
    
    private static final String DISMISS_ALERTS_ON_DELETE_NOTIFICATION = "dismiss-alerts-on-delete-notification";
	private static final String WEAR_DISABLE_VIBRATION = "disable-vibration";
	private static final String WEAR_TEST_VIBRATION_PATHNAME = "/vibrate";
	
	/**
	 * A snooze key starting with "+" holds an interval from now. Any other key holds an absolute
	 * time in milliseconds.
	 */
	private static final String DELTA_FROM_NOW_PREFIX = "+";
	private static final String POST_TIME = "time";
	private static final String NOTIFICATION_ID_KEY = "notification-id";
    
	/**
	 * Static, so it lasts only as long as the process. After a restart it is 0 and any timed
	 * message is shown.
	 */
	private static long iLastPostTime = 0l;
	    
	// Keys starting with DELTA_FROM_NOW_PREFIX are intervals from now, the others are absolute times
	private static class SnoozeTimesComparator implements Comparator<String> {
        private final long iNow;
        
        SnoozeTimesComparator(long now) {
        	iNow = now;
        }
        
		@Override
		public int compare(String first, String second) {
			// Example with iNow=1000: "+300" becomes 1300 and "1200" stays 1200, so "1200" sorts
			// first.
			long one = (first.startsWith(DELTA_FROM_NOW_PREFIX) ? (iNow + Long.parseLong(first.substring(DELTA_FROM_NOW_PREFIX.length()))) : Long.parseLong(first));
			long two = (second.startsWith(DELTA_FROM_NOW_PREFIX) ? (iNow + Long.parseLong(second.substring(DELTA_FROM_NOW_PREFIX.length()))) : Long.parseLong(second));
			// Compares explicitly instead of returning the difference, which could overflow when
			// cast to int.
			return (one == two) ? 0 : ((one < two) ? -1 : 1);
		}
	}
	
    private String getDateTime(long time) {
		// The day offset picks a label. -1 pairs with the tomorrow string, 0 with today and 1 with
		// yesterday. Any other offset falls back to a full date and time.
		int mDays = DateTimeUtilities.getDays(time, System.currentTimeMillis());
		return ((mDays == -1) ?
				getString(R.string.date_time, getString(R.string.tomorrow), DateTimeUtilities.getStringTime(this, time, false)) :
				((mDays == 0) ?
						getString(R.string.date_time, getString(R.string.today), DateTimeUtilities.getStringTime(this, time, false)) :
						((mDays == 1) ?
								getString(R.string.date_time, getString(R.string.yesterday), DateTimeUtilities.getStringTime(this, time, false)) :
								DateTimeUtilities.getStringDateTime(this, R.string.date_time, time, false))));
	}
    
    private String getAllDayEventText(long begin, long end) {
		// A same-day all-day event shows one date. Otherwise it shows the first and the last date.
		return ((DateTimeUtilities.getDays(begin, end) == 0) ?
				getString(R.string.all_day_one_date, DateTimeUtilities.getStringDate(this, begin)) :
				getString(R.string.all_day_two_dates, DateTimeUtilities.getStringDate(this, begin), DateTimeUtilities.getStringDate(this, end)));
	}
    
    private String getDurationString(long begin, long end) {
    	String result;
		// Equal begin and end shows a single time labelled by day. A range on one day shows both
		// times under one day label. A range over several days shows a full day label and time for
		// each end.
		if (begin == end) {
			int days = DateTimeUtilities.getDays(begin, System.currentTimeMillis());
			result = ((days == -1) ? getString(R.string.tomorrow_at_hour, DateTimeUtilities.getStringTime(this, begin, false)) :
				((days == 0) ? getString(R.string.today_at_hour, DateTimeUtilities.getStringTime(this, begin, false)) :
					((days == 1) ? getString(R.string.yesterday_at_hour, DateTimeUtilities.getStringTime(this, begin, false)) :
						getString(R.string.other_day_at_hour, DateTimeUtilities.getStringDate(getBaseContext(), begin), DateTimeUtilities.getStringTime(this, begin, false)))));
		} else {
			int days = DateTimeUtilities.getDays(begin, end);
			if (days == 0) {
				days = DateTimeUtilities.getDays(begin, System.currentTimeMillis());
				result = ((days == -1) ? getString(R.string.tomorrow_at_hour, getString(R.string.begin_and_end_hour, 
							DateTimeUtilities.getStringTime(this, begin, false), DateTimeUtilities.getStringTime(this, end, false))) :
					((days == 0) ? getString(R.string.today_at_hour, getString(R.string.begin_and_end_hour, 
							DateTimeUtilities.getStringTime(this, begin, false), DateTimeUtilities.getStringTime(this, end, false))) : 
						((days == 1) ? getString(R.string.yesterday_at_hour, getString(R.string.begin_and_end_hour, 
								DateTimeUtilities.getStringTime(this, begin, false), DateTimeUtilities.getStringTime(this, end, false))) : 
							getString(R.string.other_day_at_hour, DateTimeUtilities.getStringDate(getBaseContext(), begin), getString(R.string.begin_and_end_hour, 
									DateTimeUtilities.getStringTime(this, begin, false), DateTimeUtilities.getStringTime(this, end, false))))));
			} else {
				result = getString(R.string.begin_and_end_days_different, getDateTime(begin), getDateTime(end));
			}
		}
		return result;
    }
    
    private void vibrate(String pattern, int repeats) {
		try {
			// Any exception here, such as a non-numeric entry, is logged and skips the vibration
			// rather than reaching the caller.
			long[] vibrationPattern = StringUtilities.toLongs(pattern.split(VIBRATION_PATTERN_SEPARATOR));
			// At least two values are required: a delay and one vibration length.
			if ((vibrationPattern != null) && (vibrationPattern.length >= 2)) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				if (vibrator != null) vibrator.vibrate(vibrationPattern, repeats);
			}
		} catch (Exception e) { LogUtilities.show(this, e); }
    }
	
	/**
	 * Adds one snooze action per distinct time and returns how many it added. The caller uses that
	 * count to advance its request-code counter, because this method uses request codes id through
	 * id+count-1.
	 */
	private int processSnoozeTimes(NotificationCompat.WearableExtender extender, long alarmId, int id, int notificationId,
			long now, String[] values, long begin, long end) {
		// Entries are keyed by their normalized time, so two entries with the same time become a
		// single action.
		Map<String, String> snoozeTimes = new HashMap<String, String>();
		for(String string : values) {
			String[] pieces = string.split(SNOOZE_TIME_FIELDS_SEPARATOR);
			// Example: "600000" or "600000:after-current-time" gives key "+600000".
			// "3600000:before-event-begin" with begin=B gives key B-3600000, but only if that
			// moment is still in the future.
			if (pieces.length == 1 || pieces[1] == null || pieces[1].isEmpty() || SNOOZE_TIME_BASED_ON_CURRENT_TIME.equals(pieces[1])) {
				snoozeTimes.put(String.format("%s%s", DELTA_FROM_NOW_PREFIX, pieces[0]), MainActivity.getIntervalString(this, Long.parseLong(pieces[0])));
			} else {
				long value = Long.parseLong(pieces[0]);
				// An unknown basis leaves 0, which the "> now" check then drops. Any time that has
				// already passed is dropped too.
				long otherTime = 0l;
				if (SNOOZE_TIME_BASED_ON_EVENT_BEGIN_TIME.equals(pieces[1])) otherTime = begin - value;
				else if (SNOOZE_TIME_BASED_ON_EVENT_END_TIME.equals(pieces[1])) otherTime = end - value;
				if (otherTime > now) snoozeTimes.put(Long.toString(otherTime), MainActivity.getDateTimeString(this, otherTime, now, true));
			}
		}
		if (! snoozeTimes.isEmpty()) {
			List<String> keys = new ArrayList<String>();
			keys.addAll(snoozeTimes.keySet());
			// Sorting puts the actions in order from the earliest snooze time to the latest.
			Collections.sort(keys, new SnoozeTimesComparator(now));
			int count = keys.size();
	        Intent intent;
	        for(int j=0; j<count; j++) {
	        	String key = keys.get(j);
		        // Each action gets its own request code, id + j. PendingIntents whose intents
		        // differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would merge
		        // them.
		        intent = new Intent(this, MainActivity.class)
		        			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		        			.putExtra("alarm-id", alarmId)
		        			.putExtra("action", "/snooze-alarm")
		        			.putExtra("notification-id", notificationId);
		        // The activity receives either an "interval" or an "exact-time" extra, never both.
		        if (key.startsWith(DELTA_FROM_NOW_PREFIX)) intent.putExtra("interval", Long.parseLong(key.substring(DELTA_FROM_NOW_PREFIX.length())));
		        else intent.putExtra("exact-time", Long.parseLong(key));
	            extender.addAction(new
	                    NotificationCompat.Action.Builder
	                    	(R.drawable.ic_snooze_alarm, snoozeTimes.get(key),
	                        PendingIntent.getActivity(this, id + j, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build());
	        }
	        return keys.size();
		}
		return 0;
	}
    
	@SuppressWarnings("deprecation")
	private void receiveCalendarAlarms(Map<String, String> values) {
        
        NotificationCompat.Builder notificationBuilder;
        NotificationCompat.BigTextStyle bigTextStyle;
        NotificationCompat.WearableExtender extender;
        NotificationCompat.Action.Builder actionBuilder;
        
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);        
		// The next free PendingIntent request code within this message. It is advanced after every
		// PendingIntent created below, including the ones processSnoozeTimes makes.
		int nPendingIntentId = 0;
		// Starts at 1. After the loop it is stored as first + count, so the next message posts
		// under new ids.
		int nFirstNotificationId = PreferenceManager.getDefaultSharedPreferences(this).getInt(NOTIFICATION_ID_KEY, 1);
		
		if (values.containsKey(ALARMS_COUNT)) {
			String extendedSnoozeTimes[], snoozeTimes[] = null;
			
			// The extended list is preferred. The basic list is used only when the extended list
			// added no actions, for example when all of its times have passed.
			if (values.containsKey(EXTENDED_SNOOZE_TIMES_DATA) && (values.get(EXTENDED_SNOOZE_TIMES_DATA) != null)) {
				extendedSnoozeTimes = values.get(EXTENDED_SNOOZE_TIMES_DATA).split(EXTENDED_SNOOZE_TIMES_SEPARATOR);
			} else extendedSnoozeTimes = null;
			
			if (values.containsKey(BASIC_SNOOZE_TIMES_DATA) && (values.get(BASIC_SNOOZE_TIMES_DATA) != null)) {
				snoozeTimes = values.get(BASIC_SNOOZE_TIMES_DATA).split(BASIC_SNOOZE_TIMES_SEPARATOR);
			}
			
			int nAlarmsCount = Integer.parseInt(values.get(ALARMS_COUNT));
	        boolean bDisableVibration = (values.containsKey(WEAR_DISABLE_VIBRATION) ? Boolean.parseBoolean(values.get(WEAR_DISABLE_VIBRATION)) : false);
            boolean bDismissAlertsOnDeleteNotification = (values.containsKey(DISMISS_ALERTS_ON_DELETE_NOTIFICATION) ? Boolean.parseBoolean(values.get(DISMISS_ALERTS_ON_DELETE_NOTIFICATION)) : false);
			String strVibrationPattern = (values.containsKey(VIBRATION_PATTERN) ? values.get(VIBRATION_PATTERN) : VIBRATION_PATTERN_DEFAULT);
			long now = System.currentTimeMillis();
			for(int i=0; i<nAlarmsCount; i++) {
				long id = Long.parseLong(values.get(String.format("%s-%d", ALARM_ID_PREFIX, i)));
				long begin = Long.parseLong(values.get(String.format("%s-%d", ALARM_BEGIN_PREFIX, i)));
				long end = Long.parseLong(values.get(String.format("%s-%d", ALARM_END_PREFIX, i)));
				notificationBuilder = new NotificationCompat.Builder(getBaseContext());
	            // Vibrates at most once per message, while building the first alarm, and only when
	            // "new-alarms" is above zero.
	            if ((i == 0) && (Integer.parseInt(values.get(NEW_ALARMS_COUNT)) > 0)) {
	            	if ((! bDisableVibration) && (strVibrationPattern != null)) {
						vibrate(strVibrationPattern, VIBRATE_ONCE);
	            	}
	            }
				notificationBuilder.setContentTitle(values.get(String.format("%s-%d", ALARM_TITLE_PREFIX, i)));
				// A non-zero all-day flag selects date-only text.
				String content = ((Integer.parseInt(values.get(String.format("%s-%d", ALARM_ALL_DAY_PREFIX, i))) != 0) ?
							getAllDayEventText(begin, end) : getDurationString(begin, end));
				String description = values.get(String.format("%s-%d", ALARM_DESCRIPTION_PREFIX, i));
				String location = values.get(String.format("%s-%d", ALARM_LOCATION_PREFIX, i));
				// A location is appended after a blank line, or stands alone when there is no
				// description.
				if ((location != null) && (! location.isEmpty())) {
					if ((description == null) || (description.isEmpty())) {
						description = location;
					} else {
						description = String.format("%s\n\n%s", description, location);
					}
				}
				// The expanded text repeats the summary line before the description.
				if ((description != null) && (! description.isEmpty())) {
					bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(String.format("%s\n\n%s", content, description));
					notificationBuilder.setStyle(bigTextStyle);
				}
				notificationBuilder.setContentText(content);
				// By default, deleting the notification broadcasts a stop-media request. When
				// dismiss-on-delete is enabled, the later setDeleteIntent replaces it, but its
				// request code is still used up.
				notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(this, nPendingIntentId++,
						         					new Intent(this, NotificationsDispatcher.class).setAction(NotificationsDispatcher.ACTION_STOP_MEDIA_PLAYBACK),
						         					PendingIntent.FLAG_UPDATE_CURRENT));
				notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
				notificationBuilder.setGroup(getPackageName());
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				notificationBuilder.setVibrate(DONT_VIBRATE_PATTERN);
                if (bDismissAlertsOnDeleteNotification) {
                    notificationBuilder.setDeleteIntent(PendingIntent.getService(this, nPendingIntentId++,
                            new Intent(this, DismissAlertService.class).setAction(DismissAlertService.ACTION_DISMISS_ALARM).putExtra(DismissAlertService.EXTRA_ALARM_ID, id),
                            PendingIntent.FLAG_UPDATE_CURRENT));
                }
				// Example: a stored first id of 5 and i=2 give id 7. The dismiss, snooze and
				// silence intents carry this id.
				int nNotificationId = nFirstNotificationId + i;
				extender = new NotificationCompat.WearableExtender();
				extender.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.background));
				extender.addAction(new NotificationCompat.Action.
						            Builder(R.drawable.ic_alarm_off, getString(R.string.dismiss), PendingIntent.
						            		getActivity(this, nPendingIntentId++, new Intent(this, MainActivity.class).
						            				setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
						            				putExtra("alarm-id", id).
						            				putExtra("action", "/dismiss-alarm").
				        	            			putExtra("notification-id", nNotificationId),
				        	            			PendingIntent.FLAG_UPDATE_CURRENT)).build());
				
				int count = 0;
				if (extendedSnoozeTimes != null) {
					count = processSnoozeTimes(extender, id, nPendingIntentId, nNotificationId, now, extendedSnoozeTimes, begin, end);
				}
				if ((count == 0) && (snoozeTimes != null)) {
					count = processSnoozeTimes(extender, id, nPendingIntentId, nNotificationId, now, snoozeTimes, begin, end);
				}
				nPendingIntentId += count;
				// Shown only when the key is present. A true value offers the unsilence action and
				// false offers silence.
				if (values.containsKey(String.format("%s-%d", ALARM_SILENCED_PREFIX, i))) {
		            boolean bEnabled = Boolean.parseBoolean(values.get(String.format("%s-%d", ALARM_SILENCED_PREFIX, i)));
		            actionBuilder = new NotificationCompat.Action.Builder(
		            		bEnabled ? R.drawable.ic_unsilence_alarm : R.drawable.ic_silence_alarm,
    		                		getString(bEnabled ? R.string.unsilence : R.string.silence),
    		                		PendingIntent.getActivity(
    		                					this, nPendingIntentId++, new Intent(this, MainActivity.class).
    		    				            				setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
    		    				            				putExtra("alarm-id", id).
    		    				            				putExtra("action", bEnabled ?
		    				            										"/unsilence-alarm" :
		    				            										"/silence-alarm").
    		    		        	            			putExtra("notification-id", nNotificationId),
    		                							PendingIntent.FLAG_UPDATE_CURRENT));
    		            
    		        extender.addAction(actionBuilder.build());
		        }
				
				notificationBuilder.extend(extender);
				manager.notify(nNotificationId, notificationBuilder.build());
			}
			LogUtilities.show(this, String.format("Displayed %d alarms", nAlarmsCount));
			// commit writes synchronously, so the next message reads the updated first id.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(NOTIFICATION_ID_KEY, nFirstNotificationId + nAlarmsCount).commit();
		}
	}
	
    private void vibrate(Map<String, String> values) {
        // Without a pattern key the test message does nothing. The default pattern is not used
        // here.
        if (values.containsKey(VIBRATION_PATTERN)) vibrate(values.get(VIBRATION_PATTERN), VIBRATE_ONCE);
    }
    
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String pathname = messageEvent.getPath();
		LogUtilities.show(this, String.format("Received message at path '%s'", pathname));
		if (pathname != null) {
			if (WEAR_RECEIVE_ACTIVE_ALARMS_PATHNAME.equals(pathname)) {
	            // A payload that does not decode to a map is ignored.
	            Map<String, String> values = UrlUtilities.decode(messageEvent.getData());
	            if (values != null) {
	            	boolean bShouldBeShown = true;
	            	long time = 0l;
	            	// A message without a time is always shown and leaves iLastPostTime unchanged.
	            	// Example: with last=2000, a time of 1500 is dropped, while 2500 is shown and
	            	// becomes the new last.
	            	if (values.containsKey(POST_TIME)) {
	            		time = Long.parseLong(values.get(POST_TIME));
	            		bShouldBeShown = (time > iLastPostTime);
	            	}
	            	// A message that is shown replaces the shown notifications; a stale one leaves them.
	            	if (bShouldBeShown) {
	            		NotificationManagerCompat.from(this).cancelAll();
	            		iLastPostTime = Math.max(time, iLastPostTime);
	            		receiveCalendarAlarms(values);
	            	}
	            }
			} else if (WEAR_TEST_VIBRATION_PATHNAME.equals(pathname)) {
	            Map<String, String> values = UrlUtilities.decode(messageEvent.getData());
	            if (values != null) vibrate(values);
			}
		}
	}
	
	/**
	 * Static, so code without a service instance can remove a notification by the id it was posted
	 * under.
	 */
	public static void cancel(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    public static void cancelAll(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }
}
