/* Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric lacks: calendars, events with one instance each, reminders, attendees and alerts, kept in SQLite. */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private static final long EPOCH_JULIAN_DAY = 2440588L;

	private SQLiteOpenHelper iHelper;

	@Override
	public boolean onCreate() {
		iHelper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT, account_name TEXT, account_type TEXT, ownerAccount TEXT, calendar_color INTEGER DEFAULT 0, calendar_color_index TEXT, visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, eventColor INTEGER DEFAULT 0, eventColor_index TEXT, hasAlarm INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, startDay INTEGER, endDay INTEGER, rrule TEXT, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, calendar_id INTEGER, alarmTime INTEGER, begin INTEGER, end INTEGER, state INTEGER DEFAULT 0, receivedTime INTEGER DEFAULT 0, notifyTime INTEGER DEFAULT 0, selfAttendeeStatus INTEGER DEFAULT 0, minutes INTEGER DEFAULT 0)");
				// The rrule column is stored but never expanded, unlike the platform provider,
				// which makes one instance per occurrence of a recurring event.
				db.execSQL("CREATE VIEW Instances AS SELECT _id, _id AS event_id, calendar_id, dtstart AS begin, dtend AS end, allDay, startDay, endDay, title FROM Events WHERE deleted = 0");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
		return true;
	}

	/** The table that a path names, and for instances the window it gives. */
	private static String getTable(Uri uri) {
		List<String> path = uri.getPathSegments();
		// Only the first path segment picks the table, so a row id such as events/5 is ignored and
		// the selection alone decides the rows, whereas the platform provider also filters on that
		// id.
		switch (path.get(0)) {
			case "calendars": return "Calendars";
			case "events": return "Events";
			case "reminders": return "Reminders";
			case "attendees": return "Attendees";
			case "calendar_alerts": return "CalendarAlerts";
			case "instances": return "Instances";
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static long toJulianDay(long time, TimeZone zone) {
		return Math.floorDiv(time + zone.getOffset(time), DAY) + EPOCH_JULIAN_DAY;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(getTable(uri));
		List<String> path = uri.getPathSegments();
		if ("instances".equals(path.get(0))) {
			// instances/when/<begin>/<end> takes milliseconds, instances/whenbyday/<first>/<last> Julian days.
			String from = path.get(2), to = path.get(3);
			if ("whenbyday".equals(path.get(1))) builder.appendWhere("startDay <= " + Long.parseLong(to) + " AND endDay >= " + Long.parseLong(from));
			else builder.appendWhere("begin < " + Long.parseLong(to) + " AND end > " + Long.parseLong(from));
		}
		Cursor cursor = builder.query(iHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTable(uri);
		SQLiteDatabase db = iHelper.getWritableDatabase();
		values = new ContentValues(values);
		if ("Events".equals(table)) {
			// All-day events run from UTC midnight to UTC midnight; their days are counted in UTC.
			boolean allDay = (values.getAsInteger("allDay") != null) && (values.getAsInteger("allDay") != 0);
			TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
			long begin = values.getAsLong("dtstart"), end = values.getAsLong("dtend");
			values.put("startDay", toJulianDay(begin, zone));
			values.put("endDay", toJulianDay(allDay ? Math.max(begin, end - 1) : end, zone));
		} else if ("CalendarAlerts".equals(table)) {
			try (Cursor event = db.rawQuery("SELECT calendar_id FROM Events WHERE _id = ?", new String[] { values.getAsString("event_id") })) {
				if (event.moveToFirst()) values.put("calendar_id", event.getLong(0));
			}
		}
		long id = db.insert(table, null, values);
		if ("Reminders".equals(table)) db.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id = ?", new Object[] { values.getAsLong("event_id") });
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, Long.toString(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = iHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		if (rows > 0) getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = iHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
		if (rows > 0) getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
