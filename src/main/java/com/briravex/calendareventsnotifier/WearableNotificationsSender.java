/*
 * Packs the active alarms and the wearable-related preferences into one URL-encoded key/value
 * string and sends it as a message on the active-alarms path to each connected wearable node.
 * sendActiveAlarms builds the payload, then hands it to a WearableConnectionChecker along with a
 * holder for path and data; when the check completes, the listener sends to the nodes and
 * disconnects. cancelNotifications uses the same path with no alarms and bypasses the
 * send-to-wearable preference, so the wearable receives an alarm count of zero.
 */
package com.briravex.calendareventsnotifier;

import android.content.Context;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.UrlUtilities;
import com.briravex.utilities.WearableConnectionChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearableNotificationsSender {
	private static final String WEAR_SEND_ACTIVE_ALARMS_PATHNAME = "/active-alarms";

	/**
	 * Per-alarm keys are the prefixes below followed by a dash and the index, and ALARMS_COUNT
	 * tells how many indexes were written.
	 */
	private static final String ALARMS_COUNT = "alarms";
	private static final String ALARM_ID_PREFIX = "alarm-id";
	private static final String ALARM_BEGIN_PREFIX = "alarm-begin";
	private static final String ALARM_END_PREFIX = "alarm-end";
	private static final String ALARM_ALL_DAY_PREFIX = "alarm-allday";
	private static final String ALARM_TITLE_PREFIX = "alarm-title";
	private static final String ALARM_DESCRIPTION_PREFIX = "alarm-description";
	private static final String ALARM_LOCATION_PREFIX = "alarm-location";
	private static final String ALARM_SILENCED_PREFIX = "alarm-silenced";
	private static final String DISMISS_ALERTS_ON_DELETE_NOTIFICATION = "dismiss-alerts-on-delete-notification";
	private static final String BASIC_SNOOZE_TIMES_DATA = "snooze-times";
	private static final String BASIC_SNOOZE_TIMES_SEPARATOR = ",";
	private static final String EXTENDED_SNOOZE_TIMES_DATA = "extended-snooze-times";
	private static final String EXTENDED_SNOOZE_TIMES_SEPARATOR = ",";
	private static final String NEW_ALARMS_COUNT = "new-alarms";
	private static final String POST_TIME = "time";
	private static final String WEAR_DISABLE_VIBRATION = "disable-vibration";
	private static final String VIBRATION_PATTERN = "vibration-pattern";
	private static final String VIBRATION_PATTERN_SEPARATOR = ",";
	
	/**
	 * The alarm at position i produces keys such as alarm-id-0 and alarm-begin-0; for two alarms
	 * the map holds indexes 0 and 1 and alarms=2. A null list yields only a count of 0 and the
	 * shared settings.
	 */
	private static String getNotificationQueryData(Context context, List<AbstractAlarm> alarms, int newAlarms, long[] vibrationPattern) {
		Map<String,String> data = new HashMap<String,String>();
		if (alarms != null) {
			boolean canSilence = ShowAlarmsActivity.canSilenceAlerts(context);
			for (int i = 0, max = alarms.size(); i < max; i++) {
				AbstractAlarm alarm = alarms.get(i);
				data.put(String.format("%s-%d",ALARM_ID_PREFIX,i),Long.toString(alarm.id));
				data.put(String.format("%s-%d",ALARM_BEGIN_PREFIX,i),Long.toString(alarm.begin));
				data.put(String.format("%s-%d",ALARM_END_PREFIX,i),Long.toString(alarm.end));
				data.put(String.format("%s-%d",ALARM_ALL_DAY_PREFIX,i),Integer.toString((alarm.allDay ? 1 : 0)));
				data.put(String.format("%s-%d",ALARM_TITLE_PREFIX,i),alarm.title);
				data.put(String.format("%s-%d",ALARM_DESCRIPTION_PREFIX,i),alarm.description);
				data.put(String.format("%s-%d",ALARM_LOCATION_PREFIX,i),alarm.location);
				// The silenced flag is written only when ShowAlarmsActivity.canSilenceAlerts
				// allows it; otherwise that key is absent for every alarm.
				if (canSilence) data.put(String.format("%s-%d",ALARM_SILENCED_PREFIX,i),Boolean.toString(alarm.silenced));
			}
		}
		data.put(ALARMS_COUNT,Integer.toString((alarms == null ? 0 : alarms.size())));
		data.put(DISMISS_ALERTS_ON_DELETE_NOTIFICATION,Boolean.toString(ApplicationPreferences.getBoolean("dismiss-alert-when-notification-deleted-on-wearable",ApplicationPreferences.DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_ON_WEARABLE_DEFAULT)));
		// Extended snooze times come from the wearable's custom list when that option is on and
		// the list is non-empty; failing that, from the one-click intervals if those are enabled;
		// failing that, the key is left out.
		List<String> snoozeTimes = null;
		if (ApplicationPreferences.getBoolean("wearable-uses-custom-snooze-times",ApplicationPreferences.WEARABLE_USES_CUSTOM_SNOOZE_TIMES_DEFAULT))
			snoozeTimes = ApplicationPreferences.WearableSnoozeTimes.getValues();
		if ((snoozeTimes == null || snoozeTimes.isEmpty()) && ApplicationPreferences.getBoolean("enable-one-click-snooze-intervals",ApplicationPreferences.ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT))
			snoozeTimes = ApplicationPreferences.OneClickSnoozeIntervals.getValues();
		// The basic list from SelectSnoozeTimeDialog's cache is sent separately under its own key
		// and is also left out when empty.
		List<String> basicSnoozeTimes = SelectSnoozeTimeDialog.SnoozeTimesCache.getValues();
		if (snoozeTimes != null && ! snoozeTimes.isEmpty()) data.put(EXTENDED_SNOOZE_TIMES_DATA,StringUtilities.join(snoozeTimes,EXTENDED_SNOOZE_TIMES_SEPARATOR));
		if (basicSnoozeTimes != null && ! basicSnoozeTimes.isEmpty()) data.put(BASIC_SNOOZE_TIMES_DATA,StringUtilities.join(basicSnoozeTimes,BASIC_SNOOZE_TIMES_SEPARATOR));
		data.put(NEW_ALARMS_COUNT,Integer.toString(newAlarms));
		data.put(POST_TIME,Long.toString(System.currentTimeMillis()));
		// A null pattern means no vibration: the pattern key is omitted and disable-vibration is
		// true. Any non-null pattern, even an empty one, sends disable-vibration=false.
		if (vibrationPattern != null) data.put(VIBRATION_PATTERN,StringUtilities.join(vibrationPattern,VIBRATION_PATTERN_SEPARATOR));
		data.put(WEAR_DISABLE_VIBRATION,Boolean.toString((vibrationPattern == null)));
		return UrlUtilities.encode(data);
	}
	
	public static void sendActiveAlarms(Context context, List<AbstractAlarm> alarms, int unreadNotifications, long[] vibrationPattern) {
		sendActiveAlarms(context,alarms,unreadNotifications,vibrationPattern,false);
	}

	public static void cancelNotifications(Context context) {
		sendActiveAlarms(context,null,0,null,true);
	}

	/**
	 * Unless dismissAlerts is set, nothing is sent while the
	 * send-notifications-to-the-wearable-if-connected preference is off. When check returns false
	 * the checker is disconnected here at once; when it returns true, the listener disconnects it
	 * after sending.
	 */
	private static void sendActiveAlarms(Context context, List<AbstractAlarm> alarms, int unreadNotifications, long[] vibrationPattern, boolean dismissAlerts) {
		if (dismissAlerts || ApplicationPreferences.getBoolean("send-notifications-to-the-wearable-if-connected",ApplicationPreferences.SEND_NOTIFICATIONS_TO_THE_WEARABLE_IF_CONNECTED_DEFAULT)) {
			LogUtilities.show(WearableNotificationsSender.class,"Sending notifications to Wear devices");
			String data = getNotificationQueryData(context,alarms,unreadNotifications,vibrationPattern);
			if (data != null) {
				WearableConnectionChecker checker = new WearableConnectionChecker(context,new WearableNotificationSenderConnectionCheckerListener());
				if (! checker.check(new WearableNotificationSenderData(WEAR_SEND_ACTIVE_ALARMS_PATHNAME,data))) checker.disconnect();
			}
		}
	}
	
	/**
	 * Immutable pair passed as the checker's userData and cast back in the listener.
	 */
	private static class WearableNotificationSenderData {
		public final String pathname;
		public final String data;
		
		WearableNotificationSenderData(String pathname, String data) {
			this.pathname = pathname;
			this.data = data;
		}
	}
	
	private static class WearableNotificationSenderConnectionCheckerListener implements WearableConnectionChecker.OnWearableConnectionCheckerListener {
		@Override
		public void onWearableConnectionChecked(WearableConnectionChecker checker, boolean result, List<Node> nodes, Object userData) {
			if (result && nodes != null && nodes.size() > 0) {
				for (Node node : nodes) {
					Wearable.MessageApi.sendMessage(checker.getGoogleClientApi(),node.getId(),((WearableNotificationSenderData) userData).pathname,(((WearableNotificationSenderData) userData).data == null ? null : ((WearableNotificationSenderData) userData).data.getBytes()));
				}
			}
			checker.disconnect();
		}
	};
}
