package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import java.util.ArrayList;
import java.util.List;

/* This class stores the user application preferences.
 */

public class ApplicationPreferences {
	// Week days descriptions and internal values
    
    public static String[] WEEK_DAYS_DESCRIPTIONS;
    /**
     * This must be assigned before any period description is built, with each entry matching the
     * description at the same index in WEEK_DAYS_DESCRIPTIONS.
     */
    public static String[] WEEK_DAYS_VALUES;
    
	// -------------------------------------------------------------------------------------------------------------
	// CALENDAR CLASS
	// -------------------------------------------------------------------------------------------------------------

    public static class CalendarColor {
        private static final String CALENDAR_COLOR_PREFERENCE_PREFIX = "calendar-color";
        
        private static String getPreferenceKey(long calendarId) {
        	// For example, calendar 42 gives the key "calendar-color-42".
        	return String.format("%s-%d", CALENDAR_COLOR_PREFERENCE_PREFIX, calendarId);
        }
        
        public static int getColor(long calendarId, int defaultColor) {
        	return getInteger(getPreferenceKey(calendarId), defaultColor);
        }
        
        public static void setColor(long calendarId, int color) {
        	putInteger(getPreferenceKey(calendarId), color);
        }
        
        public static void unsetColor(long calendarId) {
        	removeKey(getPreferenceKey(calendarId));
        }
    }

    public static class Calendar {
        /**
         * These are inner classes, so every instance needs an enclosing Calendar instance.
         */
        public abstract class DontDisturbPeriod {
        	private long iStartHour = 0L, iEndHour = 0L;
        	DontDisturbPeriod(long startHour, long endHour) { set(startHour, endHour); }
        	DontDisturbPeriod(DontDisturbPeriod p) { set(iStartHour, iEndHour); }
            
            protected void set(long startHour, long endHour) { iStartHour = startHour; iEndHour = endHour; }
            
            // Returns the day of week number of given day (one for
            // sunday, seven for saturday)
            protected int getDayNumber(String day) {
                // Unknown names, including null, map to 1 like sunday.
                if ("monday".equals(day)) { return 2; }
                else if ("tuesday".equals(day)) { return 3; }
                else if ("wednesday".equals(day)) { return 4; }
                else if ("thursday".equals(day)) { return 5; }
                else if ("friday".equals(day)) { return 6; }
                else if ("saturday".equals(day)) { return 7; }
                else { return 1; }
            }
            
            /**
             * Both "sunday" and any unknown value give "monday".
             */
            protected String getNextDay(String day) {
            	if ("monday".equals(day)) { return "tuesday"; }
            	else if ("tuesday".equals(day)) { return "wednesday"; }
            	else if ("wednesday".equals(day)) { return "thursday"; }
            	else if ("thursday".equals(day)) { return "friday"; }
            	else if ("friday".equals(day)) { return "saturday"; }
            	else if ("saturday".equals(day)) { return "sunday"; }
            	else { return "monday"; }
            }
            
            // Returns a description of given day of week
            protected String getDayDescription(String day) {
                // This relies on WEEK_DAYS_VALUES and WEEK_DAYS_DESCRIPTIONS being assigned and
                // index-aligned. A value not found is returned as its own description.
                for (int i = 0, c = WEEK_DAYS_VALUES.length; i < c; i++) {
                    if (WEEK_DAYS_VALUES[i].equals(day)) { return WEEK_DAYS_DESCRIPTIONS[i]; }
                }
                return day;
            }
            
            // Returns the timestamp of initial time of this dont disturb period
            public long getStartHour() { return iStartHour; }
            public String getStartHourDescription() { return DateTimeUtilities.getStringTimeForDayTime(getContext(), getStartHour(), false); }
            // Returns the description of the time of the dont disturb period's
            // initial time
            
            // Returns the timestamp of the final time of this dont disturb period
            public long getEndHour() { return iEndHour; }
            public String getEndHourDescription() { return DateTimeUtilities.getStringTimeForDayTime(getContext(), getEndHour(), false); }
            // Returns the description of the time of the dont disturb period's
            // final time
            
            // Returns this dont disturb period description
            public abstract String describe();
            
            // Returns if given day of week and time are into of this dont
            // disturb period
            protected abstract boolean inRange(int day, long time);
            
