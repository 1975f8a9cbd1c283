package com.briravex.calendareventsnotifier;

import android.media.AudioManager;
import android.os.Build;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.VolumeUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationPreferences {
  public static String VIBRATION_PATTERN_VALUES_SEPARATOR;

  public static String ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
  public static String CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
  public static String EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
  public static String EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
  public static String EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
  public static String EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
  public static String EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
  public static String EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;

  public static String APP_VIBRATION_PROFILES_DEFAULT;

  /**
   * Per-calendar notification settings. While iPersisted is false, every getter returns the field
   * of iDefaultCalendar instead of this instance's own field. Each setter calls persist() before
   * writing both the preference and the field.
   */
  public static class Calendar {
    public final long id;
    private final Calendar iDefaultCalendar;
    private boolean iPersisted;
    private String iSound;
    private int iSoundRepeats;
    private long iSoundRepeatsPause;
    private int iVolume;
    private boolean iPlaySoundEvenIfSilenced;
    private String iPlaySoundAccordingToSystemProfile;
    private boolean iDontPlaySoundsWhileInAirplaneMode;
    private String iVibration;
    private String iVibrationPattern;
    private int iVibrationRepeats;
    private String iLedColor;
    private int iLedOnTime;

    private String getSpeechTextForEventEnd(AbstractAlarm alarm) {
      // All-day events are spoken as a date only, since their time of day carries no meaning.
      if (alarm.allDay) return SpeechUtilities.getDateRelativeToNow(alarm.end, R.string.other_day);
      else return SpeechUtilities.getDateTimeRelativeToNow(alarm.end, R.string.other_day);
    }

    /**
     * Picks the wording from where now falls. Before begin it speaks the start. Between begin and
     * end it speaks whichever of begin or end is nearer. After end it speaks the end. When begin
     * equals end, single-moment strings are used. For an event 10:00–12:00 at 10:30, 30 minutes
     * since begin is less than 90 minutes to end, so the begin wording is used.
     */
    private String getSpeechTextForEventRelevantMoment(AbstractAlarm alarm) {
      long now = System.currentTimeMillis();
      if (alarm.begin >= now) {
        // getDays(begin, now) is 0 for today and -1 for tomorrow when begin lies ahead; in the
        // past branches yesterday is 1.
        int days = DateTimeUtilities.getDays(alarm.begin, now);
        if (days == 0) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_today_future : R.string.event_begin_today_future, SpeechUtilities.getStringTime(alarm.begin, false));
        else if (days == -1) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_tomorrow : R.string.event_begin_tomorrow, SpeechUtilities.getStringTime(alarm.begin, false));
        else return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_long_future : R.string.event_begin_long_future, SpeechUtilities.getDateTimeRelativeToNow(alarm.begin));
      } else {
        if (now <= alarm.end) {
          if ((now-alarm.begin) < (alarm.end-now)) {
            int days = DateTimeUtilities.getDays(alarm.begin, now);
            if (days == 0) return ApplicationPreferences.getContext().getString(R.string.event_begin_today_past, SpeechUtilities.getStringTime(alarm.begin, false));
            else if (days == 1) return ApplicationPreferences.getContext().getString(R.string.event_begin_yesterday, SpeechUtilities.getStringTime(alarm.begin, false));
            else return ApplicationPreferences.getContext().getString(R.string.event_begin_long_past, SpeechUtilities.getDateTimeRelativeToNow(alarm.begin));
          } else {
            int days = DateTimeUtilities.getDays(alarm.begin, now);
            if (days == 0) return ApplicationPreferences.getContext().getString(R.string.event_end_today_future, SpeechUtilities.getStringTime(alarm.end, false));
            else if (days == -1) return ApplicationPreferences.getContext().getString(R.string.event_end_tomorrow, SpeechUtilities.getStringTime(alarm.end, false));
            else return ApplicationPreferences.getContext().getString(R.string.event_end_long_future, SpeechUtilities.getDateTimeRelativeToNow(alarm.end));
          }
        } else {
          int days = DateTimeUtilities.getDays(alarm.begin, now);
          if (days == 0) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_today_past : R.string.event_end_today_past, SpeechUtilities.getStringTime(alarm.end, false));
          else if (days == 1) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_yesterday : R.string.event_end_yesterday, SpeechUtilities.getStringTime(alarm.end, false));
          else return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_long_past : R.string.event_end_long_past, SpeechUtilities.getDateTimeRelativeToNow(alarm.end));
        }
      }
    }
    
    private String getSpeechTextForEventOriginalAlertTime(AbstractAlarm alarm) {
      return SpeechUtilities.getDateTimeRelativeToNow(alarm.originalAlarm, R.string.other_day);
    }

    public String getSpeechText(AbstractAlarm alarm) {
      // Repeats of 0 select the first-alert template, any other count the reminder template.
      // Wildcards are read from preferences on each call, and null fields become "". Replacements
      // run in sequence, so text inserted by an early one (such as a title) is itself searched by
      // the later ones.
      return (alarm.repeats == 0 ? getSpeechTextOnFirstAlert() : getSpeechTextOnReminderAlert()).replace(ApplicationPreferences.getString("account-name-modifier-for-speech-text", ApplicationPreferences.ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.accountDisplayName==null ? "" : alarm.accountDisplayName)).
        replace(ApplicationPreferences.getString("calendar-name-modifier-for-speech-text", ApplicationPreferences.CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.calendarDisplayName==null ? "" : alarm.calendarDisplayName)).
        replace(ApplicationPreferences.getString("event-title-modifier-for-speech-text", ApplicationPreferences.EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.title==null ? "" : alarm.title)).
        replace(ApplicationPreferences.getString("event-description-modifier-for-speech-text", ApplicationPreferences.EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.description==null ? "" : alarm.description)).
        replace(ApplicationPreferences.getString("event-begin-modifier-for-speech-text", ApplicationPreferences.EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventBegin(alarm)).
        replace(ApplicationPreferences.getString("event-end-modifier-for-speech-text", ApplicationPreferences.EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventEnd(alarm)).
        replace(ApplicationPreferences.getString("event-relevant-moment-modifier-for-speech-text", ApplicationPreferences.EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventRelevantMoment(alarm)).
        replace(ApplicationPreferences.getString("event-original-alert-time-modifier-for-speech-text", ApplicationPreferences.EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventOriginalAlertTime(alarm));
    }

    public String getSound() {
      String value;
      if (this.iPersisted) value = this.iSound; else value = this.iDefaultCalendar.iSound;
      // setSound stores null as "", so both null and empty read back as no sound.
      if (value == null || value.isEmpty()) return null;
      return value;
    }

    public String getSound(AbstractAlarm alarm) {
      // A silenced alarm never plays a sound, whatever the calendar settings say.
      if (alarm.silenced) return null;

      // A limit of zero or less means consecutive repeats are unlimited. Otherwise an alarm whose
      // repeat count has reached the limit gets no sound.
      int maxRepeats = getMaxNumberOfConsequtiveRepeats();
      if (maxRepeats > 0) { // Check for max number of consecutive repeats has been reached
        if (alarm.repeats >= maxRepeats) return null;
      }

      // Return calendar sound
      return getSound();
    }

    public void setSound(String value) {
      persist();
      ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-sound", this.id), this.iSound = (value==null ? "" : value));
    }

    public int getSoundRepeats() {
      if (this.iPersisted) return this.iSoundRepeats; else return this.iDefaultCalendar.iSoundRepeats;
    }

    public void setSoundRepeats(int value) {
      persist();
      ApplicationPreferences.putInteger(getCalendarPreferenceKey("calendar-notification-sound-repeats", this.id), this.iSoundRepeats = value);
    }

    public long getSoundRepeatsPause() {
      if (this.iPersisted) return this.iSoundRepeatsPause; else return this.iDefaultCalendar.iSoundRepeatsPause;
    }

    public void setSoundRepeatsPause(long value) {
      persist();
      ApplicationPreferences.putLong(getCalendarPreferenceKey("calendar-notification-sound-pause-between-repeats", this.id), this.iSoundRepeatsPause = value);
    }

    public boolean isUsingSystemVolume() {
      // A negative stored volume means the system volume is used, and its absolute value is the
      // level. A stored -7 reads as system volume at level 7. Zero cannot carry the system flag,
      // so setVolume(true, 0) reads back as not using the system volume.
      if (this.iPersisted) return (this.iVolume >= 0 ? false : true);
      else return (this.iDefaultCalendar.iVolume >= 0 ? false : true);
    }

    public int getVolume() {
      if (! this.iPersisted) return Math.abs(this.iDefaultCalendar.iVolume);
      else return Math.abs(this.iVolume);
    }

    public int getMaxVolume() {
      // "audio" is the Context.AUDIO_SERVICE name, so the cast to AudioManager holds.
      return ((AudioManager) ApplicationPreferences.getContext().getSystemService("audio")).getStreamMaxVolume(getStreamType());
    }

    public void setVolume(boolean systemVolume, int value) {
      persist();
      int setValue = Math.abs(value);
      String key = getCalendarPreferenceKey("calendar-notification-volume", this.id);
      // A negative stored volume means the system volume is used
      if (systemVolume) setValue = -setValue;
      ApplicationPreferences.putInteger(key, this.iVolume = setValue);
    }
    
    private void setVolume(int value) {
      // The system-volume flag is taken from the sign of the value, matching how it is stored.
      setVolume((value < 0 ? true : false), value);
    }
    
    public boolean isPlayingSoundEventIfSilenced() {
      if (! this.iPersisted) return this.iDefaultCalendar.iPlaySoundEvenIfSilenced;
      else return this.iPlaySoundEvenIfSilenced;
    }
    
    public void setPlaySoundEvenIfSilenced(boolean value) {
      persist();
      ApplicationPreferences.putBoolean(getCalendarPreferenceKey("calendar-notification-play-sound-even-if-silenced", this.id), this.iPlaySoundEvenIfSilenced = value);
    }

    public String[] getPlaySoundAccordingToSystemProfile() {
      String value;
      if (this.iPersisted) value = this.iPlaySoundAccordingToSystemProfile;
      else value = this.iDefaultCalendar.iPlaySoundAccordingToSystemProfile;
      if (value == null || value.isEmpty()) return null;
      else {
        List<String> data = new ArrayList<String>();
        // When the system volume is used, silence profiles are dropped from the allowed profile list
        List<String> configurable = Arrays.asList(new String[] { "none", "silent-all", "only-alarms" });
        boolean systemVolume = isUsingSystemVolume();
        // Profiles are stored comma-separated. If every entry is filtered out, null is returned,
        // the same as when nothing is stored.
        for (String profile : value.split(",")) if (! systemVolume || configurable.indexOf(profile) < 0) data.add(profile);
        if (!data.isEmpty()) return data.toArray(new String[data.size()]);
        else return null;
      }
    }
    
    // return null if system profile can't be retrieved

    private String getCurrentSystemProfile(int currentInterruptFilter) {
      // Filters 1 to 4 are the NotificationManager interruption filters: all, priority, none and
      // alarms. Below API 23 filter 3 is reported as "none", from 23 as "silent-all". Filter 4 is
      // only recognised from 23, and anything else yields null.
      if (currentInterruptFilter == 1) return "normal";
      else if (currentInterruptFilter == 2) return "prioritary";
      else if (currentInterruptFilter == 3) return (Build.VERSION.SDK_INT < 23 ? "none" : "silent-all");
      else if (Build.VERSION.SDK_INT >= 23 && currentInterruptFilter == 4) return "only-alarms";
      else return null;
    }
    
    private boolean isSilentInterruptFilterActive(int currentInterruptFilter) {
      if (currentInterruptFilter == 3) return true;
      else return (Build.VERSION.SDK_INT >= 23 && currentInterruptFilter == 4);
    }

    public boolean isCurrentProfilePlayingSounds() {
      int currentInterruptFilter = VolumeUtilities.getInterruptionFilter(ApplicationPreferences.getContext());
      String[] allowedProfiles = getPlaySoundAccordingToSystemProfile();
      String currentProfile = getCurrentSystemProfile(VolumeUtilities.getInterruptionFilter(ApplicationPreferences.getContext()));
      
      // If system profile is used to decide wether an event can play sounds, don't allow any sound to be played when silence interrupt filter is active
      if (isSilentInterruptFilterActive(currentInterruptFilter) && isUsingSystemVolume() && allowedProfiles != null) {
        // Entries are nulled rather than removed, so the array keeps its length. Null entries
        // never equal currentProfile in the loop below. This works only because
        // getPlaySoundAccordingToSystemProfile returns a newly built array on each call.
        for (int i=0, size=allowedProfiles.length; i<size; i++) {
          if ("none".equals(allowedProfiles[i]) || "silent-all".equals(allowedProfiles[i]) || "only-alarms".equals(allowedProfiles[i])) allowedProfiles[i] = null;
        }
      }
      
      LogUtilities.show(this, String.format("Current profile is %s but can play sounds at %s", currentProfile, StringUtilities.join(allowedProfiles, ", ", " and ")));
      // With no recognised current profile or no allowed profiles, sound is never allowed.
      if (currentProfile != null && allowedProfiles != null) {
        for (String candidateProfile : allowedProfiles) if (currentProfile.equals(candidateProfile)) return true;
      }
      return false;
    }
    
    private void setPlaySoundAccordingToSystemProfile(String value) {
      persist();
      ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-play-sound-according-to-the-system-profile", Calendar.this.id), this.iPlaySoundAccordingToSystemProfile = value);
    }

    public void setPlaySoundAccordingToSystemProfile(List<String> value) {
      // A null list stores null. The getter then returns null and isCurrentProfilePlayingSounds
      // answers false.
      setPlaySoundAccordingToSystemProfile(value == null ? null : StringUtilities.join(value, ","));
    }
    
    public boolean isDontPlayingSoundsWhileInAirplaneMode() {
      if (! this.iPersisted) return this.iDefaultCalendar.iDontPlaySoundsWhileInAirplaneMode;
      else return this.iDontPlaySoundsWhileInAirplaneMode;
    }
    
    public void setDontPlaySoundsWhileInAirplaneMode(boolean value) {
      persist();
      ApplicationPreferences.putBoolean(getCalendarPreferenceKey("dont-play-sounds-while-in-airplane-mode", this.id), this.iDontPlaySoundsWhileInAirplaneMode = value);
    }
    
    public String getVibration() {
      if (! this.iPersisted) return this.iDefaultCalendar.iVibration;
      else return this.iVibration;
    }

    public void setVibration(String value) {
      persist();
      ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-vibration", this.id), this.iVibration = value);
    }
    
    public String getVibrationPattern() {
      if (! this.iPersisted) return this.iDefaultCalendar.iVibrationPattern;
      else return this.iVibrationPattern;
    }

    public void setVibrationPattern(String value) {
      persist();
      ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-vibration-pattern", this.id), this.iVibrationPattern = value);
    }
    
    public int getVibrationRepeats() {
      if (! this.iPersisted) return this.iDefaultCalendar.iVibrationRepeats;
      else return this.iVibrationRepeats;
    }
    
    public void setVibrationRepeats(int value) {
      persist();
      ApplicationPreferences.putInteger(getCalendarPreferenceKey("calendar-notification-vibration-repeats", this.id), this.iVibrationRepeats = value);
    }

    /**
     * A normal ringer with "use-system-vibration-settings" falls through to the final return true.
     * So does "use-app-vibration-settings" when profiles are unsupported or the filter is 4 or
     * unknown, and so does any unrecognised type. The type strings must match the stored values
     * exactly as spelled.
     */
    private boolean shouldVibrate(String vibrationType) {
      if("vibrate-allways".equals(vibrationType)) {
        LogUtilities.show(ApplicationPreferences.class, "Phone should vibrate allways");
        return true;
      } else if("no-vibrate".equals(vibrationType)) {
        LogUtilities.show(ApplicationPreferences.class, "Phone doesn't should vibrate");
        return false;
      } else if("use-system-vibration-settings".equals(vibrationType)) {
        AudioManager audioManager = (AudioManager) ApplicationPreferences.getContext().getSystemService("audio");
        int ringerMode = audioManager.getRingerMode();
        LogUtilities.show(ApplicationPreferences.class, String.format("Ringer mode is set to %d", ringerMode));
        if (VolumeUtilities.canSupportProfiles()) {
          int interrupFilter = VolumeUtilities.getInterruptionFilterForVibration(ApplicationPreferences.getContext());
          LogUtilities.show(ApplicationPreferences.class, String.format("Current interrupt filter is set to %d", interrupFilter));
          // Only the "all" interruption filter (1) allows vibration
          if (interrupFilter != 1) {
            LogUtilities.show(ApplicationPreferences.class, "Phone shouldn't vibrate due to current interrupt filter");
            return false;
          }
        }
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) return false;
        else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) return true;
      }
      if("use-app-vibration-settings".equals(vibrationType) && VolumeUtilities.canSupportProfiles()) {
        String defaultValue = getString("app-vibration-profiles", APP_VIBRATION_PROFILES_DEFAULT);
        LogUtilities.show(ApplicationPreferences.class, String.format("App vibration profiles are: %s", defaultValue));
        // An empty or null app profile list disables vibration outright instead of falling through
        // to true.
        if (defaultValue != null && !defaultValue.isEmpty()) {
          List<String> vibrationProfiles = Arrays.asList(defaultValue.split(","));
          int currentInterruptFilter = VolumeUtilities.getInterruptionFilter(ApplicationPreferences.getContext());
          LogUtilities.show(ApplicationPreferences.class, String.format("Current interrupt filter is set to %d", currentInterruptFilter));
          if (currentInterruptFilter == 1) return vibrationProfiles.contains("normal");
          else if (currentInterruptFilter == 2) return vibrationProfiles.contains("prioritary");
          else if (currentInterruptFilter == 3) return vibrationProfiles.contains("none");
        } else return false;
      }
      LogUtilities.show(ApplicationPreferences.class, "Phone should vibrate");
      return true;
    }
      
    public boolean shouldVibrate(AbstractAlarm alarm) {
      // Same gating as getSound(AbstractAlarm): silenced alarms and alarms past the repeat limit
      // never vibrate.
      if (alarm.silenced) return false;
      
      int maxRepeats = getMaxNumberOfConsequtiveRepeats();
      if (maxRepeats > 0) { // Check for max number of consecutive repeats has been reached
        if (alarm.repeats >= maxRepeats) return false;
      }
      return shouldVibrate(getVibration());
    }
    
    public long[] getPlayableVibrationPattern() {
      String value = getVibrationPattern();
      // String.split treats the separator as a regular expression. A null pattern yields null
      // instead of an empty array.
      return value == null ? null : StringUtilities.toLongs(value.split(VIBRATION_PATTERN_VALUES_SEPARATOR));
    }

    public String getLedColor() {
      if (! this.iPersisted) return this.iDefaultCalendar.iLedColor;
      else return this.iLedColor;
    }
    
    public void setLedColor(String value) {
      persist();
      ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-led-color", this.id), this.iLedColor = value);
    }
    
    private boolean isShowingLed() {
      // Only an empty string hides the LED; a null color still counts as showing.
      return ! "".equals(getLedColor());
    }
    
    public boolean isShowingLed(AbstractAlarm alarm) {
      if (alarm.silenced) return false;
      else return isShowingLed();
    }
    
    public int getLedOnTime() {
      if (! this.iPersisted) return this.iDefaultCalendar.iLedOnTime;
      else return this.iLedOnTime;
    }
  }
}
