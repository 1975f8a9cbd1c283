/*
 * Plays one alert per service instance, either a media URI or text-to-speech, with optional
 * vibration at a requested stream volume. The static play overloads fill in defaults and send a
 * start intent. onStartCommand accepts the first valid intent and may hand it to a wearable check
 * before doProcess starts playback. The player's starting callback snapshots and sets the volume
 * and can veto playback while the screen is on or a call is active. The ended callback restores
 * the volume only when the stream is still at the requested level, records the end time and stops
 * the service, and a receiver registered for the service's lifetime stops playback on call or
 * screen-on events.
 */
package com.briravex.calendareventsnotifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.wearable.Node;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedMediaPlayer;
import com.briravex.utilities.EnhancedTextToSpeech;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.WakeLockUtilities;
import com.briravex.utilities.WearableConnectionChecker;

import java.util.List;

public class MediaPlayerService extends Service implements EnhancedMediaPlayer.OnMediaPlayerEvent,
													EnhancedTextToSpeech.OnTextToSpeechEvent, WearableConnectionChecker.OnWearableConnectionCheckerListener {
	/**
	 * Both action names carry the class-name prefix. onStartCommand accepts only these two, and
	 * any other action on an idle instance stops the service.
	 */
	private static final String ACTION_PLAY_MEDIA = MediaPlayerService.class.getName() + ".PLAY_MEDIA";
	private static final String ACTION_SPEECH_TEXT = MediaPlayerService.class.getName() + ".SPEECH_TEXT";
	
	/**
	 * These extra keys are shared by the play overloads and doProcess. If a key is renamed on one
	 * side, the other side silently falls back to its getter defaults.
	 */
	private static final String EXTRA_DATA = "data";
	private static final String EXTRA_SOUND_REPEATS = "sound-repeats";
	private static final String EXTRA_PAUSE_BETWEEN_REPEATS = "pause-between-repeats";
	private static final String EXTRA_STREAM_TYPE = "stream-type";
	private static final String EXTRA_STREAM_VOLUME = "volume";
	private static final String EXTRA_VIBRATION_PATTERN = "vibration-pattern";
	private static final String EXTRA_VIBRATION_REPEATS = "vibration-repeats";
	private static final String EXTRA_SCREEN_IS_SET_ON_BY_THE_APP = "screen-is-set-on-by-the-app";
	
	/**
	 * Minimum gap in milliseconds between the end of one playback and the start of the next,
	 * compared in doProcess. At 0 it only blocks when the stored end time lies ahead of the
	 * current clock.
	 */
	private static final long MIN_TIME_BETWEEN_TWO_CONSEQUTIVE_MEDIA_PLAYBACK = 0;
	
	/**
	 * Holds either a snapshot or a request for a stream volume. The one-argument constructor reads
	 * the live ringer mode and volume. The two-argument one describes a requested level, where
	 * doProcess treats -1 as keep the current volume and 0 as vibrate only.
	 */
	private class VolumeSettings {
		public final int ringerMode;
		public final int streamType;
		public final int streamVolume;
		
		VolumeSettings(int streamType) {
			AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
	    	this.ringerMode = audioManager.getRingerMode();
	    	this.streamType = streamType;
	    	this.streamVolume = audioManager.getStreamVolume(streamType);
		}

		VolumeSettings(int streamType, int streamVolume) {
	    	this.ringerMode = AudioManager.RINGER_MODE_NORMAL;
	    	this.streamType = streamType;
	    	this.streamVolume = streamVolume;
		}

        private void setRingerMode(AudioManager audioManager, int ringerMode) {
            try { audioManager.setRingerMode(ringerMode); }
            catch (Exception e) { LogUtilities.show(this, e); }
        }
        
        /**
         * AudioManager calls can throw; the failure is logged and swallowed so a failed volume
         * change does not abort playback handling.
         */
        private void setStreamVolume(AudioManager audioManager, int streamType, int streamVolume, int flags) {
            try { audioManager.setStreamVolume(streamType, streamVolume, flags); }
            catch (Exception e) { LogUtilities.show(this, e); }
        }

        /**
         * Applies streamVolume only and ignores ringerMode. The log reads the volume back because
         * the applied level can differ from the requested one.
         */
        public void set() {
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
	    	int previousVolume = audioManager.getStreamVolume(this.streamType);
	    	setStreamVolume(audioManager, this.streamType, this.streamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	    	LogUtilities.show(this, String.format("Stream %d volume updated from %d to %d (requested %d)", this.streamType, previousVolume, audioManager.getStreamVolume(this.streamType), this.streamVolume));
        }
        
		/**
		 * An overload taking VolumeSettings, not an override of Object.equals. It compares stream
		 * type and volume only, so a live snapshot with a different ringer mode still matches a
		 * request.
		 */
		public boolean equals(VolumeSettings settings) {
	    	if (this.streamType != settings.streamType) return false;
	    	return (this.streamVolume == settings.streamVolume);
		}
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so these checks run for the whole life
	 * of the instance, including before playback starts.
	 */
	private class MediaPlayerServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MediaPlayerServiceBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	    	LogUtilities.show(this, String.format("Received event '%s'", action));
        	// Any non-idle state counts as a call when the delay preference is on.
        	if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    		if (!TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState) && ApplicationPreferences.getBoolean("delay-alarms-while-in-call", ApplicationPreferences.DELAY_ALARMS_WHILE_IN_CALL_DEFAULT)) {
    	    		LogUtilities.show(this, "Stopping media playback due to a phone call is started");
    	    		stopPlayback();
				}
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Skipped when the app itself turned the screen on, so its own wake-up does not
                // silence the alert.
                if (stopSoundIfScreenOn()) {
        	    	LogUtilities.show(this, "Stopping media playback due to the screen is turned on");
        	    	stopPlayback();
                }
        	}
		}
		
		public void enable() {
			enable(new String[] { TelephonyManager.ACTION_PHONE_STATE_CHANGED, Intent.ACTION_SCREEN_ON });
		}
	}

	private MediaPlayerServiceBroadcastReceiver iReceiver;
	private EnhancedMediaPlayer iMediaPlayer;
	private EnhancedTextToSpeech iTextToSpeech;
	private VolumeSettings iPreviousVolumeSettings, iRequiredVolumeSettings;
	private WearableConnectionChecker iWearableConnectionChecker;

	/**
	 * Set on the first accepted intent and not cleared afterwards. One instance therefore handles
	 * one alert, and later start commands are logged as busy until the service is destroyed.
	 */
	private boolean iStarted = false;
	/**
	 * True when vibration was started with a repeat count other than -1; onDestroy then stops the
	 * vibrator.
	 */
	private boolean iStopVibrationWhenPlaybackEnds = false;
	/**
	 * Read from each accepted intent; when true it disables the screen-on stop rules.
	 */
	private boolean iScreenIsSetOnByTheApp;
	/**
	 * Once-guard for onPlaybackEnded, since both stopPlayback and the player callbacks can report
	 * an end.
	 */
	private boolean iMediaPlaybackEnded;
	private PowerManager.WakeLock iWakeLock;
	
	/**
	 * Static, so it survives across service instances. The spacing check in doProcess reads it and
	 * stop() can reset it.
	 */
	private static long iLastMediaPlayedEndTime = 0;
	
	public MediaPlayerService() {
		iPreviousVolumeSettings = null;
		iRequiredVolumeSettings = null;
		iMediaPlaybackEnded = false;
		iWakeLock = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// When the preference is on, the wake lock is held from creation to destruction; otherwise
		// it stays null, which onDestroy checks.
		iWakeLock = (ApplicationPreferences.getBoolean("use-wakelocks", ApplicationPreferences.USE_WAKELOCKS_DEFAULT) ? WakeLockUtilities.acquire(this, 1, MediaPlayerService.class.getName()) : null);
		iMediaPlayer = new EnhancedMediaPlayer(this, this);
		iTextToSpeech = new EnhancedTextToSpeech(this);
		iWearableConnectionChecker = new WearableConnectionChecker(this, this);
		iReceiver = new MediaPlayerServiceBroadcastReceiver(this);
		iReceiver.enable();
    	LogUtilities.show(this, "Class created");
	}
    
    @Override
    public void onDestroy() {
    	// Only repeating vibrations are stopped here. Listeners and players are released before
    	// the wake lock.
    	if (iStopVibrationWhenPlaybackEnds) ApplicationPreferences.Vibrator.stop();
    	iWearableConnectionChecker.disconnect();
    	iReceiver.disable();
    	iMediaPlayer.stop();
    	iTextToSpeech.stop();
		if (iWakeLock != null) { WakeLockUtilities.release(iWakeLock); }
    	super.onDestroy();
    	LogUtilities.show(this, "Class destroyed");
    }

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    	String action = ((intent == null)?null:intent.getAction());
    	LogUtilities.show(this, String.format("Received event '%s'", action));
    	// A second request while one is in progress is dropped, not queued.
    	if (iStarted) {
        	LogUtilities.show(this, "Service is busy");
    	} else if ((intent != null) && (ACTION_PLAY_MEDIA.equals(action) || ACTION_SPEECH_TEXT.equals(action))) {
        	iStarted = true;
        	iScreenIsSetOnByTheApp = intent.getBooleanExtra(EXTRA_SCREEN_IS_SET_ON_BY_THE_APP, false);
        	boolean canContinue = true;
	    	// When check(intent) returns true, processing is left to onWearableConnectionChecked,
	    	// which casts its extra back to an Intent. When it returns false, playback starts
	    	// right away.
	    	if (ApplicationPreferences.getBoolean("silence-sounds-if-wearable-connected", ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT)) {
            	LogUtilities.show(this, "Trying to know if a wearable is connected");
            	if (iWearableConnectionChecker.check(intent)) {
        	    	canContinue = false;
            	}
	    	}
        	if (canContinue) {
		    	LogUtilities.show(this, "Trying to play notification");
        		doProcess(intent);
        	}
    	} else {
        	LogUtilities.show(this, "Intent modifiers aren't correct");
        	if (!iStarted) stopSelf();
    	}
		// START_NOT_STICKY means a killed instance is not recreated, so an interrupted alert is
		// not replayed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public synchronized void onWearableConnectionChecked(WearableConnectionChecker checker, boolean connected, List<Node> connectedNodes, Object extra) {
		// A connected wearable cancels the alert outright. Otherwise processing starts only if
		// neither player is busy, so a late callback cannot start a second playback.
		if (connected) {
	    	LogUtilities.show(this, "Media file can't be played due to a wearable is connected");
	    	stopSelf();
		} else if (!iMediaPlayer.isPlaying() && !iTextToSpeech.isPlaying()) {
			doProcess((Intent) extra);
		}
	}

	/**
	 * Decides whether screen-on should silence the alert: not when the app turned the screen on
	 * itself, otherwise per the user preference.
	 */
	private boolean stopSoundIfScreenOn() {
		if (iScreenIsSetOnByTheApp) return false;
		return ApplicationPreferences.getBoolean("do-not-play-sounds-if-screen-is-on", ApplicationPreferences.DO_NOT_PLAY_SOUNDS_IF_SCREEN_IS_ON_DEFAULT);
	}
	
	/**
	 * Both players are checked independently. When neither is playing, the end handler is called
	 * directly so that volume restore and stopSelf still happen, for example when a call starts
	 * before playback began.
	 */
	private void stopPlayback() {
		boolean playbackFound = false;
		if (iMediaPlayer.isPlaying()) {
			iMediaPlayer.stop(); playbackFound = true;
		} if (iTextToSpeech.isPlaying()) {
			iTextToSpeech.stop(); playbackFound = true;
		} if (!playbackFound) {
			onMediaPlaybackEnded();
		}
	}
	
	/**
	 * Shared starting callback. The previous volume is captured before the requested one is
	 * applied, and it is applied even when the checks below cancel, so onPlaybackEnded has a
	 * snapshot to restore. Returning false tells the player not to start.
	 */
	private boolean onPlaybackStarting(String kind) {
    	LogUtilities.show(this, String.format("%s is ready to play", kind));
    	iPreviousVolumeSettings = new VolumeSettings(iRequiredVolumeSettings.streamType);
    	if (iRequiredVolumeSettings.streamVolume >= 0) iRequiredVolumeSettings.set();
    	String cancelReason = null;
    	if (ScreenUtilities.isScreenOn(this) && stopSoundIfScreenOn()) {
    		cancelReason = "screen is on";
    	} else if (!PhoneCallStateChangedReceiver.isPhoneIdle(this) && ApplicationPreferences.getBoolean("delay-alarms-while-in-call", ApplicationPreferences.DELAY_ALARMS_WHILE_IN_CALL_DEFAULT)) {
    		cancelReason = "a call is started";
    	}
    	if (cancelReason != null) {
        	LogUtilities.show(this, String.format("%s can't be played due to %s", kind, cancelReason));
        	return false;
    	} else {
    		LogUtilities.show(this, String.format("%s can be played", kind));
    		return true;
    	}
	}
	
	private synchronized void onPlaybackEnded(String kind) {
		if (!iMediaPlaybackEnded) {
	    	LogUtilities.show(this, String.format("%s playback is ended", kind));
	    	iMediaPlaybackEnded = true;
	    	// Restores only when a level was requested and the stream still reads it. Example:
	    	// requested 5 over a previous 2; if the stream is 5 at the end it goes back to 2, but
	    	// if the user moved it to 7 meanwhile it stays at 7.
	    	if ((iRequiredVolumeSettings != null) && (iPreviousVolumeSettings != null) && (iRequiredVolumeSettings.streamVolume >= 0) && (iRequiredVolumeSettings.equals(new VolumeSettings(iRequiredVolumeSettings.streamType)))) {
	    		iPreviousVolumeSettings.set();
	    	}
	    	// Stamped after the restore; the spacing check in doProcess compares the next request
	    	// against it.
	    	iLastMediaPlayedEndTime = System.currentTimeMillis();
	    	stopSelf();
		}
	}
	
	@Override
	public boolean onMediaPlaybackStarting() {
		return onPlaybackStarting("Media player");
	}
	
	@Override
	public synchronized void onMediaPlaybackEnded() {
		onPlaybackEnded("Media player");
	}
	
	@Override
	public boolean onTextToSpeechStarting() {
		return onPlaybackStarting("TextToSpeech");
	}
	
	@Override
	public void onTextToSpeechEnded() {
		onPlaybackEnded("TextToSpeech");
	}
	
	/**
	 * Nothing vibrates unless the pattern has at least two entries. forceEnd forces the repeat
	 * count to -1, which the failure paths use instead of the caller's repeat count.
	 */
	private void vibrate(Intent intent, boolean forceEnd) {
		long[] pattern = intent.getLongArrayExtra(EXTRA_VIBRATION_PATTERN);
		if ((pattern != null) && (pattern.length >= 2)) {
			int repeats = (forceEnd ? -1 : intent.getIntExtra(EXTRA_VIBRATION_REPEATS, -1));
			iStopVibrationWhenPlaybackEnds = (repeats != -1);
	    	LogUtilities.show(this, String.format("Starting vibration with params (repeats=%d, pattern=%s)", repeats, StringUtilities.join(pattern, ",")));
			ApplicationPreferences.Vibrator.vibrate(pattern, repeats);
		}
	}

	private void doProcess(Intent intent) {
		// The stream defaults to STREAM_NOTIFICATION, and the volume defaults to -1, meaning keep
		// the current level.
		iRequiredVolumeSettings = new VolumeSettings(intent.getIntExtra(EXTRA_STREAM_TYPE, AudioManager.STREAM_NOTIFICATION), intent.getIntExtra(EXTRA_STREAM_VOLUME, -1));
		// A requested volume of 0 turns the alert into vibration only.
		if (iRequiredVolumeSettings.streamVolume == 0) {
        	LogUtilities.show(this, "Can't play media file due to the required volume is set to 0");
        	vibrate(intent, true);
        	stopSelf();
		} else if (iLastMediaPlayedEndTime + MIN_TIME_BETWEEN_TWO_CONSEQUTIVE_MEDIA_PLAYBACK > System.currentTimeMillis()) {
        	LogUtilities.show(this, "Can't play media file due to the last media playback has ended shortly");
        	vibrate(intent, true);
        	stopSelf();
		} else {
			// The action test short-circuits, so only the player matching the action is asked to
			// play. A false return means it could not start, and the user still gets the
			// vibration.
			if (ACTION_PLAY_MEDIA.equals(intent.getAction()) && !iMediaPlayer.play(intent.getData(), iRequiredVolumeSettings.streamType, intent.getIntExtra(EXTRA_SOUND_REPEATS, 1), intent.getLongExtra(EXTRA_PAUSE_BETWEEN_REPEATS, ApplicationPreferences.CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_DEFAULT))) {
	        	LogUtilities.show(this, "Can't play media file");
	        	vibrate(intent, true);
	        	stopSelf();
			} else if (ACTION_SPEECH_TEXT.equals(intent.getAction()) && !iTextToSpeech.play(this, intent.getStringExtra(EXTRA_DATA), iRequiredVolumeSettings.streamType)) {
	        	LogUtilities.show(this, "Can't text to speech");
	        	vibrate(intent, true);
	        	stopSelf();
			} else {
	    		LogUtilities.show(this, (ACTION_PLAY_MEDIA.equals(intent.getAction()))?"Starting media playback preprocess":"Starting text to speech preprocess");
    			// Playback now proceeds through the starting and ended callbacks, and vibration
    			// uses the caller's repeat count.
    			vibrate(intent, false);
			}
		}
	}
	
	/**
	 * Full media form that every other media overload funnels into. The overloads fill in volume
	 * -1, vibration repeats -1, screen flag false and STREAM_NOTIFICATION.
	 */
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, int streamType, int volume, long[] vibrationPattern, int vibrationRepeats, boolean screenIsSetOnByTheApp) {
		context.startService(new Intent(context, MediaPlayerService.class).setAction(ACTION_PLAY_MEDIA).putExtra(EXTRA_SOUND_REPEATS, soundRepeats).putExtra(EXTRA_PAUSE_BETWEEN_REPEATS, pauseBetweenRepeats).putExtra(EXTRA_STREAM_TYPE, streamType).putExtra(EXTRA_STREAM_VOLUME, volume).putExtra(EXTRA_VIBRATION_PATTERN, vibrationPattern).putExtra(EXTRA_VIBRATION_REPEATS, vibrationRepeats).putExtra(EXTRA_SCREEN_IS_SET_ON_BY_THE_APP, screenIsSetOnByTheApp).setData(mediaFile));
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, int streamType, int volume, long[] vibrationPattern, int vibrationRepeats) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, streamType, volume, vibrationPattern, vibrationRepeats, false);
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, int streamType, long[] vibrationPattern, int vibrationRepeats, boolean screenIsSetOnByTheApp) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, streamType, -1, vibrationPattern, vibrationRepeats, screenIsSetOnByTheApp);
	}
	
	/**
	 * Parameter order differs here: the repeats and pause come before the Uri.
	 */
	public static void play(Context context, int soundRepeats, long pauseBetweenRepeats, Uri mediaFile, int streamType, long[] vibrationPattern, int vibrationRepeats) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, streamType, vibrationPattern, vibrationRepeats, false);
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, int streamType, long[] vibrationPattern, boolean screenIsSetOnByTheApp) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, streamType, vibrationPattern, -1, screenIsSetOnByTheApp);
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, int streamType, long[] vibrationPattern) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, streamType, vibrationPattern, false);
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, long[] vibrationPattern, int vibrationRepeats, boolean screenIsSetOnByTheApp) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, AudioManager.STREAM_NOTIFICATION, vibrationPattern, vibrationRepeats, screenIsSetOnByTheApp);
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, long[] vibrationPattern, int vibrationRepeats) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, vibrationPattern, vibrationRepeats, false);
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, long[] vibrationPattern, boolean screenIsSetOnByTheApp) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, vibrationPattern, -1, screenIsSetOnByTheApp);
	}
	
	public static void play(Context context, Uri mediaFile, int soundRepeats, long pauseBetweenRepeats, long[] vibrationPattern) {
		play(context, mediaFile, soundRepeats, pauseBetweenRepeats, vibrationPattern, false);
	}
	
	/**
	 * Full speech form. The text travels in EXTRA_DATA, no Uri is set, and the speech overloads
	 * fill in the same defaults as the media ones.
	 */
	public static void play(Context context, String speech, int streamType, int volume, long[] vibrationPattern, int vibrationRepeats, boolean screenIsSetOnByTheApp) {
		context.startService(new Intent(context, MediaPlayerService.class).setAction(ACTION_SPEECH_TEXT).putExtra(EXTRA_STREAM_TYPE, streamType).putExtra(EXTRA_STREAM_VOLUME, volume).putExtra(EXTRA_VIBRATION_PATTERN, vibrationPattern).putExtra(EXTRA_VIBRATION_REPEATS, vibrationRepeats).putExtra(EXTRA_SCREEN_IS_SET_ON_BY_THE_APP, screenIsSetOnByTheApp).putExtra(EXTRA_DATA, speech));
	}
	
	public static void play(Context context, String speech, int streamType, int volume, long[] vibrationPattern, int vibrationRepeats) {
		play(context, speech, streamType, volume, vibrationPattern, vibrationRepeats, false);
	}
	
	public static void play(Context context, String speech, int streamType, long[] vibrationPattern, int vibrationRepeats, boolean screenIsSetOnByTheApp) {
		play(context, speech, streamType, -1, vibrationPattern, vibrationRepeats, screenIsSetOnByTheApp);
	}
	
	public static void play(Context context, String speech, int streamType, long[] vibrationPattern, int vibrationRepeats) {
		play(context, speech, streamType, vibrationPattern, vibrationRepeats, false);
	}
	
	public static void play(Context context, String speech, int streamType, long[] vibrationPattern, boolean screenIsSetOnByTheApp) {
		play(context, speech, streamType, vibrationPattern, -1, screenIsSetOnByTheApp);
	}
	
	public static void play(Context context, String speech, int streamType, long[] vibrationPattern) {
		play(context, speech, streamType, vibrationPattern, false);
	}
	
	public static void play(Context context, String speech, long[] vibrationPattern, int vibrationRepeats, boolean screenIsSetOnByTheApp) {
		play(context, speech, AudioManager.STREAM_NOTIFICATION, vibrationPattern, vibrationRepeats, screenIsSetOnByTheApp);
	}
	
	public static void play(Context context, String speech, long[] vibrationPattern, int vibrationRepeats) {
		play(context, speech, vibrationPattern, vibrationRepeats, false);
	}
	
	public static void play(Context context, String speech, long[] vibrationPattern, boolean screenIsSetOnByTheApp) {
		play(context, speech, vibrationPattern, -1, screenIsSetOnByTheApp);
	}
	
	public static void play(Context context, String speech, long[] vibrationPattern) {
		play(context, speech, vibrationPattern, false);
	}
	
	/**
	 * Resolves to the Uri overload with a null media Uri, zero repeats and zero pause, so the
	 * request goes through the media path with vibration repeats -1.
	 */
	public static void play(Context context, long[] vibrationPattern) {
		play(context, null, 0, 0, vibrationPattern);
	}

	/**
	 * Stops any running instance. Clearing the end time lets the next request pass the spacing
	 * check.
	 */
	public static void stop(Context context, boolean clearLastMediaPlayedEndTime) {
		context.stopService(new Intent(context, MediaPlayerService.class));
		if (clearLastMediaPlayedEndTime) {
			iLastMediaPlayedEndTime = 0;
		}
    }
    
	public static void stop(Context context) {
    	stop(context, true);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
}
