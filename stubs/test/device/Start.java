/* The start command (README): the app started as its users do, on this machine's stand-in device. */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Run with: mvn -q test -Dtest=Start -Dcalendar=FILE (stubs/calendar-sample.txt when none is
 * given). Prints the main screen, then lets each reminder due within a day come due, and prints
 * the notifications and the alert screen each time.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final long DAY = 24L * 60L * 60L * 1000L;

	@Test
	public void start() throws Exception {
		Device device = new Device();
		try (FileReader file = new FileReader(System.getProperty("calendar", "stubs/calendar-sample.txt"))) {
			device.load(file);
		}
		long started = ShadowSystem.currentTimeMillis();
		ActivityController<Activity> controller = device.launch();
		System.out.println("=== Main screen");
		print("Calendars", controller.get(), "calendars_list");
		print("Events", controller.get(), "events_list");

		// The reminders are copied and sorted by alarm time because each remind call moves the
		// clock forward for good, so a reminder handled after a later one would already lie in the
		// past and be skipped.
		List<CalendarFile.Reminder> reminders = new ArrayList<>(device.calendar.reminders);
		reminders.sort(Comparator.comparingLong(r -> r.alarmTime));
		for (CalendarFile.Reminder reminder : reminders) {
			Intent shown, screen = null;
			// Skipped are reminders whose time has passed (a "-2h" one, or one overtaken by the
			// clock) and those past a day after start; started at 10:00, a reminder due 10:01 the
			// next day is left out.
			if ((reminder.alarmTime < ShadowSystem.currentTimeMillis()) || (reminder.alarmTime > started + DAY)) continue;
			System.out.printf("=== Reminder of \"%s\" at %tF %<tR%n", reminder.title, reminder.alarmTime);
			// This count marks where this reminder's service starts begin, so the sounds below
			// count only those since the last reminder.
			int starts = device.serviceStarts.size();
			device.remind(reminder);
			Map<String, Integer> sounds = new TreeMap<>();
			// A TreeMap prints each sound once, sorted by text, with how many times it was asked
			// for.
			for (String sound : sounds(device.serviceStarts.subList(starts, device.serviceStarts.size()))) sounds.merge(sound, 1, Integer::sum);
			sounds.forEach((sound, times) -> System.out.printf("%s (%d times since the last reminder)%n", sound, times));
			// The queue of started activities is drained so the next reminder sees only its own;
			// the last ShowAlarmsActivity intent is kept.
			while ((shown = shadowOf(device.application).getNextStartedActivity()) != null) {
				if ((shown.getComponent() != null) && shown.getComponent().getClassName().endsWith("ShowAlarmsActivity")) screen = shown;
			}
			for (Notification notification : device.notifications()) {
				CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE), text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
				// Notifications without actions are not printed.
				if (notification.actions == null) continue;
				StringBuilder actions = new StringBuilder();
				for (Notification.Action action : notification.actions) actions.append(" [").append(action.title).append("]");
				System.out.printf("Notification: %s, %s%s%n", title, text, actions);
			}
			// Robolectric only records started activities, so the alert screen is built here from
			// its intent to read what it shows.
			if (screen != null) {
				@SuppressWarnings("unchecked")
				Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(screen.getComponent().getClassName()), screen).setup().get();
				System.out.printf("Alert screen: %s | %s | %s%n", text(activity, "title"), text(activity, "begin"), text(activity, "original_alarm_text"));
			}
		}
	}

	/** What MediaPlayerService was asked to play. */
	private static List<String> sounds(List<Intent> starts) {
		List<String> result = new ArrayList<>();
		for (Intent start : starts) {
			// String.valueOf turns a null action into "null", so endsWith cannot throw.
			String action = String.valueOf(start.getAction());
			if (action.endsWith("PLAY_MEDIA")) result.add("Sound: " + start.getData());
			else if (action.endsWith("SPEECH_TEXT")) result.add("Speech: " + start.getStringExtra("data"));
		}
		return result;
	}

	private static String text(Activity activity, String id) {
		View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
		// An id that does not name a TextView in the layout gives an empty string.
		return (view instanceof TextView) ? ((TextView) view).getText().toString() : "";
	}

	/** Each row of a list as the user sees it: the texts of its visible views. */
	private static void print(String title, Activity activity, String listId) {
		System.out.println("--- " + title);
		ListView list = activity.findViewById(activity.getResources().getIdentifier(listId, "id", activity.getPackageName()));
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			List<String> texts = new ArrayList<>();
			// A null convertView makes the adapter build a fresh row each time.
			collect(adapter.getView(i, null, list), texts);
			System.out.println("  " + String.join(" | ", texts));
		}
	}

	private static void collect(View view, List<String> texts) {
		// An invisible or gone view hides its whole subtree, so none of its texts are collected.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are dropped, so the " | " separators come only between shown texts.
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
