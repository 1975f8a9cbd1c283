/*
 * Stores and queries this app's own calendar events, the alerts raised for events from any source,
 * and records of event instances marked completed, all in one local SQLite database with three
 * tables. Methods that touch storage open their own handle through the inner EnhancedDatabase
 * subclass, run one or a few queries, and close the handle in a finally block. They log and
 * swallow exceptions, returning an empty list, null or false instead. Rows are read back by fixed
 * column indexes into the inner Alarm, Event and CompletedEvent classes, and Event expands a
 * stored recurrence rule into EventInstance objects on demand. Events read from the database are
 * kept in a per-driver cache keyed by event id, which updates and deletes invalidate, and several
 * writes then purge rows whose relevant time is more than a week old.
 */
package com.briravex.calendareventsnotifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Alarm, Event, EventInstance and CompletedEvent are non-static inner classes, so each holds its
 * driver, and Event uses that link to reach the driver's cache.
 */
public class ApplicationCalendarDriver {
	/**
	 * Table of this app's own events. Alerts whose source is this class's name are purged by event
	 * id when a row here is edited or deleted, so their eventId refers to a row of this table.
	 */
	private static final String APPLICATION_EVENTS_TABLE_NAME = "events";
	
	/**
	 * Alerts table: one row per alert raised or scheduled, for events of this driver or of
	 * DeviceCalendarDriver, told apart by the source column, which holds a class name. Each
	 * *_ORDER constant is the zero-based index of its column in the CREATE TABLE statement and is
	 * used to read cursors by position.
	 */
	private static final String APPLICATION_ALERTS_TABLE_NAME = "alerts";
	private static final String _ID = "_id";
	private static final int _ID_ORDER = 0;
	private static final String EVENT_ID = "eventId";
	private static final int EVENT_ID_ORDER = 1;
	private static final String INSTANCE_ID = "instanceId";
	private static final int INSTANCE_ID_ORDER = 2;
	private static final String EVENT_BEGIN = "begin";
	private static final int EVENT_BEGIN_ORDER = 3;
	private static final String EVENT_END = "end";
	private static final int EVENT_END_ORDER = 4;
	private static final String ALARM_NEXT_REMINDER_TIME = "nextAlarm";
	private static final int ALARM_NEXT_REMINDER_TIME_ORDER = 5;
	private static final String ALARM_ORIGINAL_TIME = "originalAlarm";
	private static final int ALARM_ORIGINAL_TIME_ORDER = 6;
	private static final String ALARM_STATE = "state";
	private static final int ALARM_STATE_ORDER = 7;
	private static final String SOURCE = "source";
	private static final int SOURCE_ORDER = 8;
	private static final String REPEATS = "repeats";
	private static final int REPEATS_ORDER = 9;
	private static final String SILENCED = "silenced";
	private static final int SILENCED_ORDER = 10;
	
	/**
	 * Column indexes for the events table start at 1 because index 0 is the shared _ID column.
	 * Upgraded databases append type and then milliseconds with ALTER TABLE, so they end with the
	 * same column order as a fresh one and these indexes hold for both.
	 */
	private static final String TITLE = "title";
	private static final int TITLE_ORDER = 1;
	private static final String DESCRIPTION = "description";
	private static final int DESCRIPTION_ORDER = 2;
	private static final String LOCATION = "location";
	private static final int LOCATION_ORDER = 3;
	private static final String FIRST_EVENT_INSTANCE_START = "firstInstanceStart";
	private static final int FIRST_EVENT_INSTANCE_START_ORDER = 4;
	private static final String FIRST_EVENT_INSTANCE_END = "firstEventEnd";
	private static final int FIRST_EVENT_INSTANCE_END_ORDER = 5;
	private static final String REPEATS_INTERVAL = "repeatsInterval";
	private static final int REPEATS_INTERVAL_ORDER = 6;
	private static final String LAST_DATE = "lastDate";
	private static final int LAST_DATE_ORDER = 7;
	private static final String CALENDAR_ID = "calendarId";
	private static final int CALENDAR_ID_ORDER = 8;
	private static final String EVENT_TYPE = "type";
	private static final int EVENT_TYPE_ORDER = 9;
	private static final String MILLISECONDS = "milliseconds";
	private static final int MILLISECONDS_ORDER = 10;
	
	/**
	 * Records event instances marked completed, keyed by event id, begin, end and source together,
	 * the same four values that identify the alerts dismissed on completion.
	 */
	private static final String COMPLETED_EVENTS_TABLE_NAME = "completed_events";
	private static final String COMPLETED_EVENT_ID = "eventId";
	private static final int COMPLETED_EVENT_ID_ORDER = 1;
	private static final String COMPLETED_EVENT_BEGIN = "begin";
	private static final int COMPLETED_EVENT_BEGIN_ORDER = 2;
	private static final String COMPLETED_EVENT_END = "end";
	private static final int COMPLETED_EVENT_END_ORDER = 3;
	private static final String COMPLETED_EVENT_SOURCE = "source";
	private static final int COMPLETED_EVENT_SOURCE_ORDER = 4;
	
	private static final String DATABASE_NAME = "application";
	/**
	 * Raising this number runs onUpgradingDatabase with the old number; each step there is guarded
	 * by oldVersion < n, so a database several versions behind receives all missing steps in
	 * order.
	 */
	private static final int DATABASE_VERSION = 7;
	/**
	 * Compared with the result of add to detect a failed insert.
	 */
	public static final int ROWID_ERROR = -1;
	
	// Purge timeout in milliseconds
	private static final long DISMISSED_EVENTS_DELETION_TIMEOUT = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * Table-level wrapper: each method builds a WHERE clause with ? placeholders and passes the
	 * values as string arguments to the inherited add, update, delete, get and exists helpers. The
	 * writable flag goes to EnhancedDatabase; the driver's write methods pass true and its read
	 * methods false.
	 */
	private class ApplicationCalendarDriverDatabase extends EnhancedDatabase {
		ApplicationCalendarDriverDatabase(Context context, boolean writable) {
			super(context, DATABASE_NAME, DATABASE_VERSION, writable);
		}
		