            /** Returns if this period is properly set (for example, its start and end time are not the same)
             */
            public abstract boolean isValid();
        }
        
        public class DontDisturbPeriodSimple extends DontDisturbPeriod {
            private String iStartDay = null, iEndDay = null;
            private int iStartDayNumber = 0, iEndDayNumber = 0;
        	DontDisturbPeriodSimple(String startDay, long startHour, String endDay, long endHour) {
        		super(startHour, endHour);
        		set(startDay, endDay);
        	}
        	/**
        	 * All four values are taken from p by this set call.
        	 */
        	DontDisturbPeriodSimple(DontDisturbPeriodSimple p) { super(p); set(p.iStartDay, p.getStartHour(), p.iEndDay, p.getEndHour()); }
            
            public String getStartDay() { return iStartDay; }
            public String getStartDayDescription() { return getDayDescription(iStartDay); }

            public String getEndDay() { return iEndDay; }
            public String getEndDayDescription() { return getDayDescription(iEndDay); }
            
            private void set(String startDay, String endDay) {
            	iStartDay = startDay;
            	iStartDayNumber = getDayNumber(iStartDay);
            	iEndDay = endDay;
            	iEndDayNumber = getDayNumber(iEndDay);
            }
                        
            protected void set(String startDay, long startHour, String endDay, long endHour) {
            	set(startDay, endDay);
            	set(startHour, endHour);
            }
            
            // Returns this dont disturb period description
            public String describe() {
                return getContext().getString(
                        R.string.dont_disturb_period_description,
                        getStartDayDescription(),
                        getStartHourDescription(),
                        getEndDayDescription(),
                        getEndHourDescription());
            }
            
            // Returns if both a pair of day of week and day time are included
            // into this dont disturb period
            protected boolean inRange(int day, long time) {
            	// The day and time checks are delegated using the day numbers cached by set, so
            	// set must run whenever a day changes.
            	boolean r = DateTimeUtilities.inRange(day, time, iStartDayNumber, getStartHour(), iEndDayNumber, getEndHour());
            	LogUtilities.show(this, String.format("Checking if %d-%d in range (%d-%d , %d-%d) returns %s", day, time, iStartDayNumber, getStartHour(), iEndDayNumber, getEndHour(), Boolean.toString(r)));
            	return r;
            }
            
            /**
             * A period is invalid only when both days are equal, with two nulls counting as equal,
             * and both hours are equal. monday 08:00 to monday 08:00 is invalid, while monday
             * 08:00 to tuesday 08:00 is valid.
             */
            public boolean isValid() { return (!(iStartDay == null ? iEndDay == null : iStartDay.equals(iEndDay)) || (getStartHour() != getEndHour())); }
        }
        
        public class DontDisturbPeriodRepeated extends DontDisturbPeriod {
            private String iDays[] = null;
            private int iDaysNumbers[] = null;
            private static final String DAYS_SEPARATOR = ",";
        	DontDisturbPeriodRepeated(String days[], long startHour, long endHour) {
        		super(startHour, endHour);
        		set(days);
        	}
        	/**
        	 * The days are split on commas; an empty string gives one empty entry, which
        	 * getDayNumber maps to 1.
        	 */
        	DontDisturbPeriodRepeated(String days, long startHour, long endHour) { this(days.split(DAYS_SEPARATOR), startHour, endHour); }
        	DontDisturbPeriodRepeated(DontDisturbPeriodRepeated p) { super(p); set(p.iDays, p.getStartHour(), p.getEndHour()); }
            
            private void set(String[] days) {
            	iDays = days;
                iDaysNumbers = new int[iDays.length];
                for (int i = 0; i < iDays.length; i++) iDaysNumbers[i] = getDayNumber(iDays[i]);            	
            }
            
            protected void set(String[] days, long startHour, long endHour) {
            	set(days);
            	set(startHour, endHour);
            }
            
            public String getDaysDescription() {
                String days[] = new String[iDays.length];
                for (int i = 0; i < iDays.length; i++) days[i] = getDayDescription(iDays[i]);
                return StringUtilities.join(days, getContext().getString(R.string.strings_middle_separator), getContext().getString(R.string.strings_and_separator));            	
            }
            protected String getStoreableDays() {
            	return StringUtilities.join(iDays, DAYS_SEPARATOR);
            }
            /**
             * This returns the stored array itself. Changing its contents does not update
             * iDaysNumbers.
             */
            public String[] getDays() { return iDays; }
            
