/*
 * Lists one calendar's do-not-disturb periods and the switches that go with them, and routes each
 * period to the editor that matches its type. The list is rebuilt on every resume from the
 * calendar's period collection, using each period's position as its preference key. Clicking an
 * entry opens the block or repeated editor in place of this list and puts it on the back stack, so
 * returning here resumes the fragment and rebuilds the list. Deleting an entry removes the period
 * and rebuilds at once, and checkbox changes are written straight to the calendar object.
 */
package com.briravex.calendareventsnotifier;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.briravex.calendareventsnotifier.ApplicationPreferences.Calendar;
import com.briravex.calendareventsnotifier.ApplicationPreferences.Calendar.DontDisturbPeriod;
import com.briravex.calendareventsnotifier.ApplicationPreferences.Calendar.DontDisturbPeriodRepeated;
import com.briravex.calendareventsnotifier.ApplicationPreferences.Calendar.DontDisturbPeriodSimple;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.utilities.PreferenceWithDeleteImage;

public class DontDisturbPeriodsPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, PreferenceWithDeleteImage.OnPreferenceDeleteClickListener {
	/**
	 * This key is distinct from the numeric keys given to the period entries, so the click handler
	 * can tell the add entry apart from a period.
	 */
	private static final String ADD_DONT_DISTURB_PERIOD_KEY = "add-dont-disturb-period";
	private static final String DONT_DISTURB_PERIODS_ENUMERATION_KEY = "dont-disturb-periods";
	private static final String DISABLED_NOTIFICATION_ELEMENTS_KEY = "disabled-notification-elements";

	/**
	 * Bundle key under which the calendar id travels from the constructor to onCreate.
	 */
	private static final String ARGUMENT_CALENDAR_ID = "calendar-id";

	/**
	 * Loaded in onCreate from the id argument and shared by every handler below.
	 */
	private Calendar iCalendar;

	/** For the framework, which creates the fragment again with the arguments that it kept. */
	public DontDisturbPeriodsPreferencesFragment() {}

	/**
	 * The id goes into the arguments rather than a field, so it is still there when the framework
	 * recreates the fragment through the no-argument constructor.
	 */
	DontDisturbPeriodsPreferencesFragment(long calendarId) {
		Bundle arguments = new Bundle();
		arguments.putLong(ARGUMENT_CALENDAR_ID, calendarId);
		setArguments(arguments);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The calendar is resolved before the layout is inflated, though neither step reads the
		// other.
		iCalendar = Calendar.getInstance(getArguments().getLong(ARGUMENT_CALENDAR_ID));
		addPreferencesFromResource(R.xml.dont_disturb_periods);
	}

    @Override
    public void onResume() {
    	super.onResume();
    	// The list is built here rather than in onCreate so that periods added, edited or deleted
    	// in a sub-editor show up when the user comes back.
    	initializePreferences();
    }
    
    private void initializePreferences() {
    	((PreferenceCategory) findPreference(DONT_DISTURB_PERIODS_ENUMERATION_KEY)).removeAll();
    	// The size is read once; the loop does not change the collection, so the count stays
    	// valid.
    	int periods = iCalendar.getDontDisturbPeriods().size();
		for (int i = 0; i < periods; i ++) {
	    	PreferenceWithDeleteImage preference = new PreferenceWithDeleteImage(getActivity());
	    	// The key is the period's list position, which is how the click and delete handlers
	    	// find the period again with Integer.parseInt.
	    	preference.setKey(Integer.toString(i));
	        preference.setTitle(iCalendar.getDontDisturbPeriods().get(i).describe());
	        preference.setOnPreferenceClickListener(this);
	        preference.setOnPreferenceDeleteClickListener(this);
	        ((PreferenceCategory) findPreference(DONT_DISTURB_PERIODS_ENUMERATION_KEY)).addPreference(preference);
	    	// The dependency is set only after the preference is added, so that the checkbox key
	    	// can be found in the hierarchy it now belongs to; each entry is then enabled only
	    	// while that checkbox is on.
	    	preference.setDependency("enable-dont-disturb-periods");
		}
    	// The add entry is appended after the periods, so it always sits at the end of the list.
    	Preference preference = new Preference(getActivity());
    	preference.setKey(ADD_DONT_DISTURB_PERIOD_KEY);
        preference.setTitle(R.string.add_dont_disturb_period);
        preference.setOnPreferenceClickListener(this);
        ((PreferenceCategory) findPreference(DONT_DISTURB_PERIODS_ENUMERATION_KEY)).addPreference(preference);
        preference.setDependency("enable-dont-disturb-periods");
        ((CheckBoxPreference) findPreference("enable-dont-disturb-periods")).setChecked(iCalendar.areDontDisturbPeriodsEnabled());
        // The checkbox is given the calendar's stored state first, and the listener is attached
        // after that.
        findPreference("enable-dont-disturb-periods").setOnPreferenceChangeListener(this);
        ((CheckBoxPreference) findPreference("disable-notification-sound-while-in-dont-disturb-period")).setChecked(iCalendar.isNotificationSoundDisabledDisabledWhileInDontDisturbPeriod());
		findPreference("disable-notification-sound-while-in-dont-disturb-period").setOnPreferenceChangeListener(this);
        // The vibration and LED options may have been taken out on an earlier resume.
        CheckBoxPreference vibration = (CheckBoxPreference) findPreference("disable-notification-vibration-while-in-dont-disturb-period");
        CheckBoxPreference led = (CheckBoxPreference) findPreference("disable-notification-led-while-in-dont-disturb-period");
        if (vibration != null) {
	        vibration.setChecked(iCalendar.isNotificationVibrationDisabledDisabledWhileInDontDisturbPeriod());
			vibration.setOnPreferenceChangeListener(this);
			// On devices without a vibrator, the vibration option is removed from its category.
			if (! ApplicationPreferences.Vibrator.hasVibrator())
				((PreferenceCategory) findPreference(DISABLED_NOTIFICATION_ELEMENTS_KEY)).removePreference(vibration);
        }
        if (led != null) {
	        led.setChecked(iCalendar.isNotificationLedDisabledDisabledWhileInDontDisturbPeriod());
			led.setOnPreferenceChangeListener(this);
	    	// On API level 26 and above, the LED option is removed from its category.
	    	if (Build.VERSION.SDK_INT >= 26) ((PreferenceCategory) findPreference(DISABLED_NOTIFICATION_ELEMENTS_KEY)).removePreference(led);
        }
    }

