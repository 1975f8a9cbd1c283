/*
 * Lets the user pick a snooze time for an alarm through a chain of dialogs and reports the chosen
 * absolute time in epoch milliseconds to a callback. show() opens a list made of one-click
 * intervals or recently used delays, followed by fixed entries for a custom delay, a delay
 * relative to event begin or end, and an explicit date and time. Picking a fixed entry opens a
 * sub-dialog. When the sub-dialog is dismissed without an accepted time, the list is shown again.
 * Two flags coordinate which dismissal is final, so the dismiss listener runs once, when the whole
 * chain ends. SnoozeTimesCache keeps recently used delays in preferences, in insertion order.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.briravex.dialogs.DateTimeSelectionDialog;
import com.briravex.dialogs.ListSelectionByClickDialog;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.utilities.DateTimeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectSnoozeTimeDialog {
	public interface OnDismissListener {
		public void onDismiss (SelectSnoozeTimeDialog dialog);
	};
	
	public interface OnSnoozeTimeSelected {
		public void onSnoozeTimeSelected(SelectSnoozeTimeDialog dialog, long snoozeTime);
	};
	private static final String SET_SNOOZE_INTERVAL = "set-snooze-interval";
	private static final String SNOOZE_BASED_ON_EVENT_BEGIN = "snooze-based-on-event-begin";
	private static final String SNOOZE_BASED_ON_EVENT_END = "snooze-based-on-event-end";
	private static final String SNOOZE_UNTIL_DATE_TIME = "snooze-until-date-time";
	private static final String DELTA_FROM_NOW_PREFIX = "+";
	
	public int tag = 0;
	private final Activity iActivity;
	private final AbstractAlarm iAlarm;
	private final OnSnoozeTimeSelected iOnSnoozeTimeSelectedListener;
	private OnDismissListener iOnDismissListener;
	/**
	 * Recently used delays in milliseconds, without the "+" prefix, sorted ascending once at
	 * construction.
	 */
	private final List<String> iSnoozeTimesCache;
	/**
	 * Null when the caller opted out or the preference is off; otherwise holds raw keys that
	 * OneClickSnoozeIntervals.getParts splits.
	 */
	private final List<String> iOnClickSnoozeIntervals;
	/**
	 * When set, the list is never shown: show() goes straight to the custom delay dialog, and a
	 * rejected time ends the chain instead of returning to the list.
	 */
	private final boolean iSimpleSnoozeButton;
	/**
	 * True while a sub-dialog is open and no time has been accepted, so dismissing it returns to
	 * the list.
	 */
	private boolean iListSelectionNeedsToBeShown;
	/**
	 * True when dismissing the list should end the chain; cleared when the list hands control to a
	 * sub-dialog.
	 */
	private boolean iDialogEnded;
										
	SelectSnoozeTimeDialog (Activity activity, AbstractAlarm alarm, boolean considerOneClickIntervals, OnSnoozeTimeSelected listener, OnDismissListener dismissListener) {
		iActivity = activity;
		iAlarm = alarm;
		iOnSnoozeTimeSelectedListener = listener;
		iOnDismissListener = dismissListener;
		iOnClickSnoozeIntervals = (considerOneClickIntervals && ApplicationPreferences.getBoolean("enable-one-click-snooze-intervals", ApplicationPreferences.ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT)) ? ApplicationPreferences.OneClickSnoozeIntervals.getValues() : null;
		iSimpleSnoozeButton = ApplicationPreferences.getBoolean("simple-snooze-button", ApplicationPreferences.SIMPLE_SNOOZE_BUTTON_DEFAULT);
		iSnoozeTimesCache = SnoozeTimesCache.getValues();
		// Cache values have no "+" prefix, so the comparator parses them as plain numbers, which
		// orders them by ascending delay.
		Collections.sort(iSnoozeTimesCache, new SnoozeTimesComparator(System.currentTimeMillis()));
	}
	
	private Activity getActivity() { return iActivity; }
	
	private String getString(int resourceId) { return iActivity.getString(resourceId); }
	
	/**
	 * The type is a string resource id used both as the dialog's description and to pick the base
	 * time for the delay.
	 */
	private void showCustomDelaySelector (final int type) {
		SetSnoozeTimeDialog dialog = new SetSnoozeTimeDialog (getActivity(), getString(R.string.select_snooze_time),
				getString(type),
				ApplicationPreferences.Intervals.getIntervalMultipliersStrings(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES), 0,
				ApplicationPreferences.Intervals.getIntervalMultipliersValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES), 
				ApplicationPreferences.Intervals.getIntervalMultipliersMinValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES), 5,
				ApplicationPreferences.Intervals.getIntervalMultipliersMaxValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SetSnoozeTimeDialog snoozeDialog = (SetSnoozeTimeDialog) dialog;
				// The delay is the chosen unit multiplier times the entered number, for example
				// 60000 × 15 = 900000 ms.
				long snoozeDelay = snoozeDialog.getFormatMultiplier() * snoozeDialog.getNumber();
				// Only delays counted from now are remembered; delays counted back from the event
				// are not.
				if (type == R.string.snooze_based_on_current_time_description) SnoozeTimesCache.addValue(Long.toString(snoozeDelay));
				long snoozeTime = System.currentTimeMillis() + snoozeDelay;
				// Event-based delays count backwards. With begin = 10,000,000 and a delay of
				// 900,000, the snooze time is 9,100,000.
				if (type == R.string.snooze_based_on_event_begin) snoozeTime = iAlarm.begin - snoozeDelay;
				else if (type == R.string.snooze_based_on_event_end) snoozeTime = iAlarm.end - snoozeDelay;
				// A time already in the past is rejected, and the flag stays set so the list
				// reappears on dismiss.
				if (snoozeTime < System.currentTimeMillis()) {
					Main.showToast(getActivity(), R.string.cant_snooze_alert, "on-error");
					iListSelectionNeedsToBeShown = true;
				} else {
					iOnSnoozeTimeSelectedListener.onSnoozeTimeSelected(getObject(), snoozeTime);
					iListSelectionNeedsToBeShown = false;
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogAux) {
				// Dismissal reads the flag left by the accept handler. In simple mode there is no
				// list to return to, so the chain ends.
				if (iListSelectionNeedsToBeShown && ! iSimpleSnoozeButton) { showListSelection(); }
				else if (iOnDismissListener != null) { iOnDismissListener.onDismiss(getObject()); }
			}
		});
		// Set before showing so that Cancel or back, which skip the accept handler, lead back to
		// the list.
		iListSelectionNeedsToBeShown = true;
		dialog.show();
	}
	
	private void showDateTimeSelector () {
		DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getActivity(), getString(R.string.snooze_until_date_time), System.currentTimeMillis(), new DateTimeSelectionDialog.Options(
				ApplicationPreferences.getInteger("time-pickers-delta", ApplicationPreferences.TIME_PICKERS_DELTA_DEFAULT),
				System.currentTimeMillis()));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker is bounded below by the current time, so its result is accepted
				// without a past-time check.
				iOnSnoozeTimeSelectedListener.onSnoozeTimeSelected(getObject(), ((DateTimeSelectionDialog) dialog).getTime());
				iListSelectionNeedsToBeShown = false;
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogAux) {
				if (iListSelectionNeedsToBeShown) { showListSelection(); }
				else if (iOnDismissListener != null) { iOnDismissListener.onDismiss(getObject()); }
			}
		});
		iListSelectionNeedsToBeShown = true;
		dialog.show();
	}
	
	/**
	 * Returns null for a time that should not be offered: an earlier day, or today at or before
	 * now. A day count of 0 gets the today label, -1 gets the tomorrow label, and other counts get
	 * a full date with an optional week day.
	 */
	private String getFutureDateTimeString(long dateTime, long currentTime, boolean showWeekDay) {
		String aux;
		int daysCount = DateTimeUtilities.getDays(dateTime, currentTime);
		if (daysCount > 0 || (daysCount == 0 && dateTime <= currentTime)) aux = null;
		else if (daysCount == 0 && dateTime > currentTime) aux = getActivity().getString(R.string.date_time, getActivity().getString(R.string.today), DateTimeUtilities.getStringTime(getActivity(), dateTime, false));
		else if (daysCount == -1) aux = getActivity().getString(R.string.date_time, getActivity().getString(R.string.tomorrow), DateTimeUtilities.getStringTime(getActivity(), dateTime, false));
		else aux = DateTimeUtilities.getStringDateTime(getActivity(), R.string.date_time, dateTime, false, showWeekDay ? R.string.date_with_week_day : 0);
		return aux;
	}
	
	/**
	 * Builds parallel lists of values and labels for the list dialog. A value "+delta" means delta
	 * milliseconds after the current time. A plain number is an absolute time counted back from
	 * event begin or end. Entries with an unknown mode, a zero time or a time already passed are
	 * dropped. The map also merges keys that resolve to the same value. Returns null when nothing
	 * survives, so the caller falls back to the recent-delay cache.
	 */
	public Object[] getOneClickSnoozeIntervalsValuesAndDescriptions (List<String> keys, AbstractAlarm alarm, long currentTime) {
		Map<String,String> intervalsMap = new HashMap<String,String>();
		for (int i=0, len=keys.size(); i<len; i++) {
			String[] aux = ApplicationPreferences.OneClickSnoozeIntervals.getParts(keys.get(i));
			if ((aux.length == 1) || (aux[1] == null) || (aux[1].isEmpty()) || ("after-current-time".equals(aux[1]))) intervalsMap.put(String.format("%s%s", DELTA_FROM_NOW_PREFIX, aux[0]), ApplicationPreferences.Intervals.getIntervalString(Long.parseLong(aux[0]), R.string.time_from_now));
			else {
				long delta = Long.parseLong(aux[0]), time;
				if ("before-event-begin".equals(aux[1])) time = alarm.begin - delta;
				else if ("before-event-end".equals(aux[1])) time = alarm.end - delta;
				else time = 0;
				if (time != 0) {
					// Only the label is computed from the time rounded to the start of its minute;
					// the stored key keeps the exact time.
					String description = getFutureDateTimeString(DateTimeUtilities.toMinuteStart(time), currentTime, true);
					if (description != null) intervalsMap.put(Long.toString(time), description);
				}
			}
		}
		if (intervalsMap.isEmpty()) { return null; }
		else {
			List<String> intervals = new ArrayList<String>(), names = new ArrayList<String>();
			intervals.addAll(intervalsMap.keySet());
			// Relative and absolute entries are interleaved by their effective time, using the
			// same current time that filtered them.
			Collections.sort(intervals, new SnoozeTimesComparator(currentTime));
			for (String interval : intervals) names.add(intervalsMap.get(interval));
			return new Object[] { intervals, names };
		}
	}
	
	private void showListSelection () {
		if (iSimpleSnoozeButton) showCustomDelaySelector(R.string.snooze_based_on_current_time_description);
		else {
			List<String> values = null, descriptions = null;
			long currentTime = System.currentTimeMillis();
			if (iOnClickSnoozeIntervals != null) {
				Object[] aux = getOneClickSnoozeIntervalsValuesAndDescriptions(iOnClickSnoozeIntervals, iAlarm, currentTime);
				if (aux != null) {
					values = (List<String>) aux[0];
					descriptions = (List<String>) aux[1];
				}
			}
			// Fallback used when one-click intervals are off or produced nothing.
			if (values == null) {
				values = new ArrayList<String>();
				descriptions = SnoozeTimesCache.getDescriptions(getActivity(), iSnoozeTimesCache);
				for (String interval : iSnoozeTimesCache) values.add(String.format("%s%s", DELTA_FROM_NOW_PREFIX, interval));
			}
			values.add(SET_SNOOZE_INTERVAL);
			descriptions.add(getString(R.string.set_custom_interval));
			// Event-relative options are offered only while that event boundary is still ahead.
			// The end option is also skipped when end equals begin, because it would duplicate the
			// begin option.
			if (iAlarm.begin > currentTime)
				{
				values.add(SNOOZE_BASED_ON_EVENT_BEGIN);
				descriptions.add(getString(R.string.snooze_based_on_event_begin));
				}
			if ((iAlarm.begin != iAlarm.end) && (iAlarm.end > currentTime)) {
				values.add(SNOOZE_BASED_ON_EVENT_END);
				descriptions.add(getString(R.string.snooze_based_on_event_end));
			}
			values.add(SNOOZE_UNTIL_DATE_TIME);
			descriptions.add(getString(R.string.snooze_until_date_time));
			// Set before showing so that Cancel or back on the list ends the chain.
			iDialogEnded = true;
			ListSelectionByClickDialog dialog = new ListSelectionByClickDialog(getActivity(), getString(R.string.select_snooze_time), descriptions, values, new ListSelectionByClickDialog.OnValueSelected() {
				@Override
				public void onSelected(ListSelectionByClickDialog dialog, String value) {
					// Cleared so the list's own dismissal does not fire the listener while a
					// sub-dialog takes over.
					iDialogEnded = false;
					if (SET_SNOOZE_INTERVAL.equals(value)) showCustomDelaySelector(R.string.snooze_based_on_current_time_description);
					else if (SNOOZE_BASED_ON_EVENT_BEGIN.equals(value)) showCustomDelaySelector(R.string.snooze_based_on_event_begin);
					else if (SNOOZE_BASED_ON_EVENT_END.equals(value)) showCustomDelaySelector(R.string.snooze_based_on_event_end);
					else if (SNOOZE_UNTIL_DATE_TIME.equals(value)) showDateTimeSelector();
					else {
						iDialogEnded = true;
						// Remaining values come from the list: "+" values are resolved against the
						// time of the click, and other values are already absolute.
						iOnSnoozeTimeSelectedListener.onSnoozeTimeSelected(getObject(), value.startsWith(DELTA_FROM_NOW_PREFIX) ? System.currentTimeMillis() + Long.parseLong(value.substring(DELTA_FROM_NOW_PREFIX.length())) : Long.parseLong(value));
					}
					dialog.dismiss();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogAux) {
					if (iDialogEnded && iOnDismissListener != null) { iOnDismissListener.onDismiss(getObject()); }
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}
	
	public void show() { showListSelection(); }
	
	/**
	 * Stores each delay as "index#delay" in a string set, because a set has no order. The index
	 * records insertion order, oldest lowest.
	 */
	public static class SnoozeTimesCache {
		private static final String SEPARATOR = "#";
		
		private static class SnoozeTimesComparator implements Comparator<String> {
			public int compare (String lvalue, String rvalue) {
				int lpos = lvalue.indexOf(SEPARATOR), rpos = rvalue.indexOf(SEPARATOR), result;
				// Entries without a separator, or with one at position 0, get index -1 and sort
				// first.
				long lint = (lpos > 0) ? Integer.parseInt(lvalue.substring(0, lpos)) : -1, rint = (rpos > 0) ? Integer.parseInt(rvalue.substring(0, rpos)) : -1;
				if (lint == rint) result = 0;
				else if (lint < rint) result = -1;
				else result = 1;
				return result;
			}
		}
		
		private static List<String> getStoredValues() {
			Set<String> storedValues = ApplicationPreferences.getStrings("last-used-snooze-times", ApplicationPreferences.SNOOZE_TIMES_DEFAULT);
			if (storedValues != null) {
				List<String> values = new ArrayList<String>();
				for (String string : storedValues) values.add(string);
				Collections.sort(values, new SnoozeTimesComparator());
				return values;
			} else return new ArrayList<String>();
		}
		
		private static void toUseableValues (List<String> values) {
			for (int i=0, len=values.size(); i<len; i++) {
				String value = values.get(i);
				int pos = value.indexOf(SEPARATOR);
				if (pos > 0) values.set(i, value.substring(pos + 1));		
			}
		}
		
		public static List<String> getValues () {
			List<String> values = getStoredValues();
			int max = ApplicationPreferences.getInteger("max-number-of-remembered-snooze-times", ApplicationPreferences.MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_DEFAULT);
			while (values.size() > max) values.remove(0);
			toUseableValues(values);
			return values;
		}
		
		public static List<String> getDescriptions (Context context, List<String> values) {
			List<String> descriptions = new ArrayList<String>();
			for (String value : values) descriptions.add(ApplicationPreferences.Intervals.getIntervalString(Long.parseLong(value), R.string.time_from_now));
			return descriptions;
		}
		
		/**
		 * Keeps at most 15 entries. Example: stored {"0#300000","1#600000"} plus "300000" gives
		 * [300000, 600000], then [600000] after removing the duplicate, then
		 * {"0#600000","1#300000"}, so a reused delay becomes the newest.
		 */
		public static List<String> addValue (String value) {
			List<String> values = getStoredValues();
			while (values.size() >= 15) values.remove(0);
			toUseableValues(values);
			values.remove(value);
			// Renumbering from 0 closes gaps left by trimming and removal, so the new value gets
			// the highest index.
			for (int i=0, len=values.size(); i<len; i++) values.set(i, String.format("%d%s%s", i, SEPARATOR, values.get(i)));
			values.add(String.format("%d%s%s", values.size(), SEPARATOR, value));
			ApplicationPreferences.putStrings("last-used-snooze-times", new HashSet<String>(values));
			return getValues();
		}
	}
	
	/**
	 * Orders snooze values by effective time: "+delta" becomes now plus delta, and any other value
	 * is taken as an absolute time. Example: with now = 1000, "+500" maps to 1500 and "1200" stays
	 * 1200, so "1200" sorts first.
	 */
	private static class SnoozeTimesComparator implements Comparator<String> {
		private final long iNow;
		
		SnoozeTimesComparator (long now) { iNow = now; }
		
		public int compare (String lvalue, String rvalue) {
			long lint = lvalue.startsWith(DELTA_FROM_NOW_PREFIX) ? iNow + Long.parseLong(lvalue.substring(DELTA_FROM_NOW_PREFIX.length())) : Long.parseLong(lvalue), rint = rvalue.startsWith(DELTA_FROM_NOW_PREFIX) ? iNow + Long.parseLong(rvalue.substring(DELTA_FROM_NOW_PREFIX.length())) : Long.parseLong(rvalue);
			int result;
			if (lint == rint) result = 0;
			else if (lint < rint) result = -1;
			else result = 1;
			return result;
		}
	}

	/**
	 * Gives the anonymous listeners a reference to this instance, since "this" inside them is the
	 * listener.
	 */
	private SelectSnoozeTimeDialog getObject() { return this; }
	
}