            // Returns this dont disturb period description
        	public String describe() {
                // Equal hours are described by this branch as a single-day range.
                if (getStartHour() <= getEndHour()) {
                    int description;
                    String days[] = new String[iDays.length];
                    for (int i = 0, c = iDays.length; i < c; i++) days[i] = getDayDescription(iDays[i]);                    
                    if (iDays.length == 1) description = R.string.dont_disturb_period_repeated_one_day_start_hour_previous_than_end_hour;
                    else description = R.string.dont_disturb_period_repeated_more_than_one_day_start_hour_previous_than_end_hour;
                    return getContext().getString(
                    		description, StringUtilities.join(days, getContext().getString(R.string.strings_middle_separator), getContext().getString(R.string.strings_and_separator)),
                    		getStartHourDescription(), getEndHourDescription());
                } else {
                	StringBuilder description = new StringBuilder();
                	// When the period crosses midnight, each listed day gets its own line that
                	// ends on the following day.
                	for (String day : iDays) {
                		if (description.length() > 0) description.append("\n");
                		description.append(getContext().getString(R.string.dont_disturb_period_repeated_one_day_start_hour_later_than_end_hour,
                				getDayDescription(day), getStartHourDescription(),
                				getDayDescription(getNextDay(day)), getEndHourDescription()));
                	}
                	return description.toString();
                }
        	}
            
            // Returns if both a pair of day of week and day time are included
            // into this dont disturb period
            protected boolean inRange(int day, long time) {
        		long startHour = getStartHour(), endHour = getEndHour();
        		boolean in = false;
            	for (int dayNumber : iDaysNumbers) {
            		// Both bounds are inclusive. When startHour > endHour the period crosses
            		// midnight: it runs from startHour on a listed day to endHour on the following
            		// day. For example, with monday listed and hours 22:00 to 06:00, monday 23:00
            		// and tuesday 05:00 are in range, but monday 05:00 is not.
            		if (((startHour <= endHour) && (day == dayNumber) && (startHour <= time) && (time <= endHour)) ||
            			((startHour > endHour) && (day == dayNumber) && (startHour <= time)) ||
            			((startHour > endHour) && (day == getNexDayNumber(dayNumber)) && (time <= endHour))) {
            			in = true;
            			break;
            		}
            	}
            	LogUtilities.show(this, String.format("Checking if %d-%d in range (%s %d-%d) returns %s", day, time, StringUtilities.join(iDaysNumbers, ","), getStartHour(), getEndHour(), Boolean.toString(in)));
            	return in;
            }
            
            /**
             * Only the hours are checked; the listed days are not.
             */
            public boolean isValid() { return (getStartHour() != getEndHour()); }
            
            /**
             * This follows the getDayNumber numbering, so 7 (saturday) wraps to 1 (sunday). Any
             * value outside 2 to 6, including 1, gives 2.
             */
            private int getNexDayNumber(int previous) {
            	if (previous == 2) { return 3; }
            	else if (previous == 3) { return 4; }
            	else if (previous == 4) { return 5; }
            	else if (previous == 5) { return 6; }
            	else if (previous == 6) { return 7; }
            	else if (previous == 7) { return 1; }
            	else { return 2; }
            }
        }
    }
    
	// -------------------------------------------------------------------------------------------------------------
	// ACCOUNT CLASS
	// -------------------------------------------------------------------------------------------------------------
   
    public static boolean ACCOUNT_CALENDARS_VISIBLE_DEFAULT;
    
    public static class Account {
    	/**
    	 * For example, account "work" gives "account-calendars-visible-work".
    	 */
    	private static final String getKey(String prefix, String accountName) { return String.format("%s-%s", prefix, accountName); }
    	
        public static boolean areCalendarsVisible(String accountName) { return getBoolean(getKey("account-calendars-visible", accountName), ACCOUNT_CALENDARS_VISIBLE_DEFAULT); }
        public static void setCalendarsVisibility(String accountName, boolean visible) { putBoolean(getKey("account-calendars-visible", accountName), visible); }
    }

	// -------------------------------------------------------------------------------------------------------------
	// ONE CLICK SNOOZE INTERVALS CLASS
	// -------------------------------------------------------------------------------------------------------------
   
