/*
 * Shows and edits one event stored by the application's own calendar: either a recurrent event or
 * a single reminder, chosen by the event's type or the intent extra. The date and value fields
 * cannot be typed into; each opens a dialog whose accept callback calls an on…Changed method,
 * which stores the value, redraws the field and recomputes the dependent ones: the repeat count,
 * the first reminder date and whether the accept button is shown. That accept button's visibility
 * is also the validity check used by update, which compares the fields with the stored event and
 * writes them through ApplicationCalendarDriver. Any close that the user did not request
 * explicitly saves silently through the finish override, and a shared static handler redraws the
 * first reminder date at each new minute.
 */
package com.briravex.calendareventsnotifier;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.DateTimeSelectionDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.StatusBarUtilities;

@SuppressWarnings("deprecation")
public class EditApplicationEventActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Intent extra holding the event type; when it is absent, a new event is treated as a
	 * recurrent event.
	 */
	public static final String EXTRA_EVENT_TYPE = "event-type";
	/**
	 * Intent extra holding the stored event id; a negative or absent id means a new event, and the
	 * id is rewritten to -1 when no stored event matches it.
	 */
	public static final String EXTRA_EVENT_ID = "event-id";
	/**
	 * Intent extra naming a calendar to inherit notification settings from for a new event; it is
	 * honoured only when pro features are usable.
	 */
	public static final String EXTRA_INHERIT_SETTING_FROM = "inherit-settings-from";

	/**
	 * Stored event being edited, or null for a new one; update compares the edited fields against
	 * it to decide whether anything must be written.
	 */
	private ApplicationCalendarDriver.Event iEvent = null;
	/**
	 * Times below are in milliseconds, and 0 means not set; setButtonsAvailability relies on that
	 * to decide whether the event is complete.
	 */
	private long iFirstInstanceStart = 0;
	private long iFirstInstanceEnd = 0;
	/**
	 * Milliseconds before the start at which to remind. A negative value means the "remind on
	 * event begin" option is checked, and its absolute value keeps the last chosen interval;
	 * display, scheduling and saving all clamp it to 0.
	 */
	private long iReminderBefore = 0;
	/**
	 * Repeat period in milliseconds; 0 means the event does not repeat.
	 */
	private long iRepeatsInterval = 0;
	/**
	 * Start of the last instance; it must not be earlier than iFirstInstanceStart, which
	 * onEventLastDateChanged enforces.
	 */
	private long iLastDate = 0;
	/**
	 * Calendar id whose notification settings apply; -1 means the global configuration.
	 */
	private long iInheritNotificationSettingsFrom = -1;
	/**
	 * Set just before an explicit close so the finish override calls the real finish instead of
	 * saving first.
	 */
	private boolean iClosedByUser = false;
	
	/**
	 * Static so one handler serves every instance; the current activity is bound and unbound
	 * through setOwner and unsetOwner.
	 */
	private static EditApplicationEventActivityHandler iHandler = null;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.application_event);
        if (iHandler == null) iHandler = new EditApplicationEventActivityHandler();
        // Binds the shared handler to this instance so its timed messages act on the screen now
        // shown.
        iHandler.setOwner(this);
        
        ((EditText) findViewById(R.id.event_first_instance_start_date)).setKeyListener(null);
        ((EditText) findViewById(R.id.event_first_instance_start_date)).setOnClickListener(this);
        ((EditText) findViewById(R.id.event_first_instance_end_date)).setKeyListener(null);
        ((EditText) findViewById(R.id.event_first_instance_end_date)).setOnClickListener(this);
        ((EditText) findViewById(R.id.reminder_before)).setKeyListener(null);
        ((EditText) findViewById(R.id.reminder_before)).setOnClickListener(this);
        ((EditText) findViewById(R.id.event_repeats_interval)).setKeyListener(null);
        ((EditText) findViewById(R.id.event_repeats_interval)).setOnClickListener(this);
        ((EditText) findViewById(R.id.event_repetats_count)).setKeyListener(null);
        ((EditText) findViewById(R.id.event_repetats_count)).setOnClickListener(this);
        ((EditText) findViewById(R.id.event_end_date)).setKeyListener(null);
        ((EditText) findViewById(R.id.event_end_date)).setOnClickListener(this);
        ((EditText) findViewById(R.id.event_inherit_notification_settings_from)).setKeyListener(null);
        ((EditText) findViewById(R.id.event_inherit_notification_settings_from)).setOnClickListener(this);
        // The fields above have no key listener, so they cannot be typed into and only open
        // dialogs on tap; these buttons use the same onClick dispatch.
        findViewById(R.id.delete_event).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.accept).setOnClickListener(this);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        // Runs after every listener is set, because loading calls the on…Changed methods, which
        // write into these views.
        loadStoredEventData();
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }

    @Override
    protected void onDestroy() {
    	// Unbinding removes pending refresh messages, so the static handler does not act on a
    	// destroyed activity.
    	iHandler.unsetOwner(this);
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }
    
    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back, which ends in finish and therefore in a silent save. True is
        // returned for every item, so no other handler sees a menu selection.
        if (item.getItemId() == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			onBackPressed();
		}
        return true;
    }

    private void loadStoredEventData() {
    	// The inherited calendar from the intent is used only with pro features; otherwise the
    	// global configuration (-1) applies.
    	long inheritNotificationSettingsFrom = getIntent().hasExtra(EditApplicationEventActivity.EXTRA_INHERIT_SETTING_FROM) && Main.getInstance().canUseProFeatures() ?
    			getIntent().getLongExtra(EXTRA_INHERIT_SETTING_FROM, -1) : -1;
    	// Only a non-negative id loads a stored event.
    	if (getIntent().getLongExtra(EXTRA_EVENT_ID, -1) >= 0) {
        	if ((iEvent = new ApplicationCalendarDriver(this).getEvent(getIntent().getLongExtra(EXTRA_EVENT_ID, -1))) != null) {
	    		((EditText) findViewById(R.id.event_title)).setText(iEvent.title);
	    		((EditText) findViewById(R.id.event_description)).setText(iEvent.description);
	    		((EditText) findViewById(R.id.event_location)).setText(iEvent.location);
	    		// The start is set before the end: with no end yet, setting the start copies the
	    		// start into the end and the last date, and the calls that follow overwrite these
	    		// with the stored values.
	    		onFirstEventStartDateChanged(iEvent.firstInstanceStart);
	    		onFirstEventEndDateChanged(iEvent.firstInstanceEnd);
	    		iReminderBefore = iEvent.milliseconds;
        		onRepeatsIntervalChanged(iEvent.repeatsInterval);
        		onEventLastDateChanged(iEvent.lastDate);
        		// For a stored event, its own calendar replaces the one passed in the intent.
        		inheritNotificationSettingsFrom = iEvent.calendarId;
        	} else {
        		// A missing event is treated as new from here on: the delete button is hidden and
        		// saving creates a record.
        		getIntent().putExtra(EXTRA_EVENT_ID, -1);
        	}
    	}
    	onReminderBeforeChanged(iReminderBefore);
    	// For a new event without an inherited calendar, the id -1 is looked up and the field
    	// shows the global configuration when no calendar is found.
    	onEventInheritNotificationSettingsFromChanged(inheritNotificationSettingsFrom);
    	findViewById(R.id.delete_event).setVisibility(getIntent().getLongExtra(EXTRA_EVENT_ID, -1) < 0 ? View.GONE : View.VISIBLE);
    	// Any type other than a recurrent event is a reminder
    	final int type = iEvent == null ? getIntent().getIntExtra(EXTRA_EVENT_TYPE, ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT) : iEvent.type;
    	// Reminders have only a single date and time, so the end, lead time, repeat and last-date
    	// sections are hidden for them.
    	final int[] viewsToAffect = { R.id.event_first_instance_dates_title, R.id.event_first_instance_end_date_layout, R.id.reminder_before_layout, R.id.next_instances_calculation_layout, R.id.last_instance_date_layout };
    	for (final int viewId : viewsToAffect) findViewById(viewId).setVisibility(type == ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT ? View.VISIBLE : View.GONE);
    	((TextView) findViewById(R.id.event_first_instance_start_date_title)).setText(type == ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT ?
    			R.string.event_first_instance_start_date : R.string.reminder_date_time);
    	// Only new events get a default title; a stored event keeps the title loaded above.
    	if (iEvent == null) ((EditText) findViewById(R.id.event_title)).setText(getString(type == ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT ?
    			R.string.recurrent_event_default_title : R.string.reminder_default_title));
    	setButtonsAvailability();
    }

    @Override
    public void finish() {
        // An implicit close (Back, Up or the system) saves without a success message; update sets
        // iClosedByUser and calls finish again, so the second call reaches super.finish.
        if (!iClosedByUser) update(false);
        else super.finish();
    }
    
    /**
     * Accept needs a start, an end and a last date. A non-repeating event is also valid only when
     * its last date equals its start: with a start set, no interval and a last date one day later,
     * accept is hidden. The repeat-count and end-date fields are greyed out unless both a start
     * and an interval exist.
     */
    private void setButtonsAvailability() {
    	boolean acceptEnabled = true, numberOfRepeatsEnabled = true;
    	if (iFirstInstanceStart == 0) numberOfRepeatsEnabled = acceptEnabled = false;
    	if (iFirstInstanceEnd == 0) acceptEnabled = false;
    	if ((iRepeatsInterval == 0) && (iFirstInstanceStart != 0) && (iFirstInstanceStart != iLastDate)) acceptEnabled = numberOfRepeatsEnabled = false;
    	if ((iFirstInstanceStart == 0) || (iRepeatsInterval == 0)) numberOfRepeatsEnabled = false;
    	if (iLastDate == 0) acceptEnabled = false;
    	// INVISIBLE rather than GONE keeps the layout stable; update reads this visibility to
    	// decide whether the data may be saved.
    	findViewById(R.id.accept).setVisibility(acceptEnabled ? View.VISIBLE : View.INVISIBLE);
    	((EditText) findViewById(R.id.event_end_date)).setTextColor(ColorUtilities.getColorFromResource(this, numberOfRepeatsEnabled ? R.color.black : R.color.gray));
    	((EditText) findViewById(R.id.event_repetats_count)).setTextColor(ColorUtilities.getColorFromResource(this, numberOfRepeatsEnabled ? R.color.black : R.color.gray));
    }
    
    /**
     * Moves the end and the last date by the same offset as the start, so the duration and the
     * span are kept. For example, start 10:00 and end 11:00 with a new start at 12:00 gives an end
     * of 13:00.
     */
    private void onFirstEventStartDateChanged(long date) {
    	final long previousFirstInstanceStart = iFirstInstanceStart;
    	final boolean firstEventStartDateHasBeenSetBefore = (previousFirstInstanceStart != 0);
    	iFirstInstanceStart = date;
    	((EditText) findViewById(R.id.event_first_instance_start_date)).setText(DateTimeUtilities.getStringDateTime(this, R.string.date_time, iFirstInstanceStart,
    			false, R.string.date_with_week_day));
    	// The first time a start is chosen, or while there is no end, the end is set equal to the
    	// start.
    	if (iFirstInstanceEnd == 0) onFirstEventEndDateChanged(iFirstInstanceStart);
    	else if (firstEventStartDateHasBeenSetBefore) onFirstEventEndDateChanged(iFirstInstanceStart + (iFirstInstanceEnd - previousFirstInstanceStart));
    	// A non-repeating event with no last date gets the start as its last date, which is the
    	// condition setButtonsAvailability requires for it.
    	if (firstEventStartDateHasBeenSetBefore && (iLastDate != 0)) onEventLastDateChanged(iFirstInstanceStart + (iLastDate - previousFirstInstanceStart));
    	else if ((iLastDate == 0) && (iRepeatsInterval == 0)) onEventLastDateChanged(iFirstInstanceStart);
    	setNumberOfRepeats();
    	setFirstReminderDate();
    	// Reapplies the current interval so its field and every value that depends on the new
    	// start are recomputed.
    	onRepeatsIntervalChanged(iRepeatsInterval);
    	setButtonsAvailability();
    }
    
    private void setFirstEventStartDate() {
    	// The title is chosen from the intent's type, which defaults to a recurrent event when the extra is
    	// absent.
    	final int type = getIntent().getIntExtra(EXTRA_EVENT_TYPE, ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT);
    	// With no start yet, the picker begins one hour from now. The options carry the picker
    	// step preference and the current time.
    	DateTimeSelectionDialog dialog =
    			new DateTimeSelectionDialog(this, getString(type == ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT ? R.string.event_first_instance_start_date : R.string.reminder_date_time),
				iFirstInstanceStart == 0 ? System.currentTimeMillis() + 3600000L : iFirstInstanceStart,
				new DateTimeSelectionDialog.Options(ApplicationPreferences.getInteger("time-pickers-delta", ApplicationPreferences.TIME_PICKERS_DELTA_DEFAULT), System.currentTimeMillis()));
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onFirstEventStartDateChanged(((DateTimeSelectionDialog) dialog).getTime());
			}
		});
		// A null listener makes Cancel only dismiss, leaving every value unchanged.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
    }
    
    private void onFirstEventEndDateChanged(long date) {
    	iFirstInstanceEnd = date;
    	((EditText) findViewById(R.id.event_first_instance_end_date)).setText(DateTimeUtilities.getStringDateTime(this, R.string.date_time, iFirstInstanceEnd, false, R.string.date_with_week_day));
    	setButtonsAvailability();
    }
    
    private void setFirstEventEndDate() {
    	long referenceTime = iFirstInstanceStart;
    	// With no start chosen, the picker's reference falls back to the current time.
    	if (referenceTime == 0) referenceTime = System.currentTimeMillis();
    	DateTimeSelectionDialog dialog =
    			new DateTimeSelectionDialog(this, getString(R.string.event_first_instance_end_date),
				iFirstInstanceEnd,
				new DateTimeSelectionDialog.Options(ApplicationPreferences.getInteger("time-pickers-delta", ApplicationPreferences.TIME_PICKERS_DELTA_DEFAULT), referenceTime));
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onFirstEventEndDateChanged(((DateTimeSelectionDialog) dialog).getTime());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
    }
	
    /**
     * Shows the next reminder at or after now. For example, a start of 09:00 on day 1, a 30-minute
     * lead and a daily interval, with now at 10:00 on day 3: the base is 08:30 on day 1, whole
     * intervals = 2, giving 08:30 on day 3, which is past, so it moves to 08:30 on day 4. If that
     * is after iLastDate, it becomes 0 and shows "no future reminders".
     */
    private void setFirstReminderDate() {
    	if (iFirstInstanceStart != 0) {
    		// A negative lead (remind on begin) counts as 0.
    		final long currentTime = System.currentTimeMillis(), nextReminderTime = iFirstInstanceStart - Math.max(0, iReminderBefore);
    		long firstReminderDate;
    		// Without a recurrence, or while the first reminder is still ahead, only the first
    		// instance matters.
    		if ((iLastDate == 0) || (iRepeatsInterval == 0) || (currentTime <= nextReminderTime)) firstReminderDate = nextReminderTime;
    		else {
    			final long intervals = (currentTime - nextReminderTime) / iRepeatsInterval;
    			firstReminderDate = nextReminderTime + (intervals * iRepeatsInterval);
    			if (firstReminderDate < currentTime) firstReminderDate += iRepeatsInterval;
    			if (firstReminderDate > iLastDate) firstReminderDate = 0;
    		}
    		((EditText) findViewById(R.id.first_reminder_date)).setText((firstReminderDate < currentTime) ? getString(R.string.no_future_reminders) :
    			DateTimeUtilities.getStringDateTime(this, R.string.date_time, firstReminderDate, false, R.string.date_with_week_day));
    	}
    	// The field is hidden until a start exists, since nothing can be computed without it.
    	findViewById(R.id.first_reminder_date_layout).setVisibility(iFirstInstanceStart == 0 ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Keeps the raw value, including a negative one, but displays it in the largest unit that
     * divides it exactly: 7200000 gives 2 hours, 5400000 gives 90 minutes, and 0 or a negative
     * value gives 0 minutes.
     */
    private void onReminderBeforeChanged(long newValue) {
    	iReminderBefore = newValue;
    	newValue = Math.max(0, newValue);
		final int value;
		final int unitStringId;
		if ((newValue != 0) && ((newValue % 86400000L) == 0)) {
			value = (int) (( newValue) / 86400000L);
			unitStringId = R.plurals.days_value;
		} else if ((newValue != 0) && ((newValue % 3600000L) == 0)) {
			value = (int) (( newValue) / 3600000L);
			unitStringId = R.plurals.hours_value;
		} else {
			value = (int) (( newValue) / 60000L);
			unitStringId = R.plurals.minutes_value;
		}
		((EditText) findViewById(R.id.reminder_before)).setText(getResources().getQuantityString(unitStringId, value, value));
    	setFirstReminderDate();
    }
    
    /**
     * Paid-only. It splits the current lead into a value and a unit index matching the unit and
     * multiplier arrays passed below, using the absolute value so a checked "remind on begin"
     * still shows the last interval.
     */
    private void setReminderBeforeByDelta() {
    	if (Main.getInstance().hasPayedFor()) {
        	final long newValue = Math.abs(iReminderBefore);
    		int value;
    		final int multiplierIndex;
    		if ((newValue != 0) && ((newValue % 86400000L) == 0)) {
    			value = (int) (( newValue) / 86400000L);
    			multiplierIndex = 2;
    		} else if ((newValue != 0) && ((newValue % 3600000L) == 0)) {
    			value = (int) (( newValue) / 3600000L);
    			multiplierIndex = 1;
    		} else {
    			value = (int) (( newValue) / 60000L);
    			multiplierIndex = 0;
    		}
        	SelectTimeIntervalDialog dialog =
        			new SelectTimeIntervalDialog(this, getString(R.string.reminder_before_description),
        					value, 1, 60,
        					new String[] { getString(R.string.minutes_description), getString(R.string.hours_description), getString(R.string.days_description) },
        					new long[] { 60000L, 3600000L, 86400000L },
        					multiplierIndex, true, getString(R.string.remind_on_event_begin), (iReminderBefore < 0));
        	dialog.setTitle(R.string.reminder_before_title);
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {					
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				SelectTimeIntervalDialog timedialog = (SelectTimeIntervalDialog) dialog;
    				long newValue = timedialog.getValue() * timedialog.getMultiplier();
    				// A checked "remind on begin" is stored as a negative value, so the interval
    				// is kept if the option is unchecked later.
    				if (timedialog.isChecked()) newValue *= -1;
    				onReminderBeforeChanged(newValue);
    			}
    		});
        	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        	dialog.show();
    	} else Main.getInstance().showPremiumFeatureDialog(this);
    }
    
    private void onRepeatsIntervalChanged(long interval) {
    	// The stored interval is in milliseconds; the field shows "do not repeat" for 0 or less.
    	iRepeatsInterval = interval;
    	((EditText) findViewById(R.id.event_repeats_interval)).setText((interval > 0) ?
    			ApplicationPreferences.Intervals.getIntervalString(interval, R.string.event_repeat_each) : getString(R.string.do_not_repeat));
    	setNumberOfRepeats();
    	setFirstReminderDate();
    	setButtonsAvailability();
    }
    
    private void setEventRepeatsInterval() {
    	// The current interval is split by getIntervalModifiers into the two values the dialog
    	// needs, using the days/hours/minutes unit set.
    	int[] modifiers = ApplicationPreferences.Intervals.getIntervalModifiers(iRepeatsInterval, ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES); 
		SetSnoozeTimeDialog dialog = new SetSnoozeTimeDialog(this, getString(R.string.event_repeats_interval), getString(R.string.calendar_notification_repeat_interval_description),
				ApplicationPreferences.Intervals.getIntervalMultipliersStrings(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES),
				modifiers[1],
				ApplicationPreferences.Intervals.getIntervalMultipliersValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES),
				ApplicationPreferences.Intervals.getIntervalMultipliersMinValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES),
				modifiers[0],
				ApplicationPreferences.Intervals.getIntervalMultipliersMaxValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SetSnoozeTimeDialog intervalDialog = (SetSnoozeTimeDialog) dialog;
				// The result in milliseconds is the chosen number times the chosen unit's
				// multiplier.
				onRepeatsIntervalChanged(intervalDialog.getNumber() * intervalDialog.getFormatMultiplier());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
    }
    
    /**
     * Counts the repeats after the first instance, truncated. For example, a start on day 1, a
     * last date on day 8 and a daily interval give 7; 0 also covers any missing value.
     */
    private int getNumberOfRepeats() {
    	if ((iFirstInstanceStart == 0) || (iLastDate == 0) || (iRepeatsInterval == 0)) return 0;
    	return (int) ((iLastDate - iFirstInstanceStart) / iRepeatsInterval);
    }
    
    /**
     * Left untouched until both the start and the last date exist, so the field keeps its previous
     * text until then.
     */
    private void setNumberOfRepeats() {
    	if ((iFirstInstanceStart != 0) && (iLastDate != 0)) {
    		int numberOfRepeats = getNumberOfRepeats();
    		((EditText) findViewById(R.id.event_repetats_count)).setText(numberOfRepeats == 0 ? getString(R.string.do_not_repeat) : Integer.toString(numberOfRepeats));
    	}
    }
    
    /**
     * Available only with a start and an interval, and it sets the count from 1 to 100 by moving
     * the last date.
     */
    private void setRepeatsCount() {
    	if ((iFirstInstanceStart != 0) && (iRepeatsInterval != 0)) {
			final int minRepeats = 1;
			final int maxRepeats = 100;
			int numberOfRepeats = getNumberOfRepeats();
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(this, getString(R.string.repeats_count), null, getString(R.string.do_not_repeat),
					numberOfRepeats == 0, true, minRepeats, numberOfRepeats, maxRepeats, 1);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RangedIntegerSelectionDialog timedialog = (RangedIntegerSelectionDialog) dialog;
					long newDate;
					if (timedialog.isChecked()) newDate = iFirstInstanceStart;
					else newDate = iFirstInstanceStart + (iRepeatsInterval * timedialog.getProgress());
					// For example, a daily interval with 5 chosen gives a last date 5 days after
					// the start; a checked "do not repeat" sets the last date back to the start.
					onEventLastDateChanged(newDate);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
    	}
    }
    
    private void onEventLastDateChanged(long date) {
    	// A date earlier than the start is refused with a toast, and the previous last date is
    	// kept.
    	if ((iFirstInstanceStart != 0) && (date < iFirstInstanceStart)) Main.showToast(this, R.string.cant_set_date, "on-error");
    	else {
    		iLastDate = date;
    		((EditText) findViewById(R.id.event_end_date)).setText(DateTimeUtilities.getStringDateTime(this, R.string.date_time, iLastDate, false, R.string.date_with_week_day));
    		setNumberOfRepeats();
    		setFirstReminderDate();
    		setButtonsAvailability();
    	}
    }
	
    private void setEventLastDate() {
    	// The last date can be picked only for a repeating event; a single event's last date
    	// follows its start.
    	if ((iFirstInstanceStart != 0) && (iRepeatsInterval != 0)) {
    		long referenceTime = iFirstInstanceStart;
        	if (referenceTime == 0) referenceTime = System.currentTimeMillis();
        	DateTimeSelectionDialog dialog =
        			new DateTimeSelectionDialog(this, getString(R.string.event_end_date),
				iLastDate,
				new DateTimeSelectionDialog.Options(ApplicationPreferences.getInteger("time-pickers-delta", ApplicationPreferences.TIME_PICKERS_DELTA_DEFAULT), referenceTime));
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				onEventLastDateChanged(((DateTimeSelectionDialog) dialog).getTime());
    			}
    		});
    		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    		dialog.show();
    	}
    }
    
    /**
     * Null selects the global configuration (-1); otherwise the calendar's id is stored and its
     * name is shown, with the account name when the preference asks for it.
     */
    private void onEventInheritNotificationSettingsFromChanged(DeviceCalendarDriver.Calendar calendar) {
    	if (calendar == null) {
    		iInheritNotificationSettingsFrom = -1;
    		((EditText) findViewById(R.id.event_inherit_notification_settings_from)).setText(R.string.event_inherit_notification_settings_from_global_configuration);
    	} else {
    		iInheritNotificationSettingsFrom = calendar.id;
    		((EditText) findViewById(R.id.event_inherit_notification_settings_from)).setText(
    				ApplicationPreferences.getBoolean("calendar-notifications-show-account-name", ApplicationPreferences.CALENDAR_NOTIFICATIONS_SHOW_ACCOUNT_NAME_DEFAULT) ?
    						getString(R.string.calendar_notifications_show_account_and_calendar, calendar.displayName, calendar.account.displayName) :
    							calendar.displayName);
    	}
    }
    
    private void onEventInheritNotificationSettingsFromChanged(long calendarId) {
    	// A null lookup result, for example for -1, falls back to showing the global
    	// configuration.
    	onEventInheritNotificationSettingsFromChanged(new DeviceCalendarDriver(this).getCalendar(calendarId));
    }
    
    private void setEventInheritNotificationSettingsFrom() {
    	// Pro-only, and it does nothing otherwise.
    	if (Main.getInstance().canUseProFeatures()) {
	    	SelectCalendarDialog dialog =
	    			new SelectCalendarDialog(this, getString(R.string.event_inherit_notification_settings_from),
			    			new SelectCalendarDialog.OnCalendarSelected() {
								@Override
								public void onSelected(DeviceCalendarDriver.Calendar calendar) {
									onEventInheritNotificationSettingsFromChanged(calendar);
								}
							});
	    	// The positive button resets to the global configuration instead of accepting a
	    	// selection.
	    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.event_inherit_notification_settings_from_global_configuration),
				new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onEventInheritNotificationSettingsFromChanged((DeviceCalendarDriver.Calendar) null);
					}
				});
	    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	    	dialog.show();
    	}
    }
    
    private void onDeleteEventConfirmed() {
    	// Deletes by the intent's id, which is non-negative here because the delete button is
    	// hidden for new events.
    	final boolean result = new ApplicationCalendarDriver(this).deleteEvent(getIntent().getLongExtra(EXTRA_EVENT_ID, -1));
		Main.showToast(this,
				result ? R.string.event_deleted : R.string.cant_delete_event,
				result ? "other-toasts" : "on-error");
		if (result) CalendarChangedReceiver.onCalendarChanged(this);
		// Marked as closed by the user so finish does not save the deleted event again.
		iClosedByUser = true;
		finish();
    }
    
    private void deleteEvent() {
    	// Deletion happens only after the user confirms in the dialog.
    	Main.getInstance().showMessageDialog(this, getString(R.string.delete_button), getString(R.string.delete_event_confirmation),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDeleteEventConfirmed();
					}
				});
    }
    
    /**
     * Saves only when the accept button is visible, that is when the fields pass the rules in
     * setButtonsAvailability; otherwise it just closes, discarding the edits. Either way it ends
     * with the real finish.
     */
    private void update(boolean showMessageOnSuccess) {
    	boolean acceptEnabled = (findViewById(R.id.accept).getVisibility() == View.VISIBLE);
    	if (acceptEnabled) {
	    	final String title = ((EditText) findViewById(R.id.event_title)).getText().toString();
	    	final String description = ((EditText) findViewById(R.id.event_description)).getText().toString();
	    	final String location = ((EditText) findViewById(R.id.event_location)).getText().toString();
	    	boolean thereAreChanges = false;
        	if (iEvent != null) {
        		// A null stored text counts as equal to an empty field, so opening and closing an
        		// event with no text does not rewrite it.
        		if ((iEvent.title == null) && (title != null) && (!title.isEmpty())) thereAreChanges = true;
    	    	if ((iEvent.title != null) && (!iEvent.title.equals(title))) thereAreChanges = true;
    	    	if ((iEvent.description == null) && (description != null) && (!description.isEmpty())) thereAreChanges = true;
    	    	if ((iEvent.description != null) && (!iEvent.description.equals(description))) thereAreChanges = true;
    	    	if ((iEvent.location == null) && (location != null) && (!location.isEmpty())) thereAreChanges = true;
    	    	if ((iEvent.location != null) && (!iEvent.location.equals(location))) thereAreChanges = true;
    	    	if (iEvent.firstInstanceStart != iFirstInstanceStart) thereAreChanges = true;
    	    	if (iEvent.firstInstanceEnd != iFirstInstanceEnd) thereAreChanges = true;
    	    	if (iEvent.repeatsInterval != iRepeatsInterval) thereAreChanges = true;
    	    	if (iEvent.lastDate != iLastDate) thereAreChanges = true;
    	    	// The raw lead is compared, so a negative value (remind on begin) counts as a
    	    	// change even though it is saved as 0.
    	    	if (iEvent.milliseconds != iReminderBefore) thereAreChanges = true;
    	    	if (iEvent.calendarId != iInheritNotificationSettingsFrom) thereAreChanges = true;
        	} else thereAreChanges = true;
	    	if (thereAreChanges) {
	    		final ApplicationCalendarDriver driver = new ApplicationCalendarDriver(this); 
	    		// A recurrent event stores the full recurrence. Any other type stores only the texts, the
	    		// start and the calendar, and ignores the end, interval and last date.
	    		final boolean result = ((iEvent == null ? getIntent().getIntExtra(EXTRA_EVENT_TYPE, ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT) : iEvent.type) == ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT) ?
    					(driver.updateRecurrentEvent(
    							getIntent().getLongExtra(EXTRA_EVENT_ID, -1), title, description, location,
    							iFirstInstanceStart, iFirstInstanceEnd, Math.max(0, iReminderBefore), iRepeatsInterval, iLastDate,
    							iInheritNotificationSettingsFrom)) :
		    					(driver.updateReminder(
		    							getIntent().getLongExtra(EXTRA_EVENT_ID, -1), title, description, location, iFirstInstanceStart, iInheritNotificationSettingsFrom));
	    		// Success always shows a toast; a failure is reported only on an explicit accept,
	    		// so a silent save on Back fails without a message.
	    		if (showMessageOnSuccess || result)
	    			Main.showToast(this,
	    					result ? R.string.event_saved : R.string.cant_store_event,
	    					result ? "other-toasts" : "on-error");
				// Notifies the receiver only after a successful write.
				if (result) CalendarChangedReceiver.onCalendarChanged(this);
	    	}
    	}
		// Set before finish so the override goes straight to super.finish.
		iClosedByUser = true;
		finish();
    }
    
	@Override
	public void onClick(View view) {
		// Dispatches every click registered in onCreate by view id.
		switch(view.getId()) {
		case R.id.event_first_instance_start_date: setFirstEventStartDate(); break;
		case R.id.event_first_instance_end_date: setFirstEventEndDate(); break;
		case R.id.reminder_before: setReminderBeforeByDelta(); break;
		case R.id.event_repeats_interval: setEventRepeatsInterval(); break;
		case R.id.event_repetats_count: setRepeatsCount(); break;
		case R.id.event_end_date: setEventLastDate(); break;
		case R.id.event_inherit_notification_settings_from: setEventInheritNotificationSettingsFrom(); break;
		case R.id.delete_event: deleteEvent(); break;
		// Cancel closes without calling update, so the edits are discarded.
		case R.id.cancel: iClosedByUser = true; finish(); break;
		case R.id.accept: update(true); break;
		default: break;
		}
	}
	
	/**
	 * Redraws the first reminder date at the start of each minute, so "no future reminders" and
	 * the next occurrence stay current while the screen is open.
	 */
	private static class EditApplicationEventActivityHandler extends EnhancedHandler {
		private static final int SET_FIRST_REMINDER_DATE = 1;
		
		protected void onHandleMessage(Message message) {
			switch (message.what) {
    		// Each message reschedules the next one, keeping the refresh going until the owner is
    		// unset.
    		case SET_FIRST_REMINDER_DATE: ((EditApplicationEventActivity) getOwner()).setFirstReminderDate(); setFirstReminderDateDelayed(); break;
			}
		}
		
		private void setFirstReminderDateDelayed() {
			// Aims at the start of the next minute rather than 60 seconds from now, so the redraw
			// lines up with minute changes.
			sendEmptyMessageBasedOnCurrentTime(SET_FIRST_REMINDER_DATE, DateTimeUtilities.toNextMinuteStart(System.currentTimeMillis()));
		}
		
		@Override
		protected void onOwnerAssigned() {
			// Starts the refresh as soon as an activity is bound.
			setFirstReminderDateDelayed();
		}
		
		@Override
		protected void onOwnerUnassigned() {
			// Drops any pending refresh so none reaches an unbound activity.
			removeMessages(SET_FIRST_REMINDER_DATE);
		}
	}
	
}
