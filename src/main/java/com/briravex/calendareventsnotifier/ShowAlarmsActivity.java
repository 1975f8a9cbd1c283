/*
 * Shows pending calendar alerts one at a time in a full-screen activity, with buttons to step
 * through them and to dismiss, snooze, silence, unsilence, complete, uncomplete or open each one.
 * The static show methods build an intent carrying the alerts plus window and orientation hints.
 * onCreate and onNewIntent sort the list, start a background loader for attendees, recurrence and
 * completed events, and call initializeView to paint the active alert. One static handler has the
 * live activity as its owner: the static action methods reach the shown list through it to drop
 * the alert acted on, and show asks it whether the alerts are new. Screen-off requests pass
 * through the same handler as delayed messages and are carried out through a root shell.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.GraphicUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.TextViewUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the single click listener for every button and interval view, and as the root-shell
 * listener used only by the quick screen-off path.
 */
public class ShowAlarmsActivity extends Activity implements View.OnClickListener, ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	private static final String DISABLE_COMPLETE_EVENT_ADVERTISEMENT_DIALOG_KEY = "disable-complete-event-advertisement-dialog";
	private static final String DISABLE_UNCOMPLETE_EVENT_ADVERTISEMENT_DIALOG_KEY = "disable-uncomplete-event-advertisement-dialog";
	
	/**
	 * Exact stderr line that onRootPermissionsGranted ignores when it decides whether the
	 * power-key command failed; any other stderr line counts as a failure.
	 */
	private static final String APP_PROCESS_TEXT_RELOCATIONS_WARNING = "WARNING: linker: app_process has text relocations. This is wasting memory and is a security risk. Please fix.";
																							
	/**
	 * Intent extra holding an ArrayList of alerts; the same key also stores the current, already
	 * reduced list in the saved state bundle.
	 */
	public static final String EXTRA_ALARMS = "alarms";
	/**
	 * Intent extra holding a single alert; onNewIntent reads it only when the list extra is
	 * absent.
	 */
	public static final String EXTRA_ALARM = "alarm";
	private static final String EXTRA_ORIENTATION = "orientation";
	private static final String EXTRA_SET_SCREEN_ON = "set-screen-on";
	/**
	 * Bundle key for the active index, used only in saved state and not in intents.
	 */
	private static final String EXTRA_ACTIVE_ALARM_INDEX ="active-alarm-index";
	/**
	 * Chooses whether ads are shown, and whether show finishes the current alert activity before
	 * it starts a new one.
	 */
	private static final String EXTRA_INTERACTIVE = "interactive";
	
	/**
	 * Preference keys for the "don't show anymore" checkbox of each confirmation dialog; each is
	 * set to true only when the user ticks that box and accepts.
	 */
	private static final String HIDE_ALERT_ALREADY_SNOOZED_DIALOG_KEY = "hide-alert-already-snoozed-dialog";
	private static final String HIDE_COMPLETE_ALERT_DIALOG_KEY = "hide-complete-event-dialog";
	private static final String HIDE_DISMISS_ALERT_DIALOG_KEY = "hide-dismiss-alert-dialog";
	private static final String HIDE_SILENCE_ALERT_DIALOG_KEY = "hide-silence-alert-dialog";
	private static final String HIDE_UNCOMPLETE_ALERT_DIALOG_KEY = "hide-uncomplete-event-dialog";
	private static final String HIDE_UNSILENCE_ALERT_DIALOG_KEY = "hide-unsilence-alert-dialog";
	
	/**
	 * Root shell used only to send the power key. It connects lazily in setScreenOff and is
	 * disconnected after each key press and in onDestroy.
	 */
	private ShellProcess iShellProcess;
	/**
	 * Alerts being shown. The list is replaced on each new intent and shrunk by the handler's
	 * onAlarmChanged when an action changes one of them.
	 */
	private ArrayList<AbstractAlarm> iAlarms;
	/**
	 * Index of the alert on screen. The clamps in onNewIntent and onAlarmChanged keep it in
	 * 0..size-1, and onClick also relies on the end arrows being hidden.
	 */
	private int iActiveAlarmIndex = 0;
	private Intent iIntent;
	
	/**
	 * Read from the preference in onCreate only. It picks the layout, flips the margin and anchor
	 * rules in initializeView, and is passed on so toasts match the layout.
	 */
	private boolean iShowingInvertedLayout;
	/**
	 * True only when the preference is on and at least one interval is configured. It also makes
	 * the snooze dialog leave out one-click times.
	 */
	private boolean iUseOneClickSnoozeTimes;
	/**
	 * Maps each inflated interval view to its preference value, so one onClick case can serve
	 * every interval button.
	 */
	private Map<View, String> iOneClickSnoozeTimes;
	
	/**
	 * Attendee text per alert, filled only by the background loader; an alert with no entry has
	 * its attendees row hidden.
	 */
	private Map<AbstractAlarm, String> iAttendees = new HashMap<AbstractAlarm, String>(); 
	/**
	 * Recurrence flag per alert from the loader; a missing entry hides the recurrence marker.
	 */
	private Map<AbstractAlarm, Boolean> iRecurrent = new HashMap<AbstractAlarm, Boolean>();
	/**
	 * Stays null until the loader finishes; initializeView then treats every alert as not
	 * completed.
	 */
	private List<ApplicationCalendarDriver.CompletedEvent> iCompletedEvents = null;
	
	private AdsUtilities.AdLoadedListener iAdLoadedListener;
	
	/**
	 * True between onResume and onPause; the handler reads it to force a new show when the
	 * activity is not in front.
	 */
	private boolean iResumed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is static, so it outlives each activity instance. It is created once and
		// handed to every new instance as its owner, which lets the static action methods reach
		// the live list.
		if (iHandler == null) iHandler = new ShowEventsActivityHandler();
		iHandler.setOwner(this);
		
		// Only builds the shell object; no connection is made until a quick screen-off is actually
		// needed.
		iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
		
		// Restores the index before onNewIntent runs, so the clamp there works on the restored
		// value.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey(EXTRA_ACTIVE_ALARM_INDEX))) iActiveAlarmIndex = savedInstanceState.getInt(EXTRA_ACTIVE_ALARM_INDEX);
		// A saved alert list, without the alerts acted on meanwhile, is shown instead of the intent's.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey(EXTRA_ALARMS))) getIntent().putParcelableArrayListExtra(EXTRA_ALARMS, savedInstanceState.getParcelableArrayList(EXTRA_ALARMS));
		
		// Reads the inversion preference and stores it in the field inside the same expression.
		// Changing the layout later needs recreate, because it is chosen only here.
		setContentView((iShowingInvertedLayout = ApplicationPreferences.getBoolean("show-alarms-activity-invert-elements-layout", ApplicationPreferences.SHOW_ALARMS_ACTIVITY_INVERT_ELEMENTS_LAYOUT_DEFAULT)) ? R.layout.show_alarm_activity_inverted : R.layout.show_alarm_activity);
		
		// Every fixed button is routed to onClick. The interval views are registered separately as
		// they are inflated.
		findViewById(R.id.show_first_alarm).setOnClickListener(this);
		findViewById(R.id.show_previous_alarm).setOnClickListener(this);
		findViewById(R.id.dismiss_alarm).setOnClickListener(this);
		findViewById(R.id.snooze_alarm).setOnClickListener(this);
		findViewById(R.id.silence_or_unsilence_alarm).setOnClickListener(this);
		findViewById(R.id.complete_or_uncomplete_alarm).setOnClickListener(this);
		findViewById(R.id.show_next_alarm).setOnClickListener(this);
		findViewById(R.id.show_last_alarm).setOnClickListener(this);
		findViewById(R.id.open_in_external_app).setOnClickListener(this);
		findViewById(R.id.location_layout).setOnClickListener(this);
		findViewById(R.id.action_buttons_style_menu).setOnClickListener(this);
		
		// Only one of the two margins is shown, depending on whether event data sits above or
		// below the buttons.
		findViewById(R.id.event_data_top_margin).setVisibility((iShowingInvertedLayout) ? View.GONE : View.VISIBLE);
		findViewById(R.id.event_data_bottom_margin).setVisibility((iShowingInvertedLayout) ? View.VISIBLE : View.GONE);

		// Interval views are built only when they will be used; otherwise iOneClickSnoozeTimes
		// stays null and initializeView skips them.
		iUseOneClickSnoozeTimes = ApplicationPreferences.getBoolean("enable-one-click-snooze-intervals", ApplicationPreferences.ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT) && (ApplicationPreferences.OneClickSnoozeIntervals.getCount() > 0);
		if (iUseOneClickSnoozeTimes) initializeOneClickSnoozeIntervals();
		
		// Kept as a field so each later onNewIntent passes the same listener when it changes ad
		// visibility.
		iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
		
		// The first intent goes through the same path as later ones. It must come after all view
		// setup, because initializeView uses the views and the interval map.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		// Detaches this instance from the shared handler before the instance is destroyed, so
		// static callers stop acting on it.
		iHandler.unsetOwner(this);
		// Closes any root shell connection still left open by a screen-off attempt.
		iShellProcess.disconnect();
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		iResumed = true;
	}
	
	@Override
	protected void onPause() {
		iResumed = false;
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	/**
	 * Read through the handler's isActivityVisible by the static show methods.
	 */
	public boolean isActivityResumed() {
		return iResumed; 
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the style button opens this menu; long presses on other views reach no case.
		switch (v.getId()) {
		case R.id.action_buttons_style_menu:
			getMenuInflater().inflate(R.menu.show_alarms_activity, menu);
			String actionButtonsStyle = ApplicationPreferences.getString("show-alarms-activity-action-buttons-styles", ApplicationPreferences.SHOW_ALARMS_ACTIVITY_ACTION_BUTTONS_STYLES_DEFAULT);
			// Ticks the item for the stored style; any value that is neither text nor icon falls
			// back to ticking text-and-icon.
			if (ApplicationPreferences.ACTION_BUTTONS_STYLE_TEXT.equals(actionButtonsStyle)) menu.findItem(R.id.action_buttons_style_text).setChecked(true);
			else if (ApplicationPreferences.ACTION_BUTTONS_STYLE_ICON.equals(actionButtonsStyle)) menu.findItem(R.id.action_buttons_style_icon).setChecked(true);
			else menu.findItem(R.id.action_buttons_style_text_and_icon).setChecked(true);
			// Ticked only while the stored end time is still in the future; the default of 0
			// leaves it unticked.
			menu.findItem(R.id.silent_all_alerts).setChecked(ApplicationPreferences.getLong("silent-all-alerts-until", 0) > System.currentTimeMillis());
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Flips the stored flag and recreates, because the layout resource is chosen only in
		// onCreate.
		if (item.getItemId() == R.id.invert_elements_layout) {
			ApplicationPreferences.putBoolean("show-alarms-activity-invert-elements-layout",
			                                  ApplicationPreferences.getBoolean("show-alarms-activity-invert-elements-layout", ApplicationPreferences.SHOW_ALARMS_ACTIVITY_INVERT_ELEMENTS_LAYOUT_DEFAULT) == false);
			recreate();
		} else if (item.getItemId() == R.id.silent_all_alerts) {
			// A past end time asks for a new silence interval; a future one shows the interval
			// that is still running.
			if (ApplicationPreferences.getLong("silent-all-alerts-until", 0) < System.currentTimeMillis()) {
				MainActivity.setSilentAllAlertsInterval(this);
			} else {
				MainActivity.showSilentAllAlertsInterval(this);
			}
		} else {
			// Stays null for items that are not style choices, so nothing is saved or redrawn.
			String style = null;
			if (item.getItemId() == R.id.action_buttons_style_text) style = ApplicationPreferences.ACTION_BUTTONS_STYLE_TEXT;
			else if (item.getItemId() == R.id.action_buttons_style_icon) style = ApplicationPreferences.ACTION_BUTTONS_STYLE_ICON;
			else if (item.getItemId() == R.id.action_buttons_style_text_and_icon) style = ApplicationPreferences.ACTION_BUTTONS_STYLE_TEXT_AND_ICON;
			if (style != null) {
				ApplicationPreferences.putString("show-alarms-activity-action-buttons-styles", style);
				// Redraws the current alert, because the button style is applied only inside
				// initializeView.
				initializeView(iActiveAlarmIndex);
			}
		}
		// Returning false lets normal menu processing go on after the preference has been handled.
		return false;
	}
	
	/**
	 * Inflates one TextView per configured interval, in preference order. Text, colour and
	 * visibility are set later, per alert, by initializeView.
	 */
	private void initializeOneClickSnoozeIntervals() {
		iOneClickSnoozeTimes = new HashMap<>();
		final ViewGroup layout = (ViewGroup) findViewById(R.id.one_click_snooze_intervals_real_layout);
		List<String> intervals = ApplicationPreferences.OneClickSnoozeIntervals.getValues();
		for (int i=0, c=intervals.size(); i<c; i++) {
			String interval = intervals.get(i);
			// Inflated without attaching, so the view can be added and mapped explicitly in the
			// next steps.
			final TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.show_alarm_activity_one_click_snooze_interval, layout, false);
			view.setOnClickListener(this);
			layout.addView(view);
			iOneClickSnoozeTimes.put(view, interval);
		}
	}
	
	@Override
	protected synchronized void onNewIntent(Intent intent) {
		iIntent = intent;
		// Ads become visible only for interactive shows; shows without that extra count as not
		// interactive.
		AdsUtilities.setAdsVisibility(this, iIntent.getBooleanExtra(EXTRA_INTERACTIVE, false), iAdLoadedListener);
		// The list extra wins over the single extra. Either way the result is a new list that the
		// activity may shrink on its own.
		if (iIntent.hasExtra(EXTRA_ALARMS)) iAlarms = ListUtilities.clone(iIntent.getParcelableArrayListExtra(EXTRA_ALARMS));
		else iAlarms = ListUtilities.toList(iIntent.getParcelableExtra(EXTRA_ALARM));
		LogUtilities.show(this, String.format("onNewIntent called with %d alarms", (iAlarms == null) ? 0 : iAlarms.size()));
		// An empty or missing list finishes the activity instead of showing an empty screen.
		if ((iAlarms != null) && (!iAlarms.isEmpty())) {
			String mode = ApplicationPreferences.getString("sort-active-alerts-mode", ApplicationPreferences.SORT_ACTIVE_ALERTS_MODE_DEFAULT);
			// Any mode other than the two named ones keeps the order the intent supplied.
			if ("by-original-alarm-time-ascending".equals(mode)) {
				Collections.sort(iAlarms, new SortAlarmsByOriginalAlarmTimeAscending());
			} else if ("by-original-alarm-time-descending".equals(mode)) {
				Collections.sort(iAlarms, new SortAlarmsByOriginalAlarmTimeDescending());
			}
			// Attendees, recurrence and completed events are loaded off the main thread, and the
			// view is redrawn once they arrive.
			AsyncTaskUtilities.execute(new EventAttendeesAndCompletedEventsLoaderTask(iAlarms));
			// Clamps the kept index to the new list. For example, index 4 with three alerts shows
			// index 2; with a single alert it shows index 0.
			initializeView(Math.max(0, Math.min(iActiveAlarmIndex, iAlarms.size() - 1)));
			// Window flags are applied only when there is something to show, after the view has
			// been filled.
			setActivityFlags(intent);
		} else { finish(); }
	}
	
	private void setActivityFlags(Intent intent) {
		// Lock-screen display needs both the full-screen and the over-lockscreen preferences to be
		// on.
		boolean makeFullScreen = ApplicationPreferences.getBoolean("show-full-screen-alerts", ApplicationPreferences.SHOW_FULL_SCREEN_ALERTS_DEFAULT) &&
								 ApplicationPreferences.getBoolean("show-alerts-over-lockscreen", ApplicationPreferences.SHOW_ALERTS_OVER_LOCKSCREEN_DEFAULT);
		boolean setScreenOn = intent.getBooleanExtra(EXTRA_SET_SCREEN_ON, false);
		boolean legacyMode = ApplicationPreferences.getBoolean("use-legacy-mode-to-display-fullscreen-alerts", ApplicationPreferences.USE_LEGACY_MODE_TO_DISPLAY_FULLSCREEN_ALERTS_DEFAULT);
		// From API 27 the activity methods are used instead of window flags, unless the legacy
		// preference forces the flag path.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) && (legacyMode == false)) {
			setShowWhenLocked(makeFullScreen);
			KeyguardManager keyguardManager = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE));
			// Asks to dismiss the keyguard on every new intent; the null callback means the result
			// is not observed.
			if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
			if (setScreenOn) setTurnScreenOn(true);
		} else {
			// On the flag path each flag is either added or cleared, so a reused activity drops
			// lock-screen or screen-on flags left by an earlier intent.
			int flagsToAdd = 0, flagsToRemove = 0;
			if (makeFullScreen) {
				flagsToAdd |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			} else {
				flagsToRemove |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			}
			if (setScreenOn) {
				flagsToAdd |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			} else {
				flagsToRemove |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			}
			if (flagsToAdd != 0) getWindow().addFlags(flagsToAdd);
			if (flagsToRemove != 0) getWindow().clearFlags(flagsToRemove);
		}
		// Orientation changes only when the extra is present; any value other than portrait or
		// landscape, such as use-sensors, gives full-sensor rotation.
		if (intent.hasExtra(EXTRA_ORIENTATION)) {
			String orientation = intent.getStringExtra(EXTRA_ORIENTATION);
			if ("portrait".equals(orientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if ("landscape".equals(orientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}
		// A screen-off is scheduled only when the intent asked to turn the screen on. It passes
		// whether the screen is off at this moment, which later allows the quick power-key
		// turn-off.
		if (setScreenOn) iHandler.setScreenOff(! ScreenUtilities.isScreenOn(this));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index and the possibly reduced list are saved together, so the restored index still
		// points into the restored list.
		outState.putInt(EXTRA_ACTIVE_ALARM_INDEX, iActiveAlarmIndex);
		outState.putParcelableArrayList(EXTRA_ALARMS, iAlarms);
	}
	
	/**
	 * Sets icons, labels and padding of the four action buttons from the style preference. The
	 * silence and complete buttons show the opposite action when the alert is already silenced or
	 * completed.
	 */
	private void setActionButtonsStyle(boolean silenced, boolean completed) {
		String style = ApplicationPreferences.getString("show-alarms-activity-action-buttons-styles",
													    ApplicationPreferences.SHOW_ALARMS_ACTIVITY_ACTION_BUTTONS_STYLES_DEFAULT);
		// Both flags are true for text-and-icon and for any unknown style value. Icon-only turns
		// text off and text-only turns icons off.
		boolean showText = ApplicationPreferences.ACTION_BUTTONS_STYLE_ICON.equals(style) == false;
		boolean showIcon = ApplicationPreferences.ACTION_BUTTONS_STYLE_TEXT.equals(style) == false;
		((TextView) findViewById(R.id.dismiss_alarm)).setCompoundDrawablesWithIntrinsicBounds(showIcon ? (showText ? R.drawable.ic_action_dismiss : R.drawable.ic_action_dismiss_big) : 0, 0, 0, 0);
		((TextView) findViewById(R.id.snooze_alarm)).setCompoundDrawablesWithIntrinsicBounds(showIcon ? (showText ? R.drawable.ic_action_snooze : R.drawable.ic_action_snooze_big) : 0, 0, 0, 0);
		// A silenced alert gets the unsilence icon, because this button toggles the state.
		if (silenced) {
			((TextView) findViewById(R.id.silence_or_unsilence_alarm)).setCompoundDrawablesWithIntrinsicBounds(showIcon ? (showText ? R.drawable.ic_action_unsilence : R.drawable.ic_action_unsilence_big) : 0, 0, 0, 0);
		} else {
			((TextView) findViewById(R.id.silence_or_unsilence_alarm)).setCompoundDrawablesWithIntrinsicBounds(showIcon ? (showText ? R.drawable.ic_action_silence : R.drawable.ic_action_silence_big) : 0, 0, 0, 0);
		}
		if (completed) {
			((TextView) findViewById(R.id.complete_or_uncomplete_alarm)).setCompoundDrawablesWithIntrinsicBounds(showIcon ? (showText ? R.drawable.ic_action_uncomplete : R.drawable.ic_action_uncomplete_big) : 0, 0, 0, 0);
		} else {
			((TextView) findViewById(R.id.complete_or_uncomplete_alarm)).setCompoundDrawablesWithIntrinsicBounds(showIcon ? (showText ? R.drawable.ic_action_complete : R.drawable.ic_action_complete_big) : 0, 0, 0, 0);
		}
		((TextView) findViewById(R.id.dismiss_alarm)).setText(showText ? getString(R.string.dismiss_alert) : null);
		((TextView) findViewById(R.id.snooze_alarm)).setText(showText ? getString(R.string.snooze_alert) : null);
		if (silenced) {
			((TextView) findViewById(R.id.silence_or_unsilence_alarm)).setText(showText ? getString(R.string.unsilence_alert) : null);
		} else {
			((TextView) findViewById(R.id.silence_or_unsilence_alarm)).setText(showText ? getString(R.string.silence_alert) : null);
		}
		if (completed) {
			((TextView) findViewById(R.id.complete_or_uncomplete_alarm)).setText(showText ? getString(R.string.uncomplete_alert) : null);
		} else {
			((TextView) findViewById(R.id.complete_or_uncomplete_alarm)).setText(showText ? getString(R.string.complete_alert) : null);
		}
		// Icon-only buttons use the no-text padding so they stay compact.
		int paddingIfText = (int) getResources().getDimension(R.dimen.show_alarms_activity_action_buttons_horizontal_padding_if_text);
		int paddingIfNoText = (int) getResources().getDimension(R.dimen.show_alarms_activity_action_buttons_horizontal_padding_if_no_text);
		((TextView) findViewById(R.id.dismiss_alarm)).setPadding(showText ? paddingIfText : paddingIfNoText, 0, showText ? paddingIfText : paddingIfNoText, 0);
		((TextView) findViewById(R.id.snooze_alarm)).setPadding(showText ? paddingIfText : paddingIfNoText, 0, showText ? paddingIfText : paddingIfNoText, 0);
		((TextView) findViewById(R.id.silence_or_unsilence_alarm)).setPadding(showText ? paddingIfText : paddingIfNoText, 0, showText ? paddingIfText : paddingIfNoText, 0);
		((TextView) findViewById(R.id.complete_or_uncomplete_alarm)).setPadding(showText ? paddingIfText : paddingIfNoText, 0, showText ? paddingIfText : paddingIfNoText, 0);
		// Drawable padding is zero without text, since there is nothing to separate the icon from.
		int paddingIfText2 = (int) getResources().getDimension(R.dimen.show_alarms_activity_action_buttons_drawable_padding_if_text);
		((TextView) findViewById(R.id.dismiss_alarm)).setCompoundDrawablePadding(showText ? paddingIfText2 : 0);
		((TextView) findViewById(R.id.snooze_alarm)).setCompoundDrawablePadding(showText ? paddingIfText2 : 0);
		((TextView) findViewById(R.id.silence_or_unsilence_alarm)).setCompoundDrawablePadding(showText ? paddingIfText2 : 0);
		((TextView) findViewById(R.id.complete_or_uncomplete_alarm)).setCompoundDrawablePadding(showText ? paddingIfText2 : 0);
	}
	
	/**
	 * Fills every view from the alert at the given index and works out which rows, buttons and
	 * strips are visible. An index at or past the end finishes the activity.
	 */
	private void initializeView(int pActiveAlarmIndex) {
		long now = System.currentTimeMillis();
		// Stored before the bounds check, so an out-of-range index is still recorded when the
		// activity finishes.
		iActiveAlarmIndex = pActiveAlarmIndex;
		if (iActiveAlarmIndex < iAlarms.size()) {
			int color;
			AbstractAlarm alarm = iAlarms.get(iActiveAlarmIndex);
			((TextView) findViewById(R.id.title)).setText((alarm.title != null) && (! alarm.title.isEmpty()) ? alarm.title : getString(R.string.no_title));
			((TextView) findViewById(R.id.title)).setMovementMethod(new ScrollingMovementMethod());
			// A colour of 0 counts as no colour and falls back to orange.
			if (alarm.color == 0) {
				color = ColorUtilities.getColorFromResource(this, R.color.orange);
			} else {
				// A per-calendar override from preferences may replace the event colour. The OR
				// forces full alpha, so 0x3366CC becomes 0xFF3366CC.
				color = ApplicationPreferences.CalendarColor.getColor(alarm.calendarId, alarm.color) | 0xFF000000;
			}
			LogUtilities.show(this, String.format("Alarm color: 0x%X -> Calendar Color: 0x%X", alarm.color, color));
			// The title, the button strip, the separator and the interval strip all share the
			// calendar colour.
			for (int id : new int[] {
					R.id.title,
					R.id.action_buttons_colored_like_calendar_part,
					R.id.buttons_vertical_separation,
					R.id.one_click_snooze_intervals_colored_like_calendar_part
			}) {
				findViewById(id).setBackgroundColor(color);
			}
			StatusBarUtilities.setColor(this, color);
			// The text is set only when non-null, so a null description keeps the previous alert's
			// text; the next line hides the layout in that case.
			if (alarm.description != null) ((TextView) findViewById(R.id.description)).setText(TextViewUtilities.fromHtml(alarm.description));
			// Hidden for a null or an empty description.
			findViewById(R.id.description_layout).setVisibility((alarm.description != null) && (! alarm.description.isEmpty()) ? View.VISIBLE : View.GONE);
			((TextView) findViewById(R.id.location)).setText(alarm.location);
			findViewById(R.id.location_layout).setVisibility((alarm.location != null) && (! alarm.location.isEmpty()) ? View.VISIBLE : View.GONE);
			// All-day events get one date-range line. An event whose begin equals its end gets a
			// single time, and any other event gets separate begin and end lines.
			if (alarm.allDay) {
				((TextView) findViewById(R.id.begin)).setText(MainActivity.getAllDayEventText(getBaseContext(), alarm.begin, alarm.end));
				((TextView) findViewById(R.id.end)).setVisibility(View.GONE);
			} else if (alarm.begin == alarm.end) {
				((TextView) findViewById(R.id.begin)).setText(MainActivity.getEventText(this, alarm.begin));
				((TextView) findViewById(R.id.end)).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.begin)).setText(MainActivity.getEventBeginText(this, alarm.begin));
				((TextView) findViewById(R.id.end)).setText(MainActivity.getEventEndText(this, alarm.end));
				((TextView) findViewById(R.id.end)).setVisibility(View.VISIBLE);
			}
			// Before the loader finishes the map has no entry, so the recurrence marker stays
			// hidden.
			if (iRecurrent.containsKey(alarm)) {
				findViewById(R.id.event_is_recurrent).setVisibility(iRecurrent.get(alarm) ? View.VISIBLE : View.GONE);
			} else { findViewById(R.id.event_is_recurrent).setVisibility(View.GONE); }
			// With no original alarm time, only the next alarm is shown and the second line is
			// hidden.
			if (alarm.originalAlarm == 0) {
				((TextView) findViewById(R.id.original_alarm_text)).setText(MainActivity.getEventAlarmText(this, alarm.nextAlarm));
				((TextView) findViewById(R.id.next_alarm_text)).setVisibility(View.GONE);
			} else {
				// When both times are still ahead, the earlier one is shown. Otherwise the next
				// alarm is shown if it is past, else the original. For example, original 9:00,
				// next 9:30 and now 9:15 show 9:00 plus a next-alarm line for 9:30.
				if ((alarm.originalAlarm > now) && (alarm.nextAlarm > now)) {
					((TextView) findViewById(R.id.original_alarm_text)).setText(MainActivity.getEventAlarmText(this, Math.min(alarm.originalAlarm, alarm.nextAlarm)));
					((TextView) findViewById(R.id.next_alarm_text)).setVisibility(View.GONE);
				} else {
					((TextView) findViewById(R.id.original_alarm_text)).setText(MainActivity.getEventAlarmText(this, (alarm.nextAlarm < now) ? alarm.nextAlarm : alarm.originalAlarm));
					((TextView) findViewById(R.id.next_alarm_text)).setText(MainActivity.getEventNextAlarmText(this, alarm.nextAlarm));
					((TextView) findViewById(R.id.next_alarm_text)).setVisibility((alarm.originalAlarm != alarm.nextAlarm) && (alarm.nextAlarm >= now) ? View.VISIBLE : View.GONE);
				}
			}
			((ImageView) findViewById(R.id.alarm_icon)).setImageResource(
						((alarm.state < 0) && (alarm.nextAlarm < now)) ||
						   (DeviceCalendarDriver.class.getName().equals(alarm.source) && (alarm.state == 2)) ||
						   (ApplicationCalendarDriver.class.getName().equals(alarm.source) && (alarm.state == 2)) ?
							 		R.drawable.ic_alarm_dismissed :
							 		R.drawable.ic_alarm);
			// Linear scan of the loaded completed events; it finds nothing while iCompletedEvents
			// is still null.
			boolean isCompleted = false;
			if (iCompletedEvents != null) for (ApplicationCalendarDriver.CompletedEvent event : iCompletedEvents) if (event.refersTo(alarm)) {
				isCompleted = true;
				break;
			}
			// The alarm row shows only for alerts that are not completed, have at least one alarm
			// time, and are not in state 2 for either driver's Alarm class.
			findViewById(R.id.alarms_layout).setVisibility(
					(isCompleted == false) &&
					((alarm.originalAlarm != 0) || (alarm.nextAlarm != 0)) &&
					((! DeviceCalendarDriver.Alarm.class.getName().equals(alarm.className)) || (alarm.state != 2)) &&
					((! ApplicationCalendarDriver.Alarm.class.getName().equals(alarm.className)) || (alarm.state != 2))? 
							View.VISIBLE : View.GONE);
			// A calendar with notifications turned off overrides everything above: the row is
			// forced visible with the disabled text and icon.
			if (ApplicationPreferences.Calendar.getInstance(alarm.calendarId).areNotificationsEnabled() == false) {
				((TextView) findViewById(R.id.original_alarm_text)).setText(R.string.alarms_disabled_for_this_calendar);
				findViewById(R.id.next_alarm_text).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.alarm_icon)).setImageResource(R.drawable.ic_alarm_dismissed);
				findViewById(R.id.alarms_layout).setVisibility(View.VISIBLE);
			}
			((TextView) findViewById(R.id.calendar)).setText(alarm.calendarDisplayName);
			((TextView) findViewById(R.id.account)).setText(alarm.accountDisplayName);
			// Calendar and account names are hidden for alerts from the application calendar.
			findViewById(R.id.calendar_info).setVisibility(!ApplicationCalendarDriver.class.getName().equals(alarm.source) ? View.VISIBLE : View.GONE);
			// No photo for the account yields the black-and-white placeholder picture.
			Drawable photo = ProfilePhotosDownloader.get(this, alarm.accountId);
			if (photo == null) {
				((ImageView) findViewById(R.id.photo)).setImageResource(R.drawable.ic_account_picture_bw);
			} else {
				((ImageView) findViewById(R.id.photo)).setImageDrawable(photo);
			}
			// The loader stores attendees only when at least one named attendee exists, so the row
			// appears only then.
			if (iAttendees.containsKey(alarm)) {
				((TextView) findViewById(R.id.attendees)).setText(iAttendees.get(alarm));
				findViewById(R.id.attendees_layout).setVisibility(View.VISIBLE);
			} else { findViewById(R.id.attendees_layout).setVisibility(View.GONE); }
			findViewById(R.id.alert_silenced).setVisibility((alarm.silenced) ? View.VISIBLE : View.GONE);
			// Action buttons appear only for application-calendar alarms whose state is not 2;
			// other alerts are read-only here.
			findViewById(R.id.action_buttons_layout).setVisibility((ApplicationCalendarDriver.Alarm.class.getName().equals(alarm.className)) &&
															       (alarm.state != 2) ? View.VISIBLE : View.GONE);
			// Arrows at the ends become INVISIBLE rather than GONE, which keeps the bar's layout
			// stable. Hiding them is also what keeps onClick's index plus or minus one in range.
			findViewById(R.id.show_first_alarm).setVisibility(iActiveAlarmIndex == 0 ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.show_previous_alarm).setVisibility(iActiveAlarmIndex == 0 ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.show_next_alarm).setVisibility(iActiveAlarmIndex == (iAlarms.size() - 1) ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.show_last_alarm).setVisibility(iActiveAlarmIndex == (iAlarms.size() - 1) ? View.INVISIBLE : View.VISIBLE);
			// With a single alert the whole navigation bar is removed.
			findViewById(R.id.previous_or_next_buttons).setVisibility((iAlarms.size() > 1) ? View.VISIBLE : View.GONE);
			// Completion is read from the driver at this point rather than from iCompletedEvents,
			// so the button label is right even before the loader ends.
			setActionButtonsStyle(alarm.silenced, new ApplicationCalendarDriver(getBaseContext()).isCompletedEvent(alarm));
			boolean snoozeIntervalsVisible = false;
			// Each interval shows only for application-calendar alarms in state 1 whose computed
			// snooze time is still ahead. Text and background are recomputed for every alert,
			// because both depend on the alert and its colour.
			if (iUseOneClickSnoozeTimes && (iOneClickSnoozeTimes != null)) {
				float height = getResources().getDimension(R.dimen.one_click_snooze_interval_height);
				for (View view : iOneClickSnoozeTimes.keySet()) {
					boolean visible = (ApplicationCalendarDriver.Alarm.class.getName().equals(alarm.className)) &&
									  (alarm.state == 1) &&
									  (ApplicationPreferences.OneClickSnoozeIntervals.getOneClickSnoozeInterval(iOneClickSnoozeTimes.get(view), alarm) > now);
					view.setVisibility((visible) ? View.VISIBLE : View.GONE);
					if (visible) {
						((TextView) view).setText(ApplicationPreferences.OneClickSnoozeIntervals.getShortDescription(iOneClickSnoozeTimes.get(view), alarm));
						// The pressed and normal shades are derived from the calendar colour, so
						// the buttons follow each alert's colour.
						view.setBackground(GraphicUtilities.getRectangleShapeSelector(ColorUtilities.decrease(color, 5397), ColorUtilities.decrease(color, 8224), height));
						snoozeIntervalsVisible = true;
					}
				}
			}
			findViewById(R.id.one_click_snooze_intervals_layout).setVisibility((snoozeIntervalsVisible) ? View.VISIBLE : View.GONE);
			// A colour of 0 leaves this part transparent when no intervals are visible.
			findViewById(R.id.action_buttons_colored_only_if_snooze_intervals_visible).setBackgroundColor((snoozeIntervalsVisible) ? color : 0);
			findViewById(R.id.open_in_external_app).setVisibility((canSupportOpen(alarm)) ? View.VISIBLE : View.GONE);
			// The open button's round background also follows the calendar colour, even while the
			// button is hidden.
			findViewById(R.id.open_in_external_app).setBackground(GraphicUtilities.getRoundShapeSelector(ColorUtilities.decrease(color, 5397), ColorUtilities.decrease(color, 8224)));
			// Event data overlaps half of the view it is anchored to
			int margin;
			// The interval strip is the default anchor. The margin is half the strip height and is
			// truncated by the int cast, so 41 px gives 20.
			int anchor = R.id.one_click_snooze_intervals_layout;
			if (snoozeIntervalsVisible) {
				margin = (int) (getResources().getDimension(R.dimen.one_click_snooze_interval_height) / 2);
			} else if (findViewById(R.id.action_buttons_layout).getVisibility() == View.VISIBLE) {
				margin = (int) (getResources().getDimension(R.dimen.show_alarms_activity_action_buttons_height) / 2);
				anchor = R.id.action_buttons_layout;
			} else {
				// Without intervals or action buttons the data anchors under the title with no
				// overlap.
				anchor = R.id.title;
				margin = 0;
			}
			// The style menu button shows and hides together with the action buttons it styles.
			findViewById(R.id.action_buttons_style_menu).setVisibility(findViewById(R.id.action_buttons_layout).getVisibility());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// In the inverted layout the data sits above its anchor with a negative bottom margin;
			// in the normal layout it sits below with a negative top margin. The ads margin bounds
			// the other side.
			if (iShowingInvertedLayout) {
				params.setMargins(0, 0, 0, -margin);
				params.addRule(RelativeLayout.ABOVE, anchor);
				params.addRule(RelativeLayout.BELOW, R.id.ads_margin);
			} else {
				params.setMargins(0, -margin, 0, 0);
				params.addRule(RelativeLayout.ABOVE, R.id.ads_margin);
				params.addRule(RelativeLayout.BELOW, anchor);
			}
			findViewById(R.id.event_data_layout).setLayoutParams(params);
			// Brings the anchor to the front so it draws over the half of it that the event data
			// overlaps.
			findViewById(anchor).bringToFront();
		} else { finish(); }
	}
	
	@Override
	public void onClick(View view) {
		// Clicks are ignored once the list is empty.
		if (! iAlarms.isEmpty()) {
			switch (view.getId()) {
				case R.id.show_first_alarm:
					initializeView(0);
					break;
				case R.id.show_last_alarm:
					initializeView(iAlarms.size() - 1);
					break;
				case R.id.show_next_alarm:
					// There is no bounds check here; it relies on initializeView hiding the next
					// and previous arrows at the ends.
					initializeView(iActiveAlarmIndex + 1);
					break;
				case R.id.show_previous_alarm:
					initializeView(iActiveAlarmIndex - 1);
					break;
				case R.id.dismiss_alarm:
					// Confirmation, the change and the removal from this list all happen inside
					// the static action; no listener is passed.
					dismiss(this, iAlarms.get(iActiveAlarmIndex), null, iShowingInvertedLayout);
					break;
				case R.id.snooze_alarm:
					// The dialog offers one-click times only when the interval strip is not in
					// use, so the two do not duplicate each other.
					snooze(this, iAlarms.get(iActiveAlarmIndex), !iUseOneClickSnoozeTimes, null, iShowingInvertedLayout);
					break;
				case R.id.silence_or_unsilence_alarm:
					silenceOrUnsilenceAlarm(iAlarms.get(iActiveAlarmIndex));
					break;
				case R.id.complete_or_uncomplete_alarm:
					completeOrUncompleteEvent(iAlarms.get(iActiveAlarmIndex));
					break;
				case R.id.open_in_external_app:
					// Finishes right after starting the other screen, so the alert activity does
					// not stay behind it.
					open(this, iAlarms.get(iActiveAlarmIndex));
					finish();
					break;
				case R.id.location_layout:
					showLocationMap(this, iAlarms.get(iActiveAlarmIndex));
					break;
				case R.id.one_click_snooze_interval:
					// A one-click interval snoozes at once, with no confirmation; its time is
					// computed from the tapped view's interval and the current alert.
					onSnoozeConfirmed(this, iAlarms.get(iActiveAlarmIndex).id, ApplicationPreferences.OneClickSnoozeIntervals.getOneClickSnoozeInterval(iOneClickSnoozeTimes.get(view), iAlarms.get(iActiveAlarmIndex)), iShowingInvertedLayout, false);
					break;
				case R.id.action_buttons_style_menu:
					// The view is registered only for this call, so the menu opens on a plain tap
					// and not on a long press.
					registerForContextMenu(view);
					view.showContextMenu();
					unregisterForContextMenu(view);
					break;
			}
        }
	}
	
	private void silenceOrUnsilenceAlarm(AbstractAlarm alarm) {
        // Chooses the action from the alert's own silenced flag, as it came with the intent.
        if (alarm.silenced) unsilence(this, alarm, null, iShowingInvertedLayout);
        else silence(this, alarm, null, iShowingInvertedLayout);
	}
	
	private void completeOrUncompleteEvent(AbstractAlarm event) {
        // Asks the driver for the current completion state each time, instead of using the loaded
        // list.
        if (new ApplicationCalendarDriver(this).isCompletedEvent(event)) uncomplete(this, event, null, iShowingInvertedLayout);
        else complete(this, event, null, iShowingInvertedLayout);
	}
	
	/**
	 * Runs from the handler after the configured delay, and only while this instance owns the
	 * handler.
	 */
	private void setScreenOff(boolean inScreenOff) {
		LogUtilities.show(this, "Trying to turn off screen");
        // Clearing the flag lets the screen time out normally even when the quick path is not
        // taken.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The power key is sent only when the screen was off when the alert arrived and the quick
        // turn-off preference is on.
        if ((inScreenOff) && (ApplicationPreferences.getBoolean("turn-screen-off-quickly", ApplicationPreferences.TURN_SCREEN_OFF_QUICKLY_DEFAULT))) {
        	LogUtilities.show(this, "Trying to turn screen off quickly");
        	// The first use connects asynchronously and answers through onRootPermissionsGranted
        	// or Denied. An open connection is used right away with a null cookie.
        	if (iShellProcess.isConnected() == false) {
        		ShellProcess.RootShellProcessConnectorTask.start(iShellProcess, this);
        	} else {
        		onRootPermissionsGranted(iShellProcess, null);
        	}
        }
	}

	@Override
	public void onRootPermissionsGranted(ShellProcess shellProcess, Object cookie) {
		// The screen is checked again, because the power key toggles it, and a screen already off
		// would be switched back on.
		boolean screenOn = ScreenUtilities.isScreenOn(this);
		LogUtilities.show(this, (screenOn) ? "Screen is on" : "Screen is off already"); 
		if (screenOn) {
			boolean result = true;
			ShellProcess.ShellProcessExecutor executor = shellProcess.getShellProcessExecutor();
			// Sends the power key through the root shell's input command.
			result = executor.execute("input keyevent KEYCODE_POWER");
			if (result) {
				String errorOutput = executor.getErrorOutput();
				if (errorOutput != null) {
					// Any error output other than the known linker warning means the command failed
					for (String line : errorOutput.split("\n")) {
						// Null lines are skipped; any other line that is not the known warning
						// marks a failure.
						if ((line != null) && (! line.equals(APP_PROCESS_TEXT_RELOCATIONS_WARNING))) {
							result = false;
							break;
						}
					}
				}
			}
			// Only failures are shown to the user; a successful turn-off is silent.
			if (! result) Main.showToast(this, R.string.cant_turn_screen_off, "on-error");
			// Disconnects after each key press, so the next attempt reconnects through
			// setScreenOff.
			shellProcess.disconnect();
		}
	}

	@Override
	public void onRootPermissionsDenied() {
		// Root refused or unavailable: the screen is left on and a toast explains why.
		LogUtilities.show(this, "Can't got root privileges");
		Main.showToast(this, R.string.root_privileges_cant_be_acquired, "on-error");
	}
	
	/**
	 * Shared by every instance and every static method. It is null until the first onCreate, which
	 * is why static callers check it first.
	 */
	private static ShowEventsActivityHandler iHandler;
	
	/**
	 * Holds the current activity as owner and runs the delayed screen-off on the main thread. The
	 * static methods use it to query and change the live alert list.
	 */
	private static class ShowEventsActivityHandler extends EnhancedHandler {
		public static final int SET_SCREEN_OFF = 1;
		
		@Override
		protected void onHandleMessage(Message message) {
			switch (message.what) {
				case SET_SCREEN_OFF:
					((ShowAlarmsActivity) getOwner()).setScreenOff(message.arg1 == 1);
					break;
			}
		}

		@Override
		protected void onOwnerUnassigned() {
			// Pending screen-off messages are dropped once no activity owns the handler.
			removeMessages(SET_SCREEN_OFF);
		}
		
		public void setScreenOff(boolean inScreenOff) {
			LogUtilities.show(this, "Sending set-screen-off delayed");
			// The delay comes from the quick turn-off time preference; the boolean travels in
			// arg1.
			sendMessageDelayed(obtainMessage(SET_SCREEN_OFF, (inScreenOff) ? 1 : 0, 0), ApplicationPreferences.getLong("turn-screen-off-quickly-time", ApplicationPreferences.TURN_SCREEN_OFF_QUICKLY_TIME_DEFAULT));
		}

		public synchronized void finishActivity() {
			// Finishes whichever activity currently owns the handler; with no owner it does
			// nothing.
			if (hasOwner()) ((Activity) getOwner()).finish();
		}
		
		/**
		 * Two alerts match when id, event id, class name and source all agree. Times and the
		 * silenced flag are not compared here.
		 */
		private boolean refersToSameAlert(AbstractAlarm alarm1, AbstractAlarm alarm2) {
			if (alarm1.id != alarm2.id) return false;
			if (alarm1.eventId != alarm2.eventId) return false;
			if (alarm1.className.equals(alarm2.className) == false) return false;
			if (alarm1.source.equals(alarm2.source) == false) return false;
			return true;
		}

		/**
		 * Returns false only when an owner exists and the given alerts match the shown ones one to
		 * one with unchanged silenced flags. A null list, a size difference or no owner counts as
		 * new.
		 */
		public synchronized boolean hasNewAlerts(List<AbstractAlarm> alarms) {
			if (hasOwner()) {
				// Works on a copy, because matched entries are removed, and the activity's own
				// list must stay intact.
				List<AbstractAlarm> oldAlarms = ListUtilities.copy(((ShowAlarmsActivity) getOwner()).iAlarms);
				if ((oldAlarms != null) && (alarms != null) && (oldAlarms.size() == alarms.size())) {
					for (int i = 0, cnt = alarms.size(); i < cnt; i++) {
						boolean sameAlert = false;
						for (int j = 0, cnt2 = oldAlarms.size(); j < cnt2; j++) {
							if (refersToSameAlert(alarms.get(i), oldAlarms.get(j))) {
								// A matching alert only counts as already shown if its silenced state is unchanged
								sameAlert = !(alarms.get(i).silenced ^ oldAlarms.get(j).silenced);
								// Removing the match lets each shown alert pair with only one new
								// alert. Shown [A,B] against new [B,A] gives false, while new
								// [A,A] gives true.
								oldAlarms.remove(j);
								break;
							}
						}
						if (!sameAlert) {
							LogUtilities.show(this, "hasNewAlerts returns true");
							return true;
						}
					}
					LogUtilities.show(this, "hasNewAlerts returns false");
					return false;
				}
			}
			LogUtilities.show(this, "hasNewAlerts returns true but no activity owner");
			return true;
		}
		
		/**
		 * Wraps the single alert so it follows the same list comparison.
		 */
		public boolean hasNewAlerts(AbstractAlarm alarm) { return hasNewAlerts(Arrays.asList(alarm)); }
		
		public boolean isActivityVisible() {
			ShowAlarmsActivity activity = (ShowAlarmsActivity) getOwner();
			// With no owner this reports not visible, which makes show start the activity.
			return (activity == null ? false : activity.isActivityResumed()); }
		
		/**
		 * Drops the application-calendar alarm with this id from the shown list after an action
		 * changes it. If nothing is left, the activity finishes. Otherwise the index is clamped
		 * into range, and the view is redrawn only when the removed alarm was the one on screen
		 * or one listed before it.
		 */
		public void onAlarmChanged(long pId) {
			if (hasOwner()) {
				ShowAlarmsActivity owner = (ShowAlarmsActivity) getOwner();
				// The scan runs from the end, and the break stops it at the first match found, so
				// only one entry is removed per call.
				for (int i = owner.iAlarms.size() - 1; i >= 0; i--) {
					AbstractAlarm alarm = owner.iAlarms.get(i);
					if ((ApplicationCalendarDriver.Alarm.class.getName().equals(alarm.className)) && (alarm.id == pId)) {
						boolean needsToRefresh = false;
						LogUtilities.show(this, "Removing alert due to is changed");
						owner.iAlarms.remove(i);
						needsToRefresh = (i <= owner.iActiveAlarmIndex);
						// Alerts before the active one shift the index down. With [A,B,C] showing
						// C at index 2, removing B makes the index 1, still on C.
						if (i < owner.iActiveAlarmIndex) owner.iActiveAlarmIndex--;
						if (owner.iAlarms.isEmpty()) {
							owner.finish();
							return;
						}
						// Removing the last, active entry leaves the index past the end; the clamp
						// moves it to the new last alert.
						owner.iActiveAlarmIndex = Math.max(0, Math.min(owner.iAlarms.size() - 1, owner.iActiveAlarmIndex));
						if (needsToRefresh) owner.initializeView(owner.iActiveAlarmIndex);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void finish() {
		LogUtilities.show(this, "Finishing activity");
		super.finish();
	}
	
	/**
	 * Shared tail of the public show methods: it writes the extras and starts the activity.
	 */
	private static void show(Context context, Intent intent, boolean interactive, boolean setScreenOn, String orientation) {
		// A non-interactive show first closes any current alert activity, so the new intent starts
		// a fresh one.
		if ((iHandler != null) && (! interactive)) iHandler.finishActivity();
		intent.putExtra(EXTRA_INTERACTIVE, interactive);
		intent.putExtra(EXTRA_SET_SCREEN_ON, setScreenOn);
		intent.putExtra(EXTRA_ORIENTATION, orientation);
		// A context that is not an activity needs a new task to start an activity; setFlags
		// replaces any flags already on the intent.
		if ((context instanceof Activity) == false) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * When the screen is off it always shows. When the screen is on, it shows only if the alerts
	 * are new or the current activity is not resumed, which avoids restarting for alerts already
	 * on screen.
	 */
	public static void show(Context context, ArrayList<AbstractAlarm> alarms, boolean interactive, boolean setScreenOn, String orientation) {
		boolean show = true;
		if (ScreenUtilities.isScreenOn(context) == false) {
			LogUtilities.show(ShowAlarmsActivity.class, "Showing alarms due to screen is off");
		} else {
			show = (iHandler == null) || (iHandler.hasNewAlerts(alarms));
			LogUtilities.show(ShowAlarmsActivity.class, String.format("There %s new alerts that needs to be notified", show ? "are" : "don't are"));
			// show can be false only when iHandler is non-null, so this dereference has an owner
			// check behind it.
			if ((! show) && (! iHandler.isActivityVisible())) {
				show = true;
				LogUtilities.show(ShowAlarmsActivity.class, "Forcing alarms to be displayed due to activity isn't at front");
			}
		}
		if (show) {
			Intent intent = new Intent(context, ShowAlarmsActivity.class);
			intent.putExtra(EXTRA_ALARMS, alarms);
			show(context, intent, interactive, setScreenOn, orientation);
		}
	}
	
	/**
	 * Single-alert twin of the list version, with the same decision rules.
	 */
	public static void show(Context context, AbstractAlarm alarm, boolean interactive, boolean setScreenOn, String orientation) {
		boolean show = true;
		if (ScreenUtilities.isScreenOn(context) == false) {
			LogUtilities.show(ShowAlarmsActivity.class, "Showing alarms due to screen is off");
		} else {
			show = (iHandler == null) || (iHandler.hasNewAlerts(alarm));
			LogUtilities.show(ShowAlarmsActivity.class, String.format("There %s new alerts that needs to be notified", show ? "are" : "don't are"));
			if ((! show) && (! iHandler.isActivityVisible())) {
				show = true;
				LogUtilities.show(ShowAlarmsActivity.class, "Forcing alarm to be displayed due to activity isn't at front");
			}
		}
		if (show) {
			Intent intent = new Intent(context, ShowAlarmsActivity.class);
			intent.putExtra(EXTRA_ALARM, alarm);
			show(context, intent, interactive, setScreenOn, orientation);
		}
	}
	
	public static void show(Context context, ArrayList<AbstractAlarm> alarms) {
		// Defaults: interactive, no screen wake-up, and a sensor-driven orientation.
		show(context, alarms, true, false, "use-sensors");
	}
	
	public static void show(Context context, AbstractAlarm alarm) {
		show(context, alarm, true, false, "use-sensors");
	}
	
	/**
	 * Finishes the live alert activity, if there is one.
	 */
	public static void finish(Context context) { if (iHandler != null) iHandler.finishActivity(); }
	
	/**
	 * Order: stop playback, drop the alert from the shown list, dismiss it in the driver, toast,
	 * then report the calendar change. The toast appears only when it is not suppressed and the
	 * screen is on.
	 */
	private static void onDismissConfirmed(Context context, long id, boolean showToastAssumingInvertedLayout, boolean suppressToast) {
		MediaPlayerService.stop(context);
		if (iHandler != null) iHandler.onAlarmChanged(id);
		boolean ok = (new ApplicationCalendarDriver(context)).dismissAlert(id);
		if ((suppressToast == false) && (ScreenUtilities.isScreenOn(context))) {
			Main.showToast(context, ok ? R.string.alert_dismissed : R.string.cant_dismiss_alert, ok ? "on-dismissed-alert" : "on-error", showToastAssumingInvertedLayout);
		}
		CalendarChangedReceiver.onCalendarChanged(context);
	}
	
	/**
	 * Public form for callers outside this screen; its toast uses the normal, non-inverted
	 * placement.
	 */
	public static void onDismissConfirmed(Context context, long id, boolean suppressToast) {
		onDismissConfirmed(context, id, false, suppressToast);
	}

   /**
    * Asks for confirmation unless the hide preference is set. The listener always receives a
    * result: true after accept or with no dialog, false after cancel.
    */
   private static void dismiss(Activity activity, AbstractAlarm alarm, final OnActionEnded pListener, final boolean pShowToastAssumingInvertedLayout) {
	   MediaPlayerService.stop(activity);
		if (ApplicationPreferences.getBoolean(HIDE_DISMISS_ALERT_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.dismiss_alert_confirmation, alarm.title), false);
			dialog.setTitle(R.string.dismiss_alert);
			final AbstractAlarm a = alarm;
			final Activity _activity = activity;
			// The dialog tag records whether accept was pressed; the dismiss listener reads it
			// back as the success value.
			dialog.setTag(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowMessageDialog _dialog = (ShowMessageDialog) dialog;
					// Ticking the box skips this dialog from then on.
					if (_dialog.isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_DISMISS_ALERT_DIALOG_KEY, true);
					onDismissConfirmed(_activity, a.id, pShowToastAssumingInvertedLayout, false);
					_dialog.setTag(true);
				}
			});
			// Runs on every close, including after accept, so the listener is told exactly once
			// either way.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { if (pListener != null) pListener.onActionEnded(a, OnActionEnded.ACTION_ALARM_DISMISSED, (Boolean) ((ShowMessageDialog) dialog).getTag()); }
			});
			// A null listener makes cancel simply close the dialog with the tag still false.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			onDismissConfirmed(activity, alarm.id, pShowToastAssumingInvertedLayout, false);
			if (pListener != null) pListener.onActionEnded(alarm, OnActionEnded.ACTION_ALARM_DISMISSED, true);
		}
	}
	
	public static void dismiss(Activity activity, AbstractAlarm alarm, final OnActionEnded pListener) { dismiss(activity, alarm, pListener, false); }
	
	/**
	 * Silencing and unsilencing depend on the paid state reported by Main.
	 */
	public static boolean canSilenceAlerts(Context context) { return Main.getInstance().hasPayedFor(); }
	
	/**
	 * Same order as dismissal, with the driver asked to silence the alert.
	 */
	private static void onSilenceConfirmed(Context context, long id, boolean showToastAssumingInvertedLayout, boolean suppressToast) {
		MediaPlayerService.stop(context);
		if (iHandler != null) iHandler.onAlarmChanged(id);
		boolean ok = (new ApplicationCalendarDriver(context)).silenceAlert(id, true);
		if ((suppressToast == false) && (ScreenUtilities.isScreenOn(context))) {
			Main.showToast(context, ok ? R.string.alert_silenced : R.string.cant_silence_alert, ok ? "on-silenced-alert" : "on-error", showToastAssumingInvertedLayout);
		}
		CalendarChangedReceiver.onCalendarChanged(context);
	}
	
	public static void onSilenceConfirmed(Context context, long id, boolean suppressToast) {
		onSilenceConfirmed(context, id, false, suppressToast);
	}

	/**
	 * Without the paid feature it shows the premium dialog and reports success on close, though
	 * nothing was silenced. Otherwise it follows the same confirm-or-act pattern as dismiss.
	 */
	private static void silence(Activity activity, AbstractAlarm alarm, final OnActionEnded pListener, final boolean pShowToastAssumingInvertedLayout) {
		MediaPlayerService.stop(activity);
		if (! canSilenceAlerts(activity)) {
			Main.getInstance().showPremiumFeatureDialog(activity, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { if (pListener != null) pListener.onActionEnded(alarm, OnActionEnded.ACTION_ALARM_SILENCED, true); }
			});
		} else if (ApplicationPreferences.getBoolean(HIDE_SILENCE_ALERT_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.silence_alert_confirmation, alarm.title), false);
			dialog.setTitle(R.string.silence_alert);
			final AbstractAlarm a = alarm;
			final Activity _activity = activity;
			dialog.setTag(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowMessageDialog _dialog = (ShowMessageDialog) dialog;
					if (_dialog.isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_SILENCE_ALERT_DIALOG_KEY, true);
					onSilenceConfirmed(_activity, a.id, pShowToastAssumingInvertedLayout, false);
					_dialog.setTag(true);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { if (pListener != null) pListener.onActionEnded(a, OnActionEnded.ACTION_ALARM_SILENCED, (Boolean) ((ShowMessageDialog) dialog).getTag()); }
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			onSilenceConfirmed(activity, alarm.id, pShowToastAssumingInvertedLayout, false);
			if (pListener != null) pListener.onActionEnded(alarm, OnActionEnded.ACTION_ALARM_SILENCED, true);
		}
	}
	
	public static void silence(Activity activity, AbstractAlarm alarm, final OnActionEnded pListener) { silence(activity, alarm, pListener, false); }

	/**
	 * Same order as silencing, but the driver is asked to clear the silenced flag.
	 */
	private static void onUnsilenceConfirmed(Context context, long id, boolean showToastAssumingInvertedLayout, boolean suppressToast) {
		MediaPlayerService.stop(context);
		if (iHandler != null) iHandler.onAlarmChanged(id);
		boolean ok = (new ApplicationCalendarDriver(context)).silenceAlert(id, false);
		if ((suppressToast == false) && (ScreenUtilities.isScreenOn(context))) {
			Main.showToast(context, ok ? R.string.alert_unsilenced : R.string.cant_unsilence_alert, ok ? "on-unsilenced-alert" : "on-error", showToastAssumingInvertedLayout);
		}
		CalendarChangedReceiver.onCalendarChanged(context);
	}
	
	public static void onUnsilenceConfirmed(Context context, long id, boolean suppressToast) {
		onUnsilenceConfirmed(context, id, false, suppressToast);
	}
	
	/**
	 * Mirror of silence with the unsilence text, preference key and action code.
	 */
	private static void unsilence(Activity activity, AbstractAlarm alarm, final OnActionEnded pListener, final boolean pShowToastAssumingInvertedLayout) {
		MediaPlayerService.stop(activity);
		if (! canSilenceAlerts(activity)) {
			Main.getInstance().showPremiumFeatureDialog(activity, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { if (pListener != null) pListener.onActionEnded(alarm, OnActionEnded.ACTION_ALARM_UNSILENCED, true); }
			});
		} else if (ApplicationPreferences.getBoolean(HIDE_UNSILENCE_ALERT_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.unsilence_alert_confirmation, alarm.title), false);
			dialog.setTitle(R.string.unsilence_alert);
			final AbstractAlarm a = alarm;
			final Activity _activity = activity;
			dialog.setTag(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowMessageDialog _dialog = (ShowMessageDialog) dialog;
					if (_dialog.isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_UNSILENCE_ALERT_DIALOG_KEY, true);
					onUnsilenceConfirmed(_activity, a.id, pShowToastAssumingInvertedLayout, false);
					_dialog.setTag(true);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { if (pListener != null) pListener.onActionEnded(a, OnActionEnded.ACTION_ALARM_UNSILENCED, (Boolean) ((ShowMessageDialog) dialog).getTag()); }
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			onUnsilenceConfirmed(activity, alarm.id, pShowToastAssumingInvertedLayout, false);
			if (pListener != null) pListener.onActionEnded(alarm, OnActionEnded.ACTION_ALARM_UNSILENCED, true);
		}
	}
	
	public static void unsilence(Activity activity, AbstractAlarm alarm, final OnActionEnded pListener) { unsilence(activity, alarm, pListener, false); }
	
	/**
	 * A time already past only shows an error toast; the alert stays in the shown list and nothing
	 * is stored.
	 */
	private static void onSnoozeConfirmed(Context context, long id, long until, boolean showToastAssumingInvertedLayout, boolean suppressToast) {
		// Decided before playback stops, so both toast branches use the same screen check.
		boolean showToast = (suppressToast == false) && (ScreenUtilities.isScreenOn(context));
		MediaPlayerService.stop(context);
		long now = System.currentTimeMillis();
		if (until < now) {
			if (showToast) Main.showToast(context, R.string.cant_snooze_alert, "on-error", showToastAssumingInvertedLayout);
		} else {
			if (iHandler != null) iHandler.onAlarmChanged(id);
			// The snooze time is rounded down to the start of its minute, and the toast shows that
			// same rounded time.
			boolean ok = (new ApplicationCalendarDriver(context)).snoozeAlert(id, DateTimeUtilities.toMinuteStart(until));
			if (showToast) Main.showToast(context, context.getString((ok) ? R.string.alert_snoozed : R.string.cant_snooze_alert, DateTimeUtilities.getStringDateTime(context, R.string.date_time, DateTimeUtilities.toMinuteStart(until), false, R.string.date_with_week_day)), ok ? "on-snoozed-alert" : "on-error", showToastAssumingInvertedLayout);
			CalendarChangedReceiver.onCalendarChanged(context);
		}
	}
	
	public static void onSnoozeConfirmed(Context context, long id, long until, boolean suppressToast) {
		onSnoozeConfirmed(context, id, until, false, suppressToast);
	}
	
	/**
	 * A picked time sets the dialog tag to 1, and the dismiss listener reports success only for
	 * that tag.
	 */
	private static void onSnoozeStarted(final Activity activity, final AbstractAlarm alarm, final boolean useOneClickTimes, final OnActionEnded pListener, final boolean pShowToastAssumingInvertedLayout) {
		new SelectSnoozeTimeDialog(activity, alarm, useOneClickTimes, new SelectSnoozeTimeDialog.OnSnoozeTimeSelected() {
			@Override
			public void onSnoozeTimeSelected(SelectSnoozeTimeDialog dialog, long datetime) {
    			dialog.tag = 1;
    			onSnoozeConfirmed(activity, alarm.id, datetime, pShowToastAssumingInvertedLayout, false);
    		}
    	}, new SelectSnoozeTimeDialog.OnDismissListener() {
			@Override
			public void onDismiss(SelectSnoozeTimeDialog dialog) {
				if (pListener != null) pListener.onActionEnded(alarm, OnActionEnded.ACTION_ALARM_SNOOZED, dialog.tag == 1);
			}
    	}).show();
 	}
	
	public static void snooze(final Activity activity, final AbstractAlarm alarm, final boolean useOneClickTimes, final OnActionEnded pListener, final boolean pShowToastAssumingInvertedLayout) {
		MediaPlayerService.stop(activity);
		// An alert in state 0 first gets an information dialog showing its next alarm time.
		// Accepting it opens the time picker, and the hide key is passed so that dialog can be
		// turned off.
		if ((ApplicationPreferences.getBoolean(HIDE_ALERT_ALREADY_SNOOZED_DIALOG_KEY, false) == false) && (alarm.state == 0)) {
			Main.getInstance().showMessageDialog(activity, activity.getString(R.string.information),
					activity.getString(R.string.alert_already_snoozed_confirmation, DateTimeUtilities.getStringDateTime(activity, R.string.date_time, alarm.nextAlarm, false, R.string.date_with_week_day)),
					new DialogInterface.OnClickListener() {
		    	        @Override
		    	        public void onClick(DialogInterface dialog, int id) {
		    	        	onSnoozeStarted(activity, alarm, useOneClickTimes, pListener, pShowToastAssumingInvertedLayout);
		    	        }
		    		}, HIDE_ALERT_ALREADY_SNOOZED_DIALOG_KEY);
		} else {
			onSnoozeStarted(activity, alarm, useOneClickTimes, pListener, pShowToastAssumingInvertedLayout);
		}
	}
	
	public static void snooze(final Activity activity, final AbstractAlarm alarm, final boolean useOneClickTimes, final OnActionEnded pListener) { snooze(activity, alarm, useOneClickTimes, pListener, false); }
	
	/**
	 * Passes the whole alert to the driver, while the list removal still uses only its id.
	 */
	private static void onCompleteConfirmed(Context context, AbstractAlarm event, boolean showToastAssumingInvertedLayout, boolean suppressToast) {
		MediaPlayerService.stop(context);
		if (iHandler != null) iHandler.onAlarmChanged(event.id);
		boolean ok = new ApplicationCalendarDriver(context).completeEvent(event);
		if ((suppressToast == false) && (ScreenUtilities.isScreenOn(context))) {
			Main.showToast(context, ok ? R.string.alert_completed : R.string.cant_complete_alert, ok ? "on-completed-event" : "on-error", showToastAssumingInvertedLayout);
		}
		CalendarChangedReceiver.onCalendarChanged(context);
	}
	
	public static void onCompleteConfirmed(Context context, AbstractAlarm event, boolean suppressToast) {
		onCompleteConfirmed(context, event, false, suppressToast);
	}
	
	/**
	 * Same confirm-or-act pattern as dismiss, using the complete text, key and action code.
	 */
	private static void complete(Activity activity, AbstractAlarm event, final OnActionEnded pListener, final boolean pShowToastAssumingInvertedLayout) {
		MediaPlayerService.stop(activity);
		if (ApplicationPreferences.getBoolean(HIDE_COMPLETE_ALERT_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.complete_alert_confirmation, event.title), false);
			dialog.setTitle(R.string.complete_alert);
			final AbstractAlarm e = event;
			final Activity _activity = activity;
			dialog.setTag(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowMessageDialog _dialog = (ShowMessageDialog) dialog;
					if (_dialog.isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_COMPLETE_ALERT_DIALOG_KEY, true);
					onCompleteConfirmed(_activity, e, pShowToastAssumingInvertedLayout, false);
					_dialog.setTag(true);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { if (pListener != null) pListener.onActionEnded(e, OnActionEnded.ACTION_ALARM_COMPLETED, (Boolean) ((ShowMessageDialog) dialog).getTag()); }
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			onCompleteConfirmed(activity, event, pShowToastAssumingInvertedLayout, false);
			if (pListener != null) pListener.onActionEnded(event, OnActionEnded.ACTION_ALARM_COMPLETED, true);
		}
	}
	
	public static void complete(Activity activity, AbstractAlarm event, final OnActionEnded pListener) { complete(activity, event, pListener, false); }
	
	/**
	 * Same order as completing, with the driver asked to undo the completion.
	 */
	private static void onUncompleteConfirmed(Context context, AbstractAlarm event, boolean showToastAssumingInvertedLayout, boolean suppressToast) {
		MediaPlayerService.stop(context);
		if (iHandler != null) iHandler.onAlarmChanged(event.id);
		boolean ok = (new ApplicationCalendarDriver(context)).uncompleteEvent(event);
		if ((suppressToast == false) && (ScreenUtilities.isScreenOn(context))) {
			Main.showToast(context, ok ? R.string.alert_uncompleted : R.string.cant_uncomplete_alert, ok ? "on-uncompleted-event" : "on-error", showToastAssumingInvertedLayout);
		}
		CalendarChangedReceiver.onCalendarChanged(context);
	}
	
	public static void onUncompleteConfirmed(Context context, AbstractAlarm event, boolean suppressToast) {
		onUncompleteConfirmed(context, event, false, suppressToast);
	}
	
	/**
	 * Mirror of complete for undoing a completion.
	 */
	private static void uncomplete(Activity activity, AbstractAlarm event, final OnActionEnded pListener, final boolean pShowToastAssumingInvertedLayout) {
		MediaPlayerService.stop(activity);
		if (ApplicationPreferences.getBoolean(HIDE_UNCOMPLETE_ALERT_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.uncomplete_alert_confirmation, event.title), false);
			dialog.setTitle(R.string.uncomplete_alert);
			final AbstractAlarm e = event;
			final Activity _activity = activity;
			dialog.setTag(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowMessageDialog _dialog = (ShowMessageDialog) dialog;
					if (_dialog.isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_UNCOMPLETE_ALERT_DIALOG_KEY, true);
					onUncompleteConfirmed(_activity, e, pShowToastAssumingInvertedLayout, false);
					_dialog.setTag(true);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { if (pListener != null) pListener.onActionEnded(e, OnActionEnded.ACTION_ALARM_UNCOMPLETED, (Boolean) ((ShowMessageDialog) dialog).getTag()); }
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			onUncompleteConfirmed(activity, event, pShowToastAssumingInvertedLayout, false);
			if (pListener != null) pListener.onActionEnded(event, OnActionEnded.ACTION_ALARM_UNCOMPLETED, true);
		}
	}
	
	public static void uncomplete(Activity activity, AbstractAlarm event, final OnActionEnded pListener) { uncomplete(activity, event, pListener, false); }
	
	private static void openApplicationCalendarEvent(Activity activity, AbstractAlarm alarm) {
		// Application-calendar events open in this app's editor, keyed by event id.
		activity.startActivity(new Intent(activity, EditApplicationEventActivity.class).putExtra("event-id", alarm.eventId));
	}
	
	/**
	 * Application events can always be opened. Device events can be opened only when the
	 * external-calendar-app preference equals the empty string, the same test
	 * openDeviceCalendarEvent applies.
	 */
	private boolean canSupportOpen(AbstractAlarm alarm) {
		if (ApplicationCalendarDriver.class.getName().equals(alarm.source)) return true;
		if ("".equals(ApplicationPreferences.getString("external-calendar-app", ApplicationPreferences.EXTERNAL_CALENDAR_APP_DEFAULT))) return true;
		return false;
	}
	
	private static void openDeviceCalendarEvent(Activity activity, AbstractAlarm alarm) {
		try {
			// Builds a view intent on the provider's Events URI with begin and end extras. With
			// any other preference value, nothing is launched here.
			if ("".equals(ApplicationPreferences.getString("external-calendar-app", ApplicationPreferences.EXTERNAL_CALENDAR_APP_DEFAULT))) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(ContentUris.withAppendedId(android.provider.CalendarContract.Events.CONTENT_URI, alarm.eventId));
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, alarm.begin);
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, alarm.end);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			LogUtilities.show(ShowAlarmsActivity.class, e);
			Main.showToast(activity, R.string.cant_open_external_app, "on-error");
		}
	}
	
	public static void open(Activity activity, AbstractAlarm alarm) {
		// Routes by the alert's source driver, not by its class name.
		if (ApplicationCalendarDriver.class.getName().equals(alarm.source)) {
			openApplicationCalendarEvent(activity, alarm);
		} else {
			openDeviceCalendarEvent(activity, alarm);
		}
	}

	public static void showLocationMap(Activity activity, AbstractAlarm alarm) {
		if ((alarm.location != null) && (! alarm.location.isEmpty())) {
			try {
				// The location is URI-encoded into a geo query, so "Main St 1" becomes
				// "geo:0,0?q=Main%20St%201". The intent is limited to one maps package, and a
				// failure is only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(alarm.location))));
				intent.setPackage("com.google.android.apps.maps");
				activity.startActivity(intent);
			} catch (Exception e) { LogUtilities.show(ShowAlarmsActivity.class, e); }
		}
	}
	
	/**
	 * True whenever an activity owns the handler, even one that is paused.
	 */
	public static boolean isVisible() { return (iHandler != null && iHandler.hasOwner()); }
	
	public ShowAlarmsActivity getActivity() {
		return this;
	}
	
	/**
	 * Callback for callers of the public actions. success is true when the action was performed or
	 * when its dialog was skipped, and false after cancel.
	 */
	public interface OnActionEnded {
		int ACTION_ALARM_DISMISSED = 1;
		int ACTION_ALARM_SILENCED = 2;
		int ACTION_ALARM_UNSILENCED = 3;
		int ACTION_ALARM_SNOOZED = 4;
		int ACTION_ALARM_COMPLETED = 5;
		int ACTION_ALARM_UNCOMPLETED = 6;
		void onActionEnded(AbstractAlarm alarm, int action, boolean success);
	}
	
	private static class ListUtilities {
		/**
		 * Casts each parcelable to an alert; a null list gives an empty list.
		 */
		public static ArrayList<AbstractAlarm> clone(List<Parcelable> list) {
			ArrayList<AbstractAlarm> result = new ArrayList<>();
			if (list != null) {
				for (Parcelable item : list) result.add((AbstractAlarm) item);
			}
			return(result);
		}
		
		/**
		 * Wraps the given parcelables in a new list, casting each one.
		 */
		public static ArrayList<AbstractAlarm> toList(Parcelable ... pParcelable) {
			ArrayList<AbstractAlarm> result = new ArrayList<>();
			for (Parcelable item : pParcelable) result.add((AbstractAlarm) item);
			return(result);
		}
		
		/**
		 * Shallow copy of the list; a null list gives null, which hasNewAlerts treats as new
		 * alerts.
		 */
		public static List<AbstractAlarm> copy(List<AbstractAlarm> list) {
			List<AbstractAlarm> result = null;
			if (list != null) {
				result = new ArrayList<AbstractAlarm>();
				for (AbstractAlarm item : list) result.add(item);
			}
			return result;
		}
	}
    
    /**
     * Loads, off the main thread, the data the alert list does not carry. The results go into its
     * own maps, and the activity's maps are touched only in onPostExecute.
     */
    private class EventAttendeesAndCompletedEventsLoaderTask extends AsyncTask<Void, Void, Boolean> {
    	private final List<AbstractAlarm> iAlarms = new ArrayList<AbstractAlarm>();
    	private final Map<AbstractAlarm, String> iLoadedAttendees = new HashMap<AbstractAlarm, String>();
    	private final Map<AbstractAlarm, Boolean> iLoadedRecurrent = new HashMap<AbstractAlarm, Boolean>();
    	private List<ApplicationCalendarDriver.CompletedEvent> iLoadedCompletedEvents = null;
    	
    	EventAttendeesAndCompletedEventsLoaderTask(List<AbstractAlarm> alarms) {
    	    super();
    	    // Copies the list, so removals by onAlarmChanged do not disturb the background loop.
    	    for (AbstractAlarm alarm : alarms) iAlarms.add(alarm);
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		// The device driver serves attendees and recurrence for device events; the application
    		// driver serves completed events and recurrence for its own events.
    		DeviceCalendarDriver driver1 = new DeviceCalendarDriver(getBaseContext());
    		ApplicationCalendarDriver driver2 = new ApplicationCalendarDriver(getBaseContext());
    		iLoadedCompletedEvents = driver2.getCompletedEvents();
    		for (AbstractAlarm alarm : iAlarms) {
    			if (DeviceCalendarDriver.class.getName().equals(alarm.source)) {
    				// Non-empty attendee names are joined with newlines; names "first", "" and
    				// "second" give "first\nsecond".
    				List<DeviceCalendarDriver.EventAttendee> alarms = driver1.getEventAttendees(alarm.eventId);
    				if ((alarms != null) && (! alarms.isEmpty())) {
    					StringBuilder result = new StringBuilder();
    					for (DeviceCalendarDriver.EventAttendee attendee : alarms) {
    						if (! StringUtilities.isNullOrEmpty(attendee.attendeeName)) {
    							if (result.length() != 0) result.append("\n");
    							result.append(attendee.attendeeName);
    						}
    					}
    					// Stored only when at least one name was kept, so alerts whose attendees
    					// are all unnamed show no row.
    					if (result.length() != 0) iLoadedAttendees.put(alarm, result.toString());
    				}
    				iLoadedRecurrent.put(alarm, driver1.isEventRecurrent(alarm.eventId));
    			} else if (ApplicationCalendarDriver.class.getName().equals(alarm.source)) {
    				iLoadedRecurrent.put(alarm, driver2.isEventRecurrent(alarm.eventId));
    			}
    		}
    		return true;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// Runs on the main thread: it replaces the completed list, merges the maps, and
    		// redraws whichever alert is now active.
    		iCompletedEvents = iLoadedCompletedEvents;
    		iAttendees.putAll(iLoadedAttendees);
    		iRecurrent.putAll(iLoadedRecurrent);
    		initializeView(iActiveAlarmIndex);
    	}
	}
    
	/**
	 * Orders by original alarm time, earliest first; alerts without an original time (0) come
	 * first.
	 */
	private class SortAlarmsByOriginalAlarmTimeAscending implements Comparator<AbstractAlarm> {
		@Override
		public int compare(AbstractAlarm o1, AbstractAlarm o2) {
			if (o1.originalAlarm < o2.originalAlarm) return -1;
			if (o1.originalAlarm == o2.originalAlarm) return 0;
			return 1;
		}
	}

	/**
	 * Reverse of the ascending order: latest original alarm first, alerts with 0 last.
	 */
	private class SortAlarmsByOriginalAlarmTimeDescending implements Comparator<AbstractAlarm> {
		@Override
		public int compare(AbstractAlarm o1, AbstractAlarm o2) {
			if (o1.originalAlarm < o2.originalAlarm) return 1;
			if (o1.originalAlarm == o2.originalAlarm) return 0;
			return -1;
		}
		
	}
}
