/*
 * Lets the user pick an hour and minute in a themed dialog, converting between a millisecond
 * offset and the time picker's fields. init splits the given time into hours and minutes and loads
 * them into the picker. getTime builds a millisecond value again from whatever the picker shows,
 * so any seconds and milliseconds in the input are lost.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.briravex.calendareventsnotifier.R;

public class TimeSelectionDialog extends AlertDialog {
	private TimePicker iTimePicker;
	
	private TimeSelectionDialog(final Context context) {
		super(context, R.style.AppThemeDialog);
    }
	
	public TimeSelectionDialog(final Context context, final String title, final long time) {
		this(context);
		init(title, time);
	}
	
	@SuppressWarnings("deprecation")
	private void init(final String title, final long time) {
		if (title != null) setTitle(title);
        final Context context = getContext();
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = li.inflate(R.layout.select_time_dialog, null, false);
        iTimePicker = (TimePicker) view.findViewById(R.id.time);
        // Follows the device's 12- or 24-hour setting.
        iTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        // setHour and setMinute need API 23; older releases use the deprecated setCurrentHour and
        // setCurrentMinute, which is why the warning is suppressed.
        if (Build.VERSION.SDK_INT < 23) {
            // For example, 27,000,000 ms gives hour 7, and its 1,800,000 ms remainder gives minute
            // 30.
            iTimePicker.setCurrentHour((int) (time/(60*60*1000)));
            iTimePicker.setCurrentMinute((int) ((time%(60*60*1000))/(60*1000)));
        } else {
            iTimePicker.setHour((int) (time/(60*60*1000)));
            iTimePicker.setMinute((int) ((time%(60*60*1000))/(60*1000)));
        }
		setView(view);
	}
	
	@SuppressWarnings("deprecation")
	public long getTime() {
        if (Build.VERSION.SDK_INT < 23) {
            // The L suffix makes the products long; 7 h 30 min gives 25,200,000 + 1,800,000 =
            // 27,000,000 ms, the inverse of init.
            return (iTimePicker.getCurrentHour()*60*60*1000L) + (iTimePicker.getCurrentMinute()*60*1000L);
        } else {
            return (iTimePicker.getHour()*60*60*1000L) + (iTimePicker.getMinute()*60*1000L);
        }
	}
}
