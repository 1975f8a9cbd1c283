package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.briravex.dialogs.DateTimeSelectionDialog;
import com.briravex.dialogs.SetSnoozeTimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The dialogs that several jobs share. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void aSnoozeIntervalKeepsItsNumberWhenItsTypeIsShown() {
		// 50 minutes before the event begins: the type spinner must not clamp the minutes as hours.
		SetSnoozeTimeDialog dialog = ApplicationPreferences.OneClickSnoozeIntervals.getUpdateDialog(activity, "3000000:before-event-begin");
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, dialog.getNumber());
		assertEquals(60000L, dialog.getFormatMultiplier());
		((Spinner) dialog.findViewById(R.id.type)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, dialog.getNumber());
	}

	@Test
	public void aDateAndTimeWithMinuteStepsKeepsItsHour() {
		Calendar time = Calendar.getInstance();
		time.set(2027, Calendar.MARCH, 3, 15, 35, 0);
		DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(activity, "When", time.getTimeInMillis(), new DateTimeSelectionDialog.Options(5, 0, 0));
		dialog.show();
		assertEquals(15, ((TimePicker) dialog.findViewById(R.id.time)).getHour());
	}
}