		/**
		 * Creates all three tables directly in their current layout. REPEATS and SILENCED default
		 * to 0, so inserts that omit them get a zero count and an unsilenced alert.
		 */
		@Override protected void onCreatingDatabase(SQLiteDatabase  database) {
			LogUtilities.show(this, "Creating database");
			database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0)", APPLICATION_ALERTS_TABLE_NAME, _ID, EVENT_ID, INSTANCE_ID, EVENT_BEGIN, EVENT_END, ALARM_NEXT_REMINDER_TIME, ALARM_ORIGINAL_TIME, ALARM_STATE, SOURCE, REPEATS, SILENCED));
			database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)", APPLICATION_EVENTS_TABLE_NAME, _ID, TITLE, DESCRIPTION, LOCATION, FIRST_EVENT_INSTANCE_START, FIRST_EVENT_INSTANCE_END, REPEATS_INTERVAL, LAST_DATE, CALENDAR_ID, EVENT_TYPE, MILLISECONDS));
			database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)", COMPLETED_EVENTS_TABLE_NAME, _ID, COMPLETED_EVENT_ID, COMPLETED_EVENT_BEGIN, COMPLETED_EVENT_END, COMPLETED_EVENT_SOURCE));
			LogUtilities.show(this, "Database created");
		}
	
		@Override protected void onUpgradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Version 1 kept alerts in a table named ApplicationEvents. This step copies its seven
			// shared columns into the new alerts table, then tags every copied row with
			// DeviceCalendarDriver's class name as source, and only then drops the old table, so
			// no data is dropped before it is copied; the events table is created last.
			if (oldVersion < 2) {
				LogUtilities.show(this, "Upgrading database to v2");
				String applicationEventsTableName = "ApplicationEvents";
	            database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)", APPLICATION_ALERTS_TABLE_NAME, _ID, EVENT_ID, INSTANCE_ID, EVENT_BEGIN, EVENT_END, ALARM_NEXT_REMINDER_TIME, ALARM_ORIGINAL_TIME, ALARM_STATE, SOURCE));
	            database.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", APPLICATION_ALERTS_TABLE_NAME, StringUtilities.join(
	            		new String[] { EVENT_ID, INSTANCE_ID, EVENT_BEGIN, EVENT_END, ALARM_NEXT_REMINDER_TIME, ALARM_ORIGINAL_TIME, ALARM_STATE }, ","), StringUtilities.join(
	            		new String[] { EVENT_ID, INSTANCE_ID, EVENT_BEGIN, EVENT_END, ALARM_NEXT_REMINDER_TIME, ALARM_ORIGINAL_TIME, ALARM_STATE }, ","), applicationEventsTableName));
	            database.execSQL(String.format("UPDATE %s SET %s = '%s'", APPLICATION_ALERTS_TABLE_NAME, SOURCE, DeviceCalendarDriver.class.getName()));
				database.execSQL(String.format("DROP TABLE %s", applicationEventsTableName));
				database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)", APPLICATION_EVENTS_TABLE_NAME, _ID, TITLE, DESCRIPTION, LOCATION, FIRST_EVENT_INSTANCE_START, FIRST_EVENT_INSTANCE_END, REPEATS_INTERVAL, LAST_DATE, CALENDAR_ID));
	            LogUtilities.show(this, "Database upgraded to v2");
			}
			// Adds the event type: every existing event is first marked recurrent, then those
			// whose start, end and last date are all equal are remarked as reminders, the same
			// shape updateReminder writes (time, time, time).
			if (oldVersion < 3) {
				LogUtilities.show(this, "Upgrading database to v3");
				database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", APPLICATION_EVENTS_TABLE_NAME, EVENT_TYPE));
				database.execSQL(String.format("UPDATE %s SET %s = %d", APPLICATION_EVENTS_TABLE_NAME, EVENT_TYPE, Event.EVENT_TYPE_RECURRENT_EVENT));
				database.execSQL(String.format("UPDATE %s SET %s = %d WHERE %s = %s AND %s = %s", APPLICATION_EVENTS_TABLE_NAME, EVENT_TYPE, Event.EVENT_TYPE_REMINDER_EVENT, FIRST_EVENT_INSTANCE_START, FIRST_EVENT_INSTANCE_END, FIRST_EVENT_INSTANCE_START, LAST_DATE));
	            LogUtilities.show(this, "Database upgraded to v3");
			}
			// Adds the completed-events table with the same layout onCreatingDatabase uses.
			if (oldVersion < 4) {
				LogUtilities.show(this, "Upgrading database to v4");
				database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)", COMPLETED_EVENTS_TABLE_NAME, _ID, COMPLETED_EVENT_ID, COMPLETED_EVENT_BEGIN, COMPLETED_EVENT_END, COMPLETED_EVENT_SOURCE));
	            LogUtilities.show(this, "Database upgraded to v4");
			}
			// Adds the alarm lead time; existing events get 0, so their alarm time equals their
			// begin time.
			if (oldVersion < 5) {
				LogUtilities.show(this, "Upgrading database to v5");
				database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", APPLICATION_EVENTS_TABLE_NAME, MILLISECONDS));
				database.execSQL(String.format("UPDATE %s SET %s = 0", APPLICATION_EVENTS_TABLE_NAME, MILLISECONDS));
	            LogUtilities.show(this, "Database upgraded to v5");
			}
			// Adds the repeat counter for alerts, set to 0 on existing rows.
			if (oldVersion < 6) {
				LogUtilities.show(this, "Upgrading database to v6");
				database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", APPLICATION_ALERTS_TABLE_NAME, REPEATS));
				database.execSQL(String.format("UPDATE %s SET %s = 0", APPLICATION_ALERTS_TABLE_NAME, REPEATS));
	            LogUtilities.show(this, "Database upgraded to v6");
			}
			// Adds the silenced flag for alerts, 0 (not silenced) on existing rows.
			if (oldVersion < 7) {
				LogUtilities.show(this, "Upgrading database to v7");
				database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", APPLICATION_ALERTS_TABLE_NAME, SILENCED));
				database.execSQL(String.format("UPDATE %s SET %s = 0", APPLICATION_ALERTS_TABLE_NAME, SILENCED));
	            LogUtilities.show(this, "Database upgraded to v7");
			}
		}
	
		/**
		 * Leaves the schema untouched when the stored version is above DATABASE_VERSION.
		 */
		@Override protected void onDowngradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Do nothing!
		}
		
		/**
		 * Returns the new row id; fireAlerts and scheduleAlert compare it with ROWID_ERROR.
		 */
		public long addAlert(ContentValues values) throws Exception{
			return add(APPLICATION_ALERTS_TABLE_NAME, values);
		}
		
		/**
		 * True when at least one row changed, so a match on several rows also counts as success.
		 */
		private boolean updateAlerts(String where, String[] whereArgs, ContentValues values) throws Exception {
			return update(APPLICATION_ALERTS_TABLE_NAME, where, whereArgs, values) != 0;
		}
		
		/**
		 * Matches every alert of one event instance from one source, whatever its instance id or
		 * state; completeEvent uses it to dismiss them all.
		 */
		public boolean updateAlerts(long eventId, long begin, long end, String source, ContentValues values) throws Exception {
			return updateAlerts(String.format("%s=? AND %s=? AND %s=? AND %s=?", EVENT_ID, EVENT_BEGIN, EVENT_END, SOURCE), new String[] { Long.toString(eventId), Long.toString(begin), Long.toString(end), source }, values);
		}
		
		public boolean updateAlert(long alertId, ContentValues values) throws Exception {
			return updateAlerts(String.format("%s=?", _ID), new String[] { Long.toString(alertId) }, values);
		}
		
		/**
		 * Success only when exactly one row was removed; an unknown id gives false.
		 */
		public boolean deleteAlert(long alertId) throws Exception {
			return delete(APPLICATION_ALERTS_TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(alertId) }) == 1;
		}

		/**
		 * Removes dismissed alerts whose event ended before the cutoff; alerts in other states are
		 * kept regardless of age.
		 */
		public void purgeAlerts(long dismissedBefore) throws Exception {
			delete(APPLICATION_ALERTS_TABLE_NAME, String.format("%s=? AND %s<?", ALARM_STATE, EVENT_END), new String[] { Integer.toString(Alarm.STATE_DISMISSED), Long.toString(dismissedBefore) });
		}
		
		/**
		 * Removes every alert of one event from one source, in any state; called after an event of
		 * this driver is edited or deleted, so alerts built from its previous times are dropped.
		 */
		public void purgeAlerts(long eventId, String source) throws Exception {
			delete(APPLICATION_ALERTS_TABLE_NAME, String.format("%s=? AND %s=?", EVENT_ID, SOURCE), new String[] { Long.toString(eventId), source });
		}
		
		public Cursor getAlerts() throws Exception {
			return get(APPLICATION_ALERTS_TABLE_NAME);
		}

		/**
		 * An alert counts as fired when any row matches all six values, including the original
		 * alarm time; a row for the same instance with a different original time does not match,
		 * whatever its state.
		 */
		public boolean isFired(long eventId, long instanceId, long beginTime, long endTime, long originalAlarmTime, String source) throws Exception {
			return exists(APPLICATION_ALERTS_TABLE_NAME, String.format("%s=? AND %s=? AND %s=? AND %s=? AND %s=? AND %s=?", EVENT_ID, INSTANCE_ID, EVENT_BEGIN, EVENT_END, ALARM_ORIGINAL_TIME, SOURCE), new String[] { Long.toString(eventId), Long.toString(instanceId), Long.toString(beginTime), Long.toString(endTime), Long.toString(originalAlarmTime), source });
		}

		/**
		 * With reducedEvents the upper bound is widened by each row's own milliseconds column, so
		 * an event is returned when its first alarm, not only its start, falls by toDate. Example:
		 * toDate 1000, milliseconds 300, first start 1200 passes because 1200 <= 1300; without
		 * reducedEvents the same row is excluded. Both forms keep only events whose last date is
		 * at or after fromDate.
		 */
		public Cursor getEvents(long fromDate, long toDate, boolean reducedEvents) throws Exception {
			if (reducedEvents) return get(APPLICATION_EVENTS_TABLE_NAME, String.format("%s<=%s+? AND %s>=?", FIRST_EVENT_INSTANCE_START, MILLISECONDS, LAST_DATE), new String[] { Long.toString(toDate), Long.toString(fromDate) });
			else return get(APPLICATION_EVENTS_TABLE_NAME, String.format("%s<=? AND %s>=?", FIRST_EVENT_INSTANCE_START, LAST_DATE), new String[] { Long.toString(toDate), Long.toString(fromDate) });
		}

		/**
		 * Same window as the overload above, limited to one calendar id.
		 */
		public Cursor getEvents(long calendarId, long fromDate, long toDate, boolean reducedEvents) throws Exception {
			if (reducedEvents) return get(APPLICATION_EVENTS_TABLE_NAME, String.format("%s=? AND %s<=%s+? AND %s>=?", CALENDAR_ID, FIRST_EVENT_INSTANCE_START, MILLISECONDS, LAST_DATE), new String[] { Long.toString(calendarId), Long.toString(toDate), Long.toString(fromDate) });
			else return get(APPLICATION_EVENTS_TABLE_NAME, String.format("%s=? AND %s<=? AND %s>=?", CALENDAR_ID, FIRST_EVENT_INSTANCE_START, LAST_DATE), new String[] { Long.toString(calendarId), Long.toString(toDate), Long.toString(fromDate) });
		}

		public Cursor getEvent(long eventId) throws Exception {
			return get(APPLICATION_EVENTS_TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(eventId) });
		}

		/**
		 * Drops events whose last instance date is before the cutoff; a reminder stores its time
		 * as last date, so it goes once that time is over a week old.
		 */
		public void purgeEvents(long lastDate) throws Exception {
			delete(APPLICATION_EVENTS_TABLE_NAME, String.format("%s<?", LAST_DATE), new String[] { Long.toString(lastDate) });
		}
		
		/**
		 * True unless add returned ROWID_ERROR.
		 */
		public boolean addEvent(ContentValues values) throws Exception {
			return add(APPLICATION_EVENTS_TABLE_NAME, values) != ROWID_ERROR;
		}

		public boolean updateEvent(long eventId, ContentValues values) throws Exception {
			return update(APPLICATION_EVENTS_TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(eventId) }, values) != 0;
		}
		
		public boolean deleteEvent(long eventId) throws Exception {
			return delete(APPLICATION_EVENTS_TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(eventId) }) == 1;
		}	
		
		public boolean addCompletedEvent(ContentValues values) throws Exception {
			return add(COMPLETED_EVENTS_TABLE_NAME, values) != ROWID_ERROR;
		}

		/**
		 * True when at least one matching record was removed.
		 */
		public boolean deleteCompletedEvent(long eventId, long begin, long end, String source) throws Exception {
			return delete(COMPLETED_EVENTS_TABLE_NAME, String.format("%s=? AND %s=? AND %s=? AND %s=?", COMPLETED_EVENT_ID, COMPLETED_EVENT_BEGIN, COMPLETED_EVENT_END, COMPLETED_EVENT_SOURCE), new String[] { Long.toString(eventId), Long.toString(begin), Long.toString(end), source }) != 0;
		}

		public Cursor getCompletedEvent(long eventId, long begin, long end, String source) throws Exception {
			return get(COMPLETED_EVENTS_TABLE_NAME, String.format("%s=? AND %s=? AND %s=? AND %s=?", COMPLETED_EVENT_ID, COMPLETED_EVENT_BEGIN, COMPLETED_EVENT_END, COMPLETED_EVENT_SOURCE), new String[] { Long.toString(eventId), Long.toString(begin), Long.toString(end), source });
		}

		/**
		 * Removes completion records whose instance ended before the cutoff.
		 */
		public void purgeCompletedEvents(long endTime) throws Exception {
			delete(COMPLETED_EVENTS_TABLE_NAME, String.format("%s<?", COMPLETED_EVENT_END), new String[] { Long.toString(endTime) });
		}
		
		public Cursor getCompletedEvents() throws Exception {
			// Null selection and arguments return every row.
			return get(COMPLETED_EVENTS_TABLE_NAME, null, null);
		}
	}
	
	/**
	 * One row of the alerts table. State is NORMAL as written by scheduleAlert and snoozeAlert,
	 * FIRED after fireAlerts, and DISMISSED after dismissAlert or completeEvent; dismissed rows
	 * are hidden by the filtered queries and are the only ones purge removes.
	 */
	public class Alarm {
		public static final int STATE_NORMAL = 0;
		public static final int STATE_FIRED = 1;
		public static final int STATE_DISMISSED = 2;
		
		public final long id, eventId, instanceId, begin, end, nextAlarm, originalAlarm;
		public final int state, repeats;
		public final String source;
		public final boolean silenced;
		
		/**
		 * Reads the current cursor row by column index, so the cursor must hold the alerts columns
		 * in table order and already be positioned on a row. A nonzero silenced value reads as
		 * true.
		 */
		Alarm(Cursor cursor) {
			id = cursor.getLong(_ID_ORDER);
			eventId = cursor.getLong(EVENT_ID_ORDER);
			instanceId = cursor.getLong(INSTANCE_ID_ORDER);
			begin = cursor.getLong(EVENT_BEGIN_ORDER);
			end = cursor.getLong(EVENT_END_ORDER);
			nextAlarm = cursor.getLong(ALARM_NEXT_REMINDER_TIME_ORDER);
			originalAlarm = cursor.getLong(ALARM_ORIGINAL_TIME_ORDER);
			state = cursor.getInt(ALARM_STATE_ORDER);
			source = cursor.getString(SOURCE_ORDER);
			repeats = cursor.getInt(REPEATS_ORDER);
			silenced = (cursor.getInt(SILENCED_ORDER) != 0);
		}
	}

	/**
	 * One row of the events table plus its recurrence arithmetic. Instances begin at
	 * firstInstanceStart + k × repeatsInterval for k = 0, 1, ... while not past lastDate, each
	 * lasting firstInstanceEnd − firstInstanceStart; an interval of 0 means a single instance.
	 * milliseconds is how long before each begin its alarm falls.
	 */
	public class Event {
		public final long id, firstInstanceStart, firstInstanceEnd, repeatsInterval, lastDate, calendarId, milliseconds;
		public final String title, description, location;
		public final boolean allDay;
		public final int type;
		public static final int EVENT_TYPE_RECURRENT_EVENT = 1;
		public static final int EVENT_TYPE_REMINDER_EVENT = 2;	
		
		/**
		 * Besides reading the row, registers itself in the driver's cache under its id, replacing
		 * any earlier entry, so every query that builds Event objects also refreshes the cache.
		 * allDay is always false here.
		 */
		Event(Cursor cursor) {
			allDay = false;
			id = cursor.getLong(_ID_ORDER);
			title = cursor.getString(TITLE_ORDER);
			description = cursor.getString(DESCRIPTION_ORDER);
			location = cursor.getString(LOCATION_ORDER);
			type = cursor.getInt(EVENT_TYPE_ORDER);
			firstInstanceStart = cursor.getLong(FIRST_EVENT_INSTANCE_START_ORDER);
			firstInstanceEnd = cursor.getLong(FIRST_EVENT_INSTANCE_END_ORDER);
			milliseconds = cursor.getLong(MILLISECONDS_ORDER);
			repeatsInterval = cursor.getLong(REPEATS_INTERVAL_ORDER);
			lastDate = cursor.getLong(LAST_DATE_ORDER);
			calendarId = cursor.getLong(CALENDAR_ID_ORDER);
			iEventsCache.put(id, this);
		}
		
		/**
		 * Returns the instance beginning exactly at time, or null. For a recurrent event with time
		 * after the first start and not past lastDate, time must be a whole number of intervals
		 * after the first start; otherwise only the first start matches. Example: start 1000,
		 * interval 100, lastDate 1500: 1300 gives an instance at 1300, 1350 gives null, and 1600
		 * falls to the second branch and gives null.
		 */
		public EventInstance getInstanceAtTime(long time) {
			if ((repeatsInterval != 0) && (time > firstInstanceStart) && (time <= lastDate)) {
				if (((time - firstInstanceStart) % repeatsInterval) != 0) return null;
				else return new EventInstance(this, firstInstanceStart + (time - firstInstanceStart));
			} else {
				if (time == firstInstanceStart) return new EventInstance(this, firstInstanceStart);
				else return null;
			}
		}
		
		public EventInstance getFirstInstance() {
			return new EventInstance(this, firstInstanceStart);
		}
		
		/**
		 * Returns the instance whose span [begin, end] contains time, or null. For a recurrent
		 * event it floors (time − start) / interval to pick the latest instance begun at or before
		 * time, rejects it if it begins after lastDate, then checks that time is within its
		 * duration; earlier instances are not examined. Example: start 1000, end 1050, interval
		 * 100: time 1230 gives n = 2 and instance 1200–1250; time 1270 gives null.
		 */
		private EventInstance getRunningInstance(long time) {
			if (time < firstInstanceStart) return null;
			if (repeatsInterval == 0) {
				if ((time >= firstInstanceStart) && (time <= firstInstanceEnd)) return new EventInstance(this, firstInstanceStart);
				else return null;
			} else {
				long instanceNumber = (time - firstInstanceStart) / repeatsInterval;
				if (((instanceNumber * repeatsInterval) + firstInstanceStart) > lastDate) return null;
				if ((time >= (firstInstanceStart + (instanceNumber * repeatsInterval))) && (time <= (firstInstanceEnd + (instanceNumber * repeatsInterval)))) return new EventInstance(this, firstInstanceStart + (instanceNumber * repeatsInterval));
				else return null;
			}
		}
		
		/**
		 * A reference at or before the first start always yields the first instance. With
		 * showRunningInstancesIfAny, an instance whose span contains referenceTime comes next;
		 * otherwise the first instance starting at or after it is returned. The interval count is
		 * rounded up: start 1000, interval 100, reference 1230 gives 230 / 100 = 2 plus 1 for the
		 * remainder, so begin 1300, returned only if 1300 <= lastDate.
		 */
		private EventInstance getFirstInstance(long referenceTime, boolean showRunningInstancesIfAny) {
			if (referenceTime <= firstInstanceStart) return new EventInstance(this, firstInstanceStart);
			if (showRunningInstancesIfAny) {
				EventInstance instance = getRunningInstance(referenceTime);
				if (instance != null) return instance;
			}
			if (repeatsInterval == 0) return null;
			else if (referenceTime > lastDate) return null;
			else {
				long countToAdd = (((referenceTime - firstInstanceStart) / repeatsInterval) + (((referenceTime - firstInstanceStart) % repeatsInterval) != 0 ? 1 : 0));
				long timeToAdd = repeatsInterval * countToAdd;
				if ((firstInstanceStart + timeToAdd) <= lastDate) return new EventInstance(this, firstInstanceStart + timeToAdd);
				else return null;
			}
		}
		
		/**
		 * Prefers an instance still running at time.
		 */
		public EventInstance getFirstInstance(long time) {
			return getFirstInstance(time, true);
		}
		
		/**
		 * Finds the first instance whose alarm (begin − milliseconds) is at or after time by
		 * shifting the reference forward by the lead time, without the running-instance check.
		 * Example: start 1000, interval 100, milliseconds 300, time 950: reference 1250 gives the
		 * instance at 1300, whose alarm is 1000.
		 */
		public EventInstance getFirstInstanceByAlarm(long time) {
			return getFirstInstance(time + milliseconds, false);
		}
	}

	/**
	 * One occurrence of an Event; id equals begin, so within its event an instance is identified
	 * by its start time alone.
	 */
	public class EventInstance {
		public final long id, begin, end, alarm;
		public final Event event;
		
		/**
		 * Derives end and alarm from the event: with first instance 1000–1050 and milliseconds
		 * 300, an instance at 1200 gets end 1250 and alarm 900. time is not checked against the
		 * recurrence.
		 */
		EventInstance(Event event, long time) {
			id = begin = time;
			end = begin + (event.firstInstanceEnd - event.firstInstanceStart);
			alarm = begin - event.milliseconds;
			this.event = event;
		}
		
		/**
		 * Steps one interval back, stopping at the first instance; a non-recurrent event has no
		 * previous instance.
		 */
		public EventInstance getPrevious() {
			if (event.repeatsInterval != 0) {
				long previousInstance = begin - event.repeatsInterval;
				if (previousInstance >= event.firstInstanceStart) return new EventInstance(event, previousInstance); 
			}
			return null;
		}
		
		/**
		 * Steps one interval forward while the new begin stays at or before lastDate.
		 */
		public EventInstance getNext() {
			if (event.repeatsInterval != 0) {
				long nextInstance = begin + event.repeatsInterval;
				if (nextInstance <= event.lastDate) return new EventInstance(event, nextInstance); 
			}
			return null;
		}
	}
	
	/**
	 * One row of completed_events, read by column index like Alarm.
	 */
	public class CompletedEvent {
		public final long id, eventId, begin, end;
		public final String source;
		
		CompletedEvent(Cursor cursor) {
			id = cursor.getLong(_ID_ORDER);
			eventId = cursor.getLong(COMPLETED_EVENT_ID_ORDER);
			begin = cursor.getLong(COMPLETED_EVENT_BEGIN_ORDER);
			end = cursor.getLong(COMPLETED_EVENT_END_ORDER);
			source = cursor.getString(COMPLETED_EVENT_SOURCE_ORDER);
		}
		
		/**
		 * Matches an alarm by the four values a completion record is keyed on; instance id, state
		 * and alarm times are ignored.
		 */
		public boolean refersTo(AbstractAlarm alarm) {
			if (eventId != alarm.eventId) return false;
			if (begin != alarm.begin) return false;
			if (end != alarm.end) return false;
			if (! source.equals(alarm.source)) return false;
			return true;
		}
	}
	
	/**
	 * Events by id, filled by the Event constructor, emptied by cacheEvents and pruned when an
	 * event is updated or deleted.
	 */
	private final LongSparseArray<Event> iEventsCache = new LongSparseArray<Event>();
	private final Context iContext;
	
	/**
	 * With cacheData, loads every event whose last date is at or after 0 into the cache up front,
	 * so later getEvent calls for those ids need no query.
	 */
	ApplicationCalendarDriver(Context context, boolean cacheData) {
		iContext = context;
		if (cacheData) cacheAll();
	}
	
	ApplicationCalendarDriver(Context context) {
		this(context, false);
	}
	
	/**
	 * Clearing first removes events that no longer exist; the getEvents result is discarded
	 * because the Event constructors fill the cache themselves.
	 */
	private void cacheEvents() {
		iEventsCache.clear();
		getEvents();
	}
	
	public void cacheAll() {
		cacheEvents();
	}
	
	/**
	 * Closed-interval overlap: [eventFrom, eventTo] meets [from, to] when each starts no later
	 * than the other ends; touching endpoints count.
	 */
	private boolean intersects(long from, long to, long eventFrom, long eventTo) {
		return ((eventTo >= from) && (eventFrom <= to));
	}
	
	/**
	 * Point form: true when from <= date <= to.
	 */
	private boolean intersects(long from, long to, long date) {
		return intersects(from, to, date, date);
	}
	
	/**
	 * Deletes events, dismissed alerts and completion records whose time lies more than a week
	 * before now, using one timestamp for all three. Failures are only logged, so a caller's
	 * result never depends on purging.
	 */
	private void purge(ApplicationCalendarDriverDatabase database) {
		try {
			long date = System.currentTimeMillis();
			database.purgeEvents(date - DISMISSED_EVENTS_DELETION_TIMEOUT);
			database.purgeAlerts(date - DISMISSED_EVENTS_DELETION_TIMEOUT);
			database.purgeCompletedEvents(date - DISMISSED_EVENTS_DELETION_TIMEOUT);
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
	}
	
	/**
	 * Returns those device alarms that already have an alerts row with the same event, instance,
	 * begin, end, original alarm time and DeviceCalendarDriver source, in input order. One
	 * read-only handle serves all lookups; after an exception the alarms found so far are still
	 * returned.
	 */
	public List<DeviceCalendarDriver.Alarm> search(List<? extends DeviceCalendarDriver.Alarm> alerts) {
		List<DeviceCalendarDriver.Alarm> result = new ArrayList<DeviceCalendarDriver.Alarm>();
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
			if (database.open()) {
				try {
					for (DeviceCalendarDriver.Alarm alert : alerts) {
						if (database.isFired(alert.event.id, alert.instance.id, alert.begin, alert.end, alert.alarm, DeviceCalendarDriver.class.getName())) result.add(alert);
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}
	
	/**
	 * Loads every alert row and filters in memory, so the cost grows with the whole table, not the
	 * window.
	 */
	public List<Alarm> getAlerts(long fromDate, long toDate, boolean showDismissed) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
			if (database.open()) {
				try {
					Cursor cursor = database.getAlerts();
					if (cursor != null) {
						try {
							if(cursor.getCount() > 0) {
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									// Kept when not dismissed (unless showDismissed) and either
									// the next reminder is at or before toDate, with only 0 as
									// lower bound, or begin or end lies in [fromDate, toDate].
									// Example: window 100–200, reminder 50, begin 300, end 400 is
									// kept through the reminder. Begin and end are tested as
									// points, so an alert spanning the whole window matches only
									// through its reminder time.
									boolean result = (showDismissed || (cursor.getInt(ALARM_STATE_ORDER) != Alarm.STATE_DISMISSED)) && (
											intersects(0L, toDate, cursor.getLong(ALARM_NEXT_REMINDER_TIME_ORDER)) ||
											intersects(fromDate, toDate, cursor.getLong(EVENT_BEGIN_ORDER)) ||	
											intersects(fromDate, toDate, cursor.getLong(EVENT_END_ORDER)));
									if (result) alarms.add(new Alarm(cursor));
									cursor.moveToNext();
								}
							}
						} finally {
							cursor.close();
						}
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return alarms;
	}

	/**
	 * Every alert that is not dismissed, with no time filter.
	 */
	public List<Alarm> getAlerts() {
		List<Alarm> alarms = new ArrayList<Alarm>();
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
			if (database.open()) {
				try {
					Cursor cursor = database.getAlerts();
					if (cursor != null) {
						try {
							if(cursor.getCount() > 0) {
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									boolean result = (cursor.getInt(ALARM_STATE_ORDER) != Alarm.STATE_DISMISSED);
									if (result) alarms.add(new Alarm(cursor));
									cursor.moveToNext();
								}
							}
						} finally {
							cursor.close();
						}
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return alarms;
	}
	
	/**
	 * Marks each alarm in the map as fired with the mapped time as next reminder, inside one
	 * transaction. Alarms whose className is this driver's Alarm are existing rows: repeats grows
	 * by one and the row is updated by id. Any other alarm gets a new row with repeats 1, turning
	 * it into an application alert. Returns the alarms as stored, or null when a write fails, the
	 * database can't be opened or an exception occurs; a failing write returns before
	 * commitTransaction.
	 */
	public ArrayList<AbstractAlarm> fireAlerts(Map<AbstractAlarm, Long> times) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					ArrayList<AbstractAlarm> firedAlarms = new ArrayList<AbstractAlarm>();
					ContentValues values = new ContentValues();
					database.beginTransaction();
					for(AbstractAlarm alarm : times.keySet()) {
						// values is reused for every alarm, so clearing it keeps one alarm's
						// fields out of the next row.
						values.clear();
						values.put(ALARM_NEXT_REMINDER_TIME, times.get(alarm));
						values.put(ALARM_STATE, Alarm.STATE_FIRED);
						if (Alarm.class.getName().equals(alarm.className)) {
							values.put(REPEATS, alarm.repeats + 1);
							LogUtilities.show(this, String.format("Firing application alert identified by %d", alarm.id));
							if (database.updateAlert(alarm.id, values)) {
								LogUtilities.show(this, String.format("Application alert identified by %d has been fired", alarm.id));
								// Time and state are read back from values so the returned alarm
								// carries exactly what was written.
								firedAlarms.add(new AbstractAlarm(alarm.id, alarm, (Long) values.get(ALARM_NEXT_REMINDER_TIME), (Integer) values.get(ALARM_STATE)));
							} else {
								LogUtilities.show(this, String.format("Can't fire application alert identified by %d", alarm.id));
								return null;
							}
						} else {
							values.put(EVENT_ID, alarm.eventId);
				    		// Instance id is written only for alarms from other sources; for this
				    		// driver's own events the column is left unset.
				    		if (! ApplicationCalendarDriver.class.getName().equals(alarm.source)) values.put(INSTANCE_ID, alarm.instanceId);
				    		values.put(EVENT_BEGIN, alarm.begin);
				    		values.put(EVENT_END, alarm.end);
				    		values.put(ALARM_ORIGINAL_TIME, alarm.originalAlarm);
				    		values.put(SOURCE, alarm.source);
				    		values.put(REPEATS, 1);
				    		LogUtilities.show(this, String.format("Trying to fire device alert identified by %d", alarm.instanceId));
				        	long id = database.addAlert(values);
				        	if (id != ROWID_ERROR) {
				        		LogUtilities.show(this, String.format("Device alert identified by %d has been fired (new application alert is identified by %d)", alarm.instanceId, id));
				        		// The returned alarm carries the new row id and this driver's
				        		// Alarm class name, so a later fireAlerts call on it takes the
				        		// update branch.
				        		firedAlarms.add(new AbstractAlarm(id, Alarm.class.getName(), alarm, (Long) values.get(ALARM_NEXT_REMINDER_TIME), (Integer) values.get(ALARM_STATE)));
				        	} else {
				        		LogUtilities.show(this, String.format("Can't fire device alert identified by %d", alarm.instanceId));
				        		return null;
				        	}
						}
					}
					// Reached only after every alarm was written.
					database.commitTransaction();
					return firedAlarms;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return null;
	}
	
	/**
	 * Inserts a new NORMAL alert row due at the given time, with original alarm time 0 and repeats
	 * 0. Each call inserts a row; nothing looks for an existing row of the same instance.
	 */
	public boolean scheduleAlert(AbstractAlarm alarm, long at) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					ContentValues values = new ContentValues();
					values.put(EVENT_ID, alarm.eventId);
		    		if (! ApplicationCalendarDriver.class.getName().equals(alarm.source)) values.put(INSTANCE_ID, alarm.instanceId);
		    		values.put(EVENT_BEGIN, alarm.begin);
		    		values.put(EVENT_END, alarm.end);
		    		values.put(ALARM_NEXT_REMINDER_TIME, at);
		    		values.put(ALARM_ORIGINAL_TIME, 0);
		    		values.put(ALARM_STATE, Alarm.STATE_NORMAL);
		    		values.put(SOURCE, alarm.source);
		    		values.put(REPEATS, 0);
		    		LogUtilities.show(this, String.format("Trying to schedule device alert identified by %d", alarm.instanceId));
		        	long id = database.addAlert(values);
		        	if (id != ROWID_ERROR) {
		        		LogUtilities.show(this, String.format("Device alert identified by %d has been scheduled to %s (new application alert is identified by %d)", alarm.instanceId, DateTimeUtilities.getStringDateTime(iContext, 0, at, true, 0), id));
		        		return true;
		        	} else {
		        		LogUtilities.show(this, String.format("Can't schedule device alert identified by %d", alarm.instanceId));
		        		return false;
		        	}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * Reschedules an existing alert: new next reminder time, back to NORMAL and repeats reset to
	 * 0. Purging runs only when no row was updated.
	 */
	public boolean snoozeAlert(long alarmId, long to) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					ContentValues values = new ContentValues();
					values.put(ALARM_NEXT_REMINDER_TIME, to);
					values.put(ALARM_STATE, Alarm.STATE_NORMAL);
					values.put(REPEATS, 0);
					if (database.updateAlert(alarmId, values)) {
						LogUtilities.show(this, String.format("Alert identified by %d has been snoozed until %s", alarmId, DateTimeUtilities.getStringDateTime(iContext, 0, to, true, 0)));
						return true;
					} else {
						LogUtilities.show(this, String.format("Alert identified by %d can't be snoozed", alarmId));
						purge(database);
						return false;
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * Sets or clears the silenced flag without touching state or times; purging runs only when no
	 * row matched.
	 */
	public boolean silenceAlert(long alarmId, boolean silenced) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					ContentValues values = new ContentValues();
					values.put(SILENCED, silenced ? 1 : 0);
					if (database.updateAlert(alarmId, values)) {
						LogUtilities.show(this, String.format("Alert identified by %d has been %s", alarmId, silenced ? "silenced" : "unsilenced"));
						return true;
					} else {
						LogUtilities.show(this, String.format("Alert identified by %d can't be %s", alarmId, silenced ? "silenced" : "unsilenced"));
						purge(database);
						return false;
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * Purging runs whatever the delete outcome.
	 */
	public boolean deleteAlert(long alarmId) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					boolean result = database.deleteAlert(alarmId);
					LogUtilities.show(this, String.format("Alert identified by %d %s deleted", alarmId, result ? "has been" : "can't be"));
					purge(database);
					return result;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * Only the state changes; the row stays until purge finds its event ended over a week ago.
	 */
	public boolean dismissAlert(long alarmId) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					ContentValues values = new ContentValues();
					values.put(ALARM_STATE, Alarm.STATE_DISMISSED);
					boolean result = database.updateAlert(alarmId, values);
					LogUtilities.show(this, String.format("Alert identified by %d %s dismissed", alarmId, result ? "has been" : "can't be"));
					purge(database);
					return result;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * A negative calendarId selects events from every calendar. Each Event built here also enters
	 * the cache, so the query refreshes cached entries for the rows it returns.
	 */
	public List<Event> getEvents(long calendarId, long fromDate, long toDate, boolean reducedEvents) {
		List<Event> alarms = new ArrayList<Event>();
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
			if (database.open()) {
				try {
					Cursor cursor;
					if (calendarId < 0) cursor = database.getEvents(fromDate, toDate, reducedEvents);
					else cursor = database.getEvents(calendarId, fromDate, toDate, reducedEvents);
					if (cursor != null) {
						try {
							if(cursor.getCount() > 0) {
								cursor.moveToFirst();
								while (! cursor.isAfterLast()) {
									alarms.add(new Event(cursor));
									cursor.moveToNext();
								}
							}
						} finally {
							cursor.close();
						}
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return alarms;
	}
	
	public List<Event> getEvents(long fromDate, long toDate, boolean reducedEvents) {
		return getEvents(-1, fromDate, toDate, reducedEvents);
	}

	/**
	 * Long.MAX_VALUE as upper bound lets every start pass, leaving only lastDate >= fromDate as
	 * filter.
	 */
	public List<Event> getEvents(long fromDate) {
		return getEvents(fromDate, Long.MAX_VALUE, false);
	}
	
	/**
	 * Every event whose last date is at or after 0.
	 */
	public List<Event> getEvents() {
		return getEvents(0);
	}
	
	/**
	 * Cache first; on a miss, queries by id and returns a new Event only when exactly one row
	 * matches, which also caches it. In every other case, including a failed open or an exception,
	 * falls back to the cache, which still lacks the id and so yields null.
	 */
	public Event getEvent(long eventId) {
		if (iEventsCache.indexOfKey(eventId) < 0) {
			try {
				ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
				if (!database.open()) return iEventsCache.get(eventId);
				try {
					Cursor cursor = database.getEvent(eventId);
					if (cursor != null) {
						try {
							if (cursor.getCount() == 1) {
								cursor.moveToFirst();
								return new Event(cursor);
							}
						} finally {
							cursor.close();
						}
					}
				} finally {
					database.close();
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		}
		return iEventsCache.get(eventId);
	}
	
	/**
	 * Returns the event only while the alert's begin still matches one of its instances, so an
	 * alert left from an earlier schedule of an edited event yields null.
	 */
	public Event getEvent(Alarm alarm) {
		Event event = getEvent(alarm.eventId);
		return ((event != null) && (event.getInstanceAtTime(alarm.begin) != null)) ? event : null;
	}
	
	/**
	 * A non-negative eventId updates that row; a negative one inserts a new event with a generated
	 * id. On update the cached copy is dropped whatever the result, and after a successful update
	 * every alert this driver made for the event is deleted, since their times came from the old
	 * values. Old rows are purged in both cases.
	 */
	public boolean updateEvent(long eventId, int type, String title, String description, String location, long firstInstanceStart, long firstInstanceEnd, long milliseconds, long repeatsInterval, long lastDate, long calendarId) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					ContentValues values = new ContentValues();
					values.put(TITLE, title);
					values.put(DESCRIPTION, description);
					values.put(LOCATION, location);
					values.put(FIRST_EVENT_INSTANCE_START, firstInstanceStart);
					values.put(FIRST_EVENT_INSTANCE_END, firstInstanceEnd);
					values.put(MILLISECONDS, milliseconds);
					values.put(REPEATS_INTERVAL, repeatsInterval);
					values.put(LAST_DATE, lastDate);
					values.put(CALENDAR_ID, calendarId);
					values.put(EVENT_TYPE, type);
					boolean result;
					if (eventId >= 0) {
						result = database.updateEvent(eventId, values);
						iEventsCache.delete(eventId);
						LogUtilities.show(this, String.format("Event identified by %d %s updated", eventId, result ? "has been" : "can't be"));
						if (result) database.purgeAlerts(eventId, ApplicationCalendarDriver.class.getName());
					} else {
						result = database.addEvent(values);
						LogUtilities.show(this, String.format("Event %s added", result ? "has been" : "can't be"));
					}
					purge(database);
					return result;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * Stores the event with the recurrent type; isEventRecurrent still decides by interval and
	 * last date.
	 */
	public boolean updateRecurrentEvent(long id, String title, String description, String location, long firstInstanceStart, long firstInstanceEnd, long milliseconds, long repeatsInterval, long lastDate, long calendarId) {
		return updateEvent(id, Event.EVENT_TYPE_RECURRENT_EVENT, title, description, location, firstInstanceStart, firstInstanceEnd, milliseconds, repeatsInterval, lastDate, calendarId);
	}
	
	public boolean updateReminder(long id, String title, String description, String location, long time, long calendarId) {
		// A reminder has one instance at time: start, end and last date all equal time, with no
		// lead time and no interval; the v3 upgrade relies on this shape to tell reminders apart.
		return updateEvent(id, Event.EVENT_TYPE_REMINDER_EVENT, title, description, location, time, time, 0, 0, time, calendarId);
	}
	
	/**
	 * On success drops the cached copy and every alert this driver holds for the event; purging
	 * runs either way.
	 */
	public boolean deleteEvent(long eventId) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					boolean result = database.deleteEvent(eventId);
					if (result) {
						iEventsCache.delete(eventId);
						database.purgeAlerts(eventId, ApplicationCalendarDriver.class.getName());
					}
					LogUtilities.show(this, String.format("Event identified by %d %s deleted", eventId, result ? "has been" : "can't be"));
					purge(database);
					return result;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * Recurrent only when the interval is positive and a second instance fits by lastDate.
	 * Example: start 1000, interval 100: lastDate 1100 gives true, 1099 gives false. An unknown
	 * event gives false.
	 */
	public boolean isEventRecurrent(long eventId) {
		Event event = getEvent(eventId);
		if (event == null) return false;
		return ((event.repeatsInterval > 0) && ((event.firstInstanceStart + event.repeatsInterval) <= event.lastDate));
	}

	/**
	 * Uses the caller's open handle so completeEvent can check and insert on one handle. Returns
	 * the first matching record, or null when none matches or an exception occurs.
	 */
	private CompletedEvent getCompletedEvent(ApplicationCalendarDriverDatabase database, AbstractAlarm alarm) {
		try {
			Cursor cursor = database.getCompletedEvent(alarm.eventId, alarm.begin, alarm.end, alarm.source);
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
		        		cursor.moveToFirst();
		        		return new CompletedEvent(cursor);
					}
		        } finally {
		        	cursor.close();
		        }
			}
    	} catch (Exception e) {
    		LogUtilities.show(this, e);
    	}
		return null;
	}
	
	/**
	 * Opens a read-only handle for this single lookup.
	 */
	public CompletedEvent getCompletedEvent(AbstractAlarm alarm) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
			if (database.open()) {
				try {
					return getCompletedEvent(database, alarm);
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return null;
	}

	/**
	 * When no record exists, inserts one and then dismisses every alert row with the same event,
	 * begin, end and source; when one exists, returns true without changes. False only when the
	 * insert fails, the database can't be opened or an exception occurs. The result of the dismiss
	 * step does not affect the return value.
	 */
	public boolean completeEvent(AbstractAlarm alarm) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					CompletedEvent completedEvent = getCompletedEvent(database, alarm);
					if (completedEvent == null) {
			        	ContentValues values = new ContentValues();
			    		values.put(COMPLETED_EVENT_ID, alarm.eventId);
			    		values.put(COMPLETED_EVENT_BEGIN, alarm.begin);
			    		values.put(COMPLETED_EVENT_END, alarm.end);
			    		values.put(COMPLETED_EVENT_SOURCE, alarm.source);
			        	if (database.addCompletedEvent(values)) {
			        		values.clear();
							values.put(ALARM_STATE, Alarm.STATE_DISMISSED);
							database.updateAlerts(alarm.eventId, alarm.begin, alarm.end, alarm.source, values);
			        		LogUtilities.show(this, "Event has been completed");
			        		return true;
			        	} else {
			        		LogUtilities.show(this, "Can't complete event");
			        		return false;
			        	}
					} else LogUtilities.show(this, "Event is already completed");
					return true;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * Removes the completion record only; alerts dismissed by completeEvent stay dismissed.
	 */
	public boolean uncompleteEvent(AbstractAlarm alarm) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, true);
			if (database.open()) {
				try {
					boolean result = database.deleteCompletedEvent(alarm.eventId, alarm.begin, alarm.end, alarm.source);
					LogUtilities.show(this, String.format("Event %s uncompleted", result ? "has been" : "can't be"));
					return result;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}
	
	/**
	 * True when a completion record matches the alarm's event, begin, end and source.
	 */
	public boolean isCompletedEvent(AbstractAlarm alarm) {
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
			if (database.open()) {
				try {
					return getCompletedEvent(database, alarm) != null;
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}

	/**
	 * Returns every completion record, with no time filter.
	 */
	public List<CompletedEvent> getCompletedEvents() {
		List<CompletedEvent> alarms = new ArrayList<CompletedEvent>();
		try {
			ApplicationCalendarDriverDatabase database = new ApplicationCalendarDriverDatabase(iContext, false);
			if (database.open()) {
				try {
					Cursor cursor = database.getCompletedEvents();
					if (cursor != null) {
						try {
							// No count check is needed: on an empty cursor isAfterLast is already
							// true, so the loop body never runs.
							cursor.moveToFirst();
							while (! cursor.isAfterLast()) {
								alarms.add(new CompletedEvent(cursor));
								cursor.moveToNext();
							}
						} finally {
							cursor.close();
						}
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return alarms;
	}
}
