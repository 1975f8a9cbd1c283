/*
 * Speaks one text on a chosen audio stream through a TextToSpeech engine that is created for each
 * request and shut down afterwards. play stores the text and builds the engine. onInit starts the
 * utterance under a fresh id once the engine is ready. onDone or onError, matched against that id,
 * lead to onCompletion, which shuts the engine down and notifies the listener. The listener can
 * refuse to speak in onTextToSpeechStarting, which also ends the request through onCompletion.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.briravex.calendareventsnotifier.Main;

import java.util.Locale;

public class EnhancedTextToSpeech extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
	public interface OnTextToSpeechEvent {
		public boolean onTextToSpeechStarting();
		public void onTextToSpeechEnded();
	}
	
	/**
	 * Package name plus elapsed-realtime nanoseconds, so each utterance gets its own id for
	 * matching progress callbacks.
	 */
	private String getPlaybackId() {
		return String.format("%s@%d", Main.getInstance().getPackageName(), SystemClock.elapsedRealtimeNanos());
	}
	
    private OnTextToSpeechEvent iListener;
    private TextToSpeech iTextToSpeech = null;
    private String iText;
    private String iPlaybackId;
    private int iPlaybackStream;
    private Integer iEarlyInitStatus = null;
	
    public EnhancedTextToSpeech(OnTextToSpeechEvent listener) {
    	iListener = listener;
    }
    
    /**
     * Shared teardown for success, error, stop and refused starts. The finally block clears the
     * state and notifies the listener even if shutdown throws, and a null engine makes later calls
     * do nothing.
     */
    private synchronized void onCompletion() {
    	if (iTextToSpeech != null) {
    		try {
    			LogUtilities.show(this, "TextToSpeech completed");
    			iTextToSpeech.shutdown();
    		} catch (Exception e) {
    			LogUtilities.show(this, e);
    		} finally {
    			iTextToSpeech = null;
    			iText = null;
    			if (iListener != null) iListener.onTextToSpeechEnded();
    		}
    	}
    }
    
    @Override
	public void onStart(String playbackId) {
		// Unused
	}
    
	@Override
	public synchronized void onDone(String playbackId) {
		// Callbacks for any other utterance id are ignored.
		if ((iPlaybackId != null) && (iPlaybackId.equals(playbackId))) {
			onCompletion();
		}
	}
	
	@Override
	public synchronized void onError(String playbackId) {
		if ((iPlaybackId != null) && (iPlaybackId.equals(playbackId))) {
			// Errors go through stop, which halts speech that is still in progress and then tears
			// down.
			stop();
		}
	}
    
    @Override
    public synchronized void onInit(int status) {
    	if (iTextToSpeech != null) {
    		LogUtilities.show(this, String.format("TextToSpeech object initialization result: %s", (status == TextToSpeech.SUCCESS)?"OK":"KO"));
        	if (status == TextToSpeech.SUCCESS) {
        		Locale locale = getLocale(iTextToSpeech);
        		LogUtilities.show(this, String.format("TextToSpeech current language: %s", (locale == null)?"undefined":locale.getLanguage()));
        	}
    		// Speaks only if initialization succeeded, text is still pending, and the listener, if
    		// there is one, agrees; otherwise the engine is torn down at once.
    		if ((status == TextToSpeech.SUCCESS) && (iText != null) && 
    				((iListener != null)?iListener.onTextToSpeechStarting():true)) {
    			iTextToSpeech.setOnUtteranceProgressListener(this);
    			iPlaybackId = getPlaybackId();
    			Bundle parameters = new Bundle();
    			parameters.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, iPlaybackStream);
    			// QUEUE_FLUSH discards anything already queued on this engine, and the stream is
    			// passed through KEY_PARAM_STREAM.
    			iTextToSpeech.speak(iText, TextToSpeech.QUEUE_FLUSH, parameters, iPlaybackId);
	    	} else {
	    		onCompletion();
	    	}
    	} else if (iText != null) {
    		// Reported from inside the engine constructor, before play stored the engine.
    		iEarlyInitStatus = status;
    	}
	}
    
    public synchronized void stop() {
		if (this.iTextToSpeech != null) {
			try {
				LogUtilities.show(this, "TextToSpeech stopped");
				if (iTextToSpeech.isSpeaking()) iTextToSpeech.stop();
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally {
				onCompletion();
			}
		}
	}
    
    public synchronized boolean play(Context context, String text, int stream) {
    	if ((this.iTextToSpeech == null) && (text != null)) {
			try {
				LogUtilities.show(this, String.format("Trying to prepare to speech '%s' using stream %d", text, stream));
				iText = text;
				iPlaybackStream = stream;
				// Reset before construction, so that only a status reported during this
				// constructor call gets replayed.
				iEarlyInitStatus = null;
				iTextToSpeech = new TextToSpeech(context, this);
				if (iEarlyInitStatus != null) onInit(iEarlyInitStatus);
				return true;
			} catch (Exception e) {
				LogUtilities.show(this, e);
				// Shuts the engine down if it was assigned before the failure.
				if (iTextToSpeech != null) {
	    			try {
	    				iTextToSpeech.shutdown();
	    			} catch (Exception e2) {
	    				LogUtilities.show(this, e2);
	    			}
    			}
	    		iTextToSpeech = null;
	    		return false;
			}
		} else {
			LogUtilities.show(this, (text==null)?"No text to play":"TextToSpeech is busy");
			return false;
		}
    }
    
    /**
     * True from a successful play until onCompletion runs, including while the engine initializes.
     */
    public boolean isPlaying() {
    	return (iTextToSpeech != null);
    }
    
	public synchronized void setListener(OnTextToSpeechEvent listener) {
		iListener = listener;
	}
	
	/**
	 * Prefers the engine's current voice and falls back to its default; returns null if neither is
	 * set.
	 */
	public static Locale getLocale(TextToSpeech engine) {
    	Voice voice = engine.getVoice();
    	if (voice == null) voice = engine.getDefaultVoice();
    	return (voice == null)?null:voice.getLocale();
	}
}
