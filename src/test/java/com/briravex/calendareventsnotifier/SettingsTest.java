/*
 * Exercises the settings screens as a user would. Each test opens either the main settings,
 * through the main screen's settings button, or one calendar's own settings, through the calendars
 * panel and the options menu. It then works preference by preference through tap, which clicks the
 * preference on the fragment currently on top. Results are checked in ApplicationPreferences, in
 * the per-calendar ApplicationPreferences.Calendar keyed by calendar id, or in screens the
 * settings start for a result. The settings and settingsController fields hold the screen opened
 * last, so tap, top, forResult and recreate must come after one of the open helpers.
 */
package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTest {
	/**
	 * A single calendar, so calendarId can take the first entry of the device list.
	 */
	private static final String CALENDARS = "calendar|Work|alex@example.com|#1E88E5\nevent|Work|Team meeting|+2h|+3h\nreminder|10\n";

	/**
	 * Replaced by each open helper and after each recreate, so later helpers act on the live
	 * screen.
	 */
	private PreferencesActivity settings;
	/**
	 * Only openCalendarSettings sets this; tests that recreate the screen must open it that way.
	 */
	private ActivityController<PreferencesActivity> settingsController;

	private PreferencesActivity openSettings() throws Exception {
		MainActivity activity = start(CALENDARS);
		click(activity, R.id.settings);
		return settings = opened(PreferencesActivity.class);
	}

	/** The calendar's settings, reached as the user does: the calendar is chosen in the panel, then its menu entry. */
	private PreferencesActivity openCalendarSettings() throws Exception {
		MainActivity activity = start(CALENDARS);
		tapRow(activity, R.id.calendars_list, "Main calendar", false);
		// With a calendar selected, the menu's settings item opens that calendar's own settings;
		// unpaid, it shows the pro-feature dialog instead.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		device.settle();
		// The controller is kept so a test can recreate the screen as after a configuration
		// change.
		return settings = (settingsController = openedController(PreferencesActivity.class)).get();
	}

	private PreferenceFragment top() {
		// Settling first finishes pending fragment transactions, so the fragment found in
		// R.id.list is the one just pushed.
		device.settle();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.list);
	}

	/** Taps a setting of the screen on top, as the user does. */
	private void tap(String key) throws Exception {
		PreferenceFragment fragment = top();
		Preference preference = fragment.findPreference(key);
		// performClick(PreferenceScreen) is not public, so it is invoked by reflection. It runs
		// the preference's own click handling, whether that toggles a checkbox, opens a dialog or
		// pushes a nested screen.
		Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class).invoke(preference, fragment.getPreferenceScreen());
		device.settle();
	}

	private long calendarId() {
		return new DeviceCalendarDriver(device.application).getCalendars().get(0).id;
	}

	@Test
	public void theMainSettingsSaveEachChoiceAndShowIt() throws Exception {
		openSettings();
		// One tap on a checkbox preference whose stored default is false leaves it true.
		tap("group-notifications");
		assertTrue(ApplicationPreferences.getBoolean("group-notifications", false));
		tap("sort-active-alerts-mode");
		// Option 1 is stored under its key, and the summary shows the description at the same
		// index of SORT_ACTIVE_ALERTS_DESCRIPTIONS.
		pickInDialog(1);
		accept();
		assertEquals("by-original-alarm-time-descending", ApplicationPreferences.getString("sort-active-alerts-mode", null));
		assertEquals(ApplicationPreferences.SORT_ACTIVE_ALERTS_DESCRIPTIONS[1], top().findPreference("sort-active-alerts-mode").getSummary().toString());
	}

	@Test
	public void aCalendarsSettingsArePaidFeatures() throws Exception {
		MainActivity activity = start(CALENDARS);
		tapRow(activity, R.id.calendars_list, "Main calendar", false);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		assertEquals(activity.getString(R.string.per_calendar_notification_settings_is_a_pro_feature), shadowOf((AlertDialog) dialog()).getMessage().toString());
	}

	@Test
	public void aCalendarsSettingsSaveItsAlertModeApartFromTheDefaults() throws Exception {
		buyPro();
		openCalendarSettings();
		assertNotNull("the account's icon stays without a photo", top().findPreference("calendar-name").getIcon());
		tap("calendar-notification-alert-mode");
		pickInDialog(0);
		accept();
		// Option 0 stores speech for this calendar only and persists its instance. The instance
		// for -1, used here as the defaults, keeps play-sound.
		assertEquals("speech", ApplicationPreferences.Calendar.getInstance(calendarId()).getAlertMode());
		assertTrue(ApplicationPreferences.Calendar.getInstance(calendarId()).isPersisted());
		assertEquals("play-sound", ApplicationPreferences.Calendar.getInstance(-1).getAlertMode());
	}

	@Test
	public void aCalendarsSettingsStayItsOwnWhenCreatedAgain() throws Exception {
		buyPro();
		openCalendarSettings();
		// After recreation the screen must still show this calendar's settings, and back must
		// finish it rather than return to another screen.
		settings = settingsController.recreate().get();
		assertEquals("Main calendar", top().findPreference("calendar-name").getTitle());
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theVolumeSummaryNamesTheChosenProfiles() throws Exception {
		buyPro();
		MainActivity activity = start(CALENDARS);
		// The volume and the profile list are written directly before the screen opens, so the
		// summary is built from stored values; only-alarms must appear as the
		// silent-all-except-alarms text.
		ApplicationPreferences.Calendar.getInstance(calendarId()).setVolume(false, 3);
		ApplicationPreferences.Calendar.getInstance(calendarId()).setPlaySoundAccordingToSystemProfile(java.util.Arrays.asList("only-alarms"));
		tapRow(activity, R.id.calendars_list, "Main calendar", false);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		device.settle();
		settings = opened(PreferencesActivity.class);
		String summary = top().findPreference("calendar-notification-volume").getSummary().toString();
		assertTrue(summary, summary.contains(device.application.getString(R.string.system_profile_silent_all_except_alarms)));
	}

	@Test
	public void doNotDisturbPeriodsAreAddedAndDeleted() throws Exception {
		buyPro();
		openCalendarSettings();
		// The three taps go one level down each: the periods screen, its enable switch, then add.
		// Picking the first choice and accepting adds one period and pushes that period's own
		// fragment.
		tap("dont-disturb-periods");
		tap("enable-dont-disturb-periods");
		tap("add-dont-disturb-period");
		pickInDialog(0);
		accept();
		ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(calendarId());
		assertEquals(1, calendar.getDontDisturbPeriods().size());
		assertTrue(top() instanceof DontDisturbPeriodSimplePreferencesFragment);
		// Recreated, the single-period screen must show the stored start hour as its summary.
		settings = settingsController.recreate().get();
		assertEquals(calendar.getDontDisturbPeriods().get(0).getStartHourDescription(), top().findPreference("dont-disturb-period-start-hour").getSummary());
		settings.onBackPressed();
		PreferenceFragment periods = top();
		// Pausing and resuming the periods list makes it rebuild from the stored periods; its
		// first period's preference has the key "0", which the delete call uses.
		periods.onPause();
		periods.onResume();
		((DontDisturbPeriodsPreferencesFragment) periods).onPreferenceDeleteClick(periods.findPreference("0"));
		assertEquals(0, calendar.getDontDisturbPeriods().size());
	}

	@Test
	public void allDayEventsGetCustomAlerts() throws Exception {
		buyPro();
		openCalendarSettings();
		tap("enable-custom-management-for-all-day-events");
		tap("enable-custom-management-for-all-day-events");
		assertTrue(ApplicationPreferences.Calendar.getInstance(calendarId()).areCustomManagementForAllDayEventsEnabled());
		settings = settingsController.recreate().get();
		assertTrue(((CheckBoxPreference) top().findPreference("enable-custom-management-for-all-day-events")).isChecked());
		settings.onBackPressed();
		// The summary joins two lines: that the calendar's own alerts are still given, then the
		// custom alert time, the same day at 09:00.
		assertEquals("The calendar's own alerts are given too\nThe same day, at 09:00", top().findPreference("enable-custom-management-for-all-day-events").getSummary().toString());
	}

	@Test
	public void toastsAreSetPerType() throws Exception {
		buyPro();
		openSettings();
		tap("toasts-preferences");
		tap("on-error");
		// Choice 0 stores -1 for on-error, and a toast of that type is then not shown at all.
		pickInDialog(0);
		accept();
		assertEquals(-1, ApplicationPreferences.getInteger("on-error", 1));
		Main.showToast(device.application, "hidden", "on-error");
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void theDebugLogIsTurnedOnThroughItsSwitch() throws Exception {
		openSettings();
		tap("debug-mode");
		tap("debug-mode");
		// The switch screen that the settings requested for a result is built from that request
		// and driven by hand.
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		SwitchSelectionActivity debug = Robolectric.buildActivity(SwitchSelectionActivity.class, request.intent).setup().get();
		((Switch) debug.findViewById(R.id.checkbox)).setChecked(true);
		debug.onBackPressed();
		// Robolectric does not deliver results between activities built separately, so the
		// switch's result is passed back to the settings explicitly.
		shadowOf(settings).receiveResult(request.intent, shadowOf(debug).getResultCode(), shadowOf(debug).getResultIntent());
		device.settle();
		// Writing the log asks for the storage, which the user grants.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest permission = shadowOf(settings).getLastRequestedPermission();
		shadowOf(device.application).grantPermissions(permission.requestedPermissions);
		// A zero-filled int array means PERMISSION_GRANTED for every requested permission, so the
		// setting is saved only once this result arrives.
		settings.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, new int[permission.requestedPermissions.length]);
		device.settle();
		assertTrue(ApplicationPreferences.getBoolean("debug-mode", false));
	}

	@Test
	public void settingsAreBackedUpAndReset() throws Exception {
		openSettings();
		ApplicationPreferences.putBoolean("group-notifications", true);
		// Backup asks for confirmation, then starts an ACTION_CREATE_DOCUMENT request. The test
		// answers it with a file in the cache directory, which must end up non-empty, with the
		// done toast shown.
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.backup_settings));
		accept();
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.getAction());
		File file = new File(device.application.getCacheDir(), "cen-settings.bin");
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		device.settle();
		assertTrue(file.length() > 0);
		assertEquals(device.application.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());

		// Reset, once confirmed, returns group-notifications to its default of false.
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.reset_settings));
		accept();
		assertFalse(ApplicationPreferences.getBoolean("group-notifications", false));
	}

	@Test
	public void theRegistrationKeyCheckRefusesTheKey() throws Exception {
		openSettings();
		// An account and the accounts permission are in place, so the registration dialog can be
		// shown and submitted.
		shadowOf(AccountManager.get(device.application)).addAccount(new Account("alex@example.com", "com.google"));
		shadowOf(device.application).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
		PreferencesActivity.onPromoCodeEnterRequired(settings, false);
		device.settle();
		RegistrationDialog registration = (RegistrationDialog) dialog();
		((EditText) registration.findViewById(R.id.text)).setText("ABCD-1234");
		// The entered key is refused with a toast, and pro features stay unavailable.
		registration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(device.application.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertFalse(Main.getInstance().canUseProFeatures());
	}

	@Test
	public void theAboutPagesShowTheAppsOwnPages() throws Exception {
		openSettings();
		tap("changelog");
		// The changelog opens a dialog with a WebView. Robolectric's WebView only records the URL,
		// so the asset is also opened to prove it ships with the app.
		WebView page = dialog().findViewById(R.id.web_view);
		assertEquals("file:///android_asset/changelog.html", shadowOf(page).getLastLoadedUrl());
		assertNotNull(device.application.getAssets().open("changelog.html"));
	}

	@Test
	public void anAccountsCalendarsAreListed() throws Exception {
		buyPro();
		openSettings();
		tap("account");
		CalendarsEnumerationActivity calendars = opened(CalendarsEnumerationActivity.class);
		// The account screen lists exactly the one fixture calendar.
		assertEquals(1, rows(calendars, R.id.list).size());
		assertTrue(rows(calendars, R.id.list).get(0).contains("Main calendar"));
	}

	/** Runs the screen the settings opened for a result, lets the test act on it, and hands its result back. */
	private <T extends Activity> T forResult(Class<T> type, java.util.function.Consumer<T> action) {
		// Skips requests with no component, such as document pickers, and those for other screens
		// until one targets the wanted class. If none does, the requests run out and the test
		// fails.
		org.robolectric.shadows.ShadowActivity.IntentForResult request;
		do request = shadowOf(settings).getNextStartedActivityForResult();
		while ((request.intent.getComponent() == null) || ! type.getName().equals(request.intent.getComponent().getClassName()));
		// visible() attaches the views, so clicks and layout in the action behave as on screen.
		T screen = Robolectric.buildActivity(type, request.intent).setup().visible().get();
		device.settle();
		action.accept(screen);
		device.settle();
		// The screen's result is passed back to the settings, which store it, as in the debug
		// switch test.
		shadowOf(settings).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		device.settle();
		return screen;
	}

	@Test
	public void theSpeechTextIsEdited() throws Exception {
		buyPro();
		openCalendarSettings();
		tap("calendar-notification-alert-mode");
		pickInDialog(0);
		accept();
		tap("calendar-notification-speech-text-on-first-alert");
		// The editor saves through its menu, and the text is stored literally, #title# wildcard
		// included.
		forResult(UpdateSpeechTextActivity.class, editor -> {
			((EditText) editor.findViewById(R.id.text)).setText("Now: #title#");
			editor.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		});
		assertEquals("Now: #title#", ApplicationPreferences.Calendar.getInstance(calendarId()).getSpeechTextOnFirstAlert());
	}

	@Test
	public void aSpeechWildcardIsChanged() throws Exception {
		buyPro();
		openSettings();
		tap("text-to-speech-wildcards");
		// The first wildcard in the container; its key is also the preference key that the
		// dialog's name_1 field is saved under.
		Preference wildcard = ((PreferenceScreen) top().findPreference("speech-wildcards-container")).getPreference(0);
		tap(wildcard.getKey());
		((EditText) dialog().findViewById(R.id.name_1)).setText("%who%");
		accept();
		assertEquals("%who%", ApplicationPreferences.getString(wildcard.getKey(), null));
		assertEquals("%who%", wildcard.getSummary().toString());
	}

	@Test
	public void oneClickSnoozeIntervalsAreAddedAndADeletionUndone() throws Exception {
		buyPro();
		openSettings();
		tap("one-click-snooze-intervals");
		forResult(OneClickSnoozeIntervalsEditionActivity.class, editor -> {
			// This click turns the intervals on, and one added interval makes six, so five were
			// there before.
			editor.findViewById(R.id.use_snooze_times_layout).performClick();
			editor.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_snooze_interval));
			accept();
			androidx.recyclerview.widget.RecyclerView list = editor.findViewById(R.id.list);
			// A RecyclerView creates no view holders until it is measured and laid out; without
			// this, findViewHolderForAdapterPosition returns null.
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000);
			assertEquals(6, list.getAdapter().getItemCount());
			list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
			assertEquals(5, list.getAdapter().getItemCount());
			// Restore undoes the deletion and brings the count back to six.
			editor.findViewById(R.id.restore_button).performClick();
			assertEquals(6, list.getAdapter().getItemCount());
			// Finishing hands the editor's result back, so the enable flag and all six intervals
			// are saved.
			editor.finish();
		});
		assertTrue(ApplicationPreferences.getBoolean("enable-one-click-snooze-intervals", false));
		assertEquals(6, ApplicationPreferences.OneClickSnoozeIntervals.getValues().size());
	}

	@Test
	public void settingsAreRestoredFromABackupWhenPaid() throws Exception {
		buyPro();
		openSettings();
		ApplicationPreferences.putBoolean("group-notifications", true);
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.backup_settings));
		accept();
		File file = new File(device.application.getCacheDir(), "cen-settings.bin");
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		device.settle();
		// The value is changed after the backup, so the restore is only proved if it brings back
		// true.
		ApplicationPreferences.putBoolean("group-notifications", false);

		settings.onOptionsItemSelected(new RoboMenuItem(R.id.restore_settings));
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		device.settle();
		// The chosen file opens RestoreBackupActivity for a result; its restore button and the
		// confirmation write the backed-up values back.
		forResult(RestoreBackupActivity.class, restore -> {
			restore.findViewById(R.id.restore_button).performClick();
			accept();
		});
		assertTrue(ApplicationPreferences.getBoolean("group-notifications", false));
	}

	@Test
	public void aCalendarsOwnSettingsAreRemovedFromTheAccountsList() throws Exception {
		buyPro();
		openSettings();
		// Storing a setting persists this calendar's own instance, so there is something to delete
		// from the list.
		ApplicationPreferences.Calendar.getInstance(calendarId()).setSoundRepeats(4);
		tap("account");
		CalendarsEnumerationActivity calendars = opened(CalendarsEnumerationActivity.class);
		row(calendars, R.id.list, "Main calendar").findViewById(R.id.delete).performClick();
		device.settle();
		// A confirmation is accepted only if one is showing.
		if (dialog() != null && dialog().isShowing()) accept();
		assertFalse(ApplicationPreferences.Calendar.getInstance(calendarId()).isPersisted());
	}

	@Test
	public void theWearableSnoozeTimesAreEditedOnTheSameBase() throws Exception {
		openSettings();
		tap("wearable-custom-snooze-times");
		WearableCustomSnoozeIntervalsEditionActivity editor = opened(WearableCustomSnoozeIntervalsEditionActivity.class);
		// The wearable editor follows the same steps but keeps its own list: one added value is
		// stored for the wearable, and the one-click list is not changed to match it.
		editor.findViewById(R.id.use_snooze_times_layout).performClick();
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_snooze_interval));
		accept();
		editor.finish();
		assertTrue(ApplicationPreferences.getBoolean("wearable-uses-custom-snooze-times", false));
		assertEquals(1, ApplicationPreferences.WearableSnoozeTimes.getValues().size());
		assertTrue(ApplicationPreferences.OneClickSnoozeIntervals.getValues().size() != 1);
	}

	@Test
	public void noWatchIsConnected() throws Exception {
		openSettings();
		// A one-element array lets the callback lambda record the reported state; null means it
		// has not been called.
		final Boolean[] connected = { null };
		com.briravex.utilities.WearableConnectionChecker checker = new com.briravex.utilities.WearableConnectionChecker(device.application,
				(c, state, nodes, param) -> connected[0] = state);
		// check must report that it started; the state arrives through the callback only after
		// settling, and it is false with no watch.
		assertTrue(checker.check());
		device.settle();
		assertEquals(Boolean.FALSE, connected[0]);
	}
}
