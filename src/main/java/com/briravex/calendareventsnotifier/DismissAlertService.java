/*
 * Handles dismiss requests on the IntentService worker thread: an intent with ACTION_DISMISS_ALARM
 * makes dismissAlarm forward the alarm id to the paired device on the "/dismiss-alarm" path and
 * log whether WearableSender reported success. MainService builds this intent as a notification's
 * delete intent, with the alarm id in EXTRA_ALARM_ID.
 */
package com.briravex.calendareventsnotifier;

import android.app.IntentService;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.WearableSender;

import java.util.HashMap;
import java.util.Map;

public class DismissAlertService extends IntentService {
	public static final String ACTION_DISMISS_ALARM = DismissAlertService.class.getName() + ".DISMISS_ALARM";	
	
	public static final String EXTRA_ALARM_ID = "alarm-id";
	
    public DismissAlertService(String name) {
        super(name);
    }
    
    public DismissAlertService() {
        this(DismissAlertService.class.getName());
    }
    
	private void dismissAlarm(long id) {
		Map<String, String> data = new HashMap<String, String>();
		// The id is sent as a decimal string under the same key the intent extra uses, so both
		// sides share the name "alarm-id".
		data.put(EXTRA_ALARM_ID, Long.toString(id));
		boolean result = WearableSender.send(this, "/dismiss-alarm", data);
		LogUtilities.show(this, String.format("Alarm identified by %d %s been dismissed", id, result ? "has" : "hasn't"));
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		// Other actions are only logged. An intent missing the extra dismisses id 0.
		if (ACTION_DISMISS_ALARM.equals(action)) dismissAlarm(intent.getLongExtra(EXTRA_ALARM_ID, 0l));
    }
}
