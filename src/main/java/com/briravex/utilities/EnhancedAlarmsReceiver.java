/*
 * Schedules one-shot alarms through AlarmManager and, when one fires, hands its payload to the
 * observers registered for its action string. scheduleAtTime records an AlarmData in a static list
 * and sets a broadcast back to this receiver. onReceive removes every entry whose elapsed-realtime
 * deadline has passed and passes its action and payload to the matching observers. Observers and
 * pending alarms are kept only in static lists, each guarded by synchronizing on itself, and
 * dispatch takes the observer lock while it holds the alarm lock. When a broadcast reaches no
 * observer, Main.onNotNotifiedAlarm receives the action carried in the intent.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.calendareventsnotifier.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
	private static final String EXTRA_ACTION = "action";
	private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";
	/**
	 * A request closer than MIN_DELTA_TIME ms, or one in the past, is pushed to DEFAULT_DELTA_TIME
	 * ms from now.
	 */
	private static final long MIN_DELTA_TIME = 10 * 1000;
	private static final long DEFAULT_DELTA_TIME = 10 * 1000;
	
	/**
	 * iUseWakeLock is read on each delivery, but iSetExactAlarms is read only when an alarm is
	 * set, so changing it leaves alarms that are already set as they were.
	 */
	private static boolean iUseWakeLock = false;
	private static boolean iSetExactAlarms = true;

	public interface EnhancedAlarmObserver {
		void onAlarm(String action, Object data);
	}

	/**
	 * Holds one observer and the action strings it listens to; addObserver keeps at most one such
	 * entry per observer instance.
	 */
	private static class EnhancedAlarmObserverData {
		private final EnhancedAlarmObserver observer;
		private final List<String> actions;

		EnhancedAlarmObserverData(EnhancedAlarmObserver observer, String[] actions) {
			this.observer = observer;
			this.actions = new ArrayList<String>();
			Collections.addAll(this.actions, actions);
		}

		public boolean observes(String action) {
			return this.actions.contains(action);
		}

		public void notify(String action, Object object) {
			this.observer.onAlarm(action, object);
		}

		/**
		 * Merges the new actions, skipping nulls and actions already present; the constructor
		 * copies its array without this filtering. Always returns true.
		 */
		public boolean add(String[] actions) {
			if (actions != null) {
				synchronized(this.actions) {
					for (String action : actions) {
						if (action != null && ! this.actions.contains(action)) this.actions.add(action);
					}
				}
			}
			return true;
		}

		/**
		 * Returns true once the last action is gone, which tells removeObserver to drop the whole
		 * entry.
		 */
		public boolean delete(String action) {
			synchronized(this.actions) {
				this.actions.remove(action);
				return this.actions.isEmpty();
			}
		}
	}

	/**
	 * Describes one pending alarm: gid is unique per scheduling call and also serves as the
	 * PendingIntent request code, and when is measured on the SystemClock.elapsedRealtime clock.
	 */
	private static class AlarmData {
		public final int gid;
		public final String action;
		public final Object object;
		public long when;

		AlarmData(int gid, String action, Object object, long when) {
			this.gid = gid;
			this.action = action;
			this.object = object;
			this.when = when;
		}
		
		/**
		 * Using gid as the request code gives each alarm its own PendingIntent, and cancel
		 * rebuilds it the same way so that AlarmManager matches the alarm set earlier. The action
		 * extra is what onReceive passes to the fallback when no observer is reached.
		 */
		private PendingIntent getPendingIntent(Context context) {
			Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
			intent.setAction(ACTION_ALARM_SCHEDULED);
			intent.putExtra(EXTRA_ACTION, this.action);
			intent.putExtra(EXTRA_INTERNAL_IDENTIFIER, this.gid);
			return PendingIntent.getBroadcast(context, this.gid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}

		/**
		 * On API 23 and up, setExactAndAllowWhileIdle lets the alarm fire even while the device is
		 * idle; ELAPSED_REALTIME_WAKEUP wakes the device and ignores changes to the wall clock.
		 */
		public void schedule(Context context) {
			if (Build.VERSION.SDK_INT >= 23 && iSetExactAlarms) {
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			} else if (iSetExactAlarms){
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			} else {
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			}
			// The logged clock time shifts when by currentTimeMillis minus elapsedRealtime; an
			// alarm due 90000 ms from now logs 90 seconds and a time 90 s ahead.
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)", iSetExactAlarms ? "exact" : "inexact", this.action, (this.when - SystemClock.elapsedRealtime()) / 1000, DateTimeUtilities.getTimeString(System.currentTimeMillis() + this.when - SystemClock.elapsedRealtime()), DateTimeUtilities.getNowString()));
		}

		public void cancel(Context context) {
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context));
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", this.action));
		}
	}

	private static final List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();

	private static final List<AlarmData> iAlarmsData = new ArrayList<AlarmData>();
	private static int iLastGID = 0;

	/**
	 * Calls every observer whose list contains action, newest registration first, and returns
	 * whether at least one was called.
	 */
	private static boolean onReceive(Context context, String action, Object object) {
		synchronized(iObservers) {
			boolean result = false;

			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event '%s' at %s", action, DateTimeUtilities.getNowString()));
			for (int i=iObservers.size()-1 ; i >= 0 ; -- i) {
				EnhancedAlarmObserverData observer = iObservers.get(i);
				if (observer.observes(action)) {
					LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Calling observer code for event '%s'", action));
					observer.notify(action, object);
					result = true;
				}
			}
			return result;
		}
	}

	private static boolean onReceive(Context context, AlarmData data) {
		return onReceive(context, data.action, data.object);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Holding the alarm lock keeps scheduleAtTime and cancel from changing the list during
		// dispatch.
		synchronized(iAlarmsData) {
			PowerManager.WakeLock mWakeLock = iUseWakeLock ? WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName()) : null;
			try {
				LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
				boolean result = false;
				long now = SystemClock.elapsedRealtime();
				// Dispatch every alarm whose time has already been reached
				for (int i=iAlarmsData.size()-1 ; i >= 0 ; -- i) {
					AlarmData alarm = iAlarmsData.get(i);
					// Iterating backwards lets remove(i) take out the entry without skipping the
					// next one. One broadcast can dispatch several due alarms, so a later
					// broadcast may find its own alarm already handled.
					if (alarm.when <= now) result |= onReceive(context, iAlarmsData.remove(i));
				}
				// result is false when no due alarm reached an observer, or when nothing was due,
				// for example when the static list starts empty in a new process. The intent's
				// action extra then goes to the fallback along with the current wall-clock time.
				if (! result) Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
			} catch (Exception e) {
				LogUtilities.show(EnhancedAlarmsReceiver.class, e);
			} finally {
				if(mWakeLock != null) WakeLockUtilities.release(mWakeLock);
			}
		}
	}

	/**
	 * A null observer, or null or empty actions, are ignored. An observer that is already
	 * registered, matched by identity, has the new actions merged into its existing entry.
	 */
	public static void addObserver(EnhancedAlarmObserver observer, String[] actions) {
		if (observer != null && actions != null && actions.length > 0) {
			synchronized(iObservers) {
				for (int i=iObservers.size()-1 ; i >= 0 ; -- i) {
					EnhancedAlarmObserverData curObserver = iObservers.get(i);
					if (curObserver.observer == observer) {
						curObserver.add(actions);
						return; // Observer list is not changed
					}
				}
				iObservers.add(new EnhancedAlarmObserverData(observer, actions));
			}
		}
	}

	public static void addObserver(EnhancedAlarmObserver observer, String action) {
		addObserver(observer, new String[]{ action });
	}

	/**
	 * Removes one action; the entry is dropped only when this leaves it with no actions.
	 */
	public static void removeObserver(EnhancedAlarmObserver observer, String action) {
		synchronized(iObservers) {
			for (int i=iObservers.size()-1 ; i >= 0 ; -- i) {
				EnhancedAlarmObserverData curObserver = iObservers.get(i);
				if (curObserver.observer == observer && curObserver.delete(action)) {
					iObservers.remove(i);
					break; // Observer is totally removed, so no needs to do more
				}
			}
		}
	}

	public static void removeObserver(EnhancedAlarmObserver observer) {
		synchronized(iObservers) {
			for (int i=iObservers.size()-1 ; i >= 0 ; -- i) {
				EnhancedAlarmObserverData curObserver = iObservers.get(i);
				if (curObserver.observer == observer) {
					iObservers.remove(i);
					return; // Observer is removed, so no needs to do more
				}
			}
		}
	}

	/**
	 * time is wall-clock ms; it is turned into a delay and rebased on elapsedRealtime. For
	 * example, a time 3000 ms ahead gives 3000 < 10000, so the alarm is set 10 s ahead. Several
	 * alarms may share one action, each with its own gid.
	 */
	public static void scheduleAtTime(Context context, String action, Object data, long time) {
		if (action != null) {
			synchronized(iAlarmsData) {
				long delay = time - System.currentTimeMillis();
				if (delay < MIN_DELTA_TIME) {
					LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Updating schedule time for '%s' due to is set to the past", action));
					delay = DEFAULT_DELTA_TIME;
				}
				AlarmData data2 = new AlarmData(++iLastGID, action, data, SystemClock.elapsedRealtime() + delay);
				iAlarmsData.add(data2);
				data2.schedule(context);
			}
		}
	}

	/**
	 * Here time is a delay in ms: 60000 sets an alarm about a minute ahead, and any value under
	 * 10000 becomes 10000.
	 */
	public static void schedule(Context context, String action, Object data, long time) {
		scheduleAtTime(context, action, data, System.currentTimeMillis() + time);
	}

	/**
	 * Removes and cancels every pending alarm with this action; an action that was already
	 * delivered or never scheduled matches nothing.
	 */
	public static void cancel(Context context, String action) {
		synchronized(iAlarmsData) {
			for (int i=iAlarmsData.size()-1 ; i >= 0 ; --i) {
				AlarmData data = iAlarmsData.get(i);
				if (data.action.equals(action)) {
					iAlarmsData.remove(i);
					data.cancel(context);
				}
			}
		}
	}

	public static void cancel(Context context, String[] actions) {
		if (actions != null) {
			for (String action : actions) {
				cancel(context, action);
			}
		}
	}

	/**
	 * Checks only the in-memory list, which loses entries as they are dispatched or cancelled.
	 */
	public static boolean hasPendingAlarms(Context context, String action) {
		synchronized(iAlarmsData) {
			for (int i=iAlarmsData.size()-1 ; i >= 0 ; -- i) {
				if (iAlarmsData.get(i).action.equals(action)) return true;
			}
			return false;
		}
	}

	public static void setUseWakeLocks(boolean state) {
		iUseWakeLock = state;
	}
	
	public static void setExactAlarms(boolean state) {
		iSetExactAlarms = state;
	}
}
