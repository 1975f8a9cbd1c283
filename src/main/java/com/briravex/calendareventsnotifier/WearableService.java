/*
 * Receives messages from the wearable and turns each known path into an action on the phone:
 * dismissing, silencing, unsilencing or snoozing an alarm through ShowAlarmsActivity, opening the
 * exception report screen, or stopping MediaPlayerService. The message bytes are URL-decoded into
 * a key/value map first, and nothing happens when the path or the decoded map is null. The four
 * alarm actions also require an alarm-id key, and a path that matches no branch is ignored.
 */
package com.briravex.calendareventsnotifier;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.UrlUtilities;

import java.util.Map;

public class WearableService extends WearableListenerService {
	private static final String REQUESTED_ACTION_DISMISS_ALARM = "/dismiss-alarm";
	public static final String REQUESTED_ACTION_SILENCE_ALARM = "/silence-alarm";
	public static final String REQUESTED_ACTION_UNSILENCE_ALARM = "/unsilence-alarm";
	private static final String REQUESTED_ACTION_SNOOZE_ALARM = "/snooze-alarm";
	private static final String REQUESTED_ACTION_SEND_LOG_REPORT = "/send-log-report";
	private static final String REQUESTED_ACTION_STOP_PLAYBACK = "/stop-playback";
	private static final String STACK_TRACE_LINES_SEPARATOR = "\n";
	private static final String EXTRA_INTERVAL = "interval";
	private static final String EXTRA_EXACT_TIME = "exact-time";
	private static final String EXTRA_ALARM_ID = "alarm-id";
	private static final String EXTRA_VERSION = "version";
	private static final String EXTRA_STACK_TRACE = "stack-trace";
	
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String path = messageEvent.getPath();
		LogUtilities.show(this,String.format("Received message at path '%s'",path));
		if (path != null) {
			Map<String,String> data = UrlUtilities.decode(messageEvent.getData());
			if (data != null) {
				if (REQUESTED_ACTION_DISMISS_ALARM.equals(path) && data.containsKey(EXTRA_ALARM_ID)) {
					ShowAlarmsActivity.onDismissConfirmed(this,Long.parseLong(data.get(EXTRA_ALARM_ID)),true);
				} else if (REQUESTED_ACTION_SILENCE_ALARM.equals(path) && data.containsKey(EXTRA_ALARM_ID)) {
					ShowAlarmsActivity.onSilenceConfirmed(this,Long.parseLong(data.get(EXTRA_ALARM_ID)),true);
				} else if (REQUESTED_ACTION_UNSILENCE_ALARM.equals(path) && data.containsKey(EXTRA_ALARM_ID)) {
					ShowAlarmsActivity.onUnsilenceConfirmed(this,Long.parseLong(data.get(EXTRA_ALARM_ID)),true);
				} else if (REQUESTED_ACTION_SNOOZE_ALARM.equals(path) && data.containsKey(EXTRA_ALARM_ID)) {
					// An interval is relative to now and takes priority over an exact time, which
					// is an absolute millisecond timestamp; for example, interval 300000 snoozes
					// five minutes from receipt. With neither key, snoozeTime stays 0 and the
					// request is dropped.
					long snoozeTime = 0;
					if (data.containsKey(EXTRA_INTERVAL)) snoozeTime = System.currentTimeMillis() + Long.parseLong(data.get(EXTRA_INTERVAL));
					else if (data.containsKey(EXTRA_EXACT_TIME)) snoozeTime = Long.parseLong(data.get(EXTRA_EXACT_TIME));
					if (snoozeTime != 0) ShowAlarmsActivity.onSnoozeConfirmed(this,Long.parseLong(data.get(EXTRA_ALARM_ID)),snoozeTime,true);
				} else if (REQUESTED_ACTION_SEND_LOG_REPORT.equals(path)) {
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
					// service, not an activity. The version and stack trace come from the message,
					// with the stack trace split into lines on newline.
					Intent intent = new Intent(this,ShowExceptionReportActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("source",getString(R.string.wearable_app));
					intent.putExtra("version",data.get(EXTRA_VERSION));
					intent.putExtra("stack-trace",StringUtilities.split(data.get(EXTRA_STACK_TRACE),STACK_TRACE_LINES_SEPARATOR));
					startActivity(intent);
				} else if (REQUESTED_ACTION_STOP_PLAYBACK.equals(path)) {
					// Stop-playback needs no keys, but it still runs only if the payload decoded
					// to a non-null map.
					MediaPlayerService.stop(this);					
				}
			}
		}
	}
}
