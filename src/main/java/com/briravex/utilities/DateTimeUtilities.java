package com.briravex.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time arithmetic on the device's local calendar, and the texts shown for dates and times.
 * Format resources (such as R.string.date_time) take the date and the time as %1$s and %2$s; date
 * resources (such as R.string.date_with_week_day) hold a SimpleDateFormat pattern.
 */
public class DateTimeUtilities {
	private static final long DAY = 24L * 60L * 60L * 1000L;
	/** Julian day number of 1970-01-01. */
	private static final long EPOCH_JULIAN_DAY = 2440588L;

	public static long toMidnightTime(long aTime) {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(aTime);
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		return mCalendar.getTimeInMillis();
	}

	public static long toMinuteStart(long aTime) {
		return aTime - (aTime % 60000L);
	}

	/**
	 * A time within the last aSeconds seconds of a minute is taken to the next minute's start, any
	 * other to its own minute's start.
	 */
	public static long toMinuteStart(long aTime, long aSeconds) {
		long mStart = toMinuteStart(aTime);
		return (aTime - mStart >= (60L - aSeconds) * 1000L) ? mStart + 60000L : mStart;
	}

	public static long toNextMinuteStart(long aTime) {
		return toMinuteStart(aTime) + 60000L;
	}

	/** Local calendar days from aFrom to aTo: 1 when aFrom is yesterday of aTo, -1 when tomorrow. */
	public static int getDays(long aFrom, long aTo) {
		return (int) (dayToJulian(aTo) - dayToJulian(aFrom));
	}

	/** The week day as a java.util.Calendar constant (Calendar.SUNDAY is 1). */
	public static int getWeekDay(long aTime) {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(aTime);
		return mCalendar.get(Calendar.DAY_OF_WEEK);
	}

	/** Milliseconds since the local midnight. */
	public static long getDayHourTime(long aTime) {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(aTime);
		return ((mCalendar.get(Calendar.HOUR_OF_DAY) * 60L + mCalendar.get(Calendar.MINUTE)) * 60L + mCalendar.get(Calendar.SECOND)) * 1000L + mCalendar.get(Calendar.MILLISECOND);
	}

	/** The Julian day number of the local date of aTime. */
	public static long dayToJulian(long aTime) {
		return Math.floorDiv(aTime + TimeZone.getDefault().getOffset(aTime), DAY) + EPOCH_JULIAN_DAY;
	}

	/** The local midnight that starts a Julian day. */
	public static long julianDayToTime(long aJulianDay) {
		Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		mCalendar.setTimeInMillis((aJulianDay - EPOCH_JULIAN_DAY) * DAY);
		Calendar mLocal = Calendar.getInstance();
		mLocal.clear();
		mLocal.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		return mLocal.getTimeInMillis();
	}

	/** Reads a local wall-clock time stored as milliseconds and gives the same instant in UTC. */
	public static long convertToUTC(long aTime) {
		return aTime - TimeZone.getDefault().getOffset(aTime);
	}

	/**
	 * Whether a week day and day time lie in a weekly period from aStartDay at aStartTime to aEndDay
	 * at aEndTime, both included; a period whose start comes after its end goes on over the week's
	 * end.
	 */
	public static boolean inRange(int aDay, long aTime, int aStartDay, long aStartTime, int aEndDay, long aEndTime) {
		long mMoment = (aDay - 1) * DAY + aTime, mStart = (aStartDay - 1) * DAY + aStartTime, mEnd = (aEndDay - 1) * DAY + aEndTime;
		return (mStart <= mEnd) ? (mStart <= mMoment && mMoment <= mEnd) : (mMoment >= mStart || mMoment <= mEnd);
	}

	public static String getStringTime(Context aContext, long aTime, boolean aWithSeconds) {
		return new SimpleDateFormat(aWithSeconds ? "HH:mm:ss" : "HH:mm", Locale.getDefault()).format(new Date(aTime));
	}

	/** A time of day given as milliseconds since midnight. */
	public static String getStringTimeForDayTime(Context aContext, long aDayTime, boolean aWithSeconds) {
		return getStringTime(aContext, toMidnightTime(System.currentTimeMillis()) + aDayTime, aWithSeconds);
	}

	public static String getStringDate(Context aContext, long aTime, int aDateFormatId) {
		DateFormat mFormat = (aDateFormatId == 0) ? DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
				: new SimpleDateFormat(aContext.getString(aDateFormatId), Locale.getDefault());
		return mFormat.format(new Date(aTime));
	}

	public static String getStringDateTime(Context aContext, int aFormatId, long aTime, boolean aWithSeconds, int aDateFormatId) {
		String mDate = getStringDate(aContext, aTime, aDateFormatId), mTime = getStringTime(aContext, aTime, aWithSeconds);
		return (aFormatId == 0) ? String.format("%s %s", mDate, mTime) : aContext.getString(aFormatId, mDate, mTime);
	}

	public static String getTimeString(long aTime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(aTime));
	}

	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}
}
