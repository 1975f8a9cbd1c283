/*
 * Reads the Android calendar provider through CalendarContract and turns its rows into inner value
 * objects: calendars, accounts, events, event instances, attendees and the Alarm subclasses Alert,
 * Reminder and NoAlarm. Most queries use fixed projections whose column positions the *_ORDER
 * constants mirror. Calendars and events are memoized per id in two caches that their own
 * constructors fill. Alarm queries select instances or alert rows in a time window, then resolve
 * each to its cached event and calendar, dropping rows that cannot be resolved. Query failures are
 * logged and give empty lists, null or false.
 */
package com.briravex.calendareventsnotifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.util.LongSparseArray;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class DeviceCalendarDriver {
	public static final long ROW_ID_ERROR = -1;

	/**
	 * Column positions within CALENDARS_PROJECTION. Each value must equal the index of its column
	 * in that array, because Calendar and Account read cursors by these positions; reordering the
	 * projection without updating these breaks every calendar read.
	 */
	private static final int CALENDAR_ID_ORDER = 0;
	private static final int CALENDAR_NAME_ORDER = 1;
	private static final int CALENDAR_DISPLAY_NAME_ORDER = 2;
	private static final int CALENDAR_ACCOUNT_NAME_ORDER = 3;
	private static final int CALENDAR_ACCOUNT_TYPE_ORDER = 4;
	private static final int CALENDAR_OWNER_ACCOUNT_ORDER = 5;
	private static final int CALENDAR_COLOR_ORDER = 6;
	private static final int CALENDAR_COLOR_KEY_ORDER = 7;
	private static final int CALENDAR_VISIBLE_ORDER = 8;
	
	/**
	 * Positions within EVENTS_PROJECTION, read by the Event constructor.
	 */
	private static final int EVENT_ID_ORDER = 0;
	private static final int EVENT_CALENDAR_ID_ORDER = 1;
	private static final int EVENT_TITLE_ORDER = 2;
	private static final int EVENT_DESCRIPTION_ORDER = 3;
	private static final int EVENT_LOCATION_ORDER = 4;
	private static final int EVENT_COLOR_ORDER = 5;
	private static final int EVENT_COLOR_KEY_ORDER = 6;
	private static final int EVENT_HAS_ALARM_ORDER = 7;
	private static final int EVENT_ALL_DAY_ORDER = 8;

	/**
	 * Positions within EVENT_INSTANCES_PROJECTION. BEGIN and END hold milliseconds while START_DAY
	 * and END_DAY hold Julian day numbers, and EventInstance chooses between them by ALL_DAY.
	 */
	private static final int EVENT_INSTANCE_ID_ORDER = 0;
	private static final int EVENT_INSTANCE_EVENT_ID_ORDER = 1;
	private static final int EVENT_INSTANCE_BEGIN_ORDER = 2;
	private static final int EVENT_INSTANCE_END_ORDER = 3;
	private static final int EVENT_INSTANCE_ALL_DAY_ORDER = 4;
	private static final int EVENT_INSTANCE_START_DAY_ORDER = 5;
	private static final int EVENT_INSTANCE_END_DAY_ORDER = 6;

	/**
	 * Positions within CALENDAR_EVENT_ATTENDEES_PROJECTION, read by EventAttendee.
	 */
	private static final int CALENDAR_EVENT_ATTENDEE_EVENT_ID_ORDER = 0;
	private static final int CALENDAR_EVENT_ATTENDEE_NAME_ORDER = 1;
	private static final int CALENDAR_EVENT_ATTENDEE_EMAIL_ORDER = 2;
	private static final int CALENDAR_EVENT_ATTENDEE_RELATIONSHIP_ORDER = 3;
	
	/**
	 * Positions within CALENDAR_ALERTS_PROJECTION. _getAlerts appends one more column after these,
	 * so indices 0 to 4 stay valid in its projection too.
	 */
	private static final int CALENDAR_ALERT_ID_ORDER = 0;
	private static final int CALENDAR_ALERT_EVENT_ID_ORDER = 1;
	private static final int CALENDAR_ALERT_ALARM_TIME_ORDER = 2;
	private static final int CALENDAR_ALERT_BEGIN_ORDER = 3;
	private static final int CALENDAR_ALERT_END_ORDER = 4;

	/**
	 * Positions within CALENDAR_REMINDERS_PROJECTION; MINUTES is the lead time before the instance
	 * begin.
	 */
	private static final int CALENDAR_REMINDER_ID_ORDER = 0;
	private static final int CALENDAR_REMINDER_EVENT_ID_ORDER = 1;
	private static final int CALENDAR_REMINDER_MINUTES_BEFORE_ORDER = 2;
	
	private static final String[] CALENDARS_PROJECTION = new String[] {
		Calendars._ID,
		Calendars.NAME,
		Calendars.CALENDAR_DISPLAY_NAME,
		Calendars.ACCOUNT_NAME,
		Calendars.ACCOUNT_TYPE,
		Calendars.OWNER_ACCOUNT,
		Calendars.CALENDAR_COLOR,
		Calendars.CALENDAR_COLOR_KEY,
		Calendars.VISIBLE
	};
	
	/**
	 * Account types compared with Calendars.ACCOUNT_TYPE in Calendar.getType to decide which
	 * calendars count as main or special.
	 */
	private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	
	private static final String[] EVENTS_PROJECTION = new String[] {
		Events._ID,
		Events.CALENDAR_ID,
		Events.TITLE,
		Events.DESCRIPTION,
		Events.EVENT_LOCATION,
		Events.EVENT_COLOR,
		Events.EVENT_COLOR_KEY,
		Events.HAS_ALARM,
		Events.ALL_DAY
	};
	
	private static final String[] EVENT_INSTANCES_PROJECTION = new String[] {
		Instances._ID,
		Instances.EVENT_ID,
		Instances.BEGIN,
		Instances.END,
		Instances.ALL_DAY,
		Instances.START_DAY,
		Instances.END_DAY
	};

	private static final String[] CALENDAR_EVENT_ATTENDEES_PROJECTION = new String[] {
		Attendees.EVENT_ID,
		Attendees.ATTENDEE_NAME,
		Attendees.ATTENDEE_EMAIL,
		Attendees.ATTENDEE_RELATIONSHIP
	};
	
	private static final String[] CALENDAR_ALERTS_PROJECTION = new String[] {
		CalendarAlerts._ID,
		CalendarAlerts.EVENT_ID,
		CalendarAlerts.ALARM_TIME,
		CalendarAlerts.BEGIN,
		CalendarAlerts.END
	};

	private static final String[] CALENDAR_REMINDERS_PROJECTION = new String[] {
		Reminders._ID,
		Reminders.EVENT_ID,
		Reminders.MINUTES
	};
	
	/**
	 * Per-id caches of calendars and events. A key mapped to null records a lookup that found
	 * nothing or failed, so that id is not queried again until cacheCalendars or cacheEvents
	 * clears the cache.
	 */
	private LongSparseArray<Calendar> iCalendarsCache = new LongSparseArray<Calendar>();
	private LongSparseArray<Event> iEventsCache = new LongSparseArray<Event>();

	private final Context iContext;

	/**
	 * With cacheIt true both caches are filled before the constructor returns, which runs provider
	 * queries on the calling thread.
	 */
	public DeviceCalendarDriver(Context context, boolean cacheIt) {
		iContext = context;
		if (cacheIt) cacheAll();
	}

	public DeviceCalendarDriver(Context context) {
		this(context, false);		
	}

	private Context getContext() {
		return iContext;
	}
	
	/**
	 * Uses the row color when it is nonzero, adjusted through ColorUtilities.decrease, and
	 * otherwise the given fallback; a stored color of 0 therefore counts as unset.
	 */
	private int getColor(long colorKey, int color, int defaultColor) {
		return (color != 0 ? ColorUtilities.decrease(color, 5397) : defaultColor);
	}

	/**
	 * Returns the cached calendar, querying the provider by _ID only on a miss. A found row is
	 * cached by the Calendar constructor itself; the finally block stores null only when nothing
	 * was put, for zero rows, more than one row or an exception, so repeated misses cost no
	 * further queries. Synchronized on the driver so concurrent misses do not both query.
	 */
	private synchronized Calendar getCalendarFromCache(long calendarId) {
		if (iCalendarsCache.indexOfKey(calendarId) < 0) {
			try {
				Cursor cursor = getContext().getContentResolver().query(
						Calendars.CONTENT_URI, CALENDARS_PROJECTION,
						String.format("%s=?", Calendars._ID),
						new String[] { Long.toString(calendarId) }, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() == 1) {
							cursor.moveToFirst();
							// The finally blocks still run before this return and close the
							// cursor; the constructor has already stored the calendar, so the
							// outer finally leaves the entry alone.
							return new Calendar(cursor);
						}
					} catch (Exception e) {
						LogUtilities.show(this, e);
					} finally {
						cursor.close();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally {
				if (iCalendarsCache.indexOfKey(calendarId) < 0) iCalendarsCache.put(calendarId, null);
			}
		}
		return iCalendarsCache.get(calendarId);
	}

	/**
	 * Same miss-and-remember scheme as getCalendarFromCache, keyed by event id; building an Event
	 * may itself trigger a calendar lookup.
	 */
	private synchronized Event getEventFromCache(long eventId) {
		if (iEventsCache.indexOfKey(eventId) < 0) {
			try {
				Cursor cursor = getContext().getContentResolver().query(
						Events.CONTENT_URI, EVENTS_PROJECTION,
						String.format("%s=?", Events._ID),
						new String[] { Long.toString(eventId) }, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() == 1) {
							cursor.moveToFirst();
							return new Event(cursor);
						}
					} catch (Exception e) {
						LogUtilities.show(this, e);
					} finally {
						cursor.close();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally {
				if (iEventsCache.indexOfKey(eventId) < 0) iEventsCache.put(eventId, null);
			}
		}
		return iEventsCache.get(eventId);
	}
		
	/**
	 * getCalendars builds a Calendar for each non-deleted row and each constructor stores itself
	 * in the cache; the returned list is not needed.
	 */
	public void cacheCalendars() {
		iCalendarsCache.clear();
		this.getCalendars();
	}

	/**
	 * Only the events getEvents returns, those with HAS_ALARM set and not deleted, are preloaded;
	 * other events are still fetched on demand.
	 */
	public void cacheEvents() {
		iEventsCache.clear();
		this.getEvents();
	}

	public void cacheAll() {
		// Calendars are loaded first so that each Event constructor, which looks up its calendar
		// for the fallback color, finds it in the cache instead of querying.
		cacheCalendars();
		cacheEvents();
	}
	
	/**
	 * Lists distinct accounts across all calendar rows, with no deleted filter, keeping the first
	 * row seen for each account name.
	 */
	public List<Account> getAccounts() {
		List<Account> result = new ArrayList<Account>();
		try {
			Cursor cursor = getContext().getContentResolver().query(Calendars.CONTENT_URI, CALENDARS_PROJECTION, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							boolean exists = false;
							// Linear scan using the private Account.equals(Cursor) overload, which
							// compares account names only; two accounts with the same name but
							// different types collapse into one.
							for (Account a : result) if (a.equals(cursor)) {
								exists = true;
								break; 
							}
							if (!exists) result.add(new Account(cursor));
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}

	/**
	 * A null account returns every calendar not marked deleted; otherwise only those whose
	 * ACCOUNT_NAME equals it. Arguments are appended in the same order as their placeholders are
	 * added to the where clause.
	 */
	public List<Calendar> getCalendarsByAccount(String account) {
		List<Calendar> result = new ArrayList<Calendar>();
		try {
			String where = String.format("%s=?", Calendars.DELETED);
			List<String> args = new ArrayList<String>();
			args.add(Integer.toString(0));
			if (account != null) {
				where += String.format(" AND %s=?", Calendars.ACCOUNT_NAME);
				args.add(account);
			}
			Cursor cursor = getContext().getContentResolver().query(Calendars.CONTENT_URI, CALENDARS_PROJECTION, where, args.toArray(new String[args.size()]), null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							result.add(new Calendar(cursor));
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}

	public List<Calendar> getCalendars() {
		return getCalendarsByAccount(null);
	}
	
	public Calendar getCalendar(long calendarId) {
		// Negative ids mean no calendar and return null without a query.
		return calendarId < 0 ? null : getCalendarFromCache(calendarId);
	}
	
	/**
	 * Returns non-deleted events with HAS_ALARM set; a negative calendarId means all calendars.
	 * Each constructed Event also lands in the event cache.
	 */
	public List<Event> getEvents(long calendarId) {
		List<Event> result = new ArrayList<Event>();
		try {
			String where = String.format("%s=? AND %s=?", Events.HAS_ALARM, Events.DELETED);
			List<String> args = new ArrayList<String>();
			// Values bind in order to HAS_ALARM=1 and DELETED=0.
			for (String str : new String[] { Integer.toString(1), Integer.toString(0) }) args.add(str);
			if (calendarId >= 0) {
				where += String.format(" AND %s=?", Events.CALENDAR_ID);
				args.add(Long.toString(calendarId));
			}
			Cursor cursor = getContext().getContentResolver().query(Events.CONTENT_URI, EVENTS_PROJECTION, where, args.toArray(new String[args.size()]), null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							result.add(new Event(cursor));
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}
	
	public List<Event> getEvents() {
		return getEvents(-1);
	}

	/**
	 * The alarm's instance is resolved first, so an alarm whose instance no longer exists in the
	 * provider yields null even if the event row remains.
	 */
	public Event getEvent(ApplicationCalendarDriver.Alarm alarm) {
		EventInstance instance = getEventInstance(alarm);
		return instance != null ? getEventFromCache(instance.eventId) : null;
	}

	/**
	 * True only when the event's RRULE column is non-blank. If no row matches, reading column 0
	 * throws, which is logged and leads to false.
	 */
	public boolean isEventRecurrent(long eventId) {
		try {
			Cursor cursor = getContext().getContentResolver().query(
					Events.CONTENT_URI, new String[] { Events.RRULE },
					String.format("%s=?", Events._ID),
					new String[] { Long.toString(eventId) }, null);
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					String rule = cursor.getString(0);
					if (rule != null && !rule.trim().isEmpty()) return true;
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return false;
	}

	/**
	 * Returns the first instance of the event within the window, or null. For day-based lookups
	 * begin and end must be Julian day numbers, since CONTENT_BY_DAY_URI takes days while
	 * CONTENT_URI takes milliseconds.
	 */
	private EventInstance getEventInstance(long eventId, boolean allDayInstance, long begin, long end) {
		try {
			Uri.Builder builder = (allDayInstance? Instances.CONTENT_BY_DAY_URI : Instances.CONTENT_URI).buildUpon();
			// Begin and end are appended as path segments in this order; the provider reads the
			// window from them rather than from the selection.
			android.content.ContentUris.appendId(builder, begin);
			android.content.ContentUris.appendId(builder, end);
			Cursor cursor = getContext().getContentResolver().query(
					builder.build(), EVENT_INSTANCES_PROJECTION,
					String.format("%s=?", Instances.EVENT_ID),
					new String[] { Long.toString(eventId) }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						return new EventInstance(cursor);
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return null;
	}

	private EventInstance getEventInstance(ApplicationCalendarDriver.Alarm alarm) {
		// The event cache decides whether the alarm is all-day; an unknown event falls through to
		// the millisecond query. For all-day events the alarm's begin and end are converted with
		// DateTimeUtilities.dayToJulian first.
		Event event = getEventFromCache(alarm.eventId);
		if ((event != null)&&(event.allDay)) {
			return getEventInstance(alarm.eventId, true, DateTimeUtilities.dayToJulian(alarm.begin), DateTimeUtilities.dayToJulian(alarm.end));
		} else {
			return getEventInstance(alarm.eventId, false, alarm.begin, alarm.end);
		}
	}

	/**
	 * Unlike the private period queries, the window here is passed through unclamped and only
	 * all-day instances are returned; a negative calendarId selects every calendar.
	 */
	public List<EventInstance> getAllDayEventInstancesFromCalendarInPeriod(long calendarId, long begin, long end) {
		List<EventInstance> result = new ArrayList<EventInstance>();
		try {
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
			android.content.ContentUris.appendId(builder, begin);
			android.content.ContentUris.appendId(builder, end);
			String where;
			String[] args;
			if (calendarId >= 0) {
				where = String.format("%s=? AND %s=?", Instances.ALL_DAY, Instances.CALENDAR_ID);
				args = new String[] { Integer.toString(1), Long.toString(calendarId) };
			} else {
				where = String.format("%s=?", Instances.ALL_DAY);
				args = new String[] { Integer.toString(1) };
			}
			Cursor cursor = getContext().getContentResolver().query(
					builder.build(), EVENT_INSTANCES_PROJECTION, where, args,
					null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							result.add(new EventInstance(cursor));
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}

	private List<EventInstance> getEventInstancesFromCalendarInPeriod(long calendarId, long begin, long end) {
		List<EventInstance> result = new ArrayList<EventInstance>();
		try {
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
			// The window is clamped to at most 30 days before and 60 days after now. Example:
			// begin 0 becomes now minus 2,592,000,000 ms, and an end a year away becomes now plus
			// 5,184,000,000 ms; a window wholly outside that range ends with the lower bound above
			// the upper one.
			android.content.ContentUris.appendId(builder, Math.max(begin, System.currentTimeMillis() - 30L*24L*60L*60L*1000L));
			android.content.ContentUris.appendId(builder, Math.min(end, System.currentTimeMillis() + 60L*24L*60L*60L*1000L));
			String where;
			String[] args;
			if (calendarId >= 0) {
				where = String.format("%s=?", Instances.CALENDAR_ID);
				args = new String[] { Long.toString(calendarId) };
			} else {
				where = null;
				args = null;
			}
			Cursor cursor = getContext().getContentResolver().query(builder.build(), EVENT_INSTANCES_PROJECTION, where, args, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							result.add(new EventInstance(cursor));
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}


	/**
	 * Same clamped window as getEventInstancesFromCalendarInPeriod, filtered to one event and
	 * returning every matching instance rather than only the first.
	 */
	private List<EventInstance> getEventInstancesFromEventInPeriod(long eventId, long begin, long end) {
		List<EventInstance> result = new ArrayList<EventInstance>();
		try {
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
			android.content.ContentUris.appendId(builder, Math.max(begin, System.currentTimeMillis() - 30L*24L*60L*60L*1000L));
			android.content.ContentUris.appendId(builder, Math.min(end, System.currentTimeMillis() + 60L*24L*60L*60L*1000L));
			Cursor cursor = getContext().getContentResolver().query(
					builder.build(), EVENT_INSTANCES_PROJECTION,
					String.format("%s=?", Instances.EVENT_ID),
					new String[] { Long.toString(eventId) }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							result.add(new EventInstance(cursor));
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;	
	}


	/**
	 * Reads alerts whose self-attendee status is not declined, in any state, and keeps those whose
	 * alarm time lies within begin and end inclusive. Each row must resolve to a cached event, its
	 * calendar and a matching instance, or it is skipped. The extra state column is read only for
	 * the log line.
	 */
	public List<Alert> _getAlerts(long calendarId, long begin, long end) {
		List<Alert> result = new ArrayList<Alert>();
		try {
			String where = String.format("%s!=?", CalendarAlerts.SELF_ATTENDEE_STATUS);
			List<String> args = new ArrayList<String>();
			args.add(Integer.toString(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED));
			if (calendarId >= 0) {
				where += String.format(" AND %s=?", CalendarAlerts.CALENDAR_ID);
				args.add(Long.toString(calendarId));
			}
			// Same projection plus the alert state column
			String[] projection = new String[CALENDAR_ALERTS_PROJECTION.length + 1];
			// pc ends one past the copied columns, so the appended column sits at
			// projection.length - 1, which the log statement reads back.
			int pc = 0;
			for (String s : CALENDAR_ALERTS_PROJECTION) projection[pc++] = s;
			projection[pc++] = "state";
			Cursor cursor = getContext().getContentResolver().query(CalendarAlerts.CONTENT_URI, projection, where, args.toArray(new String[args.size()]), null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							Event event = getEventFromCache(cursor.getLong(CALENDAR_ALERT_EVENT_ID_ORDER));
							if (event != null) {
								Calendar calendar = event.getCalendar();
								if (calendar != null) {
									// The instance is looked up with the alert's own begin and end
									// in milliseconds, so all-day events also go through the
									// non-day URI here.
									EventInstance instance = getEventInstance(cursor.getLong(CALENDAR_ALERT_EVENT_ID_ORDER), false, cursor.getLong(CALENDAR_ALERT_BEGIN_ORDER), cursor.getLong(CALENDAR_ALERT_END_ORDER));
									if (instance != null) {
										Alert alert = new Alert(cursor, calendar, event, instance);
										if ((alert.alarm >= begin) && (alert.alarm <= end)) {
											LogUtilities.show(this, String.format("(2) Adding alert with id %d-%d %d", alert.event.id, alert.id, cursor.getInt(projection.length - 1)));
											result.add(alert);
										}
									}
								}
							}
							cursor.moveToNext();
						}
					}	
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}

	/**
	 * Filters alert rows by state and self-attendee status, then applies the same steps as
	 * _getAlerts: event from the cache, its calendar, the instance covering the alert's begin and
	 * end, and an alarm time within begin and end inclusive.
	 */
	public List<Alert> getAlerts(long calendarId, long begin, long end) {
		List<Alert> result = new ArrayList<Alert>();
		try {
			String where = String.format("(%s=? OR %s=?) AND %s!=?", CalendarAlerts.STATE, CalendarAlerts.STATE, CalendarAlerts.SELF_ATTENDEE_STATUS);
			List<String> args = new ArrayList<String>();
			for (String str : new String[] { Integer.toString(CalendarAlerts.STATE_SCHEDULED), Integer.toString(CalendarAlerts.STATE_FIRED), Integer.toString(CalendarAlerts.STATE_DISMISSED) })
				args.add(str);
			if (calendarId >= 0) {
				where += String.format(" AND %s=?", CalendarAlerts.CALENDAR_ID);
				args.add(Long.toString(calendarId));
			}
			Cursor cursor = getContext().getContentResolver().query(CalendarAlerts.CONTENT_URI, CALENDAR_ALERTS_PROJECTION, where, args.toArray(new String[args.size()]), null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							Event event = getEventFromCache(cursor.getLong(CALENDAR_ALERT_EVENT_ID_ORDER));
							if (event != null) {
								Calendar calendar = event.getCalendar();
								if (calendar != null) {
									EventInstance instance = getEventInstance(cursor.getLong(CALENDAR_ALERT_EVENT_ID_ORDER), false, cursor.getLong(CALENDAR_ALERT_BEGIN_ORDER), cursor.getLong(CALENDAR_ALERT_END_ORDER));
									if (instance != null) {
										Alert alert = new Alert(cursor, calendar, event, instance);
										if ((alert.alarm >= begin) && (alert.alarm <= end)) {
											LogUtilities.show(this, String.format("Adding alert with id %d-%d", alert.event.id, alert.id));
											result.add(alert);
										}
									}
								}
							}
							cursor.moveToNext();
						}
					}	
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		_getAlerts(calendarId, begin, end);
		return result;
	}
	
	/**
	 * Marks one alert row dismissed and stamps received and notify times with the current time.
	 * Returns true only when exactly one row changed; there is no exception handling here, so
	 * provider errors reach the caller.
	 */
	public boolean dismissAlert(long id) {
		long time = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
		values.put(CalendarAlerts.RECEIVED_TIME, time);
		values.put(CalendarAlerts.NOTIFY_TIME, time);
		int rows = getContext().getContentResolver().update(CalendarAlerts.CONTENT_URI, values, String.format("%s=?", CalendarAlerts._ID), new String[] { Long.toString(id) });
		return (rows == 1);
	}

	/**
	 * Builds Reminder alarms whose alarm time, instance begin minus the reminder lead time, falls
	 * within begin and end. Email and SMS reminders are excluded. Reminder rows are read across
	 * all calendars; the calendar filter is applied afterwards through each matching event's
	 * calendarId.
	 */
	public List<Reminder> getReminders(long calendarId, long begin, long end) {
		List<Reminder> result = new ArrayList<Reminder>();
		try {
			Cursor cursor = getContext().getContentResolver().query(
					Reminders.CONTENT_URI, CALENDAR_REMINDERS_PROJECTION,
					String.format("%s!=? AND %s!=?", Reminders.METHOD, Reminders.METHOD),
					new String[] { Integer.toString(Reminders.METHOD_EMAIL), Integer.toString(Reminders.METHOD_SMS) },
					null);
			if (cursor != null) {
				// Instances are looked up one week past the end so reminders up to a week before them are found
				long extendedEnd = end + 7L*24L*60L*60L*1000L;
				try {
					// Fetched once and reused for every reminder row with a lead time of up to a
					// week; the window is still clamped by getEventInstancesFromCalendarInPeriod.
					List<EventInstance> instances = getEventInstancesFromCalendarInPeriod(calendarId, begin, extendedEnd);
					// On an empty cursor isAfterLast is already true, so the loop does not run.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						long event = cursor.getLong(CALENDAR_REMINDER_EVENT_ID_ORDER);
						// Lead time in milliseconds; a 15-minute reminder gives 900,000.
						long minutes = cursor.getLong(CALENDAR_REMINDER_MINUTES_BEFORE_ORDER)*60L*1000L;
						// Lead times up to one week, 604,800,000 ms, use the shared instance list;
						// longer ones query that event's instances in a window shifted by the lead
						// time.
						if (minutes <= 7L*24L*60L*60L*1000L) {
							if ((instances != null) && (!instances.isEmpty())) {
								// An instance matches when begin + minutes <= instance.begin <=
								// end + minutes, so its alarm time instance.begin - minutes lies
								// in the window. Example: begin 1,000,000, end 2,000,000 and a
								// 15-minute lead match instances starting from 1,900,000 to
								// 2,900,000.
								for (EventInstance instance : instances)
									if (	(instance.eventId == event) &&
											(instance.begin >= begin + minutes) &&
											(instance.begin <= end + minutes) 		) {
										Event e = instance.getEvent();
										if ((e != null) && ((calendarId < 0) || (calendarId == e.calendarId))) {
											Calendar c = e.getCalendar();
											if (c != null)
												result.add(new Reminder(cursor, c, e, instance));
										}
									}
							}	
						} else {
							// The shifted window selects instances whose alarm falls in the
							// requested window; the 30/60-day clamp still applies to the shifted
							// bounds.
							List<EventInstance> _instances = getEventInstancesFromEventInPeriod(event, begin + minutes, end + minutes);
							if ((_instances != null) && (!_instances.isEmpty())) {
								for (EventInstance instance : _instances) {
									Event e = instance.getEvent();
    								if ((e != null) && ((calendarId < 0) || (calendarId == e.calendarId))) {
    									Calendar c = e.getCalendar();
    									if (c != null) result.add(new Reminder(cursor, c, e, instance));
    								}
								}
							}
						}
						cursor.moveToNext();
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}
	
	/**
	 * For each instance in the clamped window, queries that event's reminders other than email and
	 * SMS and turns each into a Reminder, keeping only events flagged hasAlarm. Only instance
	 * selection uses the window; alarm times are not checked against it. One reminders query runs
	 * per instance.
	 */
	public List<Reminder> getEventsThatHasAlarm(long calendarId, long begin, long end) {
		List<Reminder> result = new ArrayList<Reminder>();
		try {
			List<EventInstance> instances = getEventInstancesFromCalendarInPeriod(calendarId, begin, end);
			if (instances != null) {
				for (EventInstance instance : instances) {
					Cursor cursor = getContext().getContentResolver().query(
							Reminders.CONTENT_URI, CALENDAR_REMINDERS_PROJECTION,
							String.format("%s=? AND %s!=? AND %s!=?", Reminders.EVENT_ID, Reminders.METHOD, Reminders.METHOD),
							new String[] { Long.toString(instance.eventId), Integer.toString(Reminders.METHOD_EMAIL), Integer.toString(Reminders.METHOD_SMS) },
							null);
					if (cursor != null) {
						try {
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								Event event = getEventFromCache(cursor.getLong(CALENDAR_REMINDER_EVENT_ID_ORDER));
								if ((event != null) && (event.hasAlarm)) {
									// Equivalent to event.getCalendar(), both reading the calendar
									// cache by calendarId.
									Calendar calendar = getCalendarFromCache(event.calendarId);
									if (calendar != null) result.add(new Reminder(cursor, calendar, event, instance));
								}
								cursor.moveToNext();
							}
						} catch (Exception e) {
							LogUtilities.show(this, e);
						} finally {
							cursor.close();
						}
					}
				}	
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}

	/**
	 * Returns a NoAlarm, with alarm time 0, for each instance in the clamped window whose event
	 * has hasAlarm false.
	 */
	public List<NoAlarm> getEventsThatDontHasAlarm(long calendarId, long begin, long end) {
		List<NoAlarm> result = new ArrayList<NoAlarm>();
		try {
			List<EventInstance> instances = getEventInstancesFromCalendarInPeriod(calendarId, begin, end);
			if (instances != null) {
				for (EventInstance instance : instances) {
					Event event = getEventFromCache(instance.eventId);
					if ((event != null) && (!event.hasAlarm)) {
						Calendar calendar = event.getCalendar();
						if (calendar != null) result.add(new NoAlarm(calendar, event, instance));
					}
				}	
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}
	
	/**
	 * Returns every attendee row of one event, or an empty list when there are none or the query
	 * fails.
	 */
	public List<EventAttendee> getEventAttendees(long eventId) {
		List<EventAttendee> result = new ArrayList<EventAttendee>();
		try {
			Cursor cursor = getContext().getContentResolver().query(
					Attendees.CONTENT_URI, CALENDAR_EVENT_ATTENDEES_PROJECTION,
					String.format("%s=?", Attendees.EVENT_ID),
					new String[] { Long.toString(eventId) }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							result.add(new EventAttendee(cursor));
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return result;
	}


	/**
	 * Static so it runs without a driver. Writes VISIBLE as 1 or 0 and returns true only when
	 * exactly one calendar row was updated, false on any other count or an exception.
	 */
	public static boolean setCalendarVisibility(Context context, long calendarId, boolean visible) {
    	boolean result = false;
		try {
	        ContentValues values = new ContentValues();
			values.put(Calendars.VISIBLE, (visible ? 1 : 0));
	        int rows = context.getContentResolver().update(
	                Calendars.CONTENT_URI, values,
	                String.format("%s=?", Calendars._ID), new String[] {
	                    		Long.toString(calendarId) });
	        result =  (rows == 1);
		} catch (Exception e) {
			LogUtilities.show(DeviceCalendarDriver.class, e);
		}
		return result;
	}
	
	/**
	 * Reads VISIBLE straight from the provider, bypassing the cache; false when the id matches no
	 * row or several, or the query fails.
	 */
	public static boolean isCalendarVisible(Context context, long calendarId) {
		try {
	        Cursor cursor = context.getContentResolver().query(
	        		Calendars.CONTENT_URI, new String[] { Calendars.VISIBLE },
	                String.format("%s=?", Calendars._ID),
	                new String[] { Long.toString(calendarId) }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() == 1) {
						cursor.moveToFirst();
						return (cursor.getInt(0) != 0);
					}
				} catch (Exception e) {
					LogUtilities.show(DeviceCalendarDriver.class, e);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(DeviceCalendarDriver.class, e);
		}
		return false;
	}

	/**
	 * One occurrence of an event with begin and end in milliseconds. As an inner class, getEvent
	 * reads through the owning driver's event cache.
	 */
	public class EventInstance {
		public final long id;
		public final long eventId;
		private final boolean allDay;
		public final long begin;
		public final long end;

		EventInstance(Cursor cursor) {
			id = cursor.getLong(EVENT_INSTANCE_ID_ORDER);
			eventId = cursor.getLong(EVENT_INSTANCE_EVENT_ID_ORDER);
			allDay = cursor.getInt(EVENT_INSTANCE_ALL_DAY_ORDER) != 0;
			// All-day instances take their times from the Julian START_DAY and END_DAY rather than
			// BEGIN and END.
			begin = allDay ? DateTimeUtilities.julianDayToTime(cursor.getLong(EVENT_INSTANCE_START_DAY_ORDER)) :
							cursor.getLong(EVENT_INSTANCE_BEGIN_ORDER);
			// The all-day end adds 86,400,000 - 1000 = 86,399,000 ms to the time for END_DAY,
			// reaching one second short of a full day later.
			end = allDay ? DateTimeUtilities.julianDayToTime(cursor.getLong(EVENT_INSTANCE_END_DAY_ORDER))+24L*60L*60L*1000L-1000L :
							cursor.getLong(EVENT_INSTANCE_END_ORDER);
		}
		
		protected long getReminderAlarmTime(long minutesBefore) {
			// Example: begin 10,000,000 with a 10-minute lead gives 10,000,000 - 600,000 =
			// 9,400,000.
			return begin - minutesBefore*60L*1000L;
		}

		public Event getEvent() {
			return getEventFromCache(eventId);
		}
	}	

	/**
	 * Snapshot of one Events row. The constructor registers the object in the event cache, so any
	 * code that builds an Event also replaces the cache entry for its id.
	 */
	public class Event {
		public final long id;
		public final long calendarId;
		public final String title;
		public final String description;
		public final String location;
		public final int color;
		public final boolean hasAlarm;
		public final boolean allDay;
		private boolean iRecurrent;
		private boolean iRecurrentLoaded = false;
		
		Event(Cursor cursor) {
			id = cursor.getLong(EVENT_ID_ORDER);
			calendarId = cursor.getLong(EVENT_CALENDAR_ID_ORDER);
			title = getEventTitle(cursor);
			description = cursor.getString(EVENT_DESCRIPTION_ORDER);
			location = cursor.getString(EVENT_LOCATION_ORDER);
			// The calendar is looked up before the color so the event can fall back to the
			// calendar color, then to blue when the calendar is unknown.
			Calendar calendar = getCalendar();
			color = getColor(cursor.getLong(EVENT_COLOR_KEY_ORDER), cursor.getInt(EVENT_COLOR_ORDER), calendar != null ? calendar.color : Color.BLUE);
			hasAlarm = cursor.getInt(EVENT_HAS_ALARM_ORDER) != 0;
			allDay = cursor.getInt(EVENT_ALL_DAY_ORDER) != 0;
			// Registered only after every final field is set.
			iEventsCache.put(id, this);
		}
		
		private String getEventTitle(Cursor cursor) {
			String result = cursor.getString(EVENT_TITLE_ORDER);
			// A null or empty title becomes the localized no_title string.
			return ((result == null)||(result.isEmpty()) ? getContext().getString(R.string.no_title) : result);
		}
		
		public Calendar getCalendar() {
			return getCalendarFromCache(calendarId);
		}
		
		public boolean isRecurrent() {
			if (!iRecurrentLoaded) iRecurrent = isEventRecurrent(id);
			return iRecurrent;
		}
	}

	/**
	 * Common shape of anything that can be notified: the provider row id, the alarm time in
	 * milliseconds, and the resolved calendar, event and instance. begin and end are copied from
	 * the instance, so the instance must not be null.
	 */
	public class Alarm {
		public final long id;
		public final long begin;
		public final long end;
		public final long alarm;
		public final Calendar calendar;
		public final Event event;
		public final EventInstance instance;

		Alarm(long _id, long _alarm, Calendar _calendar, Event _event, EventInstance _instance) {
			id = _id;
			begin = _instance.begin;
			end = _instance.end;
			alarm = _alarm;
			calendar = _calendar;
			event = _event;
			instance = _instance;
		}
	}
	
	/**
	 * id and alarm time come from the CalendarAlerts row at the alert projection positions.
	 */
	public class Alert extends Alarm {
		Alert(Cursor cursor, Calendar calendar, Event event, EventInstance instance) {
			super(	cursor.getLong(CALENDAR_ALERT_ID_ORDER), cursor.getLong(CALENDAR_ALERT_ALARM_TIME_ORDER),
						calendar, event, instance);
		}
	}

	/**
	 * Uses the instance id as its id and 0 as the alarm time.
	 */
	public class NoAlarm extends Alarm {
		NoAlarm(Calendar calendar, Event event, EventInstance instance) {
			super(	instance.id, 0, calendar, event, instance);
		}
	}

	/**
	 * id is the Reminders row id and the alarm time is the instance begin minus the reminder's
	 * MINUTES.
	 */
	public class Reminder extends Alarm {
		Reminder(Cursor cursor, Calendar calendar, Event event, EventInstance instance) {
			super(	cursor.getLong(CALENDAR_REMINDER_ID_ORDER), instance.getReminderAlarmTime(cursor.getLong(CALENDAR_REMINDER_MINUTES_BEFORE_ORDER)),
					calendar, event, instance);
		}
	}

	/**
	 * Snapshot of one Calendars row plus a classification into main, normal, contacts or holidays
	 * calendars, which also selects the display name.
	 */
	public class Calendar {
		public static final int CALENDAR_TYPE_MAIN = 1;
		public static final int CALENDAR_TYPE_NORMAL = 2;
		public static final int CALENDAR_TYPE_CONTACTS_CALENDAR = 3;
		public static final int CALENDAR_TYPE_GOOGLE_HOLIDAYS = 4;

		/**
		 * Owner account suffixes that mark the contacts and holidays calendars of Google accounts.
		 */
		private static final String CONTACT_EVENTS_CALENDAR_ACCOUNT_SUFFIX = "#contacts@group.v.calendar.google.com";
		private static final String GOOGLE_HOLIDAYS_EVENTS_ACCOUNT_SUFFIX = "#holiday@group.v.calendar.google.com";

		public final long id;
		public final Account account;
		public final String name;
		public final String displayName;
		public final int color;
		private boolean iVisible;
		public final int type;
		
		Calendar(Cursor cursor) {
			id = cursor.getLong(CALENDAR_ID_ORDER);
			// Order matters: account must be set before getType reads account.type, and type
			// before getDisplayName switches on it.
			account = new Account(cursor);
			// NAME falls back to the display name when it is null.
			name = cursor.getString(CALENDAR_NAME_ORDER) == null ? cursor.getString(CALENDAR_DISPLAY_NAME_ORDER) : cursor.getString(CALENDAR_NAME_ORDER);
			color = getColor(cursor.getLong(CALENDAR_COLOR_KEY_ORDER), cursor.getInt(CALENDAR_COLOR_ORDER), Color.BLUE);
			iVisible = cursor.getInt(CALENDAR_VISIBLE_ORDER) != 0;
			type = getType(cursor);
			displayName = getDisplayName(cursor);
			iCalendarsCache.put(id, this);
		}
		
		/**
		 * For Google accounts the owner account is tested in order: contacts suffix, equal to the
		 * account name for main, then holidays suffix; for Exchange, an owner equal to the display
		 * name marks main. Everything else, including other account types, is normal. A null
		 * OWNER_ACCOUNT on Google or Exchange rows throws, which the callers catch and log.
		 */
		private int getType(Cursor cursor) {
			if (GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
				if (cursor.getString(CALENDAR_OWNER_ACCOUNT_ORDER).endsWith(CONTACT_EVENTS_CALENDAR_ACCOUNT_SUFFIX)) {
					return CALENDAR_TYPE_CONTACTS_CALENDAR;
				} else if (cursor.getString(CALENDAR_OWNER_ACCOUNT_ORDER).equals(cursor.getString(CALENDAR_ACCOUNT_NAME_ORDER))) {
					return CALENDAR_TYPE_MAIN;
				} else if (cursor.getString(CALENDAR_OWNER_ACCOUNT_ORDER).endsWith(GOOGLE_HOLIDAYS_EVENTS_ACCOUNT_SUFFIX)) {
					return CALENDAR_TYPE_GOOGLE_HOLIDAYS;
				}
			} else if (EXCHANGE_ACCOUNT_TYPE.equals(account.type)) {
				if (cursor.getString(CALENDAR_OWNER_ACCOUNT_ORDER).equals(cursor.getString(CALENDAR_DISPLAY_NAME_ORDER))) return CALENDAR_TYPE_MAIN;
			}
			return CALENDAR_TYPE_NORMAL;
		}
		
		/**
		 * Contacts and main calendars get localized names; holidays and normal ones keep the
		 * provider display name.
		 */
		private String getDisplayName(Cursor cursor) {
			switch (type) {
			case CALENDAR_TYPE_CONTACTS_CALENDAR:
				return getContext().getString(R.string.contact_events);
			case CALENDAR_TYPE_MAIN:
				return getContext().getString(R.string.main_events);
			default:
				return cursor.getString(CALENDAR_DISPLAY_NAME_ORDER);
			}
		}
		
		/**
		 * Writes through to the provider first and changes the local flag only when exactly one
		 * row was updated.
		 */
		public boolean setVisible(boolean visible) {
			if (setCalendarVisibility(getContext(), id, visible)) {
				iVisible = visible;
				return true;
			}
			return false;
		}
	   
		/**
		 * Returns the value read at construction or last set through setVisible; it is not re-read
		 * from the provider.
		 */
		public boolean isVisible() {
			return iVisible;
		}
	}

	/**
	 * One attendee row; the relationship is read as a string.
	 */
	public class EventAttendee {
		public final long eventId;
		public final String attendeeName;
		public final String attendeeEmail;
		public final String attendeeRelationship;
		
		EventAttendee(Cursor cursor) {
			eventId = cursor.getLong(CALENDAR_EVENT_ATTENDEE_EVENT_ID_ORDER);
			attendeeName = cursor.getString(CALENDAR_EVENT_ATTENDEE_NAME_ORDER);
			attendeeEmail = cursor.getString(CALENDAR_EVENT_ATTENDEE_EMAIL_ORDER);
			attendeeRelationship = cursor.getString(CALENDAR_EVENT_ATTENDEE_RELATIONSHIP_ORDER);
		}

		public Event getEvent() {
			return getEventFromCache(eventId);
		}
	}
	
	/**
	 * Identified by ACCOUNT_NAME, which also serves as its display name; type holds ACCOUNT_TYPE.
	 */
	public class Account {
		public final String id;
		public final String displayName;
		public final String type;
		private List<Calendar> iCalendars = null;
		
		Account(Cursor cursor) {
			id = cursor.getString(CALENDAR_ACCOUNT_NAME_ORDER);
			displayName = id;
			type = cursor.getString(CALENDAR_ACCOUNT_TYPE_ORDER);
		}

		public List<Calendar> getCalendars() {
			// Loaded on the first call and reused afterwards, so later provider changes are not
			// seen through this Account.
			if (iCalendars == null) iCalendars = getCalendarsByAccount(id);
			return iCalendars;
		}
		
		/**
		 * An overload rather than an override of Object.equals; it compares only the row's account
		 * name with id and throws when that column is null.
		 */
		private boolean equals(Cursor cursor) {
			return (cursor.getString(CALENDAR_ACCOUNT_NAME_ORDER).equals(id));
		}
	}

}
