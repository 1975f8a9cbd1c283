/*
 * Sends a path and a URL-encoded key/value payload as a message to every wearable node connected
 * through Google Play Services. In the instance path, send stores the request and connects,
 * onConnected asks for the connected nodes, and onResult sends one message per node. Once every
 * node has answered, the listener gets a single onCompleted call, which reports success if any
 * send succeeded. A busy flag allows one request at a time. The static send does the same work
 * synchronously on a fresh client and returns the combined result.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.Map;

public class WearableSender implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<NodeApi.GetConnectedNodesResult> {
	public interface OnWearableSentCompleted {
		void onCompleted(WearableSender sender, boolean success);
	}
	
	private final GoogleApiClient iGoogleApiClient;
	private final OnWearableSentCompleted iListener;
	/**
	 * iBusy blocks overlapping requests and is cleared on every completion path; iSuccess
	 * accumulates the per-node results of the current request.
	 */
	private boolean iBusy = false, iSuccess;
	private String iPath, iQueryData;
	
	public WearableSender(Context context, OnWearableSentCompleted listener) {
    	iGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
    	iGoogleApiClient.registerConnectionCallbacks(this);
    	iGoogleApiClient.registerConnectionFailedListener(this);
    	iListener = listener;
	}
	
	/**
	 * Inside the anonymous result callback, this names the callback object, so this method
	 * supplies the outer sender to the listener.
	 */
	private WearableSender getWearableSender() {
		return this;
	}
	
	public void disconnect() {
    	iGoogleApiClient.unregisterConnectionCallbacks(this);
    	iGoogleApiClient.unregisterConnectionFailedListener(this);
    	if (iGoogleApiClient.isConnected() || iGoogleApiClient.isConnecting()) {
    		LogUtilities.show(this, "Disconnecting from Google Play Services API");
    		iGoogleApiClient.disconnect();
    	}
	}
	
	/**
	 * Returns false without starting anything when a request is already in progress or the
	 * platform is below API level 18; otherwise the listener is called later.
	 */
	public synchronized boolean send(String path, Map<String, String> data) {
		boolean result = true;
		if ((! iBusy) && (Build.VERSION.SDK_INT >= 18)) {
			iBusy = true;
			iPath = path;
			iQueryData = UrlUtilities.encode(data);
			// An already connected client goes straight to the node query, and a client that is
			// still connecting reaches onConnected by itself, so connect is called only when the
			// client is idle.
			if (iGoogleApiClient.isConnected()) onConnected(null); else if (! iGoogleApiClient.isConnecting()) iGoogleApiClient.connect();
		} else result = false;
		return result;
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogUtilities.show(this, "Can't connect with Google Play Services API");
		// A failed connection ends the request, so the flag is released before the listener is
		// told.
		iBusy = false;
		if (iListener != null) iListener.onCompleted(this, false);
	}
	
	@Override
	public void onConnected(Bundle connection_hint) {
		LogUtilities.show(this, "Connected to Google Play Services API");
	    Wearable.NodeApi.getConnectedNodes(iGoogleApiClient).setResultCallback(this);
	}
	
	@Override
	public void onResult(NodeApi.GetConnectedNodesResult result) {		
		final List<Node> nodes = result.getNodes();
		if ((nodes != null) && (! nodes.isEmpty())) {
			// Reset for each request, so an earlier success does not carry over.
			iSuccess = false;
			LogUtilities.show(this, String.format("Number of wearables connected is %d", nodes.size()));
			for (final Node node : result.getNodes()) {
				LogUtilities.show(this, String.format("Trying to send message to device identified by %s", node.getDisplayName()));
				Wearable.MessageApi.sendMessage(
						iGoogleApiClient, node.getId(), iPath, iQueryData == null ? null : iQueryData.getBytes()).
							setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
								@Override
								public void onResult(MessageApi.SendMessageResult result) {
									LogUtilities.show(this, String.format("Send message to device identified by %s returns %s", node.getDisplayName(), result.getStatus().toString()));
									// Results are OR-ed, so if only one of three nodes accepts the
									// message, the listener still gets true.
									iSuccess |= result.getStatus().isSuccess();
									// Removing each answered node from the list counts down the
									// replies; the last reply releases the busy flag and reports.
									nodes.remove(node);
									if (nodes.isEmpty()) {
										iBusy = false;
										if (iListener != null) iListener.onCompleted(getWearableSender(), iSuccess);
									}
								}
							}
					);
			}
		} else {
			LogUtilities.show(this, "No nodes in the range");
			iBusy = false;
			if (iListener != null) iListener.onCompleted(this, false);
		}
	}
	
	public static boolean send(Context context, String path, Map<String, String> data) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= 18) {
			GoogleApiClient google_api_client = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();		
			// blockingConnect and the await calls below block the calling thread until the API
			// answers.
			ConnectionResult connection_result = google_api_client.blockingConnect();
            if (connection_result.isSuccess()) {
    			NodeApi.GetConnectedNodesResult connected_nodes_result = Wearable.NodeApi.getConnectedNodes(google_api_client).await();
    			if (connected_nodes_result.getStatus().isSuccess()) {
        			List<Node> nodes = connected_nodes_result.getNodes();
        			if (nodes != null && (! nodes.isEmpty())) {
        				String query_data = UrlUtilities.encode(data);
        				LogUtilities.show(WearableSender.class, String.format("Number of devices connected is %d", nodes.size()));
        				for (Node node : nodes) {
        					LogUtilities.show(WearableSender.class, String.format("Trying to send message to device identified by %s", node.getDisplayName()));
        					MessageApi.SendMessageResult send_message_result = Wearable.MessageApi.sendMessage(google_api_client, node.getId(), path, query_data == null ? null : query_data.getBytes()).await();       					
        					// True if at least one node accepted the message; false when
        					// connecting, listing nodes or every send fails, or when the platform
        					// is below API level 18.
        					result |= send_message_result.getStatus().isSuccess();
        				}
        				LogUtilities.show(WearableSender.class, result ? "Message has been sent at least to one device" : "Message hasn't sent to any device");
        			} else {
            			LogUtilities.show(WearableSender.class, "No connected devices");
        			}
    			} else {
        			LogUtilities.show(WearableSender.class, "Can't obtain the list of connected devices");
    			}
            } else {
            	LogUtilities.show(WearableSender.class, "Can't connect with Google Play Services API");
            }
            // The temporary client is disconnected whether or not any send succeeded.
            google_api_client.disconnect();
		}
		return result;
	}
}
