/* Stand-in for the Wearable API of Google Play services (com.google.android.gms.wearable), which no registry here serves: no watch is paired, so there are no nodes and a message reaches nobody. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class Wearable {
	public static final Api API = new Api();

	/** The nodes paired with this device: none. */
	private static final List<Node> NODES = new ArrayList<>();

	public static final NodeApi NodeApi = new NodeApi() {
		@Override
		public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
			final boolean connected = client.isConnected();
			return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
				@Override
				public List<Node> getNodes() { return new ArrayList<>(NODES); }

				@Override
				public Status getStatus() { return new Status(connected); }
			});
		}
	};

	public static final MessageApi MessageApi = new MessageApi() {
		@Override
		public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
			boolean delivered = false;
			for (Node node : NODES) delivered |= client.isConnected() && node.getId().equals(nodeId);
			final Status status = new Status(delivered);
			return new PendingResult<SendMessageResult>(new SendMessageResult() {
				@Override
				public Status getStatus() { return status; }
			});
		}
	};
}
