// Stand-in for Google Play services' PendingResult: the result is there at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
