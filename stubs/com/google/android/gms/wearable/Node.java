// Stand-in for Google Play services' wear Node: a device reached through the Wearable API.
package com.google.android.gms.wearable;

public class Node {
	final String id;

	Node(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
