package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import com.briravex.dialogs.SetSnoozeTimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The snooze interval dialog that the one-click, wearable and silence editors share. */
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
}
