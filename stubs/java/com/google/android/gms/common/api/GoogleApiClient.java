/* Stand-in for Google Play services (com.google.android.gms.common), which no registry here serves: the client connects at once; no watch is paired with this device. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle extras);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> iCallbacks = new ArrayList<>();
	private final List<OnConnectionFailedListener> iFailedListeners = new ArrayList<>();
	private boolean iConnected = false, iConnecting = false;

	public static class Builder {
		private final GoogleApiClient iClient = new GoogleApiClient();

		public Builder(Context context) { }

		public Builder addApi(Api api) { return this; }
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { iClient.registerConnectionCallbacks(callbacks); return this; }
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { iClient.registerConnectionFailedListener(listener); return this; }
		public GoogleApiClient build() { return iClient; }
	}

	public void connect() {
		iConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (! iConnecting) return;
				iConnecting = false;
				iConnected = true;
				for (ConnectionCallbacks callbacks : new ArrayList<>(iCallbacks)) callbacks.onConnected(null);
			}
		});
	}

	/**
	 * SUCCESS comes back at once on any thread and no connection callback runs, whereas the
	 * library blocks until connected and throws when called on the main thread.
	 */
	public ConnectionResult blockingConnect() {
		iConnecting = false;
		iConnected = true;
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}

	public void disconnect() { iConnected = iConnecting = false; }
	public boolean isConnected() { return iConnected; }
	public boolean isConnecting() { return iConnecting; }

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { iCallbacks.add(callbacks); }
	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { iCallbacks.remove(callbacks); }
	/**
	 * Failed listeners are kept but never called, since connecting here cannot fail.
	 */
	public void registerConnectionFailedListener(OnConnectionFailedListener listener) { iFailedListeners.add(listener); }
	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { iFailedListeners.remove(listener); }
}
