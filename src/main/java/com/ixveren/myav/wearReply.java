/*
 * Started service that forwards its "do_action" extra as a message path to the wearable node in
 * MyAV.wearNodeId. The work runs on a new thread because GoogleApiClient.blockingConnect waits up
 * to 800 ms and must not run on the main thread.
 */
package com.ixveren.myav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class wearReply extends Service {
	String action;

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("bobo");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, keeps the previous action, which is then sent
		// again.
		if (intent != null)
			action = intent.getStringExtra("do_action");
		if (action != null) {
			new Thread() {
				@Override
				public void run() {
					final GoogleApiClient apiClient = new GoogleApiClient.Builder(wearReply.this)
							.addApi(Wearable.API).build();
					apiClient.blockingConnect(800L, TimeUnit.MILLISECONDS);
					Wearable.MessageApi.sendMessage(apiClient, MyAV.wearNodeId, action, null);
					apiClient.disconnect();
				}
			}.start();
		}
		return START_STICKY;
	}
}
