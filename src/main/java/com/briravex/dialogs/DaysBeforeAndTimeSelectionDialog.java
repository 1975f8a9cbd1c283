/*
 * Lets the user pick a number of days, from 0 up to a given maximum, together with a time of day
 * held as milliseconds after midnight. init splits that offset into hour and minute, can turn the
 * minute spinner into steps of minutesDelta, and fills both pickers. getDaysBefore and getTime
 * read the pickers back. In step mode the minute spinner holds an index, so getTime multiplies it
 * by iMinutesPickerDelta.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.briravex.calendareventsnotifier.R;
import com.briravex.utilities.LogUtilities;

import java.lang.reflect.Field;
import java.text.DecimalFormat;

/**
 * Covers the deprecated hour and minute accessors used on releases below API 23.
 */
@SuppressWarnings("deprecation")
public class DaysBeforeAndTimeSelectionDialog extends AlertDialog {
    private NumberPicker iNumberPicker;
    private TimePicker iTimePicker;
    /**
     * 1 means the minute spinner holds real minutes; any other value is the step that its index is
     * multiplied by.
     */
    private int iMinutesPickerDelta;

    private DaysBeforeAndTimeSelectionDialog(Context context) {
        super(context, R.style.AppThemeDialog);
        iMinutesPickerDelta = 1;
    }

    public DaysBeforeAndTimeSelectionDialog(Context context, String title, int daysBefore, int maxDaysBefore, long aTime, DaysBeforeAndTimeSelectionDialog.Options aOptions) {
        this(context);
        init(title, daysBefore, maxDaysBefore, aTime, aOptions);
    }

    public DaysBeforeAndTimeSelectionDialog(Context context, String title, int daysBefore, int maxDaysBefore, long aTime) {
        this(context, title, daysBefore, maxDaysBefore, aTime, new DaysBeforeAndTimeSelectionDialog.Options());
    }

    // Replaces the values of the internal minute picker with multiples of minutesDelta
    private int applyMinutesDeltaIfPossibleAndIsNeeded(DaysBeforeAndTimeSelectionDialog.Options aOptions, int actualMinuteValue) {
        // Failures are logged and give back a step of 1, which leaves raw minutes in the spinner.
        // A step of 0 throws inside the try and ends up here too.
        if (aOptions.minutesDelta != 1) {
            try {
                // The platform minute spinner is reached only through reflection on the internal
                // id class.
                Field field = Class.forName("com.android.internal.R$id").getField("minute");
                NumberPicker minutePickerView = (NumberPicker) iTimePicker.findViewById(field.getInt(null));
                if (minutePickerView != null) {
                    // Example: a step of 10 gives 6 entries labelled 00 to 50.
                    int size = 60 / aOptions.minutesDelta;
                    DecimalFormat numberFormat = new DecimalFormat("00");
                    String[] minuteValues = new String[size];
                    for (int i = 0; i < size; i++)
                        minuteValues[i] = numberFormat.format(i * aOptions.minutesDelta);
                    minutePickerView.setMinValue(0);
                    minutePickerView.setMaxValue(size - 1);
                    minutePickerView.setDisplayedValues(minuteValues);
                    // Rounds down to a step: minute 25 with step 10 becomes index 2, which is
                    // shown as 20.
                    minutePickerView.setValue(actualMinuteValue / aOptions.minutesDelta);
                    return aOptions.minutesDelta;
                }
            } catch (Exception e) { LogUtilities.show(this, e); }
        }
        return 1;
    }

    private void init(String title, int daysBefore, int maxDaysBefore, long aTime, DaysBeforeAndTimeSelectionDialog.Options aOptions) {
        LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout.inflate(R.layout.days_before_and_time_selection_dialog, null);
        if (title != null) setTitle(title);
        iNumberPicker = (NumberPicker) view.findViewById(R.id.days_before);
        iNumberPicker.setMinValue(0);
        iNumberPicker.setMaxValue(maxDaysBefore);
        iNumberPicker.setValue(daysBefore);
        iTimePicker = (TimePicker) view.findViewById(R.id.time);
        iTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        // aTime is an offset from midnight. For example, 34,200,000 ms gives minute 30 here and
        // hour 9 below.
        int actualMinutes = (int)((aTime % (60 * 60000)) / 60000);
        iMinutesPickerDelta = applyMinutesDeltaIfPossibleAndIsNeeded(aOptions, actualMinutes);
        // Whole hours of the offset, not reduced modulo 24.
        int actualHours = (int)(aTime / (60 * 60000));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            iTimePicker.setCurrentHour(actualHours);
            // Minutes are written only when there is no step, because in step mode the spinner
            // already holds the right index.
            if (iMinutesPickerDelta == 1) iTimePicker.setCurrentMinute(actualMinutes);
        } else {
            iTimePicker.setHour(actualHours);
            if (iMinutesPickerDelta == 1) iTimePicker.setMinute(actualMinutes);
        }
        setView(view);
    }

    public int getDaysBefore() { return iNumberPicker.getValue(); }

    /**
     * Reverses the split done in init: hour 9 and index 2 with step 15 give 9 × 3,600,000 + 30 ×
     * 60,000 = 34,200,000 ms.
     */
    public long getTime() {
        int hours, minutes;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hours = iTimePicker.getCurrentHour().intValue();
            minutes = iMinutesPickerDelta * iTimePicker.getCurrentMinute().intValue();
        } else {
            hours = iTimePicker.getHour();
            minutes = iMinutesPickerDelta * iTimePicker.getMinute();
        }
        // The long literals keep the products in long arithmetic.
        return ((hours * 60 * 60000L) + (minutes * 60000L));
    }

    /**
     * Immutable settings, in which minutesDelta is the minute step and 1 means every minute.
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
