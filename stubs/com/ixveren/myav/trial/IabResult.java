// Stand-in for Google Play billing's IabResult: a response code (0 = OK) and its message.
package com.ixveren.myav.trial;

public class IabResult {
	final int response;
	final String message;

	IabResult(int response, String message) {
		this.response = response;
		// The message is kept as given, whereas Google Play billing's IabResult appends the
		// response's description to a non-empty message.
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}
}
