/*
 * Short-lived started service that asks the paired device to stop playback. stop() starts it with
 * a private action, and onStartCommand passes the request to a WearableSender created in onCreate.
 * The service stops itself once the sender reports completion, or at once when the send cannot
 * start or the intent is wrong. onDestroy disconnects the sender.
 */
package com.briravex.calendareventsnotifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.WearableSender;

public class RequestForStopPlaybackService extends Service implements WearableSender.OnWearableSentCompleted {
    /**
     * Built from the class name and private, so only stop() creates intents this service acts on.
     */
    private static final String ACTION_STOP_PLAYBACK = RequestForStopPlaybackService.class.getName() + ".STOP_PLAYBACK"; 
    
	private static final String REQUESTED_ACTION_STOP_PLAYBACK = "/stop-playback";
    
    private WearableSender iWearableSender;

    @Override
    public void onCreate() {
        super.onCreate();
        iWearableSender = new WearableSender(this, this);
        LogUtilities.show(this, "Service created");
    }
    
    @Override
	public void onDestroy() {
        iWearableSender.disconnect();
        super.onDestroy();
        LogUtilities.show(this, "Service destroyed");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action makes the service stop without sending anything.
        if ((intent == null) || (! ACTION_STOP_PLAYBACK.equals(intent.getAction()))) {
            stopSelf();
        } else {
            onStopPlaybackRequired(intent);
        }
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        return START_NOT_STICKY;
    }

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }        
    
    private void onStopPlaybackRequired(Intent intent) {
    	// When send returns false, the completion callback is called directly so the service still
    	// stops. Otherwise stopping waits for onCompleted.
    	if (! iWearableSender.send(REQUESTED_ACTION_STOP_PLAYBACK, null)) onCompleted(iWearableSender, false);
    }

	@Override
	public void onCompleted(WearableSender sender, boolean success) {
		LogUtilities.show(this, success ? "Stop playback command has been sent" : "Can't send stop playback command");
		stopSelf();
	}
    
    public static void stop(Context context) {
        Intent intent = new Intent(context, RequestForStopPlaybackService.class);
        intent.setAction(ACTION_STOP_PLAYBACK);
        context.startService(intent);
    }
}
