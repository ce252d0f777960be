// Stand-in for Google Play services' GoogleApiClient: a client of the APIs added to it, with no
// watch or Play services behind it. It connects when it has an API, until disconnect().
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
	final List<Object> apis;
	boolean connected = false;

	GoogleApiClient(List<Object> apis) {
		this.apis = apis;
	}

	public static class Builder {
		final List<Object> apis = new ArrayList<Object>();

		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(new ArrayList<Object>(apis));
		}
	}

	/** Returns at once: there is nothing to wait for. */
	public boolean blockingConnect(long timeout, TimeUnit unit) {
		// Google Play services' blockingConnect returns a ConnectionResult; this stub returns a
		// boolean and ignores the timeout.
		connected = !apis.isEmpty();
		return connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasApi(Object api) {
		return apis.contains(api);
	}

	/** Disconnects. */
	public void disconnect() {
		connected = false;
	}
}
