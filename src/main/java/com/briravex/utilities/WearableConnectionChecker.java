/*
 * Asks Google Play Services' Wearable API which devices are connected and reports the answer
 * through the listener given at construction. check stores a caller value, then either connects
 * the client or, if it is already connected, runs the connected handler directly. That handler
 * requests the connected nodes, and the result callback reports connected when the node list is
 * non-empty. A failed connection reports false with no nodes.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class WearableConnectionChecker {
	private final Context iContext;
	private final OnWearableConnectionCheckerListener iConnectionCallback;
	private final GoogleApiClientEventsListener iGoogleApiClientEventsListener;
	private final GoogleApiClient iClient;
	/**
	 * Set by check and read when an answer arrives, so a second check before the first answers
	 * replaces the value the first answer carries.
	 */
	private Object iParam;
	
	public interface OnWearableConnectionCheckerListener {
		public void onWearableConnectionChecked(WearableConnectionChecker checker, boolean connected, List<Node> nodes, Object param);
	}
	
	public WearableConnectionChecker(Context context, OnWearableConnectionCheckerListener connectionCallback) {
		iContext = context;
		iConnectionCallback = connectionCallback;
		iGoogleApiClientEventsListener = new GoogleApiClientEventsListener();
		iClient = new GoogleApiClient.Builder(iContext)
			.addApi(Wearable.API)
			.addConnectionCallbacks(iGoogleApiClientEventsListener)
			.addOnConnectionFailedListener(iGoogleApiClientEventsListener)
			.build();
	}
	
	public boolean check(Object param) {
		try {
			LogUtilities.show(this, "Trying to check is a wearable is connected");
			iParam = param;
			// An already connected client fires no new onConnected, so it is called directly; its
			// null extras are never read.
			if (iClient.isConnected()) iGoogleApiClientEventsListener.onConnected(null);
			else {
				LogUtilities.show(this, "Connecting to the Google Play Services API");
				iClient.connect();
			}
			// True only means the request started, and the answer comes later through the
			// listener; an exception here gives false instead.
			return true;
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return false;
		}
	}
	
	public boolean check() {
		return check(null);
	}

	public void disconnect() {
		try {
			// Also cancels a connection attempt that is still in progress.
			if (iClient.isConnected() || iClient.isConnecting()) iClient.disconnect();
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
	}

	public final GoogleApiClient getGoogleClientApi() {
		return iClient;
	}

	/**
	 * Lets the inner listener hand the outer instance to the callback.
	 */
	private WearableConnectionChecker getChecker() {
		return this;
	}
	
	private class GoogleApiClientEventsListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<NodeApi.GetConnectedNodesResult> {
		@Override
		public void onConnectionFailed(ConnectionResult cr) {
			LogUtilities.show(this, "Can't connect with Google Play Services API");
			// A failure passes null nodes along with the stored value.
			if (iConnectionCallback != null) iConnectionCallback.onWearableConnectionChecked(getChecker(), false, null, iParam);
		}

		@Override
		public void onConnected(Bundle extras) {
			LogUtilities.show(this, "Connected with Google Play Services API");
			Wearable.NodeApi.getConnectedNodes(iClient).setResultCallback(this);
		}

		@Override
		public void onResult(NodeApi.GetConnectedNodesResult nodes) {
			LogUtilities.show(this, String.format("Number of wearables connected is %d", nodes.getNodes().size()));
			if (iConnectionCallback != null) {
				final List<Node> nodesList = nodes.getNodes(); 
				// A non-null list is needed for true, for example one node gives true and zero
				// nodes give false.
				iConnectionCallback.onWearableConnectionChecked(getChecker(), ((nodesList != null) && (! nodesList.isEmpty())), nodesList, iParam);
			}
		}

		@Override
		public void onConnectionSuspended(int i) { }
	}
}
