/*
 * Plays a media URI a set number of times on a chosen audio stream, with an optional pause between
 * repeats and an optional volume ramp that starts from zero. play builds a MediaPlayer and
 * prepares it asynchronously. onPrepared then starts each pass and schedules a stop message for
 * when the clip should have ended. onCompletion is reached either from the player or from that
 * message; it counts down the repeats and then either pauses and reschedules onPrepared or
 * releases everything. One static handler serves every instance, and each message carries its
 * player in obj.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;

public class EnhancedMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Stop timeout used when getDuration reports a negative value, which means the length is
	 * unknown.
	 */
	private static final long DEFAULT_PLAYBACK_DURATION = 15000l;
	
	/**
	 * onMediaPlaybackStarting is asked before every pass, repeats included, and returning false
	 * ends playback at once; onMediaPlaybackEnded fires after the player is released.
	 */
	public interface OnMediaPlayerEvent {
		public void onMediaPlaybackEnded();
		public boolean onMediaPlaybackStarting();
	}
    
    /**
     * STOP_PLAYBACK forces completion when a pass outlives its expected length, CONTINUE_PLAYBACK
     * starts the next pass after the pause, and INCREASE_VOLUME raises the volume one step.
     */
    private static class EnhancedMediaPlayerHandler extends EnhancedHandler {
    	private static final long INTERVAL_BEFORE_STOP_PLAYBACK = 0l;
    	private static final int STOP_PLAYBACK = 1;
    	private static final int CONTINUE_PLAYBACK = 2;
    	private static final int INCREASE_VOLUME = 3;
    	
        public EnhancedMediaPlayerHandler() {
			super(new int[] { STOP_PLAYBACK, CONTINUE_PLAYBACK, INCREASE_VOLUME }, true);
		}

		@Override
		protected void onHandleMessage(Message message, Object context) {
			EnhancedMediaPlayer player = (EnhancedMediaPlayer) message.obj;
			switch(message.what) {
				case STOP_PLAYBACK:
					LogUtilities.show(this, "Max playback time is transcurrered. Trying to stop playback");
					// A null player tells onCompletion that the timer fired, so a player that is
					// still playing on its last pass is stopped through stop() rather than
					// released mid-play.
					player.onCompletion(null);
					break;
				case CONTINUE_PLAYBACK:
					LogUtilities.show(this, "Pause time is passed: Now is time to continue with playback");
					// Re-enters onPrepared with the already prepared player, which rewinds it to 0
					// and starts it again.
					player.onPrepared(player.iMediaPlayer);
					break;
				case INCREASE_VOLUME:
					LogUtilities.show(this, "Increasing media player volume");
					player.onIncreaseVolumeRequested();
					break;
			}
		}
		
		public void started(EnhancedMediaPlayer player, MediaPlayer mediaPlayer) {
			// Example: a 3000 ms clip schedules STOP_PLAYBACK at 3000 ms, while an unknown length
			// of -1 falls back to 15000 ms.
			long time = mediaPlayer.getDuration();
			if (time < 0l) time = DEFAULT_PLAYBACK_DURATION;
		    time += INTERVAL_BEFORE_STOP_PLAYBACK;
		    
			LogUtilities.show(this, String.format("Handling automatic playback stop in %d ms from %s", time, DateTimeUtilities.getNowString()));
			sendMessageDelayed(obtainMessage(STOP_PLAYBACK, player), time);
		}
		
		public void continuePlayback(EnhancedMediaPlayer player, long pauseBetweenRepeats) {
			// A zero pause restarts synchronously on the calling thread; play has already clamped
			// negative pauses to 0.
			if (pauseBetweenRepeats <= 0l) player.onPrepared(player.iMediaPlayer);
			else {
				LogUtilities.show(this, String.format("Handling automatic playback start in %d ms from %s", pauseBetweenRepeats, DateTimeUtilities.getNowString()));
				sendMessageDelayed(obtainMessage(CONTINUE_PLAYBACK, player), pauseBetweenRepeats);
			}
		}

		public void stopped(EnhancedMediaPlayer player) {
			// Drops the queued stop and continue messages tied to this player, so a timer left
			// from one pass cannot end the next.
			removeMessages(new int[]{ STOP_PLAYBACK, CONTINUE_PLAYBACK }, player);
		}
		
		public void increaseVolume(EnhancedMediaPlayer player, long time) {
			sendMessageDelayed(obtainMessage(INCREASE_VOLUME, player), time);
		}
		
		public void stopIncreasingVolume(EnhancedMediaPlayer player) {
			removeMessages(INCREASE_VOLUME, player);
		}
    }
	
    /**
     * Shared by all instances and created by the first constructor call; messages identify their
     * player through obj.
     */
    private static EnhancedMediaPlayerHandler iHandler = null;
    
    private final Context iContext;    
    private OnMediaPlayerEvent iListener;
    private MediaPlayer iMediaPlayer = null;
    private int iRepeats;
    private long iPauseBetweenRepeats;
    private int iPlaybackStream;
    /**
     * iInitialVolume doubles as the ramp flag: -1 means no ramp, and any other value is the volume
     * to restore at teardown.
     */
    private int iInitialVolume, iMaxVolume;
    private long iIncreaseVolumeTime;
    private boolean iIncreaseVolumeStarted;
    
    public EnhancedMediaPlayer(Context context, OnMediaPlayerEvent listener) {
    	if (iHandler == null) iHandler = new EnhancedMediaPlayerHandler();
    	iContext = context;
    	iListener = listener;
    }
    
    public EnhancedMediaPlayer(Context context) {
    	this(context, null);
    }

    private Context getContext() {
    	return iContext;
    }
    
    /**
     * Raises the stream volume by one and reschedules itself every iIncreaseVolumeTime /
     * iMaxVolume ms until the volume reaches iMaxVolume or a set fails. Example: time 10000 and
     * max 5 give a step every 2000 ms, so the volume goes 0, 1, … 5 over about 10 s.
     */
    private void onIncreaseVolumeRequested() {
    	if (iMediaPlayer != null) {
    		int current = VolumeUtilities.getVolume(getContext(), iPlaybackStream);
        	if (iInitialVolume >= 0 && current < iMaxVolume &&
        			VolumeUtilities.setVolume(getContext(), iPlaybackStream, current + 1)) {
        		LogUtilities.show(EnhancedMediaPlayer.this, String.format("Current volume increated up to %d", VolumeUtilities.getVolume(getContext(), iPlaybackStream)));
            	iHandler.increaseVolume(this, (int) ((float) iIncreaseVolumeTime / (float) iMaxVolume));
        	}
    	}
    }
    
    /**
     * Final teardown: it cancels the ramp and releases the player, then the finally block clears
     * the field, restores the saved volume and notifies the listener, even if release threw.
     */
    private void onFullCompletion(MediaPlayer mediaPlayer) {
    	if (iMediaPlayer != null) {
    		try {
    			LogUtilities.show(EnhancedMediaPlayer.this, "Media playback completed");
        		iHandler.stopIncreasingVolume(EnhancedMediaPlayer.this);
    			iMediaPlayer.release();
    		} catch (Exception e) {
    			LogUtilities.show(EnhancedMediaPlayer.this, e);
    		} finally {
    			iMediaPlayer = null;
    			if (iInitialVolume >= 0) VolumeUtilities.setVolume(getContext(), iPlaybackStream, iInitialVolume);
    			if (iListener != null) iListener.onMediaPlaybackEnded();
    		}
    	}
    }
    
	/**
	 * Between repeats the player is paused, not released, so that onPrepared can rewind and
	 * restart it.
	 */
	private void onPartialCompletion(MediaPlayer mediaPlayer) {
    	if (iMediaPlayer != null) {
			try {
				if (iMediaPlayer.isPlaying()) iMediaPlayer.pause();
			} catch (Exception e) {
				LogUtilities.show(EnhancedMediaPlayer.this, e);
			} finally {
				iHandler.continuePlayback(this, iPauseBetweenRepeats);
			}
		}
    }
    
    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
    	LogUtilities.show(this, "onCompletion");
    	// Cancels pending timers before deciding, so a stop or continue message queued for this
    	// pass cannot fire afterwards.
    	iHandler.stopped(this);
    	// Repeats count down once per pass: with repeats 3, passes end at 2 and 1 (partial) and at
    	// 0 (full); repeats of 0 or 1 both give a single pass.
    	if (--iRepeats <= 0) {
    		if ((mediaPlayer != null) || (! iMediaPlayer.isPlaying())) onFullCompletion(mediaPlayer);
    		else stop();
    	} else onPartialCompletion(mediaPlayer);
	}
    
    @Override
    public synchronized void onPrepared(MediaPlayer mediaPlayer) {
    	if (iMediaPlayer != null) { 
	    	try {
	    		LogUtilities.show(EnhancedMediaPlayer.this, "Media player is ready to play");
	    		// A listener that returns false skips playback, and zeroing iRepeats makes
	    		// onCompletion do a full teardown.
	    		if ((iListener != null)?iListener.onMediaPlaybackStarting():true) {
					iHandler.started(EnhancedMediaPlayer.this, iMediaPlayer);
					iMediaPlayer.setLooping(false);
					iMediaPlayer.seekTo(0);
					iMediaPlayer.setOnCompletionListener(EnhancedMediaPlayer.this);
					iMediaPlayer.start();
					// The ramp starts only on the first pass, and iIncreaseVolumeStarted keeps
					// later repeats from dropping the volume back to 0. If volume 0 cannot be set,
					// iInitialVolume = -1 turns off both the ramp and the final restore.
					if (iInitialVolume>= 0 && ! iIncreaseVolumeStarted) {
						if (VolumeUtilities.setVolume(getContext(), iPlaybackStream, 0)) {
							iIncreaseVolumeStarted = true;
			            	iHandler.increaseVolume(EnhancedMediaPlayer.this, iIncreaseVolumeTime / (long) iMaxVolume);
						} else iInitialVolume = -1;
					}
			    } else {
			    	iRepeats = 0;
			    	onCompletion(iMediaPlayer);
			    }
			} catch (Exception e) {
				LogUtilities.show(EnhancedMediaPlayer.this, e);
				iRepeats = 0;
		    	onCompletion(iMediaPlayer);
			}
    	}
	}
    
    /**
     * Zeroing iRepeats drives the decrement in onCompletion below 1, and the non-null player it
     * passes leads straight to full teardown.
     */
    public synchronized void stop() {
		if (this.iMediaPlayer != null) {
			try {
				iRepeats = 0;
				LogUtilities.show(EnhancedMediaPlayer.this, "Media playback stopped");
				if (iMediaPlayer.isPlaying()) iMediaPlayer.stop();
			} catch (Exception e) {
				LogUtilities.show(EnhancedMediaPlayer.this, e);
			} finally {
				onCompletion(iMediaPlayer);
			}
		}
	}
    
    /**
     * URIs with the settings authority, such as a system default sound setting, are resolved by
     * reading the VALUE column and parsing its first row as a URI. With no rows, a null value or
     * any exception, the original URI is returned.
     */
    private static Uri convertToMediaSoundUriIfNeeded(Context context, Uri uri) {
    	if ("settings".equals(uri.getAuthority())) {
    		Uri result = null;
    		LogUtilities.show(EnhancedMediaPlayer.class, String.format("Trying to convert %s from settings path based to media path based", uri.toString() ));
    		try {
    			Cursor cursor = context.getContentResolver().query(uri, new String[] { Settings.System.VALUE }, null, null, null);
        		if (cursor != null) {
        			try {
        				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
        					result = (cursor.getString(0)==null)?null:Uri.parse(cursor.getString(0));
        					LogUtilities.show(EnhancedMediaPlayer.class, String.format("%s is mapped to %s", uri.toString(), (result==null)?"null":result.toString()));
        					// Returning here still runs the finally block, so the cursor is
        					// closed.
        					if (result != null) return result;
        				}
        			} catch (Exception e) {
        				LogUtilities.show(EnhancedMediaPlayer.class, e);
        			} finally {
        				cursor.close();
        			}
        		}
        		LogUtilities.show(EnhancedMediaPlayer.class, "Cannot convert settings based uri to media based uri");
    		} catch (Exception e) {
    			LogUtilities.show(EnhancedMediaPlayer.class, e);
    		}
    	}
    	return uri;
    }
    
	/**
	 * Returns false when a player already exists, when file is null, or when setup throws; in the
	 * last case the partly built player is released. True only means preparation has begun, and
	 * playback starts later in onPrepared.
	 */
	public synchronized boolean play(Uri file, int stream, int repeats, long pauseBetweenRepeats, int maxVolume, long time) {
    	if ((this.iMediaPlayer == null) && (file != null)) {
			try {
				LogUtilities.show(EnhancedMediaPlayer.this, String.format("Trying to prepare to playback file %s using stream %d (repeats %d, pause %d)",
						file.toString(), stream, repeats, pauseBetweenRepeats));
				// Negative repeats mean practically endless playback.
				iRepeats = (repeats < 0)?Integer.MAX_VALUE:repeats;
				iPauseBetweenRepeats = Math.max(0l, pauseBetweenRepeats);
				iPlaybackStream = stream;
				iInitialVolume = -1;
				// The ramp is set up only when both maxVolume and time are positive, and its
				// ceiling is capped at the stream's own maximum.
				if (maxVolume > 0 && time > 0) {
					iIncreaseVolumeTime = time;
					iMaxVolume = Math.min(VolumeUtilities.getMaxVolume(getContext(), iPlaybackStream), maxVolume);
					iInitialVolume = VolumeUtilities.getVolume(getContext(), iPlaybackStream);
					iIncreaseVolumeStarted = false;
				}
				this.iMediaPlayer = new MediaPlayer();
				this.iMediaPlayer.setOnPreparedListener(this);
				this.iMediaPlayer.setLooping(false);
	    		this.iMediaPlayer.setAudioStreamType(stream);
				this.iMediaPlayer.setDataSource(getContext(), convertToMediaSoundUriIfNeeded(getContext(), file));
	    		this.iMediaPlayer.prepareAsync();
				return true;
			} catch (Exception e) {
				LogUtilities.show(EnhancedMediaPlayer.this, e);
				if (this.iMediaPlayer != null) this.iMediaPlayer.release();
				this.iMediaPlayer = null;
				return false;
			}
		} else {
			LogUtilities.show(EnhancedMediaPlayer.this, (file==null)?"No file to play":"Media player is busy");
			return false;
		}
    }
    
    /**
     * Same as the full overload, with no volume ramp.
     */
    public synchronized boolean play(Uri file, int stream, int repeats, long pauseBetweenRepeats) {
    	return play(file, stream, repeats, pauseBetweenRepeats, 0, 0);
    }
    
    /**
     * No pause between repeats.
     */
    public synchronized boolean play(Uri file, int stream, int repeats) {
    	return play(file, stream, repeats, 0);
    }
    
    /**
     * Plays the file a single time.
     */
    public synchronized boolean play(Uri file, int stream) {
    	return play(file, stream, 1);
    }
    
    /**
     * True from a successful play until teardown, including while preparing and during pauses
     * between repeats.
     */
    public boolean isPlaying() {
    	return (iMediaPlayer != null);
    }
    
	public synchronized void setListener(OnMediaPlayerEvent listener) {
		iListener = listener;
	}
}
