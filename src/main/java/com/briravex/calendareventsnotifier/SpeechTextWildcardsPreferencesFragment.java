/*
 * Settings page built at runtime with one entry per speech-text wildcard, titled with its
 * description and summarised with its current value. Tapping an entry opens a multi-line edit
 * dialog; a changed value is stored under the entry's key and shown as the new summary. After the
 * first change, a reminder about updating alert speech texts is shown at most once per process,
 * and not at all if the stored disable key is true.
 */
package com.briravex.calendareventsnotifier;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.briravex.dialogs.MultiEditTextDialog;

import java.util.List;

@SuppressWarnings("deprecation")
public class SpeechTextWildcardsPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	private static final String SPEECH_WILDCARDS_CONTAINER = "speech-wildcards-container";
	private static final String DISABLE_REMEMBER_TO_UPDATE_SPEECH_TEXT_ON_ALERTS_IF_YOU_ARE_USING_THIS_WILDCARD_DIALOG = "disable-remember-to-update-speech-text-on-alerts-if-you-are-using-this-wildcard-dialog";

	/**
	 * Static, so the reminder is shown at most once per process no matter how many fragment
	 * instances are created.
	 */
	private static boolean iDisableRememberToUpdateSpeechTextOnAlertsIfYouAreUsingThisWildcardDialogShowed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.speech_text_wildcards_preferences);
        initializePreferences();
    }
        
    private void initializePreferences() {
        // The three lists are read in parallel by index and are expected to hold as many entries
        // as keys.
        final List<String> keys = ApplicationPreferences.SpeechTextModifiers.getKeys(), values = ApplicationPreferences.SpeechTextModifiers.getValues(), descriptions = ApplicationPreferences.SpeechTextModifiers.getDescriptions();
        PreferenceScreen containerPreference = (PreferenceScreen) findPreference(SPEECH_WILDCARDS_CONTAINER);
        int count = keys.size();
        for (int i = 0; i < count; i ++) {
        	Preference pref = new Preference(getActivity());
        	// The wildcard's own preference key, used later to store the edited value.
        	pref.setKey(keys.get(i));
        	pref.setTitle(descriptions.get(i));
        	pref.setSummary(values.get(i));
        	pref.setOnPreferenceClickListener(this);
        	containerPreference.addPreference(pref);
        }
    }
    
    public boolean onPreferenceClick(final Preference preference) {
		// The dialog opens with the current value taken from the summary, and the title is passed
		// along as well.
		MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), preference.getSummary().toString(), false, preference.getTitle().toString());
        dialog.setTitle(R.string.indicate_new_wildcard_value);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	String value = ((MultiEditTextDialog) dialog).getText();
                // An unchanged value is neither saved nor triggers the reminder.
                if (! value.equals(preference.getSummary())) {
                	ApplicationPreferences.putString(preference.getKey(), value);
                	// The value is stored even if the fragment was detached while the dialog was
                	// open; only the summary update needs the fragment attached.
                	if(SpeechTextWildcardsPreferencesFragment.this.isAdded()) preference.setSummary(value);
                	if ((! iDisableRememberToUpdateSpeechTextOnAlertsIfYouAreUsingThisWildcardDialogShowed) && 
                		(! ApplicationPreferences.getBoolean(DISABLE_REMEMBER_TO_UPDATE_SPEECH_TEXT_ON_ALERTS_IF_YOU_ARE_USING_THIS_WILDCARD_DIALOG, false))) {
                		// The same disable key checked above is passed to the message dialog.
                		Main.getInstance().showMessageDialog(getActivity(), getString(R.string.information),
                				getString(R.string.remember_to_update_speech_text_on_alerts_if_you_are_using_this_wildcard), null, DISABLE_REMEMBER_TO_UPDATE_SPEECH_TEXT_ON_ALERTS_IF_YOU_ARE_USING_THIS_WILDCARD_DIALOG);
                		iDisableRememberToUpdateSpeechTextOnAlertsIfYouAreUsingThisWildcardDialogShowed = true;
                	}
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.show();
		// Returning false reports the click as unhandled to the preference framework; the dialog
		// is already showing.
		return false;
    }
}