    public static class OneClickSnoozeIntervals {
    	private static final int DEFAULT_ONE_CLICK_SNOOZE_INTERVALS = 5;
    	
    	/**
    	 * These keys are stored in preferences, so they must not change. Indices 0 to 3 use words
    	 * and later ones use digits, e.g. index 4 gives "one-click-snooze-interval-4".
    	 */
    	private static String getKey(int index) {
    		if (index == 0) return String.format("%s-%s", "one-click-snooze-interval", "one");
    		else if (index == 1) return String.format("%s-%s", "one-click-snooze-interval", "two");
    		else if (index == 2) return String.format("%s-%s", "one-click-snooze-interval", "three");
    		else if (index == 3) return String.format("%s-%s", "one-click-snooze-interval", "four");
    		else return String.format("%s-%d", "one-click-snooze-interval", index);
    	}
    	
    	/**
    	 * Only indices 0 to 4 have defaults, matching DEFAULT_ONE_CLICK_SNOOZE_INTERVALS. Other
    	 * indices give null.
    	 */
    	private static String getDefaultValue(int index) {
    		if (index == 0) return getContext().getString(R.string.one_click_snooze_interval_one_default);
    		else if (index == 1) return getContext().getString(R.string.one_click_snooze_interval_two_default);
    		else if (index == 2) return getContext().getString(R.string.one_click_snooze_interval_three_default);
    		else if (index == 3) return getContext().getString(R.string.one_click_snooze_interval_four_default);
    		else if (index == 4) return getContext().getString(R.string.one_click_snooze_interval_five_default);
    		return null;
    	}
    	
    	private static String getValue(int index) {
    		return getString(getKey(index), getDefaultValue(index));
    	}
    	
    	public static List<String> getValues() {
    		List<String> values = new ArrayList<String>();
    		for (int index = 0, c = getCount(); index < c; index++) {
    			String value = getValue(index);
    	        // Indices with neither a stored value nor a default are left out, so the list can
    	        // be shorter than getCount().
    	        if(value!=null)
    			    values.add(value);
    		}
    		return values;
    	}
    	
    	public static void setValues(List<String> values) {
    		putInteger("one-click-snooze-intervals", 0);
    		for (int index = getCount() - 1; index >= 0; index--) removeKey(getKey(index));
    		if (values != null) {
        		for (int index = 0, c = values.size(); index < c; index++) putString(getKey(index), values.get(index));
    		}
    		// The count is written last and equals the list size; a null list stores 0.
    		putInteger("one-click-snooze-intervals", (values != null ? values.size() : 0));
    	}
    	
    	/**
    	 * When no count has been stored, the five default intervals are used.
    	 */
    	public static int getCount() { return getInteger("one-click-snooze-intervals", DEFAULT_ONE_CLICK_SNOOZE_INTERVALS); }

        public static String getValue(SetSnoozeTimeDialog dialog) { return SnoozeTimes.getValue(dialog); }
        public static SetSnoozeTimeDialog getUpdateDialog(Activity activity, String value) { return SnoozeTimes.getUpdateDialog(activity, value); }

