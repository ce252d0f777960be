/*
 * Shows a Toast for each message posted to this Handler, taking the text from the Bundle key
 * "mess" and the long or short duration from "longmess". The Context is held weakly, so messages
 * arriving after it is collected are dropped. setContext must run before the first message.
 */
package com.ixveren.myav;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class MessageHandler extends Handler {
	private WeakReference<Context> contextRef;
	
	public void setContext(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	public void handleMessage(Message msg) {
		Context context = contextRef.get();
		if (context == null) return;
		Toast.makeText(context, msg.getData().getString("mess"),
				((msg.getData().getBoolean("longmess") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT))).show();
	}
}
