/* Stand-in for the Wearable API of Google Play services (com.google.android.gms.wearable), which no registry here serves: no watch is paired, so there are no nodes and a message reaches nobody. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

/**
 * A message from a watch arrives as an intent with the action MESSAGE_RECEIVED, the path in its
 * data (wear://node/path) and the payload in the extra "data"; it is handed to onMessageReceived.
 */
public abstract class WearableListenerService extends Service {
	public static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

	public void onMessageReceived(MessageEvent event) { }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && intent.getData() != null) {
			final Uri uri = intent.getData();
			final byte[] data = intent.getByteArrayExtra("data");
			onMessageReceived(new MessageEvent() {
				@Override
				public String getPath() { return uri.getPath(); }

				@Override
				public byte[] getData() { return data; }
			});
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