    	public static String getLongDescription(String value) { return SnoozeTimes.getLongDescription(value); }
    	public static String getShortDescription(String value, AbstractAlarm alarm) {
    		Context context = getContext();
    		// The value has the form "<millis>:<type>". A missing or unrecognised type keeps the
    		// after-current-time abbreviation.
    		String[] parts = value.split(":"), values = new String[] {    				
    				"after-current-time",
    				"before-event-begin",
    				"before-event-end" };
    		int[] types = new int[] {
    				R.string.snooze_based_on_now_abbreviation,
    				R.string.snooze_based_on_event_begin_abbreviation,
    				R.string.snooze_based_on_event_end_abbreviation };
    		int type = types[0];
    		if (parts.length == 2) {
        		for (int i = 0; i < 3; i++) {
        			if (values[i].equals(parts[1])) { type = types[i]; break; }
        		}    			
    		}
    		long snoozeTime = getOneClickSnoozeInterval(value, alarm);
    		// A zero offset makes the snooze time equal the event time, so the fixed at-event text
    		// is shown instead of a quantity.
    		if ((type == R.string.snooze_based_on_event_begin_abbreviation) && (snoozeTime == alarm.begin)) {
    			return context.getString(R.string.at_event_begin);
    		} else if ((type == R.string.snooze_based_on_event_end_abbreviation) && (snoozeTime == alarm.end)) {
    			return context.getString(R.string.at_event_end);
    		} else {
    	    	// 0 is labelled today and -1 tomorrow; any other count uses the full date with
    	    	// week day.
    	    	long days = DateTimeUtilities.getDays(snoozeTime, System.currentTimeMillis());
    	    	if (days == 0) {
    	    		return context.getString(type,
    	    				SnoozeTimes.getQuantityDescription(value, true),
    	    				context.getString(R.string.date_time,
    	    						context.getString(R.string.today),
    	    						DateTimeUtilities.getStringTime(context, snoozeTime, false)));
    	    	} else if (days == -1) {
    	    		return context.getString(type,
    	    				SnoozeTimes.getQuantityDescription(value, true),
    	    				context.getString(R.string.date_time,
    	    						context.getString(R.string.tomorrow),
    	    						DateTimeUtilities.getStringTime(context, snoozeTime, false)));
    	    	} else {
    	    		return context.getString(type,
    	    				SnoozeTimes.getQuantityDescription(value, true),
    	    				DateTimeUtilities.getStringDateTime(context, R.string.date_time, snoozeTime, false, R.string.date_with_week_day));
    	    	}
    		}
    	}
    	
    	public static long getOneClickSnoozeInterval(String value, AbstractAlarm alarm) { return SnoozeTimes.getSnoozeTime(value, alarm); }
    	
        public static String[] getParts(String value) { return SnoozeTimes.getParts(value); }
    }
    
	// -------------------------------------------------------------------------------------------------------------
	// SNOOZE TIMES CLASS
	// -------------------------------------------------------------------------------------------------------------
    
    private static class SnoozeTimes {
        private static final String[] TYPES_VALUES = new String[] {
    		"after-current-time",
    		"before-event-begin",
    		"before-event-end"
    	};
        
        public static String getValue(SetSnoozeTimeDialog dialog) {
            // The stored value is the milliseconds, a colon and the type name. For example, if the
            // multiplier is 3600000, number is 2 and type is 1, the result is
            // "7200000:before-event-begin".
            return String.format("%d%s%s",
            		(dialog.getFormatMultiplier() * dialog.getNumber()),
                    ":",
            		TYPES_VALUES[dialog.getType()]);    	
        }

        public static SetSnoozeTimeDialog getUpdateDialog(Activity activity, String value) {
            // With no value, the dialog opens at one minute after the current time.
            if (value == null) value = "60000";
            SetSnoozeTimeDialog dialog;
            String[] values = value.split(":");
            long mills = Long.parseLong(values[0]);
            int number = 0, format = 0, type = 0;
            
            // The largest unit that divides the value exactly is chosen: 7200000 gives 2 hours and
            // 5400000 gives 90 minutes. 0 is divisible by a day, so it gives 0 days. A value under
            // a minute is shown as 1 minute.
            if ((mills % DateUtils.DAY_IN_MILLIS) == 0) {
            	number = (int) (mills / DateUtils.DAY_IN_MILLIS);
            	format = 2;
            } else if ((mills % DateUtils.HOUR_IN_MILLIS) == 0) {
            	number = (int) (mills / DateUtils.HOUR_IN_MILLIS);
            	format = 1;
            } else {
            	number = Math.max(1, (int) (mills / DateUtils.MINUTE_IN_MILLIS));
            	format = 0;
            }
            
            if (values.length == 2) {
        		for (int i = 0, c = TYPES_VALUES.length; i < c; i++) {
        			if (TYPES_VALUES[i].equals(values[1])) { type = i; break; }
        		}
            }
            
            // The type and unit label arrays must stay in the order of TYPES_VALUES and of
            // minutes, hours, days, because type and format are used as indexes into them.
            dialog = new SetSnoozeTimeDialog(activity,
            		getContext().getString(R.string.select_snooze_time),
            		getContext().getString(R.string.interval_selection_title),
    				new String[] {
    					getContext().getString(R.string.snooze_based_on_current_time_description_min),
    					getContext().getString(R.string.snooze_based_on_event_begin_description_min),
    					getContext().getString(R.string.snooze_based_on_event_end_description_min) },
    				type,
    				new String[] {
    					getContext().getString(R.string.minutes_description),
    					getContext().getString(R.string.hours_description),
    					getContext().getString(R.string.days_description) },
    				format,
    				new long[] { DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS },
    				new int[] { ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? 2 : 1), 1, 1 },
    				number,
    				new int[] { 59, 23, 60 },
    				new boolean[] { true, false, false });
        	return dialog;
        }
        
