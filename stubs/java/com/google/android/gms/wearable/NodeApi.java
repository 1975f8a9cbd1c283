/* Stand-in for the Wearable API of Google Play services (com.google.android.gms.wearable), which no registry here serves: no watch is paired, so there are no nodes and a message reaches nobody. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

public interface NodeApi {
	interface GetConnectedNodesResult extends Result {
		List<Node> getNodes();
	}

	PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
