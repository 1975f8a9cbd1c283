/*
 * Drives the main screen the way a user would, against a fixture of two device calendars with one
 * event each. It checks the listed rows, the calendars panel, colours, silencing, completion,
 * reminders, the buy button and the exit path. Each test passes the CALENDARS text to start from
 * AppTest, acts through inherited helpers such as tapRow, click, accept and dialog, and reads
 * results back from ApplicationPreferences or the calendar drivers. Tests that need paid-only
 * controls call buyPro before start; the others run unpaid.
 */
package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.c0br4.preference.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class MainScreenTest extends AppTest {
	/**
	 * One record per line, with fields split by '|'. Calendar lines give a name, an account and a
	 * colour. Event lines give the calendar, the title, and a start and end relative to the run
	 * time (+2h, +1d2h), then an optional description and location. The reminder line comes right
	 * after the Team meeting event.
	 */
	private static final String CALENDARS = "calendar|Work|alex@example.com|#1E88E5\ncalendar|Family|alex@example.com|#43A047\n"
			+ "event|Work|Team meeting|+2h|+3h|Planning|Room 4\nreminder|10\nevent|Family|Dentist|+1d2h|+1d3h\n";

	/**
	 * The fixture names calendars but gives no ids, so the id is found by matching the display
	 * name in the device driver's list; an unknown name fails the test with that name as its
	 * message.
	 */
	private long calendarId(String name) {
		for (DeviceCalendarDriver.Calendar calendar : new DeviceCalendarDriver(device.application).getCalendars()) if (name.equals(calendar.name)) return calendar.id;
		throw new AssertionError(name);
	}

	@Test
	public void theComingEventsAreListedUnderTheirDays() throws Exception {
		MainActivity activity = start(CALENDARS);
		List<String> rows = rows(activity, R.id.events_list);
		// Four rows: the today header, its event, the tomorrow header and its event, in that
		// order, because headers and events share one list.
		assertEquals(4, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith(activity.getString(R.string.today)));
		// Event rows render as fields joined by '|', title first, then description and location,
		// so startsWith checks the leading fields without depending on the times.
		assertTrue(rows.get(1), rows.get(1).startsWith("Team meeting|Planning|Room 4|"));
		assertTrue(rows.get(2), rows.get(2).startsWith(activity.getString(R.string.tomorrow)));
		assertTrue(rows.get(3), rows.get(3).startsWith("Dentist|"));
		// The battery notice is shown once, though the start asked for the calendar first.
		int notices = 0;
		// getShownDialogs also keeps dialogs that were dismissed, so only those still showing with
		// the battery text are counted.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && activity.getString(R.string.battery_optimization_android_12_disclaimer).equals(((TextView) shown.findViewById(R.id.description)).getText().toString())) notices++;
		assertEquals(1, notices);
	}

	@Test
	public void theCalendarsPanelFiltersAndTurnsNotificationsOff() throws Exception {
		MainActivity activity = start(CALENDARS);
		// Selecting Family as a filter leaves two rows, the tomorrow header and Dentist.
		tapRow(activity, R.id.calendars_list, "Family", false);
		assertEquals(2, rows(activity, R.id.events_list).size());
		assertTrue(rows(activity, R.id.events_list).get(1).startsWith("Dentist|"));
		// As the asserts show, tapping with true flips the calendar's notification setting each
		// time instead of filtering, so the second tap turns it back on.
		tapRow(activity, R.id.calendars_list, "Family", true);
		assertFalse(ApplicationPreferences.Calendar.getInstance(calendarId("Family")).areNotificationsEnabled());
		tapRow(activity, R.id.calendars_list, "Family", true);
		assertTrue(ApplicationPreferences.Calendar.getInstance(calendarId("Family")).areNotificationsEnabled());
		click(activity, R.id.show_all_calendars);
		assertEquals(4, rows(activity, R.id.events_list).size());
	}

	@Test
	public void aCalendarColourIsPickedAndReset() throws Exception {
		MainActivity activity = start(CALENDARS);
		// The colour swatch opens a ColorPickerDialog; onColorChanged followed by accept stores
		// the colour under this calendar's id.
		row(activity, R.id.calendars_list, "Family").findViewById(R.id.color).performClick();
		ColorPickerDialog picker = (ColorPickerDialog) dialog();
		picker.onColorChanged(Color.RED);
		accept();
		assertEquals(Color.RED, ApplicationPreferences.CalendarColor.getColor(calendarId("Family"), 0));
		// A long click resets the colour; getColor's default is also 0, so the check holds whether
		// the reset removes the value or stores 0.
		row(activity, R.id.calendars_list, "Family").findViewById(R.id.color).performLongClick();
		assertEquals(0, ApplicationPreferences.CalendarColor.getColor(calendarId("Family"), 0));
	}

	@Test
	public void allAlertsAreSilencedForAnIntervalAndThenNotifiedAgain() throws Exception {
		MainActivity activity = start(CALENDARS);
		click(activity, R.id.silent_all_alerts);
		accept();
		// The default silence runs 30 minutes (30 * 60000 ms) from now; the 1000 ms tolerance
		// covers the time spent between the click and the read.
		assertEquals(now() + 30 * 60000L, ApplicationPreferences.getLong("silent-all-alerts-until", 0L), 1000L);
		// A second silence while one is running ends it and removes the key, rather than extending
		// it.
		click(activity, R.id.silent_all_alerts);
		accept();
		assertFalse(ApplicationPreferences.hasKey("silent-all-alerts-until"));
	}

	@Test
	public void completedEventsAreHiddenAndShownOnlyWhenPaid() throws Exception {
		// Paying first is what makes the hidden-events control visible; unpaid, it is GONE, as the
		// buy test checks.
		buyPro();
		MainActivity activity = start(CALENDARS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.show_hidden_events).getVisibility());
		row(activity, R.id.events_list, "Dentist").findViewById(R.id.event_completion_status).performClick();
		assertEquals(activity.getString(R.string.complete_alert), shadowOf((android.app.AlertDialog) dialog()).getTitle().toString());
		// "Don't show again" on the complete dialog leaves the uncomplete one in place.
		((android.widget.CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
		accept();
		assertEquals("the completed event and its day are gone", 2, rows(activity, R.id.events_list).size());
		// Showing hidden events brings back all four rows. Tapping the same status again must then
		// offer uncompleting, so the checkbox only suppressed the complete dialog.
		click(activity, R.id.show_hidden_events);
		accept();
		assertEquals(4, rows(activity, R.id.events_list).size());
		row(activity, R.id.events_list, "Dentist").findViewById(R.id.event_completion_status).performClick();
		assertEquals(activity.getString(R.string.uncomplete_alert), shadowOf((android.app.AlertDialog) dialog()).getTitle().toString());
	}

	@Test
	public void aReminderIsAddedEditedAndDeleted() throws Exception {
		MainActivity activity = start(CALENDARS);
		// The add-reminder entry only exists inside the actions area, and the click goes to its
		// inner text view.
		click(activity, R.id.show_actions);
		activity.findViewById(R.id.add_reminder_event).findViewById(R.id.text).performClick();
		// Lets the started editor activity be created before opened looks it up.
		device.settle();
		EditApplicationEventActivity editor = opened(EditApplicationEventActivity.class);
		((EditText) editor.findViewById(R.id.event_title)).setText("Call the bank");
		// The start date picker is accepted with the date it offers.
		click(editor, R.id.event_first_instance_start_date);
		accept();
		click(editor, R.id.accept);
		ApplicationCalendarDriver driver = new ApplicationCalendarDriver(device.application);
		assertEquals("Call the bank", driver.getEvents().get(0).title);
		long id = driver.getEvents().get(0).id;

		// The editor is rebuilt directly with the event-id extra to open the saved event for
		// editing, without going through the main screen.
		editor = org.robolectric.Robolectric.buildActivity(EditApplicationEventActivity.class, new Intent(device.application, EditApplicationEventActivity.class).putExtra("event-id", id)).setup().get();
		((EditText) editor.findViewById(R.id.event_title)).setText("Call the bank again");
		click(editor, R.id.accept);
		assertEquals("Call the bank again", new ApplicationCalendarDriver(device.application).getEvent(id).title);

		editor = org.robolectric.Robolectric.buildActivity(EditApplicationEventActivity.class, new Intent(device.application, EditApplicationEventActivity.class).putExtra("event-id", id)).setup().get();
		// Deleting asks for confirmation; the event list is empty only after accept.
		click(editor, R.id.delete_event);
		accept();
		assertEquals(0, new ApplicationCalendarDriver(device.application).getEvents().size());
	}

	@Test
	public void changingOnlyTheReminderLeadOfAnEventIsSaved() throws Exception {
		buyPro();
		start(CALENDARS);
		ApplicationCalendarDriver driver = new ApplicationCalendarDriver(device.application);
		long start = now() + 2 * 3600000L;
		// The event starts two hours from now and lasts 3600000 ms (one hour). The 24 * 3600000 ms
		// repeat is what the editor must show as every 1 day, and the repeat ends a week after the
		// start.
		driver.updateRecurrentEvent(-1, "Gym", "", "", start, start + 3600000L, 0, 24 * 3600000L, start + 7 * 24 * 3600000L, -1);
		long id = driver.getEvents().get(0).id;
		EditApplicationEventActivity editor = org.robolectric.Robolectric.buildActivity(EditApplicationEventActivity.class, new Intent(device.application, EditApplicationEventActivity.class).putExtra("event-id", id)).setup().get();
		assertEquals("Repeats every 1 day", ((EditText) editor.findViewById(R.id.event_repeats_interval)).getText().toString());
		click(editor, R.id.reminder_before);
		((android.widget.NumberPicker) dialog().findViewById(R.id.value)).setValue(15);
		accept();
		click(editor, R.id.accept);
		assertEquals(15 * 60000L, new ApplicationCalendarDriver(device.application).getEvent(id).milliseconds);
	}

	@Test
	public void aRowAddsAReminderCompletesAndOpensTheAlertScreen() throws Exception {
		MainActivity activity = start(CALENDARS);
		row(activity, R.id.events_list, "Dentist").findViewById(R.id.add_alert).performClick();
		// Picking the first choice of the add-alert dialog adds exactly one alert to the
		// application calendar.
		pickInDialog(0);
		assertEquals(1, new ApplicationCalendarDriver(device.application).getAlerts().size());
		row(activity, R.id.events_list, "Room 4").findViewById(R.id.map_shortcut).performClick();
		// The map shortcut opens a geo URI built from the event's location, URL-encoded, so the
		// space becomes %20.
		assertEquals("geo:0,0?q=Room%204", shadowOf(device.application).getNextStartedActivity().getData().toString());
		// The added reminder can be dismissed from its row, which then shows no alert time.
		row(activity, R.id.events_list, "Dentist").findViewById(R.id.dismiss).performClick();
		accept();
		assertEquals(0, new ApplicationCalendarDriver(device.application).getAlerts().size());
		// A cleared alert time of zero would print as the epoch year, so no row may contain it
		// once the alert is gone.
		for (String text : rows(activity, R.id.events_list)) assertFalse(text, text.contains("1970"));
		// Tapping the row body opens the alarms screen showing that event.
		row(activity, R.id.events_list, "Team meeting").findViewById(R.id.main_layout).performClick();
		device.settle();
		assertEquals("Team meeting", ((android.widget.TextView) opened(ShowAlarmsActivity.class).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aSnoozeTooEarlyIsAnErrorToast() throws Exception {
		MainActivity activity = start(CALENDARS);
		// -1 is the value the toast settings store for 'none', so the error that follows must
		// produce no toast.
		ApplicationPreferences.putInteger("on-error", -1);
		row(activity, R.id.events_list, "Team meeting").findViewById(R.id.add_alert).performClick();
		// Choice 4 opens the custom interval dialog. Setting one day there asks for an alert too
		// early for an event two hours away, so nothing is added.
		pickInDialog(4);
		SetSnoozeTimeDialogHolder.days((com.briravex.dialogs.SetSnoozeTimeDialog) dialog());
		accept();
		assertEquals("errors are set to show no toast", 0, org.robolectric.shadows.ShadowToast.shownToastCount());
		assertEquals(0, new ApplicationCalendarDriver(device.application).getAlerts().size());
	}

	/** Picks one day in a snooze interval dialog. */
	private static class SetSnoozeTimeDialogHolder {
		/**
		 * Spinner position 2 is taken as days. The looper is idled so the spinner's selection
		 * listener runs before the number is set; run afterwards, it could change the picked
		 * value.
		 */
		static void days(com.briravex.dialogs.SetSnoozeTimeDialog dialog) {
			((android.widget.Spinner) dialog.findViewById(R.id.format)).setSelection(2);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			((android.widget.NumberPicker) dialog.findViewById(R.id.number)).setValue(1);
		}
	}

	@Test
	public void buyingWithTheStandInLeavesTheAppUnpaid() throws Exception {
		MainActivity activity = start(CALENDARS);
		// Unpaid, the buy button shows and the hidden-events control is gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buy).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.show_hidden_events).getVisibility());
		// The purchase flow started here completes nothing: the app stays unpaid and keeps showing
		// ads.
		click(activity, R.id.buy);
		assertFalse(Main.getInstance().hasPayedFor());
		assertTrue(Main.getInstance().isShowingAds());
	}

	@Test
	public void backExitsThroughTheExitScreenWhileAdsShow() throws Exception {
		MainActivity activity = start(CALENDARS);
		// While ads show, back opens ExitActivity instead of closing. Its yes button sets
		// RESULT_OK and finishes it.
		activity.onBackPressed();
		device.settle();
		ExitActivity exit = opened(ExitActivity.class);
		click(exit, R.id.yes_button);
		assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());
		assertTrue(exit.isFinishing());
	}
}
