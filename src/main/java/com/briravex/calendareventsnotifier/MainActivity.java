/*
 * Shows a side drawer listing the device's calendar accounts and calendars, and a main list of
 * upcoming alerts and events grouped under one header per day. Data is built off the UI thread by
 * DataLoaderTask, which reads both calendar drivers, filters and deduplicates alarms, and splits
 * them into day buckets. The result is handed back to two EnhancedArrayAdapter instances. Every
 * reload goes through loadCalendarAlarms, which allows only one task at a time by using
 * iDataLoaderTask as a guard. The broadcast receiver is enabled on resume and disabled on pause,
 * and enabling it performs the first load. The static text helpers describe a time relative to a
 * reference day and are also used by other screens.
 */
package com.briravex.calendareventsnotifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.c0br4.preference.colorpicker.ColorPickerDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.graphics.CircledTextDrawable;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.FabButtonManager;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.SideBarEventsCapturer;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.TextViewUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
																ProfilePhotosDownloader.OnProfilePhotoLoadedListener, View.OnClickListener,
																SideBarEventsCapturer.OnSideBarStateChangedListener, BirthdaysNotifier.OnBirthdaysNotifierOpenCancelled,
																FabButtonManager.OnFabButtonEvent {

	/**
	 * Preference flag written on the first initialize(). Because it is read before it is written,
	 * only the very first successful run triggers a full calendar-change scan.
	 */
	private static final String ALREADY_EXECUTED_KEY = "already-executed";
	/**
	 * Counts how many times the battery-optimization prompt has been shown on API levels 23 to 30.
	 * Together with the limit below it caps that prompt at three showings, while API 31 and later
	 * are never capped.
	 */
	private static final String NUMBER_OF_REQUESTS_FOR_IGNORE_BATTERY_OPTIMIZATIONS_IN_ANDROID_PRIOR_TO_12 = "number-of-requests-for-ignore-battery-optimizations-in-android-prior-to-12";
	private static final int MAX_NUMBER_OF_REQUESTS_FOR_IGNORE_BATTERY_OPTIMIZATIONS_IN_ANDROID_PRIOR_TO_12 = 3;

	/**
	 * Set to true only when the user accepts the recurrent-event notice with its "don't show
	 * anymore" box ticked. After that, openAddEventActivity goes straight to the editor.
	 */
	private static final String HIDE_EVENT_INSERTION_ADVERTISEMENT_KEY = "hide-event-insertion-advertisement"; 

	/**
	 * Request codes for startActivityForResult, numbered 101 to 104. onActivityResult only tells
	 * EXIT_APPLICATION_ACTIVITY with RESULT_OK apart; every other code and result causes a
	 * refresh.
	 */
	private static final int GLOBAL_SETTINGS_ACTIVITY = 101;
	private static final int CALENDAR_SETTINGS_ACTIVITY = GLOBAL_SETTINGS_ACTIVITY + 1;
	private static final int EDIT_APPLICATION_EVENT_ACTIVITY = CALENDAR_SETTINGS_ACTIVITY + 1;
	private static final int EXIT_APPLICATION_ACTIVITY = EDIT_APPLICATION_EVENT_ACTIVITY + 1;

	/**
	 * When this preference is true, the notice about completed events is skipped and the toggle
	 * happens at once. The same key is passed to Main.showMessageDialog.
	 */
	private static final String DISABLE_COMPLETED_EVENTS_ARENT_TAKEN_INTO_ACCOUNT_ADVERTISEMENT_DIALOG_KEY =
																"disable-completed-events-arent-taken-into-account-dialog";

	/**
	 * Bundle key used to carry the selected calendar across activity recreation. It is absent when
	 * all calendars are shown.
	 */
	private static final String EXTRA_ACTIVE_CALENDAR = "active-calendar";

	private FabButtonManager iFabButtonManager;
	/**
	 * Cache of account profile photos keyed by account id, filled by onProfilePhotoLoadedListener.
	 * Both account rows and alarm rows read from it, and a missing entry means a placeholder is
	 * drawn.
	 */
	private HashMap<String, Drawable> iAccountPhotos = new HashMap<>();
	/**
	 * Non-null exactly while a load is running. loadCalendarAlarms refuses to start another one
	 * meanwhile, onCreateOptionsMenu disables the menu, and onDataLoaderTaskEnded clears it.
	 */
	private DataLoaderTask iDataLoaderTask = null;
	private SideBarEventsCapturer iLeftPanelEventsCapturer;
    private EnhancedArrayAdapter iCalendarsListAdapter;
    private EnhancedArrayAdapter iEventsListAdapter;
	/**
	 * iAlertsSilenced is the last silence state the UI knew about, so a toast is shown only when
	 * that state changes. iDisplayCompletedEvents is copied into each task when the task is
	 * created.
	 */
	private boolean iDestroyed = false, iAlertsSilenced = false, iDisplayCompletedEvents = false;
	/**
	 * Null means the list shows events from every calendar. Otherwise it holds the calendar chosen
	 * in the drawer, which the task receives as its id.
	 */
	private CalendarParcelable iActiveCalendar = null;
    private AdsUtilities.AdLoadedListener iAdLoadedListener;
    private AdsUtilities.AdInterstitial iInterstitialAd = null;
    private MainActivityBroadcastReceiver iReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// The floating button expands into the two add-event buttons. This activity also listens
		// for it opening and closing, so the drawer can be locked while it is open.
		iFabButtonManager = new FabButtonManager(
										this,
										(FloatingActionButton) findViewById(R.id.show_actions), new View[] { findViewById(R.id.add_recurrent_event),
                                                                                      findViewById(R.id.add_reminder_event) },
										findViewById(R.id.buttons_background), (Toolbar) findViewById(R.id.toolbar), this);
		iFabButtonManager.setOnFabButtonEventListener(this);
        // Starts from the stored silence deadline. That way the first call to
        // setSilentAllAlertsMenuItemIcon only sets the icon and does not show a toast.
        iAlertsSilenced = ApplicationPreferences.getLong("silent-all-alerts-until", 0L) > System.currentTimeMillis();
		// Restores the calendar saved in onSaveInstanceState. A missing key leaves the field null,
		// which means all calendars.
		if (savedInstanceState != null) iActiveCalendar = savedInstanceState.getParcelable(EXTRA_ACTIVE_CALENDAR);
		// The receiver is only created here. It is enabled in initialize() on each resume, and
		// that enabling is what starts the first data load.
		iReceiver = new MainActivityBroadcastReceiver(this);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(iLeftPanelEventsCapturer =
											new SideBarEventsCapturer(this, drawerLayout, R.string.app_name, R.string.app_name, this,
													Gravity.LEFT));

        // Calendar list adapter that knows three row layouts: the no-accounts placeholder, the
        // account header and the calendar name. Each item chooses its layout through getLayout.
        iCalendarsListAdapter =
                new EnhancedArrayAdapter(this, new int[] { R.layout.no_calendar_account, R.layout.calendar_account_list_item,
                                                R.layout.calendar_name_list_item });
        ((ListView) findViewById(R.id.calendars_list)).setAdapter(iCalendarsListAdapter);
        ((ListView) findViewById(R.id.calendars_list)).setOnItemClickListener(this);
        ((ListView) findViewById(R.id.calendars_list)).setOnItemLongClickListener(this);

        // Events list adapter with an alarm row layout and a day-header layout, matching
        // AlarmListItem and AlarmsHeaderListItem.
        iEventsListAdapter =
                new EnhancedArrayAdapter(this, new int[] { R.layout.calendar_alarm_list_item, R.layout.calendar_alarms_header_list_item });
        ((ListView) findViewById(R.id.events_list)).setAdapter(iEventsListAdapter);

		findViewById(R.id.show_hidden_events).setOnClickListener(this);
		findViewById(R.id.show_all_calendars).setOnClickListener(this);
		findViewById(R.id.silent_all_alerts).setOnClickListener(this);
        findViewById(R.id.buy).setOnClickListener(this);
        // The buy button shows only when purchasing is possible and not yet done.
        // setBuyElementsAvailability recomputes this whenever billing state broadcasts arrive.
        findViewById(R.id.buy).setVisibility(Main.getInstance().canBuyProVersion() && !Main.getInstance().hasPayedFor() ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings).setOnClickListener(this);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
        setSilentAllAlertsMenuItemIcon();
        iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
        // Let NotificationsListenerService update its own state with this activity as the context.
        NotificationsListenerService.setServiceState(this);
	}

	@Override
	protected synchronized void onDestroy() {
		// Marks the activity as going away and cancels any running load with interruption.
		// onCancelled then calls onEnded, which hides the progress view and clears the guard.
		iDestroyed = true;
        AdsUtilities.destroyAds(this);
        if (iDataLoaderTask != null) iDataLoaderTask.cancel(true);
		super.onDestroy();
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lets the drawer capturer align its toolbar toggle with the drawer state that was
        // restored during creation.
        iLeftPanelEventsCapturer.syncState();
    }

    @Override
	protected void onResume() {
		super.onResume();
        AdsUtilities.resumeAds(this);
        // initialize runs on every resume, so permission grants, setting changes and returns from
        // other screens are all picked up here.
        initialize();
	}

    @Override
    protected void onPause() {
        // Stops broadcasts from triggering reloads while the activity is paused. The next resume
        // enables the receiver again, which reloads.
        iReceiver.disable();
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    /**
     * Runs on every resume, including the one after a permission grant. Enabling the receiver triggers
     * onEnabled, which performs the first load.
     */
    private void initialize() {
		// Everything below happens only when Main reports the activity can run. Otherwise the
		// receiver stays disabled and nothing loads.
		if (Main.getInstance().checkRunnable(this)) {
			// The old value is read before the flag is stored. Only a run that finds it false,
			// which is the very first, forces a calendar-change scan.
			boolean already_executed = ApplicationPreferences.getBoolean(ALREADY_EXECUTED_KEY, false);
			ApplicationPreferences.putBoolean(ALREADY_EXECUTED_KEY, true);
			// Enabling registers for the three actions and invokes onEnabled, which loads
			// calendars and events.
			iReceiver.enable();
			if (! already_executed) CalendarChangedReceiver.onCalendarChanged(this);
			// Both checks can open an information dialog on this resume. They are independent of
			// each other, so both dialogs may appear.
			checkBatteryOptimizationSetting();
			checkCanScheduleExactAlarmsSetting();
			RunningInBackgroundService.startService(this);
		}
	}

	private void checkCanScheduleExactAlarmsSetting() {
		// Only on API 33 and later, and only while the system denies exact alarms. Accepting opens
		// the system screen for this package.
		if ((Build.VERSION.SDK_INT >= 33) && (! ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms())) {
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.can_schedule_exact_alarms_android_13_disclaimer));
			dialog.setTitle(R.string.information);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
					// A package: URI addresses the system settings page for this application
					// rather than a general list.
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
			});
			dialog.show();
		}
	}

	@SuppressLint("BatteryLife")
	private void checkBatteryOptimizationSetting() {
		// Prompts on API 31 and later every time the app is not exempt. On API 23 to 30 it prompts
		// only while the stored counter is below three, and below 23 it never prompts. For
		// example, with the counter at 2 on API 29 the dialog shows, the counter becomes 3, and no
		// later resume asks again.
		if ((Build.VERSION.SDK_INT >= 31) ||
				((Build.VERSION.SDK_INT >= 23) && ((ApplicationPreferences.getInteger(NUMBER_OF_REQUESTS_FOR_IGNORE_BATTERY_OPTIMIZATIONS_IN_ANDROID_PRIOR_TO_12, 0) <
														MAX_NUMBER_OF_REQUESTS_FOR_IGNORE_BATTERY_OPTIMIZATIONS_IN_ANDROID_PRIOR_TO_12)))) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// No dialog and no counter change when the app is already exempt from battery
			// optimizations.
			if (! pm.isIgnoringBatteryOptimizations(getPackageName())) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.battery_optimization_android_12_disclaimer));
				dialog.setTitle(R.string.information);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				});
				dialog.show();
				// The counter rises when the dialog is shown, whether or not it is accepted. It
				// only rises below API 31, since later versions have no cap.
				if (Build.VERSION.SDK_INT < 31) {
					ApplicationPreferences.putInteger(NUMBER_OF_REQUESTS_FOR_IGNORE_BATTERY_OPTIMIZATIONS_IN_ANDROID_PRIOR_TO_12,
						ApplicationPreferences.getInteger(NUMBER_OF_REQUESTS_FOR_IGNORE_BATTERY_OPTIMIZATIONS_IN_ANDROID_PRIOR_TO_12, 0) + 1);
				}
			}
		}
	}

    @Override
    public void onSideBarStateChanged(boolean opened) {
	    if (opened) {
            iCalendarsListAdapter.notifyDataSetChanged();
	    	iFabButtonManager.close();
	    }
        invalidateOptionsMenu();
    }

	@Override
	public void onFabButtonEvent(boolean opened) {
		if (opened) iLeftPanelEventsCapturer.disable();
		else iLeftPanelEventsCapturer.enable();
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public boolean isDestroyed() {
		return(super.isDestroyed());
	}

    /**
     * When ads are shown, the exit screen opens for a result, and onActivityResult finishes the
     * activity on RESULT_OK. Otherwise the default back behaviour closes the activity.
     */
    private void showExitActivityOrFinish() {
        if (Main.getInstance().isShowingAds()) {
            ExitActivity.show(this, EXIT_APPLICATION_ACTIVITY);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (iLeftPanelEventsCapturer.isOpened()) {
            iLeftPanelEventsCapturer.hide();
        }else if (iFabButtonManager.isOpened()) {
			iFabButtonManager.close();
		}else if (! iDisplayCompletedEvents && (iActiveCalendar == null)) {
            showExitActivityOrFinish();
        }else {
            // Remembered so the toast about completed events appears only when they were actually
            // being shown before this reset.
            boolean hiddenEventsWasVisible = iDisplayCompletedEvents;
            iDisplayCompletedEvents = false;
            loadCalendarAlarms(null, false);
            ((ImageView) findViewById(R.id.show_completed_events_icon)).
                                                setImageResource(R.drawable.ic_show_completed_events);
            ((TextView) findViewById(R.id.show_completed_events_text)).setText(R.string.show_completed_events);
            if (hiddenEventsWasVisible) Main.showToast(this, R.string.completed_events_arent_displayed, "other-toasts");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (iLeftPanelEventsCapturer.isOpened()) {
	            iLeftPanelEventsCapturer.hide();
            }else {
	            iLeftPanelEventsCapturer.show();
            }
            return(true);
        }else {
            return(super.onKeyUp(keyCode, event));
        }
    }

	/**
	 * Starts a load only when no task is running; otherwise the call is dropped without error.
	 * Before starting, it commits the calendar selection, updates the drawer title and the "show
	 * all" button, and disables the menu.
	 */
	private synchronized void loadCalendarAlarms(CalendarParcelable calendar, boolean updateCalendarsPanel){
		if (iDataLoaderTask == null) {
			// The comparisons are by reference. A drawer tap wraps the calendar in a new
			// CalendarParcelable, so it always counts as a switch: progress is shown and the list
			// scrolls to the top. The one-argument overload passes iActiveCalendar itself, which
			// reloads quietly and keeps the scroll position.
			boolean showProgress = (calendar != iActiveCalendar) || iEventsListAdapter.isEmpty();
			boolean retainScrollPosition = (iActiveCalendar == calendar);
			iActiveCalendar = calendar;
            iCalendarsListAdapter.notifyDataSetChanged();
            findViewById(R.id.show_all_calendars).setVisibility(iActiveCalendar == null ? View.GONE : View.VISIBLE);
			// The title is "showing all" with no calendar. Otherwise it is the calendar name,
			// combined with the account name when that preference is on.
			String title = iActiveCalendar == null ? getString(R.string.showing_all) :
										(ApplicationPreferences.getBoolean("calendar-notifications-show-account-name",
													ApplicationPreferences.CALENDAR_NOTIFICATIONS_SHOW_ACCOUNT_NAME_DEFAULT) ?
											getString(R.string.calendar_notifications_show_account_and_calendar,
														iActiveCalendar.displayName, iActiveCalendar.accountName) :
											iActiveCalendar.displayName);
            iLeftPanelEventsCapturer.setClosedTitle(title);
			// The task uses -1 to mean every calendar. It receives copies of the flags as they are
			// now, so later changes only apply to the next load.
			iDataLoaderTask = new DataLoaderTask(iActiveCalendar == null ? -1 : iActiveCalendar.id,
					showProgress, updateCalendarsPanel, retainScrollPosition, iDisplayCompletedEvents);
			// Rebuilding the menu while iDataLoaderTask is set greys out every item until the task
			// ends.
			invalidateOptionsMenu();
            AsyncTaskUtilities.execute(iDataLoaderTask);
		}
	}
	
	/**
	 * Reloads the current selection, keeping the scroll position because the same object is passed
	 * back in.
	 */
	private synchronized void loadCalendarAlarms(boolean updateCalendarsPanel) {
		loadCalendarAlarms(iActiveCalendar, updateCalendarsPanel);
	}
	
	/**
	 * Only the task that is still current releases the guard, so a stale task cannot clear it. The
	 * menu is rebuilt to re-enable its items unless the activity is finishing or destroyed.
	 */
	private synchronized void onDataLoaderTaskEnded(DataLoaderTask task) {
		if (iDataLoaderTask == task) {
			iDataLoaderTask = null;
			if (! isDestroyed() && ! isFinishing()) invalidateOptionsMenu();
		}
	}
	
	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
	    if (iLeftPanelEventsCapturer.isOpened()) return(false);
	    getMenuInflater().inflate(R.menu.main_activity, menu);
		if (iDataLoaderTask != null) for (int i = 0, length = menu.size(); i < length; i++) menu.getItem(i).setEnabled(false);
		menu.findItem(R.id.change_calendar_color).setVisible(iActiveCalendar != null);
		menu.findItem(R.id.settings).setVisible(iActiveCalendar != null);
	    return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer capturer handles the home toggle first. The switch only runs for items it
		// does not consume.
		if (! iLeftPanelEventsCapturer.onOptionsItemSelected(item)) {
			switch(item.getItemId()){
				case android.R.id.home:
					onBackPressed();
					break;
				case R.id.change_calendar_color:
					// Safe to read iActiveCalendar here because onCreateOptionsMenu shows this
					// item only when a calendar is selected.
					changeCalendarColor(iActiveCalendar.id, iActiveCalendar.color);
					break;
				// In the menu this id opens that calendar's notification settings. The drawer
				// button with the same id is handled in onClick and opens the global settings
				// instead.
				case R.id.settings:
					openCalendarNotificationSettings();
					break;
			}
		}
		return true;
	}

	private void changeCalendarColor(long calendarId, int defaultColor) {
		new CalendarColorPickerDialog(calendarId, defaultColor).show();
	}

	private void resetCalendarColor(long calendarId) {
		// Removing the stored override makes both lists fall back to the calendar's own colour on
		// the next bind, which the two notifications trigger.
		ApplicationPreferences.CalendarColor.unsetColor(calendarId);
        iEventsListAdapter.notifyDataSetChanged();
        iCalendarsListAdapter.notifyDataSetChanged();
	}

	/**
	 * Compares the stored deadline with the clock to set the icon. A toast appears only when the
	 * result differs from iAlertsSilenced. For example, when a deadline passes while the screen
	 * shows "silenced", the next call shows the "notified normally" toast.
	 */
	private void setSilentAllAlertsMenuItemIcon() {
		long silentAllAlertsUntil = ApplicationPreferences.getLong("silent-all-alerts-until", 0L);
		boolean alertsSilenced = silentAllAlertsUntil > System.currentTimeMillis();
		((ImageView) findViewById(R.id.silent_all_alerts_icon)).setImageResource(alertsSilenced ? R.drawable.ic_alarms_silenced :
																					R.drawable.ic_alarms_not_silenced);
		if (iAlertsSilenced != alertsSilenced) {
            iAlertsSilenced = alertsSilenced;
			if (iAlertsSilenced) {
	            Main.showToast(getBaseContext(), getString(R.string.all_alerts_silenced_until,
	                            DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time,
	                                            silentAllAlertsUntil, false, R.string.date_with_week_day)), "other-toasts");
			}else {
	            Main.showToast(getBaseContext(), getString(R.string.all_alerts_notified_normally), "other-toasts");
			}
		}
	}

	/**
	 * Static so other screens can open it too. The units minutes, hours and days map to 60000,
	 * 3600000 and 86400000 ms.
	 */
	public static void setSilentAllAlertsInterval(final Activity activity) {
		SetSnoozeTimeDialog dialog =
				new SetSnoozeTimeDialog(activity, activity.getString(R.string.silent_all_alerts),
								activity.getString(R.string.silent_all_alerts_description),
								new String[]{ activity.getString(R.string.minutes_description),
												activity.getString(R.string.hours_description),
												activity.getString(R.string.days_description) },
							0, new long[]{ 60000L, 3600000L, 86400000L }, 1, 30, 60);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				long now = System.currentTimeMillis();
				SetSnoozeTimeDialog snoozeTimeDialog = (SetSnoozeTimeDialog) dialog;
				// The deadline is now plus unit multiplier times the chosen number. For example, 2
				// hours gives now + 7,200,000 ms.
				ApplicationPreferences.putLong("silent-all-alerts-until",
								now + (snoozeTimeDialog.getFormatMultiplier() * snoozeTimeDialog.getNumber()));
				// Only MainActivity has the icon to refresh. Rescheduling alarms follows for any
				// caller, so the new silence window takes effect.
				if (activity instanceof MainActivity) ((MainActivity) activity).setSilentAllAlertsMenuItemIcon();
				ScheduleAlarmsService.receiveCalendarAlarms(activity, System.currentTimeMillis());
			}
		});
        // A null listener makes cancel simply close the dialog without changing the deadline.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * Shows the current deadline. Stopping removes the key, so later reads default to 0, which
	 * means not silenced. The other button reopens the interval picker.
	 */
	public static void showSilentAllAlertsInterval(final Activity activity) {
		String message = activity.getString(R.string.all_alerts_silenced_until,
					DateTimeUtilities.getStringDateTime(activity, R.string.date_time,
									ApplicationPreferences.getLong("silent-all-alerts-until", 0L), false, R.string.date_with_week_day));
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(R.string.information);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.stop_to_silent_alerts), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationPreferences.removeKey("silent-all-alerts-until");
				if (activity instanceof MainActivity) ((MainActivity) activity).setSilentAllAlertsMenuItemIcon();
				ScheduleAlarmsService.receiveCalendarAlarms(activity, System.currentTimeMillis());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.update_silent_all_interval), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSilentAllAlertsInterval(activity);
			}
		});
		dialog.show();
	}
	
	/**
	 * Flips the completed-events flag, updates the drawer row's icon and text, announces the
	 * change, and reloads the same calendar with the new flag.
	 */
	private void manageHiddenEventsVisualizationConfirmed() {
        iLeftPanelEventsCapturer.hide();
		iDisplayCompletedEvents = ! iDisplayCompletedEvents;
		((ImageView) findViewById(R.id.show_completed_events_icon)).
										setImageResource(iDisplayCompletedEvents ? R.drawable.ic_dont_show_completed_events :
																					R.drawable.ic_show_completed_events);
		((TextView) findViewById(R.id.show_completed_events_text)).setText(iDisplayCompletedEvents ? R.string.dont_show_completed_events :
																									R.string.show_completed_events);
		Main.showToast(this,
				iDisplayCompletedEvents ? R.string.completed_events_are_displayed :
														R.string.completed_events_arent_displayed,
				"other-toasts");
		loadCalendarAlarms(false);
	}
	
	/**
	 * Until the notice's preference key is set, the toggle happens only through the notice's
	 * positive button. Dismissing the notice leaves the flag unchanged.
	 */
	private void manageHiddenEventsVisualization() {
		if (! ApplicationPreferences.getBoolean(DISABLE_COMPLETED_EVENTS_ARENT_TAKEN_INTO_ACCOUNT_ADVERTISEMENT_DIALOG_KEY, false)) {
			Main.getInstance().showMessageDialog(this,
							getString(R.string.information),
							getString(R.string.completed_events_arent_taken_into_account_advertisement),
							new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						manageHiddenEventsVisualizationConfirmed();
					}
				}, DISABLE_COMPLETED_EVENTS_ARENT_TAKEN_INTO_ACCOUNT_ADVERTISEMENT_DIALOG_KEY);
		}else {
			manageHiddenEventsVisualizationConfirmed();
		}
	}

	/**
	 * A deadline earlier than now, including the default 0, opens the picker. Otherwise the
	 * current silence window is shown with options to stop or change it.
	 */
	private void manageSilentAllAlerts() {
        iLeftPanelEventsCapturer.hide();
		if (ApplicationPreferences.getLong("silent-all-alerts-until", 0L) < System.currentTimeMillis()) {
			setSilentAllAlertsInterval(this);
		}else {
			showSilentAllAlertsInterval(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (iActiveCalendar != null) savedInstanceState.putParcelable(EXTRA_ACTIVE_CALENDAR, iActiveCalendar);
	}

	private void buyProVersion() {
		Main.getInstance().buyProVersion(this);
	}
	
	/**
	 * Per-calendar settings are a pro feature. Without pro, only the premium dialog is shown. When
	 * settings do open, their result triggers a full refresh in onActivityResult.
	 */
	private void openCalendarNotificationSettings() {
		if (! Main.getInstance().canUseProFeatures()) {
			Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.per_calendar_notification_settings_is_a_pro_feature));
        }else {
			Intent intent = new Intent(this, PreferencesActivity.class);
			intent.putExtra("type", "calendar-notification-preferences");
			if (iActiveCalendar != null) {
				intent.putExtra("calendar-id", iActiveCalendar.id).
						putExtra("calendar-name", iActiveCalendar.displayName).
							putExtra("account-name", iActiveCalendar.accountName);
			}
			startActivityForResult(intent, CALENDAR_SETTINGS_ACTIVITY);
		}
	}
	
	/**
	 * The settings screen opens from the dismissal callback, so it appears only after the
	 * interstitial closes or is skipped by AdsUtilities.
	 */
	private void openGlobalSettings() {
	    AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
		
	        @Override
	        public void onAdClosed() {
		        Intent settingsIntent = new Intent(getBaseContext(), PreferencesActivity.class);
		        startActivityForResult(settingsIntent, GLOBAL_SETTINGS_ACTIVITY);
	        }
	    });
	}
	
	/**
	 * The editor gets the event type and, when a calendar is selected, that calendar's id so the
	 * new event inherits its settings.
	 */
	private void onOpenAddEventActivityConfirmed(final int event_type) {
        AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
		
            @Override
            public void onAdClosed() {
		        Intent intent = new Intent(getBaseContext(), EditApplicationEventActivity.class);
		        intent.putExtra("event-type", event_type);
		        if (iActiveCalendar != null) intent.putExtra("inherit-settings-from", iActiveCalendar.id);
                startActivityForResult(intent, EDIT_APPLICATION_EVENT_ACTIVITY);
            }
        });
	}
	
	/**
	 * The notice appears only for recurrent events and only until it is accepted with the opt-out
	 * box ticked. Cancelling it means no editor opens.
	 */
	private void openAddEventActivity(final int event_type) {
        if ((event_type == ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT) &&
        											(! ApplicationPreferences.getBoolean(HIDE_EVENT_INSERTION_ADVERTISEMENT_KEY, false))) {
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.event_insertion_advertisement), true, false, true);
			dialog.setTitle(R.string.information);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
						ApplicationPreferences.putBoolean(HIDE_EVENT_INSERTION_ADVERTISEMENT_KEY, true);
					}
					onOpenAddEventActivityConfirmed(event_type);
				}
			});
			dialog.show();
        }else {
            onOpenAddEventActivityConfirmed(event_type);
        }
	}


    @Override
    public void onClick(View view) {
        switch(view.getId()) {
	        case R.id.show_hidden_events:
		        manageHiddenEventsVisualization();
		        break;
	        case R.id.silent_all_alerts:
		        manageSilentAllAlerts();
		        break;
	        // Clearing the selection reloads events from every calendar without rebuilding the
	        // drawer.
	        case R.id.show_all_calendars:
			    iLeftPanelEventsCapturer.hide();
		        loadCalendarAlarms(null, false);
		        break;
            case R.id.buy:
	            iLeftPanelEventsCapturer.hide();
                buyProVersion();
                break;
	        case R.id.add_recurrent_event:
		        openAddEventActivity(ApplicationCalendarDriver.Event.EVENT_TYPE_RECURRENT_EVENT);
		        break;
            case R.id.add_reminder_event:
                openAddEventActivity(ApplicationCalendarDriver.Event.EVENT_TYPE_REMINDER_EVENT);
                break;
	        case R.id.settings:
			    iLeftPanelEventsCapturer.hide();
		        openGlobalSettings();
		        break;
            default:
		        break;
        }
    }

    @Override
    public void onBirthdaysNotifierOpenCancelled(DeviceCalendarDriver.Calendar calendar) {
        loadCalendarAlarms(new CalendarParcelable(calendar), false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EnhancedListItem item = (EnhancedListItem) parent.getAdapter().getItem(position);
        if (item instanceof CalendarAccountListItem) {
            ((CalendarAccountListItem) item).switchEnabled();
        }else if (item instanceof CalendarNameListItem) {
	        DeviceCalendarDriver.Calendar calendar = ((CalendarNameListItem) item).getCalendar();
	        // Contacts (birthdays) calendar
	        if (calendar.type == DeviceCalendarDriver.Calendar.CALENDAR_TYPE_CONTACTS_CALENDAR) {
		        // If that separate package is missing, its advertisement is shown and the calendar
		        // still loads. If it is present, the user is asked to start it, and the load
		        // happens only through onBirthdaysNotifierOpenCancelled.
		        if (PackageManagerUtilities.getApplicationInfo(this, "com.briravex.contacteventsnotifier") == null) {
			        BirthdaysNotifier.showBirthdaysNotifierAdvertisementDialog(this);
			        loadCalendarAlarms(new CalendarParcelable(calendar), false);
		        }else {
					BirthdaysNotifier.askForBirthdaysNotifierStartDialog(this, this, calendar);
		        }
	        } else {
		        loadCalendarAlarms(new CalendarParcelable(calendar), false);
	        }
            iLeftPanelEventsCapturer.hide();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        EnhancedListItem item = (EnhancedListItem) parent.getAdapter().getItem(position);
        if (item instanceof CalendarNameListItem) ((CalendarNameListItem) item).switchEnabled();
        return(true);
    }

    @Override
    public void onProfilePhotoLoadedListener(String accountId, Drawable photo) {
        if (photo != null) {
	        iAccountPhotos.put(accountId, photo);
            iCalendarsListAdapter.notifyDataSetChanged();
            iEventsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Initialisation runs again in onResume, which follows the permission result.
        Main.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	    if ((requestCode == EXIT_APPLICATION_ACTIVITY) && (resultCode == RESULT_OK)) {
			finish();
		}else {
			iCalendarsListAdapter.notifyDataSetChanged();
			iEventsListAdapter.notifyDataSetChanged();
			loadCalendarAlarms(false);
			CalendarChangedReceiver.onCalendarChanged(this);
		}
    }
    
    @SuppressWarnings("deprecation")
    private void setTextAppearance(TextView textview, int id) {
		if (Build.VERSION.SDK_INT < 23) {
    		textview.setTextAppearance(this, id);
    	}else {
    		textview.setTextAppearance(id);
    	}
    }

    /**
     * days is the day difference from the reference, which is now when from is 0. A value of 1
     * means yesterday, 0 today and -1 tomorrow. A branch whose text id is 0 is skipped. The last
     * branch adds the date, and null comes back only when every id that applies is 0. For example,
     * a 10:00 to 11:00 event tomorrow gives days -1 and uses the tomorrow text with both times.
     */
    private static String getOneDayEventText(Context context, long begin, long end, long from, int yesterdayTextId, int todayTextId,
                                                int tomorrowTextId, int otherDayTextId) {
        int days = DateTimeUtilities.getDays(begin, from == 0 ? System.currentTimeMillis() : from);
        if ((days == 1) && (yesterdayTextId != 0)) {
            return(context.getString(yesterdayTextId, DateTimeUtilities.getStringTime(context, begin, false),
                                        DateTimeUtilities.getStringTime(context, end, false)));
        }else if ((days == 0) && (todayTextId != 0)) {
            return(context.getString(todayTextId, DateTimeUtilities.getStringTime(context, begin, false),
                                        DateTimeUtilities.getStringTime(context, end, false)));
        }else if ((days == -1) && (tomorrowTextId != 0)) {
            return(context.getString(tomorrowTextId, DateTimeUtilities.getStringTime(context, begin, false),
                                        DateTimeUtilities.getStringTime(context, end, false)));
        }else if (otherDayTextId != 0) {
            return(context.getString(otherDayTextId, DateTimeUtilities.getStringDate(context, begin, R.string.date_with_week_day),
                                        DateTimeUtilities.getStringTime(context, begin, false),
                                        DateTimeUtilities.getStringTime(context, end, false)));
        }
        return(null);
    }

    private static String getOneDayEventText(Context context, long begin, long end, long from) {
        return(getOneDayEventText(context, begin, end, from, R.string.event_yesterday_from_to, R.string.event_today_from_to,
                                    R.string.event_tomorrow_from_to, R.string.event_other_day_from_to));
    }

    /**
     * Uses the single-date text when getDays finds begin and end on the same day, and the two-date
     * text otherwise.
     */
    public static String getAllDayEventText(Context context, long begin, long end) {
        if (DateTimeUtilities.getDays(begin, end) == 0) {
            return(context.getString(R.string.all_day_one_date,
                                        DateTimeUtilities.getStringDate(context, begin, R.string.date_with_week_day)));
        }
        return(context.getString(R.string.all_day_two_dates,
                                    DateTimeUtilities.getStringDate(context, begin, R.string.date_with_week_day),
                                    DateTimeUtilities.getStringDate(context, end, R.string.date_with_week_day)));
    }

    /**
     * The day offset decides the text: more than 1 is long past with full date and time, 1 is
     * yesterday, -1 is tomorrow. Offset 0 is split by whether time has already passed on the real
     * clock, not by from. Anything else, such as -3, or a branch whose id is 0, falls to the
     * long-future text. For example, with from set to tomorrow's midnight and time tomorrow at
     * 09:00, days is 0 and the today-future text is used.
     */
    private static String getEventText(Context context, long time, long from, int longPastTextId, int yesterdayTextId,
                                        int todayPastTextId, int todayFutureTextId, int tomorrowTextId, int longFutureTextId) {
        int days = DateTimeUtilities.getDays(time, from == 0 ? System.currentTimeMillis() : from);
        if ((days > 1) && (longPastTextId != 0)) {
            return(context.getString(longPastTextId,
                                        DateTimeUtilities.getStringDateTime(context, R.string.date_time, time, false,
                                                                                R.string.date_with_week_day)));
        }else if ((days == 1) && (yesterdayTextId != 0)) {
            return(context.getString(yesterdayTextId, DateTimeUtilities.getStringTime(context, time, false)));
        }else if ((days == 0) && (time <= System.currentTimeMillis()) && (todayPastTextId != 0)) {
            return(context.getString(todayPastTextId, DateTimeUtilities.getStringTime(context, time, false)));
        }else if ((days == 0) && (time > System.currentTimeMillis()) && (todayFutureTextId != 0)) {
            return(context.getString(todayFutureTextId, DateTimeUtilities.getStringTime(context, time, false)));
        }else if ((days == -1) && (tomorrowTextId != 0)) {
            return(context.getString(tomorrowTextId, DateTimeUtilities.getStringTime(context, time, false)));
        }else if (longFutureTextId != 0) {
            return(context.getString(longFutureTextId,
                                        DateTimeUtilities.getStringDateTime(context, R.string.date_time, time, false,
                                                                                R.string.date_with_week_day)));
        }
        return(null);
    }

    /**
     * These overloads only choose which set of string resources the shared logic uses. Passing 0
     * as from measures days against the current time.
     */
    public static String getEventText(Context context, long time, long from) {
        return(getEventText(context, time, from, R.string.event_long_past, R.string.event_yesterday,
                                R.string.event_today_past, R.string.event_today_future, R.string.event_tomorrow,
                                R.string.event_long_future));
    }

    public static String getEventText(Context context, long time) {
        return(getEventText(context, time, 0L));
    }

    public static String getEventBeginText(Context context, long time, long from) {
        return(getEventText(context, time, from, R.string.event_begin_long_past, R.string.event_begin_yesterday,
                                R.string.event_begin_today_past, R.string.event_begin_today_future, R.string.event_begin_tomorrow,
                                R.string.event_begin_long_future));
    }

    public static String getEventBeginText(Context context, long time) {
        return(getEventBeginText(context, time, 0L));
    }

    public static String getEventEndText(Context context, long time, long from) {
        return(getEventText(context, time, from, R.string.event_end_long_past, R.string.event_end_yesterday,
                                R.string.event_end_today_past, R.string.event_end_today_future, R.string.event_end_tomorrow,
                                R.string.event_end_long_future));
    }

    public static String getEventEndText(Context context, long time) {
        return(getEventEndText(context, time, 0L));
    }

    /**
     * Alarm times use their own strings. getEventNextAlarmText is what each alarm row shows for
     * the next or dismissed alert.
     */
    public static String getEventAlarmText(Context context, long time, long from) {
        return(getEventText(context, time, from, R.string.event_alarm_long_past, R.string.event_alarm_yesterday,
                                R.string.event_alarm_today_past, R.string.event_alarm_today_future, R.string.event_alarm_tomorrow,
                                R.string.event_alarm_long_future));
    }

    public static String getEventAlarmText(Context context, long time) {
        return(getEventAlarmText(context, time, 0L));
    }

    public static String getEventNextAlarmText(Context context, long time, long from) {
        return(getEventText(context, time, from, R.string.event_next_alarm_long_past, R.string.event_next_alarm_yesterday,
                                R.string.event_next_alarm_today_past, R.string.event_next_alarm_today_future,
                                R.string.event_next_alarm_tomorrow, R.string.event_next_alarm_long_future));
    }

    public static String getEventNextAlarmText(Context context, long time) {
        return(getEventNextAlarmText(context, time, 0L));
    }

    /**
     * Drawer header for one account. It keeps its calendar rows so that folding can hide or show
     * them all. The folded state is stored per account id.
     */
    private class CalendarAccountListItem extends EnhancedListItem {

        private final List<CalendarNameListItem> iCalendars = new ArrayList<>();
        private final DeviceCalendarDriver.Account iAccount;
        private boolean iCalendarsAreVisible;

        protected CalendarAccountListItem(EnhancedArrayAdapter adapter, DeviceCalendarDriver.Account account) {
            super(adapter);
            iAccount = account;
            // The initial fold state comes from the stored preference, so every reload rebuilds
            // the rows already folded or unfolded.
            iCalendarsAreVisible = ApplicationPreferences.Account.areCalendarsVisible(account.id);
        }

        @Override
        public int getLayout() {
            return(R.layout.calendar_account_list_item);
        }

        @Override
        public void initializeView(Context context, View baseView, int position) {
            ((TextView) baseView.findViewById(R.id.name)).setText(iAccount.displayName);
            // The name is italic when the selected calendar belongs to this account.
            setTextAppearance((TextView) baseView.findViewById(R.id.name),
                               	iActiveCalendar != null && iActiveCalendar.accountId.equals(iAccount.id) ? R.style.italicText :
                                                                                                            R.style.normalText);
            // Uses the cached photo if present. Otherwise it draws the placeholder and requests a
            // download, which reports back through onProfilePhotoLoadedListener.
            if (iAccountPhotos.containsKey(iAccount.id)) {
                ((ImageView) baseView.findViewById(R.id.photo)).setImageDrawable(iAccountPhotos.get(iAccount.id));
            }else {
                ((ImageView) baseView.findViewById(R.id.photo)).setImageResource(R.drawable.ic_account_picture);
                ProfilePhotosDownloader.download(getBaseContext(), iAccount.id, MainActivity.this);
            }
            ((ImageView) baseView.findViewById(R.id.chevron)).
                                                setImageResource(iCalendarsAreVisible ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_up);
        }

        /**
         * Creates a child row already matching the fold state. The caller must also add the
         * returned item to the adapter's list, as loadCalendars does.
         */
        public CalendarNameListItem addCalendar(DeviceCalendarDriver.Calendar calendar) {
            CalendarNameListItem item = new CalendarNameListItem(iAdapter, calendar);
            item.setVisible(iCalendarsAreVisible);
            iCalendars.add(item);
            return(item);
        }

        public void switchEnabled() {
            // Flips the state, stores it, applies it to every child, and redraws the list so
            // hidden rows disappear.
            iCalendarsAreVisible ^= true;
            ApplicationPreferences.Account.setCalendarsVisibility(iAccount.id, iCalendarsAreVisible);
            for (CalendarNameListItem item : iCalendars) item.setVisible(iCalendarsAreVisible);
            iAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drawer row for one calendar. The colour dot opens the colour picker on click and resets the
     * colour on long click.
     */
    private class CalendarNameListItem extends EnhancedListItem implements View.OnClickListener, View.OnLongClickListener {

        private final DeviceCalendarDriver.Calendar iCalendar;

        protected CalendarNameListItem(EnhancedArrayAdapter adapter, DeviceCalendarDriver.Calendar calendar) {
            super(adapter);
            iCalendar = calendar;
        }

        @Override
        public int getLayout() {
            return(R.layout.calendar_name_list_item);
        }

        @Override
        public void initializeView(Context context, View baseView, int position) {
	        // Only ordinary calendars get colour listeners. The contacts and holidays types show a
	        // fixed icon instead.
	        boolean setColorListeners = false;
            ((TextView) baseView.findViewById(R.id.name)).setTextColor(
                                                                    ColorUtilities.getColorFromResource(getBaseContext(),
                                                                                                            iCalendar.isVisible() ? R.color.black : R.color.gray));
            ((TextView) baseView.findViewById(R.id.name)).setText(iCalendar.displayName);
            // The active calendar is matched by name and account id, not by object identity, so
            // rebuilt rows still show italic.
            setTextAppearance((TextView) baseView.findViewById(R.id.name),
                            	(iActiveCalendar != null) && iActiveCalendar.name.equals(iCalendar.name) &&
                                                                    iActiveCalendar.accountId.equals(iCalendar.account.id) ? R.style.italicText :
                                                                                                                                R.style.normalText);
	        // Strikethrough marks calendars whose notifications are off. The flag is set or
	        // cleared explicitly, so the look never depends on flags already on the view.
	        if (ApplicationPreferences.Calendar.getInstance(iCalendar.id).areNotificationsEnabled()) {
                ((TextView) baseView.findViewById(R.id.name)).
                        setPaintFlags(((TextView) baseView.findViewById(R.id.name)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }else {
                ((TextView) baseView.findViewById(R.id.name)).
                        setPaintFlags(((TextView) baseView.findViewById(R.id.name)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
	        if (iCalendar.type == DeviceCalendarDriver.Calendar.CALENDAR_TYPE_CONTACTS_CALENDAR) {
		        ((ImageView) baseView.findViewById(R.id.color)).setBackgroundResource(R.drawable.ic_contacts_calendar);
		        ((ImageView) baseView.findViewById(R.id.color)).setImageDrawable(null);
	        } else if (iCalendar.type == DeviceCalendarDriver.Calendar.CALENDAR_TYPE_GOOGLE_HOLIDAYS) {
		        ((ImageView) baseView.findViewById(R.id.color)).setBackgroundResource(R.drawable.ic_google_holidays);
		        ((ImageView) baseView.findViewById(R.id.color)).setImageDrawable(null);
	        }else {
		        ((ImageView) baseView.findViewById(R.id.color)).setBackground(null);
		        ((ImageView) baseView.findViewById(R.id.color)).setImageDrawable(
									            new CircledTextDrawable(ApplicationPreferences.CalendarColor.getColor(iCalendar.id, iCalendar.color)));
		        setColorListeners = true;
	        }
            // Listeners are also removed explicitly for icon rows, so a view last bound to an
            // ordinary calendar does not keep them.
            baseView.findViewById(R.id.color).setOnClickListener(setColorListeners ? this : null);
            baseView.findViewById(R.id.color).setOnLongClickListener(setColorListeners ? this : null);
        }

        /**
         * Toggles notifications for this calendar, tells the user, and reloads the current
         * selection. The event list then follows the addAlarm filter for disabled calendars.
         */
        public void switchEnabled() {
            boolean enabled =  ! ApplicationPreferences.Calendar.getInstance(iCalendar.id).areNotificationsEnabled();
            ApplicationPreferences.Calendar.getInstance(iCalendar.id).setNotificationsEnabled(enabled);
            Main.showToast(getBaseContext(), enabled ? R.string.may_receive_alerts_on_this_calendar : R.string.no_alerts_where_received_on_this_calendar, "other-toasts");
            iAdapter.notifyDataSetChanged();
	        loadCalendarAlarms( iActiveCalendar, false);
        }

        public DeviceCalendarDriver.Calendar getCalendar() {
            return(iCalendar);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.color) MainActivity.this.changeCalendarColor(iCalendar.id, iCalendar.color);
        }

        @Override
        public boolean onLongClick(View view) {
            // The long press is consumed only on the colour view, after clearing the override.
            if (view.getId() == R.id.color) {
	            MainActivity.this.resetCalendarColor(iCalendar.id);
	            return(true);
            }
            return(false);
        }
    }

    /**
     * One row in the events list. iFrom is the start of the day header it belongs to, and the time
     * texts are measured against it. iCompleted comes from the completed-events list.
     */
    private class AlarmListItem extends EnhancedListItem implements View.OnClickListener {

		private final AbstractAlarm iAlarm;
		private final long iFrom;
		private final boolean iCompleted;

        protected AlarmListItem(EnhancedArrayAdapter adapter, AbstractAlarm alarm, long from, boolean completed) {
            super(adapter);
            iAlarm = alarm;
			iFrom = from;
			iCompleted = completed;
        }

		/**
		 * A reminder can be added only when the calendar is visible, its notifications are on, the
		 * alarm is not dismissed (state 2), and its repeats have not ended.
		 */
		private boolean canAddReminders() {
        	if (! iAlarm.calendarVisible) return(false);
			ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(iAlarm.calendarId);
			if (! calendar.areNotificationsEnabled()) return(false);
			// State 2 means dismissed
			if (iAlarm.state == 2) return(false);
			if (DeviceCalendarDriver.class.getName().equals(iAlarm.source) && iAlarm.state == 2)
				return(false);
			if (ApplicationCalendarDriver.class.getName().equals(iAlarm.source) &&
					iAlarm.state == 2) return(false);
			if (calendar.areRepeatsEnded(iAlarm)) return(false);
			return(true);
		}

        @Override
        public int getLayout() {
            return(R.layout.calendar_alarm_list_item);
        }

        @Override
        public void initializeView(Context context, View baseView, int position) {
	        // disabledAlarmsMode replaces the alarm line with a notice when the calendar's
	        // notifications are off.
	        long now = System.currentTimeMillis();
	        boolean isApplicationEvent = ApplicationCalendarDriver.class.getName().equals(iAlarm.source),
			        disabledAlarmsMode = ! ApplicationPreferences.Calendar.getInstance(iAlarm.calendarId).areNotificationsEnabled();
            // The account photo shows only for device events with a cached photo. The view is
            // hidden otherwise.
            Drawable photo = isApplicationEvent ? null : iAccountPhotos.get(iAlarm.accountId);
	        ((ImageView) baseView.findViewById(R.id.photo)).setImageDrawable(photo);
	        ((ImageView) baseView.findViewById(R.id.photo)).setVisibility(photo == null ? View.GONE : View.VISIBLE);
			((TextView) baseView.findViewById(R.id.title)).setText(iAlarm.title != null && iAlarm.title.length() > 0
					? iAlarm.title : getString(R.string.no_title));
	        TextViewUtilities.setMaxLines((TextView) baseView.findViewById(R.id.title),
			        ApplicationPreferences.getInteger("event-title-max-lines", ApplicationPreferences.EVENT_TITLE_MAX_LINES_DEFAULT));
			// HTML in the description is rendered. The view is hidden when the description is null
			// or empty.
			if (iAlarm.description != null) {
				((TextView) baseView.findViewById(R.id.description)).setText(TextViewUtilities.fromHtml(iAlarm.description));
			}
	        ((TextView) baseView.findViewById(R.id.description)).
					                                        setVisibility(iAlarm.description == null || iAlarm.description.isEmpty() ?
					                                                          View.GONE : View.VISIBLE);
	        TextViewUtilities.setMaxLines((TextView) baseView.findViewById(R.id.description),
			        ApplicationPreferences.getInteger("event-description-max-lines",
					        ApplicationPreferences.EVENT_DESCRIPTION_MAX_LINES_DEFAULT));
	        ((TextView) baseView.findViewById(R.id.location)).setText(iAlarm.location);
			// The location row and the map shortcut show only when there is a location.
			baseView.findViewById(R.id.location_layout).
					                                        setVisibility(iAlarm.location == null || iAlarm.location.isEmpty() ?
							                                                  View.GONE : View.VISIBLE);
			baseView.findViewById(R.id.map_shortcut).
					                        setVisibility(iAlarm.location == null || iAlarm.location.isEmpty() ? View.GONE : View.VISIBLE);
			baseView.findViewById(R.id.edit_alert).
					                    setVisibility("".
                                                                        equals(ApplicationPreferences.getString(
										                                                                    "external-calendar-app",
										                                                                    ApplicationPreferences.EXTERNAL_CALENDAR_APP_DEFAULT)) ?
                                                                                                    View.VISIBLE : View.GONE);
			// Chooses between three time layouts. All-day events get a date line. Timed events
			// with begin and end on the same day get one line with both times. Everything else
			// gets separate begin and end lines, or a single time when begin equals end. For
			// example, 10:00 to 11:00 uses one line, and 23:00 to 01:00 the next day uses two.
			if (iAlarm.allDay) {
				((TextView) baseView.findViewById(R.id.begin)).
						setText(getAllDayEventText(getBaseContext(), iAlarm.begin, iAlarm.end));
				((TextView) baseView.findViewById(R.id.end)).setVisibility(View.GONE);
			}else if ((iAlarm.begin != iAlarm.end) && (DateTimeUtilities.getDays(iAlarm.begin, iAlarm.end) == 0)) {
				((TextView) baseView.findViewById(R.id.begin)).
						setText(getOneDayEventText(getBaseContext(), iAlarm.begin, iAlarm.end, iFrom));
				((TextView) baseView.findViewById(R.id.end)).setVisibility(View.GONE);
			}else {
				((TextView) baseView.findViewById(R.id.begin)).
						setText(iAlarm.begin == iAlarm.end ?
										getEventText(getBaseContext(), iAlarm.begin, iFrom) :
										getEventBeginText(getBaseContext(), iAlarm.begin, iFrom));
				((TextView) baseView.findViewById(R.id.end)).
						setText(getEventEndText(getBaseContext(), iAlarm.end, iFrom));
				((TextView) baseView.findViewById(R.id.end)).
						setVisibility(iAlarm.begin == iAlarm.end ? View.GONE : View.VISIBLE);
			}
			if (! disabledAlarmsMode) {
				// An alarm counts as dismissed when its state is negative and its next alarm has
				// passed, or when it is a device or application event with state 2. Dismissed
				// alarms show their original alert time with the dismissed icon.
				boolean dismissedAlarm =
						(iAlarm.state < 0) && (iAlarm.nextAlarm < now) ||
							DeviceCalendarDriver.class.getName().equals(iAlarm.source) &&
								iAlarm.state == 2 ||
								ApplicationCalendarDriver.class.getName().equals(iAlarm.source) &&
											iAlarm.state == 2;
				((TextView) baseView.findViewById(R.id.alarm)).
						setText(getEventNextAlarmText(getBaseContext(),
								dismissedAlarm ? iAlarm.originalAlarm : iAlarm.nextAlarm, iFrom));
				((ImageView) baseView.findViewById(R.id.alarm_icon)).
						setImageResource(dismissedAlarm ? R.drawable.ic_alarm_dismissed : R.drawable.ic_alarm);
				// Completed events hide the alarm row unless it is dismissed; a row without a time
				// to show is hidden.
				baseView.findViewById(R.id.alarm_layout).
						setVisibility((iCompleted && !dismissedAlarm) || ((dismissedAlarm ? iAlarm.originalAlarm : iAlarm.nextAlarm) == 0) ? View.GONE : View.VISIBLE);
			}else {
				((TextView) baseView.findViewById(R.id.alarm)).setText(R.string.alarms_disabled_for_this_calendar);
				((ImageView) baseView.findViewById(R.id.alarm_icon)).setImageResource(R.drawable.ic_alarm_dismissed);
				// In disabled mode the alarm line always shows the "disabled for this calendar"
				// text, whatever the alarm times are.
				baseView.findViewById(R.id.alarm_layout).setVisibility(View.VISIBLE);
			}

			// Application events show a type label: eventType 2 gets the reminder label and any
			// other value the recurrent label. Device events show their calendar name, with the
			// account name when that preference is on.
			if (isApplicationEvent) {
				((TextView) baseView.findViewById(R.id.calendar_name)).setText(
                                                                iAlarm.eventType == 2 ?
                                                                            R.string.reminder_event : R.string.recurrent_event);
			}else {
				if (ApplicationPreferences.getBoolean("calendar-notifications-show-account-name", ApplicationPreferences.CALENDAR_NOTIFICATIONS_SHOW_ACCOUNT_NAME_DEFAULT)) {
					((TextView) baseView.findViewById(R.id.calendar_name)).setText(getString(R.string.calendar_notifications_show_account_and_calendar,
									iAlarm.calendarDisplayName, iAlarm.accountDisplayName));
				} else {
					((TextView) baseView.findViewById(R.id.calendar_name)).setText(iAlarm.calendarDisplayName);
				}
			}
			((TextView) baseView.findViewById(R.id.calendar_name)).setBackgroundColor(iAlarm.calendarColor == 0 ?
        	                            ColorUtilities.getColorFromResource(getBaseContext(), R.color.orange) :
			                            ApplicationPreferences.CalendarColor.getColor(iAlarm.calendarId, iAlarm.calendarColor));
			// Dismiss, silence and snooze appear only for entries of the
			// ApplicationCalendarDriver.Alarm class that are neither completed nor dismissed.
			// Their listeners are set every time because the row handles all clicks.
			baseView.findViewById(R.id.dismiss).
					setVisibility(!iCompleted && ApplicationCalendarDriver.Alarm.class.getName().equals(iAlarm.className) &&
									(iAlarm.state != 2)
									? View.VISIBLE : View.GONE);
			baseView.findViewById(R.id.dismiss).setOnClickListener(this);
			((ImageView) baseView.findViewById(R.id.silence_or_unsilence_alarm)).
					setImageResource(iAlarm.silenced ? R.drawable.ic_unsilence_alarm : R.drawable.ic_silence_alarm);
			baseView.findViewById(R.id.silence_or_unsilence_alarm).
					setVisibility(!iCompleted && ApplicationCalendarDriver.Alarm.class.getName().equals(iAlarm.className) &&
							(iAlarm.state != 2)
							? View.VISIBLE : View.GONE);
			baseView.findViewById(R.id.silence_or_unsilence_alarm).setOnClickListener(this);
			baseView.findViewById(R.id.snooze).
					setVisibility(!iCompleted && ApplicationCalendarDriver.Alarm.class.getName().equals(iAlarm.className) &&
							(iAlarm.state != 2)
							? View.VISIBLE : View.GONE);
			baseView.findViewById(R.id.snooze).setOnClickListener(this);
			// The add-reminder button uses canAddReminders and is never shown for completed
			// events.
			baseView.findViewById(R.id.add_alert).setVisibility(!iCompleted && canAddReminders() ?
					View.VISIBLE : View.GONE);
			baseView.findViewById(R.id.add_alert).setOnClickListener(this);
			((ImageView) baseView.findViewById(R.id.event_completion_status)).setImageResource(
					iCompleted ? R.drawable.ic_uncomplete_event :
							R.drawable.ic_complete_event);
			// The completion button toggles between complete and uncomplete, matching the icon
			// chosen above.
			baseView.findViewById(R.id.event_completion_status).setOnClickListener(this);
			baseView.findViewById(R.id.map_shortcut).setOnClickListener(this);
			baseView.findViewById(R.id.edit_alert).setOnClickListener(this);
			baseView.findViewById(R.id.main_layout).setOnClickListener(this);
			// An event is drawn grayed when it has ended and its alarm is past or dismissed
			boolean expired = (iAlarm.end < now) &&
										((iAlarm.state < 0) && (iAlarm.nextAlarm < now) ||
                                        DeviceCalendarDriver.class.getName().equals(iAlarm.source) && iAlarm.state == 2 ||
                                        ApplicationCalendarDriver.class.getName().equals(iAlarm.source) && iAlarm.state == 2);
			// Text is grey for completed or expired entries and black otherwise, set on every bind
			// so no earlier colour carries over.
			for (int id : new int[] { R.id.title, R.id.description, R.id.location, R.id.begin, R.id.end, R.id.alarm }) {
				((TextView) baseView.findViewById(id)).setTextColor(
								ColorUtilities.getColorFromResource(getBaseContext(),
										iCompleted || expired ? R.color.gray : R.color.black));
			}
        }

        @Override
        public void onClick(View view) {
        	// Each button hands the alarm to the matching ShowAlarmsActivity helper. A tap on the
        	// row body opens the event's details.
        	switch(view.getId()) {
				case R.id.dismiss:
					ShowAlarmsActivity.dismiss(getActivity(), iAlarm, null);
					break;
				case R.id.silence_or_unsilence_alarm:
					silenceOrUnsilenceAlarm();
					break;
				case R.id.snooze:
					ShowAlarmsActivity.snooze(getActivity(), iAlarm, true, null);
					break;
				case R.id.add_alert:
					addReminder();
					break;
				case R.id.event_completion_status:
					toggleEventCompletion();
					break;
				case R.id.map_shortcut:
					ShowAlarmsActivity.showLocationMap(getActivity(), iAlarm);
					break;
				case R.id.edit_alert:
					ShowAlarmsActivity.open(getActivity(), iAlarm);
					break;
				case R.id.main_layout:
					ShowAlarmsActivity.show(getActivity(), iAlarm);
					break;
			}
        }

		/**
		 * Chooses the action from the alarm's current silenced flag, which also chose the button's
		 * icon.
		 */
		private void silenceOrUnsilenceAlarm() {
			if (iAlarm.silenced) {
				ShowAlarmsActivity.unsilence(getActivity(), iAlarm, null);
			}else {
				ShowAlarmsActivity.silence(getActivity(), iAlarm, null);
			}
		}

		private void addReminder() {
			// Times earlier than now are rejected with the error toast. Accepted times go through
			// DateTimeUtilities.toMinuteStart before scheduling, and that adjusted time is shown
			// in the toast. Calendar-change processing runs whether or not scheduling succeeded.
			new SelectSnoozeTimeDialog(getActivity(), iAlarm, true, new SelectSnoozeTimeDialog.OnSnoozeTimeSelected() {

				@Override
				public void onSnoozeTimeSelected(SelectSnoozeTimeDialog dialog, long time) {
					int messageId = R.string.cant_add_alert;
					long now = System.currentTimeMillis();
					String tag = "on-error";
					if (time >= now) {
						ApplicationCalendarDriver driver = new ApplicationCalendarDriver(getBaseContext());
						time = DateTimeUtilities.toMinuteStart(time);
						boolean scheduled = driver.scheduleAlert(iAlarm, time);
						if (scheduled) {
							messageId = R.string.alert_added;
							tag = "other-toasts";
						}
						Main.showToast(getBaseContext(), getString(messageId,
										DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, time, false, 0)), tag);
						CalendarChangedReceiver.onCalendarChanged(getBaseContext());
					}else {
						Main.showToast(getBaseContext(), R.string.cant_add_alert, tag);
					}
				}
			}, null).show();
		}

		/**
		 * Completed entries are uncompleted and others are completed. Any list refresh happens
		 * through the code those helpers trigger.
		 */
		private void toggleEventCompletion() {
			if (iCompleted) ShowAlarmsActivity.uncomplete(getActivity(), iAlarm, null);
			else ShowAlarmsActivity.complete(getActivity(), iAlarm, null);
		}

		public AbstractAlarm getAlarm() {
			return(iAlarm);
		}

    }

    /**
     * One day header in the events list. iTime is the day's midnight. The alarm rows it collects
     * are only added to the list by renderAlarms.
     */
    private class AlarmsHeaderListItem extends EnhancedListItem {

        private final List<AlarmListItem> iAlarms = new ArrayList<>();
		private final long iTime;

        protected AlarmsHeaderListItem(EnhancedArrayAdapter adapter, long time) {
            super(adapter);
			iTime = time;
        }

		/**
		 * The default branch covers Sunday and any value not matched above.
		 */
		private String getWeekDay() {
			switch(DateTimeUtilities.getWeekDay(iTime)) {
				case Calendar.MONDAY:
					return(getString(R.string.monday));
				case Calendar.TUESDAY:
					return(getString(R.string.tuesday));
				case Calendar.WEDNESDAY:
					return(getString(R.string.wednesday));
				case Calendar.THURSDAY:
					return(getString(R.string.thursday));
				case Calendar.FRIDAY:
					return(getString(R.string.friday));
				case Calendar.SATURDAY:
					return(getString(R.string.saturday));
				default:
					return(getString(R.string.sunday));
			}
		}

        /**
         * The label is yesterday, today or tomorrow relative to the real current time. Other days
         * show their date.
         */
        private String getDate() {
			int days = DateTimeUtilities.getDays(iTime, System.currentTimeMillis());
        	if (days == 1) {
        		return(getString(R.string.yesterday));
        	}else if (days == 0) {
        		return(getString(R.string.today));
        	}else if (days == -1) {
        		return(getString(R.string.tomorrow));
        	}else {
				return DateTimeUtilities.getStringDate(getBaseContext(), iTime, 0);
			}
        }

        @Override
        public int getLayout() {
            return(R.layout.calendar_alarms_header_list_item);
        }

        @Override
        public void initializeView(Context context, View baseView, int position) {
            ((TextView) baseView.findViewById(R.id.date)).setText(getDate());
			((TextView) baseView.findViewById(R.id.week_day)).setText(getWeekDay());
        }

        /**
         * Disabled so the header cannot be clicked or selected in the list.
         */
        @Override
        public boolean isEnabled() {
            return(false);
        }

		/**
		 * Keeps one row per event instance. If a row for the same instance is already there and it
		 * is past or dismissed, it is removed and the new one is added. If the existing row is
		 * current and the new one is past, the new one is dropped. When neither is past, both are
		 * kept.
		 */
		public void addAlarm(AbstractAlarm alarm, long from, boolean completed, long now) {
        	int size = iAlarms.size();
        	for (int i = 0; i < size; i++) {
        		AbstractAlarm currentAlarm = iAlarms.get(i).getAlarm();
        		if (currentAlarm.refersToSameEventInstance(alarm)) {
					boolean currentAlarmRefersToPastDay =
								(currentAlarm.state < 0) && (currentAlarm.nextAlarm < now) ||
									(DeviceCalendarDriver.class.getName().equals(currentAlarm.source) &&
											currentAlarm.state == 2) ||
									(ApplicationCalendarDriver.class.getName().equals(currentAlarm.source) &&
											currentAlarm.state == 2),
						alarmRefersToPastDay =
								(alarm.state < 0) && (alarm.nextAlarm < now) ||
									(DeviceCalendarDriver.class.getName().equals(alarm.source) &&
											alarm.state == 2) ||
									(ApplicationCalendarDriver.class.getName().equals(alarm.source) &&
											alarm.state == 2);
					if (currentAlarmRefersToPastDay) {
						iAlarms.remove(i);
						break;
					}else if (alarmRefersToPastDay) {
						return;
					}
				}
			}
			iAlarms.add(new AlarmListItem(iAdapter, alarm, from, completed));
		}

        /**
         * A header with no alarms adds nothing to the list, which is how empty days stay
         * invisible. Otherwise it adds itself, then its rows in sorted order.
         */
        public void renderAlarms(List<EnhancedListItem> items, long now) {
            if (! iAlarms.isEmpty()) {
                items.add(this);
                Collections.sort(iAlarms, new AlarmsComparator(iTime, now));
                for (AlarmListItem alarm : iAlarms) items.add(alarm);
            }
        }

        private class AlarmsComparator implements Comparator<AlarmListItem> {

        	private final long iNow;

			AlarmsComparator(long time, long now) {
				iNow = now;
			}

        	/**
        	 * Sorts by begin time when there is no next alarm, when the alarm is dismissed, or
        	 * when a negative-state alarm has already passed. Otherwise it sorts by the next alarm
        	 * time.
        	 */
        	private long getTime(AbstractAlarm alarm) {
        		if ((alarm.nextAlarm == 0) || (alarm.state == 2))
					return(alarm.begin);
				else if ((alarm.state < 0) && (alarm.nextAlarm < iNow)) return(alarm.begin);
				else return(alarm.nextAlarm);
        	}

            @Override
            public int compare(AlarmListItem item1, AlarmListItem item2) {
                AbstractAlarm a1 = item1.getAlarm();
                AbstractAlarm a2 = item2.getAlarm();
				// Equal keys are ordered by begin time. Only identical begin times compare as
				// equal.
				long time1 = getTime(a1), time2 = getTime(a2);
                if (time1 == time2) {
                    time1 = a1.begin;
                    time2 = a2.begin;
                    if (a1.begin == a2.begin) return(0);
                }
                return(time1 < time2 ? -1 : 1);
            }
        }
    }

    /**
     * Loads and arranges data in the background. Every input is captured when it is created, the
     * two output lists are filled in doInBackground, and the adapters are swapped on the UI thread
     * in onPostExecute.
     */
    private class DataLoaderTask extends AsyncTask<Void, Void, Void> {

    	/**
    	 * One timestamp for the whole task, so sorting and deduplication agree on what "now" means
    	 * even if the work takes a while.
    	 */
    	private final long iNow = System.currentTimeMillis();
		private final List<EnhancedListItem> iEvents = new ArrayList<EnhancedListItem>();
	    private final List<EnhancedListItem> iCalendars = new ArrayList<EnhancedListItem>();
        /**
         * The selected calendar id, or -1 for every calendar. The device queries receive it, and
         * processApplicationAlarms checks it against -1.
         */
        private final long iCalendar;
		private final boolean iShowProgress, iUpdateCalendarsPanel, iRetainEventsListScrollPosition, iDisplayCompletedEvents;

        DataLoaderTask(long calendar, boolean showProgress, boolean updateCalendarsPanel, boolean retainEventsListScrollPosition, boolean displayCompletedEvents) {
            iCalendar = calendar;
			iShowProgress = showProgress;
            iUpdateCalendarsPanel = updateCalendarsPanel;
            iRetainEventsListScrollPosition = retainEventsListScrollPosition;
            iDisplayCompletedEvents = displayCompletedEvents;
        }

	    @Override
	    protected void onPreExecute() {
			if (iShowProgress) findViewById(R.id.progress).setVisibility(View.VISIBLE);
		    findViewById(R.id.no_events_in_the_near_future).setVisibility(View.GONE);
	    }
	    
	    /**
	     * With no accounts, a single placeholder row is added. Otherwise accounts are sorted by
	     * name, calendars by type and then name, and accounts without calendars are left out.
	     */
	    private void loadCalendars(DeviceCalendarDriver calendarDriver) {
            List<DeviceCalendarDriver.Account> accounts = calendarDriver.getAccounts();
            if (accounts.isEmpty()) {
                iCalendars.add(new NoCalendarAccountsListItem(iCalendarsListAdapter));
            }else {
                Collections.sort(accounts, new AccountsComparator());
                boolean synchronizeCalendarVisibility =
                                ApplicationPreferences.getBoolean("synchronize-calendar-visibility",
                                                ApplicationPreferences.SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT);
				boolean showCalendarsWithoutAlarmEvents =
							ApplicationPreferences.getBoolean("show-events-that-dont-has-alarm",
									ApplicationPreferences.SHOW_EVENTS_HAS_DONT_HAS_ALARM_DEFAULT);
				// Showing events without alarms forces hidden device calendars into the drawer
				// too. Otherwise a calendar is listed only when it is visible or visibility sync
				// is on.
				if (showCalendarsWithoutAlarmEvents) synchronizeCalendarVisibility = true;
                for (DeviceCalendarDriver.Account account : accounts) {
                    List<DeviceCalendarDriver.Calendar> calendars = account.getCalendars();
                    if (! calendars.isEmpty()) {
                        Collections.sort(calendars, new CalendarsComparator());
                        CalendarAccountListItem accountListItem = new CalendarAccountListItem(iCalendarsListAdapter, account);
                        iCalendars.add(accountListItem);
                        for (DeviceCalendarDriver.Calendar calendar : calendars) {
                            if (calendar.isVisible() || synchronizeCalendarVisibility) iCalendars.add(accountListItem.addCalendar(calendar));
                        }
                    }
                }
            }
	    }

        /**
         * Accepts an alarm when it belongs to the selected calendar, when events from disabled
         * calendars are allowed, or when its calendar's notifications are on. Duplicates found
         * through isEquals are dropped, and the first copy wins.
         */
        private void addAlarm(List<AbstractAlarm> alarms, AbstractAlarm alarm) {
			if ((iCalendar == alarm.calendarId) ||
					ApplicationPreferences.getBoolean("events-list-displays-events-from-disabled-calendars",
							ApplicationPreferences.EVENTS_LIST_DISPLAYS_EVENTS_FROM_DISABLED_CALENDARS_DEFAULT) ||
							ApplicationPreferences.Calendar.getInstance(alarm.calendarId).areNotificationsEnabled())  {
				for (AbstractAlarm addedAlarm : alarms) if (addedAlarm.isEquals(alarm)) return;
				alarms.add(alarm);
			}
        }

        /**
         * Covers alarms kept by the application within the snoozed window. Device-sourced ones are
         * resolved to their device event and filtered by the selected calendar.
         * Application-sourced ones are resolved to their own event. Alarms whose event no longer
         * exists are skipped.
         */
        private void processApplicationAlarms(DeviceCalendarDriver deviceCalendarDriver, ApplicationCalendarDriver applicationDriver,
                                                    long[] window, List<AbstractAlarm> alarms) {
            List<ApplicationCalendarDriver.Alarm> applicationAlarms = applicationDriver.getAlerts(window[0], window[1], true);
			if ((applicationAlarms != null) && ! applicationAlarms.isEmpty()) {
                for (ApplicationCalendarDriver.Alarm alarm : applicationAlarms) {
                	if (DeviceCalendarDriver.class.getName().equals(alarm.source)) {
                		DeviceCalendarDriver.Event event = deviceCalendarDriver.getEvent(alarm);
    					if  (event != null && ((iCalendar == -1) || (event.calendarId == iCalendar))) {
								addAlarm(alarms, new AbstractAlarm(alarm, event));
    					}
            		}else if (ApplicationCalendarDriver.class.getName().equals(alarm.source)) {
                		ApplicationCalendarDriver.Event event = applicationDriver.getEvent(alarm);
            			if  (event != null) {
							addAlarm(alarms, new AbstractAlarm(alarm, event));
            			}
            		}
                }
            }
        }

        private void processApplicationEvents(DeviceCalendarDriver deviceCalendarDriver, ApplicationCalendarDriver applicationDriver,
                long[] window, List<AbstractAlarm> alarms) {
			// Walks every application event from its first instance at or after the window start,
			// adding instances while their alarm is no later than the window end.
			for (ApplicationCalendarDriver.Event event : applicationDriver.getEvents(-1, window[0], window[1], true)) {
				ApplicationCalendarDriver.EventInstance instance = event.getFirstInstance(window[0]);
				while ((instance != null) && (instance.alarm <= window[1])) {
					addAlarm(alarms, new AbstractAlarm(instance));
					instance = instance.getNext();
				}
			}
        }

        /**
         * Collects device reminders, then events that have alarms, then custom all-day alerts, and
         * finally, if enabled, events without alarms. All-day stock alerts are skipped for
         * calendars that manage all-day events themselves with stock alerts disabled.
         */
        private void processDeviceAlarms(DeviceCalendarDriver deviceCalendarDriver, ApplicationCalendarDriver applicationDriver,
                                            long[] window, List<AbstractAlarm> alarms) {
			List<DeviceCalendarDriver.Reminder> reminders = deviceCalendarDriver.getReminders(iCalendar, window[0], window[1]);
			for (DeviceCalendarDriver.Reminder reminder : reminders) {
				if (reminder.event.allDay) {
					ApplicationPreferences.Calendar calendarPreferences =
							ApplicationPreferences.Calendar.getInstance(reminder.calendar.id);
					if (calendarPreferences.areCustomManagementForAllDayEventsEnabled() &&
								calendarPreferences.areAllDayEventsStockAlertsDisabled()) {
						continue;
					}
				}
				addAlarm(alarms, new AbstractAlarm(reminder));
			}
			List<DeviceCalendarDriver.Reminder> eventsThatHasAlarm = deviceCalendarDriver.getEventsThatHasAlarm(iCalendar, window[0], window[1]);
			for (DeviceCalendarDriver.Reminder eventThatHasAlarm : eventsThatHasAlarm) {
				if (eventThatHasAlarm.event.allDay) {
					ApplicationPreferences.Calendar calendarPreferences =
							ApplicationPreferences.Calendar.getInstance(eventThatHasAlarm.calendar.id);
					if (calendarPreferences.areCustomManagementForAllDayEventsEnabled() &&
								calendarPreferences.areAllDayEventsStockAlertsDisabled()) {
						continue;
					}
				}
				addAlarm(alarms, new AbstractAlarm(eventThatHasAlarm));
			}
			List<DeviceCalendarDriver.Calendar> calendars = deviceCalendarDriver.getCalendars();
			for (DeviceCalendarDriver.Calendar calendar : calendars) {
				if ((iCalendar < 0) || (calendar.id == iCalendar)) {
					ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(calendar.id);
					if (preferences.areCustomManagementForAllDayEventsEnabled()) {
						List<DeviceCalendarDriver.EventInstance> instances =
								deviceCalendarDriver.getAllDayEventInstancesFromCalendarInPeriod(calendar.id, window[0], window[1]);
						for (DeviceCalendarDriver.EventInstance instance : instances) {
							// The custom alert is the midnight of the instance's start, minus
							// daysBefore times 86,400,000 ms, plus the stored hour value added as
							// is. For example, with daysBefore 1 it falls on the previous day's
							// midnight plus that value.
							addAlarm(alarms,
									new AbstractAlarm(instance,
											(DateTimeUtilities.toMidnightTime(instance.begin) -
													(preferences.getCustomAlertsForAllDayEventsDaysBefore() * 86400000L) +
													preferences.getCustomAlertsForAllDayEventsHour())));
						}
					}
				}
			}
			if (ApplicationPreferences.getBoolean("show-events-that-dont-has-alarm",
														ApplicationPreferences.SHOW_EVENTS_HAS_DONT_HAS_ALARM_DEFAULT)) {
				List<DeviceCalendarDriver.NoAlarm> eventsThatDontHasAlarm =
												deviceCalendarDriver.getEventsThatDontHasAlarm(iCalendar, window[0], window[1]);
				for (DeviceCalendarDriver.NoAlarm eventThatDontHasAlarm : eventsThatDontHasAlarm) {
					// Alarm-less events are shown only for calendars visible on the device.
					if (eventThatDontHasAlarm.calendar.isVisible()) {
						addAlarm(alarms, new AbstractAlarm(eventThatDontHasAlarm));
					}
				}
			}
        }

		/**
		 * The first two arguments are the day bucket and the next two the alarm's span. The result
		 * is true when the span reaches the bucket, clipped to the window, with an inclusive start
		 * and exclusive end. For example, with a bucket for today, window starting at 12:00 and an
		 * alarm from 09:00 to 10:00, 10:00 is before 12:00, so the result is false.
		 */
		private boolean intersects(long eventStart, long eventEnd, long intervalStart, long intervalEnd, long[] window) {
			return((intervalEnd >= Math.max(window[0], eventStart)) && (intervalStart < Math.min(window[1], eventEnd)));
		}

        /**
         * Point form: it tests whether a single instant falls inside the clipped bucket.
         */
        private boolean intersects(long eventStart, long eventEnd, long time, long[] window) {
            return(intersects(eventStart, eventEnd, time, time, window));
        }
        
        /**
         * Without a window this is true exactly when the instant lies in the bucket. loadEvents
         * uses it to detect the bucket that contains the current time.
         */
        private boolean intersects(long eventStart, long eventEnd, long time) {
            return(intersects(eventStart, eventEnd, time, new long[] { Long.MIN_VALUE, Long.MAX_VALUE }));
        }

        /**
         * Null when future events are switched off. The window runs from today's midnight, or from
         * now when past events of today are hidden, to midnight plus the configured interval.
         */
        private long[] getFutureEventsVisualizationWindow() {
			if (! ApplicationPreferences.getBoolean("display-future-events",
					ApplicationPreferences.DISPLAY_FUTURE_EVENTS_DEFAULT)) return(null);
        	long now = System.currentTimeMillis();
            long time = DateTimeUtilities.toMidnightTime(now);
			long end = time + ApplicationPreferences.getLong("display-future-events-interval",
					ApplicationPreferences.DISPLAY_FUTURE_EVENTS_INTERVAL_DEFAULT);
        	if (! ApplicationPreferences.getBoolean("show-today-events-that-has-already-ocurred",
        													ApplicationPreferences.SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_DEFAULT)) {
        		time = now;
        	}
            return(new long[] { time, end });
        }

        /**
         * Null when snoozed events are switched off. An interval of zero or less leaves the end at
         * Long.MAX_VALUE, so the window has no limit.
         */
        private long[] getSnoozedEventsVisualizationWindow() {
			if (! ApplicationPreferences.getBoolean("display-snoozed-events",
					ApplicationPreferences.DISPLAY_SNOOZED_EVENTS_DEFAULT)) return(null);
    		long now = System.currentTimeMillis();
            long time = DateTimeUtilities.toMidnightTime(now);
			long interval = ApplicationPreferences.getLong("display-snoozed-events-interval",
														   ApplicationPreferences.DISPLAY_SNOOZED_EVENTS_INTERVAL_DEFAULT);
			long end = interval > 0 ? time + interval : Long.MAX_VALUE;
        	if (! ApplicationPreferences.getBoolean("show-today-events-that-has-already-ocurred",
        													ApplicationPreferences.SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_DEFAULT)) {
        		time = now;
        	}
            return(new long[] { time, end });
    	}

		/**
		 * For each alarm, the candidate is its begin if at or after time, or time itself when the
		 * event is still running, or an earlier next alarm at or after time. The smallest
		 * candidate below the window end for that kind of alarm wins. For example, an event
		 * running from yesterday until noon tomorrow, checked from tomorrow's midnight, gives that
		 * midnight.
		 */
		private long getMinDate(List<AbstractAlarm> alarms, long time, long[] snoozedEventsWindow, long[] eventsWindow) {
			long minDate = Long.MAX_VALUE;
			for (AbstractAlarm alarm : alarms) {
				long windowEnd = ApplicationCalendarDriver.Alarm.class.getName().equals(alarm.className) ? snoozedEventsWindow[1] : eventsWindow[1];
				long date = (alarm.begin < Long.MAX_VALUE) && (alarm.begin >= time) ? alarm.begin : Long.MAX_VALUE;
				if ((alarm.begin < time) && (alarm.end >= time)) date = Math.min(date, Math.max(time, alarm.begin));
				if ((alarm.nextAlarm < date) && (alarm.nextAlarm >= time)) date = alarm.nextAlarm;
				if ((date < minDate) && (date < windowEnd)) minDate = date;
			}
			return(minDate);
		}
        
        protected void loadEvents(DeviceCalendarDriver deviceCalendarDriver, ApplicationCalendarDriver applicationDriver) {
			boolean showAlreadyOccurredInTodayEvents =
					ApplicationPreferences.getBoolean("show-today-events-that-has-already-ocurred",
							ApplicationPreferences.SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_DEFAULT);
            List<AbstractAlarm> alarms = new ArrayList<AbstractAlarm>();
            long[] eventsWindow = getFutureEventsVisualizationWindow(), snoozedEventsWindow = getSnoozedEventsVisualizationWindow(), window;
        	long now = System.currentTimeMillis();
            // With both windows off nothing is loaded, and the list ends up empty.
            if ((eventsWindow != null) || (snoozedEventsWindow != null)) {
				if (snoozedEventsWindow != null) {
                    processApplicationAlarms(deviceCalendarDriver, applicationDriver, snoozedEventsWindow, alarms);
	        	}
				if (eventsWindow != null) {
					processApplicationEvents(deviceCalendarDriver, applicationDriver, eventsWindow, alarms);
				}
				if (eventsWindow != null) {
	            	processDeviceAlarms(deviceCalendarDriver, applicationDriver, eventsWindow, alarms);
	            }
				// Completed events are read once and checked against every alarm that gets added
				// below.
				List<ApplicationCalendarDriver.CompletedEvent> completedEvents = applicationDriver.getCompletedEvents();
                // A global order by next alert first, so each day's rows are offered in that
                // order.
                Collections.sort(alarms, new AlarmsComparator());
                // The walk starts at the earlier of the two window starts.
                long from = eventsWindow != null ? eventsWindow[0] : Long.MAX_VALUE;
				if (snoozedEventsWindow != null) from = Math.min(from, snoozedEventsWindow[0]);
                // Builds the list one day at a time. Each pass takes the earliest date at or after
                // from, truncates it to midnight and fills the day up to the next midnight. For
                // example, if the earliest date is tomorrow at 15:30, the bucket is tomorrow 00:00
                // to the next midnight, and from moves to that next midnight. The loop stops when
                // the list is empty or getMinDate finds nothing left inside the windows.
                while (! alarms.isEmpty()) {
                	long time = getMinDate(alarms, from, snoozedEventsWindow, eventsWindow);
                	if (time == Long.MAX_VALUE) break;
	            	time = DateTimeUtilities.toMidnightTime(time);
	            	// Adding one calendar day, rather than a fixed number of milliseconds, keeps
	            	// bucket ends on midnight even on days that are 23 or 25 hours long.
	            	Calendar nextDay = Calendar.getInstance();
	            	nextDay.setTimeInMillis(time);
	            	nextDay.add(Calendar.DAY_OF_MONTH, 1);
	            	long end = nextDay.getTimeInMillis();
	            	// The next pass looks for events starting at the end of this day
	            	from = end;
	            	AlarmsHeaderListItem alarmsHeader = null;
	            	// True when this bucket is today, which enables the option to keep today's
	            	// events that already happened.
	            	boolean timeInRangeToShowEventsAlreadyOcurredInTodayEventsOption = intersects(time, end, now);
	            	// check0 places an alarm by its event span, check1 by its next alarm time, and
	            	// check2 by its original alarm time. Each alarm class turns on a different mix
	            	// of these. Classes not listed keep all three off, so they are never added.
	            	for (int i = 0, length = alarms.size(); i < length; i++) {
	            		AbstractAlarm alarm = alarms.get(i);
		            	boolean check0 = false, check1 = false, check2 = false;
		            	if (DeviceCalendarDriver.Alarm.class.getName().equals(alarm.className)) {
			            	check0 = true;
			            	check1 = (showAlreadyOccurredInTodayEvents && timeInRangeToShowEventsAlreadyOcurredInTodayEventsOption) ||
			            								(alarm.state >= 0) && (alarm.state != 2);
			            	check2 = false;
		            	}else if (DeviceCalendarDriver.EventInstance.class.getName().equals(alarm.className)) {
		            		// Custom all-day instances are placed by their span only on days other
		            		// than today. Their alert time places them only while it is still in
		            		// the future.
		            		check0 = ! timeInRangeToShowEventsAlreadyOcurredInTodayEventsOption;
		            		check1 = alarm.nextAlarm > now;
			            	check2 = false;
	            		}else if (ApplicationCalendarDriver.Alarm.class.getName().equals(alarm.className)) {
			            	check0 = true;
		            		check1 = (showAlreadyOccurredInTodayEvents && timeInRangeToShowEventsAlreadyOcurredInTodayEventsOption) ||
		            								(alarm.state != 2);
			            	check2 = true;
		            	}else if (ApplicationCalendarDriver.EventInstance.class.getName().equals(alarm.className)) {
		            		check0 = true;
		            		check1 = (showAlreadyOccurredInTodayEvents && timeInRangeToShowEventsAlreadyOcurredInTodayEventsOption) ||
		            								(alarm.state != 2);
			            	check2 = false;
	            		}
                    	// Alarms kept by the application are tested against the snoozed window and
                    	// everything else against the events window.
                    	if (ApplicationCalendarDriver.Alarm.class.getName().equals(alarm.className)) window = snoozedEventsWindow;
						else window = eventsWindow;
                    	boolean added = false;
                    	if (check0) added |= intersects(time, end, alarm.begin, alarm.end, window);
                    	if (check2) added |= intersects(time, end, alarm.originalAlarm, window);
                    	if (check1) added |= intersects(time, end, alarm.nextAlarm, window);
                        LogUtilities.show(this,
	            			String.format("Check if event %d from type %s and data %d, %d, %d, %d and %d are in range (%d, %d) " +
		            		  		"with modifiers %s %s %s evaluates to %s (%s-%d-%s)",
		            		  		alarm.id, alarm.className, alarm.begin, alarm.end, alarm.originalAlarm, alarm.state,
		            		  		alarm.nextAlarm, time, end, Boolean.toString(check0), Boolean.toString(check2),
		            		  		Boolean.toString(check1), Boolean.toString(added),
		            		  		alarm.title + ": " + alarm.description, alarm.calendarId, alarm.calendarDisplayName));
						// The header is created only when the first alarm of the day matches.
						// Completed alarms are kept only when completed events are being
						// displayed.
						if (added) {
	            			if (alarmsHeader == null)
	            				alarmsHeader = new AlarmsHeaderListItem(iEventsListAdapter, time);
	            			boolean alarmIsCompleted = false;
							if (completedEvents != null) for (ApplicationCalendarDriver.CompletedEvent completedEvent : completedEvents) {
								if (completedEvent.refersTo(alarm)) {
									alarmIsCompleted = true;
									break;
								}
							}
							if (iDisplayCompletedEvents || ! alarmIsCompleted) {
								LogUtilities.show(this, "Adding event to the displayed events list");
								alarmsHeader.addAlarm(alarm, time, alarmIsCompleted, iNow);
							}else {
								LogUtilities.show(this, "Bypassing completed event addition");
							}
	            		}else {
	            			// An alarm that missed this day, with its end, next alarm and original
	            			// alarm all before the day's end, cannot match any later day, so it is
	            			// removed. Decrementing i and length keeps the scan on the element
	            			// that moved into this slot.
	            			if (((alarm.end < end) && (alarm.nextAlarm < end) && (alarm.originalAlarm < end))) {
		            			alarms.remove(i);
		            			i--;
		            			length--;
	            			}
	            		}
	            	}
	            	// Days where nothing matched add no header, because renderAlarms ignores empty
	            	// headers.
	            	if (alarmsHeader != null)
	        			alarmsHeader.renderAlarms(iEvents, iNow);
	        	}
	        }
        }

        @Override
        protected Void doInBackground(Void... voids) {
        	LogUtilities.show(this, "Starting task");
            DeviceCalendarDriver deviceCalendarDriver = new DeviceCalendarDriver(getBaseContext(), true);
            ApplicationCalendarDriver applicationCalendarDriver = new ApplicationCalendarDriver(getBaseContext(), true);
            if (iUpdateCalendarsPanel) loadCalendars(deviceCalendarDriver);
            loadEvents(deviceCalendarDriver, applicationCalendarDriver);
            LogUtilities.show(this,
            					String.format("Task executed in %d ms", (System.currentTimeMillis() - iNow)));
            return(null);
        }

		/**
		 * Shared by success and cancellation, so the spinner is always hidden and the load guard
		 * always released.
		 */
		private void onEnded() {
			if (iShowProgress) findViewById(R.id.progress).setVisibility(View.GONE);
			onDataLoaderTaskEnded(this);
		}

        @Override
        protected void onPostExecute(Void result) {
            // The new event list replaces the old one, and the "no events" view appears when it is
            // empty. The list scrolls to the top unless this was a quiet reload, and the drawer is
            // replaced only if it was rebuilt.
            iEventsListAdapter.reload(iEvents);
            ((ListView) findViewById(R.id.events_list)).setEmptyView(findViewById(R.id.no_events_in_the_near_future));
            if (! iRetainEventsListScrollPosition) ((ListView) findViewById(R.id.events_list)).setSelection(0);
            if (iUpdateCalendarsPanel) iCalendarsListAdapter.reload(iCalendars);
			onEnded();
        }

       @Override
       protected void onCancelled() {
			onEnded();
           	super.onCancelled();
       }

        private class AccountsComparator implements Comparator<DeviceCalendarDriver.Account> {

            public AccountsComparator() {
            }

            @Override
            public int compare(DeviceCalendarDriver.Account a1, DeviceCalendarDriver.Account a2) {
                // Accounts are ordered by display name, ignoring case.
                return(a1.displayName.compareToIgnoreCase(a2.displayName));
            }
        } 

        private class CalendarsComparator implements Comparator<DeviceCalendarDriver.Calendar> {

            public CalendarsComparator() {
            }

            @Override
            public int compare(DeviceCalendarDriver.Calendar c1, DeviceCalendarDriver.Calendar c2) {
            	// Calendars are grouped by ascending type number, then ordered by name ignoring
            	// case.
            	if (c1.type == c2.type) {
                    return(c1.displayName.compareToIgnoreCase(c2.displayName));
            	}else {
            		return(c1.type < c2.type ? -1 : 1);
            	}
            }
        }

        private class AlarmsComparator implements Comparator<AbstractAlarm> {

            public AlarmsComparator() {
            }

            /**
             * A negative-state alarm keeps its next alarm only while that is still ahead of the
             * task's start time. Passed ones and dismissed (state 2) alarms get Long.MAX_VALUE and
             * sort after the pending ones.
             */
            private long getNextAlarmTime(AbstractAlarm alarm) {
            	if (alarm.state < 0) {
            		return(alarm.nextAlarm >= iNow ? alarm.nextAlarm : Long.MAX_VALUE);
            	}else if (alarm.state == 2) {
					return(Long.MAX_VALUE);
            	}else {
            		return(alarm.nextAlarm);
            	}
            }

            @Override
            public int compare(AbstractAlarm alarm1, AbstractAlarm alarm2) {
            	long time1 = getNextAlarmTime(alarm1), time2 = getNextAlarmTime(alarm2);
            	// A key of 0, meaning no alarm time, sorts after every other key, even
            	// Long.MAX_VALUE. Equal keys fall back to begin time. For example, keys 0 and MAX
            	// give 1, so the alarm with key 0 goes last.
            	if (time1 == 0) {
            		if (time2 == 0) {
	                    time1 = alarm1.begin;
	                    time2 = alarm2.begin;
	                    if (alarm1.begin == alarm2.begin) return(0);
	                    else return(time1 < time2 ? -1 : 1);
            		}else {
	                    return(1);
            		}
            	}else if (time2 == 0) {
                    return(-1);
            	}else if (time1 == time2) {
                    time1 = alarm1.begin;
                    time2 = alarm2.begin;
                    if (alarm1.begin == alarm2.begin) return(0);
                    else return(time1 < time2 ? -1 : 1);
            	}else {
                    return(time1 < time2 ? -1 : 1);
            	}
            }
        }
    }

	/**
	 * Refreshes the buy controls when billing or pro status changes. After alarms are rescheduled,
	 * it refreshes the silence icon and reloads both lists.
	 */
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {

		public MainActivityBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) ||
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				setBuyElementsAvailability();
			}else if (ScheduleAlarmsService.ACTION_ALARMS_SCHEDULED.equals(action)) {
				setSilentAllAlertsMenuItemIcon();
				loadCalendarAlarms(true);
			}
		}

		private void setBuyElementsAvailability() {
			boolean hasPayedFor = Main.getInstance().hasPayedFor();
			findViewById(R.id.buy).setVisibility(Main.getInstance().canBuyProVersion() && ! hasPayedFor ? View.VISIBLE : View.GONE);
			// Showing completed events is offered only to users who have paid.
			findViewById(R.id.show_hidden_events).setVisibility(hasPayedFor ? View.VISIBLE : View.GONE);
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
		}

		@Override
		protected void onEnabled() {
			loadCalendarAlarms(true);
			setBuyElementsAvailability();
			setSilentAllAlertsMenuItemIcon();
		}

		/**
		 * These three actions are the only ones onReceive handles.
		 */
		public void enable() {
			enable(new Object[] { InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED,
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED,
					ScheduleAlarmsService.ACTION_ALARMS_SCHEDULED });
		}
	}

	/**
	 * Gives nested list items and listeners a typed reference to this activity for the
	 * ShowAlarmsActivity helpers.
	 */
	private MainActivity getActivity() {
    	return(MainActivity.this);
    }

	private class CalendarColorPickerDialog extends ColorPickerDialog implements ColorPickerDialog.OnColorChangedListener {

    	private final long iCalendarId;

		/**
		 * The initial colour is the stored override, falling back through the same lookup to the
		 * colour passed in.
		 */
		public CalendarColorPickerDialog(long calendarId, int defaultColor) {
			super(MainActivity.this.getActivity(), ApplicationPreferences.CalendarColor.getColor(calendarId,
					ApplicationPreferences.CalendarColor.getColor(calendarId, defaultColor)));
			iCalendarId = calendarId;
			// The listener stores the chosen colour as the calendar's override and redraws both
			// lists so rows and dots update.
			setOnColorChangedListener(new ColorChangedListener());
			setAlphaSliderVisible(true);
			setHexValueEnabled(true);
		}

		private class ColorChangedListener implements ColorPickerDialog.OnColorChangedListener {

			@Override
			public void onColorChanged(int color) {
				ApplicationPreferences.CalendarColor.setColor(iCalendarId, color);
	            iEventsListAdapter.notifyDataSetChanged();
	            iCalendarsListAdapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Single placeholder row shown in the drawer when the device has no calendar accounts. It has
     * nothing to bind.
     */
    private class NoCalendarAccountsListItem extends EnhancedListItem {

        protected NoCalendarAccountsListItem(EnhancedArrayAdapter adapter) {
            super(adapter);
        }

        @Override
        public int getLayout() {
            return(R.layout.no_calendar_account);
        }

        @Override
        public void initializeView(Context context, View baseView, int position) {
        }
    }
}
