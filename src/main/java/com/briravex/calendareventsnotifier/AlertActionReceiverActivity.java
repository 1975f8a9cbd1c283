/*
 * Carries out a notification action in a short-lived activity. The intent action selects one of
 * ShowAlarmsActivity's static dismiss, silence, unsilence or snooze helpers for the alarm in the
 * intent extra. The activity finishes when that helper reports back through onActionEnded.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;

import com.briravex.utilities.LogUtilities;

	public class AlertActionReceiverActivity extends Activity implements ShowAlarmsActivity.OnActionEnded {
	public static final String EXTRA_ALARM = "alarm";
	public static final String ACTION_DISMISS_ALERT = AlertActionReceiverActivity.class.getName() + ".DISMISS_ALERT";
	public static final String ACTION_SILENCE_ALERT = AlertActionReceiverActivity.class.getName() + ".SILENCE_ALERT";
	public static final String ACTION_UNSILENCE_ALERT = AlertActionReceiverActivity.class.getName() + ".UNSILENCE_ALERT";
	public static final String ACTION_DELETE_NOTIFICATION = AlertActionReceiverActivity.class.getName() + ".DELETE_NOTIFICATION";
	public static final String ACTION_SNOOZE_ALERT = AlertActionReceiverActivity.class.getName() + ".SNOOZE_ALERT";
    /**
     * Keeps the action from running again when the activity resumes a second time.
     */
    private boolean iActionExecuted = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!iActionExecuted) {
            iActionExecuted = true;
            doAction();
        }
    }

    private void doAction() {
    	String action = getIntent().getAction();
    	LogUtilities.show(this, String.format("Received event %s", action));
    	AbstractAlarm alarm = getIntent().getParcelableExtra(EXTRA_ALARM);
    	// With a missing alarm or an unknown action nothing is dispatched, and this method does
    	// not finish the activity.
    	if (alarm != null) {
        	if (ACTION_DISMISS_ALERT.equals(action)) dismiss(alarm);
        	else if (ACTION_SILENCE_ALERT.equals(action)) silence(alarm);
        	else if (ACTION_UNSILENCE_ALERT.equals(action)) unsilence(alarm);
        	else if (ACTION_DELETE_NOTIFICATION.equals(action)) delete(alarm);
        	else if (ACTION_SNOOZE_ALERT.equals(action)) snooze(alarm);
    	}
    }

	private void dismiss(AbstractAlarm alarm) {
		ShowAlarmsActivity.dismiss(this, alarm, this);
	}
	
	private void silence(AbstractAlarm alarm) {
		ShowAlarmsActivity.silence(this, alarm, this);
	}
	
	private void unsilence(AbstractAlarm alarm) {
		ShowAlarmsActivity.unsilence(this, alarm, this);
	}
	
	private void delete(AbstractAlarm alarm) {
		// Depending on the preference, deleting the notification either dismisses the alarm or
		// only closes this activity.
		if (ApplicationPreferences.getBoolean("dismiss-alert-when-notification-deleted", ApplicationPreferences.DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_DEFAULT)) dismiss(alarm);
		else finish();
	}

	private void snooze(AbstractAlarm alarm) {
		ShowAlarmsActivity.snooze(this, alarm, true, this);
	}
	
	@Override
	public void onActionEnded(AbstractAlarm alarm, int actions, boolean remove) {
		finish();
	}
}
