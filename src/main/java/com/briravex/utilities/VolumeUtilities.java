/*
 * Works out the device's current interruption filter (do-not-disturb state) as a
 * NotificationManager filter constant, and wraps AudioManager stream volume reads, writes and
 * scaling. The filter is sought from up to three sources in turn: an app-registered listener,
 * NotificationManager on API 23+, then the zen_mode global setting, each result checked against a
 * lazily built zen-mode-to-filter table. The listener and the table are static state shared by all
 * callers. A result of 0 means no source gave a usable value, and the boolean checks built on it
 * treat that as not being in normal mode.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseIntArray;

public class VolumeUtilities {
	/**
	 * Selects how raw filters are adjusted: sound mode may downgrade priority to none, while
	 * vibration mode leaves the filter as read.
	 */
	private static final int CALCULATE_INTERRUPT_MODE_FOR_SOUND_MANAGEMENT = 1;
	private static final int CALCULATE_INTERRUPT_MODE_FOR_VIBRATION_MANAGEMENT = 2;

	public interface OnInterruptFilterRequiredListener {
		int onCurrentInterruptFilterRequired();
	};
	
	/**
	 * Single slot: setting a listener replaces any earlier one.
	 */
	private static OnInterruptFilterRequiredListener iOnInterruptFilterRequiredListener = null;
	
	public static void setInterruptFilterRequiredListener(OnInterruptFilterRequiredListener aListener) { iOnInterruptFilterRequiredListener = aListener; }
	/**
	 * Clears only when the same instance is passed, so a late unset from an old owner can't drop a
	 * newer listener.
	 */
	public static void unsetInterruptFilterRequiredListener(OnInterruptFilterRequiredListener aListener) { if (iOnInterruptFilterRequiredListener == aListener) iOnInterruptFilterRequiredListener = null; }
	
    public static boolean canSupportProfiles() { return true; }

    /**
     * True only below API 23, where the NotificationManager query in getInterruptionFilter is
     * skipped, leaving the listener and the zen_mode setting as the only sources.
     */
    public static boolean isNotificationsListenerRecommendedToGetCurrentInterruptMode() {
    	return (canSupportProfiles() && Build.VERSION.SDK_INT<Build.VERSION_CODES.M);
    }

    private static final String ZEN_MODE = "zen_mode";
    /**
     * Keys are zen_mode setting values and values are filter constants; filled on first use and
     * then reused.
     */
    private static SparseIntArray iZenModesTranslationModelForAOSP = new SparseIntArray();
    
    // Maps zen mode values to interruption filter values
    private static SparseIntArray getZenModesTranslationsModel(Context aContext) {
		if (iZenModesTranslationModelForAOSP.size() == 0) {
	    	iZenModesTranslationModelForAOSP.append(0, NotificationManager.INTERRUPTION_FILTER_ALL);
	    	iZenModesTranslationModelForAOSP.append(1, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
	    	iZenModesTranslationModelForAOSP.append(2, NotificationManager.INTERRUPTION_FILTER_NONE);
	    	// Only valid at SDK level >=23
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) iZenModesTranslationModelForAOSP.append(3, NotificationManager.INTERRUPTION_FILTER_ALARMS);
		}
		return iZenModesTranslationModelForAOSP;
    }

	/**
	 * Passes a filter through unchanged when the table contains it as a value, otherwise returns
	 * aDefault; e.g. priority in sound mode with the ringer on vibrate becomes none, while in
	 * vibration mode it stays priority.
	 */
	private static int getLogicalInterruptionFilter(Context aContext, int aInterruptionFilter, int aDefault, int aMode) {
		LogUtilities.show(VolumeUtilities.class, String.format("Interruption filter before logical conversion: %d", aInterruptionFilter));
    	// Only interruption filter values known by the translation model are accepted
    	if (getZenModesTranslationsModel(aContext).indexOfValue(aInterruptionFilter) >= 0) {
        	LogUtilities.show(VolumeUtilities.class, String.format("Logical interrupt filter is %d", aInterruptionFilter));
        	// When checking for sound with the ringer not in normal mode,
        	// INTERRUPTION_FILTER_PRIORITY is reported as INTERRUPTION_FILTER_NONE
        	int mRingerMode = getRingerMode(aContext);
        	if ((aMode == CALCULATE_INTERRUPT_MODE_FOR_SOUND_MANAGEMENT) && (aInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) && (mRingerMode != AudioManager.RINGER_MODE_NORMAL)) {
            	LogUtilities.show(VolumeUtilities.class, String.format("Logical interrupt filter is %d according to ringer mode (%d)", NotificationManager.INTERRUPTION_FILTER_NONE, mRingerMode));
            	aInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_NONE;
        	}
    		return aInterruptionFilter;
    	}
    	LogUtilities.show(VolumeUtilities.class, String.format("Returning %d due to interrupt filter can't be converted", aDefault));
    	return aDefault;
    }
    
    /**
     * Same adjustment as getLogicalInterruptionFilter, but the input is a zen_mode key looked up
     * in the table: zen mode 2 gives none, and an unknown key such as the Integer.MAX_VALUE used
     * for a missing setting gives aDefault.
     */
    private static int getLogicalInterruptionFilterFromZenMode(Context aContext, int aZenMode, int aDefault, int aMode) {
		LogUtilities.show(VolumeUtilities.class, String.format("Zen mode before logical conversion: %d", aZenMode));
		SparseIntArray mZenModesTranslationsModel = getZenModesTranslationsModel(aContext);
		if (mZenModesTranslationsModel.indexOfKey(aZenMode)>=0) {
			int mInterruptionFilter = mZenModesTranslationsModel.get(aZenMode);
        	LogUtilities.show(VolumeUtilities.class, String.format("Logical interrupt filter is %d according to zen mode", mInterruptionFilter));
        	// When checking for sound with the ringer not in normal mode,
        	// INTERRUPTION_FILTER_PRIORITY is reported as INTERRUPTION_FILTER_NONE
        	int mRingerMode = getRingerMode(aContext);
        	if ((aMode == CALCULATE_INTERRUPT_MODE_FOR_SOUND_MANAGEMENT) && (mInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) && (mRingerMode != AudioManager.RINGER_MODE_NORMAL)) {
            	LogUtilities.show(VolumeUtilities.class, String.format("Logical interrupt filter is %d according to ringer mode (%d)", NotificationManager.INTERRUPTION_FILTER_NONE, mRingerMode));
            	mInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_NONE;
        	}
    		return mInterruptionFilter;
    	}
    	LogUtilities.show(VolumeUtilities.class, String.format("Returning %d due to interrupt filter can't be converted", aDefault));
    	return aDefault;
    }
    
    public static int getRingerMode(Context aContext) { return ((AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode(); }

    public static int getInterruptionFilter(Context aContext) { return getInterruptionFilter(aContext, CALCULATE_INTERRUPT_MODE_FOR_SOUND_MANAGEMENT); }
    public static int getInterruptionFilterForVibration(Context aContext) { return getInterruptionFilter(aContext, CALCULATE_INTERRUPT_MODE_FOR_VIBRATION_MANAGEMENT); }
    
    /**
     * Tries each source in order and returns the first nonzero result; a zero or a thrown
     * exception (logged) moves on to the next source. Passing 0 as the default makes an
     * unrecognised value count as a miss, and 0 is also the value of INTERRUPTION_FILTER_UNKNOWN.
     */
    private static int getInterruptionFilter(Context aContext, int aMode) {
    	// Check if we can get interrupt filter using the registered listener
    	if (iOnInterruptFilterRequiredListener != null) {
        	try {
        		LogUtilities.show(VolumeUtilities.class, "Trying to check current interruption filter using interrupt filter listener data");
				int mReturnValue = getLogicalInterruptionFilter(aContext, iOnInterruptFilterRequiredListener.onCurrentInterruptFilterRequired(), 0, aMode);
		    	if (mReturnValue != 0) return mReturnValue;
        	} catch (Exception e) {
            	LogUtilities.show(VolumeUtilities.class, e);
        	}
    	}
    	
        // Try to use AOSP ways
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
        	try {
        		LogUtilities.show(VolumeUtilities.class, "Trying to check current interruption filter using SDK level 23 API");
        		int mReturnValue = getLogicalInterruptionFilter(aContext, ((NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter(), 0, aMode);
		    	if (mReturnValue != 0) return mReturnValue;
        	} catch (Exception e) {
            	LogUtilities.show(VolumeUtilities.class, e);
        	}
        }
        
        // Try again, using old approach using zen mode
        try {
    		LogUtilities.show(VolumeUtilities.class, "Trying to check current interruption filter using SDK level 21 API");
            // The last source returns whatever it gets, zero included; Integer.MAX_VALUE as the
            // setting default is never a table key, so a missing setting yields 0.
            return getLogicalInterruptionFilterFromZenMode(aContext, Settings.Global.getInt(aContext.getContentResolver(), ZEN_MODE, Integer.MAX_VALUE), 0, aMode);
        } catch (Exception e) {
        	LogUtilities.show(VolumeUtilities.class, e);
        }
        
        // Take as default value
        return 0;
    }
    
    /**
     * True for any result other than all, including 0 when no source worked.
     */
    public static boolean isSilenced(Context aContext) { return (getInterruptionFilter(aContext) != NotificationManager.INTERRUPTION_FILTER_ALL); }
    public static int getStreamVolume(Context aContext, int aStream) { return ((AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(aStream); }

    /**
     * False when the filter is unknown (0), the same check as canPlayNotifications.
     */
    public static boolean isInNormalMode(Context aContext) {
    	return (VolumeUtilities.getInterruptionFilter(aContext) == NotificationManager.INTERRUPTION_FILTER_ALL);
    }
    
    public static boolean canPlayNotifications(Context aContext) {
    	return (VolumeUtilities.getInterruptionFilter(aContext) == NotificationManager.INTERRUPTION_FILTER_ALL);
    }
    
    /**
     * Converts a volume on one stream to the same fraction of another stream's range, truncating;
     * a negative aVolume means the stream's current volume. E.g. 5 of max 7 onto a stream with max
     * 15 gives 5*15/7 = 10. Same stream, equal maxima or a source max of 0 return the volume
     * unscaled.
     */
    public static int toOtherStreamVolume(Context aContext, int aStream, int aVolume, int aOtherStream) {
    	AudioManager mAudioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
    	int mVolume = (aVolume < 0 ? mAudioManager.getStreamVolume(aStream) : aVolume);
    	if (aStream != aOtherStream) {
    		int mMaxVolume = mAudioManager.getStreamMaxVolume(aStream), mOtherMaxVolume = mAudioManager.getStreamMaxVolume(aOtherStream);
    		if (mMaxVolume != mOtherMaxVolume) {
    			if (mMaxVolume != 0) mVolume = (mVolume * mOtherMaxVolume / mMaxVolume);
    		}
    	}
    	return mVolume;
    }
    
    /**
     * Below API 22 the settings constant isn't available, so the same action is given as a literal
     * string.
     */
    public static void showNotificationListenerSettingsActivity(Activity aActivity, int aRequestCode) {
    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1) {
    		aActivity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), aRequestCode);
    	}else aActivity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), aRequestCode);
    }
    
    /**
     * Does nothing below API 23, so no result arrives for aRequestCode there.
     */
    public static void showNotificationPolicyAccessSettingsActivity(Activity aActivity, int aRequestCode) {
    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
    		aActivity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), aRequestCode);
    	}
    }
    
    public static int getVolume(Context aContext, int aStreamType) {
        return ((AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(aStreamType);
    }

    /**
     * Always 0, whatever the stream.
     */
    public static int getMinVolume(Context aContext, int aStreamType) {
        return 0;
    }
    
    public static int getMaxVolume(Context aContext, int aStreamType) {
        return ((AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(aStreamType);
    }
    
    /**
     * Returns true only when the volume is at most the stream's maximum and the call didn't throw;
     * the flag asks for no sound or vibration on the change. Values above the maximum are rejected
     * rather than clamped.
     */
    public static boolean setVolume(Context aContext, int aStreamType, int aVolume) {
        try{
        	AudioManager mAudioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
        	if (aVolume <= mAudioManager.getStreamMaxVolume(aStreamType)) {
        		mAudioManager.setStreamVolume(aStreamType, aVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        		return true;
        	}
        }catch(Exception e){ LogUtilities.show(VolumeUtilities.class, e); }
        return false;
    }
    
}
