// Stand-in for Google Play services' Wearable API: no watch is reached. Each message sent through
// a connected client that has Wearable.API is recorded in sentMessages, for tests to read.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {
	public static final Object API = "Wearable.API";
	public static final Messages MessageApi = new Messages();
	public static final NodeApi NodeApi = new NodeApi();

	/** What the app sent, in order. */
	public static final List<SentMessage> sentMessages = new CopyOnWriteArrayList<SentMessage>();

	public static class SentMessage {
		public final String nodeId;
		public final String path;
		public final byte[] data;

		SentMessage(String nodeId, String path, byte[] data) {
			this.nodeId = nodeId;
			this.path = path;
			this.data = data;
		}
	}

	public static class Messages {
		/** False, and nothing recorded, without a connected client or a node to send to. */
		public boolean sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
			// Google Play services' sendMessage returns a PendingResult of SendMessageResult; this
			// stub answers at once with a boolean instead.
			if (!client.isConnected() || !client.hasApi(API) || nodeId == null)
				return false;
			sentMessages.add(new SentMessage(nodeId, path, data));
			return true;
		}
	}
}