    @Override
	public void onPreferenceDeleteClick(Preference preference) {
    	// Removes the period found at the entry's index, then rebuilds because later positions
    	// shift down; with periods at 0, 1 and 2, deleting key "1" moves the old third period to
    	// index 1, and the rebuild gives it key "1".
    	iCalendar.getDontDisturbPeriods().remove(iCalendar.getDontDisturbPeriods().get(Integer.parseInt(preference.getKey())));
		this.initializePreferences();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays null in the add branch, where the dialog callback uses its own local fragment
		// instead.
		DontDisturbPeriodPreferencesFragment fragment = null;
		if (ADD_DONT_DISTURB_PERIOD_KEY.equals(preference.getKey())) {
        	// The shown labels map to the class names of the two period types, and the null
        	// initial value means nothing is preselected.
        	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), new String[] { getString(R.string.dont_disturb_period_typeof_block), getString(R.string.dont_disturb_period_typeof_repeated) }, new String[] { DontDisturbPeriodSimple.class.getName(), DontDisturbPeriodRepeated.class.getName() }, (String) null);
        	dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
	        	DontDisturbPeriodPreferencesFragment fragment = null;
	        	// The chosen class name tells the collection which kind of period to create; a
	        	// null result means nothing is opened.
	        	DontDisturbPeriod period = iCalendar.getDontDisturbPeriods().add(((ListSelectionDialog) dialog).getSelected());
				if (period != null) {
					// The period's index is looked up again with indexOf, because the editor is
					// given a position, not the object.
					if (period instanceof DontDisturbPeriodSimple) 
						fragment = new DontDisturbPeriodSimplePreferencesFragment(iCalendar.id, iCalendar.getDontDisturbPeriods().indexOf(period));
					else if (period instanceof DontDisturbPeriodRepeated)
						fragment = new DontDisturbPeriodRepeatedPreferencesFragment(iCalendar.id, iCalendar.getDontDisturbPeriods().indexOf(period));
					// The editor replaces the content of R.id.list and goes on the back stack, so
					// Back returns to this list, where onResume rebuilds it.
					if (fragment != null)
						getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
				}
        	}});
    		// Cancelling adds no period.
    		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        	dialog.show();
		} else {
			// Any key other than the add key is a period index set during the rebuild.
			DontDisturbPeriod period = iCalendar.getDontDisturbPeriods().get(Integer.parseInt(preference.getKey()));
			// A period of neither type leaves fragment null, and the click then opens nothing.
			if (period instanceof DontDisturbPeriodSimple) 
				fragment = new DontDisturbPeriodSimplePreferencesFragment(iCalendar.id, iCalendar.getDontDisturbPeriods().indexOf(period));
			else if (period instanceof DontDisturbPeriodRepeated)
				fragment = new DontDisturbPeriodRepeatedPreferencesFragment(iCalendar.id, iCalendar.getDontDisturbPeriods().indexOf(period));
			if (fragment != null)
				getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		}
        return(true);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each checkbox key is passed on to the matching calendar setter; other keys are ignored.
		if ("enable-dont-disturb-periods".equals(preference.getKey()))
			iCalendar.setDontDisturbPeriodsEnabled((Boolean) newValue);
		else if ("disable-notification-sound-while-in-dont-disturb-period".equals(preference.getKey())) 
			iCalendar.setNotificationSoundDisabledWhileInDontDisturbPeriod((Boolean) newValue);
		else if ("disable-notification-vibration-while-in-dont-disturb-period".equals(preference.getKey())) 
			iCalendar.setNotificationVibrationDisabledWhileInDontDisturbPeriod((Boolean) newValue);
		else if ("disable-notification-led-while-in-dont-disturb-period".equals(preference.getKey())) 
			iCalendar.setNotificationLedDisabledWhileInDontDisturbPeriod((Boolean) newValue);
		// Returning true lets the checkbox accept its new state along with the calendar update.
		return true;
	}
}