        protected static String getQuantityDescription(String value, boolean shortDescription) {
        	long mills = Long.parseLong(value.split(":")[0]);
        	String description;
            // This uses the same unit choice as getUpdateDialog, so 5400000 is described as 90
            // minutes and 86400000 as 1 day.
            if ((mills % DateUtils.DAY_IN_MILLIS) == 0) description = getContext().getResources().getQuantityString(shortDescription ? R.plurals.days_short_value : R.plurals.days_value, (int) (mills / DateUtils.DAY_IN_MILLIS), (int) (mills / DateUtils.DAY_IN_MILLIS));
            else if ((mills % DateUtils.HOUR_IN_MILLIS) == 0) description = getContext().getResources().getQuantityString(shortDescription ? R.plurals.hours_short_value : R.plurals.hours_value, (int) (mills / DateUtils.HOUR_IN_MILLIS), (int) (mills / DateUtils.HOUR_IN_MILLIS));
            else description = getContext().getResources().getQuantityString(shortDescription ? R.plurals.minutes_short_value : R.plurals.minutes_value, Math.max(1, (int) (mills / DateUtils.MINUTE_IN_MILLIS)), Math.max(1, (int) (mills / DateUtils.MINUTE_IN_MILLIS)));
            return description;
        }
        
    	public static String getLongDescription(String value) {
    		int[] types = new int[] {
    				R.string.interval_value_based_on_current_time,
    				R.string.interval_value_based_on_event_begin_time,
    				R.string.interval_value_based_on_event_end_time };
    		int[] longDescriptions = new int[] {
    				0,
    				R.string.at_event_begin,
    				R.string.at_event_end };
    		String[] parts = value.split(":");
    		int type = types[0], longDescription = longDescriptions[0];
    		if (parts.length == 2) {
    			for (int i = 0, c = TYPES_VALUES.length; i < c; i++) {
    				if (TYPES_VALUES[i].equals(parts[1])) {
    					type = types[i];
    					longDescription = longDescriptions[i];
    					break;
    				}
    			}
    		}
    		// A zero offset based on event begin or end is described as happening at that moment.
    		// Zero after current time has no such text, which the 0 entry marks, so it falls
    		// through to the quantity text.
    		if ((Long.parseLong(parts[0]) == 0) && (longDescription != 0)) return getContext().getString(longDescription);
    		else return getContext().getString(type, getQuantityDescription(value, false));
    	}
    	
    	public static long getSnoozeTime(String value, AbstractAlarm alarm) {
    		long[] baseTimes = new long[] { System.currentTimeMillis(), alarm.begin, alarm.end };
    		long[] baseFactors = new long[] { 1, -1, -1 };
    		String[] parts = value.split(":");
    		if (parts.length == 2) {
        		for (int i = 0, c = TYPES_VALUES.length; i < c; i++) {
        			if (TYPES_VALUES[i].equals(parts[1])) {
        				long part = Long.parseLong(parts[0]);
        				// For after-current-time the offset is added to now. For the event types
        				// it is subtracted from alarm.begin or alarm.end, e.g.
        				// "1800000:before-event-begin" gives begin - 1800000. A positive offset
        				// under one minute is raised to one minute ("30000" gives now + 60000),
        				// while zero and negative offsets are used unchanged.
        				return baseTimes[i] + ((part > 0 ? Math.max(DateUtils.MINUTE_IN_MILLIS, part) : part) * baseFactors[i]);
        			}
        		}
    		}
    		// A missing or unknown type is treated as after-current-time.
    		long part = Long.parseLong(parts[0]);
			return baseTimes[0] + ((part > 0 ? Math.max(DateUtils.MINUTE_IN_MILLIS, part) : part) * baseFactors[0]);
    	}
    	
    	public static String[] getParts(String originalValue) {
            String[] values = originalValue.split(":");
            // A value without a type gets the after-current-time default. Values with more than
            // one colon are returned split as they are.
            if (values.length == 1) values = new String[] { values[0], "after-current-time" };
            return values;
    	}
    }
}
