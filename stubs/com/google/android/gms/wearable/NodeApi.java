// Stand-in for Google Play services' NodeApi: the watches paired with this phone, one by
// default; a test may change pairedNodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeApi {
	public static final List<String> pairedNodes = new CopyOnWriteArrayList<String>(Arrays.asList("watch"));

	public static class GetConnectedNodesResult {
		final List<Node> nodes = new ArrayList<Node>();

		public List<Node> getNodes() {
			return nodes;
		}
	}

	/** The paired nodes, through a connected client that has Wearable.API; else none. */
	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		GetConnectedNodesResult result = new GetConnectedNodesResult();
		if (client.isConnected() && client.hasApi(Wearable.API)) {
			for (String id : pairedNodes)
				result.nodes.add(new Node(id));
		}
		return new PendingResult<GetConnectedNodesResult>(result);
	}
}
