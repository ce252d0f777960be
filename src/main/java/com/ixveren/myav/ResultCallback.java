/*
 * Callback that delivers a ResultSource together with four int values to an implementer.
 */
package com.ixveren.myav;

public interface ResultCallback {
	public void onResult(ResultSource result, int arg1, int arg2, int arg3, int arg4);

}
