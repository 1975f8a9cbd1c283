/*
 * Copies a device calendar's fields into an immutable value that can be passed in Intents as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order: long, four strings, color, visibility flag, type. A null string is written as a single
 * space and trimmed on the way back, so it arrives as an empty string, never null.
 */
package com.briravex.calendareventsnotifier;

import android.os.Parcel;
import android.os.Parcelable;

public class CalendarParcelable implements Parcelable {
	public final long id;
	public final String accountId;
	public final String accountName;
	public final String name;
	public final String displayName;
	public final int color;
	public final boolean visible;
	public final int type;

	CalendarParcelable(DeviceCalendarDriver.Calendar calendar) {
		this.id = calendar.id;
		this.accountId = calendar.account.id;
		this.accountName = calendar.account.displayName;
		this.name = calendar.name;
		this.displayName = calendar.displayName;
		this.color = calendar.color;
		this.visible = calendar.isVisible();
		this.type = calendar.type;
	}
	
    CalendarParcelable(Parcel in) {
    	this.id = in.readLong();
    	// Trimming turns the one-space null placeholder into "" and also strips surrounding
    	// whitespace from real values.
    	this.accountId = in.readString().trim();
    	this.accountName = in.readString().trim();
    	this.name = in.readString().trim();
    	this.displayName = in.readString().trim();
    	this.color = in.readInt();
    	// Visibility travels as an int, 1 for true and 0 for false, matching writeToParcel.
    	this.visible = ((in.readInt() != 0) ? true : false);
    	this.type = in.readInt();
    }

	@SuppressWarnings("rawtypes")
    public static final Creator<CalendarParcelable> CREATOR = new Creator() {
		public CalendarParcelable createFromParcel(Parcel in) {
            return new CalendarParcelable(in);
        }

        public CalendarParcelable[] newArray(int size) {
            return new CalendarParcelable[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(id);
    	// The write order here must stay in step with the Parcel constructor, or fields are read
    	// into the wrong members.
    	dest.writeString((accountId == null) ? " " : accountId);
    	dest.writeString((accountName == null) ? " " : accountName);
    	dest.writeString((name == null) ? " " : name);
    	dest.writeString((displayName == null) ? " " : displayName);
    	dest.writeInt(color);
    	dest.writeInt((visible) ? 1 : 0);
    	dest.writeInt(type);
	}
}
