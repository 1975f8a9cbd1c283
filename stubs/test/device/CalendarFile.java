/* Part of the device stand-in: fills the calendar provider stand-in from a small text file, as the user's accounts would. */
package device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One record a line, fields split by "|"; "#" at the line's start or after white space starts a
 * comment. Times are relative to now ("+30m", "-2h", "+1d2h") or absolute ("2026-12-24 18:00");
 * dates of all-day events are days from today ("+1d") or "2026-12-24".
 *
 *   calendar|NAME|ACCOUNT|COLOUR            a calendar (colour as #RRGGBB)
 *   event|CALENDAR|TITLE|START|END[|DESCRIPTION|LOCATION]
 *   allday|CALENDAR|TITLE|FIRST DAY[|LAST DAY]
 *   reminder|MINUTES                        a reminder of the event above
 *   attendee|NAME|EMAIL                     an attendee of the event above
 */
public class CalendarFile {
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private static final Pattern RELATIVE = Pattern.compile("([+-])((?:\\d+[dhm])+)");
	private static final Pattern PART = Pattern.compile("(\\d+)([dhm])");

	/** A reminder the file gives, with the time it comes due. */
	public static class Reminder {
		public final long eventId, begin, end, alarmTime;
		public final String title;

		Reminder(long eventId, String title, long begin, long end, long alarmTime) {
			this.eventId = eventId; this.title = title; this.begin = begin; this.end = end; this.alarmTime = alarmTime;
		}
	}

	public final List<Reminder> reminders = new ArrayList<>();
	private final Map<String, Long> iCalendars = new HashMap<>();
	private final Set<String> iAccounts = new HashSet<>();
	private final ContentResolver iResolver;
	private final long iNow;
	private long iEventId = -1, iEventBegin, iEventEnd;
	private String iEventTitle;

	public CalendarFile(ContentResolver resolver, long now) {
		iResolver = resolver;
		iNow = now;
	}

	private long insert(String table, ContentValues values) {
		return Long.parseLong(iResolver.insert(Uri.parse("content://com.android.calendar/" + table), values).getLastPathSegment());
	}

	private long time(String text) throws ParseException {
		Matcher matcher = RELATIVE.matcher(text.trim());
		if (matcher.matches()) {
			long delta = 0;
			Matcher part = PART.matcher(matcher.group(2));
			while (part.find()) delta += Long.parseLong(part.group(1)) * ("d".equals(part.group(2)) ? DAY : "h".equals(part.group(2)) ? 3600000L : 60000L);
			return iNow + ("-".equals(matcher.group(1)) ? -delta : delta);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text.trim()).getTime();
	}

	/** An all-day date as the UTC midnight that starts it. */
	private long day(String text) throws ParseException {
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd", Locale.US), utc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = RELATIVE.matcher(text.trim()).matches() ? local.format(time(text)) : text.trim();
		return utc.parse(date).getTime();
	}

	private static String field(String[] fields, int index) {
		return (fields.length > index) ? fields[index].trim() : "";
	}

	public CalendarFile load(Reader source) throws IOException, ParseException {
		BufferedReader reader = new BufferedReader(source);
		for (String line; (line = reader.readLine()) != null; ) {
			line = line.replaceAll("(^|\\s)#.*", "").trim();
			if (line.isEmpty()) continue;
			String[] fields = line.split("\\|");
			ContentValues values = new ContentValues();
			switch (fields[0].trim()) {
				case "calendar":
					values.put("name", field(fields, 1));
					values.put("calendar_displayName", field(fields, 1));
					values.put("account_name", field(fields, 2));
					values.put("account_type", "com.google");
					// An account's first calendar is its main one; the others are owned by a group address.
					values.put("ownerAccount", ! iAccounts.add(field(fields, 2)) ? field(fields, 1).toLowerCase().replace(' ', '.') + "@group.calendar.google.com" : field(fields, 2));
					values.put("calendar_color", field(fields, 3).isEmpty() ? 0 : Color.parseColor(field(fields, 3)));
					iCalendars.put(field(fields, 1), insert("calendars", values));
					break;
				case "event":
				case "allday":
					boolean allDay = "allday".equals(fields[0].trim());
					values.put("calendar_id", iCalendars.get(field(fields, 1)));
					values.put("title", iEventTitle = field(fields, 2));
					values.put("allDay", allDay ? 1 : 0);
					values.put("dtstart", iEventBegin = allDay ? day(field(fields, 3)) : time(field(fields, 3)));
					values.put("dtend", iEventEnd = allDay ? day(field(fields, 4).isEmpty() ? field(fields, 3) : field(fields, 4)) + DAY : time(field(fields, 4)));
					values.put("description", field(fields, 5));
					values.put("eventLocation", field(fields, 6));
					iEventId = insert("events", values);
					break;
				case "reminder":
					values.put("event_id", iEventId);
					values.put("minutes", Long.parseLong(field(fields, 1)));
					values.put("method", 1);
					insert("reminders", values);
					reminders.add(new Reminder(iEventId, iEventTitle, iEventBegin, iEventEnd, iEventBegin - Long.parseLong(field(fields, 1)) * 60000L));
					break;
				case "attendee":
					values.put("event_id", iEventId);
					values.put("attendeeName", field(fields, 1));
					values.put("attendeeEmail", field(fields, 2));
					insert("attendees", values);
					break;
				default:
					throw new ParseException("Unknown record: " + line, 0);
			}
		}
		return this;
	}
}
