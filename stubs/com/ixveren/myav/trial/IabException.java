// Stand-in for Google Play billing's IabException: a billing call that could not be answered.
package com.ixveren.myav.trial;

public class IabException extends Exception {
	public IabException(String message) {
		super(message);
	}
}
