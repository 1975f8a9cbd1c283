/*
 * Lets the user pick a date and a time of day in one dialog, and shows the weekday of the current
 * pick. init seeds both pickers from a start time, applies optional date bounds and can turn the
 * minute spinner into steps of minutesDelta. Every date or time change, and show(), rebuilds a
 * Calendar from both pickers in getSelection, refreshes the weekday label and passes that Calendar
 * to the optional listener. While a step is active the minute spinner holds an index, so every
 * read multiplies it back by iMinutesPickerDelta.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briravex.calendareventsnotifier.R;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeSelectionDialog extends AlertDialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private DatePicker iDatePicker;
    private TimePicker iTimePicker;
    private TextView iWeekDay;
    /**
     * Minute step in effect. 1 means the minute spinner holds real minutes; any other value means
     * it holds an index that getSelection multiplies by this step.
     */
    private int iMinutesPickerDelta;
    private OnDateTimeChangedListener iListener;

    private DateTimeSelectionDialog(Context context) {
        super(context, R.style.AppThemeDialog);
        iMinutesPickerDelta = 1;
        iListener = null;
    }

    public DateTimeSelectionDialog(Context context, String title, long aTime, DateTimeSelectionDialog.Options aOptions) {
        this(context);
        init(title, aTime, aOptions);
    }

    public DateTimeSelectionDialog(Context context, String title, long aTime) {
        this(context, title, aTime, new DateTimeSelectionDialog.Options());
    }

    // Replaces the values of the internal minute picker with multiples of minutesDelta
    private int applyMinutesDeltaIfPossibleAndIsNeeded(DateTimeSelectionDialog.Options aOptions, int actualMinuteValue) {
        // Any failure below is logged and the step falls back to 1, so the caller keeps writing
        // and reading raw minutes. A step of 0 ends up here too, because the division by zero
        // throws inside the try.
        if (aOptions.minutesDelta != 1) {
            try {
                NumberPicker minutePickerView = null;
                try {
                    // The platform minute spinner is looked up by its resource name first, and its
                    // id is read by reflection only if that lookup throws. A null result leaves
                    // the picker untouched and returns 1.
                    minutePickerView = (NumberPicker) iTimePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
                } catch (Exception e) { minutePickerView = (NumberPicker) iTimePicker.findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null)); }
                if (minutePickerView != null) {
                    // Example: a step of 15 gives 4 entries labelled 00, 15, 30 and 45, and a step
                    // of 7 gives 8 entries, 00 to 49.
                    int size = 60 / aOptions.minutesDelta;
                    DecimalFormat numberFormat = new DecimalFormat("00");
                    String[] minuteValues = new String[size];
                    for (int i = 0; i < size; i++)
                        minuteValues[i] = numberFormat.format(i * aOptions.minutesDelta);
                    minutePickerView.setMinValue(0);
                    minutePickerView.setMaxValue(size - 1);
                    minutePickerView.setDisplayedValues(minuteValues);
                    // Integer division rounds the current minute down to a step. For example,
                    // minute 37 with step 15 becomes index 2, which is shown as 30.
                    minutePickerView.setValue(actualMinuteValue / aOptions.minutesDelta);
                    return aOptions.minutesDelta;
                }
            } catch (Exception e) { LogUtilities.show(this, e); }
        }
        return 1;
    }

    private void init(String title, long time, DateTimeSelectionDialog.Options aOptions) {
        LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout.inflate(R.layout.date_time_selection_dialog, null);
        if (title != null) setTitle(title);
        iWeekDay = (TextView) view.findViewById(R.id.week_day);
        Calendar actualDate = Calendar.getInstance();
        // A time of 0 means no start time was given, so the dialog opens on minDate when it is set
        // and on now otherwise.
        if (time == 0) {
            if (aOptions.minDate == 0) time = System.currentTimeMillis();
            else time = aOptions.minDate;
        }
        actualDate.setTimeInMillis(time);
        iDatePicker = (DatePicker) view.findViewById(R.id.date);
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        // Passing this makes the dialog the date listener.
        iDatePicker.init(actualDate.get(Calendar.YEAR), actualDate.get(Calendar.MONTH) + 0, actualDate.get(Calendar.DAY_OF_MONTH), this);
        // The lower bound is midnight of the earlier of the start time and minDate, so the start
        // date always stays selectable.
        if (aOptions.minDate != 0) iDatePicker.setMinDate(DateTimeUtilities.toMidnightTime(Math.min(time, aOptions.minDate)));
        // An upper bound is set only when maxDate is not before minDate, and it widens to the
        // start time if that is later.
        if ((aOptions.maxDate != 0) && (aOptions.maxDate >= aOptions.minDate)) iDatePicker.setMaxDate(DateTimeUtilities.toMidnightTime(Math.max(time, aOptions.maxDate)));
        iTimePicker = (TimePicker) view.findViewById(R.id.time);
        iTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        iMinutesPickerDelta = applyMinutesDeltaIfPossibleAndIsNeeded(aOptions, actualDate.get(Calendar.MINUTE));
        // The minute is only written without a delta. With a delta the minute picker holds an
        // index, so raw minutes must not be written to it.
        // setHour and setMinute exist from API 23. Older releases need the deprecated setters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            iTimePicker.setCurrentHour(actualDate.get(Calendar.HOUR_OF_DAY));
            if (iMinutesPickerDelta == 1) iTimePicker.setCurrentMinute(actualDate.get(Calendar.MINUTE));
        } else {
            iTimePicker.setHour(actualDate.get(Calendar.HOUR_OF_DAY));
            if (iMinutesPickerDelta == 1) iTimePicker.setMinute(actualDate.get(Calendar.MINUTE));
        }
        // Registered only after the initial hour and minute are written, so those writes do not
        // reach onDateTimeChanged; show() sends the first update instead.
        iTimePicker.setOnTimeChangedListener(this);
        setView(view);
    }

    /**
     * Starts from the current moment, so fields not set here, such as the time zone, come from the
     * default Calendar; seconds and milliseconds are zeroed. Returns null only when the pickers
     * were not set up.
     */
    private Calendar getSelection() {
        if ((iDatePicker != null) && (iTimePicker != null)) {
            Calendar actualSelection = Calendar.getInstance();
            actualSelection.set(Calendar.YEAR, iDatePicker.getYear());
            actualSelection.set(Calendar.MONTH, (iDatePicker.getMonth() + 0));
            actualSelection.set(Calendar.DAY_OF_MONTH, iDatePicker.getDayOfMonth());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                actualSelection.set(Calendar.HOUR_OF_DAY, iTimePicker.getCurrentHour().intValue());
                // Turns the spinner index back into minutes: index 2 with step 15 gives minute 30,
                // and with step 1 the raw minute passes through.
                actualSelection.set(Calendar.MINUTE, (iMinutesPickerDelta * iTimePicker.getCurrentMinute().intValue()));
            } else {
                actualSelection.set(Calendar.HOUR_OF_DAY, iTimePicker.getHour());
                actualSelection.set(Calendar.MINUTE, (iMinutesPickerDelta * iTimePicker.getMinute()));
            }
            actualSelection.set(Calendar.SECOND, 0);
            actualSelection.set(Calendar.MILLISECOND, 0);
            return actualSelection;
        }
        return null;
    }

    @Override
    public void show() {
        super.show();
        // Runs after the dialog is shown, so the weekday label and the listener receive the
        // initial selection.
        onDateTimeChanged();
    }

    public long getTime() {
        Calendar selection = getSelection();
        return ((selection == null) ? System.currentTimeMillis() : selection.getTimeInMillis());
    }

    public void setOnDateTimeChanged(DateTimeSelectionDialog.OnDateTimeChangedListener aListener) {
        iListener = aListener;
    }

    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(Calendar aSelection);
    }

    private void onDateTimeChanged() {
        Calendar selection = getSelection();
        // Full weekday name in the default locale, or empty text when there is no selection.
        iWeekDay.setText((selection == null) ? "" : new SimpleDateFormat("EEEE").format(selection.getTime()));
        if (iListener != null) iListener.onDateTimeChanged(selection);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        onDateTimeChanged();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        onDateTimeChanged();
    }

    /**
     * Immutable settings. minutesDelta is the minute step, with 1 meaning every minute; minDate
     * and maxDate are epoch milliseconds, with 0 meaning no bound.
     */
    public final static class Options {
        public final int minutesDelta;
        public final long minDate;
        public final long maxDate;

        public Options(int aMinutesDelta, long aMinDate, long aMaxDate) {
            minutesDelta = aMinutesDelta;
            minDate = aMinDate;
            maxDate = aMaxDate;
        }

        public Options(long aMinDate, long aMaxDate) { this(1, aMinDate, aMaxDate); }
        public Options(int aMinutesDelta, long aMinDate) { this(aMinutesDelta, aMinDate, 0); }
        public Options(long aMinDate) { this(1, aMinDate); }
        public Options(int aMinutesDelta) { this(aMinutesDelta, 0, 0); }
        public Options() { this(1); }
    }
}
