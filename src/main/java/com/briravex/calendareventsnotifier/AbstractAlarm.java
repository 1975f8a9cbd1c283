/*
 * Flattens alarms and event instances from the device calendar driver and from the application
 * calendar driver into one immutable record that can be sent through an Android Parcel. Each
 * constructor for a given source copies the account, calendar, event, instance and alarm-timing
 * fields. Where that source has no data, it fills in fixed defaults: null names, color 0,
 * eventType or state -1, repeats 0. The copy constructors build a new record from an existing one
 * with a new id, next alarm time and state. writeToParcel and the Parcel constructor use the same
 * field order, and the three comparison methods build on each other: same event, then same
 * instance, then full equality.
 */
package com.briravex.calendareventsnotifier;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AbstractAlarm implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, which depends on reading fields in
     * exactly the order writeToParcel writes them.
     */
    public final static Parcelable.Creator<AbstractAlarm> CREATOR = new Parcelable.Creator<AbstractAlarm>() {
        @Override
        public AbstractAlarm createFromParcel(Parcel in) {
            return new AbstractAlarm(in);
        }

        @Override
        public AbstractAlarm[] newArray(int size) {
            return new AbstractAlarm[size];
        }
    };
    
	public final long id;
	/**
	 * Set to the fully qualified name of the Alarm or EventInstance class the record was built
	 * from, and compared by isEquals.
	 */
	public final String className;

	public final String accountId;
	public final String accountDisplayName;
	
	public final long calendarId;
	public final String calendarDisplayName;
	public final int calendarColor;
	public final boolean calendarVisible;
	
	public final long eventId;
	public final String title;
	public final String description;
	public final String location;
	public final int color;
	
	/**
	 * Records built from device calendar data use -1 here; only application calendar events supply
	 * a real type.
	 */
	public final int eventType;
	
	public final long instanceId;
	public final long begin;
	public final long end;
	
	public final boolean allDay;
	
	/**
	 * Records built from a device alarm or an instance start with nextAlarm equal to
	 * originalAlarm. The two differ only when copied from an application alarm or set explicitly
	 * by a copy constructor.
	 */
	public final long nextAlarm;
	public final long originalAlarm;
	
	/**
	 * Fresh records hold the driver class name here, so refersToSameEvent can tell apart equal
	 * event ids coming from different drivers.
	 */
	public final String source;
	public final int repeats;
	public final boolean silenced;
	
	public final int state;
	
	/**
	 * The device alarm carries its calendar, event and instance, so every descriptive field comes
	 * from those objects. Repeats, silencing and state have no device counterpart and start at 0,
	 * false and -1.
	 */
	AbstractAlarm(DeviceCalendarDriver.Alarm alarm) {
		this.id = alarm.id;
		this.className = DeviceCalendarDriver.Alarm.class.getName();

		this.accountId = alarm.calendar.account.id;
		this.accountDisplayName = alarm.calendar.account.displayName;

		this.calendarId = alarm.calendar.id;
		this.calendarDisplayName = alarm.calendar.displayName;
		this.calendarColor = alarm.calendar.color;
		this.calendarVisible = alarm.calendar.isVisible();
		
		this.eventId = alarm.event.id;
		this.title = alarm.event.title;
		this.description = alarm.event.description;
		this.location = alarm.event.location;
		this.color = alarm.event.color;
		
		this.eventType = -1;
		
		this.instanceId = alarm.instance.id;
		this.begin = alarm.begin;
		this.end = alarm.end;

		this.allDay = alarm.event.allDay;
		
		this.originalAlarm = alarm.alarm;
		this.nextAlarm = this.originalAlarm;
		
		this.source = DeviceCalendarDriver.class.getName();
		this.repeats = 0;
		this.silenced = false;
		this.state = -1;
	}
	
	/**
	 * Application alarm attached to a device event: timing, repeats, silencing and state come from
	 * the application alarm, while descriptive fields come from the device event and its calendar.
	 */
	AbstractAlarm(ApplicationCalendarDriver.Alarm alarm, DeviceCalendarDriver.Event event) {
		this.id = alarm.id;
		this.className = ApplicationCalendarDriver.Alarm.class.getName();

		DeviceCalendarDriver.Calendar calendar = event.getCalendar();

		this.accountId = calendar.account.id;
		this.accountDisplayName = calendar.account.displayName;
		
		this.calendarId = calendar.id;
		this.calendarDisplayName = calendar.displayName;
		this.calendarColor = calendar.color;
		this.calendarVisible = calendar.isVisible();
		
		this.eventId = event.id;
		this.title = event.title;
		this.description = event.description;
		this.location = event.location;
		this.color = event.color;

		this.eventType = -1;

		this.instanceId = alarm.instanceId;
		this.begin = alarm.begin;
		this.end = alarm.end;

		this.allDay = event.allDay;

		this.nextAlarm = alarm.nextAlarm;
		this.originalAlarm = alarm.originalAlarm;

		this.source = alarm.source;
		this.repeats = alarm.repeats;
		this.silenced = alarm.silenced;
		this.state = alarm.state;
	}

	/**
	 * Application alarm on an application event: there is no account, calendar name or color, so
	 * those are null or 0, and the calendar counts as visible.
	 */
	AbstractAlarm(ApplicationCalendarDriver.Alarm alarm, ApplicationCalendarDriver.Event event) {
		this.id = alarm.id;
		this.className = ApplicationCalendarDriver.Alarm.class.getName();

		this.accountId = null;
		this.accountDisplayName = null;
		
		this.calendarId = event.calendarId;
		this.calendarDisplayName = null;
		this.calendarColor = 0;
		this.calendarVisible = true;
		
		this.eventId = event.id;
		this.title = event.title;
		this.description = event.description;
		this.location = event.location;
		this.color = 0;

		this.eventType = event.type;

		this.instanceId = alarm.instanceId;
		this.begin = alarm.begin;
		this.end = alarm.end;

		this.allDay = event.allDay;

		this.nextAlarm = alarm.nextAlarm;
		this.originalAlarm = alarm.originalAlarm;

		this.source = alarm.source;
		this.repeats = alarm.repeats;
		this.silenced = alarm.silenced;
		this.state = alarm.state;
	}
	
	/**
	 * The given alarm time becomes both the original and the next alarm, and both id and
	 * instanceId take the instance id.
	 */
	AbstractAlarm(DeviceCalendarDriver.EventInstance instance, long alarm) {
		this.id = instance.id;
		this.className = DeviceCalendarDriver.EventInstance.class.getName();

		DeviceCalendarDriver.Event event = instance.getEvent();
		DeviceCalendarDriver.Calendar calendar = event.getCalendar();
		
		this.accountId = calendar.account.id;
		this.accountDisplayName = calendar.account.displayName;
		
		this.calendarId = calendar.id;
		this.calendarDisplayName = calendar.displayName;
		this.calendarColor = calendar.color;
		this.calendarVisible = calendar.isVisible();
		
		this.eventId = event.id;
		this.title = event.title;
		this.description = event.description;
		this.location = event.location;
		this.color = event.color;
		
		this.eventType = -1;
		
		this.instanceId = instance.id;
		this.begin = instance.begin;
		this.end = instance.end;

		this.allDay = event.allDay;
		
		this.originalAlarm = alarm;
		this.nextAlarm = this.originalAlarm;

		this.source = DeviceCalendarDriver.class.getName();
		this.repeats = 0;
		this.silenced = false;
		this.state = -1;
	}
	
	AbstractAlarm(DeviceCalendarDriver.EventInstance instance) {
		// Delegates with an alarm time of 0, so originalAlarm and nextAlarm are both 0.
		this(instance, 0);
	}

	/**
	 * The alarm time comes from the instance itself, and calendar fields get the same defaults as
	 * in the application-event constructor.
	 */
	AbstractAlarm(ApplicationCalendarDriver.EventInstance instance) {
		this.id = instance.id;
		this.className = ApplicationCalendarDriver.EventInstance.class.getName();
		
		this.accountId = null;
		this.accountDisplayName = null;
		
		this.calendarId = instance.event.calendarId;
		this.calendarDisplayName = null;
		this.calendarColor = 0;
		this.calendarVisible = true;
		
		this.eventId = instance.event.id;
		this.title = instance.event.title;
		this.description = instance.event.description;
		this.location = instance.event.location;
		this.color = 0;

		this.eventType = instance.event.type;

		this.instanceId = instance.id;
		this.begin = instance.begin;
		this.end = instance.end;

		this.allDay = instance.event.allDay;

		this.originalAlarm = instance.alarm;
		this.nextAlarm = this.originalAlarm;

		this.source = ApplicationCalendarDriver.class.getName();
		this.repeats = 0;
		this.silenced = false;
		this.state = -1;
	}
	
	/**
	 * Copies every descriptive field from alarm but replaces id, className, nextAlarm and state;
	 * originalAlarm, repeats and silenced are carried over unchanged.
	 */
	AbstractAlarm(long id, String className, AbstractAlarm alarm, long nextAlarm, int state) {
		this.id = id;
		this.className = className;
		this.accountId = alarm.accountId;
		this.accountDisplayName = alarm.accountDisplayName;
		this.calendarId = alarm.calendarId;
		this.calendarDisplayName = alarm.calendarDisplayName;
		this.calendarColor = alarm.calendarColor;
		this.calendarVisible = alarm.calendarVisible;
		this.eventId = alarm.eventId;
		this.title = alarm.title;
		this.description = alarm.description;
		this.location = alarm.location;
		this.color = alarm.color;
		this.eventType = alarm.eventType;
		this.instanceId = alarm.instanceId;
		this.begin = alarm.begin;
		this.end = alarm.end;
		this.allDay = alarm.allDay;
		this.nextAlarm = nextAlarm;
		this.originalAlarm = alarm.originalAlarm;
		this.source = alarm.source;
		this.repeats = alarm.repeats;
		this.silenced = alarm.silenced;
		this.state = state;
	}

	/**
	 * Keeps the source record's className.
	 */
	AbstractAlarm(long id, AbstractAlarm alarm, long nextAlarm, int state) {
		this(id, alarm.className, alarm, nextAlarm, state);
	}
	
	/**
	 * Fields must be read in writeToParcel's order; reordering only one side shifts and corrupts
	 * every later field. Strings are trimmed because a null was written as a single space, so a
	 * null accountId comes back as "" rather than null.
	 */
	AbstractAlarm(Parcel in) {
		this.id = in.readLong();
		this.className = in.readString().trim();
		this.accountId = in.readString().trim();
		this.accountDisplayName = in.readString().trim();
		this.calendarId = in.readLong();
		this.calendarDisplayName = in.readString().trim();
		this.calendarColor = in.readInt();
		// Booleans travel as ints, and any non-zero value reads as true.
		this.calendarVisible = in.readInt() != 0;
		this.eventId = in.readLong();
		this.title = in.readString().trim();
		this.description = in.readString().trim();
		this.location = in.readString().trim();
		this.color = in.readInt();
		this.eventType = in.readInt();
		this.instanceId = in.readLong();
		this.begin = in.readLong();
		this.end = in.readLong();
		this.allDay = in.readInt() != 0;
		this.nextAlarm = in.readLong();
		this.originalAlarm = in.readLong();
		this.source = in.readString().trim();
		this.repeats = in.readInt();
		this.silenced = in.readInt() != 0;
		this.state = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		// Null strings are written as one space so that every field slot always holds a string.
		out.writeString((this.className == null)?" ":this.className);
		out.writeString((this.accountId == null)?" ":this.accountId);
		out.writeString((this.accountDisplayName == null)?" ":this.accountDisplayName);
		out.writeLong(this.calendarId);
		out.writeString((this.calendarDisplayName == null)?" ":this.calendarDisplayName);
		out.writeInt(calendarColor);
		out.writeInt(this.calendarVisible?1:0);
		out.writeLong(this.eventId);
		out.writeString((this.title == null)?" ":this.title);
		out.writeString((this.description == null)?" ":this.description);
		out.writeString((this.location == null)?" ":this.location);
		out.writeInt(this.color);
		out.writeInt(this.eventType);
		out.writeLong(this.instanceId);
		out.writeLong(this.begin);
		out.writeLong(this.end);
		out.writeInt(this.allDay?1:0);
		out.writeLong(this.nextAlarm);
		out.writeLong(this.originalAlarm);
		out.writeString((this.source == null)?" ":this.source);
		out.writeInt(this.repeats);
		out.writeInt(this.silenced?1:0);
		out.writeInt(this.state);
	}
	
	/**
	 * Two records refer to the same event when both the event id and the driver source match.
	 */
	public boolean refersToSameEvent(AbstractAlarm alarm) {
		if (this.eventId != alarm.eventId) return false;
		if (!this.source.equals(alarm.source)) return false;
		return true;
	}
	
	/**
	 * Beyond the same event, either the instance ids match or begin and end are identical. So two
	 * records with different instance ids but the same time span still count as the same instance.
	 */
	public boolean refersToSameEventInstance(AbstractAlarm alarm) {
		if (!refersToSameEvent(alarm)) return false;
		if (this.instanceId == alarm.instanceId) return true;
		if ((this.begin == alarm.begin) && (this.end == alarm.end)) return true;
		return false;
	}
	
	/**
	 * Full equality also compares next alarm time, event type, state and originating class. Title,
	 * description, location and repeats are not compared.
	 */
	public boolean isEquals(AbstractAlarm alarm) {
		if (!refersToSameEventInstance(alarm)) return false;
		if (this.nextAlarm != alarm.nextAlarm) return false;
		if (this.eventType != alarm.eventType) return false;
		if (this.state != alarm.state) return false;
		if (!this.className.equals(alarm.className)) return false;
		return true;
	}
}
